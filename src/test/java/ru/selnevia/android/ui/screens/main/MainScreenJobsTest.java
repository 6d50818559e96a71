/*
 * Drives MainActivity's menu, tabs, lists and confirmation dialogs to test help, storage scanning,
 * and starting, archiving and deleting courses and sessions. Data is set up directly through the
 * model classes, mostly with course(). course() saves a course parsed from a server-style XML
 * element and then sets its status and file path. The static helpers are shared with
 * CourseRulesTest and all work through the main looper. Most actions idle it for a fixed time,
 * while await() steps it 50 ms at a time until a condition holds, because loaders fill the lists
 * from other threads. Pages are numbered 0 active sessions, 1 archive and 2 all courses.
 */
package ru.selnevia.android.ui.screens.main;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.simpleframework.xml.core.Persister;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.selnevia.android.R;
import ru.selnevia.android.TestSupport;
import ru.selnevia.android.model.RemoteCourse;
import ru.selnevia.android.model.sqlite.Course;
import ru.selnevia.android.model.sqlite.RunningCourse;
import ru.selnevia.android.ui.dialog.MessageDialog;
import ru.selnevia.android.ui.dialog.WebViewDialogFragment;
import ru.selnevia.android.util.FileUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {

    /**
     * The permission the scan asks for before it starts.
     */
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void helpShowsThePageOfTheCurrentTab() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        menu(activity, R.id.action_help);
        // On the starting tab, help loads that page's help file. After switching to page 2, help
        // loads the all-courses file.
        assertEquals("file:///android_asset/helps/help_act.html", helpUrl(activity));
        tab(activity, 2);
        menu(activity, R.id.action_help);
        assertEquals("file:///android_asset/helps/help_all.html", helpUrl(activity));
    }

    /** Also the scan rules: a .crs entry marks AICC; a zip without a root imsmanifest.xml is not registered. */
    @Test
    public void storageScanRegistersScormAndAiccPackages() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File storage = Environment.getExternalStorageDirectory();
        File course = new File("stubs/lms/courses/first-steps");
        // The manifest is read as text so that variants can be made by replacing the identifier
        // and the course title.
        String manifest = new String(Files.readAllBytes(new File(course, "imsmanifest.xml").toPath()), StandardCharsets.UTF_8);
        // An archive at the storage root with the manifest at its root, which the scan should
        // register as SCORM.
        zip(new File(storage, "scorm.zip"), course, "imsmanifest.xml", manifest);
        // An archive in a subfolder with a course.crs entry, so the scan must search subfolders
        // and mark this course as AICC.
        zip(new File(storage, "sub/aicc.zip"), course, "imsmanifest.xml", manifest.replace("FIRST-STEPS-ORG", "AICC-ORG")
                .replace("First steps", "Aicc steps"), "course.crs", "[Course]");
        // This archive has its manifest only under pkg/, not at the root, so the scan must skip
        // it.
        zip(new File(storage, "nested.zip"), course, "pkg/imsmanifest.xml", manifest.replace("FIRST-STEPS-ORG", "NESTED-ORG"));

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        menu(activity, R.id.action_scan_storage);
        // The scan first requests read permission. Granting it and answering the request starts
        // the scan and shows the scanning panel.
        assertEquals(READ, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(READ);
        activity.onRequestPermissionsResult(1, new String[]{READ}, new int[]{PackageManager.PERMISSION_GRANTED});
        View panel = activity.findViewById(R.id.layout_scanning_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());

        TestSupport.runCommands(app, "scan_storage");
        // Lets the scan's result post back to the screen and the scanning panel hide.
        idle(1000);
        assertEquals(View.GONE, panel.getVisibility());
        // Only the two archives with a root manifest are registered.
        assertEquals(2, Course.findAll(app).size());
        assertEquals("SCORM", Course.findFirstWithQuery(app, "identifier = 'FIRST-STEPS-ORG'").getSchema());
        assertEquals("AICC", Course.findFirstWithQuery(app, "identifier = 'AICC-ORG'").getSchema());
        tab(activity, 2);
        await(() -> list(activity, 2).getAdapter().getItemCount() == 2);
        // Each row's status ends with its course's schema.
        assertTrue(text(row(activity, 2, "Aicc steps"), R.id.text_view_course_status).endsWith("AICC"));
        assertTrue(text(row(activity, 2, "First steps"), R.id.text_view_course_status).endsWith("SCORM"));
    }

    @Test
    public void scanOfUnmountedStorageShowsAnError() {
        // The permission is granted up front, so the menu action goes straight to a scan that
        // fails on unmounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        shadowOf(app).grantPermissions(READ);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        menu(activity, R.id.action_scan_storage);
        TestSupport.runCommands(app, "scan_storage");
        idle(1000);
        // The failure is shown in the message dialog tagged msg, and the scanning panel is hidden
        // again.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("msg") instanceof MessageDialog);
        assertEquals(View.GONE, activity.findViewById(R.id.layout_scanning_panel).getVisibility());
    }

    @Test
    public void tappingADownloadedCourseStartsASessionAfterConfirmation() {
        // Status 1 with a file path marks a downloaded course, one that a tap can start.
        course(app, "c1", "Course one", 1, "/sdcard/c1.zip");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        tab(activity, 2);
        row(activity, 2, "Course one").performClick();
        confirm(activity, true);
        RunningCourse session = RunningCourse.findFirstWithQuery(app, null);
        // The session and its course both take status 2, and the pager moves to the
        // active-sessions page.
        assertEquals(2, session.getCourseStatus());
        assertEquals(2, Course.findFirstWithQuery(app, null).getCourseStatus());
        assertEquals(0, pager(activity));
        row(activity, 0, "Course one");

        tab(activity, 2);
        String active = activity.getString(R.string.text_view_course_status_active);
        // The row's label changes only after the list reloads, so the test waits for it.
        await(() -> text(row(activity, 2, "Course one"), R.id.text_view_course_status).startsWith(active));
        row(activity, 2, "Course one").performClick();
        idle(100);
        // A second tap on a course that already has an active session opens no dialog, so the
        // session count stays at one.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertEquals(0, pager(activity));
        assertEquals(1, RunningCourse.findAllWithQuery(app, null).size());
    }

    @Test
    public void archivingASessionMovesItToTheArchiveTab() {
        RunningCourse.startNewSession(app, course(app, "c1", "Course one", 1, "/sdcard/c1.zip"), "2024-01-01T10:00:00Z");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        row(activity, 0, "Course one").findViewById(R.id.button_course_archive).performClick();
        confirm(activity, true);
        RunningCourse session = RunningCourse.findFirstWithQuery(app, null);
        // Archiving sets status 3 and an archive time. It also moves the pager to the archive
        // page, whose row shows that time.
        assertEquals(3, session.getCourseStatus());
        assertNotNull(session.getArchivedTime());
        assertEquals(1, pager(activity));
        assertTrue(text(row(activity, 1, "Course one"), R.id.text_view_course_status)
                .contains(session.getPrintableArchivedTime(app)));
        // The session also leaves the active page once its list reloads.
        await(() -> list(activity, 0).getAdapter().getItemCount() == 0);
    }

    @Test
    public void deletesASessionAnArchivedSessionAndACourseAfterConfirmation() throws Exception {
        RunningCourse.startNewSession(app, course(app, "a", "Active", 1, "/sdcard/a.zip"), "2024-01-01T10:00:00Z");
        RunningCourse.startNewSession(app, course(app, "b", "Archived", 1, "/sdcard/b.zip"), "2024-01-01T10:00:00Z");
        RunningCourse.findFirstWithQuery(app, "name = 'Archived'").archive(app, "2024-01-02T10:00:00Z");
        Course fresh = course(app, "c", "Fresh", 1, "/sdcard/c.zip");
        // These are the files a course delete must remove: the downloaded archive and the
        // extracted content under scorm_data/<course id>.
        File archive = FileUtils.courseArchive(app, fresh.getCode());
        assertTrue(archive.createNewFile());
        File content = new File(app.getDir("scorm_data", 0), String.valueOf(fresh.getCourseId())); // CourseExtractor's
        assertTrue(new File(content, "content").mkdirs() && new File(content, "content/index.html").createNewFile());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        row(activity, 0, "Active").findViewById(R.id.button_course_delete).performClick();
        confirm(activity, true);
        assertNull(RunningCourse.findFirstWithQuery(app, "name = 'Active'"));
        tab(activity, 1);
        row(activity, 1, "Archived").findViewById(R.id.button_course_delete).performClick();
        confirm(activity, true);
        assertNull(RunningCourse.findFirstWithQuery(app, null));
        tab(activity, 2);
        row(activity, 2, "Fresh").findViewById(R.id.button_course_delete).performClick();
        confirm(activity, true);
        assertNull(Course.findFirstWithQuery(app, "name = 'Fresh'"));
        // Two courses remain on the all-courses page, the ones whose sessions were deleted.
        await(() -> list(activity, 2).getAdapter().getItemCount() == 2);
        assertFalse(archive.exists());
        assertFalse(content.exists());
    }

    // helpers, shared with CourseRulesTest

    /** A server course saved as the sync saves it, then given a status and package path. */
    static Course course(Application app, String id, String name, int status, String filePath) {
        try {
            // The code is built from the id with a -code suffix. The id and name are placed inside
            // single-quoted XML attributes, so they must not contain a single quote.
            Course.save(app, new Persister().read(RemoteCourse.class, "<Course id='" + id + "' code='" + id
                    + "-code' name='" + name + "' MaxScore='100' PassScore='50' CloseCompletedCourse='false'"
                    + " width='800' height='600'/>"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // The id also goes inside a quoted SQL literal here, so the same quoting rule applies.
        String query = "identifier = '" + id + "'";
        Course course = Course.findFirstWithQuery(app, query);
        course.setCourseStatus(status);
        course.setFilePath(filePath);
        course.save(app);
        // The course is read back after saving so the caller gets the row as stored, with its id.
        return Course.findFirstWithQuery(app, query);
    }

    static void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void menu(MainActivity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        // Gives the menu action's dialog or permission request time to post.
        idle(100);
    }

    static void tab(MainActivity activity, int index) {
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0)).getChildAt(index).performClick();
        // A second lets the page switch and its list load.
        idle(1000);
    }

    static int pager(MainActivity activity) {
        // The current page index of the pager, 0 to 2.
        return ((android.support.v4.view.ViewPager) activity.findViewById(R.id.pager)).getCurrentItem();
    }

    static RecyclerView list(MainActivity activity, int page) {
        // FragmentPagerAdapter tags each page fragment android:switcher:<pager id>:<position>, so
        // only pages that have already been created can be found this way.
        Fragment fragment = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
        return fragment.getView().findViewById(R.id.recycler_view);
    }

    /** Idles the main looper (its clock too) until the condition holds; loaders load on other threads. */
    static void await(Callable<Boolean> condition) {
        // Each check first idles 50 ms of looper time. waitUntil also sleeps 20 ms of real time
        // between checks, which lets loader threads finish their work.
        TestSupport.waitUntil(() -> {
            idle(50);
            return condition.call();
        });
    }

    /** The row showing this course name on the page (scrolled to), once the list shows it. */
    static View row(MainActivity activity, int page, String name) {
        View[] row = new View[1];
        await(() -> {
            RecyclerView list = list(activity, page);
            // Scrolls to each position in turn, because RecyclerView binds only rows near the
            // visible window. A row that is not yet bound has a null holder and is tried again on
            // the next round.
            for (int i = 0; i < list.getAdapter().getItemCount() && row[0] == null; i++) {
                list.scrollToPosition(i);
                idle(50);
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                if (holder != null && name.equals(text(holder.itemView, R.id.text_view_course_name))) {
                    row[0] = holder.itemView;
                }
            }
            return row[0] != null;
        });
        // Returns the first matching row, since the loop stops once row[0] is set.
        return row[0];
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Presses OK or Cancel in the confirmation dialog on screen. */
    static void confirm(MainActivity activity, boolean ok) {
        // Lets the dialog fragment, which is committed through the fragment manager, get attached
        // before it is looked up.
        idle(100);
        // Confirmation dialogs use the tag dialog, unlike the message dialogs tagged msg.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) dialog.getDialog()).getButton(ok ? DialogInterface.BUTTON_POSITIVE
                : DialogInterface.BUTTON_NEGATIVE).performClick();
        // A second lets the confirmed action run and the lists reload.
        idle(1000);
    }

    private static String helpUrl(MainActivity activity) {
        WebViewDialogFragment help = (WebViewDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("help");
        // The help dialog shows a WebView as the first child of the AlertDialog's custom area, and
        // its shadow reports the last URL loaded.
        String url = shadowOf((WebView) ((ViewGroup) help.getDialog()
                .findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).getLastLoadedUrl();
        // The help dialog is dismissed so that the next help request is the only one carrying the
        // help tag.
        help.dismiss();
        idle(100);
        return url;
    }

    /** Zips the course folder's lesson files plus the given name/content pairs. */
    private static void zip(File target, File course, String... entries) throws Exception {
        // Creates parent folders such as sub/ first.
        target.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target))) {
            // Every archive holds the course's two lesson files from the course folder.
            for (String lesson : new String[]{"lesson1.html", "lesson2.html"}) {
                out.putNextEntry(new ZipEntry(lesson));
                out.write(Files.readAllBytes(new File(course, lesson).toPath()));
            }
            // entries is read as name and content pairs, so it must have an even length.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}
