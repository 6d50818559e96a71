package ru.selnevia.android;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import ru.selnevia.android.service.CommandExecutorService;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The system's part in tests: delivering started service intents and waiting on the main looper.
 */
public final class TestSupport {

    /**
     * One service per application, as the system keeps it; a test with a new Application gets a
     * newly created service.
     */
    private static ServiceController<CommandExecutorService> sService;
    private static Application sServiceApp;

    private TestSupport() {
    }

    /**
     * Delivers every intent started for CommandExecutorService to the running service, as the
     * system would (one instance per application), then idles the main looper until the command
     * with that tag is no longer pending.
     */
    public static void runCommands(final Application app, final String requestTag) {
        deliverCommands(app);
        waitUntil(() -> !ScormApplication.getApplication(app).getServiceHelper().isPending(requestTag));
    }

    /** Delivers the started intents without waiting (a command then runs in the background). */
    public static void deliverCommands(Application app) {
        if (sServiceApp != app) {
            sService = Robolectric.buildService(CommandExecutorService.class).create();
            sServiceApp = app;
        }
        Intent intent;
        int startId = 0;
        // Drains every started intent; intents for other services are consumed and dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (CommandExecutorService.class.getName().equals(intent.getComponent().getClassName())) {
                onMainThread(intent);
                // Start ids count from 1 on each call.
                sService.withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    /**
     * A ResultReceiver made with a Handler gets its results on that Handler's thread; Robolectric
     * calls it on the sender's thread, so the receiver is wrapped to post back to the main looper.
     */
    private static void onMainThread(Intent intent) {
        final ResultReceiver receiver = intent.getParcelableExtra(CommandExecutorService.EXTRA_STATUS_RECEIVER);
        if (receiver == null) {
            return;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        // With a null Handler the wrapper runs on whatever thread sends, and it re-posts the
        // original send to the main looper.
        intent.putExtra(CommandExecutorService.EXTRA_STATUS_RECEIVER, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(final int resultCode, final Bundle resultData) {
                main.post(() -> receiver.send(resultCode, resultData));
            }
        });
    }

    /** Idles the main looper until the condition holds; fails after 20 seconds. */
    public static void waitUntil(Callable<Boolean> condition) {
        // The deadline is 20000 ms from now; the condition is checked again every 20 ms.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    // fail throws an AssertionError, which is an Error and not an Exception, so it
                    // passes through the catch below unchanged.
                    fail("condition not met in time");
                }
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
        } catch (Exception e) {
            // Checked exceptions from the condition, and interruption of the sleep, become test
            // failures.
            throw new AssertionError(e);
        }
        // One more pass so that work posted by the step that met the condition also runs before
        // the caller asserts.
        ShadowLooper.idleMainLooper();
    }
}
