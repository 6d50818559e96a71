package ru.selnevia.android.util;

import android.os.Build;

/**
 * Утилиты, позволяющие использовать различные API возможности в зависимости от версии Android
 *
 */
public class ApiUtils {

    /**
     * Использовать Chrome Custom Tabs для просмотра веб страниц?
     */
    public static final boolean USE_CHROME_CUSTOM_TABS = true;

    /**
     * Pixel tracing when characters are rendered with the system font is supported since Android 4.2
     */
    public static final boolean IS_PATH_TRACING_AVAILABLE = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1);

    /**
     * Check this constant on using method setAllowFileAccessFromFileURLs.
     * This method is present from 4.1
     */
    public static final boolean NEED_CALL_ALLOW_FILE_ACCESS_FROM_URL_METHOD = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

    /**
     * Для Android 5 методом setTaskDescription, но выглядит это теперь по-другому ))))
     */
    public static final boolean HAS_TASK_DESCRIPTION_METHOD = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    /**
     * Android 4.3 only
     */
    public static final boolean HAS_STRANGE_DEAD_OBJECT_EXCEPTION = Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2;


    /**
     * This constant help to choose what drawable can use (RippleDrawable or ColorDrawable)
     */
    public static final boolean IS_RIPPLE_DRAWABLE_AVAILABLE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    /**
     * Permission models for 6 plus
     */
    public static final boolean HAS_RUNTIME_PERMISSIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

    /**
     * TimePicker.getHour() vs TimePicker.getCurrentHour()
     */
    public static final boolean HAS_TIME_PICKER_HOUR_AND_MINUTE_METHODS
            = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;


    /* Android 4.4 and above */
    public final static boolean IS_SYSTEMUI_FULLSCREEN_ENABLED = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

}
