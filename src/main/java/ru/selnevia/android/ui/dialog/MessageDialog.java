/*
 * A DialogFragment that keeps its title and message string ids in its arguments and builds an
 * alert dialog from them with a plain OK button. Subclasses such as ConfirmationDialog create
 * themselves through withText and extend builder() with their own buttons.
 */
package ru.selnevia.android.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * A title, a message and an OK button.
 */
public class MessageDialog extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";

    public static MessageDialog getInstance(@StringRes int titleRes, @StringRes int messageRes) {
        return withText(new MessageDialog(), titleRes, messageRes);
    }

    /**
     * Generic so a subclass factory gets its own type back. It must run before the dialog is
     * shown, because builder() reads these arguments.
     */
    static <T extends MessageDialog> T withText(T dialog, @StringRes int titleRes, @StringRes int messageRes) {
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, titleRes);
        args.putInt(ARG_MESSAGE, messageRes);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null listener means OK only dismisses the dialog.
        return builder().setPositiveButton(android.R.string.ok, null).create();
    }

    /** A builder holding the title and the message. */
    protected AlertDialog.Builder builder() {
        // Uses the activity as context; the ids are resolved by AlertDialog.Builder.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getInt(ARG_TITLE))
                .setMessage(getArguments().getInt(ARG_MESSAGE));
    }
}
