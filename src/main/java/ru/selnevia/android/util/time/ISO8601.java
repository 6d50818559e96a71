package ru.selnevia.android.util.time;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Times are stored as text in the pattern that DateUtils.stringDateWithFormat parses.
 */
public final class ISO8601 {

    /**
     * Z writes the offset as digits such as +0300, and Locale.US keeps the digits ASCII whatever
     * the device locale is, so stored text parses the same everywhere.
     */
    private static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ssZ";

    private ISO8601() {
        // Private constructor
    }

    /**
     * @return the current time, e.g. 2016-03-01T14:05:09+0300
     */
    public static String now() {
        // A new formatter on each call, because SimpleDateFormat keeps mutable state and a shared
        // one is not thread-safe.
        return new SimpleDateFormat(PATTERN, Locale.US).format(new Date());
    }

    /**
     * @return the time in the device's date and time format, or null for null, empty or
     * unparseable input
     */
    public static String printable(Context context, String iso8601) {
        if (TextUtils.isEmpty(iso8601)) {
            return null;
        }
        Date date;
        try {
            date = new SimpleDateFormat(PATTERN, Locale.US).parse(iso8601);
        } catch (ParseException e) {
            return null;
        }
        // Date and time each follow the device's locale and 12/24-hour setting, joined by a single
        // space.
        return DateFormat.getDateFormat(context).format(date) + " "
                + DateFormat.getTimeFormat(context).format(date);
    }
}
