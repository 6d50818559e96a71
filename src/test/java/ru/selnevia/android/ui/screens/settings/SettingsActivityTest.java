/*
 * Robolectric tests of SettingsActivity driven as a user would: preference rows are tapped through
 * the list's adapter, and the LMS form is filled and saved or deleted. After each step, pending
 * fragment transactions run and the main looper idles. The tests then check AccountManager,
 * ContentResolver sync settings, shared preferences, dialogs and started activities. settings()
 * finds the SettingsFragment afresh on every call, because the LMS form takes over the container
 * and the list returns after save or delete.
 */
package ru.selnevia.android.ui.screens.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.PeriodicSync;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ru.selnevia.android.R;
import ru.selnevia.android.storage.sqlite.ScormContract;
import ru.selnevia.android.sync.SelneviaAccountManager;
import ru.selnevia.android.ui.dialog.WebViewDialogFragment;
import ru.selnevia.android.ui.screens.settings.fragment.LmsConfigFragment;
import ru.selnevia.android.ui.screens.settings.fragment.SettingsFragment;
import ru.selnevia.android.util.PrefUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Account type the LMS account is stored under; the first account of this type is the one the
     * test created.
     */
    private static final String TYPE = "ru.selnevia.android.account";

    private SettingsActivity mActivity;

    @Before
    public void setUp() {
        // A fresh activity for each test, taken through setup().
        mActivity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Add an LMS from Settings, switch auto-update on, pick a period, then delete the LMS. */
    @Test
    public void addAccountAutoUpdateAndDelete() {
        TextView version = settings().getListView().findViewById(R.id.text_view_version);
        // The version row sits inside the preference list view rather than in a preference.
        assertEquals("Version 1.2.4", version.getText().toString());
        Preference lms = settings().findPreference("DISPLAYED.CONFIGURE_LMS");
        // With no account, the LMS entry offers to add one and auto-update is disabled; both
        // change once an account exists.
        assertEquals(mActivity.getString(R.string.preference_lms_add), lms.getTitle());
        assertFalse(settings().findPreference("DISPLAYED.AUTO_UPDATE_COURSES_LIST").isEnabled());

        click(lms);
        fillAndSave("My LMS", "http://127.0.0.1:8080", "user", "secret");

        // The account is named after the form's name field, not the login.
        Account account = AccountManager.get(mActivity).getAccountsByType(TYPE)[0];
        assertEquals("My LMS", account.name);
        assertTrue(settings().isVisible());
        assertEquals(mActivity.getString(R.string.preference_lms_config),
                settings().findPreference("DISPLAYED.CONFIGURE_LMS").getTitle());

        CheckBoxPreference autoUpdate = (CheckBoxPreference) settings().findPreference("DISPLAYED.AUTO_UPDATE_COURSES_LIST");
        assertTrue(autoUpdate.isEnabled());
        // Switching auto-update on sets the preference and registers exactly one periodic sync of
        // 1800 seconds.
        click(autoUpdate);
        assertTrue(PrefUtils.isAutoUpdateEnabled(mActivity));
        assertEquals(1800, onlyPeriodicSync(account).period);

        // The period list opens its dialog; "Every 6 hours" is "6:00"
        ListPreference period = (ListPreference) settings().findPreference("DISPLAYED.AUTO_UPDATE_PERIOD");
        click(period);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 2 is the third entry; idling lets the choice reach the preference before it is
        // read.
        items.performItemClick(items.getChildAt(2), 2, 2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("6:00", PrefUtils.getStringWithKey(mActivity, "DISPLAYED.AUTO_UPDATE_PERIOD"));
        // The stored "6:00" becomes a periodic sync of 21600 seconds, 6 × 3600, still the only
        // one, with automatic sync on for the account.
        assertEquals(6 * 3600, onlyPeriodicSync(account).period);
        assertTrue(ContentResolver.getSyncAutomatically(account, ScormContract.AUTHORITY));

        // Turning it off removes both automatic sync and every periodic sync for the account.
        click(autoUpdate);
        assertFalse(ContentResolver.getSyncAutomatically(account, ScormContract.AUTHORITY));
        assertTrue(ContentResolver.getPeriodicSyncs(account, ScormContract.AUTHORITY).isEmpty());

        // Switched back on before deleting, so the delete must also clear the auto-update
        // preference and uncheck its box.
        click(autoUpdate);
        click(settings().findPreference("DISPLAYED.CONFIGURE_LMS"));
        // The form opens filled with the saved account's URL.
        assertEquals("http://127.0.0.1:8080", field(R.id.edit_text_url).getText().toString());
        mActivity.findViewById(R.id.button_delete).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(SelneviaAccountManager.with(mActivity).exists());
        assertFalse(PrefUtils.isAutoUpdateEnabled(mActivity));
        assertTrue(settings().isVisible());
        assertFalse(((CheckBoxPreference) settings().findPreference("DISPLAYED.AUTO_UPDATE_COURSES_LIST")).isChecked());
    }

    @Test
    public void licenceAndPrivacyEntriesOpenTheirPages() {
        click(settings().findPreference("DISPLAYED.LICENSE"));
        WebViewDialogFragment licence = (WebViewDialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("help");
        WebView page = webView(licence.getDialog().getWindow().getDecorView());
        assertEquals("file:///android_asset/helps/license.html", shadowOf(page).getLastLoadedUrl());

        click(settings().findPreference("DISPLAYED.PRIVACY_POLICY"));
        assertEquals(mActivity.getString(R.string.app_privacy_url),
                shadowOf(mActivity).getNextStartedActivity().getDataString());
    }

    @Test
    public void saveRejectsEmptyFieldsAndUrlWithoutScheme() {
        click(settings().findPreference("DISPLAYED.CONFIGURE_LMS"));

        fillAndSave("", "", "", "");
        // With all fields empty, name and password both show the empty-field error, and focus goes
        // to the name field.
        assertEquals(mActivity.getString(R.string.edit_text_error_empty), field(R.id.edit_text_name).getError());
        assertEquals(mActivity.getString(R.string.edit_text_error_empty), field(R.id.edit_text_password).getError());
        assertTrue(field(R.id.edit_text_name).hasFocus());

        // A URL with the ftp scheme gets the invalid-URL error while the now-filled name loses its
        // error. The form stays and no account is saved.
        fillAndSave("LMS", "ftp://host", "user", "secret");
        assertNull(field(R.id.edit_text_name).getError());
        assertEquals(mActivity.getString(R.string.edit_text_error_invalid_url), field(R.id.edit_text_url).getError());

        assertFalse(SelneviaAccountManager.with(mActivity).exists());
        assertTrue(lmsFragmentShown());
    }

    @Test
    public void fullScreenSettingIsWhatThePlayerReads() {
        assertFalse(PrefUtils.isScormFullScreenEnabled(mActivity));
        // Toggling the entry writes the value PrefUtils reads through the application context, the
        // same setting SessionJobsTest sets before starting the player.
        click(settings().findPreference("DISPLAYED.FULL_SCREEN_SCRORM_PLAYER"));
        assertTrue(PrefUtils.isScormFullScreenEnabled(RuntimeEnvironment.getApplication()));
    }

    private SettingsFragment settings() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        SettingsFragment fragment = null;
        // Walks every attached fragment and keeps the last SettingsFragment; the assert fails the
        // test when there is none.
        for (Object f : mActivity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingsFragment) {
                fragment = (SettingsFragment) f;
            }
        }
        assertNotNull(fragment);
        return fragment;
    }

    private boolean lmsFragmentShown() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LmsConfigFragment;
    }

    /** Taps the row of the preference in the settings list, as a user would. */
    private void click(Preference preference) {
        ListView listView = settings().getListView();
        ListAdapter adapter = listView.getAdapter();
        // Matches by identity against the adapter's items; a preference with no row fails with its
        // key.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                View row = adapter.getView(i, null, listView);
                // The row's view comes from the adapter, so the list's item listener gets a real
                // view, position and id.
                listView.performItemClick(row, i, adapter.getItemId(i));
                // Running pending transactions and idling lets any fragment or dialog the click
                // opened be attached before returning.
                mActivity.getSupportFragmentManager().executePendingTransactions();
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No row for " + preference.getKey());
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // Depth-first search. The instanceof test in the loop condition means a view that isn't a
        // group loops zero times, and null comes back when no WebView lies below.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private EditText field(int id) {
        // Looked up in the whole activity, which finds the LMS form's fields while its fragment is
        // shown.
        return mActivity.findViewById(id);
    }

    private void fillAndSave(String name, String url, String login, String password) {
        // The form must already be showing; save is pressed only after all four fields are set.
        assertTrue(lmsFragmentShown());
        field(R.id.edit_text_name).setText(name);
        field(R.id.edit_text_url).setText(url);
        field(R.id.edit_text_login).setText(login);
        field(R.id.edit_text_password).setText(password);
        mActivity.findViewById(R.id.button_save).performClick();
        mActivity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private PeriodicSync onlyPeriodicSync(Account account) {
        List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(account, ScormContract.AUTHORITY);
        // Exactly one periodic sync must exist, so one left over from an earlier period would fail
        // here.
        assertEquals(1, syncs.size());
        return syncs.get(0);
    }
}
