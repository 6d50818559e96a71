/*
 * Locks an Activity to the orientation it is showing now, and later releases that lock.
 * lockRotation combines the configuration's coarse portrait or landscape value with the display's
 * current rotation. From these it picks the normal or reversed variant and requests it.
 * unlockRotation hands the choice back to the system by requesting UNSPECIFIED.
 */
package ru.selnevia.android.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Утилита для блокировки ориентации экрана и снятия блокировки ориентации у Activity
 *
 */

public abstract class ActivityRotationUtils {

    private ActivityRotationUtils() {
        // Private constructor
    }

    public static void lockRotation(Activity activity) {
        WindowManager windowManager = (WindowManager)
                activity.getSystemService(Activity.WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();
        int rotation = display.getRotation();

        int tempOrientation = activity.getResources().getConfiguration().orientation;
        int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        // If the configuration reports neither landscape nor portrait, orientation stays
        // UNSPECIFIED, so the call locks nothing.
        switch (tempOrientation) {
            case Configuration.ORIENTATION_LANDSCAPE: // Landscape
                // Landscape at rotation 0 or 90 maps to normal landscape. Landscape at 180 or 270,
                // for example 270, maps to reverse landscape.
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
                break;

            case Configuration.ORIENTATION_PORTRAIT: // Portrait
                // Portrait at rotation 0 or 270 keeps normal portrait. Portrait at 90 or 180 maps
                // to reverse portrait.
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                }
                break;
        }

        // Lock rotation
        activity.setRequestedOrientation(orientation);
    }

    public static void unlockRotation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

}
