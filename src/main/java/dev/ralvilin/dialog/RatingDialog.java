/*
 * Builds a rating dialog from the dialog_rating layout as soon as it is constructed, so show,
 * dismiss and setRatingTitle all act on the same prepared AlertDialog. Pressing the confirm button
 * first closes the dialog. It then passes the bar's rating, as a whole number, to the callback
 * given at construction.
 */
package dev.ralvilin.dialog;

import android.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import dev.ralvilin.R;
import dev.ralvilin.common.listeners.OnOneClickListener;

public class RatingDialog {

    private AlertDialog alertDialog;
    private AppCompatActivity activity;
    private TextView ratingTitle;
    private RatingBar ratingBar;
    private Button btnConfirm;
    private OnRatingConfirmed onRatingConfirmed;

    public interface OnRatingConfirmed{
        void onConfirm(int rating);
    }

    public RatingDialog(AppCompatActivity activity, OnRatingConfirmed onRatingConfirmed){
        this.activity = activity;
        this.onRatingConfirmed = onRatingConfirmed;
        initialDialog();
    }

    private void initialDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_rating, null);
        // Views are looked up and the click handler attached before the view goes to the builder,
        // so the dialog is fully wired when it is created.
        initInstance(dialogView);
        builder.setView(dialogView);
        alertDialog = builder.create();
        // A tap outside the dialog leaves it open.
        alertDialog.setCanceledOnTouchOutside(false);
    }

    private void initInstance(View view){
        ratingTitle = view.findViewById(R.id.ratingTitle);
        ratingBar = view.findViewById(R.id.ratingBar);
        btnConfirm = view.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // The dialog closes even when no callback was given.
                dismiss();
                if(onRatingConfirmed != null){
                    int rating = 0;
                    if(ratingBar != null){
                        // The cast drops any fraction, so 3.5 stars reports 3. If the bar was not
                        // found, the callback gets 0.
                        rating = (int)ratingBar.getRating();
                    }
                    onRatingConfirmed.onConfirm(rating);
                }
            }
        });
    }

    public void setRatingTitle(String title){
        // Does nothing if the layout has no ratingTitle view.
        if(ratingTitle != null){
            ratingTitle.setText(title);
        }
    }

    public void show(){
        alertDialog.show();
    }

    public void dismiss(){
        if(alertDialog != null){
            alertDialog.dismiss();
        }
    }

    public void cancel(){
        if(alertDialog != null){
            alertDialog.cancel();
        }
    }
}
