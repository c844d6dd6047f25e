/*
 * Wraps a path in a File; nothing is checked or created on disk.
 */
package dev.ralvilin.common.util;

import java.io.File;

public class FilesUtils {
    public static File getFile(String path) {
        return new File(path);
    }
}
