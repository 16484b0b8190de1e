// Stand-in for com.google.android.gms.location.FusedLocationProviderClient of play-services-location:
// the fused provider runs in Google Play services, which this machine lacks, so this client hands on
// to android.location.LocationManager (whose locations a Robolectric run can set). getLastLocation
// gives the newest last known location of the enabled providers (null if none);
// requestLocationUpdates reports whether any provider is on, then passes on each location the enabled
// providers report (GPS only at high accuracy), up to the request's number of updates, on the given looper (the main looper if
// null), until removeLocationUpdates stops them.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        try {
            Location newest = null;
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) newest = location;
            }
            return Tasks.forResult(newest);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        Looper target = looper != null ? looper : Looper.getMainLooper();
        List<String> providers = new ArrayList<>(locationManager.getProviders(true));
        if (request.priority != LocationRequest.PRIORITY_HIGH_ACCURACY) providers.remove(LocationManager.GPS_PROVIDER);
        new Handler(target).post(() -> callback.onLocationAvailability(new LocationAvailability(!providers.isEmpty())));
        LocationListener listener = new LocationListener() {
            private int delivered;

            @Override
            public void onLocationChanged(Location location) {
                if (delivered >= request.numUpdates) return;
                if (++delivered == request.numUpdates) locationManager.removeUpdates(this);
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        };
        listeners.put(callback, listener);
        try {
            for (String provider : providers) {
                locationManager.requestLocationUpdates(provider, Math.min(request.interval, request.fastestInterval), 0, listener, target);
            }
            return Tasks.forResult(null);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) locationManager.removeUpdates(listener);
        return Tasks.forResult(null);
    }
}
