package ru.selnevia.android.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;

import ru.selnevia.android.R;

/**
 * Opens web pages in a Custom Tab, or in the browser when Custom Tabs are switched off.
 */
public final class ChromeCustomTabsUtils {

    private ChromeCustomTabsUtils() {
        // Private constructor
    }

    public static void open(Activity activity, String url) {
        Uri uri = Uri.parse(url);
        // With Custom Tabs off, a plain ACTION_VIEW intent goes to whatever app handles the link.
        if (ApiUtils.USE_CHROME_CUSTOM_TABS) {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                    .setToolbarColor(ContextCompat.getColor(activity, R.color.main))
                    .build();
            customTabsIntent.launchUrl(activity, uri);
        } else {
            // startActivity throws ActivityNotFoundException when no app handles the URI; it is
            // not caught here.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }
}
