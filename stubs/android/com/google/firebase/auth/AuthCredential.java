// Stand-in for com.google.firebase.auth.AuthCredential of Firebase Auth (firebase-auth is not served
// and no Firebase service is reachable): the Google id token a sign-in hands to FirebaseAuth.
package com.google.firebase.auth;

public class AuthCredential {
    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
