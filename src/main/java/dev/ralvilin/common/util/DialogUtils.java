/*
 * Builds the app's dialogs from static methods: one tracked progress dialog, plus alert and
 * confirm dialogs in the AppAlertDialog style that stay up until a button is tapped. The shorter
 * showAlertDialog overloads fall through to the five-argument one, filling in the OK label and a
 * null listener. Button listeners are the nested OnOneClickListener, which debounces taps with the
 * same interval as the view listener.
 */
package dev.ralvilin.common.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;

import dev.ralvilin.R;

/** The app's progress, alert and confirm dialogs. */
public class DialogUtils {
    // One progress dialog at a time: dismissProgressDialog() closes whichever screen showed it.
    private static ProgressDialog progressDialog;

    public static void showProgressDialog(Context context, String title, String message, boolean cancelable) {
        // A new one replaces an earlier one still showing, so none is left up with no way to close it.
        dismissProgressDialog();
        // The dialog opens a window in the context passed in, so that context has to be one that
        // can show a window, such as an activity.
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(cancelable);
        progressDialog.show();
    }

    public static void dismissProgressDialog() {
        if (progressDialog != null) {
            // A dialog already closed, for example one cancelled by Back when it is cancelable, is
            // not dismissed again. The field is cleared either way, so the next show starts fresh.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    public static void showAlertDialog(Activity activity, String title, String message) {
        showAlertDialog(activity, title, message, null);
    }

    public static void showAlertDialog(Activity activity, String title, String message, OnOneClickListener listener) {
        // The button label comes from R.string.ok.
        showAlertDialog(activity, title, message, activity.getString(R.string.ok), listener);
    }

    /** A null listener makes the button just close the alert. */
    public static void showAlertDialog(Activity activity, String title, String message, String buttonText, OnOneClickListener listener) {
        new AlertDialog.Builder(activity, R.style.AppAlertDialog)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonText, listener)
                // Not cancelable: callers put follow-up work (such as closing the screen) on the
                // button, which Back or an outside tap would skip.
                .setCancelable(false)
                .show();
    }

    public static void showConfirmDialog(Activity activity, String message, OnOneClickListener okListener,
                                         OnOneClickListener cancelListener, String okText, String cancelText) {
        new AlertDialog.Builder(activity, R.style.AppAlertDialog)
                .setMessage(message)
                .setPositiveButton(okText, okListener)
                .setNegativeButton(cancelText, cancelListener)
                .setCancelable(false)
                .show();
    }

    /**
     * Dialog-button counterpart of {@link dev.ralvilin.common.listeners.OnOneClickListener}:
     * {@link #onOneClick(DialogInterface, int)} runs once per tap, a repeat within the same
     * interval is ignored.
     */
    public abstract static class OnOneClickListener implements DialogInterface.OnClickListener {
        /**
         * Same starting value as the view listener, so the first tap always runs.
         */
        private long lastClickTime = -dev.ralvilin.common.listeners.OnOneClickListener.MIN_CLICK_INTERVAL_MS;

        public abstract void onOneClick(DialogInterface dialog, int which);

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            long now = SystemClock.elapsedRealtime();
            // Uses the same interval as the view listener. The time is kept per listener object,
            // so two buttons with separate listeners don't block each other.
            if (now - lastClickTime < dev.ralvilin.common.listeners.OnOneClickListener.MIN_CLICK_INTERVAL_MS) {
                return;
            }
            lastClickTime = now;
            onOneClick(dialog, which);
        }
    }
}
