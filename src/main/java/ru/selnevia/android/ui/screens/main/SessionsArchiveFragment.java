/*
 * Lists course sessions whose status is archive. A CursorLoader reads them from
 * RunningCourse.CONTENT_URI, and onLoadFinished pushes them into the recycler adapter. Tapping an
 * entry opens ScormActivity in list-only mode for that running course. The delete button stores
 * the entry in mSelectedModel and shows a confirmation dialog targeted at this fragment. The
 * dialog's answer comes back through onActivityResult, which deletes the entry on OK, switches the
 * pager to the all-courses page, and then clears the selection in every case.
 */
package ru.selnevia.android.ui.screens.main;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import ru.selnevia.android.R;
import ru.selnevia.android.model.sqlite.Course;
import ru.selnevia.android.model.sqlite.RunningCourse;
import ru.selnevia.android.ui.dialog.ConfirmationDialog;
import ru.selnevia.android.ui.screens.adapter.SessionsArchiveRecyclerAdapter;
import ru.selnevia.android.ui.screens.scorm.ScormActivity;

/**
 * Displays archived course sessions
 */
public class SessionsArchiveFragment extends BaseCoursesListFragment<RunningCourse>
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Request code under which the confirmation dialog reports back to this fragment's
     * onActivityResult.
     */
    private static final int DIALOG_DELETE_ARCHIVE = 1;

    private SessionsArchiveRecyclerAdapter mAdapter;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The loader lives in the activity's loader manager under a fixed id, so a recreated
        // fragment reconnects to the existing loader instead of starting a new query.
        getActivity().getSupportLoaderManager()
                .initLoader(R.id.archive_courses_loader, null, this);
    }

    @Override
    protected RecyclerView.Adapter<? extends RecyclerView.ViewHolder> getAdapter() {
        // Created once and then reused. onLoadFinished writes into this same instance, so it
        // relies on getAdapter having run before the first load completes.
        if (mAdapter == null) {
            mAdapter = new SessionsArchiveRecyclerAdapter(getActivity(), this);
        }
        return mAdapter;
    }

    @Override
    protected boolean isSwipeRefreshEnabled() {
        return false;
    }

    @Override
    public void onItemClick(int position, RunningCourse model) {
        super.onItemClick(position, model);

        // The running course is passed by its database id, so ScormActivity looks the course up
        // itself.
        startActivity(new Intent(getActivity(), ScormActivity.class)
                .putExtra("EXTRA_RUNNING_SCORM_DATABASE_ID", model.getRunningCourseId())
                .putExtra("EXTRA_SCORM_ONLY_LIST", true)); // view list only
        getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    @Override
    public void onItemDeleteClick(int position, RunningCourse model) {
        super.onItemDeleteClick(position, model);

        // Held until the dialog answers, because the dialog result carries no reference to the
        // entry.
        mSelectedModel = model;
        DialogFragment dialog = ConfirmationDialog.getInstance(R.string.title_dialog_confirmation,
                R.string.dialog_delete_archive);
        dialog.setTargetFragment(this, DIALOG_DELETE_ARCHIVE);
        dialog.show(getFragmentManager().beginTransaction(), "dialog");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case DIALOG_DELETE_ARCHIVE:
                if (resultCode == Activity.RESULT_OK) {
                    // delete selected archive
                    mSelectedModel.delete(getActivity());
                    // Index 2 is the all-courses page of the hosting pager.
                    mPagerInterface.openPage(2);
                }
                // Cleared whether the user confirmed or cancelled, so a stale entry cannot be
                // deleted by a later result.
                mSelectedModel = null;
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String selection = "status".concat(" = ?");
        // The status value is bound through the "?" placeholder, so the query keeps only rows
        // whose status equals Course.STATUS_ARCHIVE.
        String[] selectionArgs = {String.valueOf(Course.STATUS_ARCHIVE)};
        return new CursorLoader(getActivity(), RunningCourse.CONTENT_URI, null, selection, selectionArgs, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Every finished load replaces the whole list with the rows from the cursor, then
        // refreshes the inherited view switcher.
        mAdapter.updateList(RunningCourse.coursesFromCursor(data));
        invalidateViewSwitcher();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // do nothing
    }
}
