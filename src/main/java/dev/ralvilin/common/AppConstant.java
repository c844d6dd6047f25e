/*
 * Holds one app-wide constant, the name of the temporary photo folder.
 */
package dev.ralvilin.common;

/**
 * Only a holder of static constants, with no state or methods.
 */
public class AppConstant {
    /**
     * Folder for the refuel editor's temporary photos. A relative folder NAME, not a path: the
     * photo saver (CameraManager via MagicalCamera.savePhotoInMemoryDevice) puts it under the
     * app's own storage folder, {@code new File(context.getExternalFilesDir(null), DIR_APP_TMP)}.
     * A name because that folder is only known once there is a context, so no constant can hold it.
     */
    public static final String DIR_APP_TMP = "tmp_photo";
}
