/*
 * Bridges calls made by course JavaScript to an OnScormPlayerListener: each annotated method
 * forwards its arguments and does nothing when no listener was given, and GetValue returns the
 * listener's answer or an empty string. The constants name the SCORM 1.2 (cmi.core.*), SCORM 2004
 * (cmi.* without core) and AICC data fields and status values that the player and listener read
 * and write.
 */
package ru.selnevia.android.scorm.player;

import android.webkit.JavascriptInterface;

import ru.selnevia.android.util.LogUtils;

public class ScormInterface {

    private static final String TAG_JS = LogUtils.makeLogTag("ScormPlayer_JS");

    private OnScormPlayerListener mOnScormPlayerListener;

    public static final String API_1484_11_LESSON_LOCATION = "cmi.location";
    public static final String API_CORE_SCORE = "cmi.core.score.raw";
    public static final String API_LESSON_LOCATION = "cmi.core.lesson_location";
    public static final String API_CORE_MIN = "cmi.core.score.min";
    public static final String API_CORE_MAX = "cmi.core.score.max";
    public static final String API_CORE_STATUS = "cmi.core.lesson_status";
    public static final String API_SCORE = "cmi.score.raw";
    public static final String API_MAX = "cmi.score.max";
    public static final String API_MIN = "cmi.score.min";
    public static final String API_STATUS = "cmi.completion_status";
    public static final String STATUS_COMPLETED = "completed";
    public static final String STATUS_INCOMPLETE = "incomplete";
    public static final String AICC_STATUS = "Lesson_Status";
    public static final String AICC_SCORE = "Score";
    public static final String AICC_LESSON_LOCATION = "Lesson_Location";

    public ScormInterface(OnScormPlayerListener onScormPlayerListener) {
        mOnScormPlayerListener = onScormPlayerListener;
    }

    /**
     * Only methods marked with JavascriptInterface are reachable from page script on newer Android
     * versions, and the WebView invokes them on its own background thread rather than the UI
     * thread, so listener callbacks run there too.
     */
    @JavascriptInterface
    public void log(String message) {
        LogUtils.LOGD(TAG_JS, message);
    }

    /**
     * Returns null to the script whatever the listener does, so the page gets no success flag from
     * Initialize, SetValue, Finish, Commit or Terminate.
     */
    @JavascriptInterface
    public String Initialize(String data) {
        if (mOnScormPlayerListener != null) {
            mOnScormPlayerListener.didInitialize(data);
        }
        return null;
    }

    @JavascriptInterface
    public String SetValue(String key, String value) {
        if (mOnScormPlayerListener != null) {
            mOnScormPlayerListener.didSetValue(key, value);
        }
        return null;
    }

    /**
     * With a listener its result is passed back unchanged, null included; without one the script
     * sees an empty string.
     */
    @JavascriptInterface
    public String GetValue(String key) {
        if (mOnScormPlayerListener != null) {
            return mOnScormPlayerListener.getValueWithKey(key);
        }
        return "";
    }

    @JavascriptInterface
    public String Finish(String data) {
        if (mOnScormPlayerListener != null) {
            mOnScormPlayerListener.didFinish(data);
        }
        return null;
    }

    @JavascriptInterface
    public String Commit(String data) {
        if (mOnScormPlayerListener != null) {
            mOnScormPlayerListener.didCommit(data);
        }
        return null;
    }

    @JavascriptInterface
    public String Terminate(String data) {
        if (mOnScormPlayerListener != null) {
            mOnScormPlayerListener.didTerminate(data);
        }
        return null;
    }

    @JavascriptInterface
    public void ObjectivesSaved() {
        if (mOnScormPlayerListener != null) {
            mOnScormPlayerListener.ObjectivesSaved();
        }
    }
}
