/*
 * Keeps one process-wide holder of the opened course package: its extracted directory, the
 * RunningCourse and the parsed Manifest, filled from the result Bundle of ExtractScormFileCommand,
 * plus the Lesson chosen afterwards. Callers first call createInstance, then setLesson, then read
 * through getInstance; dispose drops the holder so getInstance returns null again. Creation,
 * disposal and hasInstance share one lock, while getInstance, the getters and setLesson do not
 * take it.
 */
package ru.selnevia.android.scorm;

import android.os.Bundle;
import android.support.annotation.NonNull;

import java.io.File;

import ru.selnevia.android.model.scorm.Manifest;
import ru.selnevia.android.model.sqlite.Lesson;
import ru.selnevia.android.model.sqlite.RunningCourse;
import ru.selnevia.android.scorm.storage.ExtractScormFileCommand;
import ru.selnevia.android.util.LogUtils;

/**
 * Singleton holding the data of the currently opened Scorm
 * (as produced by {@link ru.selnevia.android.scorm.storage.ExtractScormFileCommand}).
 * It is recommended to use this singleton directly instead of passing data between Activity and Fragments
 */
public final class OpenedScorm {

    private static final String TAG = LogUtils.makeLogTag("OpenedScorm");
    /**
     * Null until the first createInstance and again after dispose.
     */
    private static OpenedScorm sInstance;
    private static final Object sInstanceLock = new Object();

    private File mExtractedDirectory;
    private RunningCourse mCourse;
    private Manifest mManifest;
    private Lesson mLesson;

    /**
     * Returns the field without taking the lock, so callers that cannot be sure a course is open
     * should check hasInstance or test for null first.
     */
    public static OpenedScorm getInstance() {
        return sInstance;
    }

    /**
     * Each of the three extras is read by its ExtractScormFileCommand key; a missing extra arrives
     * as null and makes the overload below throw IllegalArgumentException.
     */
    public static void createInstance(Bundle extractScormResult) {
        createInstance(
                (File)extractScormResult.getSerializable(ExtractScormFileCommand.EXTRA_EXTRACTED_SCORM_DIRECTORY),
                (RunningCourse)extractScormResult.getSerializable(ExtractScormFileCommand.EXTRA_SCORM_FULL_MODEL),
                (Manifest)extractScormResult.getSerializable(ExtractScormFileCommand.EXTRA_SCORM_MANIFEST)
        );
    }

    /**
     * Invoke this method if you need to reopen same scorm
     */
    private static void createInstance(final File extractedDirectory, final RunningCourse runningCourse,
                                       final Manifest manifest) {
        synchronized (sInstanceLock) {
            // All three arguments are checked before the instance is touched, so a rejected call
            // leaves any existing holder unchanged.
            if (extractedDirectory == null) {
                throw new IllegalArgumentException("Cannot set null to mExtractedDirectory");
            }
            if (runningCourse == null) {
                throw new IllegalArgumentException("Cannot set null to mCourse");
            }
            if (manifest == null) {
                throw new IllegalArgumentException("Cannot set null to mManifest");
            }
            // An existing instance is reused rather than replaced, so a Lesson set earlier
            // survives a reopen until setLesson is called again.
            if (sInstance == null) {
                LogUtils.LOGD(TAG, "Creating a new sInstance");
                sInstance = new OpenedScorm();
            }
            sInstance.mExtractedDirectory = extractedDirectory;
            sInstance.mCourse = runningCourse;
            sInstance.mManifest = manifest;
        }
    }

    public static void dispose() {
        synchronized (sInstanceLock) {
            if (sInstance != null) {
                LogUtils.LOGD(TAG, "Disposing sInstance = " + sInstance);
                sInstance = null;
            }
        }
    }

    public static boolean hasInstance() {
        synchronized (sInstanceLock){
                return sInstance != null;
        }
    }

    private OpenedScorm() {
        // prevent from calling OpenedScorm constructor externally
    }

    /**
     * The getters throw IllegalStateException instead of returning null; mLesson stays null after
     * createInstance until setLesson runs.
     */
    @NonNull
    public Lesson getLesson() {
        if (mLesson == null) {
            throw new IllegalStateException("getLesson - cannot return null as Lesson");
        }
        return mLesson;
    }

    @NonNull
    public RunningCourse getCourse() {
        if (mCourse == null) {
            throw new IllegalStateException("getCourse - cannot return null as RunningCourse");
        }
        return mCourse;
    }

    @NonNull
    public File getExtractedDirectory() {
        if (mExtractedDirectory == null) {
            throw new IllegalStateException("getExtractedDirectory " +
                    " - cannot return null as File");
        }
        return mExtractedDirectory;
    }

    @NonNull
    public Manifest getManifest() {
        if (mManifest == null) {
            throw new IllegalStateException("getManifest " +
                    " - cannot return null as Manifest");
        }
        return mManifest;
    }

    /**
     * Null is refused here, so once a lesson has been set getLesson no longer throws.
     */
    public void setLesson(final Lesson lesson) {
        if (lesson == null) {
            throw new IllegalArgumentException("Cannot set null to mLesson");
        }
        mLesson = lesson;
    }
}
