// Stand-in for com.ironsource.mediationsdk.sdk.InitializationListener of the ironSource mediation SDK
// (not served here).
package com.ironsource.mediationsdk.sdk;

public interface InitializationListener {
    void onInitializationComplete();
}
