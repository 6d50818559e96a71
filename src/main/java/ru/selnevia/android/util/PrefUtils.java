/*
 * Reads and writes app settings in the context's default SharedPreferences. The key constants name
 * the stored entries. Typed helpers cover the auto-update flag and period and the SCORM
 * full-screen flag, and generic helpers get and set any string by key. Writes use apply, so they
 * are committed asynchronously.
 */
package ru.selnevia.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class PrefUtils {

    private static final String TAG = LogUtils.makeLogTag("PrefUtils");

    public static final String PREF_LICENSE = "DISPLAYED.LICENSE";
    public static final String PREF_LMS_CONFIG = "DISPLAYED.CONFIGURE_LMS";
    // Включено ли авто-обновление
    public static final String PREF_AUTO_UPDATE = "DISPLAYED.AUTO_UPDATE_COURSES_LIST";
    // Период автообновления
    public static final String PREF_AUTO_UPDATE_PERIOD = "DISPLAYED.AUTO_UPDATE_PERIOD";

    public static final String PREF_LMS_SCREEN = "DISPLAYED.LMS_SCREEN";

    // Включен ли полноэкранный режим
    public static final String PREF_SCORM_FULL_SCREEN = "DISPLAYED.FULL_SCREEN_SCRORM_PLAYER";

    public static final String PREF_PRIVACY_POLICY = "DISPLAYED.PRIVACY_POLICY";

    /**
     * Получение {@link SharedPreferences}
     */
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void setAutoUpdateEnabled(Context context, boolean status) {
        final SharedPreferences sp = PrefUtils.getPreferences(context);
        sp.edit().putBoolean(PrefUtils.PREF_AUTO_UPDATE, status).apply();
    }

    public static long getAutoUpdatePeriod(Context context) {

        // The period is stored as an "H:M" string, not as a number.
        String autoUpdatePeriod = getPreferences(context).getString(PREF_AUTO_UPDATE_PERIOD, null);

        long autoUpdatePeriodSeconds;

        // A missing or empty value falls back to 1800 seconds.
        if (TextUtils.isEmpty(autoUpdatePeriod)) {
            autoUpdatePeriodSeconds = 1800; // по-умолчанию 30 минут
        } else {
            String[] pieces = autoUpdatePeriod.split(":");

            // Example: "1:30" gives 30 * 60 + 1 * 3600 = 5400 seconds. A value without ":" throws
            // ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
            int hours = Integer.valueOf(pieces[0]);
            int minutes = Integer.valueOf(pieces[1]);

            // The 60L factors keep the arithmetic in long.
            autoUpdatePeriodSeconds = minutes * 60L + hours * 60L * 60L;
        }

        return autoUpdatePeriodSeconds;
    }

    public static boolean isAutoUpdateEnabled(Context context) {
        // Auto-update is off until it is explicitly enabled.
        return getPreferences(context).getBoolean(PREF_AUTO_UPDATE, false);
    }

    public static void setStringWithKey(Context context, String value, String key) {
        final SharedPreferences sp = PrefUtils.getPreferences(context);
        sp.edit().putString(key, value).apply();
    }

    public static String getStringWithKey(Context context, String key) {
        // Returns null when the key has never been stored.
        return getPreferences(context).getString(key, null);
    }

    public static boolean isScormFullScreenEnabled(Context context) {
        return getPreferences(context).getBoolean(PREF_SCORM_FULL_SCREEN, false);
    }

}
