/*
 * Keeps the task's recents entry in step with the activity title, using the launcher icon and the
 * main color, by rebuilding it on creation and on every setTitle call. It also offers a
 * slide-right transition for subclasses.
 */
package ru.selnevia.android.ui.support;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v7.app.AppCompatActivity;

import ru.selnevia.android.R;
import ru.selnevia.android.util.ApiUtils;

public abstract class GoogleAnalyticsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateTaskDescription();
    }

    /**
     * The persistable onCreate variant exists only from Lollipop and refreshes the description as
     * well.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
        updateTaskDescription();
    }

    @Override
    public void onStart() {
        super.onStart();
   }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Rebuilding the description here keeps the recents label equal to the new title.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        updateTaskDescription();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void updateTaskDescription() {
        // TaskDescription and setTaskDescription exist only from Lollipop, so the flag must be
        // false on older devices.
        if (ApiUtils.HAS_TASK_DESCRIPTION_METHOD) {
            ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(getTitle().toString(),
                    BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher),
                    getResources().getColor(R.color.main));
            setTaskDescription(taskDescription);
        }
    }

    protected void popAnimation() {
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }
}
