// Stand-in for com.facebook.login.widget.LoginButton of the Facebook SDK (facebook-login is left out:
// no Facebook service is reachable here). A click opens the stand-in sign-in screen from the button's
// activity, asking for the set permissions; the answer reaches the registered callback through
// CallbackManager.onActivityResult.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.StandInSignInActivity;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {
    private final ArrayList<String> permissions = new ArrayList<>();

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (getText().length() == 0) setText("Continue with Facebook");
        setOnClickListener(v -> {
            Context c = getContext();
            while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
            ((Activity) c).startActivityForResult(new Intent(c, StandInSignInActivity.class)
                    .putExtra(StandInSignInActivity.EXTRA_TITLE, "Log in with Facebook")
                    .putStringArrayListExtra(CallbackManager.EXTRA_PERMISSIONS, permissions), CallbackManager.LOGIN_REQUEST_CODE);
        });
    }

    public void setPermissions(List<String> permissions) {
        this.permissions.clear();
        this.permissions.addAll(permissions);
    }

    /** "rerequest" asks again for declined permissions; the stand-in screen asks for all every time. */
    public void setAuthType(String authType) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerLoginCallback(callback);
    }
}
