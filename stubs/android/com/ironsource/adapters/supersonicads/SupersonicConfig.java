// Stand-in for com.ironsource.adapters.supersonicads.SupersonicConfig of the ironSource mediation SDK
// (not served here): the offerwall's client-side-callbacks switch. The stand-in offerwall completes no
// offers, so nothing is credited either way.
package com.ironsource.adapters.supersonicads;

public class SupersonicConfig {
    private static final SupersonicConfig CONFIG = new SupersonicConfig();
    private boolean clientSideCallbacks;

    public static SupersonicConfig getConfigObj() {
        return CONFIG;
    }

    public void setClientSideCallbacks(boolean enabled) {
        clientSideCallbacks = enabled;
    }
}
