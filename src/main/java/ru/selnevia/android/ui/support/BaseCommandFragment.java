/*
 * Fetches the shared ExecutorServiceHelper from the application in onCreate and listens to it only
 * while the fragment is resumed. Results that arrive while the fragment is paused are not passed
 * to its onServiceCallback.
 */
package ru.selnevia.android.ui.support;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import ru.selnevia.android.ScormApplication;
import ru.selnevia.android.service.ExecutorServiceHelper;
import ru.selnevia.android.service.ServiceCallbackListener;

public abstract class BaseCommandFragment extends Fragment implements
        ServiceCallbackListener {

    private ExecutorServiceHelper mServiceHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity is usable here because a support fragment is attached to its activity before
        // onCreate.
        mServiceHelper = ScormApplication.getApplication(getActivity()).getServiceHelper();
    }

    @Override
    public void onResume() {
        super.onResume();
        mServiceHelper.addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removal in onPause pairs with addListener in onResume, so each resume adds the fragment
        // once and each pause removes it.
        mServiceHelper.removeListener(this);
    }

    protected ExecutorServiceHelper getServiceHelper() {
        return mServiceHelper;
    }

    @Override
    public abstract void onServiceCallback(String command, Intent intent, int resultCode,
                                           Bundle resultData);

}
