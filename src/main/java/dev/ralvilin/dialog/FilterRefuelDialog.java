/*
 * Shows a filter dialog with two read-only date fields for the created-date range of refuels, and
 * keeps that range in shared preferences as dd/MM/yyyy strings. show() must come first: it calls
 * displayData(), which reads the stored range or a default, fills both fields and builds one
 * DatePickerDialog per field, and until then tapping a field opens nothing. A picked date goes
 * through onDateSet() into its field. Close saves each picker's selected day and then notifies the
 * listener. Clear deletes both stored dates and rebuilds the defaults without closing the dialog.
 */
package dev.ralvilin.dialog;

import android.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.date.MonthAdapter;

import dev.ralvilin.R;
import dev.ralvilin.common.listeners.OnOneClickListener;
import dev.ralvilin.common.util.AppUtils;
import dev.ralvilin.common.util.DateUtils;
import dev.ralvilin.common.util.SharedPreferenceUtils;

import java.util.Calendar;

public class FilterRefuelDialog implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

    private AppCompatActivity activity;
    /**
     * Called after Close has stored the range; may be null, in which case the range is still
     * saved.
     */
    private Listener listener;

    private AlertDialog alertDialog;
    private Button btnClose;
    private Button btnClear;

    private EditText createdDateFrom;
    private EditText createdDateTo;

    /**
     * Rebuilt by every displayData() call, so both stay null until show() and each new pair
     * replaces the last.
     */
    private DatePickerDialog createdDateFromDialog;
    private DatePickerDialog createdDateToDialog;

    public interface Listener {
        void onConfirm();
    }

    public FilterRefuelDialog(AppCompatActivity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        initialDialog();
    }

    private void initialDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_filter_refuel, null);
        initInstance(view);
        builder.setView(view);
        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
    }

    private void initInstance(View v) {
        btnClose = v.findViewById(R.id.btnClose);
        btnClear = v.findViewById(R.id.btnClear);

        // saveFilter() runs before dismiss(), so the listener is called while the dialog is still
        // showing.
        btnClose.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                saveFilter();
                dismiss();
            }
        });
        btnClear.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                // With both keys gone, displayData() falls back to the default range; nothing is
                // stored again until Close is pressed.
                SharedPreferenceUtils.getInstance().removePreferencesByKey("dev.ralvilin.FILTER_REFUEL_CREATED_DATE_FROM");
                SharedPreferenceUtils.getInstance().removePreferencesByKey("dev.ralvilin.FILTER_REFUEL_CREATED_DATE_TO");
                displayData();
            }
        });

        createdDateFrom = v.findViewById(R.id.createdDateFrom);
        createdDateTo = v.findViewById(R.id.createdDateTo);

        // Not focusable, so a tap reaches onClick() and opens the picker instead of letting the
        // user type a date.
        createdDateFrom.setFocusable(false);
        createdDateTo.setFocusable(false);

        createdDateFrom.setOnClickListener(this);
        createdDateTo.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        try {
            // Views are matched by reference against the two fields; a null picker, which means
            // show() has not run yet, is skipped silently.
            if (view == createdDateFrom) {
                if (createdDateFromDialog != null) {
                    createdDateFromDialog.show(activity.getFragmentManager(), "receiveDateFromDialog");
                }

            } else if (view == createdDateTo) {
                if (createdDateToDialog != null) {
                    createdDateToDialog.show(activity.getFragmentManager(), "receiveDateToDialog");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(activity, e.getMessage());
        }
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month, day);

            // Only the current pickers match by reference; a callback from a picker replaced by a
            // later displayData() call changes neither field.
            if (datePickerDialog == createdDateFromDialog) {
                if (createdDateFrom != null) {
                    createdDateFrom.setText(DateUtils.formatDate(calendar.getTime(), "dd/MM/yyyy"));
                }
            } else if (datePickerDialog == createdDateToDialog) {
                if (createdDateTo != null) {
                    createdDateTo.setText(DateUtils.formatDate(calendar.getTime(), "dd/MM/yyyy"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(activity, e.getMessage());
        }
    }

    private void displayData() {
        // One try covers both fields, so a stored from-date that fails to parse leaves the to-date
        // field and picker as they were and only shows a toast.
        try {
            if (createdDateFrom != null) {
                String createdDateFromString = SharedPreferenceUtils.getInstance().getStringPreferences("dev.ralvilin.FILTER_REFUEL_CREATED_DATE_FROM");
                Calendar calendar = Calendar.getInstance();
                if (!TextUtils.isEmpty(createdDateFromString)) {
                    calendar.setTime(DateUtils.parseDate(createdDateFromString, "dd/MM/yyyy"));
                } else {
                    // Default start is the first day of this month moved back five days; after a
                    // 31-day month this gives day 27 of that earlier month.
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
                    calendar.add(Calendar.DATE, -5);
                }
                // The picker opens on the same day the field shows, and saveFilter() later reads
                // this picker's selected day.
                createdDateFromDialog = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                createdDateFromDialog.setAccentColor(activity.getResources().getColor(R.color.colorPrimaryDark));

                createdDateFrom.setText(DateUtils.formatDate(calendar.getTime(), "dd/MM/yyyy"));
            }

            if (createdDateTo != null) {
                String createdDateToString = SharedPreferenceUtils.getInstance().getStringPreferences("dev.ralvilin.FILTER_REFUEL_CREATED_DATE_TO");
                Calendar calendar = Calendar.getInstance();
                if (!TextUtils.isEmpty(createdDateToString)) {
                    calendar.setTime(DateUtils.parseDate(createdDateToString, "dd/MM/yyyy"));
                } else {
                    // Default end is the last day of the current month, such as day 30 in a 30-day
                    // month.
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                }
                createdDateToDialog = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                createdDateToDialog.setAccentColor(activity.getResources().getColor(R.color.colorPrimaryDark));

                createdDateTo.setText(DateUtils.formatDate(calendar.getTime(), "dd/MM/yyyy"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(activity, e.getMessage());
        }
    }

    /**
     * Dates are read from the pickers' selected days, not from the field text. A picker that has
     * not been built leaves its stored key unchanged, and the listener is notified either way.
     */
    private void saveFilter() {
        if (createdDateFromDialog != null) {
            MonthAdapter.CalendarDay selectedDay = createdDateFromDialog.getSelectedDay();
            Calendar calendar = Calendar.getInstance();
            calendar.set(selectedDay.getYear(), selectedDay.getMonth(), selectedDay.getDay());
            SharedPreferenceUtils.getInstance().setStringPreferences("dev.ralvilin.FILTER_REFUEL_CREATED_DATE_FROM", DateUtils.formatDate(calendar.getTime(), "dd/MM/yyyy"));
        }
        if (createdDateToDialog != null) {
            MonthAdapter.CalendarDay selectedDay = createdDateToDialog.getSelectedDay();
            Calendar calendar = Calendar.getInstance();
            calendar.set(selectedDay.getYear(), selectedDay.getMonth(), selectedDay.getDay());
            SharedPreferenceUtils.getInstance().setStringPreferences("dev.ralvilin.FILTER_REFUEL_CREATED_DATE_TO", DateUtils.formatDate(calendar.getTime(), "dd/MM/yyyy"));
        }

        if (listener != null) {
            listener.onConfirm();
        }
    }

    public void show() {
        // Rebuilding here on every opening means the fields and pickers start from what is stored,
        // dropping any pick that was not saved with Close.
        displayData();
        alertDialog.show();
    }

    public void dismiss() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    public void cancel() {
        if (alertDialog != null) {
            alertDialog.cancel();
        }
    }
}
