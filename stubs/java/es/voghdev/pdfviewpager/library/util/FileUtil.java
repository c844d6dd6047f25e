// Stand-in for es.voghdev.pdfviewpager.library.util.FileUtil (not served here).
package es.voghdev.pdfviewpager.library.util;

public final class FileUtil {
    private FileUtil() {
    }

    /** The last path segment of the URL: the name the download is stored under in the cache dir. */
    public static String extractFileNameFromURL(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }
}
