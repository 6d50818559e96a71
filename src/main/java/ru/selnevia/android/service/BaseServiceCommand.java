package ru.selnevia.android.service;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import ru.selnevia.android.util.LogUtils;

/**
 * Base class for asynchronous commands that execute inside the {@link CommandExecutorService}.
 * <p>
 * Each command should override the {@link #doExecute(Context, ResultReceiver)} method, and is run on a
 * background thread of the executor service.
 * <p>
 * If the command supports canceling at arbitrary times, it should check the {@link #cancelled} flag periodically to
 * determine if it should stop early.
 */
public abstract class BaseServiceCommand {
    private static final String TAG = LogUtils.makeLogTag("BaseServiceCommand");

    /**
     * Result codes passed to ResultReceiver.send; listeners compare against these, so the values
     * must stay distinct and stable.
     */
    public static final int RESPONSE_SUCCESS = 0;
    public static final int RESPONSE_FAILURE = 1;
    public static final int RESPONSE_PROGRESS = 2;

    /**
     * Key for the int progress value in the Bundle sent with RESPONSE_PROGRESS.
     */
    public static String EXTRA_PROGRESS = CommandExecutorService.ACTION_BASE + ".EXTRA_PROGRESS";


    /**
     * Request tags double as keys for pending and running commands, so each tag allows one
     * instance at a time.
     */
    public interface Tags {
        String EXTRACT_SCORM = "extract_scorm";
        String DOWNLOAD_SCORM = "download_scorm";
        String SEND_COURSE_RESULTS = "send_course_results";
        String SCAN_STORAGE = "scan_storage";
    }

    /**
     * When {@link CommandExecutorService#ACTION_CANCEL_COMMAND} intent is received for this command, this
     * value is set to true by the executor service.
     * <p>
     * Commands that are long-running may choose to check this variable periodically for the
     * cancellation flag and return prematurely.
     */
    protected volatile boolean cancelled = false;

    /**
     * Set on each execute call so the notify helpers can reach the receiver without a parameter.
     */
    private ResultReceiver mCallback;

    /**
     * Creates a command with the given input arguments.
     *
     * @param inputArguments set of input arguments to execute the command.
     */
    public BaseServiceCommand(Bundle inputArguments) {
        // Assertions are usually disabled on Android, so a null argument bundle is not reliably
        // rejected here.
        assert (inputArguments != null);
    }

    /**
     * Template method for actually executing this command.
     *
     * @param context A context that is valid for the lifetime of this method. Implementors should avoid passing the
     *                context outside of this method, e.g. by storing it in a member variable.
     * @param callback where to send command execution progress via {@link ResultReceiver#send(int, android.os.Bundle)},
     *                 commands should use {@link #RESPONSE_SUCCESS} or {@link #RESPONSE_FAILURE} response codes.
     */
    protected abstract void doExecute(Context context, ResultReceiver callback);

    /**
     * Executes the command and ensures that any unhandled exceptions thrown call {@link #notifyFailure(android.os.Bundle)}.
     */
    public final void execute(Context context, ResultReceiver callback) {
        // Stored before doExecute runs so that notifySuccess, notifyFailure and sendProgress made
        // during it reach this receiver.
        this.mCallback = callback;
        try {
            doExecute(context, callback);
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "Unhandled exception in command!", e);
            // Failure is reported with a null Bundle, so receivers must accept null result data.
            notifyFailure(null);
        }
    }

    /**
     * This method should be called in implementation of {@link #doExecute(Context, ResultReceiver)}
     * to send success result info to result receiver
     */
    protected void notifySuccess(Bundle resultData) {
        sendUpdate(RESPONSE_SUCCESS, resultData);
    }

    /**
     * Called with null by execute when doExecute throws; subclasses may pass their own failure
     * details.
     */
    protected void notifyFailure(Bundle resultData) {
        sendUpdate(RESPONSE_FAILURE, resultData);
    }

    /**
     * This method should be called in implementation of {@link #doExecute(Context, ResultReceiver)}
     * to send progress info to result receiver
     *
     * @param progress progress of command processing
     */
    protected void sendProgress(int progress) {
        Bundle progressData = new Bundle();
        progressData.putInt(EXTRA_PROGRESS, progress);
        sendUpdate(RESPONSE_PROGRESS, progressData);
    }

    private void sendUpdate(int resultCode, Bundle resultData) {
        // With no receiver in the intent, updates are dropped silently rather than throwing.
        if (mCallback != null)
            mCallback.send(resultCode, resultData);
    }

    /**
     * When cancel is invoked on a command, this flag will be set to true and the value can be queried to see if the
     * command should be cancelled. Canceling commands is not a requirement.
     */
    public synchronized void cancel() {
        // Only sets the flag; a command that never checks cancelled runs to completion.
        this.cancelled = true;
    }
}
