/*
 * Builds a two-item list dialog once, in the constructor, with the take-photo and pick-gallery
 * titles, and routes the tapped item to the matching Listeners method. show can be called again to
 * reopen the same dialog.
 */
package dev.ralvilin.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import dev.ralvilin.R;

/** Asks where a photo comes from: the camera or the gallery. */
public class PhotoChoiceDialog {
    public interface Listeners {
        void onSelectTakePhoto();

        void onSelectPickGallery();
    }

    private final AlertDialog dialog;

    public PhotoChoiceDialog(Activity activity, final Listeners listeners) {
        String[] choices = {
                activity.getString(R.string.title_take_photo),
                activity.getString(R.string.title_pick_gallery)
        };
        // A list item closes the dialog by itself; "which" is the index in choices.
        dialog = new AlertDialog.Builder(activity, R.style.AppAlertDialog)
                .setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any index other than 0 goes to the gallery, so the order of choices must
                        // match these branches.
                        if (which == 0) {
                            listeners.onSelectTakePhoto();
                        } else {
                            listeners.onSelectPickGallery();
                        }
                    }
                })
                .create();
    }

    public void show() {
        dialog.show();
    }
}
