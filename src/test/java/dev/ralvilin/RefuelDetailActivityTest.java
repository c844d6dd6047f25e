/*
 * Drives the refuel detail screen against the stub API server. Records are fetched or created
 * through the real request path and handed to the screen as a parcelled extra. The test then
 * checks the shown fields, the loaded photos, the toolbar refresh, the edit round trip and the
 * full-size photo dialog. Network answers and image loads finish on other threads and post back to
 * the main looper, so every check that depends on them goes through TestSupport.waitUntil.
 */
package dev.ralvilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import dev.ralvilin.api.ApiRequester;
import dev.ralvilin.api.ApiService;
import dev.ralvilin.api.DataUtils;
import dev.ralvilin.api.listener.ResponseAsyncListener;
import dev.ralvilin.api.model.PacJobRefuel;
import dev.ralvilin.api.model.response.ObjectResponse;
import dev.ralvilin.fragment.PhotoViewDialogFragment;

import okhttp3.RequestBody;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import retrofit2.Call;
import stubserver.StubServers;

/** The refuel detail screen, its refresh, edit and photo view against the stub API server; record 1 is its seed record with three photos. */
@RunWith(RobolectricTestRunner.class)
public class RefuelDetailActivityTest {
    /**
     * Each photo loads on its own, so each view is waited on separately.
     */
    private static final int[] PHOTOS = {R.id.refuelPhotoMileage, R.id.refuelPhotoStationMonitor, R.id.refuelPhotoReceiptSlip};

    @BeforeClass
    public static void server() throws Exception {
        StubServers.startOnce();
    }

    private static PacJobRefuel fetch(Call<ObjectResponse> call) {
        // A one-slot array lets the anonymous listener hand the result back. Null means no answer
        // yet, and that is what the wait polls.
        PacJobRefuel[] got = new PacJobRefuel[1];
        ApiRequester.Request(call, PacJobRefuel.class, new ResponseAsyncListener<PacJobRefuel>() {
            public void OnSuccess(PacJobRefuel result) {
                got[0] = result;
            }

            public void OnError(String errMsg) {
                // An error or failure becomes an assertion error, so a test never goes on without
                // a record.
                throw new AssertionError(errMsg);
            }

            public void OnFailure(String errMsg, Throwable t) {
                throw new AssertionError(errMsg, t);
            }
        });
        TestSupport.waitUntil(() -> got[0] != null);
        return got[0];
    }

    private static RequestBody p(String value) {
        // Wraps a form value as a request body part for the multipart create and update calls.
        return ApiRequester.createRequestBodyParam(value);
    }

    private static RefuelDetailActivity open(PacJobRefuel refuel) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RefuelDetailActivity.class);
        // With no record, no extra is put, and that is how the test sees the edit button hidden.
        if (refuel != null) {
            intent.putExtra("REFUEL", Parcels.wrap(refuel));
        }
        // setup() runs create, start and resume, so the views are filled before the screen is
        // returned.
        return Robolectric.buildActivity(RefuelDetailActivity.class, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The seed photos are landscape; the placeholder and error icons are square. */
    private static boolean photoShown(ImageView view) {
        Drawable d = view.getDrawable();
        // A drawable wider than it is tall counts as the real photo. A null drawable or a square
        // icon means the photo is still loading or has failed.
        return d != null && d.getIntrinsicWidth() > d.getIntrinsicHeight();
    }

    @Test
    public void showsTheRecordAndItsPhotos() {
        RefuelDetailActivity a = open(fetch(ApiRequester.getService().getRefuelDetailById(1)));
        assertEquals("RF-000001", text(a, R.id.refuelDocNo));
        assertEquals("02/05/2024 08:15:30", text(a, R.id.refuelCreatedDate));
        assertEquals("01/05/2024", text(a, R.id.refuelDate));
        assertEquals("Station Bang Na / Before departure / TX-4471", text(a, R.id.refuelGasStation) + " / "
                + text(a, R.id.refuelPhase) + " / " + text(a, R.id.refuelTaxNo));
        assertEquals("40.0 1250.5 15230.0", text(a, R.id.refuelAmountLitre) + " " + text(a, R.id.refuelAmountMoney)
                + " " + text(a, R.id.refuelObjectMileage));
        assertEquals("-", text(a, R.id.refuelRemark));
        for (int id : PHOTOS) {
            ImageView photo = a.findViewById(id);
            TestSupport.waitUntil(() -> photoShown(photo));
        }
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnEdit).getVisibility());
        assertEquals(View.GONE, open(null).findViewById(R.id.btnEdit).getVisibility());
    }

    @Test
    public void refreshShowsTheServersRecordOrItsError() {
        ApiService api = ApiRequester.getService();
        // Creating its own record leaves the seed records untouched, and the part holding "before"
        // is what the remark field shows. Retrofit leaves the null parts out of the request.
        PacJobRefuel created = fetch(api.createRefuel(p("7"), p("30"), p("900"), p("100"), p("before"), p(""),
                p("05/03/2024"), p("1"), p("Station Lat Phrao"), p("2"), null, null, null, p("13.7,100.5")));
        RefuelDetailActivity a = open(created);
        assertEquals("before", text(a, R.id.refuelRemark));
        // The update changes only the server's copy. The open screen keeps showing "before" until
        // refresh reloads the record by id, and the litres changing to 31.5 shows the whole record
        // was replaced.
        fetch(api.updateRefuel(p("7"), p("" + created.getId()), p("31.5"), p("900"), p("100"), p("after"), p(""),
                p("05/03/2024"), p("1"), p("Station Lat Phrao"), p("2"), null, null, null));
        a.findViewById(R.id.btnToolbarRefresh).performClick();
        TestSupport.waitUntil(() -> text(a, R.id.refuelRemark).equals("after"));
        assertEquals("31.5", text(a, R.id.refuelAmountLitre));

        // A record holding only id 999 is enough to open the screen, and refresh then asks the
        // server for an id it doesn't have.
        RefuelDetailActivity unknown = open(new Gson().fromJson("{\"id\":999}", PacJobRefuel.class));
        unknown.findViewById(R.id.btnToolbarRefresh).performClick();
        // The server's message is shown in a dialog rather than in the fields.
        TestSupport.waitUntil(() -> "Refuel record 999 not found".equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
    }

    @Test
    public void editOpensTheEditorAndItsRecordComesBack() {
        RefuelDetailActivity a = open(fetch(ApiRequester.getService().getRefuelDetailById(1)));
        a.findViewById(R.id.btnEdit).performClick();
        ShadowActivity shadow = shadowOf(a);
        // The edit button starts the editor for a result, so its answer comes back to this screen.
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(RefuelEditorActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(88, started.requestCode);
        assertEquals(2, started.intent.getIntExtra("REFUEL_EDITOR_MODE", 0));
        assertEquals(1, ((PacJobRefuel) Parcels.unwrap(started.intent.getParcelableExtra("REFUEL"))).getId());

        PacJobRefuel saved = fetch(ApiRequester.getService().getRefuelDetailById(2));
        // Delivering RESULT_OK with record 2 makes the screen replace its record with the one in
        // the result.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("REFUEL", Parcels.wrap(saved)));
        assertEquals("RF-000002", text(a, R.id.refuelDocNo));
        // record 2 has no station monitor photo: record 1's is gone and can't be opened
        ImageView monitor = a.findViewById(R.id.refuelPhotoStationMonitor);
        // Waiting on the receipt photo lets record 2's image loads settle before the monitor view
        // is checked.
        TestSupport.waitUntil(() -> photoShown(a.findViewById(R.id.refuelPhotoReceiptSlip)));
        assertNull(monitor.getDrawable());
        monitor.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(a.getSupportFragmentManager().findFragmentByTag("REFUEL_PHOTO_VIEW"));

        a.findViewById(R.id.btnBack).performClick();
        // Back finishes the screen with RESULT_OK and the record now shown, so the caller gets
        // record 2, not the record it passed in.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(2, ((PacJobRefuel) Parcels.unwrap(shadow.getResultIntent().getParcelableExtra("REFUEL"))).getId());
    }

    @Test
    public void tappedPhotoOpensLarge() {
        RefuelDetailActivity a = open(fetch(ApiRequester.getService().getRefuelDetailById(1)));
        ImageView receipt = a.findViewById(R.id.refuelPhotoReceiptSlip);
        // The tap waits for the photo to load, because a tap on an empty view opens nothing, as
        // the edit test shows.
        TestSupport.waitUntil(() -> photoShown(receipt));
        receipt.performClick();
        TestSupport.waitUntil(() -> a.getSupportFragmentManager().findFragmentByTag("REFUEL_PHOTO_VIEW") != null);
        PhotoViewDialogFragment viewer = (PhotoViewDialogFragment) a.getSupportFragmentManager().findFragmentByTag("REFUEL_PHOTO_VIEW");
        // The dialog gets the full attachment path built from the record's relative path, not the
        // relative path itself.
        assertEquals(DataUtils.generateAttachFromURLPath("seed/1-receipt-slip.png"), viewer.getArguments().getString("PHOTO_PATH"));
        // The dialog's view is the ImageView itself, and it loads the large image on its own.
        TestSupport.waitUntil(() -> photoShown((ImageView) viewer.getView()));
    }
}
