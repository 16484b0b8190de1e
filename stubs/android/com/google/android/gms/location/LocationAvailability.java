// Stand-in for com.google.android.gms.location.LocationAvailability of play-services-location (Play
// services absent; see LocationServices): whether any location provider is on.
package com.google.android.gms.location;

public class LocationAvailability {
    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() {
        return available;
    }
}
