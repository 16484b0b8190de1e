// Stand-in for com.facebook.CallbackManager of the Facebook SDK (facebook-login is left out: no
// Facebook service is reachable here). It takes the stand-in sign-in screen's answer to a LoginButton
// and makes the login: the Facebook id is 16 digits derived from the typed e-mail.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.StandInSignInActivity;

import java.util.ArrayList;
import java.util.Locale;

public class CallbackManager {
    /** Request code of the login screen (the SDK's 0xface). */
    public static final int LOGIN_REQUEST_CODE = 0xface;
    /** Extra of the login intent listing the permissions asked for. */
    public static final String EXTRA_PERMISSIONS = "facebook_permissions";

    private FacebookCallback<LoginResult> loginCallback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void registerLoginCallback(FacebookCallback<LoginResult> callback) {
        loginCallback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || loginCallback == null) return false;
        String email = data == null ? null : data.getStringExtra(StandInSignInActivity.EXTRA_EMAIL);
        if (resultCode != Activity.RESULT_OK || email == null) {
            loginCallback.onCancel();
            return true;
        }
        ArrayList<String> permissions = data.getStringArrayListExtra(EXTRA_PERMISSIONS);
        AccessToken token = new AccessToken("1" + StandInSignInActivity.derivedId("facebook:" + email.toLowerCase(Locale.ROOT), "0123456789", 15),
                data.getStringExtra(StandInSignInActivity.EXTRA_NAME), email,
                permissions != null ? permissions : new ArrayList<>());
        AccessToken.setCurrentAccessToken(token);
        loginCallback.onSuccess(new LoginResult(token));
        return true;
    }
}
