/*
 * Configures a WebView for course playback and exposes a ScormInterface to page script under the
 * name AndroidAPI, so the listener receives the course's runtime calls. setScorm then finds the
 * manifest resource a lesson refers to, writes a launcher page for it into the extracted directory
 * and loads either that launcher or, for AICC courses, the resource itself over a loopback HTTP
 * URL.
 */
package ru.selnevia.android.scorm.player;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import ru.selnevia.android.R;
import ru.selnevia.android.model.scorm.Manifest;
import ru.selnevia.android.model.scorm.Resource;
import ru.selnevia.android.model.sqlite.Lesson;
import ru.selnevia.android.model.sqlite.RunningCourse;
import ru.selnevia.android.util.FileUtils;
import ru.selnevia.android.util.LogUtils;

public class ScormPlayer {

    private static final String TAG = LogUtils.makeLogTag("ScormPlayer");
    private final WebView mWebView;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public ScormPlayer(@NonNull WebView webView, final OnScormPlayerListener onScormPlayerListener) {
        mWebView = webView;
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new ScormWebChromeClient());
        // Clearing the cache, disk files included, keeps pages of a previously played package from
        // being served for this one.
        mWebView.clearCache(true);

        // Scale 1 combined with overview mode and a wide viewport lets the page lay out at its own
        // width and zoom out to fit the screen; pinch zoom stays on without the on-screen buttons.
        mWebView.setInitialScale(1);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setRenderPriority(
                WebSettings.RenderPriority.HIGH
        );

        mWebView.getSettings().setUserAgentString(mWebView.getContext().getString(R.string.ios_useragent));

        // The name given here is the global object the course page script must use to reach the
        // bridge.
        mWebView.addJavascriptInterface(
                new ScormInterface(onScormPlayerListener),
                "AndroidAPI"
        );
    }

    /**
     * Returns false only when the launcher page cannot be read or written; it returns true also
     * when no resource matches the lesson or the course row is not found, in which case nothing is
     * loaded.
     */
    public boolean setScorm(Manifest manifest, File extractedDirectory, Lesson lesson,
                            Activity containerActivity) {
        String identifier = lesson.getIdentifierRef();
        Resource resource;
        // TODO: Strange, Resources are presented in a list, yet bundled by Items
        // In other words, when there are several Lessons in one course,
        // Each lesson should have a separate Manifest object
        for (Iterator<Resource> it = manifest.resources.iterator(); it.hasNext(); ) {
            resource = it.next();
            // TextUtils.equals treats two nulls as equal, so a lesson without an identifierRef
            // matches a resource without an identifier.
            if (!TextUtils.equals(identifier, resource.identifier)) {
                continue;
            }
            LogUtils.LOGD(TAG, "OK. let's load " + resource.href + " into WebView");

            try {
                String builtInLauncher = FileUtils.contentOfFile(
                        containerActivity.getAssets().open("launcher.html"));
                if (builtInLauncher != null) {
                    // For example, an href of index.html turns every %content% placeholder in the
                    // asset template into index.html.
                    builtInLauncher = builtInLauncher.replace("%content%", resource.href);
                }
                FileUtils.writeStringToFile(builtInLauncher, "launcher.html",
                        extractedDirectory.getAbsolutePath());
            } catch (IOException exception) {
                LogUtils.LOGE(TAG, "Something wrong, cannot prepare launcher.html", exception, true);
                return false;
            }

            RunningCourse course =
                    RunningCourse.findFirstWithQuery(
                            containerActivity,
                            "_id='" + lesson.getCourseId() + "'"
                    );
            if (course != null) {
                // AICC content is opened directly with aicc_sid and aicc_url query parameters, the
                // latter pointing back at the loopback root; every other schema goes through the
                // launcher written above.
                if (course.getSchema().equals("AICC")) {
                    mWebView.loadUrl("http://127.0.0.1:4261/" + resource.href +
                            "?aicc_sid=" + 25 + "&aicc_url=" + "http://127.0.0.1:4261/");
                } else {
                    mWebView.loadUrl("http://127.0.0.1:4261//launcher.html");
                }
            }

            // Only the first resource whose identifier matches is loaded.
            break;
        }
        return true;
    }


}
