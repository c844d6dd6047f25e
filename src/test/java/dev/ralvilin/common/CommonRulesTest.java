/*
 * Checks three shared rules. The one-click listener drops a repeated tap until its minimum
 * interval has passed. The preference helper returns fixed defaults for unset or removed keys. The
 * base screen's location tracker reports each GPS fix as "lat,lon" and saves it as the last
 * location preference.
 */
package dev.ralvilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import dev.ralvilin.common.activity.BaseActivity;
import dev.ralvilin.common.listeners.OnOneClickListener;
import dev.ralvilin.common.util.SharedPreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonRulesTest {
    /**
     * The helper instance shared by the preference test and the location test.
     */
    private final SharedPreferenceUtils prefs = SharedPreferenceUtils.getInstance();

    @Test
    public void secondTapWithinIntervalIsIgnored() {
        int[] runs = {0};
        View view = new View(RuntimeEnvironment.getApplication());
        view.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                runs[0]++;
            }
        });
        view.performClick();
        // The second tap comes at the same clock time as the first and is dropped.
        view.performClick();
        assertEquals(1, runs[0]);
        // Robolectric's SystemClock.sleep moves the simulated clock forward, so waiting exactly
        // the minimum interval is enough for the next tap to count.
        SystemClock.sleep(OnOneClickListener.MIN_CLICK_INTERVAL_MS);
        view.performClick();
        assertEquals(2, runs[0]);
    }

    @Test
    public void unsetAndRemovedPreferencesReadDefaults() {
        assertNull(prefs.getStringPreferences("k"));
        assertEquals(0L, prefs.getLongPreferences("k"));
        // Each getter has its own default for a missing key: null for strings, 0 for longs and -1
        // for ints.
        assertEquals(-1, prefs.getIntPreferences("k"));
        prefs.setIntPreferences("k", 7);
        assertEquals(7, prefs.getIntPreferences("k"));
        prefs.removePreferencesByKey("k");
        assertEquals(-1, prefs.getIntPreferences("k"));
    }

    @Test
    public void screenTracksLocationAndStoresEachFix() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before the screen is built, so its tracker can register for
        // updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // Before any fix, the location reads as an empty string.
        assertEquals("", activity.getLocationTracker().getLocation());

        for (double lat : new double[] {13.75, 14.5}) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(lat);
            fix.setLongitude(100.5);
            // A minute apart: the tracker asks for at most one fix per 10 s.
            SystemClock.sleep(60000);
            fix.setTime(System.currentTimeMillis());
            // Stamps the fix with the current wall clock and elapsed time, after the clock has
            // moved on.
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idle();
            // Idling delivers the fix. The expected text uses Double.toString, so 13.75 gives
            // "13.75,100.5".
            assertEquals(lat + ",100.5", activity.getLocationTracker().getLocation());
            assertEquals(lat + ",100.5", prefs.getStringPreferences("dev.ralvilin.LAST_LOCATION"));
        }
    }
}
