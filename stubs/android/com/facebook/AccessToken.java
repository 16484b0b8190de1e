// Stand-in for com.facebook.AccessToken of the Facebook SDK (facebook-login is left out: no Facebook
// service is reachable here): the token of the account typed in the stand-in sign-in screen. It keeps
// that account's name, e-mail and granted permissions, which the stand-in GraphRequest answers with.
package com.facebook;

import java.util.List;

public final class AccessToken {
    private static AccessToken current;

    final String userId;
    final String name;
    final String email;
    final List<String> permissions;

    AccessToken(String userId, String name, String email, List<String> permissions) {
        this.userId = userId;
        this.name = name;
        this.email = email;
        this.permissions = permissions;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }
}
