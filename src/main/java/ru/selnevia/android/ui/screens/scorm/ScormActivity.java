/*
 * Shows the lessons of the course session named by EXTRA_RUNNING_SCORM_DATABASE_ID. The opened
 * package lives in the OpenedScorm singleton. If the singleton does not hold this session,
 * onCreate asks the service to extract it, and the result builds the singleton, stores the first
 * organization's lesson items in the database and lists them. Otherwise onResume lists what the
 * database holds. Playing a lesson puts it in the singleton and stamps the session's last use
 * before the player starts. Progress updates from the service are ignored.
 */
package ru.selnevia.android.ui.screens.scorm;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.selnevia.android.R;
import ru.selnevia.android.api.ApiErrors;
import ru.selnevia.android.api.SendCourseResultsCommand;
import ru.selnevia.android.model.scorm.OrganizationItem;
import ru.selnevia.android.model.sqlite.Lesson;
import ru.selnevia.android.model.sqlite.RunningCourse;
import ru.selnevia.android.scorm.OpenedScorm;
import ru.selnevia.android.scorm.storage.ExtractScormFileCommand;
import ru.selnevia.android.service.BaseServiceCommand;
import ru.selnevia.android.storage.sqlite.ScormProviderHelper;
import ru.selnevia.android.ui.dialog.MessageDialog;
import ru.selnevia.android.ui.support.BaseCommandActivity;
import ru.selnevia.android.util.time.ISO8601;

import static ru.selnevia.android.util.LogUtils.LOGD;
import static ru.selnevia.android.util.LogUtils.LOGW;
import static ru.selnevia.android.util.LogUtils.makeLogTag;

/**
 * A course session: extracts the session's package, adds its lessons and lists them with their
 * status and score. A tap plays the lesson in ScormPlayerActivity, except for an archived session
 * (EXTRA_SCORM_ONLY_LIST), which is only listed. The menu sends the session's results to the LMS.
 * Declared singleTop, so the player's Up comes back to this instance.
 */
public class ScormActivity extends BaseCommandActivity {

    /**
     * Database id of the RunningCourse; when missing it reads as -1 and the activity finishes.
     */
    public static final String EXTRA_RUNNING_SCORM_DATABASE_ID = "EXTRA_RUNNING_SCORM_DATABASE_ID";

    /**
     * A boolean extra; when true no item click listener is set.
     */
    public static final String EXTRA_SCORM_ONLY_LIST = "EXTRA_SCORM_ONLY_LIST";

    private static final String TAG = makeLogTag("ScormActivity");

    /**
     * -1 means no session was given; otherwise it is compared with the opened course's running id.
     */
    private long mRunningCourseId;

    private ListView mListView;
    private View mProgressBar;
    /**
     * getView is overridden so each row shows three Lesson fields instead of the item's toString.
     */
    private ArrayAdapter<Lesson> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scorm);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mRunningCourseId = getIntent().getLongExtra(EXTRA_RUNNING_SCORM_DATABASE_ID, -1);
        mProgressBar = findViewById(R.id.progress_bar_lessons);
        mListView = findViewById(R.id.list_view_lessons);
        mAdapter = new ArrayAdapter<Lesson>(this, R.layout.item_lesson) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses convertView. All three texts are set on every call, so a recycled row
                // never keeps another lesson's values.
                View view = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.item_lesson, parent, false);
                Lesson lesson = getItem(position);
                ((TextView) view.findViewById(R.id.text_view_lesson_title)).setText(lesson.getTitle());
                ((TextView) view.findViewById(R.id.text_view_lesson_status))
                        .setText(lesson.getPrettyStatus(ScormActivity.this));
                ((TextView) view.findViewById(R.id.text_view_lesson_score)).setText(lesson.getPrettyScore());
                return view;
            }
        };
        mListView.setAdapter(mAdapter);
        // Without this listener, tapping a row in list-only mode does nothing.
        if (!getIntent().getBooleanExtra(EXTRA_SCORM_ONLY_LIST, false)) {
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    playLesson(mAdapter.getItem(position));
                }
            });
        }

        // An opened session is listed by onResume; any other is extracted first.
        if (mRunningCourseId == -1) {
            LOGW(TAG, "No session to open");
            finish();
        } else if (!isCourseOpened()) {
            // The answer returns through onServiceCallback under the EXTRACT_SCORM tag.
            getServiceHelper().extractScormFile(mRunningCourseId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also on coming back from the player, so the lessons show their new status and score.
        if (isCourseOpened()) {
            // Until extraction finishes, the progress bar stays and the list stays empty.
            showLessons();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_scorm, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                // Up and Back both end with popAnimation.
                popAnimation();
                return true;
            case R.id.action_send_results:
                // The outcome is shown by onResultsSent.
                getServiceHelper().sendCourseResults(mRunningCourseId);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        popAnimation();
    }

    @Override
    public void onServiceCallback(String requestTag, Intent requestIntent, int resultCode, Bundle data) {
        // Progress updates carry no result for either request, so they are dropped.
        if (resultCode == BaseServiceCommand.RESPONSE_PROGRESS) {
            return;
        }
        switch (requestTag) {
            case BaseServiceCommand.Tags.EXTRACT_SCORM:
                onScormExtracted(resultCode == BaseServiceCommand.RESPONSE_SUCCESS, data);
                break;
            case BaseServiceCommand.Tags.SEND_COURSE_RESULTS:
                // On failure the data is not read; null is passed and onResultsSent shows the
                // general error.
                onResultsSent(resultCode == BaseServiceCommand.RESPONSE_SUCCESS
                        ? (ApiErrors) data.getSerializable(SendCourseResultsCommand.EXTRA_SENDING_RESULT)
                        : null);
                break;
        }
    }

    private void onScormExtracted(boolean success, Bundle data) {
        // A manifest that cannot be parsed arrives as a success without a manifest.
        if (success && data.getSerializable(ExtractScormFileCommand.EXTRA_SCORM_MANIFEST) != null) {
            LOGD(TAG, "Extracted the Scorm successfully");
            // Replaces whatever session the singleton held, so isCourseOpened turns true for this
            // id.
            OpenedScorm.createInstance(data);
            OpenedScorm opened = OpenedScorm.getInstance();
            // The first organization, as ScormFinder uses it; its items that point at a resource
            // are the lessons.
            List<OrganizationItem> items = new ArrayList<>();
            addLessonItems(opened.getManifest().organizations.list.get(0).list, items);
            // Stored before showLessons, which reads the lessons back from the database, not from
            // items.
            ScormProviderHelper.with(this).addLessons(items, opened.getCourse());
            showLessons();
        } else {
            LOGW(TAG, "The Scorm cannot be opened, finishing...");
            Toast.makeText(this, R.string.error_extract_scorm, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Depth-first, with a parent listed before its children. An item without identifierRef is not
     * added, but its children are still visited; for example, A(ref) holding B(no ref) holding
     * C(ref) gives [A, C].
     */
    private static void addLessonItems(List<OrganizationItem> items, List<OrganizationItem> lessons) {
        if (items != null) {
            for (OrganizationItem item : items) {
                if (!TextUtils.isEmpty(item.identifierRef)) {
                    lessons.add(item);
                }
                addLessonItems(item.list, lessons);
            }
        }
    }

    /**
     * null means the command itself failed. The title stays the error title for every case except
     * ALL_OK.
     */
    private void onResultsSent(ApiErrors result) {
        int title = R.string.title_error;
        int message;
        if (result == null) {
            message = R.string.got_an_error;
        } else {
            switch (result) {
                case ALL_OK:
                    title = R.string.title_send_results;
                    message = R.string.results_sent;
                    break;
                case BAD_CONNECTION:
                    message = R.string.error_bad_connection;
                    break;
                case BAD_SERVER_OR_CONNECTION:
                    message = R.string.error_bad_server;
                    break;
                case BAD_PASSWORD:
                    message = R.string.error_bad_password;
                    break;
                case BAD_LOGIN:
                    message = R.string.error_bad_login;
                    break;
                // Any other ApiErrors value.
                default:
                    message = R.string.got_an_error;
            }
        }
        MessageDialog.getInstance(title, message).show(getSupportFragmentManager(), "msg");
    }

    private boolean isCourseOpened() {
        // True only when the singleton exists and holds this very session. A different session
        // left open counts as not opened and is extracted again.
        return OpenedScorm.hasInstance()
                && OpenedScorm.getInstance().getCourse().getRunningCourseId() == mRunningCourseId;
    }

    private void showLessons() {
        // The default title stays when the name is empty.
        String name = OpenedScorm.getInstance().getCourse().getName();
        if (!TextUtils.isEmpty(name)) {
            setTitle(name);
        }
        // The id is a long, so the query holds only digits.
        List<Lesson> lessons = Lesson.findAllWithQuery(this, Lesson.COURSE_ID_KEY + " = " + mRunningCourseId);
        // Cleared and refilled so that coming back from the player shows fresh status and score.
        mAdapter.clear();
        if (lessons != null) {
            mAdapter.addAll(lessons);
        }
        mProgressBar.setVisibility(View.GONE);
        // Set only once the lessons are loaded, so the "no lessons" text does not show during
        // extraction.
        mListView.setEmptyView(findViewById(R.id.text_view_no_lessons));
    }

    private void playLesson(Lesson lesson) {
        // The singleton holds the chosen lesson as well as the id passed in the extra.
        OpenedScorm.getInstance().setLesson(lesson);
        // The session's last use, which the session lists show and the results carry.
        ContentValues values = new ContentValues();
        values.put(RunningCourse.USED_TIME_KEY, ISO8601.now());
        // Updates only the row with this session's _ID, passed as a bound argument.
        getContentResolver().update(RunningCourse.CONTENT_URI, values, RunningCourse._ID + " = ?",
                new String[]{String.valueOf(mRunningCourseId)});
        startActivity(new Intent(this, ScormPlayerActivity.class)
                .putExtra(ScormPlayerActivity.EXTRA_RUNNING_SCORM_DATABASE_ID, mRunningCourseId)
                .putExtra(ScormPlayerActivity.EXTRA_LESSON_ID, lesson.getId()));
        // Slide-left transition into the player; the way back uses popAnimation.
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }
}
