/*
 * Creates one SyncAdapter on the first onCreate, guarded by a static lock so concurrent service
 * instances share it, and returns its binder from every onBind for the sync framework to call.
 * onBind relies on onCreate having run first.
 */
package ru.selnevia.android.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ru.selnevia.android.util.LogUtils;

import static ru.selnevia.android.util.LogUtils.LOGI;

/**
 * Account sync service.
 * Simple bound service that hosts the sync adapter.
 */
public class SyncService extends Service {

	private static final String TAG = LogUtils.makeLogTag("SyncService");

	private static SyncAdapter sSyncAdapter = null;

	private static final Object sSyncAdapterLock = new Object();

	@Override
	public void onCreate() {
		LOGI(TAG, "onCreate called");
		synchronized (sSyncAdapterLock) {
			if (sSyncAdapter == null) {
				sSyncAdapter = new SyncAdapter(getApplicationContext(), true);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		LOGI(TAG, "onBind called");
		return sSyncAdapter.getSyncAdapterBinder();
	}
}
