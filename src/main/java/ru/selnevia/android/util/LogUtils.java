package ru.selnevia.android.util;

import android.util.Log;

/**
 * Logging helpers: every message goes to android.util.Log under the tag made by makeLogTag.
 */
public final class LogUtils {

    // Older Android versions refuse tags longer than 23 characters.
    private static final int MAX_LOG_TAG_LENGTH = 23;

    private LogUtils() {
        // Private constructor
    }

    public static String makeLogTag(String str) {
        // Cuts to the first 23 characters, so a 30-character name keeps its first 23. A null name
        // throws.
        if (str.length() > MAX_LOG_TAG_LENGTH) {
            return str.substring(0, MAX_LOG_TAG_LENGTH);
        }
        return str;
    }

    public static void LOGV(final String tag, String message) {
        Log.v(tag, message);
    }

    public static void LOGD(final String tag, String message) {
        Log.d(tag, message);
    }

    public static void LOGI(final String tag, String message) {
        Log.i(tag, message);
    }

    public static void LOGW(final String tag, String message) {
        Log.w(tag, message);
    }

    public static void LOGW(final String tag, String message, Throwable cause) {
        Log.w(tag, message, cause);
    }

    public static void LOGE(final String tag, String message) {
        Log.e(tag, message);
    }

    public static void LOGE(final String tag, String message, Throwable cause) {
        Log.e(tag, message, cause);
    }

    /**
     * @param sendToCrashlytics true also hands the throwable to crash reporting
     */
    public static void LOGE(final String tag, String message, Throwable cause, boolean sendToCrashlytics) {
        // The message is logged locally in every case.
        Log.e(tag, message, cause);
        // A null cause skips crash reporting even when the flag is set.
        if (sendToCrashlytics && cause != null) {
            CrashlyticsUtils.logException(cause);
        }
    }
}
