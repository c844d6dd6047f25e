/*
 * Listens for location updates from every enabled provider between start and stop, keeps the
 * newest fix in lastFix, and writes each fix as "lat,lng" text to the shared preferences.
 * getLocation answers from lastFix. Before any update, it fills lastFix from the providers' last
 * known locations, picking the one with the newest timestamp. Both paths check the location
 * permission first, so without it nothing is requested and the text is empty.
 */
package dev.ralvilin.common.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import dev.ralvilin.common.util.SharedPreferenceUtils;

/**
 * The device's location from Android's LocationManager, as text "lat,lng". Each fix is also stored
 * under {@link #PREF_LAST_LOCATION}, so a later screen still has the last known place when no fix
 * is at hand.
 */
public class LocationTracker implements LocationListener {
    public static final String PREF_LAST_LOCATION = "dev.ralvilin.LAST_LOCATION";
    /**
     * Thresholds passed to every provider: at most one update per 10 s, and only after a move of
     * 10 m.
     */
    private static final long MIN_TIME_MS = 10000;
    private static final float MIN_DISTANCE_M = 10;

    private final Context context;
    private final LocationManager locationManager;
    private Location lastFix;

    public LocationTracker(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Asks every enabled provider for updates. The location permission is only checked here (the
     * LocationManager throws without it); without it the tracker stays silent.
     */
    public void start() {
        if (!hasPermission()) {
            return;
        }
        // getProviders(true) lists only enabled providers, so a provider enabled later is not
        // picked up until the next start.
        for (String provider : locationManager.getProviders(true)) {
            locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this);
        }
    }

    public void stop() {
        // Removes this listener from every provider it was registered with, so one call undoes all
        // the requests made by start.
        locationManager.removeUpdates(this);
    }

    /** The latest fix as "lat,lng"; before any update, the newest last-known one; "" when none. */
    public String getLocation() {
        if (lastFix == null && hasPermission()) {
            for (String provider : locationManager.getProviders(true)) {
                Location known = locationManager.getLastKnownLocation(provider);
                // Keeps the newest by fix time. For example, a fix stamped 500 replaces one
                // stamped 300, whatever order the providers come in.
                if (known != null && (lastFix == null || known.getTime() > lastFix.getTime())) {
                    lastFix = known;
                }
            }
            if (lastFix != null) {
                // The fallback fix is also persisted, so the stored preference matches what this
                // call returns.
                store(lastFix);
            }
        }
        return lastFix == null ? "" : format(lastFix);
    }

    @Override
    public void onLocationChanged(Location location) {
        lastFix = location;
        store(location);
    }

    // The three below have no default body before API 30; a provider's state changes need no action
    // here, the next fix (or none) says all.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private static void store(Location location) {
        SharedPreferenceUtils.getInstance().setStringPreferences(PREF_LAST_LOCATION, format(location));
    }

    private static String format(Location location) {
        return location.getLatitude() + "," + location.getLongitude();
    }
}
