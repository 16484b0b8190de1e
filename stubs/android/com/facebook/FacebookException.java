// Stand-in for com.facebook.FacebookException of the Facebook SDK (facebook-login is left out: no
// Facebook service is reachable here).
package com.facebook;

public class FacebookException extends RuntimeException {
}
