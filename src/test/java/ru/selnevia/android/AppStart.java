package ru.selnevia.android;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import ru.selnevia.android.ui.screens.main.MainActivity;

/**
 * The app's start under Robolectric: does the launcher's part (the application from the manifest,
 * MainActivity launched) and prints what the main screen shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Runs the work posted during setup (fragment transactions, pager set-up) before any view
        // is read.
        ShadowLooper.idleMainLooper();
        System.out.println("Title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        // The tab strip's first child holds one TextView per tab; any other child type here fails
        // the cast below.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            System.out.println("Tab: " + ((TextView) tabs.getChildAt(i)).getText());
        }
        ViewPager pager = activity.findViewById(R.id.pager);
        System.out.println("Page " + pager.getCurrentItem() + " shows:");
        // instantiateItem only queues the page's fragment transaction; finishUpdate commits it,
        // and without that page.getView() is null.
        Fragment page = (Fragment) ((FragmentPagerAdapter) pager.getAdapter())
                .instantiateItem(pager, pager.getCurrentItem());
        pager.getAdapter().finishUpdate(pager);
        // The list's loader queries in the background: its rows or its empty view show once it is done.
        ViewSwitcher switcher = page.getView().findViewById(R.id.view_switcher);
        RecyclerView list = page.getView().findViewById(R.id.recycler_view);
        // Displayed child 1 is the empty view, so either outcome ends the wait; neither one fails
        // after 20 seconds.
        TestSupport.waitUntil(() -> switcher.getDisplayedChild() == 1 || list.getChildCount() > 0);
        printShownTexts(page.getView());
    }

    private static void printShownTexts(View view) {
        // isShown skips views hidden by themselves or by a parent, such as the switcher's child
        // that is not displayed.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printShownTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
