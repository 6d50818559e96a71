package ru.selnevia.android.ui.support;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * A support-library Fragment that shows framework {@link android.preference} preferences in a
 * ListView. The framework creates preference screens only through hidden members of
 * PreferenceManager, which are reached by reflection; values go to the default SharedPreferences.
 */
public class PreferenceFragment extends Fragment {

    private PreferenceManager mPreferenceManager;
    private PreferenceScreen mPreferenceScreen;
    private ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Hidden: PreferenceManager(Activity activity, int firstRequestCode)
            Constructor<PreferenceManager> constructor = PreferenceManager.class
                    .getDeclaredConstructor(Activity.class, int.class);
            constructor.setAccessible(true);
            // The manager must exist before addPreferencesFromResource runs, so subclasses inflate
            // only after super.onCreate. 100 goes in as firstRequestCode.
            mPreferenceManager = constructor.newInstance(getActivity(), 100);
        } catch (Exception e) {
            // Without the hidden constructor the fragment cannot work at all, so creation fails
            // loudly rather than leaving a null manager.
            throw new IllegalStateException("Cannot create PreferenceManager", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mListView = new ListView(getActivity());
        // The list carries the framework list id, so lookups by android.R.id.list find it.
        mListView.setId(android.R.id.list);
        return mListView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Bound after onViewCreated, so header views that subclasses add there come first.
        // bind sets the adapter and the click handling, and attaches the preferences to the
        // activity (their dependencies are registered then).
        if (mPreferenceScreen != null) {
            // Only a screen inflated before this point is bound; one inflated later is not
            // attached to the list.
            mPreferenceScreen.bind(mListView);
        }
    }

    @Override
    public void onDestroyView() {
        // getListView returns null from here until the next onCreateView.
        mListView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Hidden: dismisses the dialogs that preferences still show.
            Method method = PreferenceManager.class.getDeclaredMethod("dispatchActivityDestroy");
            method.setAccessible(true);
            // Any reflection failure is swallowed, so destruction never throws from here.
            method.invoke(mPreferenceManager);
        } catch (Exception ignored) {
            // Nothing to dismiss then.
        }
    }

    public void addPreferencesFromResource(int preferencesResId) {
        try {
            // Hidden: inflateFromResource(Context, int, PreferenceScreen rootPreferences)
            Method method = PreferenceManager.class.getDeclaredMethod("inflateFromResource",
                    Context.class, int.class, PreferenceScreen.class);
            method.setAccessible(true);
            // The current screen goes in as rootPreferences. The first call passes null and gets a
            // new screen; later calls pass the existing screen.
            mPreferenceScreen = (PreferenceScreen) method.invoke(mPreferenceManager,
                    getActivity(), preferencesResId, mPreferenceScreen);
            // Hidden: setPreferences(PreferenceScreen); preferences find their dependencies
            // through the manager's screen.
            method = PreferenceManager.class.getDeclaredMethod("setPreferences", PreferenceScreen.class);
            method.setAccessible(true);
            // Without this step, preferences that depend on another key cannot find it.
            method.invoke(mPreferenceManager, mPreferenceScreen);
        } catch (Exception e) {
            // Also thrown when called before onCreate, because the manager is still null then.
            throw new IllegalStateException("Cannot inflate preferences", e);
        }
    }

    /**
     * Null until addPreferencesFromResource has succeeded.
     */
    public PreferenceScreen getPreferenceScreen() {
        return mPreferenceScreen;
    }

    /**
     * Null while no screen is inflated or the key is unknown.
     */
    @Nullable
    public Preference findPreference(CharSequence key) {
        return mPreferenceScreen == null ? null : mPreferenceScreen.findPreference(key);
    }

    /**
     * Null outside the view's lifetime, before onCreateView and after onDestroyView.
     */
    public ListView getListView() {
        return mListView;
    }
}
