package dev.ralvilin.common.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * Root of the app's screens: an AppCompatActivity, so they get the AppCompat theme, the support
 * fragment manager and the support dialogs. Screens that need the device's location extend
 * {@link BaseActivity} instead.
 */
public class InitialActivity extends AppCompatActivity {
}
