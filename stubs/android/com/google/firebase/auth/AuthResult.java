// Stand-in for com.google.firebase.auth.AuthResult of Firebase Auth (not served; no Firebase service
// here): the user a sign-in produced.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
