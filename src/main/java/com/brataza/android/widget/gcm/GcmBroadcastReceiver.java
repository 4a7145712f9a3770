/*
 * Handles incoming GCM broadcasts. When the intent carries extras, it asks GoogleCloudMessaging
 * for the message type. Error types open the error activity through StartActivity, and a regular
 * message makes WhatIsNewController send a request. Any other message type is ignored.
 */
package com.brataza.android.widget.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.brataza.android.widget.StartActivity;
import com.brataza.android.widget.whatisnew.WhatIsNewController;

public class GcmBroadcastReceiver extends BroadcastReceiver {

    // Constants
    private static final String TAG = "GcmBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.v(TAG, "onReceive");

        GoogleCloudMessaging gcm;
        String messageType;
        Bundle extras = intent.getExtras();
        if (!extras.isEmpty()) {
            gcm = GoogleCloudMessaging.getInstance(context);
            messageType = gcm.getMessageType(intent);

            // A service-unavailable error and a send error are handled the same way: the extras
            // bundle, rendered as text, becomes the error message.
            if (messageType.equals(GoogleCloudMessaging.ERROR_SERVICE_NOT_AVAILABLE) ||
                    messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR)) {

                StartActivity.startActivityError(extras.toString(), context);
            } else if (messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE)) {

                Log.v(TAG, "Triggering what-is-new request");
                // The message payload is never read, so the push only acts as a signal to fetch
                // new data.
                WhatIsNewController.sendRequest(context);
            }
        }
        // The result code is set to OK whether or not the intent had extras or a recognised type.
        setResultCode(Activity.RESULT_OK);
    }

}
