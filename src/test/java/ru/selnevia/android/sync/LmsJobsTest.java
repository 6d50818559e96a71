/*
 * Runs the app's LMS jobs against a local LmsServer that serves the course folders under
 * stubs/lms/courses. The jobs are syncing the course list into the provider, downloading a course
 * package through CommandExecutorService, and sending a session's lesson results. Each test saves
 * an account pointing at the server, or at a closed port, a wrong path or a refusing server, and
 * then does the system's part itself. sync() calls SyncAdapter.onPerformSync directly, and
 * TestSupport.runCommands delivers the started service intents and idles until the tagged command
 * is no longer pending. The assertions read the provider, the list rows, the message dialog tagged
 * msg, and what the server recorded.
 */
package ru.selnevia.android.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncResult;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import lms.LmsServer;
import ru.selnevia.android.R;
import ru.selnevia.android.ScormApplication;
import ru.selnevia.android.TestSupport;
import ru.selnevia.android.api.ApiErrors;
import ru.selnevia.android.api.ApiFactory;
import ru.selnevia.android.api.SendCourseResultsCommand;
import ru.selnevia.android.model.sqlite.Course;
import ru.selnevia.android.model.sqlite.Lesson;
import ru.selnevia.android.model.sqlite.RunningCourse;
import ru.selnevia.android.scorm.ScormUtils;
import ru.selnevia.android.service.CommandExecutorService;
import ru.selnevia.android.service.ServiceCallbackListener;
import ru.selnevia.android.storage.sqlite.ScormContract;
import ru.selnevia.android.storage.sqlite.ScormProviderHelper;
import ru.selnevia.android.ui.screens.main.AllCoursesFragment;
import ru.selnevia.android.ui.screens.main.MainActivity;
import ru.selnevia.android.ui.screens.settings.SettingsActivity;
import ru.selnevia.android.util.FileUtils;
import ru.selnevia.android.util.time.ISO8601;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The LMS jobs against the LMS stand-in: course list sync, package download, sending results. */
@RunWith(RobolectricTestRunner.class)
public class LmsJobsTest {

    /**
     * TestSupport keys its service controller on this application, so a test with a new
     * application gets a freshly built CommandExecutorService.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Serves the course folders under stubs/lms/courses and accepts only the one login given here.
     * Tests pass a different password to get refusals.
     */
    private final LmsServer server = new LmsServer(new File("stubs/lms/courses"), "student", "secret");
    /**
     * The file where a download of the course with code first-steps is stored. Tests expect it to
     * exist after a successful download and to be absent after a cancel or a refusal.
     */
    private final File archive = FileUtils.courseArchive(app, "first-steps");

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port, and lms() reads it back with getPort.
        server.start(0);
        // Downloads and scans need external storage reported as mounted. One test unmounts it
        // later on purpose.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void syncListsTheCoursesOrOpensSettingsWithoutAccount() {
        MainActivity activity = allCourses();
        // No account is saved yet, so the sync menu item starts SettingsActivity instead of
        // requesting a sync.
        shadowOf(activity).clickMenuItem(R.id.action_sync_courses);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        account(lms(), "secret");
        ((AllCoursesFragment) fragment(activity)).onRefresh();
        // The request is only recorded here. Exactly one request must be queued, and sync() then
        // performs it with that request's extras.
        assertEquals(1, ShadowContentResolver.getStatus(account(), ScormContract.AUTHORITY).syncRequests);
        sync();
        assertEquals("First steps",
                ((TextView) row(activity, 0).findViewById(R.id.text_view_course_name)).getText().toString());
        Course course = Course.findFirstWithQuery(app, null);
        assertEquals("FIRST-STEPS-ORG", course.getIdentifier());
        assertEquals("first-steps", course.getCode());
        // A course that is only listed and not downloaded keeps STATUS_OTHER.
        assertEquals(Course.STATUS_OTHER, course.getCourseStatus());
    }

    @Test
    public void syncErrorsShowTheirMessages() throws Exception {
        MainActivity activity = allCourses();
        // Nothing listens on closedPort(), so the connection fails and the bad-connection message
        // is shown.
        account("http://127.0.0.1:" + closedPort(), "secret");
        sync();
        assertMessage(activity, R.string.error_bad_connection);

        // The server is reachable but the path is unknown, so the sync fails with the generic
        // cannot-sync message.
        account(lms() + "/nowhere", "secret");
        sync();
        assertMessage(activity, R.string.error_cannot_sync);

        // The course list carries no login, so the stand-in never refuses it: an LMS refusing it with an
        // HTTP error and ERROR=3 (a 200 reply would lose its body in retrofit's conversion error).
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", exchange -> {
            // The content length 7 matches the seven bytes of the body written next.
            exchange.sendResponseHeaders(403, 7);
            exchange.getResponseBody().write("ERROR=3".getBytes());
            exchange.close();
        });
        refusing.start();
        account("http://127.0.0.1:" + refusing.getAddress().getPort(), "secret");
        sync();
        // sync() runs onPerformSync on this thread, so the refusing server has already answered
        // and can be stopped before the message check.
        refusing.stop(0);
        assertMessage(activity, R.string.error_bad_password);

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the menu action shows the connection error itself. The zero
        // count below confirms that no sync request was made.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(activity).clickMenuItem(R.id.action_sync_courses);
        assertMessage(activity, R.string.error_bad_connection);
        assertEquals(0, ShadowContentResolver.getStatus(account(), ScormContract.AUTHORITY).syncRequests);
    }

    @Test
    public void downloadMakesTheCourseStartable() {
        MainActivity activity = syncedCourses("secret");
        row(activity, 0).performClick();
        // Tapping a listed course that is not downloaded starts the download and shows a progress
        // dialog. The dialog closes when the command ends.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        TestSupport.runCommands(app, "download_scorm");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The file path, schema and downloaded status asserted below are checked only after the
        // scan_storage command has also run.
        TestSupport.runCommands(app, "scan_storage");

        List<Course> courses = Course.findAll(app);
        assertEquals(1, courses.size());
        assertEquals(archive.getAbsolutePath(), courses.get(0).getFilePath());
        assertEquals("SCORM", courses.get(0).getSchema());
        assertEquals(Course.STATUS_DOWNLOADED, courses.get(0).getCourseStatus());
        // The row text is polled through waitUntil because the list reloads from a loader off the
        // main thread. The expected text is the downloaded label, a middle dot and the schema.
        TestSupport.waitUntil(() -> (activity.getString(R.string.text_view_course_status_downloaded) + " · SCORM")
                .equals(((TextView) row(activity, 0).findViewById(R.id.text_view_course_status)).getText().toString()));

        // A later scan that fails leaves the downloaded course alone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Starts another scan directly while storage is unmounted, so this scan fails. The archive
        // file and the course's downloaded status must both survive it.
        activity.getServiceHelper().scanStorageAction(null);
        TestSupport.runCommands(app, "scan_storage");
        assertTrue(archive.exists());
        assertEquals(Course.STATUS_DOWNLOADED, Course.findAll(app).get(0).getCourseStatus());
    }

    @Test
    public void refusedDownloadsShowTheirErrorsAndCancelStopsIt() {
        MainActivity activity = syncedCourses("secret");
        row(activity, 0).performClick();
        // Takes the download intent off the started-service queue by hand, so the test controls
        // when the command runs relative to the cancel.
        Intent download = shadowOf(app).getNextStartedService();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        ServiceController<CommandExecutorService> service;
        synchronized (ApiFactory.class) { // the command waits here for the adapter until the cancel is in
            ApiFactory.reset();
            progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // Inside the lock, the download starts as startId 1 and the intent started by the
            // Cancel click is delivered as startId 2. Both happen before the command can build its
            // adapter.
            service = Robolectric.buildService(CommandExecutorService.class, download).create().startCommand(0, 1);
            service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        }
        // The cancel clears the pending state at once, without waiting for the command thread to
        // finish.
        assertFalse(ScormApplication.getApplication(app).getServiceHelper().isPending("download_scorm"));
        // The service stops itself once the cancelled command ends. Waiting for that keeps the
        // archive check below from racing with the command.
        TestSupport.waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        assertFalse(archive.exists());
        // A cancelled download shows no message dialog.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("msg"));

        account(lms(), "wrong");
        // The server refuses a wrong password, so the download shows the bad-password message and
        // leaves no archive behind.
        download(activity, R.string.error_bad_password);
        assertFalse(archive.exists());

        account(lms(), "secret");
        ContentValues unknownCode = new ContentValues();
        unknownCode.put(Course.CODE_KEY, "no-such-course");
        // A null selection updates every course row, giving each course a code the server does not
        // hold. The download then fails with the generic error message.
        app.getContentResolver().update(Course.CONTENT_URI, unknownCode, null, null);
        download(activity, R.string.got_an_error);

        server.stop();
        // With the server stopped the download fails with the bad-server message. The course is
        // still at STATUS_OTHER after all of these failed downloads.
        download(activity, R.string.error_bad_server);
        assertEquals(Course.STATUS_OTHER, Course.findFirstWithQuery(app, null).getCourseStatus());
    }

    @Test
    public void sentResultsArriveFilledForEachLesson() {
        RunningCourse session = session();
        // send returns the ApiErrors value that the send command put in its result Bundle.
        assertEquals(ApiErrors.ALL_OK, send(session));
        List<String> received = server.receivedResults();
        // One result document arrives for each of the two lesson items in the package manifest.
        assertEquals(2, received.size());
        for (String data : received) {
            assertTrue(data, data.contains("<login>student</login>") && data.contains("<code>first-steps</code>"));
            // No %word% placeholder may be left in a sent document. The (?s) flag lets .* cross
            // line breaks, so a placeholder on any line would match.
            assertFalse(data, data.matches("(?s).*%\\w+%.*"));
        }
        // ITEM-1 carries the score of 7 and maximum of 10 that session() saved.
        assertTrue(received.get(0).contains("<code>ITEM-1</code>") && received.get(0).contains("7,10,0,0.7"));
        // The expected date is the used time fixed in session(), written as day-month-year
        // hours:minutes.
        assertTrue(received.get(0).contains("<last_usage_date>13-12-2026 14:05</last_usage_date>"));
        assertTrue(received.get(1).contains("<code>ITEM-2</code>"));
    }

    @Test
    public void sendingReportsTheWorstLessonError() {
        RunningCourse session = session();
        account(lms(), "wrong");
        // With a wrong password the result is BAD_PASSWORD, and with nothing listening it is
        // BAD_CONNECTION. The server records no results in either case.
        assertEquals(ApiErrors.BAD_PASSWORD, send(session));
        account("http://127.0.0.1:" + closedPort(), "secret");
        assertEquals(ApiErrors.BAD_CONNECTION, send(session));
        assertTrue(server.receivedResults().isEmpty());
    }

    // ======== the system's part and small shared steps ========

    private String lms() {
        // Only valid after setUp has started the server, because getPort is read from the running
        // server.
        return "http://127.0.0.1:" + server.getPort();
    }

    private static int closedPort() {
        // Binds port 0 to get a free port and closes the socket at once. Nothing should then be
        // listening on the returned port, which makes it useful for provoking connection errors.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void account(String url, String password) {
        // The factory is reset first so the next job does not reuse a client built for an earlier
        // URL or password.
        ApiFactory.reset();
        SelneviaAccountManager.with(app).save("LMS", url, "student", password);
    }

    private Account account() {
        // Returns the first account of the app's type. account(url, password) must already have
        // run, or the array is empty.
        return AccountManager.get(app).getAccountsByType("ru.selnevia.android.account")[0];
    }

    /** What the system does for a requested sync. */
    private void sync() {
        // Uses the extras of the sync the app requested, or an empty Bundle if none was requested.
        // onPerformSync is called here directly rather than by the system.
        Bundle extras = ShadowContentResolver.getStatus(account(), ScormContract.AUTHORITY).syncExtras;
        new SyncAdapter(app, true).onPerformSync(account(), extras == null ? new Bundle() : extras,
                ScormContract.AUTHORITY, null, new SyncResult());
        // Runs the main-looper work the sync posted, such as list updates and message dialogs,
        // before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private MainActivity allCourses() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Page 2 is the all-courses tab. Idling its looper for a second lets the page's fragment
        // and list start.
        activity.openPage(2);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    private MainActivity syncedCourses(String password) {
        account(lms(), password);
        MainActivity activity = allCourses();
        sync();
        // Waits until the synced course's row is laid out, so callers can click it straight away.
        row(activity, 0);
        return activity;
    }

    private static Fragment fragment(MainActivity activity) {
        // Searches the activity's fragments for the all-courses page and fails the test if none is
        // attached.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AllCoursesFragment) {
                return fragment;
            }
        }
        throw new AssertionError("no All courses fragment");
    }

    /** The list row at the position, once the loader has shown it. */
    private static View row(MainActivity activity, int position) {
        RecyclerView list = fragment(activity).getView().findViewById(R.id.recycler_view);
        // Polls until the list has laid out more children than the position, so getChildAt returns
        // a row.
        TestSupport.waitUntil(() -> list.getChildCount() > position);
        return list.getChildAt(position);
    }

    private void download(MainActivity activity, int message) {
        row(activity, 0).performClick();
        TestSupport.runCommands(app, "download_scorm");
        assertMessage(activity, message);
    }

    private static void assertMessage(MainActivity activity, int message) {
        ShadowLooper.idleMainLooper();
        // Finds the message dialog by its msg tag. Dismissing it and idling afterwards means the
        // next assertMessage finds only the next message.
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("msg")).getDialog();
        assertEquals(activity.getString(message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("msg")).dismiss();
        ShadowLooper.idleMainLooper();
    }

    /** A synced course's session, its lessons added from the package's manifest, the first scored 7/10. */
    private RunningCourse session() {
        account(lms(), "secret");
        sync();
        // The session is started with the current time, and its used time is overwritten below so
        // the date sent to the server is fixed.
        RunningCourse.startNewSession(app, Course.findFirstWithQuery(app, null), ISO8601.now());
        ContentValues used = new ContentValues();
        // Formats a fixed local time with a numeric zone offset, so the expected day and time do
        // not depend on the machine's time zone.
        used.put(RunningCourse.USED_TIME_KEY, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
                .format(new GregorianCalendar(2026, Calendar.DECEMBER, 13, 14, 5).getTime()));
        // A null selection writes the used time into every session row, and session() has only
        // this one.
        app.getContentResolver().update(RunningCourse.CONTENT_URI, used, null, null);
        RunningCourse session = RunningCourse.findFirstWithQuery(app, null);
        // The lessons come from the items of the first organization in the package manifest on
        // disk.
        ScormProviderHelper.with(app).addLessons(ScormUtils.processScormManifestFile(
                new File("stubs/lms/courses/first-steps/imsmanifest.xml")).organizations.list.get(0).list, session);
        Lesson first = Lesson.findFirstWithQuery(app, "identifier='ITEM-1'");
        first.setScore(7);
        first.setMax(10);
        first.save(app);
        return session;
    }

    private ApiErrors send(RunningCourse session) {
        // A one-element array lets the lambda store the result, because a lambda can capture only
        // effectively final locals.
        final Bundle[] result = new Bundle[1];
        // The listener keeps the data of the last callback it receives, whatever the tag.
        ServiceCallbackListener listener = (tag, intent, code, data) -> result[0] = data;
        ScormApplication.getApplication(app).getServiceHelper().addListener(listener);
        ScormApplication.getApplication(app).getServiceHelper().sendCourseResults(session.getRunningCourseId());
        TestSupport.runCommands(app, "send_course_results");
        // Removing the listener before returning stops later sends in the same test from writing
        // into this call's array.
        ScormApplication.getApplication(app).getServiceHelper().removeListener(listener);
        return (ApiErrors) result[0].getSerializable(SendCourseResultsCommand.EXTRA_SENDING_RESULT);
    }
}
