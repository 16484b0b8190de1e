// Stand-in for com.google.android.gms.location.LocationServices of play-services-location: the fused
// location provider runs in Google Play services, which this machine lacks; the stand-in client hands
// on to android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
