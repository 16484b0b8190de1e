// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount of Google Sign-In
// (play-services-auth; no Google account service here): the account typed in the stand-in sign-in
// screen. Its id token is made here: URL-safe Base64 of a JSON object {"sub", "email", "name"} that
// the stand-in FirebaseAuth reads back.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String idToken;

    GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
