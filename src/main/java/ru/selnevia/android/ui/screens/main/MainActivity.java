/*
 * Hosts a three-page pager of course lists with sliding tabs, and runs an external-storage scan
 * from the options menu. A scan starts only after requestPermissionForStorageScanning passes its
 * permission check. Starting it sets mIsScanRunning and shows the scanning panel. The service
 * answer then arrives in onServiceCallback under the tag "scan_storage", which clears the flag
 * and, on success or failure, hides the panel. onResume rebuilds the flag and the panel from the
 * service helper's pending requests, so a running scan stays visible after the activity is
 * recreated. The page order 0 to 2 is shared by the adapter, the help file names and openPage.
 */
package ru.selnevia.android.ui.screens.main;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Locale;

import ru.selnevia.android.R;
import ru.selnevia.android.model.sqlite.Course;
import ru.selnevia.android.scorm.OpenedScorm;
import ru.selnevia.android.service.BaseServiceCommand;
import ru.selnevia.android.ui.animator.AnimatorHelper;
import ru.selnevia.android.ui.dialog.MessageDialog;
import ru.selnevia.android.ui.dialog.WebViewDialogFragment;
import ru.selnevia.android.ui.screens.settings.SettingsActivity;
import ru.selnevia.android.ui.support.BaseCommandActivity;
import ru.selnevia.android.ui.widget.SlidingTabLayout;
import ru.selnevia.android.util.ApiUtils;
import ru.selnevia.android.util.FileUtils;
import ru.selnevia.android.util.LogUtils;

public class MainActivity extends BaseCommandActivity implements ScormPagerInterface {

    private static final String TAG = LogUtils.makeLogTag("MainActivity");

    /**
     * Request code that ties the system permission prompt to its answer in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_PERMISSION_READ_EXTERNAL_STORAGE = 1;

    private ViewPager mViewPager;
    private View mLayoutScanningPanel;
    /**
     * Course handed in from outside through setCourseToDownload. A failed scan deletes this
     * course's archive and resets its status, while a successful scan just drops the reference.
     */
    @Nullable
    private Course mCourseToDownload;

    /**
     * True from the moment a scan is requested until its callback arrives. While it is set, the
     * scan menu item does nothing, so repeated taps start no second scan.
     */
    private boolean mIsScanRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.LOGD(TAG, "onCreate");
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        SectionsPagerAdapter sectionsPagerAdapter =
                new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = findViewById(R.id.pager);
        mViewPager.setAdapter(sectionsPagerAdapter);

        SlidingTabLayout slidingTabLayout = findViewById(R.id.sliding_tabs);
        slidingTabLayout.setViewPager(mViewPager);
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(android.R.color.white);
            }
        });

        FrameLayout contentView = findViewById(R.id.container);
        // Applies the theme's windowContentOverlay drawable as the container foreground. A
        // resourceId of 0 means the attribute did not resolve to a resource, so no foreground is
        // set.
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.windowContentOverlay, tv, true)
                && tv.resourceId != 0) {
            contentView.setForeground(getResources().getDrawable(tv.resourceId));
        }

        mLayoutScanningPanel = findViewById(R.id.layout_scanning_panel);

        if (savedInstanceState != null) {
            // Restores the tab shown before recreation. If no value was saved, the pager falls
            // back to index 2, the all-courses page.
            mViewPager.setCurrentItem(savedInstanceState.getInt("currentPage", 2));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        LogUtils.LOGD(TAG, "onResume");

        OpenedScorm.dispose();

        // The scan runs in a service and may still be pending after the activity was recreated, so
        // the flag and panel are rebuilt from the service helper. Here the panel appears without
        // animation, so it does not slide in again on every resume.
        mIsScanRunning = getServiceHelper().isPending("scan_storage");
        if (mIsScanRunning) {
            showScanningPanel(false);
        } else {
            hideScanningPanel();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate to reopen the same tab.
        outState.putInt("currentPage", mViewPager.getCurrentItem());
        super.onSaveInstanceState(outState);
    }

    public void setCourseToDownload(@Nullable Course courseToDownload) {
        mCourseToDownload = courseToDownload;
    }

    public void showScanningPanel(boolean animate) {
        // Acts only while the panel is hidden, so repeated calls do not restart the slide-up.
        if (mLayoutScanningPanel.getVisibility() != View.VISIBLE) {
            if (animate) {
                AnimatorHelper.slideUp(mLayoutScanningPanel).start();
            } else {
                mLayoutScanningPanel.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideScanningPanel() {
        // Acts only while the panel is visible, so hiding an already hidden panel runs no
        // animation.
        if (mLayoutScanningPanel.getVisibility() == View.VISIBLE) {
            AnimatorHelper.slideDown(mLayoutScanningPanel).start();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the matched device the Menu key-down is consumed here and the menu is opened on
        // key-up instead. Any other key goes to the default handling.
        return isBuglyMenu(keyCode) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        boolean result;

        if (isBuglyMenu(keyCode)) {
            openOptionsMenu();
            result = true;
        } else {
            result = super.onKeyUp(keyCode, event);
        }

        return result;
    }

    /**
     * Detects the Menu key on LG devices running API 16.
     *
     * @param keyCode input key code
     * @return {@code true} if this is the Menu key on such a device
     */
    private boolean isBuglyMenu(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_MENU
                && Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN
                && "LGE".equalsIgnoreCase(Build.BRAND);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.action_help:
                String fileName = "";
                // Picks the help page for the visible tab, for example page 1 opens
                // "helps/help_arc". The three cases cover every index the adapter produces.
                switch (mViewPager.getCurrentItem()) {
                    case 0:
                        fileName = "help_act";
                        break;
                    case 1:
                        fileName = "help_arc";
                        break;
                    case 2:
                        fileName = "help_all";
                        break;
                }
                WebViewDialogFragment.getInstance("helps/" + fileName)
                        .show(getSupportFragmentManager(), "help");
                break;

            case R.id.action_scan_storage:
                // While a scan is already running, the menu item is consumed but ignored.
                if (!mIsScanRunning) {
                    requestPermissionForStorageScanning();
                }
                break;

            case R.id.action_settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;

            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermissionForStorageScanning() {
        // Before runtime permissions existed, READ_EXTERNAL_STORAGE was granted at install time,
        // so the scan starts at once.
        if (ApiUtils.HAS_RUNTIME_PERMISSIONS) {
            int result = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            if (result != PackageManager.PERMISSION_GRANTED) {
                // When the permission is not granted there are three outcomes. If device policy
                // blocks it, an error dialog is shown. If the user denied it before, an
                // explanation dialog is shown without asking again. Otherwise the system prompt
                // appears and its answer arrives in onRequestPermissionsResult.
                if (getPackageManager().isPermissionRevokedByPolicy(
                        Manifest.permission.READ_EXTERNAL_STORAGE, "ru.selnevia.android")) {
                    MessageDialog.getInstance(R.string.title_error,
                            R.string.dialog_external_storage_permission_revoked_by_policy)
                            .show(getSupportFragmentManager(), "cannot_get_permission");
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    MessageDialog.getInstance(R.string.title_error,
                            R.string.dialog_external_storage_permission)
                            .show(getSupportFragmentManager(), "need_permission");
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            REQUEST_CODE_PERMISSION_READ_EXTERNAL_STORAGE);
                }
            } else {
                startExternalStorageScanning();
            }
        } else {
            startExternalStorageScanning();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_READ_EXTERNAL_STORAGE:
                // An empty result array means the request was interrupted. Neither that case nor a
                // denial starts a scan.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startExternalStorageScanning();
                }
                break;
        }
    }

    private void startExternalStorageScanning() {
        // The flag is set before the service call, so a menu tap while the request is being sent
        // is already ignored.
        mIsScanRunning = true;
        showScanningPanel(true);
        getServiceHelper().scanStorageAction(null);
    }

    @Override
    public void onServiceCallback(String requestTag, @Nullable Intent requestIntent, int resultCode,
                                  Bundle data) {
        // Only the scan request is handled. A result code other than success or failure clears the
        // flag but leaves the panel as it is.
        if (requestTag.equals("scan_storage")) {
            mIsScanRunning = false;

            if (resultCode == BaseServiceCommand.RESPONSE_SUCCESS) {
                mCourseToDownload = null;
                hideScanningPanel();
            } else if (resultCode == BaseServiceCommand.RESPONSE_FAILURE) {

                if (mCourseToDownload != null) {
                    // delete the archive of the pending course and reset its status
                    FileUtils.deleteFile(FileUtils.courseArchive(this, mCourseToDownload.getCode()));
                    mCourseToDownload.setCourseStatus(Course.STATUS_OTHER);
                    mCourseToDownload.save(this);
                    mCourseToDownload = null;
                }

                DialogFragment dialogFrag = MessageDialog
                        .getInstance(R.string.title_error, R.string.got_an_error);
                dialogFrag.show(getSupportFragmentManager().beginTransaction(), "msg");
                hideScanningPanel();
            }
        }
    }

    @Override
    public void openPage(int pageIndex) {
        // Accepts only indices 0 to 2, the adapter's page range. Other values are logged and
        // ignored, for example openPage(3) leaves the current page unchanged.
        if (pageIndex >= 0 && pageIndex <= 2) {
            mViewPager.setCurrentItem(pageIndex, true);
        } else {
            LogUtils.LOGW(TAG, "Requested page with invalid index = " + pageIndex);
        }
    }

    /**
     * Supplies the three course-list fragments in a fixed order: active sessions, archive, all
     * courses. FragmentPagerAdapter calls getItem only for a page whose fragment is not yet in the
     * fragment manager.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            BaseCoursesListFragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new ActiveSessionsFragment();
                    break;

                case 1:
                    fragment = new SessionsArchiveFragment();
                    break;

                case 2:
                    fragment = new AllCoursesFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased with the default locale, so the casing follows that
            // language's rules.
            Locale locale = Locale.getDefault();
            String title = null;
            switch (position) {
                case 0:
                    title = getString(R.string.title_section_active_sessions).toUpperCase(locale);
                    break;
                case 1:
                    title = getString(R.string.title_section_sessions_archive).toUpperCase(locale);
                    break;
                case 2:
                    title = getString(R.string.title_section_all_courses).toUpperCase(locale);
                    break;
            }
            return title;
        }
    }
}
