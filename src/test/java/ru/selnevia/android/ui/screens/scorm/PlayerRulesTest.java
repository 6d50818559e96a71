/*
 * Robolectric tests of the rules the SCORM player applies to values a page sets. They cover when a
 * lesson counts as completed, how _count and _children keys are answered, and that an item without
 * a resource loads nothing. Each test builds a session with the SessionJobsTest helpers and taps a
 * row to start ScormPlayerActivity. It then calls the page's bridge object directly and reads the
 * Lesson rows back from the database.
 */
package ru.selnevia.android.ui.screens.scorm;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import ru.selnevia.android.model.sqlite.Lesson;
import ru.selnevia.android.scorm.OpenedScorm;
import ru.selnevia.android.scorm.player.ScormInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.selnevia.android.ui.screens.scorm.SessionJobsTest.api;
import static ru.selnevia.android.ui.screens.scorm.SessionJobsTest.manifest;
import static ru.selnevia.android.ui.screens.scorm.SessionJobsTest.open;
import static ru.selnevia.android.ui.screens.scorm.SessionJobsTest.play;
import static ru.selnevia.android.ui.screens.scorm.SessionJobsTest.session;
import static ru.selnevia.android.ui.screens.scorm.SessionJobsTest.web;

@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The last player built, kept so tearDown can destroy it even when an assertion fails
     * mid-test.
     */
    private ActivityController<ScormPlayerActivity> player;

    @Before
    public void setUp() {
        // Starts each test with no OpenedScorm left from an earlier one.
        OpenedScorm.dispose();
    }

    @After
    public void tearDown() {
        if (player != null) {
            player.pause().stop().destroy();
        }
    }

    /** A perfect score finishes the lesson; "completed" finishes it and clears the location. */
    @Test
    public void perfectScoreAndCompletedFinishTheLesson() throws Exception {
        ScormActivity scorm = open(app, session(app, "SCORM", manifest()), false).get();
        player = play(scorm, 0);
        ScormInterface api = api(player);
        // A raw score equal to the maximum, 10 of 10, is enough: no status is ever set, yet ITEM-1
        // is stored as completed.
        api.SetValue("cmi.score.max", "10");
        api.SetValue("cmi.score.raw", "10");
        assertEquals(Lesson.LESSON_COMPLETED, lesson("ITEM-1").getStatus());
        // The first player is destroyed before the second is built, as tearDown does, freeing the
        // port the player serves on.
        player.pause().stop().destroy();

        player = play(scorm, 1);
        api = api(player);
        // A location is stored first so the next asserts can show that completion wipes it back to
        // an empty string.
        api.SetValue("cmi.location", "page-5");
        api.SetValue("cmi.completion_status", "completed");
        assertEquals(Lesson.LESSON_COMPLETED, lesson("ITEM-2").getStatus());
        assertEquals("", lesson("ITEM-2").getCurrentLocation());
    }

    @Test
    public void passedFinishesTheLesson() throws Exception {
        player = play(open(app, session(app, "SCORM", manifest()), false).get(), 0);
        // The older cmi.core key is accepted in a session whose schema is "SCORM", and "passed"
        // counts as completed.
        api(player).SetValue("cmi.core.lesson_status", "passed");
        assertEquals(Lesson.LESSON_COMPLETED, lesson("ITEM-1").getStatus());
    }

    @Test
    public void countAndChildrenKeysAnswerFromTheStoredData() throws Exception {
        player = play(open(app, session(app, "SCORM", manifest()), false).get(), 0);
        ScormInterface api = api(player);
        // Nothing is written yet, so the count starts at "0". After ids at indexes 0 and 1 it is
        // "2", and the extra type on index 1 does not raise it.
        assertEquals("0", api.GetValue("cmi.interactions._count"));
        api.SetValue("cmi.interactions.0.id", "q1");
        api.SetValue("cmi.interactions.1.id", "q2");
        api.SetValue("cmi.interactions.1.type", "choice");
        api.SetValue("cmi.objectives.0.id", "obj1");
        assertEquals("2", api.GetValue("cmi.interactions._count"));
        assertEquals("1", api.GetValue("cmi.objectives._count"));
        api.SetValue("cmi.interactions.0.correct_responses.0.pattern", "a");
        api.SetValue("cmi.interactions.1.correct_responses.0.pattern", "b");
        api.SetValue("cmi.interactions.1.correct_responses.1.pattern", "c");
        api.SetValue("cmi.interactions.1.objectives.0.id", "obj1");
        // Nested counts are per parent: interaction 0 has one correct response and interaction 1
        // has two. Interaction 0 has no objectives, since only interaction 1 got one.
        assertEquals("1", api.GetValue("cmi.interactions.0.correct_responses._count"));
        assertEquals("2", api.GetValue("cmi.interactions.1.correct_responses._count"));
        assertEquals("0", api.GetValue("cmi.interactions.0.objectives._count"));
        // _children answers with a fixed field list whose order differs between interactions and
        // objectives, so the expected strings must match exactly.
        assertEquals("id,type,timestamp,correct_responses,weighting,learner_response,result,latency,description,objectives",
                api.GetValue("cmi.interactions._children"));
        assertEquals("id,type,objectives,timestamp,correct_responses,weighting,learner_response,result,latency,description",
                api.GetValue("cmi.objectives._children"));
    }

    @Test
    public void aLessonWhoseResourceIsMissingLoadsNothing() throws Exception {
        // Points the item that referred to RES-2 at RES-9, an identifier the test expects no
        // resource to carry, then plays that second row.
        String manifest = manifest().replace("identifierref=\"RES-2\"", "identifierref=\"RES-9\"");
        player = play(open(app, session(app, "SCORM", manifest), false).get(), 1);
        assertNull(shadowOf(web(player)).getLastLoadedUrl());
        assertFalse(new File(OpenedScorm.getInstance().getExtractedDirectory(), "launcher.html").exists());
    }

    private Lesson lesson(String identifier) {
        // Reads the row fresh from the database on each call, so asserts see what the player has
        // saved by then; the first row with a matching identifier is returned.
        return Lesson.findFirstWithQuery(app, "identifier = '" + identifier + "'");
    }
}
