/*
 * Sync adapter run by the Android sync framework that downloads the course library, stores each
 * remote course locally and records the outcome in SyncResult counters. Each branch assigns
 * exactly one SyncResultEvent status, ALL_OK or an ApiErrors value derived from the failure. That
 * event is then posted through ScormApplication's Otto bus when the application instance can be
 * obtained.
 */
package ru.selnevia.android.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import java.util.List;

import retrofit.RetrofitError;

import ru.selnevia.android.ScormApplication;
import ru.selnevia.android.api.ApiErrorUtils;
import ru.selnevia.android.api.ApiErrors;
import ru.selnevia.android.api.ApiFactory;
import ru.selnevia.android.model.Library;
import ru.selnevia.android.model.RemoteCourse;
import ru.selnevia.android.model.sqlite.Course;
import ru.selnevia.android.util.LogUtils;
import ru.selnevia.android.util.PrefUtils;
import ru.selnevia.android.util.otto_events.SyncResultEvent;

import static ru.selnevia.android.api.ApiErrors.ALL_OK;
import static ru.selnevia.android.api.ApiErrors.BAD_CONNECTION;
import static ru.selnevia.android.api.ApiErrors.BAD_SERVER_OR_CONNECTION;
import static ru.selnevia.android.api.ApiErrors.UNRECOGNIZED;
import static ru.selnevia.android.util.LogUtils.LOGE;
import static ru.selnevia.android.util.LogUtils.LOGI;
import static ru.selnevia.android.util.LogUtils.LOGW;

public class SyncAdapter extends AbstractThreadedSyncAdapter {

	private static final String TAG = LogUtils.makeLogTag("SyncAdapter");

	public SyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		LOGI(TAG, "SyncAdapter created, autoInitialize = " + autoInitialize);
	}

	public SyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
		super(context, autoInitialize, allowParallelSyncs);
		LOGI(TAG, "SyncAdapter created, autoInitialize = " + autoInitialize + "; allowParallelSyncs = " + allowParallelSyncs);
	}

	@Override
	public void onPerformSync(
			Account account,
			Bundle extras,
			String authority,
			ContentProviderClient provider,
			SyncResult syncResult
	) {
		LOGI(TAG, "onPerformSync");

		SyncResultEvent ottoEvent;
		
		try {

			Library library = ApiFactory.getService(getContext()).getLibrary();

			// Check if response was parsed correctly.
			if (library == null || library.getCompany() == null) {
				// A missing library or one without a company is treated as an unparsable response;
				// numParseExceptions counts as a hard error for the sync manager.
				syncResult.stats.numParseExceptions++;
				ottoEvent = new SyncResultEvent(UNRECOGNIZED);
			} else {

				// Try to save library to database
				if (library.courses() != null) {
					for (RemoteCourse course : library.courses()) {
						// Courses are saved one at a time; if a save throws, the generic catch
						// below reports UNRECOGNIZED and the courses saved before it are not
						// undone here.
						Course.save(getContext(), course);
					}
				}

				// Update count of entries
				final List<RemoteCourse> remoteCourses = library.courses();
				// A null course list counts as zero entries.
				final long count = remoteCourses == null ? 0 : remoteCourses.size();
				syncResult.stats.numEntries += count;

				// Also, delay the next sync by the auto update period.
				final SelneviaAccountManager accountManager = SelneviaAccountManager.with(getContext());
				if (accountManager.isAutoSyncable()) {
					long delayInSeconds = PrefUtils.getAutoUpdatePeriod(getContext());
					// delayUntil is in seconds since the epoch: with a period of 3600 and a clock
					// of 5,000,000 ms this gives 5,000 + 3,600 = 8,600.
					syncResult.delayUntil = System.currentTimeMillis() / 1000 + delayInSeconds;
				}

				// All ok
				ottoEvent = new SyncResultEvent(ALL_OK);
			}
		} catch (RetrofitError e) {
			LOGW(TAG, "RetrofitError was thrown", e);

			try {
				// Network errors and missing responses are handled first,
				// otherwise the error body is inspected.
				if (e.isNetworkError()) {
					// Network failures count as I/O exceptions, a soft error the sync manager may
					// retry; a non-network error without a response counts as an auth exception, a
					// hard error.
					syncResult.stats.numIoExceptions++;
					ottoEvent = new SyncResultEvent(BAD_CONNECTION);
				} else if (e.getResponse() == null) {
					syncResult.stats.numAuthExceptions++;
					ottoEvent = new SyncResultEvent(BAD_SERVER_OR_CONNECTION);
				} else {

					// Try to get error messages
					// If body is null, it's probably IO exception.
					final Object errorBody = e.getBodyAs(String.class);

					if (errorBody == null) {
						syncResult.stats.numIoExceptions++;
						ottoEvent = new SyncResultEvent(BAD_CONNECTION);
					} else if (errorBody instanceof String) {

						final ApiErrors status = ApiErrorUtils.getErrorStatusFromString((String) errorBody);
						if (status != UNRECOGNIZED) {
							// Only recognized error statuses count as auth exceptions; an
							// unrecognized body leaves the counters unchanged while still
							// reporting UNRECOGNIZED.
							syncResult.stats.numAuthExceptions++;
						}

						ottoEvent = new SyncResultEvent(status);
					}

					// Unknown body type
					else {
						LOGW(TAG, "RetrofitError#getBodyAs() returned an object of a strange type: " + errorBody.getClass());
						syncResult.stats.numIoExceptions++;
						ottoEvent = new SyncResultEvent(UNRECOGNIZED);
					}
				}
			} catch (Exception ex) {
				// Any failure while inspecting the error itself falls back to UNRECOGNIZED with an
				// I/O error count.
				LOGE(TAG, "Cannot process an RetrofitError instance ", ex);
				syncResult.stats.numIoExceptions++;
				ottoEvent = new SyncResultEvent(UNRECOGNIZED);
			}
		} catch (Exception e) {
			LOGE(TAG, "Unexpected error during sync library", e);
			// Anything else, including failures while saving courses, is counted as an I/O error.
			syncResult.stats.numIoExceptions++;
			ottoEvent = new SyncResultEvent(UNRECOGNIZED);
		}

		final ScormApplication scormApplication = ScormApplication.getApplication(getContext());

		if (scormApplication != null) {
			scormApplication.sendOttoEvent(ottoEvent);
		} else {

			// Without the application instance the event is not posted; the message records the
			// context classes to show why the lookup failed.
			String message = "Cannot obtain an instance of ScormApplication" +
					"\ngetContext type is " + getContext().getClass() +
					"\ngetContext.getApplicationContext is " + getContext().getApplicationContext().getClass();

			LOGE(TAG, message, new Exception(message), true);
		}
	}
}
