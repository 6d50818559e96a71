/*
 * Lazily builds one shared Retrofit RestAdapter, pointed at the account's LMS URL with XML
 * conversion, and creates ApiService proxies from it.
 */
package ru.selnevia.android.api;

import android.content.Context;
import android.support.annotation.NonNull;

import retrofit.RestAdapter;

import ru.selnevia.android.sync.SelneviaAccountManager;
import ru.selnevia.android.util.HttpClient;

public class ApiFactory {
	private static volatile RestAdapter mRestAdapter;
	
	@NonNull
	public static ApiService getService(@NonNull Context context) {
		return getOrCreateAdapter(context).create(ApiService.class);
	}
	
	@NonNull
	private static RestAdapter getOrCreateAdapter(@NonNull Context context) {
		// Double-checked locking on the volatile field: the lock is taken only while no adapter
		// exists, and the second check stops two threads from both building one.
		RestAdapter result = mRestAdapter;
		if (result == null) {
			synchronized (ApiFactory.class) {
				result = mRestAdapter;
				if (result == null) {
					final RestAdapter.Builder builder = new RestAdapter.Builder().
							setEndpoint(SelneviaAccountManager.with(context).getLmsUrl()).setLogLevel(RestAdapter.LogLevel.NONE).
							setConverter(new SimpleXMLConverter()).setClient(new HttpClient());		
					result = builder.build();
					mRestAdapter = result;
				}			
			}
		}
		
		return result;
	}

	/**
	 * The endpoint URL is fixed when the adapter is built, so clearing it here makes the next
	 * getService call pick up the current LMS URL.
	 */
	public static void reset() {
		synchronized (ApiFactory.class) {
			mRestAdapter = null;
		}
	}
}
