/*
 * Shows and hides the soft keyboard through the InputMethodManager of the activity passed to
 * with(). Each with() call creates a new instance holding that activity. Exceptions from the input
 * method service are caught and logged.
 */
package ru.selnevia.android.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * Вспомогательный класс для работы с виртуальной клавиатурой
 *
 */
public class VirtualKeyboard {

    private static final String TAG = LogUtils.makeLogTag("VirtualKeyboard");

    private Activity mActivity;

    private VirtualKeyboard(Activity activity) {
        this.mActivity = activity;
    }

    public static VirtualKeyboard with(Activity activity) {
        return new VirtualKeyboard(activity);
    }

    @Deprecated
    private static void hide(Window window) {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public void hide(View view) {
        // A null view is ignored. The keyboard is hidden for the window the view belongs to,
        // identified by its window token.
        if (null != view) {
            try {
                InputMethodManager imm =
                        (InputMethodManager) this.mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            } catch (Exception e) {
                LogUtils.LOGE(TAG, "Cannot hide virtual keyboard!", e, true);
            }
        }
    }

    public void show(View view) {
        try {
            InputMethodManager imm =
                    (InputMethodManager) this.mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Flags of 0 request a plain show without the implicit or forced options. Any
            // Exception is logged and not rethrown.
            imm.showSoftInput(view, 0);
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "Cannot show virtual keyboard!", e, true);
        }
    }

}
