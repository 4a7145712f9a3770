/*
 * Sign-up screen. createClick checks the connection, then a non-empty user name, then a password,
 * and starts postDataCreateAccount. That task POSTs the instance name and the credentials as JSON
 * to /app/users/create on a background thread. onPreExecute starts the spinner. onPostExecute runs
 * back on the UI thread: on a "Success" status it hands the credentials to LoginActivity with
 * autoLogin, and otherwise it passes the server's first error message, or a generic one, to
 * createFailed, which also hides the spinner. doInBackground fills responseString, and
 * onPostExecute reads it afterwards.
 */
package com.brataza.android.widget.activities.createaccount;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.brataza.android.widget.Brataza;
import com.brataza.android.widget.BratazaApp;
import com.brataza.android.widget.HttpClientFactory;
import com.brataza.android.widget.LoginActivity;
import com.brataza.android.widget.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sign-up screen started by StartActivity for a result. A created account is handed on to
 * LoginActivity, which logs in and forwards its result to StartActivity; back gives
 * RESULT_CANCELED.
 */
public class CreateAccountActivity extends Activity {
	
	String TAG = "CreateAccount";
	
	BratazaApp appContext;
	/**
	 * Holds the activity itself, so the inner task can use it as the context for dialogs and
	 * intents.
	 */
	Context thisContext;
	
	EditText un;
	EditText pw;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_create_account);
		
		// get application context
		appContext = ((BratazaApp) getApplication());
		
		// setup link for this (create account) activity
		thisContext = this;
		
		// get input fields
		un = (EditText)findViewById(R.id.createaccount_username);
		pw = (EditText)findViewById(R.id.createaccount_password);
	}
	
	public void createClick (View v) {
		
		if (BratazaApp.DEBUG) {
			Log.v(TAG, "username: " + un.getText().toString());
		}
		if (BratazaApp.DEBUG) {
			// Only whether a password was typed is logged, never its text.
			Log.v(TAG, "password entered: " + (pw.getText().length() > 0));
		}
		
		// hide keyboard
		appContext.hideKeyboard(thisContext);
		
		// check for internet connection
		if (appContext.isConnected()) {
			// The checks run in a fixed order, and only the first failure shows a dialog: with an
			// empty name and an empty password, only the missing name is reported.
			if (un.getText().toString().equals("")) {
				appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_no_username)));
			} else if (pw.getText().toString().equals("")) {
				appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_no_password)));
			} else {
				// run postDataCreateAccount to create the account on the server
				postDataCreateAccount task = new postDataCreateAccount(un.getText().toString(), pw.getText().toString());
				// An empty argument array is enough, because doInBackground takes the credentials
				// from the task's constructor, not from its parameters.
				task.execute(new String[] {});
			}
		} else {
			// no internet available
			appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_no_internet)));
		}
	}
	
	public void createFailed(String err) {
		
		appContext.showDialog(thisContext, "ok", err);
		
		// stop spinner
		ImageView spinner = (ImageView) findViewById(R.id.createaccount_spinner);
		// INVISIBLE rather than GONE keeps the spinner's space in the layout, so the form does not
		// shift.
		spinner.setVisibility(View.INVISIBLE);
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Reports RESULT_CANCELED to the activity that started this one for a result.
			// Returning true consumes the key, so the default back handling does not run as well.
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void backClick (View v) {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	
	
	/** POST: /app/users/create background task **/
	
	public class postDataCreateAccount extends AsyncTask<String, Integer, Boolean> {

		private String username;
		private String password;
		
		/**
		 * Written by doInBackground on the worker thread and read by onPostExecute; it holds an
		 * answer only when the task returned true.
		 */
		private String responseString;
		
		public postDataCreateAccount(String username, String password) {
			this.username = username;
			this.password = password;
		}
		
		@Override
		protected void onPreExecute() {
			
			// start spinner
			ImageView spinner = (ImageView) findViewById(R.id.createaccount_spinner);
			spinner.setBackgroundResource(R.drawable.spinner_animation);
			// The cast holds only because the drawable was set as the background on the line
			// above.
			AnimationDrawable frameAnimation = (AnimationDrawable) spinner.getBackground();
			frameAnimation.start();
			spinner.setVisibility(View.VISIBLE);
			
		}
		
		@Override
		protected Boolean doInBackground(String... arg) {
			
			String url = Brataza.webappPath + "/app/users/create";
			if (BratazaApp.DEBUG) {
				Log.v(TAG, "postDataCreateAccount, url: " + url);
			}
			
			HttpPost httppost = new HttpPost(url);
			httppost.addHeader("Content-Type", "application/json");
			
			try { 
				// The request body has the form
				// {"data":{"instanceName":…,"username":…,"password":…}}.
				JSONObject jsonData = new JSONObject();
				JSONObject jsonRequest = new JSONObject();
				
				jsonData.put("instanceName", appContext.instanceName);
				jsonData.put("username", username);
				jsonData.put("password", password);
				jsonRequest.put("data", jsonData);

				// The encoding is set explicitly, so names and passwords that are not ASCII are
				// sent as UTF-8, whatever the platform default is.
				StringEntity requestBody = new StringEntity(jsonRequest.toString(), "UTF-8");
				
				if (BratazaApp.DEBUG) {
					Log.v(TAG, "postDataCreateAccount, request for user: " + username);
				}
				
				httppost.setEntity(requestBody);
				
				HttpClient httpclient = HttpClientFactory.createHttpClient();
				
				HttpResponse httpResponse = httpclient.execute(httppost);
				HttpEntity entity = httpResponse.getEntity();
				
				// get response content and convert it to a string
				responseString = BratazaApp.inputStreamToString(entity.getContent()).toString();
				if (BratazaApp.DEBUG) {
					Log.v(TAG, "postDataCreateAccount, responseString: " + responseString);
				}
				
				// true means only that a response body was read, whatever its HTTP status;
				// onPostExecute judges the JSON "status" field.
				return true;
				
			} catch (Exception e) {
				
				if (BratazaApp.DEBUG) {
					Log.v(TAG, "postDataCreateAccount, doInBackground, Exception: " + e);
				}
				
				// return false if failure
				return false;
				
			}
			
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			
			// check if http request was OK
			if (result) {
				
				try {
					
					// get (Response) status
					String status = BratazaApp.getJSONValue(responseString, "status");
					if (BratazaApp.DEBUG) {
						Log.v(TAG, "postDataCreateAccount, status: " + status);
					}
					
					// Only the exact string "Success" counts; a missing status (null) falls
					// through to the error branch.
					if (status != null && status.equals("Success")) {
						
						// log in with the new account; LoginActivity's result goes to StartActivity
						Intent i = new Intent(thisContext, LoginActivity.class);
						i.putExtra("un", username);
						i.putExtra("pw", password);
						i.putExtra("autoLogin", true);
						// FORWARD_RESULT hands this activity's pending result request to
						// LoginActivity, so LoginActivity's setResult reaches this screen's
						// caller. finish() then takes the sign-up screen off the stack.
						i.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
						startActivity(i);
						finish();
						
					} else {
						
						// get error message
						String errorMessage = "";
						
						// get (array) error/s
						JSONArray errors = BratazaApp.getJSONArray(responseString, "errors");
						// For example, {"errors":[{"errorMessage":"The username +46700000001 is
						// already taken"}]} shows that sentence. An empty array makes get(0)
						// throw, which ends in the catch below with the generic message.
						if (errors != null) {
							
							// get first object in error array
							String firstError = errors.get(0).toString();
							
							// get error message
							errorMessage = BratazaApp.getJSONValue(firstError, "errorMessage");
						}
						
						if (BratazaApp.DEBUG) {
							Log.v(TAG, "postDataCreateAccount, status: " + status + " (errorMessage: " + errorMessage + ")");
						}
						
						// With no errors array, or an empty errorMessage, the generic
						// R.string.error_createaccount text is shown instead.
						if (errorMessage != null && errorMessage.length() > 0) {
							createFailed(errorMessage);
						} else {
							String err = String.format(getResources().getString(R.string.error_createaccount));
							createFailed(err);
						}
						
					}
					
				} catch (Exception e) {
					
					if (BratazaApp.DEBUG) {
						Log.v(TAG, "postDataCreateAccount, onPostExecute, Exception: " + e);
					}
					
					// Any failure while reading the response JSON ends here, with the same generic
					// message.
					String err = String.format(getResources().getString(R.string.error_createaccount));
					createFailed(err);
					
				}
				
			} else {
				if (BratazaApp.DEBUG) {
					Log.v(TAG, "postDataCreateAccount, http request failed");
				}
				
				String err = String.format(getResources().getString(R.string.error_createaccount));
				createFailed(err);
				
			}
			
		}
		
	}
}
