// Stand-in for com.facebook.login.LoginResult of the Facebook SDK (facebook-login is left out: no
// Facebook service is reachable here): a successful login's token.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
