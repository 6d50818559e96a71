package ru.selnevia.android.scorm.player;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import ru.selnevia.android.util.LogUtils;

/**
 * Writes the lesson pages' console messages and alerts to the log.
 */
class ScormWebChromeClient extends WebChromeClient {

    private static final String TAG = LogUtils.makeLogTag("ScormWebChromeClient");

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Logged as "message (source:line)", for example "x is undefined (lesson.js:12)".
        LogUtils.LOGD(TAG, consoleMessage.message() + " (" + consoleMessage.sourceId() + ":"
                + consoleMessage.lineNumber() + ")");
        // true marks the message as handled, so the WebView does not log it again itself.
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        LogUtils.LOGD(TAG, "alert: " + message);
        // false: the WebView still shows the alert itself
        return false;
    }
}
