/*
 * Adds OK and Cancel buttons to MessageDialog, reusing its stored title, message and builder. Both
 * buttons and a cancel lead to sendResult, which calls the target fragment's onActivityResult
 * directly. The caller must set a target fragment before showing the dialog; without one, the
 * answer is dropped.
 */
package ru.selnevia.android.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;

import ru.selnevia.android.R;

/**
 * Asks to confirm an action. The answer goes to the target fragment's onActivityResult with the
 * target request code: RESULT_OK for OK, RESULT_CANCELED for Cancel or a cancelled dialog.
 */
public class ConfirmationDialog extends MessageDialog {

    public static ConfirmationDialog getInstance(@StringRes int titleRes, @StringRes int messageRes) {
        // The title and message ids live in the arguments, so they are still there after the
        // fragment is recreated.
        return withText(new ConfirmationDialog(), titleRes, messageRes);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return builder()
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendResult(Activity.RESULT_OK);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendResult(Activity.RESULT_CANCELED);
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reached for Back or a tap outside the dialog. Button presses dismiss rather than cancel,
        // so each answer sends exactly one result.
        super.onCancel(dialog);
        sendResult(Activity.RESULT_CANCELED);
    }

    private void sendResult(int resultCode) {
        // No intent data is sent, only the target request code and the result code.
        Fragment target = getTargetFragment();
        if (target != null) {
            target.onActivityResult(getTargetRequestCode(), resultCode, null);
        }
    }
}
