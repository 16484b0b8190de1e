// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient of Google Sign-In
// (play-services-auth; no Google account service here): its sign-in intent opens the stand-in
// sign-in screen, telling it which parts of the account the options ask for.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

public class GoogleSignInClient {
    static final String EXTRA_ID_TOKEN = "gso_id_token", EXTRA_WANTS_EMAIL = "gso_email", EXTRA_WANTS_PROFILE = "gso_profile";

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(context, StandInSignInActivity.class)
                .putExtra(StandInSignInActivity.EXTRA_TITLE, "Sign in with Google")
                .putExtra(EXTRA_ID_TOKEN, options.serverClientId != null)
                .putExtra(EXTRA_WANTS_EMAIL, options.email)
                .putExtra(EXTRA_WANTS_PROFILE, options.profile);
    }
}
