/*
 * Ties a LocationTracker to the activity lifecycle. The tracker is created in onCreate, started in
 * onResume and stopped in onPause, so location updates arrive only while the screen is in front.
 * Subclasses read the position through getLocationTracker.
 */
package dev.ralvilin.common.activity;

import android.os.Bundle;

import dev.ralvilin.common.location.LocationTracker;

/**
 * Base of the refuel screens: tracks the device's location while the screen is in front, so a
 * record saved from it can carry where it was made.
 */
public class BaseActivity extends InitialActivity {
    private LocationTracker locationTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is used, so the tracker holds no reference to this activity.
        locationTracker = new LocationTracker(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Started on each resume, so a permission granted while the screen was away takes effect.
        locationTracker.start();
    }

    @Override
    protected void onPause() {
        // Stopped in the background: GPS updates cost battery.
        locationTracker.stop();
        super.onPause();
    }

    public LocationTracker getLocationTracker() {
        return locationTracker;
    }
}
