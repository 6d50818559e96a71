package ru.selnevia.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.selnevia.android.util.LogUtils;

/**
 * This service receives requests to run commands that should execute asynchronously on a separate thread.
 * When it is finished, the result callback is received on the provided {@link ResultReceiver} object.
 * <br/>
 * <li>To create a new asynchronous command and run the service, see {@link BaseServiceCommand}</li>
 */
public class CommandExecutorService extends Service {
    private static final String TAG = LogUtils.makeLogTag("CommandExecutorService");

    public static final String ACTION_BASE = "ru.selnevia.android" + ".action";
    public static final String ACTION_EXECUTE_COMMAND = ACTION_BASE + ".ACTION_EXECUTE_COMMAND";
    public static final String ACTION_CANCEL_COMMAND = ACTION_BASE + ".ACTION_CANCEL_COMMAND";

    public static final String EXTRA_REQUEST_TAG = ACTION_BASE + ".EXTRA_REQUEST_TAG";
    public static final String EXTRA_STATUS_RECEIVER = ACTION_BASE + ".STATUS_RECEIVER";
    public static final String EXTRA_COMMAND_CLASS_NAME = ACTION_BASE + ".EXTRA_COMMAND_CLASS_NAME";
    public static final String EXTRA_COMMAND_ARGS = ACTION_BASE + ".EXTRA_COMMAND_ARGS";

    /**
     * NUM_THREADS is a compile-time constant, so it is already 4 here even though it is declared
     * below.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(NUM_THREADS);
    /**
     * Keyed by request tag; a second command with the same tag replaces the earlier entry.
     */
    private final HashMap<String, RunningCommand> runningCommands = new HashMap<>(NUM_THREADS);

    private static final int NUM_THREADS = 4;

    /** The id of the latest start request, guarded by runningCommands. */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Interrupts running commands; those that ignore interrupts and the cancelled flag may
        // keep running.
        executor.shutdownNow();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent is dereferenced without a check, so a null intent would throw here.
        if (ACTION_EXECUTE_COMMAND.equals(intent.getAction())) {
            RunningCommand runningCommand = new RunningCommand(intent);
            synchronized (runningCommands) {
                // Registered before submit so that shutdown on a fast-finishing command finds and
                // removes the entry.
                runningCommands.put(getCommandTag(intent), runningCommand);
                lastStartId = startId;
            }
            executor.submit(runningCommand);
        }
        if (ACTION_CANCEL_COMMAND.equals(intent.getAction())) {
            RunningCommand runningCommand;
            synchronized (runningCommands) {
                runningCommand = runningCommands.get(getCommandTag(intent));
                lastStartId = startId;
            }
            if (runningCommand != null) {
                runningCommand.cancel();
            }
        }
        // Commands are not redelivered if the process is killed; callers must start them again.
        return START_NOT_STICKY;
    }

    private ResultReceiver getReceiver(Intent intent) {
        return intent.getParcelableExtra(EXTRA_STATUS_RECEIVER);
    }

    /**
     * Builds the command by reflection; the class needs a public constructor taking a single
     * Bundle. Returns null on lookup or construction failure, which makes cancel and run throw a
     * NullPointerException.
     */
    private BaseServiceCommand getCommandObject(Intent intent) {
        BaseServiceCommand command = null;
        try {
            Class<?> clazz = Class.forName(intent.getStringExtra(EXTRA_COMMAND_CLASS_NAME));
            Constructor<?> ctor = clazz.getConstructor(Bundle.class);
            command = (BaseServiceCommand) ctor.newInstance(getCommandArguments(intent));
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
            LogUtils.LOGE(TAG, "Command not found in intent: " + intent, e, true);
        }
        return command;
    }

    private String getCommandTag(Intent intent) {
        return intent.getStringExtra(EXTRA_REQUEST_TAG);
    }

    private Bundle getCommandArguments(Intent intent) {
        return intent.getParcelableExtra(EXTRA_COMMAND_ARGS);
    }

    /**
     * This is just a wrapper for the {@link ExecutorService} we submit to that keeps the original {@link Intent}
     * and the command created from it, and removes itself from the running commands when finished.
     */
    private class RunningCommand implements Runnable {
        private Intent intent;
        private BaseServiceCommand command;


        public RunningCommand(Intent intent) {
            this.intent = intent;
            this.command = getCommandObject(intent);
        }

        public void cancel() {
            command.cancel();
        }

        @Override
        public void run() {
            // Lowers the pool thread priority so commands compete less with the UI thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            command.execute(getApplicationContext(), getReceiver(intent));

            // Not reached if execute throws; execute catches Exception but not Error.
            shutdown();
        }

        private void shutdown() {
            synchronized (runningCommands) {
                runningCommands.remove(getCommandTag(intent));
                // if all commands are executed
                if (runningCommands.size() == 0) {
                    // Stops the service once the last tracked command finishes, unless a newer
                    // start request has arrived; commands that later arrive start it again.
                    stopSelf(lastStartId);
                }
            }
        }
    }
}
