package ru.selnevia.android.ui.screens.adapter;

import android.content.Context;

import ru.selnevia.android.model.sqlite.RunningCourse;

/**
 * Rows of archived sessions: start, last use and archive times, with a delete button.
 */
public class SessionsArchiveRecyclerAdapter extends BaseCourseRecyclerAdapter<RunningCourse> {

    public SessionsArchiveRecyclerAdapter(Context context, CourseListItemClickListener<RunningCourse> listener) {
        super(context, listener);
    }

    @Override
    protected String getName(RunningCourse item) {
        return item.getName();
    }

    @Override
    protected String getStatus(RunningCourse item) {
        // All three flags are set, so the archive time is shown too. There is no archive button,
        // since the base default is false, and delete comes from the base default.
        return item.getPrintableStatus(mContext, true, true, true);
    }
}
