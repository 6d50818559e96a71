/*
 * Runs as a service command that looks up a course row by database id, downloads its package with
 * the stored LMS credentials, saves it as the course archive file and checks it with
 * CourseStorageUtils.isScormValid. An unknown id ends in notifyFailure; every other uncancelled
 * run ends in notifySuccess with an ApiErrors code describing the outcome. The inherited cancelled
 * flag is checked before saving and again at the end, and a cancelled run deletes the archive file
 * if one was already assigned.
 */
package ru.selnevia.android.scorm.storage;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

import retrofit.client.Response;

import ru.selnevia.android.api.ApiErrorUtils;
import ru.selnevia.android.api.ApiErrors;
import ru.selnevia.android.api.ApiFactory;
import ru.selnevia.android.model.sqlite.Course;
import ru.selnevia.android.service.BaseServiceCommand;
import ru.selnevia.android.service.CommandExecutorService;
import ru.selnevia.android.sync.SelneviaAccountManager;
import ru.selnevia.android.util.FileUtils;
import ru.selnevia.android.util.LogUtils;

/**
 * Downloads the package of the course with the given database id and checks that it is a valid Scorm archive.
 * Result Bundle consists of the database id and the {@link ApiErrors} downloading result.
 */
public class DownloadScormFileCommand extends BaseServiceCommand {

    private static String TAG = LogUtils.makeLogTag(
            "ExtractScormFileCommand"
    );

    public static final String EXTRA_SCORM_DATABASE_ID = CommandExecutorService.ACTION_BASE +
            ".EXTRA_SCORM_DATABASE_ID";
    public static final String EXTRA_DOWNLOADING_RESULT = CommandExecutorService.ACTION_BASE +
            ".EXTRA_DOWNLOADING_RESULT";

    private final long mScormId;

    public DownloadScormFileCommand(Bundle inputArguments) {
        super(inputArguments);
        // A missing extra yields -1, which is passed to the lookup like any other id.
        mScormId = inputArguments.getLong(EXTRA_SCORM_DATABASE_ID, -1);
    }

    @Override
    protected void doExecute(final Context context, final ResultReceiver callback) {
        Cursor cursor = context.getContentResolver().query(
                Course.CONTENT_URI,
                null,
                "_id".concat(" = ?"),
                new String[]{String.valueOf(mScormId)},
                null
        );
        // For an empty result isAfterLast reports true after moveToFirst, which is how a missing
        // course row is detected.
        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            cursor.close();
            LogUtils.LOGW(TAG, "Wrong database id = " + mScormId);
            notifyFailure(null);
            return;
        }
        Course model = Course.courseFromCursor(cursor);
        cursor.close();
        // UNRECOGNIZED remains only when the run is cancelled before saving, and the cancelled
        // flag then keeps it from being reported.
        ApiErrors result = ApiErrors.UNRECOGNIZED;
        File courseFile = null;
        try {
            String username = SelneviaAccountManager.with(context).getLmsLogin();
            String password = SelneviaAccountManager.with(context).getLmsPassword();
            LogUtils.LOGD(TAG, "Trying to download a course...");
            Response archive = ApiFactory.getService(context).getCoursePackage(username, password,
                    model.getCode());

            LogUtils.LOGD(TAG, "Have got a response from server, let's create an input stream...");
            InputStream inputStream = null;
            try{
                // If opening the body fails, the error is only logged and inputStream stays null
                // for the save step below.
                inputStream = archive.getBody().in();
            }catch(IOException e){
                LogUtils.LOGE(TAG, "Cannot create an input stream for course package", e);
            }

            if (!cancelled) {
                courseFile = FileUtils.courseArchive(context, model.getCode());
                boolean fileCopied = FileUtils.saveFileFromStream(inputStream, courseFile.getParent(), courseFile.getName());
                // A failed save is reported as a connection problem and skips the validity check.
                if(!fileCopied){
                    result = ApiErrors.BAD_SERVER_OR_CONNECTION;
                }else {
                    boolean isFileValid = CourseStorageUtils.isScormValid(context, courseFile.getAbsolutePath());
                    if (isFileValid) {
                        result = ApiErrors.ALL_OK;
                    } else {
                        // The error code is derived from the file's contents, so this call has to
                        // come before the file is deleted.
                        result = ApiErrorUtils.getErrorStatusFromFile(courseFile);
                        courseFile.delete();
                    }
                }
            } else {
                // Cancelled: the body is not read, so its stream and connection are closed here.
                IOUtils.closeQuietly(inputStream);
            }

        } catch (Exception e) {
            LogUtils.LOGE(TAG, "Cannot download course package", e);
            // Any exception, including one from the credentials lookup or the service call, is
            // reported as BAD_SERVER_OR_CONNECTION.
            result = ApiErrors.BAD_SERVER_OR_CONNECTION;
        }

        // Errors are delivered through notifySuccess too, so receivers must read
        // EXTRA_DOWNLOADING_RESULT rather than rely on the callback kind.
        if (!cancelled){
            Bundle data = new Bundle();
            data.putLong(EXTRA_SCORM_DATABASE_ID, mScormId);
            data.putSerializable(EXTRA_DOWNLOADING_RESULT, result);
            notifySuccess(data);
        }else if (courseFile != null){
                    courseFile.delete();
        }
    }
}
