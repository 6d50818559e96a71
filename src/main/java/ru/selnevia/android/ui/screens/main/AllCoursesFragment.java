/*
 * Shows every course in the local course table and drives the actions on it: syncing the list,
 * downloading a course package, starting a new session and deleting a course. A sync goes through
 * SelneviaAccountManager, and its outcome arrives as a SyncResultEvent on the Otto bus, which this
 * fragment hears only while resumed. Downloads run as the "download_scorm" command of the service
 * helper. A non-cancelable progress dialog covers the wait, and the result comes back in
 * onServiceCallback, which marks the course downloaded and asks MainActivity to scan storage.
 * Confirmations use ConfirmationDialog with this fragment as target, holding the chosen course in
 * mSelectedModel until onActivityResult.
 */
package ru.selnevia.android.ui.screens.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Subscribe;

import ru.selnevia.android.R;
import ru.selnevia.android.ScormApplication;
import ru.selnevia.android.api.ApiErrors;
import ru.selnevia.android.model.sqlite.Course;
import ru.selnevia.android.model.sqlite.RunningCourse;
import ru.selnevia.android.scorm.storage.CourseStorageUtils;
import ru.selnevia.android.scorm.storage.DownloadScormFileCommand;
import ru.selnevia.android.sync.SelneviaAccountManager;
import ru.selnevia.android.ui.dialog.ConfirmationDialog;
import ru.selnevia.android.ui.dialog.MessageDialog;
import ru.selnevia.android.ui.screens.adapter.AllCoursesRecyclerAdapter;
import ru.selnevia.android.ui.screens.settings.SettingsActivity;
import ru.selnevia.android.util.FileUtils;
import ru.selnevia.android.util.otto_events.SyncResultEvent;
import ru.selnevia.android.util.time.ISO8601;

public class AllCoursesFragment extends BaseCoursesListFragment<Course>
        implements SwipeRefreshLayout.OnRefreshListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Request codes that tell the confirmation answers apart in onActivityResult; they only need
     * to differ from each other within this fragment.
     */
    private static final int DIALOG_NEW_SESSION = 1;
    private static final int DIALOG_DELETE_COURSE = 2;

    /**
     * Null until the first download starts; after that it holds the most recent dialog, which may
     * already be dismissed.
     */
    private ProgressDialog mProgressDialog;
    private AllCoursesRecyclerAdapter mAdapter;

    /**
     * Set in onAttach and cleared in onDetach, so onItemClick checks it for null before use.
     */
    private ScormPagerInterface mScormPager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which adds the sync action.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_updateble, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Looked up here so this fragment can be attached as the refresh listener and the colors
        // set; the base class only enables or disables the layout.
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.main, R.color.main_darker);
        // Runs after the base setup, which has already created mAdapter through getAdapter,
        // because onLoadFinished uses that field directly.
        getActivity().getSupportLoaderManager().initLoader(R.id.all_courses_loader, null, this);
        if (getServiceHelper().isPending("download_scorm")) {
            showDownloadingProgressDialog();
        }
    }

    @Override
    public void onDestroyView() {
        // The dialog belongs to this view's window; onViewCreated shows it again while the
        // download is pending.
        dismissDownloadingProgressDialog();
        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // super.onAttach has already thrown for any activity without ScormPagerInterface, so by
        // this point the cast succeeds.
        if (activity instanceof ScormPagerInterface) {
            mScormPager = (ScormPagerInterface) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mScormPager = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so sync results posted while the fragment is
        // paused never reach onSyncResult.
        ScormApplication.getApplication(getActivity()).registerOttoBus(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ScormApplication.getApplication(getActivity()).unregisterOttoBus(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_all_courses, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.action_sync_courses:
                // Calling onRefresh directly doesn't show the spinner the way a swipe gesture
                // does, so it is switched on first.
                mSwipeRefreshLayout.setRefreshing(true);
                onRefresh();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Subscribe
    public void onSyncResult(final SyncResultEvent syncResultEvent) {
        // The event may be posted from a background thread, so the view and dialog work is moved
        // onto the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Whatever the outcome, the spinner started by a swipe or the menu action stops
                // here.
                mSwipeRefreshLayout.setRefreshing(false);
                DialogFragment dialogFrag;
                switch (syncResultEvent.getStatus()) {
                    // A successful sync shows no dialog; each listed failure maps to its own error
                    // text, and any status not listed falls to error_cannot_sync.
                    case ALL_OK:
                        dialogFrag = null;
                        break;
                    case BAD_CONNECTION:
                        dialogFrag = MessageDialog.getInstance(R.string.title_error,
                                R.string.error_bad_connection);
                        break;
                    case BAD_SERVER_OR_CONNECTION:
                        dialogFrag = MessageDialog.getInstance(R.string.title_error,
                                R.string.error_bad_server);
                        break;
                    case BAD_PASSWORD:
                        dialogFrag = MessageDialog.getInstance(R.string.title_error,
                                R.string.error_bad_password);
                        break;
                    case BAD_LOGIN:
                        dialogFrag = MessageDialog.getInstance(R.string.title_error,
                                R.string.error_bad_login);
                        break;
                    default:
                        dialogFrag = MessageDialog.getInstance(R.string.title_error,
                                R.string.error_cannot_sync);
                }
                if (dialogFrag != null) {
                    dialogFrag.show(getActivity().getSupportFragmentManager().beginTransaction(), "msg");
                }
            }
        });
    }

    @Override
    protected RecyclerView.Adapter<? extends RecyclerView.ViewHolder> getAdapter() {
        if (mAdapter == null) {
            mAdapter = new AllCoursesRecyclerAdapter(getActivity(), this);
        }
        return mAdapter;
    }

    @Override
    protected boolean isSwipeRefreshEnabled() {
        return true;
    }

    @Override
    public void onItemClick(int position, Course course) {
        super.onItemClick(position, course);
        // For an active course the tap only switches the pager to page 0, if a pager is attached;
        // any other status either downloads the package or asks to start a session.
        int status = course.getCourseStatus();
        switch (status) {
            case Course.STATUS_ACTIVE:
                if (mScormPager != null) {
                    mScormPager.openPage(0);
                }
                break;
            default:
                // With no file path recorded (null or empty), the package is downloaded instead of
                // offering a new session.
                if (TextUtils.isEmpty(course.getFilePath())) {
                    downloadCoursePackage(course);
                } else {
                    mSelectedModel = course;
                    DialogFragment dialogFrag = ConfirmationDialog.getInstance(
                            R.string.title_dialog_confirmation,
                            R.string.dialog_start_new_session);
                    dialogFrag.setTargetFragment(this, DIALOG_NEW_SESSION);
                    dialogFrag.show(getFragmentManager().beginTransaction(), "dialog");
                }
        }
    }

    @Override
    public void onItemDeleteClick(int position, Course course) {
        super.onItemDeleteClick(position, course);
        // Only courses in STATUS_OTHER or STATUS_DOWNLOADED can be deleted; for any other status
        // the click does nothing.
        if (course.getCourseStatus() == Course.STATUS_OTHER
                || course.getCourseStatus() == Course.STATUS_DOWNLOADED) {
            mSelectedModel = course;
            DialogFragment dialogFrag = ConfirmationDialog.getInstance(
                    R.string.title_dialog_confirmation,
                    R.string.dialog_delete_scorm);
            dialogFrag.setTargetFragment(this, DIALOG_DELETE_COURSE);
            dialogFrag.show(getFragmentManager().beginTransaction(), "dialog");
        }
    }

    @Override
    public void onItemDownloadClick(int position, Course course) {
        super.onItemDownloadClick(position, course);
        mSelectedModel = course;
        downloadCoursePackage(course);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case DIALOG_NEW_SESSION:
                if (resultCode == Activity.RESULT_OK) {
                    // Creates the session stamped with the current ISO8601 time, then switches the
                    // pager to page 0.
                    RunningCourse.startNewSession(getActivity(), mSelectedModel, ISO8601.now());
                    mPagerInterface.openPage(0);
                }
                mSelectedModel = null;
                break;
            case DIALOG_DELETE_COURSE:
                if (resultCode == Activity.RESULT_OK) {
                    // The archive file and the course content are removed before the database row,
                    // while mSelectedModel still supplies the course code the archive is located
                    // by.
                    FileUtils.deleteFile(FileUtils.courseArchive(getActivity(), mSelectedModel.getCode()));
                    CourseStorageUtils.deleteCourseContent(getActivity(), mSelectedModel);
                    mSelectedModel.delete(getActivity());
                }
                // Cleared after every answer, confirmed or not, so a later result can't act on a
                // stale course.
                mSelectedModel = null;
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRefresh() {
        // Three outcomes: with an account that can be synced, a sync starts and the spinner keeps
        // running until onSyncResult or onLoadFinished stops it; with an account that can't be
        // synced now, the bad-connection error is shown; with no account, the settings screen
        // opens.
        SelneviaAccountManager accountManager = SelneviaAccountManager.with(getActivity());
        if (accountManager.exists()) {
            if (accountManager.canBeSynced()) {
                accountManager.syncIfExists();
            } else {
                mSwipeRefreshLayout.setRefreshing(false);
                DialogFragment dialogFrag = MessageDialog.getInstance(R.string.title_error,
                        R.string.error_bad_connection);
                dialogFrag.show(getActivity().getSupportFragmentManager().beginTransaction(), "msg");
            }
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
            startActivity(new Intent(getActivity(), SettingsActivity.class));
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No projection, selection, arguments or sort order, so every column of every course row
        // is loaded, in the provider's default order.
        return new CursorLoader(getActivity(),
                Course.CONTENT_URI,
                null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.updateList(Course.coursesFromCursor(data));
        invalidateViewSwitcher();
        // Posted to the layout's message queue rather than called now, so it runs after the
        // current UI work; this also stops a spinner left running by onRefresh.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onServiceCallback(String requestTag, Intent requestIntent, int resultCode, Bundle data) {
        switch (requestTag) {
            case "download_scorm":
                // Dismissed first, so the dialog closes for every result, including errors and the
                // early return below.
                dismissDownloadingProgressDialog();
                // The rest needs MainActivity for the storage scan and a non-null result bundle;
                // without either, the callback only dismisses the dialog.
                if (getActivity() instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (data != null) {
                        ApiErrors response = (ApiErrors) data
                                .getSerializable(DownloadScormFileCommand.EXTRA_DOWNLOADING_RESULT);
                        // The result carries the local database id of the course, which is used to
                        // look the row up again.
                        long scormId = data.getLong(DownloadScormFileCommand.EXTRA_SCORM_DATABASE_ID);
                        DialogFragment dialogFrag;
                        switch (response) {
                            case ALL_OK:
                                // Query by _id; if no row matches, the cursor is closed and the
                                // callback ends without a status change, scan or dialog.
                                Cursor findCursor = mainActivity.getContentResolver().query(Course.CONTENT_URI,
                                        null,
                                        "_id" + " = ?", new String[]{String.valueOf(scormId)},
                                        null);
                                findCursor.moveToFirst();
                                if (findCursor.isAfterLast()) {
                                    findCursor.close();
                                    return;
                                }
                                Course scorm = Course.courseFromCursor(findCursor);
                                findCursor.close();
                                dialogFrag = null;
                                // The course is saved as downloaded before the storage scan is
                                // started.
                                scorm.setCourseStatus(Course.STATUS_DOWNLOADED);
                                scorm.save(getActivity());
                                Bundle scanningData = new Bundle();
                                // The CACHE_DIRECTORY_KEY flag is passed to the scan; MainActivity
                                // is first told which course it concerns and shows its scanning
                                // panel.
                                scanningData.putBoolean("CACHE_DIRECTORY_KEY", true);
                                mainActivity.setCourseToDownload(scorm);
                                mainActivity.showScanningPanel(true);
                                mainActivity.getServiceHelper().scanStorageAction(scanningData);
                                break;
                            case BAD_CONNECTION:
                                dialogFrag = MessageDialog.getInstance(R.string.title_error,
                                        R.string.error_bad_connection);
                                break;
                            case BAD_SERVER_OR_CONNECTION:
                                dialogFrag = MessageDialog.getInstance(R.string.title_error,
                                        R.string.error_bad_server);
                                break;
                            case BAD_PASSWORD:
                                dialogFrag = MessageDialog.getInstance(R.string.title_error,
                                        R.string.error_bad_password);
                                break;
                            case BAD_LOGIN:
                                dialogFrag = MessageDialog.getInstance(R.string.title_error,
                                        R.string.error_bad_login);
                                break;
                            default:
                                dialogFrag = MessageDialog.getInstance(R.string.title_error,
                                        R.string.got_an_error);
                        }
                        if (dialogFrag != null) {
                            dialogFrag.show(mainActivity.getSupportFragmentManager().beginTransaction(), "msg");
                        }
                    }
                }
                break;
            default:
                // Any other request tag goes to the base class.
                super.onServiceCallback(requestTag, requestIntent, resultCode, data);
        }
    }

    /**
     * Any earlier dialog is dismissed first, so only one is ever showing. Back presses and outside
     * touches don't close it. Its Cancel button cancels the "download_scorm" command; otherwise
     * the dialog stays until onServiceCallback dismisses it.
     */
    private void showDownloadingProgressDialog() {
        dismissDownloadingProgressDialog();
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getString(R.string.course_loading));
        mProgressDialog.setCancelable(false);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getServiceHelper().cancelCommand("download_scorm");
                    }
                });
        mProgressDialog.show();
    }

    /**
     * Does nothing before the first dialog has been created; the field keeps pointing at the
     * dialog after dismissal.
     */
    private void dismissDownloadingProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    private void downloadCoursePackage(Course course) {
        // The dialog is shown before the command starts, so it covers the whole wait; the command
        // gets course.getCourseId(), and its result returns in onServiceCallback under the
        // "download_scorm" tag.
        showDownloadingProgressDialog();
        getServiceHelper().downloadScormFile(course.getCourseId());
    }

}
