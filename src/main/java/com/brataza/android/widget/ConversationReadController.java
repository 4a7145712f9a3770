/*
 * Marks a conversation as read on the server from a started Service. sendRequest puts the
 * conversation id in an intent, and onStartCommand hands it to an AsyncTask that posts it with the
 * stored authentication token and the current time. When the task finishes it stops the service
 * for its own start id. A "Success" status in the reply also moves the token's expiration forward,
 * counted from the moment the request was sent. Each start runs its own task, so several requests
 * can be in flight at once.
 */
package com.brataza.android.widget;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class ConversationReadController extends Service{


    private static final String TAG = "ConversationReadController";

    private static final String EXTRA_CONVERSATION_ID = "ConversationId";

    public static void sendRequest(String conversationId, Context context) {
        Intent conversationReadServiceIntent = new Intent(context, ConversationReadController.class);
        conversationReadServiceIntent.putExtra(EXTRA_CONVERSATION_ID, conversationId);
        // Running the request in a started service keeps the work going if the calling component
        // goes away.
        context.startService(conversationReadServiceIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and is used only through startService.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String conversationId = intent.getStringExtra(EXTRA_CONVERSATION_ID);
        sendConversationReadRequest(conversationId, startId);

        // If the process dies before stopSelfResult runs, the system restarts the service and
        // redelivers this same intent, so the read request is sent again.
        return Service.START_REDELIVER_INTENT;
    }

    private void sendConversationReadRequest(String conversationId, int startId) {
        new ConversationReadRequestTask(conversationId, startId).execute();
    }

    private class ConversationReadRequestTask extends AsyncTask<Void, Void, Boolean>{

        private String _conversationId;
        /**
         * Kept so onPostExecute can stop the service for this particular start.
         */
        private int _startId;

        private BratazaApp appContext;
        private Date localRequestTime;
        private String responseString;

        public ConversationReadRequestTask(String conversationId, int startId) {
            this._conversationId = conversationId;
            this._startId = startId;

            appContext = (BratazaApp)getApplicationContext();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String url = Brataza.webappPath + "/app/conversations/conversation-read";

            if (BratazaApp.DEBUG) Log.v(TAG, "postDataConversationRead, url: " + url);

            HttpPost httppost = new HttpPost(url);
            httppost.addHeader("Content-Type", "application/json");

            // The timestamp is taken when the task runs, not when sendRequest was called.
            String currentTimestamp = TimeUtility.createServerDateTimeString(new Date());

            boolean taskSucceeded;

            try {
                SharedPreferences bratazaPreferences = getSharedPreferences("BratazaPrefs", Context.MODE_PRIVATE);

                JSONObject dataObject = new JSONObject();
                JSONObject requestObject = new JSONObject();

                dataObject.put("conversationId", _conversationId);
                dataObject.put("time", currentTimestamp);
                // An empty token is sent when none is stored under "token".
                requestObject.put("authenticationToken", bratazaPreferences.getString("token", ""));
                requestObject.put("data", dataObject);

                StringEntity requestEntity = new StringEntity(requestObject.toString(), "UTF-8");

                if (BratazaApp.DEBUG)
                    Log.v(TAG, "postDataConversationRead, request: " + requestObject.toString());

                httppost.setEntity(requestEntity);

                Log.d("Read", "conversation-read sent");
                HttpClient httpClient = HttpClientFactory.createHttpClient();

                // Recorded just before execute, so the expiration update counts from when the
                // request left rather than from when the reply arrived.
                localRequestTime = new Date();
                HttpResponse response = httpClient.execute(httppost);

                responseString = BratazaApp.inputStreamToString(response.getEntity().getContent()).toString();

                if(BratazaApp.DEBUG)
                    Log.v(TAG, "postDataConversationRead, responseString: " + responseString);

                // Here success only means a reply body was read; onPostExecute checks the server
                // status.
                taskSucceeded = true;
            } catch (Exception e) {

                if(BratazaApp.DEBUG)
                    Log.v(TAG, "postDataConversationRead, doInBackground, Exception: " + e);

                taskSucceeded = false;
            }

            return taskSucceeded;
        }

        @Override
        protected void onPostExecute(Boolean taskSuccess) {
            if(taskSuccess) {

                String status = BratazaApp.getJSONValue(responseString, "status");

                if(status != null && status.equals("Success") ) {

                    // Any other status, a missing status or a network failure skips this, so only
                    // confirmed requests extend the token.
                    BratazaApp.authenticationTokenController().updateExpirationTime(localRequestTime);

                }
            }

            // Stops the service only if _startId is still the latest start. An earlier task that
            // finishes while a later one runs leaves the service running.
            stopSelfResult(_startId);
        }
    }
}
