/*
 * Gives the shared Contextor the application context when the process starts.
 */
package dev.ralvilin;

import android.app.Application;

import dev.ralvilin.common.Contextor;

/**
 * The app's Application (named in the manifest). It hands its context to Contextor, which the
 * utilities read, SharedPreferenceUtils among them, so they work without a context argument.
 */
public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any activity is created, so screens can rely on Contextor.
        Contextor.getInstance().init(this);
    }
}
