/*
 * Keeps one application context in a process-wide singleton, set by init and read through
 * getContext, so helpers with no context of their own, such as the preferences wrapper, can reach
 * Android services. getContext returns null until init has run.
 */
package dev.ralvilin.common;

import android.content.Context;

/** Holds the application context for code that has none of its own at hand. */
public class Contextor {
    private static final Contextor instance = new Contextor();

    private Context context;

    public static Contextor getInstance() {
        return instance;
    }

    /** Called from MainApplication.onCreate; a later call (a new Application) replaces the context. */
    public void init(Context context) {
        // The application context, so no activity is kept alive by this singleton.
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }
}
