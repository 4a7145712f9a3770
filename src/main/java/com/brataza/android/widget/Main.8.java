package com.brataza.android.widget;

import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main extends ListActivity {

    String TAG = "Main";

	SharedPreferences   bratazaPreferences;
	BratazaApp           appContext;
	Context             thisContext;
	Boolean             isPaused;
	
	int                 loadLevel = 0;
	
	int					conversationPageSize = 500;
	int					activePageSize;
	String				activeInboxId;
	String				activeConversationId;
	
	
	    // Sub class - Get inboxes or conversations or messages list and metadata
    public class getData extends AsyncTask<Integer, Integer, Boolean> {

        private Date localRequestTime;
        private int targetLevel;
        private int mode;
        private String responseString;

        @Override
        protected void onPreExecute() {
            // Start spinner
            ImageView pb = (ImageView) findViewById(R.id.main_spinner);
            pb.setBackgroundResource(R.drawable.spinner_animation);
            AnimationDrawable frameAnimation = (AnimationDrawable) pb.getBackground();
            frameAnimation.start();
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {

            targetLevel   = params[0];
            mode          = params[1];

            if (BratazaApp.DEBUG)
                Log.v(TAG, "getData(" + targetLevel +", " + mode + ")");

            Boolean executedCorrect = true;
            String url;
            
            // Save the current load level (to be able to prevent race conditions when we have a prefetched but not old inbox/conversation list that might not have arrived when the real request is completed
            loadLevel = targetLevel;

            // Construct URL according to parameter received
            url = "";
            
            // Only levels 0, 1 and 2 get a URL. Any other value leaves url empty and no request
            // body is attached, so the request fails and is reported through the failure path.
            if (targetLevel == 0)
            	url = "https://api.inbox-host.example/app/inboxes/list";
            		
            // This is a separate if, not an else-if of the check above. Levels 0 and 1 are still
            // exclusive because each one sets url only for its own value.
            if (targetLevel == 1)
               	url = "https://api.inbox-host.example/app/inboxes/list-content";
            else if (targetLevel == 2) // targetLevel == 2, get messages list
                url = "https://api.inbox-host.example/app/conversations/list-messages";

            if (BratazaApp.DEBUG)
                Log.v(TAG, "getData, url: " + url);

            // Set up HTTP post
            HttpPost httppost = new HttpPost(url);
            httppost.addHeader("Content-Type", "application/json");

            try {

            	// All three levels send the same envelope: the stored token at the top level, and
            	// paging under "data". pageindex is always 1, so only the first page is ever
            	// fetched.
            	if (targetLevel == 0) {
	                JSONObject jsonFrom = new JSONObject();
	                JSONObject jsonTo = new JSONObject();
	                jsonFrom.put("pageindex", 1);
	                jsonFrom.put("pagesize", activePageSize);
	                jsonTo.put("authenticationToken",
	                bratazaPreferences.getString("token", ""));

	                jsonTo.put("data", jsonFrom);
	                StringEntity se = new StringEntity(jsonTo.toString(),
	                HTTP.UTF_8);

	                // Log only the request data, not the authentication token
	                if (BratazaApp.DEBUG)
	                	Log.v(TAG, "getData, request: " + jsonFrom.toString());
	
	                httppost.setEntity(se);
            	}
            	else if (targetLevel == 1) {
                
                    JSONObject jsonFrom = new JSONObject();
                    JSONObject jsonTo = new JSONObject();
                    jsonFrom.put("pageindex", 1);
                    // The conversation list uses the fixed conversationPageSize of 500 instead of
                    // activePageSize, which the inbox and message levels use.
                    jsonFrom.put("pagesize", conversationPageSize);
                    jsonFrom.put("inboxId", activeInboxId);
                    jsonTo.put("authenticationToken",
                    bratazaPreferences.getString("token", ""));
    
                    jsonTo.put("data", jsonFrom);
                    StringEntity se = new StringEntity(jsonTo.toString(),
                            HTTP.UTF_8);
    
                    if (BratazaApp.DEBUG) {
                        Log.v(TAG, "getData, request: " + jsonFrom.toString());
                    }
    
                    httppost.setEntity(se);
                }
                else if (targetLevel == 2) {
                    // Set up JSON message

                    JSONObject jsonFrom = new JSONObject();
                    JSONObject jsonTo = new JSONObject();
                    jsonFrom.put("pageindex", 1);
                    jsonFrom.put("pagesize", activePageSize);
                    jsonFrom.put("conversationId", activeConversationId);
                    jsonTo.put("authenticationToken",
                            bratazaPreferences.getString("token", ""));

                    jsonTo.put("data", jsonFrom);
                    StringEntity se = new StringEntity(jsonTo.toString(),
                            HTTP.UTF_8);

                    if (BratazaApp.DEBUG) {
                        Log.v(TAG, "getData, request: " + jsonFrom.toString());
                    }

                    httppost.setEntity(se);
                }

                // Set up HTTP and try to execute
                HttpClient httpclient = HttpClientFactory.createHttpClient();

                // The time is taken just before the request is sent, not when the reply arrives. A
                // successful reply then extends the token from a moment the server had certainly
                // not passed yet.
                localRequestTime = new Date();
                HttpResponse response = httpclient.execute(httppost);
                responseString = BratazaApp.inputStreamToString(
                        response.getEntity().getContent()).toString();

                if (BratazaApp.DEBUG)
                    Log.v(TAG, "getData, responseString: " + responseString);

            } catch(Exception e) {
                executedCorrect = false;
                if (BratazaApp.DEBUG) {
                    Log.v(TAG, "getData, doInBackground, Exception: " + e);
                }
            }

            return executedCorrect;
        }

        @Override
        protected void onPostExecute(Boolean resultBoolean) {

            // If fetch was OK
            if (resultBoolean) {

                // Initialize status string
                String status = BratazaApp.getJSONValue(responseString, "status");
                
                // The token expiry is refreshed on every "Success" reply, even a stale one that
                // the level check below goes on to discard.
                if
                (
                		status != null
                		&&
                		status.equals("Success")
                )
                	BratazaApp.authenticationTokenController().updateExpirationTime(localRequestTime);

                // If the request that came in only was for another contextual data then just stop the spinner if the
                // current level was received and continue handling of the request that was actually processed
                if (targetLevel != loadLevel || isPaused) {
                    ImageView pb = (ImageView) findViewById(R.id.main_spinner);
                    pb.setVisibility(View.INVISIBLE);
                    
                    return;
                }

                try {

                    if (BratazaApp.DEBUG)
                        Log.v(TAG, "getData, status: " + status);

                    // If a status was received, handle the data for the current level
                    if (status != null) {

                    	String data = BratazaApp.getJSONValue(responseString, "data");
                    	
                    	if (targetLevel == 0) {
		                    if (status.equals("Success") && data != null) {

                                // The whole inbox table is cleared before any item is parsed. If
                                // "items" is missing, or parsing stops early, the table keeps only
                                // the inboxes stored before that point, and that partial set is
                                // what gets displayed.
                                appContext.dbAdapter.deleteAllPostsInboxes();

                            	JSONArray inboxesArray = null;

		                        inboxesArray = BratazaApp.getJSONArray(data, "items");
		                        
		                        if (inboxesArray != null) {
	
		                            try {
		
		                                // A JSONException stops the loop at the failing item.
		                                // Earlier items stay stored, and the display below still
		                                // runs.
		                                for (int i = 0; i<inboxesArray.length(); i++) {
		
		                                    String inboxItem = inboxesArray.get(i).toString();
		                                    String inboxId = BratazaApp.getJSONValue(inboxItem, "inboxId");
		                                    String inboxDisplayName = BratazaApp.getJSONValue(inboxItem, "inboxDisplayName");
		                                    String inboxName = BratazaApp.getJSONValue(inboxItem, "inboxName");
		                                    String inboxDescription = BratazaApp.getJSONValue(inboxItem, "inboxDescription");
		                                    String icon = BratazaApp.getJSONValue(inboxItem, "icon");
		                                    String unreadItems = BratazaApp.getJSONValue(inboxItem, "unreadItems");
		
		                                    appContext.dbAdapter.createPostInboxes(inboxId, inboxDisplayName, inboxName, inboxDescription, icon, unreadItems);
		
		                                }
		
		                            } catch (JSONException e) {
		                            	if (BratazaApp.DEBUG)
		                            		Log.v(TAG, "getData, inboxes processing, JSONException: " + e);
		                            }
		                        }
	
	                            // Fill available info
	                            getAndDisplayData(targetLevel, "net", true);
	
	                        } // status success check
		                    
		                    else if (status.equals("Unauthorized")) {
		                    	// "Unauthorized" is handed to the app to log in again. The spinner
		                    	// is not hidden on this path.
		                    	appContext.reLogin(thisContext);
		                    }
		
		                    else {
		                        if (BratazaApp.DEBUG)
		                            Log.v(TAG, String.format(getResources().getString(R.string.error_getinboxes)) + " getData, status: " + status);

		                        // mode 0 shows the full failure screen for this level. Any other
		                        // mode only hides the spinner, so the list already on screen stays
		                        // visible.
		                        if (mode == 0)
		                        	failedListActivity(targetLevel);
		                        
		                        else {
		                            ImageView pb = (ImageView) findViewById(R.id.main_spinner);
		                            pb.setVisibility(View.INVISIBLE);
		                        }
		                    }
                    	} // status success inboxes check
                    	
                    	
                    	else if (targetLevel == 1) {
		                    if (status.equals("Success") && data != null) {
		
		                        JSONArray conversationsArray = null;
		                        
		                        String totalCount = BratazaApp.getJSONValue(data, "totalCount");
		                        
		                        // Update the total count of the active inbox
		                        appContext.dbAdapter.updatePostInboxesTotalCount(activeInboxId, totalCount);
		                        
		                        conversationsArray = BratazaApp.getJSONArray(data, "items");

		                        // A non-empty list is not displayed here. It is passed on to
		                        // getDataUsers together with the collected user ids. Only an empty
		                        // or missing list is displayed directly.
		                        if (conversationsArray != null && conversationsArray.length()>0) {
		
		                            ArrayList<String> userIdsArray = new ArrayList<String>();
		
		                            // No problems handling the JSON, proceed and store the new data
		                            try {
		
		                                for (int i = 0; i<conversationsArray.length(); i++) {
		
		                                    String conversationItem = conversationsArray.get(i).toString();
		                                    String conversationId = BratazaApp.getJSONValue(conversationItem, "itemId");
		                                    String subject = BratazaApp.getJSONValue(conversationItem, "displayName");
		                                    String content = BratazaApp.getJSONValue(conversationItem, "content").replace("\r", "");
		                                    String lastChangedOn = BratazaApp.getJSONValue(conversationItem, "lastChangedOn");
		                                    String isRead = BratazaApp.getJSONValue(conversationItem, "isRead");

                                            Log.d("Read", "isRead " + isRead + " from list-content request");
		                                    // The conversation's display name is treated as a
		                                    // comma-separated list of user ids.
		                                    String[] splitString = subject.split(",");
		                                    
		                                    // Parse through the userIds list to build the array with unique userIds of all conversations
		                                    for (int tempPos = 0; tempPos<splitString.length; tempPos++) {
		                                    	
		                                    	splitString[tempPos] = splitString[tempPos].trim();
		                                    	boolean addItToList = true;
		                                    	
		                                    	for (int tempPos2 = 0; tempPos2<userIdsArray.size(); tempPos2++) {
		                                    		       
		                                    		if (splitString[tempPos].equals(userIdsArray.get(tempPos2).toString())){
		                                    			addItToList = false;
		                                    			break;
		                                    		}
		                                    	}
		                                    	
		                                    	if (addItToList && !splitString[tempPos].equals(""))
		                                    		userIdsArray.add(splitString[tempPos]);
		                                    }
		
                                            // totalCount is reset for each conversation. The value
                                            // read from the inbox data above is not reused here.
                                            String lastCheckedOn = null;
                                            totalCount = null;

                                            // The existing row is read before it is deleted, so
                                            // its stored totalCount and customName survive the
                                            // delete-and-recreate below. A conversation seen for
                                            // the first time gets null for both.
                                            Cursor conversationCursor = appContext.dbAdapter.fetchPostConversations(conversationId);
                                            // The cursor is closed and unmanaged right after use,
                                            // so the activity does not try to requery it later.
                                            startManagingCursor(conversationCursor);

                                            // Keep the stored total count and custom name of the conversation, if any
                                            if (conversationCursor.getCount() != 0) {
                                                totalCount = conversationCursor.getString(conversationCursor.getColumnIndexOrThrow("totalCount"));
                                                // The stored customName is carried in lastCheckedOn
                                                // and passed back in that same position to
                                                // createPostConversations.
                                                lastCheckedOn = conversationCursor.getString(conversationCursor.getColumnIndexOrThrow("customName"));
                                            }

                                            conversationCursor.close();
                                            stopManagingCursor(conversationCursor);

                                            // The row is replaced with delete followed by create
                                            // rather than updated in place.
                                            appContext.dbAdapter.deletePostConversations(conversationId);
		                                    appContext.dbAdapter.createPostConversations(conversationId, activeInboxId, subject, content, lastChangedOn, isRead, totalCount, lastCheckedOn);
		
		                                } // Iterate through the conversation JSONArray
		
		                            } catch (JSONException e) {
		                            	if (BratazaApp.DEBUG)
		                            		Log.v(TAG, "getData, conversations processing, JSONException: " + e);
		                            }
		                            
		                            // The ids are joined back with commas and no spaces. For
		                            // example, [a, b, c] gives "a,b,c", and an empty list gives
		                            // "".
		                            String userIdsString = "";
		                            int userIdsPos = 0;
		                            
		                            for (String userId : userIdsArray) {
		                            	if (userIdsPos == 0)
		                            		userIdsString = userIdsString + userId;
		                            	else
		                            		userIdsString = userIdsString + "," + userId;
		                            	
		                            	userIdsPos = userIdsPos + 1;
		                            }
		
		                            // Fetch the users for the collected userIds
		                            new getDataUsers().execute(String.valueOf(targetLevel), userIdsString);
		
		                        } else {
	
	                                // Fill available info
	                                getAndDisplayData(targetLevel, "net", true);
		                        }
		
		                    } // status success conversations check
		                    
		                    else if (status.equals("Unauthorized")) {
		                    	appContext.reLogin(thisContext);
		                    }
		                    
		                    else {
		                        if (BratazaApp.DEBUG)
		                            Log.v(TAG, String.format(getResources().getString(R.string.error_getconversations)) + " getData, status: " + status);

		                        if (mode == 0)
		                        	failedListActivity(targetLevel);
		                        
		                        else {
		                            ImageView pb = (ImageView) findViewById(R.id.main_spinner);
		                            pb.setVisibility(View.INVISIBLE);
		                        }
		                    }
		                    
                    	} // status success 1 check
                    	
                    	else if (targetLevel == 2) {
		                    if (status.equals("Success") && data != null) {
		
                                // Stored messages for this conversation are cleared before "items"
                                // is checked. An empty or missing list therefore leaves the
                                // conversation with no messages, and that is what gets displayed.
                                appContext.dbAdapter.deletePostsMessagesByConversationId(activeConversationId);

		                        String totalCount = "";

		                        JSONArray messagesArray = null;

		                        totalCount = BratazaApp.getJSONValue(data, "totalCount");

                                messagesArray = BratazaApp.getJSONArray(data, "items");

		                        if (messagesArray != null && messagesArray.length()>0) {

		                            // No problems handling the JSON, proceed
		                            try {
		
		                                for (int i = 0; i<messagesArray.length(); i++) {
		
		                                    String messageItem = messagesArray.get(i).toString();
		
		                                    if (BratazaApp.DEBUG)
		                                        Log.v(TAG, "getData, messageString(" + i +"): " + messageItem);
		
		                                    String messageId = BratazaApp.getJSONValue(messageItem, "messageId");
		                                    String from = BratazaApp.getJSONValue(messageItem, "authorId");
		                                    String to = BratazaApp.getJSONValue(messageItem, "participantId");
		                                    String content = BratazaApp.getJSONValue(messageItem, "content").replace("\r", "");
		                                    String timestamp = BratazaApp.getJSONValue(messageItem, "createdOn");
		                                    String direction;

                                            // A message counts as "self" only when its authorId
                                            // equals the stored userId. If no userId is stored,
                                            // the comparison is against "", so nearly every
                                            // message is "other".
                                            if (from.equals(bratazaPreferences.getString("userId", "")))
                                                direction = "self";
                                            else
                                                direction = "other";

                                            appContext.dbAdapter.createPostMessages(messageId, activeConversationId, from, to, content, timestamp, direction); // Save the message to the database

                                            // Fetch the metadata from the current message
                                            JSONArray metaData = BratazaApp.getJSONArray(messageItem, "metaData");
                                            // Metadata is saved per message right after the
                                            // message itself. If "metaData" is absent, the
                                            // exception ends the handling of this reply through
                                            // the outer catch, skipping the display and the read
                                            // marking below.
                                            MessageMetadataUtility.saveMessageMetadata(metaData.toString(), messageId, appContext); // Save the metadata to the database
		                                } // Iterate through the message JSONArray
		
		                            } catch (JSONException e) {
                                        if (BratazaApp.DEBUG) {
                                            Log.v(TAG, "getData, messages processing, JSONException: " + e);
                                        }
		                            }

		                            // Fill available info
                                    getAndDisplayData(targetLevel, "net", true);

                                    // Mark conversation as read
                                    new postDataConversationRead().execute(String.valueOf(targetLevel), activeConversationId, totalCount, String.valueOf(mode));
                                    }

		                        else {
	
	                                // Fill available info
	                                getAndDisplayData(targetLevel, "net", true);
		                            }
		
		                    } // Status check
		                    
		                    else if (status.equals("Unauthorized")) {
		                    	appContext.reLogin(thisContext);
		                    }

		                    else {
		                        if (BratazaApp.DEBUG)
		                            Log.v(TAG, String.format(getResources().getString(R.string.error_getmessages)) + " getData, status: " + status);

		                        if (mode == 0)
		                        	failedListActivity(targetLevel);

		                        else {
		                            ImageView pb = (ImageView) findViewById(R.id.main_spinner);
		                            pb.setVisibility(View.INVISIBLE);
		                        }
		                    }
                    	} // status success 2
                    	
                    } // status != null check
                    
                    else {
                        if (BratazaApp.DEBUG)
                            Log.v(TAG, "getData, invalid response");

                        if (mode == 0)
                        	failedListActivity(targetLevel);

                        else {
                            ImageView pb = (ImageView) findViewById(R.id.main_spinner);
                            pb.setVisibility(View.INVISIBLE);
                        }
                    }

                } catch (Exception e) {

                    if (BratazaApp.DEBUG)
                        Log.v(TAG, "getData, onPostExecute, Exception: " + e);

                    if (mode == 0)
                    	failedListActivity(targetLevel);

                    else {
                        ImageView pb = (ImageView) findViewById(R.id.main_spinner);
                        pb.setVisibility(View.INVISIBLE);
                    }
                }
            } // resultBoolean check

            else {

                if (BratazaApp.DEBUG)
                	Log.v(TAG, "getData, http request failed");

                // If the request that came in only was for another contextual data then just stop the spinner if the
                // current level was received and continue handling of the request that was actually processed
                if (targetLevel != loadLevel || isPaused) {
                    ImageView pb = (ImageView) findViewById(R.id.main_spinner);
                    pb.setVisibility(View.INVISIBLE);

                    return;
                }

                if (mode == 0)
                	failedListActivity(targetLevel);

                else {
                    ImageView pb = (ImageView) findViewById(R.id.main_spinner);
                    pb.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

}
