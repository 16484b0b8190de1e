// Stand-in for com.facebook.FacebookCallback of the Facebook SDK (facebook-login is left out: no
// Facebook service is reachable here).
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
