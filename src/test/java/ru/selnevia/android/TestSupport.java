package ru.selnevia.android;

import android.app.Application;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import ru.selnevia.android.service.CommandExecutorService;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The system's part in tests: delivering started service intents and waiting on the main looper.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Delivers every intent started for CommandExecutorService to a service built with it, as the
     * system would, then idles the main looper until the command with that tag is no longer pending.
     */
    public static void runCommands(final Application app, final String requestTag) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (CommandExecutorService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(CommandExecutorService.class, intent).create().startCommand(0, 1);
            }
        }
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ScormApplication.getApplication(app).getServiceHelper().isPending(requestTag);
            }
        });
    }

    /** Idles the main looper until the condition holds; fails after 20 seconds. */
    public static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("condition not met in time");
                }
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
    }
}
