/*
 * Fills the shared course row for RunningCourse items: the session name, and the printable status
 * built with the flags true, true, false. Every row gets an archive button on top of the base
 * class's delete button, and no row offers a download.
 */
package ru.selnevia.android.ui.screens.adapter;

import android.content.Context;

import ru.selnevia.android.model.sqlite.RunningCourse;

/**
 * Rows of running sessions: start and last use times, with archive and delete buttons.
 */
public class ActiveSessionsRecyclerAdapter extends BaseCourseRecyclerAdapter<RunningCourse> {

    public ActiveSessionsRecyclerAdapter(Context context, CourseListItemClickListener<RunningCourse> listener) {
        super(context, listener);
    }

    @Override
    protected String getName(RunningCourse item) {
        return item.getName();
    }

    @Override
    protected String getStatus(RunningCourse item) {
        return item.getPrintableStatus(mContext, true, true, false);
    }

    @Override
    protected boolean hasArchiveButton(RunningCourse item) {
        return true;
    }
}
