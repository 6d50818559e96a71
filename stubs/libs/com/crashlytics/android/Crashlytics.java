/*
 * A plain stand-in for the crash-reporting SDK, which is not served here. Written from its
 * callers (util/CrashlyticsUtils.java): nothing is sent anywhere; a reported exception is
 * written to android.util.Log once the kit is set up through Fabric.with and not disabled.
 */
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    private final CrashlyticsCore mCore;

    private Crashlytics(CrashlyticsCore core) {
        mCore = core;
    }

    public static void logException(Throwable throwable) {
        Crashlytics crashlytics = Fabric.crashlytics();
        if (crashlytics == null) {
            Log.w(TAG, "Crashlytics is not initialized, the exception is not reported");
        } else if (crashlytics.mCore == null || !crashlytics.mCore.isDisabled()) {
            Log.e(TAG, "Reported exception", throwable);
        }
    }

    public static class Builder {
        private CrashlyticsCore mCore;

        public Builder core(CrashlyticsCore core) {
            mCore = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(mCore);
        }
    }
}
