/*
 * Shows a dialog that asks for a mileage and passes it as an int to a callback when Confirm is
 * pressed with non-empty text; empty text brings up an error alert and leaves the dialog open.
 * show() requests focus on the field after a delay, and the field's focus listener then posts a
 * request for the soft keyboard. Cancel only dismisses.
 */
package dev.ralvilin.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;

import dev.ralvilin.R;
import dev.ralvilin.common.listeners.OnOneClickListener;
import dev.ralvilin.common.util.DialogUtils;

public class InputMileageDialog {

    private AppCompatActivity activity;
    private InputMileageCallback inputMileageCallback;

    private EditText edtMileage;
    private AlertDialog alertDialog;
    private Button btnConfirm;
    private Button btnCancel;

    public interface InputMileageCallback {
        void onConfirm(int mileage);
    }

    public InputMileageDialog(AppCompatActivity activity, InputMileageCallback inputMileageCallback) {
        this.activity = activity;
        this.inputMileageCallback = inputMileageCallback;
        initialDialog();
    }

    private void initialDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_input_mileage, null);
        initInstance(view);
        builder.setView(view);
        alertDialog = builder.create();
        // Touching outside the dialog does not close it.
        alertDialog.setCanceledOnTouchOutside(false);
    }

    private void initInstance(View v) {
        edtMileage = v.findViewById(R.id.edtMileage);
        if (edtMileage != null) {
            // The field is cleared only here, at construction, so showing the same instance again
            // keeps the last typed text.
            edtMileage.setText(null);
            // Runs on both gaining and losing focus and asks for the keyboard either time; posting
            // defers the request until the current focus change has been handled.
            edtMileage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean focused) {
                    edtMileage.post(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(edtMileage, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });
                }
            });
        }

        btnConfirm = v.findViewById(R.id.btnConfirm);
        btnCancel = v.findViewById(R.id.btnCancel);

        btnConfirm.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                validateAndCallback();
            }
        });
        btnCancel.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                dismiss();
            }
        });
    }

    private void validateAndCallback() {
        String mileageText = null;
        if (edtMileage != null) {
            mileageText = edtMileage.getText().toString();
        }

        // The text goes through Integer.parseInt to the callback before the dialog closes, and
        // dismissal happens even when there is no callback.
        if (!TextUtils.isEmpty(mileageText)) {
            if (inputMileageCallback != null) {
                inputMileageCallback.onConfirm(Integer.parseInt(mileageText));
            }
            dismiss();
        } else {
            DialogUtils.showAlertDialog(activity, activity.getString(R.string.title_error), activity.getString(R.string.alert_please_input_mileage));
        }
    }

    public void show() {
        alertDialog.show();
        if (edtMileage != null) {
            // Focus is requested 500 ms after the dialog is shown; an exception from requestFocus
            // is logged to Crashlytics instead of being thrown.
            edtMileage.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        edtMileage.requestFocus();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }
            }, 500L);
        }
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
