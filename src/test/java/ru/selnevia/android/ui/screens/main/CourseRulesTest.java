/*
 * Checks rules that the main screen's delete and save paths keep. It builds courses and sessions
 * with MainScreenJobsTest's helpers and drives MainActivity's pages and confirmation dialogs. One
 * test goes through course statuses 0 to 3 and checks which rows offer delete. Another deletes
 * sessions one at a time and reads the course status after each delete. The last saves a newly
 * built Course over an existing identifier.
 */
package ru.selnevia.android.ui.screens.main;

import android.app.Application;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.selnevia.android.R;
import ru.selnevia.android.model.sqlite.Course;
import ru.selnevia.android.model.sqlite.RunningCourse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static ru.selnevia.android.ui.screens.main.MainScreenJobsTest.await;
import static ru.selnevia.android.ui.screens.main.MainScreenJobsTest.confirm;
import static ru.selnevia.android.ui.screens.main.MainScreenJobsTest.course;
import static ru.selnevia.android.ui.screens.main.MainScreenJobsTest.idle;
import static ru.selnevia.android.ui.screens.main.MainScreenJobsTest.list;
import static ru.selnevia.android.ui.screens.main.MainScreenJobsTest.row;
import static ru.selnevia.android.ui.screens.main.MainScreenJobsTest.tab;

/** The rules the main screen's jobs rest on (the scan rules are in MainScreenJobsTest's scan test). */
@RunWith(RobolectricTestRunner.class)
public class CourseRulesTest {

    /**
     * course() and the session helpers write to this application's provider.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aCourseCanBeDeletedOnlyWithStatusZeroOrOne() {
        for (int status = 0; status <= 3; status++) {
            // Only the status 0 course has no file path, so the statuses can be told apart by row
            // name alone.
            course(app, "c" + status, "Course " + status, status, status == 0 ? null : "/sdcard/c" + status + ".zip");
        }
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        tab(activity, 2);
        for (int status = 0; status <= 3; status++) {
            View delete = row(activity, 2, "Course " + status).findViewById(R.id.button_course_delete);
            // Rows of courses with status 0 or 1 show the delete button, and rows with 2 or 3 hide
            // it.
            assertEquals(status <= 1 ? View.VISIBLE : View.GONE, delete.getVisibility());
            // performClick runs the listener even on a hidden button. For statuses 2 and 3 no
            // confirmation dialog may appear, and for 0 and 1 the dialog is cancelled.
            delete.performClick();
            idle(100);
            if (status <= 1) {
                confirm(activity, false);
            } else {
                assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
            }
        }
        // All four courses remain, because every delete was either cancelled or never asked for.
        assertEquals(4, Course.findAll(app).size());
    }

    /** Deleting a session sets its course to 3 while an archived session is left, else 2 while an active one is, else 1. */
    @Test
    public void courseStatusFollowsTheSessionsLeftAfterADelete() {
        Course course = course(app, "c", "Course", 1, "/sdcard/c.zip");
        for (int i = 0; i < 3; i++) {
            // Creates three sessions a second apart. The one at 02 seconds is archived next, so
            // two stay active.
            RunningCourse.startNewSession(app, course, "2024-01-01T10:00:0" + i + "Z");
        }
        RunningCourse.findFirstWithQuery(app, "activated_time = '2024-01-01T10:00:02Z'").archive(app, "2024-01-02T10:00:00Z");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // Deleting one of the two active sessions leaves one active session and the archived one,
        // and the archived session sets the status to 3.
        deleteOnlyOrFirstRow(activity, 0, 2);
        assertEquals(3, status());
        tab(activity, 1);
        // Deleting the only archived session leaves one active session, so the status becomes 2.
        deleteOnlyOrFirstRow(activity, 1, 1);
        assertEquals(2, status());
        tab(activity, 0);
        // Deleting the last session returns the course to status 1 and leaves no sessions at all.
        deleteOnlyOrFirstRow(activity, 0, 1);
        assertEquals(1, status());
        assertNull(RunningCourse.findFirstWithQuery(app, null));
    }

    /** Saving a newly built Course whose identifier is already stored updates that row. */
    @Test
    public void aNewlyBuiltCourseUpdatesTheRowWithItsIdentifier() {
        course(app, "c", "Course", 0, null);
        // A new Course has no stored id, so only its identifier can tie it to the existing row.
        Course found = new Course();
        found.setIdentifier("c");
        found.setName("Found");
        found.setCourseStatus(1);
        found.save(app);
        // The save updated the existing row instead of adding a second one.
        assertEquals(1, Course.findAll(app).size());
        assertEquals("Found", Course.findFirstWithQuery(app, null).getName());
        assertEquals(1, status());
    }

    private int status() {
        return Course.findFirstWithQuery(app, null).getCourseStatus();
    }

    private static void deleteOnlyOrFirstRow(MainActivity activity, int page, int rows) {
        // Waits until both the adapter's count and the laid-out children match the expected row
        // count, so getChildAt(0) is a bound row of the expected list.
        await(() -> list(activity, page).getAdapter().getItemCount() == rows && list(activity, page).getChildCount() == rows);
        list(activity, page).getChildAt(0).findViewById(R.id.button_course_delete).performClick();
        confirm(activity, true);
    }
}
