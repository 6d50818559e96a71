/*
 * Scans storage for SCORM archives once external storage is mounted, either read-write or
 * read-only. ScormFinder walks the courses temp directory or the external directory, as the
 * CACHE_DIRECTORY_KEY flag chooses, and its return value decides success or failure. The result is
 * held back until at least SCANNER_MIN_RUNNING_TIME has passed.
 */
package ru.selnevia.android.scorm.storage;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;
import android.os.SystemClock;

import ru.selnevia.android.service.BaseServiceCommand;
import ru.selnevia.android.util.LogUtils;

public class ScanStorageCommand extends BaseServiceCommand {

	public static final int SCANNER_MIN_RUNNING_TIME = 1500; //ms
	private static final String TAG = LogUtils.makeLogTag( "ScanStorageCommand" );
	private boolean mScanCacheDirectory = false;

	public ScanStorageCommand( Bundle inputArguments ) {
		super( inputArguments );
		if ( inputArguments != null ) {
			// A bundle without the key gives false, so the external directory is scanned.
			mScanCacheDirectory = inputArguments.getBoolean( "CACHE_DIRECTORY_KEY" );
		}
	}

	@Override
	protected void doExecute( Context context, ResultReceiver callback ) {

		long timeStart = SystemClock.elapsedRealtime();

		String storageState = Environment.getExternalStorageState();

		if ( !storageState.equals( Environment.MEDIA_MOUNTED ) && !storageState.equals( Environment.MEDIA_MOUNTED_READ_ONLY ) ) {
			notifyFailure( null );
			return;
		}

		ScormFinder scormFinder = new ScormFinder( context );
		boolean isScanSuccessful = scormFinder.deepScanForScorm( context, mScanCacheDirectory );

		long timeFinish = SystemClock.elapsedRealtime();

		long timeInFunction = timeFinish - timeStart;

		// Example: a scan that finishes in 400 ms sleeps 1100 ms more, so the result arrives at
		// 1500 ms; a 2000 ms scan reports at once.
		if ( timeInFunction < SCANNER_MIN_RUNNING_TIME ) {
			try {
				Thread.sleep( SCANNER_MIN_RUNNING_TIME - timeInFunction );
			} catch ( InterruptedException e ) {
				e.printStackTrace();
				// On interruption only a failure is sent; the interrupt flag is restored for the caller.
				notifyFailure( null );
				Thread.currentThread().interrupt();
				return;
			}
		}

		if ( isScanSuccessful ) {
			notifySuccess( null );
		} else {
			notifyFailure( null );
		}
	}
}
