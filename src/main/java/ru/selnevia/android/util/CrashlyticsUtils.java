/*
 * Wraps Crashlytics setup and exception reporting so that any Exception thrown by the reporting
 * library is logged instead of reaching the caller. initCrashlytics builds an enabled core and
 * registers it with Fabric. logException forwards a throwable to Crashlytics.
 */
package ru.selnevia.android.util;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;

public final class CrashlyticsUtils {

    private static final String TAG = LogUtils.makeLogTag("CrashlyticsUtils");

    private CrashlyticsUtils() {
        // Private constructor
    }

    /**
     * Инициализация crashlytics
     */
    public static void initCrashlytics(Application application) {
        try {
            // Checking Fabric.isInitialized first makes repeated calls no-ops, so Fabric.with runs
            // at most once per process.
            boolean isInitialized = Fabric.isInitialized();
            LogUtils.LOGI(TAG, "Init Crashlytics, isInitialized = " + isInitialized);
            if (!isInitialized) {
                LogUtils.LOGI(TAG, "Crashlytics reports is enabled");
                CrashlyticsCore core = new CrashlyticsCore.Builder()
                        .disabled(false)
                        .build();
                Crashlytics.Builder crashlytics = new Crashlytics.Builder().core(core);
                Fabric.with(application, crashlytics.build());
            }
        } catch (Exception e) {
            // Логируем ошибку
            LogUtils.LOGE(TAG, "Cannot initialize Crashlytics", e);
        }
    }

    /**
     * An Exception thrown inside Crashlytics.logException is caught and written to the log. The
     * caller's own error handling therefore continues.
     */
    public static void logException(Throwable throwable) {
        try {
            Crashlytics.logException(throwable);
        } catch (Exception e) {
            // Логируем ошибку
            LogUtils.LOGE(TAG, "Cannot log an exception using Crashlytics", e);
        }
    }

}
