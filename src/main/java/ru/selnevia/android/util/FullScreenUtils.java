package ru.selnevia.android.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

/**
 * Используется для полноэкранного режима
 * <p/>
 */
public abstract class FullScreenUtils {

    private FullScreenUtils() {
    }

    /**
     * TargetApi only silences lint, and the runtime branch is chosen by
     * ApiUtils.IS_SYSTEMUI_FULLSCREEN_ENABLED.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void TurnOnFullscreen(AppCompatActivity activity) {

        activity.getSupportActionBar();

        // Sticky immersive mode hides both bars, and an edge swipe shows them briefly. The LAYOUT_
        // flags lay content out as if the bars were absent, so it does not jump when they appear.
        if (ApiUtils.IS_SYSTEMUI_FULLSCREEN_ENABLED) {
            // Immersive sticky mode
            int flags =
                    0
                            | View.SYSTEM_UI_FLAG_VISIBLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

            activity.getWindow().getDecorView().setSystemUiVisibility(flags);
        } else {
            // Pre KitKat API
            activity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
        }

    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void TurnOffFullscreen(AppCompatActivity activity) {

        activity.getSupportActionBar();

        // Only the hide flags are dropped and the LAYOUT_ flags stay, so content keeps the
        // fullscreen layout size while the bars show. Below API 19 the window flag is cleared.
        if (ApiUtils.IS_SYSTEMUI_FULLSCREEN_ENABLED) {
            // Show system bars, keep the stable layout
            int flags =
                    0
                            | View.SYSTEM_UI_FLAG_VISIBLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

            activity.getWindow().getDecorView().setSystemUiVisibility(flags);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

    }

}
