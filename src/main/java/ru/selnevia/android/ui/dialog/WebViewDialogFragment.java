/*
 * Shows one bundled HTML page in a WebView inside an alert dialog with an OK button. The page path
 * is stored in the fragment's arguments and turned into a file URL when the dialog is built.
 */
package ru.selnevia.android.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;

/**
 * Shows a page shipped in the assets, named by its path without the ".html" extension
 * (e.g. "helps/help_act" shows assets/helps/help_act.html).
 */
public class WebViewDialogFragment extends DialogFragment {

    private static final String ARG_PATH = "path";

    /**
     * Stored in arguments rather than a field so the path is still there when the system recreates
     * the fragment.
     */
    public static WebViewDialogFragment getInstance(String path) {
        Bundle args = new Bundle();
        args.putString(ARG_PATH, path);
        WebViewDialogFragment dialog = new WebViewDialogFragment();
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        // The path is added to the URL as given, with no escaping, so it must name an existing
        // asset without its extension.
        webView.loadUrl("file:///android_asset/" + getArguments().getString(ARG_PATH) + ".html");
        return new AlertDialog.Builder(getActivity())
                .setView(webView)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
