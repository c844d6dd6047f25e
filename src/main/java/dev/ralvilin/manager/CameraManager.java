/*
 * Wraps MagicalCamera for one activity. takePhoto opens the camera, or first asks for the camera
 * permission; resultPermissionRequest starts the capture once that permission is granted.
 * resultTakePhoto hands the camera result to MagicalCamera, and the save methods scale and
 * compress the captured bitmap into a file. The order is takePhoto, then the activity's callbacks
 * forwarding their results here, then savePhotoWithCompress.
 */
package dev.ralvilin.manager;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.frosquivel.magicalcamera.MagicalCamera;

/**
 * Takes photos with the device camera for an activity and stores them as compressed files. The
 * activity forwards its camera result (request code MagicalCamera.TAKE_PHOTO) and its permission
 * result here.
 */
public class CameraManager {
    /**
     * Request code of the permission prompt. resultPermissionRequest acts only on this code, so
     * the activity can forward every permission result here.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;

    private final Activity activity;
    private final MagicalCamera magicalCamera;

    /** resizePhotoPercentage: the taken photo is kept at this percentage of its size. */
    public CameraManager(Activity activity, int resizePhotoPercentage) {
        this.activity = activity;
        this.magicalCamera = new MagicalCamera(activity, resizePhotoPercentage);
    }

    /** Starts the camera; without the camera permission it asks for it first. */
    public void takePhoto() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            magicalCamera.takePhoto();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    public void resultTakePhoto(int requestCode, int resultCode, Intent data) {
        magicalCamera.resultPhoto(requestCode, resultCode, data);
    }

    /** Once the camera permission is granted the camera starts, as the user asked for it. */
    public void resultPermissionRequest(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults can be empty when the prompt is interrupted, so its length is checked
        // before index 0 is read.
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            magicalCamera.takePhoto();
        }
    }

    /** Stores the last taken photo; returns its path, or null when there is none or it could not be written. */
    public String savePhotoWithCompress(String name, String dir, Bitmap.CompressFormat format, int quality, int width, int height) {
        Bitmap photo = magicalCamera.getPhoto();
        return photo == null ? null : savePhotoFromBitmapWithCompress(photo, name, dir, format, quality, width, height);
    }

    /** Stores the bitmap scaled to width x height; returns its path, or null when it could not be written. */
    public String savePhotoFromBitmapWithCompress(Bitmap bitmap, String name, String dir, Bitmap.CompressFormat format, int quality, int width, int height) {
        // Scales to exactly width x height, so a photo of another aspect ratio is stretched; for
        // example, 4000x3000 scaled to 800x800 is squeezed sideways. A filter value of true
        // smooths the scaled pixels.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        return magicalCamera.savePhotoInMemoryDevice(scaled, name, dir, format, quality);
    }
}
