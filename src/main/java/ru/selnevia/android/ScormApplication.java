/*
 * Application subclass that owns the process-wide objects: one Otto event bus, one
 * ExecutorServiceHelper and a static reference to itself, all set in onCreate. The bus and helper
 * accessors only work after onCreate has run, because both fields are null until then.
 */
package ru.selnevia.android;

import android.app.Application;
import android.content.Context;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import ru.selnevia.android.service.ExecutorServiceHelper;
import ru.selnevia.android.util.CrashlyticsUtils;
import ru.selnevia.android.util.LogUtils;

public class ScormApplication extends Application {
	private static final String TAG = LogUtils.makeLogTag(ScormApplication.class.getSimpleName());
			
	private static ScormApplication sInstance;
	
	private Bus mOttoBus;
	private ExecutorServiceHelper mServiceHelper;


    /**
     * Resolves the application from any context: null gives null, the context itself or its
     * application context is cast when it is this class, and otherwise the static instance is
     * returned, which is null before onCreate or after onTerminate.
     */
    public static ScormApplication getApplication(Context context) {
        if (context == null) {
            return null;
        } else if (context instanceof ScormApplication) {
            return (ScormApplication) context;
        } else if (context.getApplicationContext() instanceof ScormApplication) {
            return (ScormApplication) context.getApplicationContext();
        }
        return sInstance;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		LogUtils.LOGD(TAG, "onCreate");

        sInstance = this;
		
		// ThreadEnforcer.ANY lets register, unregister and post be called from any thread, not
		// only the main one.
		mOttoBus = new Bus(ThreadEnforcer.ANY);
		mServiceHelper = new ExecutorServiceHelper(this);
		
		CrashlyticsUtils.initCrashlytics(this);
	}
	
	@Override
	public void onTerminate() {
		LogUtils.LOGD(TAG, "onTerminate");
		sInstance = null;
		super.onTerminate();
	}
	
	public void registerOttoBus(final Object object) {
		mOttoBus.register(object);
	}
	
	public void unregisterOttoBus(final Object object) {
		mOttoBus.unregister(object);
	}
	
	public void sendOttoEvent(final Object object) {
		mOttoBus.post(object);
	}
	
	public ExecutorServiceHelper getServiceHelper() {
		return mServiceHelper;
	}	
}
