/*
 * Opens four dialogs in turn over one Robolectric activity and acts on each as a user would. After
 * each show(), ShadowDialog.getLatestDialog gives the window; views are then found by id, filled
 * in or clicked, and the listener callbacks and field texts are printed. Robolectric's main looper
 * runs posted work only when the test idles it. That is why idle() and idleFor() calls sit between
 * a step that posts work and a step that reads its result. The en qualifier makes resource strings
 * resolve in English.
 */
package dev.ralvilin.example;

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
import dev.ralvilin.api.model.Asset;
import dev.ralvilin.common.util.SharedPreferenceUtils;
import dev.ralvilin.dialog.FilterRefuelDialog;
import dev.ralvilin.dialog.FilterVehicleDialog;
import dev.ralvilin.dialog.InputMileageDialog;
import dev.ralvilin.dialog.RatingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Opens each of the four dialogs from an activity, uses it as a person would and prints what came back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en")
public class DialogsExample {

    // Waits a second first: the dialogs' buttons ignore a second tap that comes too soon.
    private static void tap(Dialog d, int id) {
        // idleFor moves Robolectric's clock forward and runs every task that falls due in that
        // second, so the click sees the time as passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        d.findViewById(id).performClick();
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView; an EditText
     * qualifies because it extends TextView.
     */
    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void run() {
        // setup() takes the activity through create, start and resume, so it can show dialogs and
        // host fragments.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

        // Refuel date filter
        new FilterRefuelDialog(activity, () -> System.out.println("Refuel filter onConfirm; saved "
                + SharedPreferenceUtils.getInstance().getStringPreferences("dev.ralvilin.FILTER_REFUEL_CREATED_DATE_FROM") + " - "
                + SharedPreferenceUtils.getInstance().getStringPreferences("dev.ralvilin.FILTER_REFUEL_CREATED_DATE_TO"))).show();
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("Refuel filter defaults: " + text(d, R.id.createdDateFrom) + " - " + text(d, R.id.createdDateTo));
        d.findViewById(R.id.createdDateFrom).performClick();
        // Runs the work the click posted, which adds the date picker fragment looked up on the
        // next line.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) activity.getFragmentManager().findFragmentByTag("receiveDateFromDialog");
        // Months here count from zero, as the printed label below assumes, so 4 is the fifth
        // month.
        picker.onDayOfMonthSelected(2024, 4, 10);
        // OK hands the chosen day back to the dialog; the from field printed next shows what the
        // dialog made of it.
        picker.getDialog().findViewById(R.id.mdtp_ok).performClick();
        System.out.println("Refuel filter picked 10 May 2024: " + text(d, R.id.createdDateFrom));
        tap(d, R.id.btnClose);
        new FilterRefuelDialog(activity, null).show();
        d = ShadowDialog.getLatestDialog();
        System.out.println("Refuel filter reopened: " + text(d, R.id.createdDateFrom) + " - " + text(d, R.id.createdDateTo));
        tap(d, R.id.btnClear);
        System.out.println("Refuel filter after Clear: " + text(d, R.id.createdDateFrom) + " - " + text(d, R.id.createdDateTo));
        // Dismissed without a button, so none of the dialog's button handlers run.
        d.dismiss();

        // Vehicle filter, statuses in Thai shown in English
        List<Asset> assets = new ArrayList<>();
        for (int id : new int[]{7, 9}) {
            Asset a = new Asset();
            a.setAssetId(id);
            a.setAssetName("Truck " + id);
            assets.add(a);
        }
        // Three of the five Thai statuses in DataUtils' table; the dialog shows them as Running,
        // Idle and Offline.
        FilterVehicleDialog vehicles = new FilterVehicleDialog(activity, Arrays.asList("วิ่ง", "จอดติดเครื่อง", "ขาดการติดต่อ"), assets,
                (text, asset, status) -> System.out.println("Vehicle filter onConfirm(text=" + text + ", asset=" + asset + ", status=" + status + ")"));
        vehicles.setAssetCanShowAll(true);
        vehicles.show();
        d = ShadowDialog.getLatestDialog();
        // Lets the spinners' posted set-up run before their items are read.
        shadowOf(Looper.getMainLooper()).idle();
        Spinner assetSpinner = d.findViewById(R.id.assetListSpinner);
        Spinner statusSpinner = d.findViewById(R.id.statusListSpinner);
        System.out.println("Vehicle filter assets: " + ((Asset) assetSpinner.getItemAtPosition(0)).getAssetName() + " (" + assets.size() + " entries)"
                + "; statuses: " + statusSpinner.getSelectedItem());
        statusSpinner.performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the list takes its ticks at layout
        // The status spinner opens an alert dialog of choices rather than a drop-down, so its
        // items are read from that dialog.
        ShadowAlertDialog choices = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        System.out.println("Vehicle filter status list: " + Arrays.toString(choices.getItems()) + "; untick Idle");
        // Index 1 is the second status, Idle, so this click toggles its tick off.
        choices.clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assetSpinner.setSelection(2);
        ((EditText) d.findViewById(R.id.filterText)).setText("north");
        tap(d, R.id.btnClose);

        // Mileage, first empty, then a number
        InputMileageDialog mileage = new InputMileageDialog(activity, m -> System.out.println("Mileage onConfirm(" + m + ")"));
        mileage.show();
        d = ShadowDialog.getLatestDialog();
        tap(d, R.id.btnConfirm);
        // The latest dialog is now the alert raised by the empty confirm, not the mileage dialog
        // still held in d.
        Dialog alert = ShadowDialog.getLatestDialog();
        System.out.println("Mileage empty -> alert: " + text(alert, android.R.id.message) + "; dialog still open: " + d.isShowing());
        alert.dismiss();
        ((EditText) d.findViewById(R.id.edtMileage)).setText("48250");
        // Second confirm, this time with a number in the field; the listener prints the value it
        // receives.
        tap(d, R.id.btnConfirm);

        // Rating
        RatingDialog rating = new RatingDialog(activity, r -> System.out.println("Rating onConfirm(" + r + ")"));
        rating.setRatingTitle("Rate the driver");
        rating.show();
        d = ShadowDialog.getLatestDialog();
        System.out.println("Rating title: " + text(d, R.id.ratingTitle));
        ((RatingBar) d.findViewById(R.id.ratingBar)).setRating(3);
        tap(d, R.id.btnConfirm);
    }
}
