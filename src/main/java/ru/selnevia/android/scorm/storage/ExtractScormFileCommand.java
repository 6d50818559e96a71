/*
 * Looks up one running-course row by the id passed in the input bundle, unpacks its archive
 * through CourseExtractor, and reports the outcome through the base command's success and failure
 * notifications. On success the result bundle holds the extracted directory, the course model and
 * the manifest parsed from that directory. A missing row or a failed extraction ends in a failure
 * notice with no data.
 */
package ru.selnevia.android.scorm.storage;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.File;

import ru.selnevia.android.model.sqlite.RunningCourse;
import ru.selnevia.android.scorm.ScormUtils;
import ru.selnevia.android.service.BaseServiceCommand;
import ru.selnevia.android.service.CommandExecutorService;
import ru.selnevia.android.util.LogUtils;

public class ExtractScormFileCommand extends BaseServiceCommand {

	private static String TAG = LogUtils.makeLogTag( "ExtractScormFileCommand" );
	public static final String EXTRA_SCORM_DATABASE_ID = CommandExecutorService.ACTION_BASE + ".EXTRA_SCORM_DATABASE_ID";
	public static final String EXTRA_EXTRACTED_SCORM_DIRECTORY = CommandExecutorService.ACTION_BASE + "EXTRA_EXTRACTED_SCORM_DIRECTORY";
	public static final String EXTRA_SCORM_FULL_MODEL = CommandExecutorService.ACTION_BASE + "EXTRA_SCORM_FULL_MODEL";
	public static final String EXTRA_SCORM_MANIFEST = CommandExecutorService.ACTION_BASE + "EXTRA_SCORM_MANIFEST";
	private final long mRunningScormId;

	public ExtractScormFileCommand( Bundle inputArguments ) {
		super( inputArguments );
		// A bundle without the id yields -1, which matches no row, so execution takes the wrong-id
		// branch and reports failure.
		mRunningScormId = inputArguments.getLong( EXTRA_SCORM_DATABASE_ID, -1 );
	}

	@Override
	protected void doExecute( Context context, ResultReceiver callback ) {

		LogUtils.LOGD( TAG, "Start extracting running scorm file with id = " + mRunningScormId );
		
		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = contentResolver.query( RunningCourse.CONTENT_URI, null,
				"_id" + " = ?", new String[] { String.valueOf( mRunningScormId ) }, null );
		// With zero rows the cursor stays after the last row, so the isAfterLast test detects an
		// empty result.
		cursor.moveToFirst();
		if ( !cursor.isAfterLast() ) {
			// Processing file

			RunningCourse model = RunningCourse.courseFromCursor( cursor );
			// The cursor is closed as soon as the model is read, before the slower extraction;
			// each branch closes it once.
			cursor.close();
			LogUtils.LOGD( TAG, "Scorm filepath is " + model.getFilePath() );

			CourseExtractor extractor = new CourseExtractor( context, model );

			LogUtils.LOGD( TAG, "Start extracting..." );
			if ( extractor.extractContent() ) {
				LogUtils.LOGD( TAG, "Scorm content was extracted successful; path: " + extractor.getContentDirectory().getAbsolutePath() );

				Bundle data = new Bundle();
				data.putSerializable( EXTRA_EXTRACTED_SCORM_DIRECTORY, extractor.getContentDirectory() );
				data.putSerializable( EXTRA_SCORM_FULL_MODEL, model );
                // The manifest is read only from the top level of the extracted directory;
                // subfolders are not searched.
                data.putSerializable( EXTRA_SCORM_MANIFEST, ScormUtils.processScormManifestFile( new File( extractor.getContentDirectory(), "imsmanifest.xml" ) ) );
				notifySuccess( data );
			} else {
				LogUtils.LOGW( TAG, "Scorm was NOT extracted! See device logs" );
				notifyFailure( null );
			}
		} else {
			cursor.close();
			LogUtils.LOGW( TAG, "Wrong database id = " + mRunningScormId );
			notifyFailure( null );
		}
	}

}
