package ru.selnevia.android.service;

import android.content.Intent;
import android.os.Bundle;

/**
 * A listener that is called to inform commands execution result via {@link android.os.ResultReceiver}
 */
public interface ServiceCallbackListener {

    /**
     * Called through the {@link android.os.ResultReceiver} when the command you requested reports progress or
     * completes (with success or error), as long as its request is still pending.
     *
     * @param requestTag a {@link String} object used as tag for the executing {@link ru.selnevia.android.service.BaseServiceCommand}.
     * @param callbackIntent the intent with which the command was started.
     * @param resultCode the resultCode with which the {@link android.os.ResultReceiver} was called.
     *                   {@link BaseServiceCommand#RESPONSE_SUCCESS}, {@link BaseServiceCommand#RESPONSE_FAILURE}
     *                   or {@link BaseServiceCommand#RESPONSE_PROGRESS}
     * @param resultData the Bundle with which the {@link android.os.ResultReceiver} was called.
     */
    void onServiceCallback(String requestTag, Intent callbackIntent, int resultCode, Bundle resultData);
}
