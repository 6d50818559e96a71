/*
 * Checks that MainActivity starts with three tabs whose texts are the upper-cased section titles,
 * in active sessions, archive, all courses order.
 */
package ru.selnevia.android.ui.screens.main;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.selnevia.android.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithThreeTabsTitledFromTheStrings() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The first child of the sliding tabs view holds one view per tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        assertEquals(3, tabs.getChildCount());
        int[] titles = {R.string.title_section_active_sessions, R.string.title_section_sessions_archive,
                R.string.title_section_all_courses};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(activity.getString(titles[i]).toUpperCase(),
                    ((TextView) tabs.getChildAt(i)).getText().toString());
        }
    }
}
