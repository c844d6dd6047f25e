/*
 * Reads and writes typed values in one private preferences file, reached through the context
 * Contextor holds, so it works only after Contextor.init. Every setter ends with apply, which
 * writes to memory at once and to disk in the background. removePreferencesByKey makes a key read
 * as unset again.
 */
package dev.ralvilin.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import dev.ralvilin.common.Contextor;

/**
 * The app's preferences. Unset values read as: String null, long 0, int -1 (-1 is "none" for the
 * ids stored here, e.g. the vehicle filter's asset).
 */
public class SharedPreferenceUtils {
    private static final String PREFERENCES_NAME = "dev.ralvilin.PREFERENCES";
    private static final SharedPreferenceUtils instance = new SharedPreferenceUtils();

    public static SharedPreferenceUtils getInstance() {
        return instance;
    }

    // Looked up on each call (Android caches the file) so it follows the context Contextor holds now.
    private SharedPreferences preferences() {
        return Contextor.getInstance().getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String getStringPreferences(String key) {
        return preferences().getString(key, null);
    }

    public void setStringPreferences(String key, String value) {
        // With apply, a read right after this one already sees the new value, even before the disk
        // write ends.
        preferences().edit().putString(key, value).apply();
    }

    public long getLongPreferences(String key) {
        return preferences().getLong(key, 0L);
    }

    public void setLongPreferences(String key, long value) {
        preferences().edit().putLong(key, value).apply();
    }

    public int getIntPreferences(String key) {
        // A value stored under this key as another type makes getInt throw a ClassCastException.
        return preferences().getInt(key, -1);
    }

    public void setIntPreferences(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    public void removePreferencesByKey(String key) {
        preferences().edit().remove(key).apply();
    }
}
