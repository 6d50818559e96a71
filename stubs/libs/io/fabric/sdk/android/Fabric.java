/*
 * A plain stand-in for the crash-reporting SDK's Fabric entry point, which is not served here.
 * Written from its callers (util/CrashlyticsUtils.java): it only remembers that it was set up.
 */
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    private static volatile Fabric sInstance;

    private final Crashlytics mCrashlytics;

    private Fabric(Crashlytics crashlytics) {
        mCrashlytics = crashlytics;
    }

    public static boolean isInitialized() {
        return sInstance != null;
    }

    /**
     * Only the first call sets up; later calls return the existing instance.
     */
    public static synchronized Fabric with(Context context, Crashlytics crashlytics) {
        if (sInstance == null) {
            sInstance = new Fabric(crashlytics);
        }
        return sInstance;
    }

    /**
     * The kit given to {@link #with}, or null before it.
     */
    public static Crashlytics crashlytics() {
        Fabric fabric = sInstance;
        return fabric == null ? null : fabric.mCrashlytics;
    }
}
