// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn of Google Sign-In
// (play-services-auth; no Google account service here): reads the account the stand-in sign-in
// screen returned. The Google id is 21 digits derived from the typed e-mail; the e-mail and the name
// are given only if the options asked for them, the id token only if requestIdToken was called.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class GoogleSignIn {
    /** GoogleSignInStatusCodes.SIGN_IN_CANCELLED */
    private static final int SIGN_IN_CANCELLED = 12501;

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(StandInSignInActivity.EXTRA_EMAIL);
        if (email == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED, "Sign-in cancelled")));
        }
        String id = "1" + StandInSignInActivity.derivedId("google:" + email.toLowerCase(Locale.ROOT), "0123456789", 20);
        String idToken = null;
        if (data.getBooleanExtra(GoogleSignInClient.EXTRA_ID_TOKEN, false)) {
            try {
                JSONObject claims = new JSONObject().put("sub", id);
                if (data.getBooleanExtra(GoogleSignInClient.EXTRA_WANTS_EMAIL, false)) claims.put("email", email);
                if (data.getBooleanExtra(GoogleSignInClient.EXTRA_WANTS_PROFILE, false)) {
                    claims.put("name", data.getStringExtra(StandInSignInActivity.EXTRA_NAME));
                }
                idToken = Base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8),
                        Base64.URL_SAFE | Base64.NO_WRAP);
            } catch (JSONException e) {
                return Tasks.forException(e);
            }
        }
        return Tasks.forResult(new GoogleSignInAccount(idToken));
    }
}
