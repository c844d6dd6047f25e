/*
 * Holds a Thai-to-English table of vehicle statuses, turned into a map once when the class loads,
 * and a URL builder for stored files; both are static.
 */
package dev.ralvilin.api;

import android.text.TextUtils;

import dev.ralvilin.R;
import dev.ralvilin.common.Contextor;

import java.util.HashMap;
import java.util.Map;

/**
 * Helpers that turn the API server's data into what the screens show.
 */
public class DataUtils {

    // The vehicle statuses the server sends, in Thai, and the English word shown for each.
    private static final String[][] VEHICLE_STATUS_THAI_ENGLISH = {
            {"วิ่ง", "Running"},
            {"จอดติดเครื่อง", "Idle"},
            {"จอดดับเครื่อง", "Stopped"},
            {"ขาดการติดต่อ", "Offline"},
            {"ซ่อมบำรุง", "Maintenance"},
    };
    private static final Map<String, String> VEHICLE_STATUS_ENGLISH = new HashMap<>();

    static {
        for (String[] status : VEHICLE_STATUS_THAI_ENGLISH) {
            VEHICLE_STATUS_ENGLISH.put(status[0], status[1]);
        }
    }

    /**
     * Converts comma-separated Thai statuses to English. Order and count are kept (callers pair
     * the results with the originals by index); a word not in the table stays as it is.
     */
    public static String convertVehicleStatusThaiToEnglish(String statusCsv) {
        // Limit -1 keeps empty fields, so an empty input yields one empty field and a trailing
        // comma survives the round trip. Words must match exactly, because nothing is trimmed.
        String[] statuses = statusCsv.split(",", -1);
        for (int i = 0; i < statuses.length; i++) {
            String english = VEHICLE_STATUS_ENGLISH.get(statuses[i]);
            if (english != null) {
                statuses[i] = english;
            }
        }
        return TextUtils.join(",", statuses);
    }

    /** The full URL of a file the API server stores, from the path its records give. */
    public static String generateAttachFromURLPath(String path) {
        // Retrofit refuses a base URL without a trailing slash, and the same resource feeds
        // getService, so a path that starts with a slash would give a double slash.
        return Contextor.getInstance().getContext().getString(R.string.api_base_url) + "files/" + path;
    }
}
