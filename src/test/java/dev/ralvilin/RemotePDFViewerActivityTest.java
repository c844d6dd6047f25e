/*
 * Opens the remote PDF screen with a URL and a title in its intent and checks what it shows. A
 * download yields one page pager, and refresh replaces it. A file the stub server doesn't have
 * yields an alert with the HTTP error, and an empty URL yields an alert that closes the screen.
 * Downloads finish off the main thread, so checks on them wait through TestSupport.waitUntil.
 */
package dev.ralvilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import stubserver.StubServers;

/** The remote PDF from the stub server, refresh, a failed download and an empty URL. */
@RunWith(RobolectricTestRunner.class)
public class RemotePDFViewerActivityTest {
    private static final String FILES = "http://localhost:8089/files/";

    @BeforeClass
    public static void startServer() throws IOException {
        StubServers.startOnce();
    }

    private static RemotePDFViewerActivity open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RemotePDFViewerActivity.class)
                .putExtra(RemotePDFViewerActivity.BUNDLE_KEY_URL, url)
                .putExtra(RemotePDFViewerActivity.BUNDLE_KEY_TITLE, "Manual");
        return Robolectric.buildActivity(RemotePDFViewerActivity.class, intent).setup().get();
    }

    private static String alertMessage() {
        Dialog alert = ShadowDialog.getLatestDialog();
        // Asserting that the dialog is showing keeps a dismissed earlier dialog from being read by
        // mistake.
        assertTrue(alert.isShowing());
        return ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void showsEveryPageAndRefreshReplacesThem() {
        RemotePDFViewerActivity activity = open(FILES + "manual.pdf");
        assertEquals("Manual", ((TextView) activity.findViewById(R.id.toolbarTitle)).getText().toString());
        LinearLayout layout = activity.findViewById(R.id.pdfViewPagerLayout);
        TestSupport.waitUntil(() -> layout.getChildCount() == 1);
        // By the time the pager is added, the progress dialog has been dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ViewPager first = (ViewPager) layout.getChildAt(0);
        // manual.pdf has three pages.
        assertEquals(3, first.getAdapter().getCount());

        activity.findViewById(R.id.btnToolbarRefresh).performClick();
        // The comparison is by identity: the wait ends when a new pager takes the first slot. A
        // child count of one then shows the old pager was removed rather than kept beside it.
        TestSupport.waitUntil(() -> layout.getChildAt(0) != first);
        assertEquals(1, layout.getChildCount());
        assertEquals(3, ((ViewPager) layout.getChildAt(0)).getAdapter().getCount());
    }

    @Test
    public void failedDownloadShowsItsMessage() {
        open(FILES + "missing.pdf");
        // The download may end before setup() returns, so wait for the alert, not for a change.
        TestSupport.waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        // The stub server answers a missing file with 404, and the alert's text includes that
        // status.
        assertTrue(alertMessage().contains("404"));
    }

    @Test
    public void emptyUrlAlertClosesTheScreen() {
        RemotePDFViewerActivity activity = open("");
        // The empty URL is rejected during setup(), so the alert is already there without any
        // waiting.
        assertEquals(activity.getString(R.string.error_url_not_found), alertMessage());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // Runs the work posted by the positive button's click, which finishes the screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
