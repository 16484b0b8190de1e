// Stand-in for com.google.firebase.iid.InstanceIdResult of firebase-iid: the push token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
