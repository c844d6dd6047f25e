/*
 * Formats and parses dates with the pattern given, in the device's default time zone.
 */
package dev.ralvilin.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    // A fixed locale keeps Gregorian years and Western digits whatever the device's language (a
    // Thai locale would give Buddhist years), so what is shown parses back and the API reads it.
    private static final Locale LOCALE = Locale.US;

    public static String formatDate(Date date, String pattern) {
        // A new formatter is built per call because SimpleDateFormat keeps internal state and must
        // not be shared across threads.
        return new SimpleDateFormat(pattern, LOCALE).format(date);
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern, LOCALE).parse(text);
    }

    public static long getCurrentTimeInMillis() {
        return System.currentTimeMillis();
    }
}
