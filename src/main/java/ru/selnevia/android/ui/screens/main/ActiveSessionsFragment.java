/*
 * Lists running courses whose status is active and lets the user open, delete or archive them. The
 * data comes from a CursorLoader on the activity's loader manager, and each result is turned into
 * a list for the adapter before the empty view is toggled. Tapping an item opens ScormActivity for
 * that running course. Delete and archive each go through a confirmation dialog whose answer
 * returns in onActivityResult, keyed by the request code given to setTargetFragment. The chosen
 * session waits in mSelectedModel between the click and the answer, and is cleared afterwards
 * whether the user confirmed or not.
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
import ru.selnevia.android.ui.screens.adapter.ActiveSessionsRecyclerAdapter;
import ru.selnevia.android.ui.screens.scorm.ScormActivity;
import ru.selnevia.android.util.time.ISO8601;

public class ActiveSessionsFragment extends BaseCoursesListFragment<RunningCourse>
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Request codes that tell the two confirmation dialogs apart when their answer comes back in
     * onActivityResult.
     */
    private static final int DIALOG_DELETE_SESSION = 1;
    private static final int DIALOG_ARCHIVE_SESSION = 2;

    private ActiveSessionsRecyclerAdapter mAdapter;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Called after super.onViewCreated, which has already created mAdapter through getAdapter,
        // because onLoadFinished uses that field directly.
        getActivity().getSupportLoaderManager().initLoader(R.id.active_courses_loader, null, this);
    }

    @Override
    protected RecyclerView.Adapter<? extends RecyclerView.ViewHolder> getAdapter() {
        if (mAdapter == null) {
            mAdapter = new ActiveSessionsRecyclerAdapter(getActivity(), this);
        }
        return mAdapter;
    }

    @Override
    protected boolean isSwipeRefreshEnabled() {
        // With false, the base class disables the pull-to-refresh gesture on this list.
        return false;
    }

    @Override
    public void onItemClick(int position, RunningCourse runningCourse) {
        super.onItemClick(position, runningCourse);
        Intent intent = new Intent(getActivity(), ScormActivity.class);
        // The running course's own id is passed, not the id of the course it belongs to.
        intent.putExtra("EXTRA_RUNNING_SCORM_DATABASE_ID", runningCourse.getRunningCourseId());
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    @Override
    public void onItemDeleteClick(int position, RunningCourse runningCourse) {
        super.onItemDeleteClick(position, runningCourse);
        // Kept so onActivityResult knows which session the answer refers to; the base class saves
        // it in the instance state, so it survives recreation while the dialog is open.
        mSelectedModel = runningCourse;
        DialogFragment dialogFrag = ConfirmationDialog.getInstance(
                R.string.title_dialog_confirmation,
                R.string.dialog_delete_session);
        dialogFrag.setTargetFragment(this, DIALOG_DELETE_SESSION);
        dialogFrag.show(getFragmentManager().beginTransaction(), "dialog");
    }

    @Override
    public void onItemArchiveClick(int position, RunningCourse runningCourse) {
        super.onItemArchiveClick(position, runningCourse);
        mSelectedModel = runningCourse;
        DialogFragment dialogFrag = ConfirmationDialog.getInstance(
                R.string.title_dialog_confirmation,
                R.string.dialog_archive_session);
        dialogFrag.setTargetFragment(this, DIALOG_ARCHIVE_SESSION);
        dialogFrag.show(getFragmentManager().beginTransaction(), "dialog");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case DIALOG_DELETE_SESSION:
                // Any result other than RESULT_OK, such as a dismissed dialog, leaves the session
                // untouched; after a confirmed delete the pager switches to page 2.
                if (resultCode == Activity.RESULT_OK) {
                    mSelectedModel.delete(getActivity());
                    mPagerInterface.openPage(2);
                }
                mSelectedModel = null;
                break;
            case DIALOG_ARCHIVE_SESSION:
                if (resultCode == Activity.RESULT_OK) {
                    // The archive time is the current ISO8601 time at the moment of confirmation;
                    // the pager then switches to page 1.
                    mSelectedModel.archive(getActivity(), ISO8601.now());
                    mPagerInterface.openPage(1);
                }
                mSelectedModel = null;
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only rows whose status equals Course.STATUS_ACTIVE are loaded: the selection is "status
        // = ?" and the constant is passed in string form as its argument.
        return new CursorLoader(getActivity(),
                RunningCourse.CONTENT_URI,
                null,
                "status" + " = ?", new String[]{String.valueOf(Course.STATUS_ACTIVE)}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The cursor is converted to a list for the adapter; invalidateViewSwitcher then shows the
        // list if it has items, or the switcher's other child if it is empty.
        mAdapter.updateList(RunningCourse.coursesFromCursor(data));
        invalidateViewSwitcher();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

}
