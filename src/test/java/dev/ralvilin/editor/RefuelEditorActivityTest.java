package dev.ralvilin.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.ralvilin.R;
import dev.ralvilin.RefuelEditorActivity;
import dev.ralvilin.TestSupport;
import dev.ralvilin.adapter.PromptSpinnerAdapter;
import dev.ralvilin.api.ApiRequester;
import dev.ralvilin.api.ApiService;
import dev.ralvilin.api.DataUtils;
import dev.ralvilin.api.model.PacJobRefuel;
import dev.ralvilin.api.model.response.ObjectResponse;
import dev.ralvilin.common.util.DateUtils;
import dev.ralvilin.common.util.SharedPreferenceUtils;
import dev.ralvilin.fragment.PhotoViewDialogFragment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.Date;

import javax.imageio.ImageIO;

import okhttp3.RequestBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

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
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import stubserver.StubServers;

/** New and edited refuels, and photo view, in the editor (stub API server) and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class RefuelEditorActivityTest {
    private static final SharedPreferenceUtils PREFS = SharedPreferenceUtils.getInstance();

    @BeforeClass
    public static void server() throws Exception {
        StubServers.startOnce();
    }

    private static JsonObject data(Call<ObjectResponse> call) throws Exception {
        return call.execute().body().getData().getAsJsonObject();
    }

    private static RequestBody p(String value) {
        return ApiRequester.createRequestBodyParam(value);
    }

    private static RefuelEditorActivity open(PacJobRefuel refuel) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RefuelEditorActivity.class);
        if (refuel != null) {
            intent.putExtra("REFUEL_EDITOR_MODE", RefuelEditorActivity.EDITOR_MODE_EDIT).putExtra("REFUEL", Parcels.wrap(refuel));
        }
        RefuelEditorActivity a = Robolectric.buildActivity(RefuelEditorActivity.class, intent).setup().get();
        TestSupport.waitUntil(() -> adapter(a, R.id.refuelPhase) != null);
        return a;
    }

    private static PromptSpinnerAdapter<?> adapter(Activity a, int spinner) {
        return (PromptSpinnerAdapter<?>) ((Spinner) a.findViewById(spinner)).getAdapter();
    }

    private static int selectedId(Activity a, int spinner) {
        return adapter(a, spinner).getIdByPosition(((Spinner) a.findViewById(spinner)).getSelectedItemPosition());
    }

    private static TextView field(Activity a, int id) {
        return a.findViewById(id);
    }

    private static String text(Activity a, int id) {
        return field(a, id).getText().toString();
    }

    /** A second after the last tap: the one-click listeners ignore quicker repeats. */
    private static void tap(Activity a, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void choose(int which) {
        dialog().getListView().performItemClick(null, which, which);
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the button's click arrives as a message
    }

    /** The camera device hands back its photo as the result's "data" bitmap. */
    private static void cameraReturns(Activity a) {
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(0, camera.requestCode);
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(1200, 1000, Bitmap.Config.ARGB_8888)));
    }

    private static File png() throws Exception {
        File file = File.createTempFile("gallery", ".png");
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    private static String attach(JsonObject record, int type) {
        for (JsonElement e : record.getAsJsonArray("pacJobRefuelAttachList")) {
            if (e.getAsJsonObject().get("type").getAsInt() == type) {
                return e.getAsJsonObject().get("path").getAsString();
            }
        }
        return null;
    }

    /** Save, confirm, OK on success: returns the record handed back. */
    private static PacJobRefuel saveAndConfirm(Activity a) {
        tap(a, R.id.btnSave);
        press(DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && message().equals(a.getString(R.string.save_successfully)));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return Parcels.unwrap(shadowOf(a).getResultIntent().getParcelableExtra("REFUEL"));
    }

    @Test
    public void newRefuelWithCameraAndGalleryPhotosIsCreated() throws Exception {
        PREFS.setIntPreferences("dev.ralvilin.USER_OBJECT_ID", 7);
        PREFS.setStringPreferences("dev.ralvilin.LAST_LOCATION", "13.7,100.5");
        RefuelEditorActivity a = open(null);
        assertEquals("New document", text(a, R.id.refuelDocNo));
        assertEquals(DateUtils.formatDate(new Date(), "dd/MM/yyyy"), text(a, R.id.refuelDate));

        // Required fields one by one, in the order they are checked.
        tap(a, R.id.btnSave);
        assertEquals(a.getString(R.string.alert_please_select_gas_station), message());
        ((Spinner) a.findViewById(R.id.refuelGasStation)).setSelection(2); // Station Bang Na
        tap(a, R.id.btnSave);
        assertEquals(a.getString(R.string.alert_please_select_refuel_phase), message());
        ((Spinner) a.findViewById(R.id.refuelPhase)).setSelection(3);
        tap(a, R.id.btnSave);
        assertEquals(a.getString(R.string.title_please_input_field), field(a, R.id.refuelAmountLitre).getError());
        field(a, R.id.refuelAmountLitre).setText("40.5");
        field(a, R.id.refuelAmountMoney).setText("1300");
        field(a, R.id.refuelObjectMileage).setText("16000");
        tap(a, R.id.btnSave);
        assertEquals(a.getString(R.string.alert_please_select_photo_mileage), message());

        // The camera permission is asked for first.
        tap(a, R.id.refuelPhotoMileage);
        choose(0);
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        cameraReturns(a);
        tap(a, R.id.btnSave);
        assertEquals(a.getString(R.string.alert_please_select_photo_receipt_slip), message());

        tap(a, R.id.refuelPhotoReceiptSlip);
        choose(1);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png())));

        PacJobRefuel saved = saveAndConfirm(a);
        JsonObject stored = data(ApiRequester.getService().getRefuelDetailById(saved.getId()));
        assertEquals(40.5, stored.get("amountLitre").getAsDouble(), 0);
        assertEquals("Station Bang Na", stored.get("gasStationName").getAsString());
        assertEquals(7, stored.get("userId").getAsInt());
        assertEquals("13.7,100.5", stored.get("location").getAsString());
        assertEquals(DateUtils.formatDate(new Date(), "yyyy-MM-dd") + " 00:00:00", stored.get("refuelDate").getAsString());
        for (int type : new int[]{1, 3}) { // both uploaded as 720x480 JPEGs
            BufferedImage photo = ImageIO.read(new URL(DataUtils.generateAttachFromURLPath(attach(stored, type))));
            assertEquals(720, photo.getWidth());
            assertEquals(480, photo.getHeight());
        }
    }

    @Test
    public void editShowsTheRecordAndSavesAChangedOne() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        RequestBody image = ApiRequester.createRequestBodyImage(png());
        JsonObject before = data(ApiRequester.getService().createRefuel(p("7"), p("30"), p("900"), p("100"), p(""), p(""),
                p("02/05/2024"), p("3"), p("Station Rangsit"), p("2"), ApiRequester.createFormData("photo_mileage", "m.png", image),
                null, ApiRequester.createFormData("photo_receipt_slip", "r.png", image), p("1,2")));
        PacJobRefuel record = new GsonBuilder().setDateFormat(ApiRequester.DATE_FORMAT).create().fromJson(before, PacJobRefuel.class);

        RefuelEditorActivity a = open(record);
        assertEquals("30.0", text(a, R.id.refuelAmountLitre));
        assertEquals("02/05/2024", text(a, R.id.refuelDate));
        assertEquals(3, selectedId(a, R.id.refuelGasStation));
        assertEquals(2, selectedId(a, R.id.refuelPhase));
        ImageView receipt = a.findViewById(R.id.refuelPhotoReceiptSlip);
        // Landscape: the PNG, not the square placeholder or error icon.
        TestSupport.waitUntil(() -> receipt.getDrawable() != null && receipt.getDrawable().getIntrinsicWidth() > receipt.getDrawable().getIntrinsicHeight());

        // A tap shows the stored photo large.
        tap(a, R.id.refuelPhotoReceiptSlip);
        PhotoViewDialogFragment viewer = (PhotoViewDialogFragment) a.getSupportFragmentManager().findFragmentByTag("REFUEL_PHOTO_VIEW");
        assertEquals(DataUtils.generateAttachFromURLPath(attach(before, 3)), viewer.getArguments().getString("PHOTO_PATH"));

        // A long press is consumed and offers view or change; change takes a new photo.
        assertTrue(a.findViewById(R.id.refuelPhotoMileage).performLongClick());
        choose(1);
        choose(0);
        cameraReturns(a);
        field(a, R.id.refuelAmountLitre).setText("31.5");

        tap(a, R.id.btnBack);
        assertEquals(a.getString(R.string.confirm_has_modified_data_before_exit), message());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());

        field(a, R.id.refuelAmountMoney).setText("");
        tap(a, R.id.btnSave);
        assertEquals(a.getString(R.string.title_please_input_field), field(a, R.id.refuelAmountMoney).getError());
        field(a, R.id.refuelAmountMoney).setText("900");

        assertEquals(record.getId(), saveAndConfirm(a).getId());
        JsonObject after = data(ApiRequester.getService().getRefuelDetailById(record.getId()));
        assertEquals(31.5, after.get("amountLitre").getAsDouble(), 0);
        assertNotEquals(attach(before, 1), attach(after, 1));
        assertEquals(attach(before, 3), attach(after, 3));
    }

    @Test
    public void editFormFillsWhenTheServerListsNoStations() throws Exception {
        PacJobRefuel record = new GsonBuilder().setDateFormat(ApiRequester.DATE_FORMAT).create()
                .fromJson(data(ApiRequester.getService().getRefuelDetailById(2)), PacJobRefuel.class);
        MockWebServer web = new MockWebServer();
        web.enqueue(new MockResponse().setBody("{\"success\":true,\"data\":{\"pacJobGasStationList\":[],"
                + "\"pacJobRefuelPhaseList\":[{\"id\":3,\"name\":\"After return\"}]}}"));
        Field service = ApiRequester.class.getDeclaredField("service");
        service.setAccessible(true);
        Object real = service.get(null);
        service.set(null, new Retrofit.Builder().baseUrl(web.url("/")).addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(r -> new Handler(Looper.getMainLooper()).post(r)).build().create(ApiService.class));
        try {
            RefuelEditorActivity a = open(record);
            assertEquals("32.5", text(a, R.id.refuelAmountLitre));
            assertEquals(3, selectedId(a, R.id.refuelPhase));
        } finally {
            service.set(null, real);
            web.shutdown();
        }
    }

    @Test
    public void selectDataIsCachedForSixHours() {
        PREFS.setStringPreferences("dev.ralvilin.SELECT_PACJOB_GAS_STATION", "[{\"id\":9,\"name\":\"Cached station\"}]");
        PREFS.setStringPreferences("dev.ralvilin.SELECT_REFUEL_PHASE", "[{\"id\":9,\"name\":\"Cached phase\"}]");
        PREFS.setLongPreferences("dev.ralvilin.SELECT_REFUEL_LAST_UPDATE", System.currentTimeMillis() - Duration.ofHours(5).toMillis());
        RefuelEditorActivity a = open(null);
        assertEquals(2, adapter(a, R.id.refuelGasStation).getCount());

        PREFS.setLongPreferences("dev.ralvilin.SELECT_REFUEL_LAST_UPDATE", System.currentTimeMillis() - Duration.ofHours(7).toMillis());
        a = open(null);
        assertEquals(4, adapter(a, R.id.refuelGasStation).getCount());
        assertTrue(PREFS.getStringPreferences("dev.ralvilin.SELECT_PACJOB_GAS_STATION").contains("Station Rangsit"));
    }

    @Test
    public void backAsksToConfirmOnlyAfterAChange() {
        RefuelEditorActivity a = open(null);
        tap(a, R.id.btnBack);
        assertTrue(a.isFinishing());

        a = open(null);
        field(a, R.id.refuelRemark).setText("typed");
        tap(a, R.id.btnBack);
        assertFalse(a.isFinishing());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }
}
