package ru.selnevia.android.ui.screens.settings;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import ru.selnevia.android.R;
import ru.selnevia.android.ui.screens.settings.fragment.LmsConfigFragment;
import ru.selnevia.android.ui.screens.settings.fragment.SettingsFragment;
import ru.selnevia.android.ui.support.GoogleAnalyticsActivity;

/**
 * Hosts the settings list; the LMS form is shown over it on the back stack.
 */
public class SettingsActivity extends GoogleAnalyticsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The Up arrow enabled here is handled in onOptionsItemSelected; the bar comes from the
        // toolbar set just above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.title_settings);

        // After a restore the fragment manager has already put the fragments back.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new SettingsFragment())
                    .commit();
        }
    }

    /**
     * Shows the LMS form; LmsConfigFragment pops it from the back stack after save or delete.
     */
    public void openLmsFragment() {
        // replace with addToBackStack keeps the settings list restorable, so Back or a pop brings
        // it back in place of the form.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, new LmsConfigFragment())
                .addToBackStack(null)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up leaves the LMS form first, then goes to the parent activity.
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            } else {
                NavUtils.navigateUpFromSameTask(this);
            }
            // Returning true consumes Up, so the default handling does not run as well.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
