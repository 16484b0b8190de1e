// Stand-in for com.google.android.gms.location.LocationCallback of play-services-location (Play
// services absent; see LocationServices): receives location updates and availability.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability availability) {
    }
}
