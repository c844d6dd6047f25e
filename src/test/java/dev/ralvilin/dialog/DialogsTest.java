/*
 * Opens each dialog over a bare AppCompatActivity and drives it through its views. Taps wait out
 * the one-click interval, dates are chosen through the material date picker fragment, and each
 * listener's callback is captured into an array or a list. The refuel filter keeps its picked
 * dates for the next instance. The vehicle filter keeps its status ticks between shows and adds an
 * "All" entry to each asset list it is given.
 */
package dev.ralvilin.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import dev.ralvilin.R;
import dev.ralvilin.api.DataUtils;
import dev.ralvilin.api.model.Asset;
import dev.ralvilin.view.MultiSelectionSpinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private AppCompatActivity activity;

    @Before
    public void setUp() {
        // A fresh activity for each test hosts the dialogs and their picker fragments.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    // Waits a second first: the dialogs' buttons ignore a second tap that comes too soon.
    private static void tap(Dialog d, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        d.findViewById(id).performClick();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private void pick(Dialog d, int field, String tag, int y, int m, int day) {
        d.findViewById(field).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker is a platform fragment, so it is found through getFragmentManager, by the tag
        // its field uses.
        DatePickerDialog picker = (DatePickerDialog) activity.getFragmentManager().findFragmentByTag(tag);
        // The month is zero-based as in Calendar, so 0 shows as 01 and 1 shows as 02 in the field.
        picker.onDayOfMonthSelected(y, m, day);
        picker.getDialog().findViewById(R.id.mdtp_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void refuelFilterDefaultsPickSaveReopenClear() {
        SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        Calendar c = Calendar.getInstance();
        // Expected defaults: "from" is five days before the first of this month, and "to" is this
        // month's last day, so in a 30-day month "to" shows day 30.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.DATE, -5);
        String from = f.format(c.getTime());
        c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        String to = f.format(c.getTime());
        int[] confirmed = {0};

        new FilterRefuelDialog(activity, () -> confirmed[0]++).show();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(from + " " + to, text(d, R.id.createdDateFrom) + " " + text(d, R.id.createdDateTo));
        pick(d, R.id.createdDateFrom, "receiveDateFromDialog", 2024, 0, 3);
        pick(d, R.id.createdDateTo, "receiveDateToDialog", 2024, 1, 29);
        tap(d, R.id.btnClose);
        assertEquals(1, confirmed[0]);
        // Close reports once through the listener and dismisses the dialog.
        assertFalse(d.isShowing());

        // A new dialog with no listener still shows the earlier picks, so they outlive the dialog
        // instance. Clear brings back the defaults.
        new FilterRefuelDialog(activity, null).show();
        d = ShadowDialog.getLatestDialog();
        assertEquals("03/01/2024 29/02/2024", text(d, R.id.createdDateFrom) + " " + text(d, R.id.createdDateTo));
        tap(d, R.id.btnClear);
        assertEquals(from + " " + to, text(d, R.id.createdDateFrom) + " " + text(d, R.id.createdDateTo));
    }

    @Test
    @Config(qualifiers = "en")
    public void vehicleFilterShowsEnglishAndReportsThaiOnlyForSomeStatuses() {
        List<Asset> assets = new ArrayList<>();
        for (int id : new int[]{7, 9}) {
            Asset a = new Asset();
            a.setAssetId(id);
            a.setAssetName("Truck " + id);
            assets.add(a);
        }
        List<String> got = new ArrayList<>();
        FilterVehicleDialog dialog = new FilterVehicleDialog(activity, Arrays.asList("วิ่ง", "จอดดับเครื่อง", "ขาดการติดต่อ"),
                assets, (text, asset, status) -> got.add(text + "|" + asset + "|" + status));
        // With show-all on, the dialog puts an "All" entry with id -1 at the front of the very
        // list it was given, and does so only once over two shows.
        dialog.setAssetCanShowAll(true);
        dialog.show();
        dialog.show();
        assertEquals(3, assets.size());
        assertEquals(-1, assets.get(0).getAssetId());

        Dialog d = ShadowDialog.getLatestDialog();
        MultiSelectionSpinner statuses = d.findViewById(R.id.statusListSpinner);
        shadowOf(Looper.getMainLooper()).idle(); // the spinner takes its summary at layout
        assertEquals("Running, Stopped, Offline", statuses.getSelectedItem());
        tap(d, R.id.btnClose); // all selected: no status filter

        dialog.show();
        statuses.performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the list takes its ticks at layout
        // Unticks the second status, leaving the first and the third.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ((Spinner) d.findViewById(R.id.assetListSpinner)).setSelection(2);
        ((EditText) d.findViewById(R.id.filterText)).setText("north");
        // The report carries the text, the asset id at spinner position 2 (position 0 is All and 1
        // is asset 7), and the ticked statuses in their Thai form joined by commas, while the
        // spinner shows them in English.
        tap(d, R.id.btnClose);

        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        // Reopening keeps the ticks from the last confirm.
        assertEquals("Running, Offline", statuses.getSelectedItem());
        statuses.setSelection(new String[0]);
        tap(d, R.id.btnClose); // none selected: no status filter
        assertEquals(Arrays.asList("|-1|null", "north|9|วิ่ง,ขาดการติดต่อ", "north|9|null"), got);

        // a new asset list gets its own "All" entry, the first choice
        dialog.setAssetList(new ArrayList<>(assets.subList(1, 2)));
        dialog.show();
        // Clear resets the text, the asset and the statuses, so the close that follows reports the
        // empty filter.
        tap(d, R.id.btnClear);
        tap(d, R.id.btnClose);
        assertEquals("|-1|null", got.get(3));
    }

    @Test
    public void statusConversionKeepsOrderAndUnknownWords() {
        // Thai words are translated in place with their order kept, and a word with no translation
        // passes through unchanged.
        assertEquals("Offline,Towed,Running,Idle",
                DataUtils.convertVehicleStatusThaiToEnglish("ขาดการติดต่อ,Towed,วิ่ง,จอดติดเครื่อง"));
    }

    @Test
    public void mileageNeedsNumber() {
        int[] mileage = {-1};
        new InputMileageDialog(activity, m -> mileage[0] = m).show();
        Dialog d = ShadowDialog.getLatestDialog();
        tap(d, R.id.btnConfirm);
        // With the field empty, confirm opens an alert, which is now the latest dialog, while the
        // mileage dialog stays open.
        assertEquals(activity.getString(R.string.alert_please_input_mileage),
                text(ShadowDialog.getLatestDialog(), android.R.id.message));
        assertTrue(d.isShowing());
        ((EditText) d.findViewById(R.id.edtMileage)).setText("12345");
        tap(d, R.id.btnConfirm);
        // The typed text is reported as an int, and the dialog closes.
        assertEquals(12345, mileage[0]);
        assertFalse(d.isShowing());
    }

    @Test
    public void ratingReportsStars() {
        int[] rating = {-1};
        RatingDialog dialog = new RatingDialog(activity, r -> rating[0] = r);
        // The title is set before show and appears in the dialog's title view.
        dialog.setRatingTitle("Rate this trip");
        dialog.show();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Rate this trip", text(d, R.id.ratingTitle));
        ((RatingBar) d.findViewById(R.id.ratingBar)).setRating(3);
        tap(d, R.id.btnConfirm);
        // The bar's float rating reaches the listener as the whole number 3.
        assertEquals(3, rating[0]);
        assertFalse(d.isShowing());
    }
}
