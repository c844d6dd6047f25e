// Stand-in for com.crashlytics.android.Crashlytics (crash-reporting service, not served here):
// reported exceptions go to the Android log instead of a remote service.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }
}
