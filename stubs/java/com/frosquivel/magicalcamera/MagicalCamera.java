// Stand-in for the MagicalCamera library (com.frosquivel.magicalcamera), which is not served: only
// what the app calls. The camera is a device: the platform's image-capture activity takes the
// photo and hands back its bitmap in the result's "data" extra.
package com.frosquivel.magicalcamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MagicalCamera {
    public static final Bitmap.CompressFormat JPEG = Bitmap.CompressFormat.JPEG;
    /** Request code of the capture activity; the caller's onActivityResult hands its result back. */
    public static final int TAKE_PHOTO = 0;

    private final Activity activity;
    private final int resizePhotoPercentage;
    private Bitmap photo;

    /** resizePhotoPercentage: the taken photo is kept at this percentage of its width and height. */
    public MagicalCamera(Activity activity, int resizePhotoPercentage) {
        this.activity = activity;
        this.resizePhotoPercentage = resizePhotoPercentage;
    }

    public void takePhoto() {
        activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PHOTO);
    }

    public void resultPhoto(int requestCode, int resultCode, Intent data) {
        if (requestCode == TAKE_PHOTO && resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
            Bitmap taken = (Bitmap) data.getExtras().get("data");
            photo = taken == null ? null : Bitmap.createScaledBitmap(taken,
                    Math.max(1, taken.getWidth() * resizePhotoPercentage / 100),
                    Math.max(1, taken.getHeight() * resizePhotoPercentage / 100), true);
        }
    }

    public Bitmap getPhoto() {
        return photo;
    }

    /**
     * Writes the bitmap as directoryName/photoName.<format> under the app's external files folder
     * and returns the file's path, or null when it could not be written.
     */
    public String savePhotoInMemoryDevice(Bitmap bitmap, String photoName, String directoryName,
                                          Bitmap.CompressFormat format, int quality) {
        File dir = new File(activity.getExternalFilesDir(null), directoryName);
        File file = new File(dir, photoName + "." + (format == JPEG ? "jpg" : format.name().toLowerCase()));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, quality, out) ? file.getPath() : null;
        } catch (IOException e) {
            return null;
        }
    }
}
