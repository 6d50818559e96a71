/*
 * Starts commands in CommandExecutorService and passes their results on to the registered
 * listeners. Each public action packs its arguments into a Bundle. action then builds an execute
 * intent carrying the command class name, the arguments, a fixed tag for that command type and a
 * ResultReceiver, and runRequest starts the service unless that tag is already pending. The
 * pendingRequests map is shared by runRequest, cancelCommand and the receiver. A tag stays in it
 * through progress updates and leaves on success, failure or cancel, so each tag has at most one
 * pending request and results that arrive after a cancel are dropped.
 */
package ru.selnevia.android.service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import ru.selnevia.android.api.SendCourseResultsCommand;
import ru.selnevia.android.scorm.storage.DownloadScormFileCommand;
import ru.selnevia.android.scorm.storage.ExtractScormFileCommand;
import ru.selnevia.android.scorm.storage.ScanStorageCommand;

public class ExecutorServiceHelper {

    private Application application;

    /**
     * Listeners are called in registration order, on the thread whose Looper backs the Handler
     * created in createIntent.
     */
    private ArrayList<ServiceCallbackListener> currentListeners = new ArrayList<>();

    private AtomicInteger idCounter = new AtomicInteger();

    /**
     * Maps each pending request tag to the intent that started it; that intent is handed back to
     * listeners as callbackIntent.
     */
    private HashMap<String, Intent> pendingRequests = new HashMap<>();

    public ExecutorServiceHelper(Application application) {
        this.application = application;
    }

    public void addListener(ServiceCallbackListener listener) {
        currentListeners.add(listener);
    }

    public void removeListener(ServiceCallbackListener listener) {
        currentListeners.remove(listener);
    }

    /**
     * Starts the given command in {@link CommandExecutorService} under the given tag. Results are delivered to
     * all registered {@link ru.selnevia.android.service.ServiceCallbackListener}s.
     *
     * @return false if a command with the same tag is already pending
     */
    private boolean action(Class<? extends BaseServiceCommand> commandClass, Bundle inputArguments, String requestTag) {
        Intent serviceIntent = createIntent(application, commandClass, inputArguments, requestTag);
        return runRequest(requestTag, serviceIntent);
    }

    public boolean scanStorageAction(Bundle inputArguments) {
        return action(ScanStorageCommand.class, inputArguments, BaseServiceCommand.Tags.SCAN_STORAGE);
    }

    public boolean extractScormFile(long scormDatabaseId) {
        Bundle inputArguments = new Bundle();
        inputArguments.putLong(ExtractScormFileCommand.EXTRA_SCORM_DATABASE_ID, scormDatabaseId);
        return action(ExtractScormFileCommand.class, inputArguments, BaseServiceCommand.Tags.EXTRACT_SCORM);
    }

    public boolean downloadScormFile(long scormDatabaseId) {
        Bundle inputArguments = new Bundle();
        inputArguments.putLong(DownloadScormFileCommand.EXTRA_SCORM_DATABASE_ID, scormDatabaseId);
        return action(DownloadScormFileCommand.class, inputArguments, BaseServiceCommand.Tags.DOWNLOAD_SCORM);
    }

    public boolean sendCourseResults(long runningCourseId) {
        Bundle inputArguments = new Bundle();
        inputArguments.putLong(SendCourseResultsCommand.EXTRA_RUNNING_COURSE_ID, runningCourseId);
        return action(SendCourseResultsCommand.class, inputArguments, BaseServiceCommand.Tags.SEND_COURSE_RESULTS);
    }

    public void cancelCommand(String requestTag) {
        Intent i = new Intent(application, CommandExecutorService.class);
        i.setAction(CommandExecutorService.ACTION_CANCEL_COMMAND);
        i.putExtra(CommandExecutorService.EXTRA_REQUEST_TAG, requestTag);
        application.startService(i);
        // Removing the tag at once means any later result from the cancelled command finds it not
        // pending and is dropped, and a new request with the same tag can start immediately.
        pendingRequests.remove(requestTag);
    }

    public boolean isPending(String requestTag) {
        return pendingRequests.get(requestTag) != null;
    }

    // ======== INTERNALS ========

    private boolean check(Intent intent, Class<? extends BaseServiceCommand> cls) {
        String commandClassName = intent.getStringExtra(CommandExecutorService.EXTRA_COMMAND_CLASS_NAME);
        // Returns false when the intent has no class name extra; otherwise it compares against the
        // fully qualified class name.
        return (commandClassName != null) && commandClassName.equals(cls.getName());
    }

    private int createId() {
        return idCounter.getAndIncrement();
    }

    private boolean runRequest(String requestTag, Intent serviceIntent) {
        // limit requests with same tags to single instance
        if (pendingRequests.containsKey(requestTag)) {
            // For example, a second downloadScormFile call while the first download is still
            // pending returns false here, whatever its database id, because every download shares
            // the DOWNLOAD_SCORM tag.
            return false;
        }

        pendingRequests.put(requestTag, serviceIntent);

        application.startService(serviceIntent);
        return true;
    }

    private Intent createIntent(Context context, Class<? extends BaseServiceCommand> commandClass, Bundle inputArguments, final String requestTag) {
        Intent serviceIntent = new Intent(context, CommandExecutorService.class);
        serviceIntent.setAction(CommandExecutorService.ACTION_EXECUTE_COMMAND);
        serviceIntent.putExtra(CommandExecutorService.EXTRA_COMMAND_CLASS_NAME, commandClass.getName());
        serviceIntent.putExtra(CommandExecutorService.EXTRA_COMMAND_ARGS, inputArguments);
        serviceIntent.putExtra(CommandExecutorService.EXTRA_REQUEST_TAG, requestTag);
        // new Handler() binds to the calling thread's Looper, so results are posted back to that
        // thread; the caller therefore needs a Looper thread, such as the main thread.
        serviceIntent.putExtra(CommandExecutorService.EXTRA_STATUS_RECEIVER, new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                Intent originalIntent = pendingRequests.get(requestTag);
                // Drops results for tags that are no longer pending, for example after
                // cancelCommand.
                if (!isPending(requestTag)) {
                    return;
                }

                // Progress keeps the request pending so further updates and the final result still
                // get through. Success or failure ends it, and removal happens before listeners
                // run, so they see isPending false and may submit the same tag again.
                if (resultCode != BaseServiceCommand.RESPONSE_PROGRESS)
                    pendingRequests.remove(requestTag);

                for (ServiceCallbackListener listener : currentListeners) {
                    if (listener != null) {
                        listener.onServiceCallback(requestTag, originalIntent, resultCode, resultData);
                    }
                }
            }

        });
        return serviceIntent;
    }
}
