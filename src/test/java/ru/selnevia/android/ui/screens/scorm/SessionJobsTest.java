/*
 * End-to-end Robolectric tests of the SCORM lesson list and player, plus static helpers that
 * PlayerRulesTest reuses. The helpers run in order. session() zips the sample course and records a
 * downloaded Course with a new RunningCourse. open() builds ScormActivity and runs the queued
 * "extract_scorm" command. play() taps a row and builds the ScormPlayerActivity the tap started,
 * and web() and api() reach its WebView and script bridge. Tests then check the database, list
 * rows, toasts, dialogs and the pages fetched over real HTTP from PLAYER_URL. OpenedScorm holds
 * the extracted package across these steps and is disposed before each test.
 */
package ru.selnevia.android.ui.screens.scorm;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.simpleframework.xml.core.Persister;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lms.LmsServer;
import ru.selnevia.android.R;
import ru.selnevia.android.TestSupport;
import ru.selnevia.android.api.ApiFactory;
import ru.selnevia.android.model.RemoteCourse;
import ru.selnevia.android.model.sqlite.Course;
import ru.selnevia.android.model.sqlite.Lesson;
import ru.selnevia.android.model.sqlite.RunningCourse;
import ru.selnevia.android.scorm.OpenedScorm;
import ru.selnevia.android.scorm.player.ScormInterface;
import ru.selnevia.android.sync.SelneviaAccountManager;
import ru.selnevia.android.util.PrefUtils;
import ru.selnevia.android.util.time.ISO8601;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {

    /**
     * Sample course on disk, relative to the working directory; session() copies its
     * imsmanifest.xml, lesson1.html and lesson2.html into the zip.
     */
    static final File COURSE = new File("stubs/lms/courses/first-steps");
    /**
     * Address the player's pages are loaded from and that http() connects to. It ends in a slash,
     * so PLAYER_URL + "/launcher.html" holds a double slash, which the asserts expect as it
     * stands.
     */
    static final String PLAYER_URL = "http://127.0.0.1:4261/";

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<ScormPlayerActivity> player;

    @Before
    public void setUp() {
        OpenedScorm.dispose();
    }

    @After
    public void tearDown() {
        if (player != null) {
            player.pause().stop().destroy(); // frees the player's port
        }
    }

    @Test
    public void openingASessionListsItsLessons() throws Exception {
        RunningCourse session = session(app, "SCORM", manifest());
        ScormActivity scorm = open(app, session, false).get();
        // Rows are built through the adapter. Lesson 2 has never been played, so its status reads
        // "Not attempted" and its score "0/0".
        assertEquals("Lesson 1: Hello", row(scorm, 0, R.id.text_view_lesson_title));
        assertEquals("Lesson 2: Goodbye", row(scorm, 1, R.id.text_view_lesson_title));
        assertEquals("Not attempted", row(scorm, 1, R.id.text_view_lesson_status));
        assertEquals("0/0", row(scorm, 1, R.id.text_view_lesson_score));

        // Archiving the session and opening it with onlyList true gives a list whose rows still
        // render, but a tap is not handled and starts no activity.
        session.archive(app, ISO8601.now());
        ScormActivity archived = open(app, session, true).get();
        assertEquals("Lesson 2: Goodbye", row(archived, 1, R.id.text_view_lesson_title));
        assertFalse(list(archived).performItemClick(null, 0, 0));
        assertNull(shadowOf(archived).getNextStartedActivity());

        // With the extracted folder, the zip and the in-memory OpenedScorm all gone, opening again
        // has nothing to extract. This must show the extract error toast and finish the activity.
        FileUtils.deleteDirectory(OpenedScorm.getInstance().getExtractedDirectory());
        assertTrue(new File(session.getFilePath()).delete());
        OpenedScorm.dispose();
        ScormActivity broken = open(app, session, false).get();
        assertEquals(app.getString(R.string.error_extract_scorm), ShadowToast.getTextOfLatestToast());
        assertTrue(broken.isFinishing());
    }

    @Test
    public void playingALessonStoresWhatThePageSets() throws Exception {
        ActivityController<ScormActivity> scorm = open(app, session(app, "SCORM", manifest()), false);
        player = play(scorm.get(), 0);
        Intent started = player.getIntent();
        // The -1 default makes the check fail if the lesson id extra is absent.
        assertEquals(Lesson.findFirstWithQuery(app, "identifier = 'ITEM-1'").getId(),
                started.getLongExtra(ScormPlayerActivity.EXTRA_LESSON_ID, -1));
        assertTrue(started.hasExtra(ScormPlayerActivity.EXTRA_RUNNING_SCORM_DATABASE_ID));
        String launcher = FileUtils.readFileToString(
                new File(OpenedScorm.getInstance().getExtractedDirectory(), "launcher.html"), UTF_8);
        // The launcher template must have its %content% placeholder replaced by a frame pointing
        // at the first lesson's page.
        assertTrue(launcher.contains("src=\"lesson1.html\"") && !launcher.contains("%content%"));
        assertEquals(PLAYER_URL + "/launcher.html", shadowOf(web(player)).getLastLoadedUrl());
        // Fetching the launcher and a lesson file over HTTP shows that the player's local server
        // returns the extracted files unchanged.
        assertEquals(launcher, http(PLAYER_URL + "/launcher.html", null));
        assertEquals(FileUtils.readFileToString(new File(COURSE, "lesson1.html"), UTF_8),
                http(PLAYER_URL + "lesson1.html", null));

        ScormInterface api = api(player);
        api.Initialize("");
        api.SetValue("cmi.core.lesson_location", "page-2");
        // 85.5 is kept as a whole number: reading it back gives "86", and the list later shows
        // 86/100.
        api.SetValue("cmi.core.score.raw", "85.5");
        api.SetValue("cmi.core.score.max", "100");
        api.SetValue("cmi.core.lesson_status", "incomplete");
        api.SetValue("cmi.suspend_data", "answers=1,3");
        assertEquals("page-2", api.GetValue("cmi.core.lesson_location"));
        assertEquals("86", api.GetValue("cmi.core.score.raw"));
        assertEquals("incomplete", api.GetValue("cmi.core.lesson_status"));
        assertEquals("answers=1,3", api.GetValue("cmi.suspend_data"));
        // After Commit the main looper is advanced 100 ms, by which time the last URL given to the
        // WebView is the SaveObjectives script call.
        api.Commit("");
        idle(100);
        assertEquals("javascript:SaveObjectives()", shadowOf(web(player)).getLastLoadedUrl());
        api.Finish("");

        // The resumed list must show the status and score the player stored for the first lesson.
        scorm.pause().resume(); // back up to the lesson list
        assertEquals("Incomplete", row(scorm.get(), 0, R.id.text_view_lesson_status));
        assertEquals("86/100", row(scorm.get(), 0, R.id.text_view_lesson_score));
    }

    @Test
    public void aiccLessonTalksToTheLocalServer() throws Exception {
        // AICC schema, with an extra course.crs entry holding only "[Course]". The player loads
        // the first lesson directly, passing aicc_sid and the local server address as aicc_url.
        player = play(open(app, session(app, "AICC", manifest(), "course.crs", "[Course]"), false).get(), 0);
        assertEquals(PLAYER_URL + "lesson1.html?aicc_sid=25&aicc_url=" + PLAYER_URL,
                shadowOf(web(player)).getLastLoadedUrl());
        // PutParam sends a CRLF-separated [Core] block, URL-encoded as a form value, to the same
        // local server.
        http(PLAYER_URL, "command=PutParam&AICC_Data="
                + URLEncoder.encode("[Core]\r\nLesson_Location=p3\r\nScore=70\r\nLesson_Status=i", "UTF-8"));
        String reply = http(PLAYER_URL, "command=GetParam");
        // GetParam answers percent-encoded, so the expected pairs appear with "=" as %3D and each
        // CRLF as %0D%0A.
        assertTrue(reply, reply.contains("Lesson_Location%3Dp3%0D%0AScore%3D70%0D%0A")
                && reply.contains("Lesson_Status%3Di%0D%0A"));
        Lesson lesson = Lesson.findFirstWithQuery(app, "identifier = 'ITEM-1'");
        assertEquals("p3", lesson.getCurrentLocation());
        assertEquals(70, lesson.getScore());
        // The page sent no maximum; 100 matches the MaxScore given to the course in session().
        assertEquals(100, lesson.getMax());
        // Status letters map to lesson states: "i" to incomplete here and "c" to completed below.
        assertEquals(Lesson.LESSON_INCOMPLETE, lesson.getStatus());

        http(PLAYER_URL, "command=PutParam&AICC_Data="
                + URLEncoder.encode("[Core]\r\nScore=85.5,100,0\r\nLesson_Status=c", "UTF-8"));
        lesson = Lesson.findFirstWithQuery(app, "identifier = 'ITEM-1'");
        assertEquals(86, lesson.getScore());
        assertEquals(Lesson.LESSON_COMPLETED, lesson.getStatus());
    }

    @Test
    public void fullScreenPlayerHidesAndShowsTheToolbarOnEdgeSwipes() throws Exception {
        // Written before play() so the player starts with full-screen on.
        PrefUtils.getPreferences(app).edit().putBoolean(PrefUtils.PREF_SCORM_FULL_SCREEN, true).commit();
        player = play(open(app, session(app, "SCORM", manifest()), false).get(), 0);
        View toolbar = player.get().findViewById(R.id.toolbar);
        int decor = player.get().getWindow().getDecorView().getSystemUiVisibility();
        assertTrue((decor & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0 && (decor & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        // After a second of looper time the toolbar has slid up off screen, shown by its negative
        // translation.
        idle(1000);
        assertTrue(toolbar.getTranslationY() < 0);

        // Swipes are measured against the display height. One from y=1, the top edge, toward the
        // middle shows the toolbar, and one from the middle upward changes nothing. One from
        // height-1, the bottom edge, upward hides it again.
        int height = app.getResources().getDisplayMetrics().heightPixels;
        swipe(web(player), 1, height / 2f);
        assertEquals(0f, toolbar.getTranslationY(), 0f);
        swipe(web(player), height / 2f, 1); // not from the bottom edge: nothing
        assertEquals(0f, toolbar.getTranslationY(), 0f);
        swipe(web(player), height - 1, 1);
        assertTrue(toolbar.getTranslationY() < 0);
    }

    @Test
    public void sendingResultsReportsTheOutcome() throws Exception {
        // Local LMS server serving the courses under stubs/lms/courses with the student/secret
        // login; port 0 lets it take a free port, read back with getPort().
        LmsServer lms = new LmsServer(new File("stubs/lms/courses"), "student", "secret");
        lms.start(0);
        try {
            SelneviaAccountManager.with(app).save("LMS", "http://127.0.0.1:" + lms.getPort(), "student", "secret");
            ApiFactory.reset();
            ScormActivity scorm = open(app, session(app, "SCORM", manifest()), false).get();
            shadowOf(scorm).clickMenuItem(R.id.action_send_results);
            // The menu click queues the send and runCommands runs it. The outcome dialog tagged
            // "msg" must then report success, and the server must hold two results, as many as the
            // lessons listed.
            TestSupport.runCommands(app, "send_course_results");
            DialogFragment outcome = (DialogFragment) scorm.getSupportFragmentManager().findFragmentByTag("msg");
            assertEquals(app.getString(R.string.results_sent), ((TextView) outcome.getDialog()
                    .findViewById(android.R.id.message)).getText().toString());
            assertEquals(2, lms.receivedResults().size());
        } finally {
            // Stopped even when an assertion fails, so its port is released.
            lms.stop();
        }
    }

    // ======== the system's part and small shared steps (PlayerRulesTest uses them too) ========

    static String manifest() throws IOException {
        // Returned as text so callers can rewrite it before zipping, as PlayerRulesTest does with
        // a resource reference.
        return FileUtils.readFileToString(new File(COURSE, "imsmanifest.xml"), UTF_8);
    }

    /**
     * The sample course zipped (with extra name/text entries) as a synced course's package, and a
     * session of it.
     */
    static RunningCourse session(Application app, String schema, String manifest, String... extra) throws Exception {
        // The zip has the same name in the app's files directory on every call and is rewritten
        // each time.
        File zip = new File(app.getFilesDir(), "first-steps.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Entries come in name/content pairs, where null content means copying the file of
            // that name from COURSE. extra follows the same pairing, so it must hold an even count
            // of strings.
            String[] entries = {"imsmanifest.xml", manifest, "lesson1.html", null, "lesson2.html", null};
            for (String[] names : new String[][]{entries, extra}) {
                for (int i = 0; i < names.length; i += 2) {
                    out.putNextEntry(new ZipEntry(names[i]));
                    out.write(names[i + 1] != null ? names[i + 1].getBytes(UTF_8)
                            : Files.readAllBytes(new File(COURSE, names[i]).toPath()));
                }
            }
        }
        // The course record is parsed from an XML element by Simple XML's Persister into a
        // RemoteCourse, then saved.
        Course.save(app, new Persister().read(RemoteCourse.class, "<Course id='FIRST-STEPS-ORG' code='first-steps'"
                + " name='First steps' MaxScore='100' PassScore='50' CloseCompletedCourse='false' width='800' height='600'/>"));
        // Both lookups with a null query take the first row, so this must be the only course and
        // session in the database.
        Course course = Course.findFirstWithQuery(app, null);
        course.setSchema(schema);
        course.setFilePath(zip.getAbsolutePath());
        course.setCourseStatus(Course.STATUS_DOWNLOADED);
        course.save(app);
        RunningCourse.startNewSession(app, Course.findFirstWithQuery(app, null), ISO8601.now());
        return RunningCourse.findFirstWithQuery(app, null);
    }

    static ActivityController<ScormActivity> open(Application app, RunningCourse session, boolean onlyList) {
        // setup() takes the activity through create, start and resume with the session id and the
        // onlyList flag as extras.
        ActivityController<ScormActivity> scorm = Robolectric.buildActivity(ScormActivity.class,
                new Intent(app, ScormActivity.class)
                        .putExtra(ScormActivity.EXTRA_RUNNING_SCORM_DATABASE_ID, session.getRunningCourseId())
                        .putExtra(ScormActivity.EXTRA_SCORM_ONLY_LIST, onlyList)).setup();
        // Runs the queued extraction command before the controller is returned, so callers see the
        // extracted package and filled list.
        TestSupport.runCommands(app, "extract_scorm");
        return scorm;
    }

    /** Taps the lesson row and starts the player the tap asked for. */
    static ActivityController<ScormPlayerActivity> play(ScormActivity scorm, int position) {
        // The tap must be handled. The player is built from the exact intent the list started, so
        // it gets the extras the list chose.
        assertTrue(list(scorm).performItemClick(null, position, 0));
        return Robolectric.buildActivity(ScormPlayerActivity.class, shadowOf(scorm).getNextStartedActivity()).setup();
    }

    static ListView list(ScormActivity scorm) {
        return scorm.findViewById(R.id.list_view_lessons);
    }

    static String row(ScormActivity scorm, int position, int id) {
        // A fresh row view is asked from the adapter instead of reading list children, which need
        // not exist without a layout pass.
        View row = list(scorm).getAdapter().getView(position, null, list(scorm));
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static WebView web(ActivityController<ScormPlayerActivity> player) {
        return player.get().findViewById(R.id.web_view);
    }

    /** The bridge object the page's script calls. */
    static ScormInterface api(ActivityController<ScormPlayerActivity> player) {
        // Robolectric records interfaces added to the WebView; the one named "AndroidAPI" is cast
        // so tests can call it as the page's script would.
        return (ScormInterface) shadowOf(web(player)).getJavascriptInterface("AndroidAPI");
    }

    static void idle(long millis) {
        // Advances the main looper's clock by the given time, running any tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void swipe(WebView web, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        // Events go straight to the WebView's touch listener at x=10: down at fromY, a move to toY
        // 100 ms later and up at 150 ms. A second of idling then lets the toolbar settle.
        View.OnTouchListener touch = shadowOf(web).getOnTouchListener();
        touch.onTouch(web, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, fromY, 0));
        touch.onTouch(web, MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, toY, 0));
        touch.onTouch(web, MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 10, toY, 0));
        idle(1000);
    }

    /** A GET, or a form POST when a body is given; the reply's text. */
    private static String http(String url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A non-null form turns on output, which makes the request a POST; the body is sent as raw
        // UTF-8 bytes.
        if (form != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes(UTF_8));
        }
        // Status 400 and above is read from the error stream, and a null stream gives an empty
        // string, so a failing request still returns text.
        try (InputStream in = connection.getResponseCode() < 400
                ? connection.getInputStream() : connection.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), UTF_8);
        }
    }
}
