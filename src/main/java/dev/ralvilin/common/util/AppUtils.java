/*
 * Static helpers shared by the screens: starting an activity for a result, short toasts, a
 * connectivity check, hiding the soft keyboard, clearing focus and reading the current language.
 * None of them keeps state; each works only on the activity or context passed in.
 */
package dev.ralvilin.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

public class AppUtils {
    /** Starts cls for a result; bundle (may be null) becomes the intent's extras. */
    public static void startNewActivityWithResult(Activity activity, Class<?> cls, Bundle bundle, int requestCode) {
        Intent intent = new Intent(activity, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // The result comes back to the activity's onActivityResult with this requestCode, so each
        // caller needs a code its own handler can tell apart.
        activity.startActivityForResult(intent, requestCode);
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** Whether the active network is connected (the ACCESS_NETWORK_STATE permission is declared). */
    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as offline. A network that is still
        // connecting also counts as offline.
        return info != null && info.isConnected();
    }

    public static void hideKeyboard(Activity activity) {
        // With nothing focused, the window's own token still closes a keyboard that is open.
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // No flag limits the hide to a keyboard that was shown implicitly.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void clearAllFocus(Activity activity) {
        // Only one view holds focus in a window, so clearing it leaves none focused.
        View view = activity.getCurrentFocus();
        // With nothing focused there is nothing to clear, so a null focus is skipped.
        if (view != null) {
            view.clearFocus();
        }
    }

    /** The language of the context's configuration, e.g. "en" or "th". */
    public static String getLocaleCode(Context context) {
        // Configuration.locale, not getLocales(), which needs API 24 (the app's minimum is 16).
        return context.getResources().getConfiguration().locale.getLanguage();
    }
}
