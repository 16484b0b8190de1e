// Stand-in for com.google.firebase.auth.GoogleAuthProvider of Firebase Auth (not served; no Firebase
// service here).
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
