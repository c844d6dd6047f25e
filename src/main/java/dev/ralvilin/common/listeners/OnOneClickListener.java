/*
 * Debounces view clicks: onClick compares the elapsed-realtime clock with the time of the last tap
 * that ran, and only then forwards to onOneClick.
 */
package dev.ralvilin.common.listeners;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that runs {@link #onOneClick(View)} once per tap: a second tap within
 * {@link #MIN_CLICK_INTERVAL_MS} of the last one that ran is ignored, so a double tap can't, for
 * example, send a form twice or open a screen twice.
 */
public abstract class OnOneClickListener implements View.OnClickListener {
    public static final long MIN_CLICK_INTERVAL_MS = 800;

    // Starts one interval back so the very first tap always runs, even when the clock is near 0.
    private long lastClickTime = -MIN_CLICK_INTERVAL_MS;

    public abstract void onOneClick(View v);

    @Override
    public final void onClick(View v) {
        // elapsedRealtime, not wall time: a clock change must not block or release taps.
        long now = SystemClock.elapsedRealtime();
        // Example: a tap at 1000 ms runs and sets lastClickTime. A tap at 1500 ms gives 500 < 800
        // and is dropped. A tap at 1800 ms gives 800 and runs. Dropped taps never move the window.
        if (now - lastClickTime < MIN_CLICK_INTERVAL_MS) {
            return;
        }
        lastClickTime = now;
        onOneClick(v);
    }
}
