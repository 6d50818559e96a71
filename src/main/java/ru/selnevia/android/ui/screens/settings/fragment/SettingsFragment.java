/*
 * Shows the settings built from an XML preference resource, topped by a clickable header with the
 * version name and an animated logo. The LMS account, license and privacy policy entries get click
 * handlers, and the LMS entry's title and the auto-update entry's enabled state depend on whether
 * an account exists. On attach and on every resume, the stored auto-update value is overwritten
 * with the account's auto-sync state. Between attach and detach the fragment listens to the shared
 * preferences, refreshing summaries and calling updateSyncStatus when an auto-update key changes.
 */
package ru.selnevia.android.ui.screens.settings.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ru.selnevia.android.BuildConfig;
import ru.selnevia.android.R;
import ru.selnevia.android.sync.SelneviaAccountManager;
import ru.selnevia.android.ui.dialog.WebViewDialogFragment;
import ru.selnevia.android.ui.screens.settings.SettingsActivity;
import ru.selnevia.android.ui.support.PreferenceFragment;
import ru.selnevia.android.ui.widget.pathtracing.PathTracingView;
import ru.selnevia.android.util.ChromeCustomTabsUtils;
import ru.selnevia.android.util.PrefUtils;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private Preference mLmsConfigPreference;
    private Preference mAutoUpdatePreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LayoutInflater layoutInflater = getLayoutInflater(savedInstanceState);

        // The list view is passed only for layout params and the view is not attached, because
        // addHeaderView places it as a list row above the preferences.
        View header = layoutInflater.inflate(R.layout.layout_setting_header, getListView(), false);
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChromeCustomTabsUtils.open(getActivity(), getString(R.string.app_url));
            }
        });

        getListView().addHeaderView(header);

        // Устанавливаем текущую версию приложения
        TextView textViewVersion = (TextView) header.findViewById(R.id.text_view_version);
        textViewVersion.setText(getString(R.string.text_view_version, BuildConfig.VERSION_NAME));

        // Анимируем логотип приложения
        PathTracingView pathTracingView = (PathTracingView) header.findViewById(R.id.path_tracing_view);
        pathTracingView.setSvgResource(R.raw.graduation_hat_trace);

        // These string keys must match those in the preferences resource, since a key it lacks
        // leaves the field null and the next line would throw.
        mLmsConfigPreference = findPreference("DISPLAYED.CONFIGURE_LMS");
        mAutoUpdatePreference = findPreference("DISPLAYED.AUTO_UPDATE_COURSES_LIST");
        mLmsConfigPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opening the LMS form is handed to SettingsActivity; in any other host activity
                // the click is still consumed but does nothing.
                if (getActivity() instanceof SettingsActivity) {
                    ((SettingsActivity) getActivity()).openLmsFragment();
                }
                return true;
            }
        });

        Preference licensePref = getPreferenceScreen().findPreference("DISPLAYED.LICENSE");
        licensePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showLicenseDialog();
                return true;
            }
        });


        Preference privacyPref = getPreferenceScreen().findPreference("DISPLAYED.PRIVACY_POLICY");
        privacyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ChromeCustomTabsUtils.open(getActivity(), getString(R.string.app_privacy_url));
                return true;
            }
        });


        // Without an account, the entry reads as adding one and auto-update cannot be toggled;
        // this is decided once per view creation.
        if (SelneviaAccountManager.with(getActivity()).exists()) {
            mLmsConfigPreference.setTitle(R.string.preference_lms_config);
            mAutoUpdatePreference.setEnabled(true);
        } else {
            mLmsConfigPreference.setTitle(R.string.preference_lms_add);
            mAutoUpdatePreference.setEnabled(false);
        }
    }

    private void showLicenseDialog() {

        WebViewDialogFragment webViewDialogFragment = WebViewDialogFragment
                .getInstance("helps/license");

        webViewDialogFragment.show(getFragmentManager(), "help");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rewrites the auto-update value from the account's sync state each time the screen
        // returns, before the summaries are refreshed.
        updateSyncPreferenceByStatus();

        // Walks the top-level preferences and the direct children of each group; preferences
        // nested two groups deep are not refreshed here.
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            Preference preference = getPreferenceScreen().getPreference(i);
            if (preference instanceof PreferenceGroup) {
                PreferenceGroup preferenceGroup = (PreferenceGroup) preference;
                for (int j = 0; j < preferenceGroup.getPreferenceCount(); j++) {
                    updatePreference(preferenceGroup.getPreference(j));
                }
            } else {
                updatePreference(preference);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The stored value is synced before the listener is registered, so this write does not
        // reach onSharedPreferenceChanged, while the write in onResume can, because the listener
        // is active by then.
        updateSyncPreferenceByStatus();
        PrefUtils.getPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Устанавливает значение настройки автообновления по статусу автосинхронизации аккаунта
     */
    private void updateSyncPreferenceByStatus() {
        Context context = getActivity();
        boolean isSyncable = SelneviaAccountManager.with(context).isAutoSyncable();
        PrefUtils.setAutoUpdateEnabled(context, isSyncable);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        PrefUtils.getPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // findPreference returns null for a key not on this screen, and updatePreference then does
        // nothing because null matches no instanceof check.
        updatePreference(findPreference(key));

        switch (key) {
            // Only the two auto-update keys affect account sync; other keys just get their summary
            // refreshed above.
            case "DISPLAYED.AUTO_UPDATE_COURSES_LIST":
            case "DISPLAYED.AUTO_UPDATE_PERIOD":
                SelneviaAccountManager.with(getActivity()).updateSyncStatus();
                break;
            default:
                break;
        }
    }

    /**
     * Shows the current value as the summary for list and text preferences, and the stored state
     * on check boxes (the value can change while this screen is paused).
     */
    private void updatePreference(Preference preference) {
        // getEntry gives the label for the stored value rather than the raw value, and is null
        // when the value matches no entry.
        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;
            preference.setSummary(listPref.getEntry());
        }

        if (preference instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) preference;
            preference.setSummary(editTextPref.getText());
        }

        // A missing key reads as false, so a check box with no stored value shows unchecked.
        if (preference instanceof CheckBoxPreference) {
            ((CheckBoxPreference) preference).setChecked(preference.getSharedPreferences()
                    .getBoolean(preference.getKey(), false));
        }
    }
}
