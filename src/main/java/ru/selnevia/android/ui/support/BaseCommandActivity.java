/*
 * Takes the application's shared ExecutorServiceHelper in onCreate and registers the activity as
 * its callback listener only between onResume and onPause. Subclasses implement onServiceCallback,
 * which this listener receives only while the activity is resumed.
 */
package ru.selnevia.android.ui.support;

import android.content.Intent;
import android.os.Bundle;

import ru.selnevia.android.ScormApplication;
import ru.selnevia.android.service.ExecutorServiceHelper;
import ru.selnevia.android.service.ServiceCallbackListener;

public abstract class BaseCommandActivity extends GoogleAnalyticsActivity implements
        ServiceCallbackListener {

    private ExecutorServiceHelper mServiceHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mServiceHelper = ScormApplication.getApplication(this).getServiceHelper();
    }

    @Override
    public void onResume() {
        super.onResume();
        mServiceHelper.addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mServiceHelper.removeListener(this);
    }

    /**
     * Public, unlike the fragment's getter; it returns null until onCreate has run.
     */
    public ExecutorServiceHelper getServiceHelper() {
        return mServiceHelper;
    }

    @Override
    public abstract void onServiceCallback(String command, Intent intent, int resultCode,
                                           Bundle resultData);
}
