package com.brataza.android.widget;

import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class Main extends ListActivity {
	/**
	 * Marks a conversation as read on the server, then loads it with the same level, id, count and
	 * mode.
	 */
	public class postDataConversationRead extends AsyncTask<String, Integer, Boolean> {
		
		private Date localRequestTime;
		private String responseString;
		private int targetLevel;
		private String conversationId;
		private String totalCount;
		private int mode;
			
		@Override
	    protected void onPreExecute() {
			final ImageView iv = (ImageView) findViewById(R.id.main_spinner);
	        iv.setBackgroundResource(R.drawable.spinner_animation);
	    	AnimationDrawable frameAnimation = (AnimationDrawable) iv.getBackground();
	    	frameAnimation.start();
	    	// 0 is View.VISIBLE.
	    	iv.setVisibility(0);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Expected params: level, conversationId, totalCount, mode. Level and mode must parse
			// as ints, and they are parsed outside the try.
			targetLevel = Integer.valueOf(params[0]);
			conversationId = params[1];
			totalCount = params[2];
			mode = Integer.valueOf(params[3]);
			
			boolean returnValue = true;

			String url = "https://api.chatservice.example/app/conversations/conversation-read";
		    if (BratazaApp.DEBUG) Log.v(TAG, "postDataConversationRead, url: " + url);
		    
		    HttpPost httppost = new HttpPost(url);
		    httppost.addHeader("Content-Type", "application/json");
		    
		    String currentTimestamp = appContext.GetCurrentTimestamp("time");

			try {
				JSONObject json = new JSONObject();
				JSONObject json2 = new JSONObject();
			    json.put("conversationId", conversationId);
			    json.put("time", currentTimestamp);
			    // An empty token is sent if none is stored; the server then answers
			    // "Unauthorized", which triggers reLogin.
			    json2.put("authenticationToken", bratazaPreferences.getString("token", ""));
			    json2.put("data", json);
	        
			    StringEntity se = new StringEntity(json2.toString(),"UTF-8");
			    // The token is kept out of the log; only the request data is logged
			    if (BratazaApp.DEBUG) Log.v(TAG, "postDataConversationRead, request: " + json.toString());
                
			    httppost.setEntity(se);
			    
		        Log.d("Read", "conversation-read sent");
			    
			    HttpClient httpClient = HttpClientFactory.createHttpClient();
			    // Taken just before execute, so expiry is measured from when the request was sent,
			    // not from when the reply came back.
			    localRequestTime = new Date();
		        HttpResponse response = httpClient.execute(httppost);
		        responseString = BratazaApp.inputStreamToString(response.getEntity().getContent()).toString();
		        if (BratazaApp.DEBUG) Log.v(TAG, "postDataConversationRead, responseString: " + responseString);
			} catch (Exception e) {
				if (BratazaApp.DEBUG) Log.v(TAG, "postDataConversationRead, doInBackground, Exception: " + e);
				
				returnValue = false;
		    }
			return returnValue;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// Null when the reply has no "status", and that is handled as an invalid response.
				String status = BratazaApp.getJSONValue(responseString, "status");
				
				if ((status != null) && (status.equals("Success"))) {
					// Token expiry is refreshed on any "Success", even when the result is
					// otherwise stale, since the server accepted the token.
					BratazaApp.authenticationTokenController().updateExpirationTime(localRequestTime);
				}
				
				// Results count only while the activity is on the level this task was started for
				// and is not paused; a stale or backgrounded result just hides the spinner.
				if (targetLevel == loadLevel && isPaused == false) {
					try {
						if (BratazaApp.DEBUG) Log.v(TAG, "postDataConversationRead, status: " + status);
						if (status != null) {
							if (status.equals("Success")) {
								// Nothing to do on success
							} else if (status.equals("Unauthorized")) {
								appContext.reLogin(thisContext);
							} else if (BratazaApp.DEBUG) {
								// Error!
			    				String errorString = String.format(getResources().getString(R.string.error_setconversationread));
			    				Log.v(TAG, errorString + " postDataConversationRead, status: " + status);
							}
						} else {
							// Error!
		    				if (BratazaApp.DEBUG) Log.v(TAG, "postDataConversationRead, invalid response");
						}
					} catch(Exception e) {
						if (BratazaApp.DEBUG) Log.v(TAG, "postDataConversationRead, onPostExecute, Exception: " + e);
					}
					// The conversation is reloaded whatever the status was; the spinner stays
					// visible because the next task carries it on.
					new getDataConversation().execute(String.valueOf(targetLevel), conversationId, totalCount, String.valueOf(mode));
				} else {
					final ImageView iv = (ImageView) findViewById(R.id.main_spinner);
					iv.setVisibility(ImageView.INVISIBLE);
				}
			} else {
				if (BratazaApp.DEBUG) Log.v(TAG, "postDataConversationRead, http request failed");
				if (targetLevel == loadLevel && isPaused == false) {
					// A failed read mark still leads to the conversation being loaded, so the page
					// is not blocked by this request.
					new getDataConversation().execute(String.valueOf(targetLevel), conversationId, totalCount, String.valueOf(mode));
				} else {
					final ImageView iv = (ImageView) findViewById(R.id.main_spinner);
					iv.setVisibility(ImageView.INVISIBLE);
				}
			}
		}    
	}
	
	/**
	 * Hides a message on the server and, on success, removes its locally stored form data and
	 * refreshes the page.
	 */
	public class postDataDeleteMessage extends AsyncTask<String, Integer, Boolean> {
		
		private Date localRequestTime;
		private String responseString;
		private String conversationId;
		private String messageId;

		public postDataDeleteMessage(Main main) {}
			
		@Override
	    protected void onPreExecute() {
			final ImageView iv = (ImageView) findViewById(R.id.main_spinner);
	        iv.setBackgroundResource(R.drawable.spinner_animation);
	    	AnimationDrawable frameAnimation = (AnimationDrawable) iv.getBackground();
	    	frameAnimation.start();
	    	iv.setVisibility(0);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Expected params: conversationId, messageId.
			conversationId = params[0];
			messageId = params[1];
			
			boolean returnValue = true;

			String url = "https://api.chatservice.example/app/conversations/hide-message";
		    if (BratazaApp.DEBUG) Log.v(TAG, "postDataDeleteMessage, url: " + url);
		    
		    HttpPost httppost = new HttpPost(url);
		    httppost.addHeader("Content-Type", "application/json");

			try {
				JSONObject json = new JSONObject();
				JSONObject json2 = new JSONObject();
			    json.put("conversationId", conversationId);
			    json.put("messageId", messageId);
			    json2.put("authenticationToken", bratazaPreferences.getString("token", ""));
			    json2.put("data", json);
	        
			    StringEntity se = new StringEntity(json2.toString(),"UTF-8");
			    // The token is kept out of the log; only the request data is logged
			    if (BratazaApp.DEBUG) Log.v(TAG, "postDataDeleteMessage, request: " + json.toString());
                
			    httppost.setEntity(se);
			    
			    HttpClient httpClient = HttpClientFactory.createHttpClient();
			    localRequestTime = new Date();
		        HttpResponse response = httpClient.execute(httppost);
		        responseString = BratazaApp.inputStreamToString(response.getEntity().getContent()).toString();
		        if (BratazaApp.DEBUG) Log.v(TAG, "postDataDeleteMessage, responseString: " + responseString);
			} catch (Exception e) {
				if (BratazaApp.DEBUG) Log.v(TAG, "postDataDeleteMessage, doInBackground, Exception: " + e);
				
				returnValue = false;
		    }
			return returnValue;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				try {
					String status = BratazaApp.getJSONValue(responseString, "status");
					if (BratazaApp.DEBUG) Log.v(TAG, "postDataDeleteMessage, status: " + status);
					if (status != null) {
						if (status.equals("Success")) {
							BratazaApp.authenticationTokenController().updateExpirationTime(localRequestTime);
							
							// Delete the locally stored form of the hidden message
							Cursor m = appContext.dbAdapter.fetchPostFormsByMessageId(messageId);
			                startManagingCursor(m);
			                if (m.getCount() != 0) {
		                		m.moveToPosition(0);
		                		// Only the first form row for the message is used to find the
		                		// formId.
		                		String formId = m.getString(m.getColumnIndexOrThrow("formId"));
		                		// Delete paths and path alternatives belonging to this form
		                		appContext.dbAdapter.deletePostsFormPathsByFormId(formId);
		                		appContext.dbAdapter.deletePostsFormPathAlternativesByFormId(formId);
		                		// Delete the forms
		                		appContext.dbAdapter.deletePostsFormsByMessageId(messageId);
			                }
			                // Closed before stopManagingCursor, so the activity no longer tracks a
			                // cursor that is already released.
			                m.close();
			                stopManagingCursor(m);
	                		
			                // Refresh happens after a success whether or not any local form
			                // existed.
			                refreshPage(true);
						} else if (status.equals("Unauthorized")) {
							appContext.reLogin(thisContext);
						} else {
							// Error!
			                String errorCode = "";
			                String errorMessage = "";
			                JSONArray errors = BratazaApp.getJSONArray(responseString, "errors");
			                if (errors != null) {
			                	// Errors!
			                	String error1 = errors.get(0).toString();
			                	errorCode = BratazaApp.getJSONValue(error1, "errorCode");
			                	errorMessage = BratazaApp.getJSONValue(error1, "errorMessage");
			                }
			                if (BratazaApp.DEBUG) Log.v(TAG, "postDataDeleteMessage, status: " + status + " (errorCode: " + errorCode + ", errorMessage: " + errorMessage + ")");
			                if (isPaused == false) appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_deletemessage)));
						}
					} else {
						// Error!
	    				if (BratazaApp.DEBUG) Log.v(TAG, "postDataDeleteMessage, invalid response");
	    				if (isPaused == false) appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_deletemessage)));
					}
				} catch(Exception e) {
					if (BratazaApp.DEBUG) Log.v(TAG, "postDataDeleteMessage, onPostExecute, Exception: " + e);
					if (isPaused == false) appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_deletemessage)));
				}
				// When paused the spinner is left as is; only the error dialog and the spinner are
				// tied to isPaused.
				if (isPaused == false) {
					final ImageView iv = (ImageView) findViewById(R.id.main_spinner);
					iv.setVisibility(ImageView.INVISIBLE);
				}
			} else {
				if (BratazaApp.DEBUG) Log.v(TAG, "postDataDeleteMessage, http request failed");
				if (isPaused == false) {
					appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_deletemessage)));
					final ImageView iv = (ImageView) findViewById(R.id.main_spinner);
					iv.setVisibility(ImageView.INVISIBLE);
				}
			}
		}    
	}
	
	String TAG = "Main";
    BratazaApp appContext;
	SharedPreferences bratazaPreferences;

	/**
	 * Compared with each task's targetLevel to drop results from an earlier load.
	 */
	int loadLevel = 0;
	Boolean isPaused;
	Context thisContext;
}
