/*
 * Wraps LocalBroadcastManager so components in the same process can notify each other without
 * sharing action strings. Each of the three channels (database updated, communication response,
 * messages listed) has its own register, unregister and send method built the same way. A sender
 * fills an Intent with one action and its extras, and every receiver registered for that action
 * gets it later, on the main thread. A receiver must be unregistered with the same instance it was
 * registered with.
 */
package com.brataza.android.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class BroadcastUtility {

    /**
     * Private, so receivers can subscribe to this channel only through registerDbUpdatedReceiver.
     */
    private static final String DB_UPDATED_ACTION = "com.brataza.android.widget.action.DB_UPDATED";
    public static final String DB_UPDATED_CONVERSATIONS = "Conversations";

    /**
     * Package-visible action string that nothing in this class registers or sends.
     */
    static final String UPDATE_ACTION = "android.intent.action.UPDATE";


    public static void registerDbUpdatedReceiver(BroadcastReceiver dbUpdatedReceiver, Context context) {
        // The filter matches only DB_UPDATED_ACTION, so this receiver ignores the other two
        // channels even though all three use the same LocalBroadcastManager.
        IntentFilter dbUpdatedFilter = new IntentFilter();
        dbUpdatedFilter.addAction(DB_UPDATED_ACTION);

        LocalBroadcastManager.getInstance(context).registerReceiver(dbUpdatedReceiver, dbUpdatedFilter);
    }

    public static void unregisterDbUpdatedReceiver(BroadcastReceiver dbUpdatedReceiver, Context context) {
        // Removes the receiver from every filter it was registered with, not only the
        // database-updated one.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(dbUpdatedReceiver);
    }

    public static void sendDbUpdated(String[] conversations, Context context) {
        Intent dbUpdatedIntent = new Intent();
        dbUpdatedIntent.setAction(DB_UPDATED_ACTION);
        // Receivers read the array back with getStringArrayExtra under DB_UPDATED_CONVERSATIONS.
        dbUpdatedIntent.putExtra(DB_UPDATED_CONVERSATIONS, conversations);

        LocalBroadcastManager.getInstance(context).sendBroadcast(dbUpdatedIntent);
    }

    /**
     * Package-visible, unlike the database action, so classes in this package can match responses
     * directly.
     */
    static final String RESPONSE_ACTION = "com.brataza.android.widget.action.RESPONSE";
    public static final String EXTRA_REQUEST_ID = "RequestId";
    public static final String EXTRA_RESPONSE = "Response";

    public static void registerCommunicationResponseReceiver(BroadcastReceiver responseReceiver, Context context) {
        IntentFilter responseFilter = new IntentFilter();
        responseFilter.addAction(RESPONSE_ACTION);

        LocalBroadcastManager.getInstance(context).registerReceiver(responseReceiver, responseFilter);
    }

    public static void unregisterCommunicationResponseReceiver(BroadcastReceiver responseReceiver, Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(responseReceiver);
    }

    public static void sendResponseUpdated(int requestId, String response, Context context) {
        Intent responseIntent = new Intent();
        responseIntent.setAction(RESPONSE_ACTION);
        // Every response receiver sees every response, so the request id lets a receiver pick out
        // the answer to its own request.
        responseIntent.putExtra(EXTRA_REQUEST_ID, requestId);
        responseIntent.putExtra(EXTRA_RESPONSE, response);

        LocalBroadcastManager.getInstance(context).sendBroadcast(responseIntent);
    }


    private static final String LIST_MESSAGES_RECEIVED_ACTION = "com.brataza.android.widget.action.MESSAGES_RECEIVED";
    /**
     * Has the same key text as EXTRA_REQUEST_ID, so either constant reads this extra.
     */
    public static final String LIST_MESSAGES_REQUEST_ID_EXTRA = "RequestId";

    public static void registerListMessagesReceiver(BroadcastReceiver listMessagesReceiver, Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LIST_MESSAGES_RECEIVED_ACTION);

        LocalBroadcastManager.getInstance(context).registerReceiver(listMessagesReceiver, intentFilter);
    }

    public static void unregisterListMessagesReceiver(BroadcastReceiver listMessagesReceiver, Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(listMessagesReceiver);
    }

    public static void sendListMessagesReceived(int requestId, Context context) {
        Intent intent = new Intent();
        intent.setAction(LIST_MESSAGES_RECEIVED_ACTION);
        intent.putExtra(LIST_MESSAGES_REQUEST_ID_EXTRA, requestId);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
