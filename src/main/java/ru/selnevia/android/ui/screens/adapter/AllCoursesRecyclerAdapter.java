/*
 * Fills the shared course row for Course items. The status text is chosen from the course status;
 * for any other status it depends on whether a file path is stored. The schema is appended when
 * one is set.
 */
package ru.selnevia.android.ui.screens.adapter;

import android.content.Context;
import android.text.TextUtils;

import ru.selnevia.android.R;
import ru.selnevia.android.model.sqlite.Course;

/**
 * Rows of every course: its state and package type; download while the package is missing, and
 * delete while no session uses the course (the statuses AllCoursesFragment lets delete).
 */
public class AllCoursesRecyclerAdapter extends BaseCourseRecyclerAdapter<Course> {

    public AllCoursesRecyclerAdapter(Context context, CourseListItemClickListener<Course> listener) {
        super(context, listener);
    }

    @Override
    protected String getName(Course item) {
        return item.getName();
    }

    @Override
    protected String getStatus(Course item) {
        int statusRes;
        switch (item.getCourseStatus()) {
            case Course.STATUS_ACTIVE:
                statusRes = R.string.text_view_course_status_active;
                break;
            case Course.STATUS_ARCHIVE:
                statusRes = R.string.text_view_course_status_archived;
                break;
            // STATUS_OTHER and STATUS_DOWNLOADED both land here, so the text follows the stored
            // file path and not the status code. An empty path reads as not downloaded.
            default:
                statusRes = TextUtils.isEmpty(item.getFilePath())
                        ? R.string.text_view_course_status_not_downloaded
                        : R.string.text_view_course_status_downloaded;
        }
        String status = mContext.getString(statusRes);
        // For example, status text "X" with schema "S" gives "X · S"; an empty schema leaves just
        // "X".
        return TextUtils.isEmpty(item.getSchema()) ? status : status + " · " + item.getSchema();
    }

    @Override
    protected boolean hasDownloadButton(Course item) {
        // Checked separately from delete, so a row can show download, delete, both or neither.
        return TextUtils.isEmpty(item.getFilePath());
    }

    @Override
    protected boolean hasDeleteButton(Course item) {
        return item.getCourseStatus() == Course.STATUS_OTHER
                || item.getCourseStatus() == Course.STATUS_DOWNLOADED;
    }
}
