/*
 * Plays a SCORM or AICC lesson in a WebView. The course comes either from the already-opened
 * OpenedScorm singleton or from asking the service to extract it by the database id in the intent,
 * after which the lesson is looked up by course id and lesson id. Once a course is open, helper
 * scripts are copied into the extracted directory, a local WebServer is started over that
 * directory, and a ScormPlayer is attached to the WebView. The player reads and writes values
 * through OnScormPlayerListener, which maps them onto the Lesson record or onto LessonData, while
 * AICC content reaches the same Lesson fields through HTTP posts handled in parseRequest. In
 * full-screen mode, swipes on the web view slide the toolbar in and out.
 */
package ru.selnevia.android.ui.screens.scorm;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.webkit.WebView;
import android.widget.FrameLayout;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import ru.selnevia.android.R;
import ru.selnevia.android.model.scorm.Manifest;
import ru.selnevia.android.model.sqlite.Lesson;
import ru.selnevia.android.model.sqlite.LessonData;
import ru.selnevia.android.scorm.OpenedScorm;
import ru.selnevia.android.scorm.player.OnScormPlayerListener;
import ru.selnevia.android.scorm.player.ScormInterface;
import ru.selnevia.android.scorm.player.ScormPlayer;
import ru.selnevia.android.server.WebServer;
import ru.selnevia.android.service.BaseServiceCommand;
import ru.selnevia.android.ui.support.BaseCommandActivity;
import ru.selnevia.android.util.FullScreenUtils;
import ru.selnevia.android.util.MySystemGesturesPointerEventListener;
import ru.selnevia.android.util.PrefUtils;

import static ru.selnevia.android.util.FileUtils.copyFileFromAssets;
import static ru.selnevia.android.util.LogUtils.LOGD;
import static ru.selnevia.android.util.LogUtils.LOGE;
import static ru.selnevia.android.util.LogUtils.LOGW;
import static ru.selnevia.android.util.LogUtils.makeLogTag;

/**
 * Each callback from the player is logged, and every value the player writes is saved to the
 * database at once.
 */
public class ScormPlayerActivity extends BaseCommandActivity implements OnScormPlayerListener {

    /**
     * Read only when OpenedScorm has no instance. Both extras must be present and neither may be
     * -1, or the activity finishes.
     */
    public final static String EXTRA_RUNNING_SCORM_DATABASE_ID = "EXTRA_RUNNING_SCORM_DATABASE_ID";

    public final static String EXTRA_LESSON_ID = "EXTRA_LESSON_ID";

    private static final String TAG = makeLogTag("ScormPlayerActivity");

    /**
     * Delay after onCreate before the toolbar is first slid out in full-screen mode.
     */
    private final static int TOOLBAR_HIDE_DELAY_MILLIS = 500;

    private WebView mWebView;
    private Toolbar mToolbar;

    /**
     * Created in runServer and stopped in onDestroy. It stays null when no course was started.
     */
    private WebServer mWebServer;

    /**
     * The lesson id is needed later, when the extraction result arrives in onServiceCallback and
     * the lesson is queried. Both ids are set only on the intent path.
     */
    private long mIntentRunningScormDatabaseId, mIntentLessonId;

    /**
     * Read once from preferences in onCreate. It also decides whether full screen is re-applied
     * when focus returns.
     */
    private boolean mInFullScreen;

    /**
     * A swipe from the top shows the toolbar and a swipe from the bottom hides it. The right-edge
     * and debug callbacks do nothing.
     */
    private final MySystemGesturesPointerEventListener.Callbacks
            mTouchGesturesCallback = new MySystemGesturesPointerEventListener.Callbacks() {
        @Override
        public void onSwipeFromTop() {
            showToolbar();
        }

        @Override
        public void onSwipeFromBottom() {
            hideToolbar();
        }

        @Override
        public void onSwipeFromRight() {

        }

        @Override
        public void onDebug() {

        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_name);
        mInFullScreen = PrefUtils.isScormFullScreenEnabled(this);
        if (mInFullScreen) {
            FullScreenUtils.TurnOnFullscreen(this);
        }
        setContentView(R.layout.activity_scorm_webview);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mWebView = (WebView) findViewById(R.id.web_view);
        if (mInFullScreen) {
            mToolbar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideToolbar();
                }
            }, TOOLBAR_HIDE_DELAY_MILLIS);
            // The toolbar is hidden by translating it, not by removing it, so zeroing the top
            // margin lets the page fill the space under it.
            final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)
                    mWebView.getLayoutParams();
            params.topMargin = 0;
            mWebView.setLayoutParams(params);
            final MySystemGesturesPointerEventListener listener = new MySystemGesturesPointerEventListener(
                    this, mTouchGesturesCallback) {{
                // The bottom and right edges are measured from the screen size.
                screenWidth = getResources().getDisplayMetrics().widthPixels;
                screenHeight = getResources().getDisplayMetrics().heightPixels;
            }};
            mWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    listener.onPointerEvent(motionEvent);
                    // Returning false leaves the event unconsumed, so the WebView still scrolls
                    // and handles taps while the listener only watches for swipes.
                    return false;
                }
            });
        }
        // There are three cases. An open course is reused, valid intent extras start an extraction
        // that finishes in onServiceCallback, and anything else closes the activity.
        if (OpenedScorm.hasInstance()) {
            LOGD(TAG, "Scorm is already opened, starting it...");
            startOpenedScorm();
        } else if (getIntent().hasExtra(EXTRA_RUNNING_SCORM_DATABASE_ID) &&
                getIntent().hasExtra(EXTRA_LESSON_ID)) {
            mIntentRunningScormDatabaseId = getIntent().getLongExtra(EXTRA_RUNNING_SCORM_DATABASE_ID, -1);
            mIntentLessonId = getIntent().getLongExtra(EXTRA_LESSON_ID, -1);
            LOGD(TAG, "The app probably was restarted after it have been killed by OS; mIntentRunningScormDatabaseId = "
                    + mIntentRunningScormDatabaseId + "; mIntentLessonId = " + mIntentLessonId);
            if (mIntentRunningScormDatabaseId != -1 && mIntentLessonId != -1) {
                // Extraction runs through the service. Work continues in onServiceCallback when
                // the "extract_scorm" result arrives.
                getServiceHelper().extractScormFile(mIntentRunningScormDatabaseId);
            } else {
                finish();
            }
        } else {
            LOGD(TAG, "Cannot continue because we don't know which lesson should be started");
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the server here means the extracted files are no longer served once the
        // activity is gone.
        if (mWebServer != null) {
            mWebServer.stop();
        }
        if (mWebView != null) {
            mWebView.destroy();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Full screen is applied again whenever the window regains focus, because losing focus can
        // bring the system bars back.
        if (hasFocus && mInFullScreen) {
            FullScreenUtils.TurnOnFullscreen(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onServiceCallback(String requestTag, Intent requestIntent, int resultCode, Bundle data) {
        // Other request tags are ignored. Result codes other than success and failure leave the
        // activity open with nothing loaded.
        if (requestTag.equals("extract_scorm")) {
            switch (resultCode) {
                case BaseServiceCommand.RESPONSE_SUCCESS:
                    LOGD(TAG, "Extracted the Scorm successfully");
                    // The singleton is filled from the result bundle. The lesson must then match
                    // both the running course id and the intent's lesson id, and exactly one row
                    // is required, so zero or several matches finish the activity.
                    OpenedScorm.createInstance(data);
                    long runningCourseId = OpenedScorm.getInstance().getCourse().getRunningCourseId();
                    List<Lesson> lessons = Lesson.findAllWithQuery(ScormPlayerActivity.this, "course_id=" + runningCourseId
                            + " AND _id=" + mIntentLessonId);
                    if (lessons != null && lessons.size() == 1) {
                        LOGD(TAG, "Found a lesson, starting it...");
                        OpenedScorm.getInstance().setLesson(lessons.get(0));
                        startOpenedScorm();
                    } else {
                        LOGD(TAG, "Lesson with id = " + runningCourseId + " was not found, finishing...");
                        finish();
                    }
                    break;
                case BaseServiceCommand.RESPONSE_FAILURE:
                    LOGD(TAG, "Extracting failed, finishing...");
                    finish();
                    break;
            }
        }
    }

    private void startOpenedScorm() {
        // Everything is read from the OpenedScorm singleton, so its lesson must already be set
        // before this runs.
        setTitle(OpenedScorm.getInstance().getLesson().getTitle());
        File extractedDirectory = OpenedScorm.getInstance().getExtractedDirectory();
        Manifest manifest = OpenedScorm.getInstance().getManifest();
        Lesson lesson = OpenedScorm.getInstance().getLesson();
        // The scripts go into the extracted directory so the local server serves them next to the
        // package content. Copying them before the server starts and the player loads means they
        // exist by the time the page asks for them.
        copyFileFromAssets(this, "common.js", extractedDirectory.getAbsolutePath());
        copyFileFromAssets(this, "scorm-1.2.js", extractedDirectory.getAbsolutePath());
        copyFileFromAssets(this, "scorm-2004.js", extractedDirectory.getAbsolutePath());
        // If the server fails to start, the IOException is only logged and the player is still
        // loaded.
        runServer(extractedDirectory);
        ScormPlayer scormPlayer = new ScormPlayer(mWebView, this);
        // A false result is only logged, and the activity stays open.
        boolean setScormResult = scormPlayer.setScorm(manifest, extractedDirectory, lesson, this);
        if (setScormResult) {
            LOGD(TAG, "Looks like scorm is loaded successfully");
        } else {
            LOGW(TAG, "Scorm was not loaded, setScormResult is false!");
        }
    }

    private void runServer(File scormDirectory) {
        final Lesson lesson = OpenedScorm.getInstance().getLesson();
        try {
            // Every request is first passed to parseRequest, which can update the lesson from a
            // posted body. Only a POST whose command is GetParam then gets the canned AICC reply,
            // and every other request returns null from this method.
            mWebServer = new WebServer(scormDirectory, false) {
                @Override
                public NanoHTTPD.Response aiccResponse(NanoHTTPD.IHTTPSession session) {
                    parseRequest(session);
                    // Pass your data to javascript through aiccResponse
                    if (NanoHTTPD.Method.POST.equals(session.getMethod())) {
                        // The status is read after parseRequest has run, so a Lesson_Status posted
                        // in the same request is already applied.
                        String status = lesson.getAICCLessonStatus();
                        Map<String, String> parms = session.getParms();
                        String command = parms.get("command");
                        // Canned AICC GetParam reply, URL-encoded: CRLF-separated "key=value"
                        // lines with [CORE] and other sections. Only Lesson_Location (encoded
                        // here), Score and Lesson_Status come from the lesson; the student name,
                        // ID, credit and time are fixed text.
                        String get = "error%3D0%0D%0Aerror_text%3DSuccessful%0D%0Aaicc_data%3D%0D%0A%5BCORE%5D%0D%0AStudent_Name%3DName%0D%0ALesson_Location%3D"
                                + Uri.encode(lesson.getCurrentLocation()) + "%0D%0AScore%3D" + lesson.getScore() + "%0D%0AStudent_ID%3DStudent_id%0D%0ACredit%3D%20%20%0D%0ALesson_Status%3D"
                                + status
                                + "%0D%0ATime%3D00%3A00%3A03%0D%0A%0D%0A%5BOBJECTIVES_STATUS%5D%0D%0A%0D%0A%5BCORE_VENDOR%5D%0D%0A%0D%0A%5B%28null%29%5D%0D%0A";

                        // Any other command, for example one that only posts data, falls through
                        // to the null return.
                        if (command.equals("GetParam")) {
                            return new NanoHTTPD.Response(get);
                        }
                    }
                    return null;
                }
            };
            mWebServer.start();
        } catch (IOException ioe) {
            LOGE(TAG, "The server could not start", ioe);
        }
    }

    /**
     * Throttles SaveObjectives calls. A commit queues the script call and clears the flag, and
     * ObjectivesSaved sets it again. For example, the sequence commit, commit, saved, commit
     * queues two calls, not three.
     */
    private boolean mSaveObjectives = true;

    @Override
    public void ObjectivesSaved() {
        LOGD(TAG, "App - objectives saved");
        mSaveObjectives = true;
    }

    @Override
    public void didInitialize(String message) {
        LOGD(TAG, "App initializes session");
    }

    @Override
    public void didCommit(String message) {
        LOGD(TAG, "App commits session with " + message);
        if (mSaveObjectives) {
            mSaveObjectives = false;
            // The call is posted so that loadUrl runs on the WebView's thread. The callback itself
            // is not assumed to arrive on that thread.
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript:SaveObjectives()");
                }
            });
        }
    }

    @Override
    public void didTerminate(String message) {
        LOGD(TAG, "App terminates session with " + message);
        // Terminate and finish both leave the player through up navigation.
        closePlayer();
    }

    @Override
    public void didFinish(String message) {
        LOGD(TAG, "App finishes session with " + message);
        closePlayer();
    }

    /**
     * Location, score, max and status are read from the Lesson record, and the SCORM 1.2 and 2004
     * names of each map to the same field. Any other key is looked up in LessonData by the lesson
     * id.
     */
    @Override
    public String getValueWithKey(String key) {
        Lesson lesson = OpenedScorm.getInstance().getLesson();
        String rvalue;
        switch (key) {
            case "cmi.location":
            case "cmi.core.lesson_location":
                rvalue = lesson.getCurrentLocation();
                break;
            // Score, max and status are kept on the lesson by didSetValue, not in LessonData.
            case "cmi.score.raw":
            case "cmi.core.score.raw":
                rvalue = String.valueOf(lesson.getScore());
                break;
            case "cmi.score.max":
            case "cmi.core.score.max":
                rvalue = String.valueOf(lesson.getMax());
                break;
            case "cmi.completion_status":
            case "cmi.core.lesson_status":
                // For example, a LESSON_COMPLETED lesson reports STATUS_COMPLETED. Any status
                // other than completed or incomplete reports "not attempted".
                rvalue = lesson.getStatus() == Lesson.LESSON_COMPLETED ? ScormInterface.STATUS_COMPLETED
                        : lesson.getStatus() == Lesson.LESSON_INCOMPLETE ? ScormInterface.STATUS_INCOMPLETE : "not attempted";
                break;
            default:
                rvalue = LessonData.getValue(this, lesson.getId(), key);
                break;
        }
        LOGD(TAG, "App returns \"" + rvalue + "\" for key = " + key);
        return rvalue;
    }

    /**
     * Each call applies one key, checks for a perfect score, and saves the lesson, so every value
     * the player sets is persisted immediately.
     */
    @Override
    public void didSetValue(String key, String value) {
        LOGD(TAG, "App saves \"" + value + "\" for key = " + key);
        Lesson lesson = OpenedScorm.getInstance().getLesson();
        switch (key) {
            case "cmi.score.raw":
            case "cmi.core.score.raw":
                // The SCORM API can pass decimal scores such as "85.5"; the lesson keeps an int,
                // so they are rounded.
                lesson.setScore((int) Math.round(Double.parseDouble(value)));
                break;
            case "cmi.score.max":
            case "cmi.core.score.max":
                // As with the raw score, a non-numeric value throws NumberFormatException from
                // Double.parseDouble.
                lesson.setMax((int) Math.round(Double.parseDouble(value)));
                break;
            case "cmi.completion_status":
            case "cmi.core.lesson_status":
                // Any status other than completed, passed or incomplete (failed, not attempted)
                // leaves the lesson status unchanged.
                if (value.equalsIgnoreCase("completed") || value.equalsIgnoreCase("passed")) {
                    // completeCourse saves the lesson on its own. The perfect-score check and save
                    // below still run afterwards.
                    completeCourse();
                } else if (value.equalsIgnoreCase("incomplete")) {
                    lesson.setStatus(Lesson.LESSON_INCOMPLETE); // in progress
                }
                break;
            case "cmi.core.lesson_location":
            case "cmi.location":
                lesson.setCurrentLocation(value);
                break;
            default:
                LessonData.Save(this, lesson.getId(), key, value);
                break;
        }
        // If user got a perfect score, mark lesson as finished
        if (lesson.getScore() != 0 && lesson.getScore() == lesson.getMax()) {
            lesson.setStatus(Lesson.LESSON_COMPLETED);
        }
        lesson.save(this);
    }

    /**
     * Clearing the location removes the resume point, so a later read of the lesson location
     * returns an empty string.
     */
    private void completeCourse() {
        Lesson lesson = OpenedScorm.getInstance().getLesson();
        lesson.setCurrentLocation("");
        lesson.setScore(lesson.getScore());
        lesson.setStatus(Lesson.LESSON_COMPLETED); // finished
        lesson.save(this);
    }

    private void closePlayer() {
        // Up navigation finishes this activity, and onDestroy then stops the server and destroys
        // the WebView.
        NavUtils.navigateUpFromSameTask(this);
    }

    /**
     * Only PUT and POST requests are read. Body-parsing errors are printed and parsing carries on
     * with whatever parameters are available. The AICC_Data parameter is URL-decoded and read line
     * by line, and only Lesson_Location, Score and Lesson_Status are applied, matched
     * case-sensitively.
     */
    private void parseRequest(NanoHTTPD.IHTTPSession session) {
        final Lesson lesson = OpenedScorm.getInstance().getLesson();
        Map<String, String> files = new HashMap<String, String>();
        NanoHTTPD.Method method = session.getMethod();
        if (NanoHTTPD.Method.PUT.equals(method) || NanoHTTPD.Method.POST.equals(method)) {
            try {
                session.parseBody(files);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (NanoHTTPD.ResponseException re) {
                re.printStackTrace();
            }
            // get the POST body
            String aiccData = session.getParms().get("AICC_Data");

            if (aiccData != null) {
                String result = null;
                try {
                    result = URLDecoder.decode(aiccData, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                if (result != null) {
                    // Each of CR and LF counts as a delimiter on its own, so CRLF line ends
                    // produce no empty tokens.
                    StringTokenizer tokens = new StringTokenizer(result, "\r\n");
                    while (tokens.hasMoreTokens()) {
                        String[] keyValue = tokens.nextToken().split("=");
                        // Only lines with exactly one "=" are used. For example, "[CORE]" splits
                        // into one part and is skipped, and "Lesson_Location=" also gives one part
                        // because split drops trailing empty strings, so an empty location is
                        // never stored. "a=b=c" gives three parts and is skipped as well.
                        if (keyValue.length == 2) {
                            switch (keyValue[0]) {
                                case "Lesson_Location":
                                    lesson.setCurrentLocation(keyValue[1]);
                                    break;
                                case "Score":
                                    // The raw score comes first ("85.5" or "85.5,100,0"); decimals
                                    // are rounded, as for SCORM. A non-numeric Score still throws
                                    // NumberFormatException out of this server handler.
                                    lesson.setScore((int) Math.round(Double.parseDouble(keyValue[1].split(",")[0])));
                                    break;
                                case "Lesson_Status":
                                    // "i" marks the lesson in progress, and "c" or "p" completes
                                    // it. Any other code leaves the status unchanged.
                                    if (keyValue[1].equals("i")) {
                                        lesson.setStatus(Lesson.LESSON_INCOMPLETE); // in progress
                                    } else if (keyValue[1].equals("c") || keyValue[1].equals("p")) {
                                        completeCourse();
                                    }
                                    break;
                            }
                            // AICC is maximum 100
                            lesson.setMax(100);
                            lesson.save(this);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sliding back to translation 0 returns the toolbar to its layout position, using the
     * platform's short animation time.
     */
    private void showToolbar() {
        mToolbar.animate()
                .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                .translationY(0)
                .setInterpolator(new AccelerateInterpolator())
                .start();
    }

    private void hideToolbar() {
        // Translating up by the toolbar's bottom coordinate puts its bottom edge at the top of its
        // parent, moving it fully out of view. No duration is set, so the animator's default
        // applies.
        mToolbar.animate()
                .translationY(-mToolbar.getBottom())
                .setInterpolator(new AccelerateInterpolator())
                .start();
    }

}
