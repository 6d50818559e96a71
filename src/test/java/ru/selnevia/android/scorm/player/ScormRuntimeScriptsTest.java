/*
 * Loads the player's JavaScript runtime into a Rhino scope, with a ScormInterface bridge whose
 * listener records every call, and then drives the SCORM 1.2 and 2004 API objects as a lesson
 * would. setUp evaluates the shared script, the two API scripts and then the launcher's last
 * inline script, in that order. Each test checks two things: the strings the API calls return, and
 * the ordered list of calls that reached the listener. A refused call must return its failure and
 * also add nothing to that list.
 */
package ru.selnevia.android.scorm.player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The player's JavaScript runtime from the assets, run against the real ScormInterface bridge:
 * what a lesson passes to API / API_1484_11 reaches the app, and GetValue answers come back.
 */
@RunWith(RobolectricTestRunner.class)
public class ScormRuntimeScriptsTest {

    /**
     * Holds the call log in arrival order, with one entry per listener callback. JUnit builds a
     * new test instance for each test method, so each test starts with an empty list.
     */
    private final List<String> mCalls = new ArrayList<>();
    private Context mContext;
    private ScriptableObject mScope;

    @Before
    public void setUp() throws Exception {
        // Context.enter binds a Rhino context to the current thread. tearDown's Context.exit must
        // pair with it, or the context stays attached to the thread after the test.
        mContext = Context.enter();
        mScope = mContext.initStandardObjects();
        // Exposes the bridge under the global name AndroidAPI. Its only listener is the Recorder,
        // so every GetValue answer comes from Recorder.getValueWithKey.
        ScriptableObject.putProperty(mScope, "AndroidAPI", Context.javaToJS(new ScormInterface(new Recorder()), mScope));
        // Top-level this is the global object, so window becomes an alias of it. A script that
        // assigns window.API therefore defines a global API that the tests can call by that name.
        eval("var window = this;");
        for (String script : new String[]{"common.js", "scorm-1.2.js", "scorm-2004.js"}) {
            eval(asset(script));
        }
        String launcher = asset("launcher.html");
        // Finds the text between the last bare <script> tag and the next </script>. For example,
        // in '<script src=x></script><script>init()</script>' start lands just past the final
        // '<script>', so the substring is 'init()'. A tag with attributes does not match the
        // search string.
        int start = launcher.lastIndexOf("<script>") + "<script>".length();
        eval(launcher.substring(start, launcher.indexOf("</script>", start)));
    }

    @After
    public void tearDown() {
        Context.exit();
    }

    @Test
    public void scorm12CallsReachTheBridge() {
        assertEquals("true", eval("API.LMSInitialize('')"));
        assertEquals("true", eval("API.LMSSetValue('cmi.core.score.raw', 85)"));
        assertEquals("value of cmi.core.lesson_location", eval("API.LMSGetValue('cmi.core.lesson_location')"));
        assertEquals("true", eval("API.LMSCommit('')"));
        eval("SaveObjectives()");
        assertEquals("true", eval("API.LMSFinish('')"));
        // After LMSFinish a further set returns false and adds nothing to the log. The runtime
        // then reports 301 as its last error.
        assertEquals("false", eval("API.LMSSetValue('cmi.core.lesson_status', 'completed')"));
        assertEquals("301", eval("API.LMSGetLastError()"));
        // The refused set after finish is missing from the log. SaveObjectives shows up as
        // objectivesSaved between commit and finish. The number 85 arrives at the listener as the
        // text 85.
        assertEquals(List.of("initialize:", "set:cmi.core.score.raw=85", "get:cmi.core.lesson_location",
                "commit:", "objectivesSaved", "finish:"), mCalls);
    }

    @Test
    public void scorm2004CallsReachTheBridge() {
        // A set before Initialize is refused and never reaches the bridge, so the expected log
        // starts with initialize.
        assertEquals("false", eval("API_1484_11.SetValue('cmi.location', 'p2')"));
        assertEquals("true", eval("API_1484_11.Initialize('')"));
        assertEquals("true", eval("API_1484_11.SetValue('cmi.location', 'p2')"));
        assertEquals("value of cmi.completion_status", eval("API_1484_11.GetValue('cmi.completion_status')"));
        assertEquals("true", eval("API_1484_11.Commit('')"));
        assertEquals("true", eval("API_1484_11.Terminate('')"));
        assertEquals(List.of("initialize:", "set:cmi.location=p2", "get:cmi.completion_status", "commit:",
                "terminate:"), mCalls);
    }

    /**
     * Evaluates the source in the shared scope, so globals defined by setUp and by earlier calls
     * persist. The result goes through JavaScript's ToString, so booleans come back as true or
     * false and numbers as their text.
     */
    private String eval(String source) {
        return Context.toString(mContext.evaluateString(mScope, source, "test", 1, null));
    }

    private static String asset(String name) throws Exception {
        // The path is relative to the working directory, so the tests expect to run from the
        // module folder that contains src/main/assets.
        return new String(Files.readAllBytes(new File("src/main/assets", name).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Each callback appends one tagged entry. For example, didSetValue with cmi.location and p2
     * adds set:cmi.location=p2.
     */
    private class Recorder implements OnScormPlayerListener {
        @Override
        public void didInitialize(String data) {
            mCalls.add("initialize:" + data);
        }

        @Override
        public void didSetValue(String key, String value) {
            mCalls.add("set:" + key + "=" + value);
        }

        @Override
        public void didCommit(String data) {
            mCalls.add("commit:" + data);
        }

        @Override
        public void didTerminate(String data) {
            mCalls.add("terminate:" + data);
        }

        @Override
        public void didFinish(String data) {
            mCalls.add("finish:" + data);
        }

        @Override
        public void ObjectivesSaved() {
            mCalls.add("objectivesSaved");
        }

        @Override
        public String getValueWithKey(String key) {
            mCalls.add("get:" + key);
            // Echoes the key so a test can tell which key reached the app.
            // GetValue('cmi.completion_status') comes back as value of cmi.completion_status.
            return "value of " + key;
        }
    }
}
