/*
 * Wraps the Android AccountManager for the app's sync account, stored under one account type with
 * LMS name, URL and login as user data and the password as the account password. Every accessor
 * looks the account up again, so instances hold no account state beyond the Context. save creates
 * the account when missing, writes credentials, then calls updateSyncStatus, which configures
 * ContentResolver sync for ScormContract.AUTHORITY from the auto-update preferences; SyncAdapter
 * reads that setup back through isAutoSyncable.
 */
package ru.selnevia.android.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;

import ru.selnevia.android.storage.sqlite.ScormContract;
import ru.selnevia.android.util.PrefUtils;

import static ru.selnevia.android.util.LogUtils.LOGD;
import static ru.selnevia.android.util.LogUtils.LOGI;
import static ru.selnevia.android.util.LogUtils.makeLogTag;

public class SelneviaAccountManager {

	private static final String TAG = makeLogTag("SelneviaAccountManager");

	private static final String ACCOUNT_TYPE = "ru.selnevia.android" + ".account";

	// User data keys
	private static final String ACCOUNT_LMS_NAME = ACCOUNT_TYPE + ".ACCOUNT_LMS_NAME";
	private static final String ACCOUNT_LMS_URL = ACCOUNT_TYPE + ".ACCOUNT_LMS_URL";
	private static final String ACCOUNT_LOGIN = ACCOUNT_TYPE + ".ACCOUNT_LOGIN";

	private final Context mContext;
	private final AccountManager mAccountManager;

	private SelneviaAccountManager(Context context) {
		mContext = context;
		mAccountManager = AccountManager.get(context);
	}

	public static SelneviaAccountManager with(Context context) {
		return new SelneviaAccountManager(context);
	}

	public void updateSyncStatus() {
		LOGD(TAG, "updateSyncStatus");

		if (exists()) {
			final Account account = account();
			ContentResolver.setIsSyncable(account(), ScormContract.AUTHORITY, 1);
			// Removing the existing periodic sync first means turning auto update off leaves none
			// behind, and turning it on leaves only the one with the current period.
			ContentResolver.removePeriodicSync(account, ScormContract.AUTHORITY, Bundle.EMPTY);

			if (PrefUtils.isAutoUpdateEnabled(mContext)) {
				ContentResolver.setSyncAutomatically(account, ScormContract.AUTHORITY, true);
				long period = PrefUtils.getAutoUpdatePeriod(mContext);
				// ContentResolver takes the period in seconds; SyncAdapter adds the same
				// preference value as seconds when it delays the next run.
				ContentResolver.addPeriodicSync(account, ScormContract.AUTHORITY, Bundle.EMPTY, period);
				LOGD(TAG, "Sync is turned on, period = " + period);
			} else {
				ContentResolver.setSyncAutomatically(account, ScormContract.AUTHORITY, false);
				LOGD(TAG, "Sync is turned off");
			}
		}
	}

	public boolean exists() {
		return account() != null;
	}

	@Nullable
	private Account account() {
		Account[] accounts = mAccountManager.getAccountsByType(ACCOUNT_TYPE);
		// With several accounts of this type only the first is used; with none the result is null,
		// which exists and each getter rely on.
		return accounts.length == 0 ? null : accounts[0];
	}

	@Nullable
	public String getLmsName() {
		return account() == null ? null : mAccountManager.getUserData(account(), ACCOUNT_LMS_NAME);
	}

	@Nullable
	public String getLmsUrl() {
		return account() == null ? null : mAccountManager.getUserData(account(), ACCOUNT_LMS_URL);
	}

	@Nullable
	public String getLmsLogin() {
		return account() == null ? null : mAccountManager.getUserData(account(), ACCOUNT_LOGIN);
	}

	@Nullable
	public String getLmsPassword() {
		return account() == null ? null : mAccountManager.getPassword(account());
	}

	public void save(String lmsName, String lmsUrl, String login, String password) {
		// The LMS name becomes the account name only when the account is first created; later
		// saves keep the existing account and overwrite just its user data and password.
		createIfNotExists(lmsName);
		mAccountManager.setUserData(account(), ACCOUNT_LMS_NAME, lmsName);
		mAccountManager.setUserData(account(), ACCOUNT_LMS_URL, lmsUrl);
		mAccountManager.setUserData(account(), ACCOUNT_LOGIN, login);
		mAccountManager.setPassword(account(), password);

		// Update sync settings.
		updateSyncStatus();
	}

	private void createIfNotExists(String name) {
		if (!exists()) {
			// Creates the account with no password and empty user data, which save fills in right
			// after; a false return means the account could not be added, so saving stops with an
			// exception.
			boolean success = mAccountManager.addAccountExplicitly(new Account(name, ACCOUNT_TYPE), null, Bundle.EMPTY);
			if (!success) {
				throw new RuntimeException("Something wrong: cannot create empty account");
			}
		}
	}

	public void delete(AccountManagerCallback<Boolean> callback) {
		if (exists()) {
			// Removal is asynchronous and its outcome arrives through the callback; a null handler
			// makes that callback run on the main thread.
			mAccountManager.removeAccount(account(), callback, null);
		}
	}

	public boolean canBeSynced() {
		ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// Only checks for a connected active network; it does not require the account to exist.
		return networkInfo != null && networkInfo.isConnected();
	}

	public void syncIfExists() {
		if (exists()) {
			LOGI(TAG, "Requesting sync...");
			final Bundle bund = new Bundle();
			// The manual flag lets the request run even when automatic sync is off for the
			// account.
			bund.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
			ContentResolver.requestSync(account(), ScormContract.AUTHORITY, bund);
		}
	}

	public boolean isAutoSyncable() {

		final Account account = account();

		// True only when all three settings that updateSyncStatus applies with auto update enabled
		// are present: syncable, automatic sync on, and at least one periodic sync.
		return account != null
				&& ContentResolver.getIsSyncable(account, ScormContract.AUTHORITY) > 0
				&& ContentResolver.getSyncAutomatically(account, ScormContract.AUTHORITY)
				&& !ContentResolver.getPeriodicSyncs(account, ScormContract.AUTHORITY).isEmpty();
	}
}
