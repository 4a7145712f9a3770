/*
 * Drives sign-in to the web app. The fields are filled from saved preferences or from intent
 * extras, and then the screen either opens Main, shows an error, or starts postDataLogin.
 * postDataLogin posts the credentials to /app/authenticate and, when the reply has a Success
 * status with data and debug sections, stores the token and chains getDataUserDetails. That second
 * task saves the profile, the credentials and isLoggedIn to the shared preferences, clears local
 * tables when a different user id arrives, and opens Main. Each failure path ends in loginFailed,
 * which on a manual attempt can still admit a previously logged-in user with matching credentials.
 */
package com.brataza.android.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.brataza.android.widget.gcm.GcmController;
import com.brataza.android.widget.whatisnew.WhatIsNewController;

import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends Activity {
	
	/**
	 * Log tag used by the debug-only Log.v calls below.
	 */
	String TAG = "Login";
	
	/**
	 * Application object, used for connectivity checks, dialogs, hiding the keyboard, the instance
	 * name, device registration and the database adapter.
	 */
	BratazaApp appContext;
	/**
	 * Same object as this; it lets the inner task classes pass the activity as a Context.
	 */
	Context thisContext;
	
	SharedPreferences bratazaPreferences;
	/**
	 * One editor is created in onCreate and reused by both tasks; its puts and removes are stored
	 * only when commit is called.
	 */
	SharedPreferences.Editor bratazaEditor;
	
	EditText un;
	EditText pw;
	/**
	 * Credentials taken from the starting intent; they are only copied into the fields, and the
	 * tasks read and send the fields, not these.
	 */
	String unSubmitted;
	String pwSubmitted;
	
	/**
	 * True only when the starting intent carries autoLogin set to true; with it set, loginFailed
	 * always shows the error instead of falling back to Main.
	 */
	Boolean autoLogin;
	
	/**
	 * True between onStop and the next onResume; loginFailed checks it so a task result arriving
	 * late shows no dialog and leaves the spinner alone.
	 */
	Boolean isStopped;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login);
				
		// get application context
		appContext = ((BratazaApp) getApplication());
		
		// setup link for this (login) activity
		thisContext = this;
		
		// get input fields
		un = (EditText)findViewById(R.id.login_username);
		pw = (EditText)findViewById(R.id.login_password);

		// initialize preferences
		bratazaPreferences = getSharedPreferences("BratazaPrefs", Context.MODE_PRIVATE);
		bratazaEditor = bratazaPreferences.edit();
			
		// is activity stopped
		isStopped = false;
		
		// initialize autoLogin
		autoLogin = false;
		
		// retrieve stored credentials and put into input fields
		un.setText(bratazaPreferences.getString("username", ""));
		// Saved credentials are shown first; extras from the intent below may overwrite them.
		pw.setText(bratazaPreferences.getString("password", ""));
		
		// get received bundle
		Intent i = getIntent();
		// The intent and its extras can each be null, so both are checked before use.
		if (i != null) {
			Bundle extras = i.getExtras();
			if (extras != null) {
								
				// autoLogin
				if (extras.getBoolean("autoLogin") == true) {
					// A missing autoLogin extra reads as false, so only an explicit true turns it
					// on.
					autoLogin = true;
				}
				
				// pre-fill fields with values from intent
				if (extras.getString("un") != null && extras.getString("pw") != null) {
					// Both strings must be present; a username without a password leaves the saved
					// values in the fields.
					unSubmitted = extras.getString("un");
					pwSubmitted = extras.getString("pw");
					if (BratazaApp.DEBUG) {
						Log.v(TAG, "unSubmitted: " + unSubmitted);
					}
					if (BratazaApp.DEBUG) {
						Log.v(TAG, "pwSubmitted: " + (pwSubmitted.length() > 0));
					}
					
					// put into fields
					un.setText(unSubmitted);
					pw.setText(pwSubmitted);
				}
							
			}
		}

		// auto-login, if possible
		if (autoLogin) {
			// Auto-login has four outcomes: online or offline, each split by whether the saved
			// state matches the fields.
			if (appContext.isConnected()) {
				// autologin enabled and internet available
				// if user previously logged in and username/password are the same, skip logging in again
				if (bratazaPreferences.getBoolean("isLoggedIn", false) && bratazaPreferences.getString("username", "").equals(un.getText().toString()) && bratazaPreferences.getString("password", "").equals(pw.getText().toString())) {
					if (BratazaApp.DEBUG) {
						Log.v(TAG, "auto-login, previously logged in, go to Main directly");
	        		}
					// go directly to Main
        			finish();
		    		// proceed to Main
		        	Intent m = new Intent();
		            m.setClass(thisContext, Main.class);
		            startActivity(m);
				} else {
					if (BratazaApp.DEBUG) {
						Log.v(TAG, "auto-login, not previously logged in or other user, run postDataLogin");
	        		}
					// run postDataLogin to login to server
					postDataLogin task = new postDataLogin(this);
					// The task reads the fields itself, so the empty argument array carries
					// nothing.
					task.execute(new String[] {});
				}
			} else {
				// autologin enabled and internet unavailable
				// if user previously logged in and username/password are the same, go directly to Main
				if (bratazaPreferences.getBoolean("isLoggedIn", false) && bratazaPreferences.getString("username", "").equals(un.getText().toString()) && bratazaPreferences.getString("password", "").equals(pw.getText().toString())) {
					if (BratazaApp.DEBUG) {
						Log.v(TAG, "auto-login offline, previously logged in, go to Main directly");
	        		}
	            	// go directly to Main
		            finish();
		    		// proceed to Main
		        	Intent m = new Intent();
		            m.setClass(thisContext, Main.class);
		            startActivity(m);
				} else {
					if (BratazaApp.DEBUG) {
						Log.v(TAG, "auto-login offline, not previously logged in or other user, display error.");
	        		}
					appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_no_internet)));
				}
			}
		}
		
	}
	
	@Override
	protected void onStop() {
		isStopped = true;
		super.onStop();
	}
			
	@Override
	protected void onResume() {
		if (BratazaApp.DEBUG) {
			Log.v(TAG, "onResume");
		}
		// Cleared on resume, so results arriving while the screen is visible again do show their
		// errors.
		isStopped = false;
		super.onResume();
	}
	
	/**
	 * Takes a View so it can serve as a click handler. Checks run in order: connectivity, then a
	 * non-empty username, then a non-empty password. The first check that fails shows its dialog,
	 * and postDataLogin starts only when all three pass.
	 */
	public void loginClick (View v) {
			
		if (BratazaApp.DEBUG) {
			Log.v(TAG, "username: " + un.getText().toString());
		}
		if (BratazaApp.DEBUG) {
			Log.v(TAG, "password entered: " + (pw.getText().length() > 0));
		}
						
		// hide keyboard
		appContext.hideKeyboard(thisContext);
				
		// check for internet connection
		if (appContext.isConnected()) {
			// Empty means zero characters; a username of only spaces passes and is sent.
			if (un.getText().toString().equals("")) {
				appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_no_username)));
			} else if (pw.getText().toString().equals("")) {
				appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_no_password)));
			} else {
				if (BratazaApp.DEBUG) {
					Log.v(TAG, "manual login, run postDataLogin.");
        		}
				// run postDataLogin to login to server
				postDataLogin task = new postDataLogin(this);
				task.execute(new String[] {});
			}
		} else {
			// no internet available
			appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_no_internet)));
		}
	}
	
	/**
	 * Common end of every failed attempt from either task. With autoLogin set, it only shows err.
	 * On a manual attempt, a user whose saved isLoggedIn state and credentials match the fields is
	 * sent on to Main with RESULT_OK, so a server or network failure does not keep them out.
	 */
	public void loginFailed(String err) {
		
		if (autoLogin) {
			if (BratazaApp.DEBUG) {
				Log.v(TAG, "auto-login (error), not previously logged in or other user, display error.");
			}
			if (!isStopped) {
				appContext.showDialog(thisContext, "ok", err);
			}
		} else {
			if (bratazaPreferences.getBoolean("isLoggedIn", false) && bratazaPreferences.getString("username", "").equals(un.getText().toString()) && bratazaPreferences.getString("password", "").equals(pw.getText().toString())) {
				if (BratazaApp.DEBUG) {
					Log.v(TAG, "manual login (error), previously logged in, go to Main directly anyway");
        		}
            	// go directly to Main
        		setResult(RESULT_OK);
	            // finish removes Login, so going back from Main does not return to it.
	            finish();
	    		// proceed to Main
	        	Intent m = new Intent();
	            m.setClass(thisContext, Main.class);
	            startActivity(m);
			} else {
				if (BratazaApp.DEBUG) {
					Log.v(TAG, "manual login (error), not previously logged in or other user, display error.");
        		}
				if (!isStopped) {
					appContext.showDialog(thisContext, "ok", err);
				}
			}
		}
		
		// stop spinner
		if (!isStopped) {
			// The spinner is hidden on every failure path, but only while the activity is not
			// stopped.
			ImageView spinner = (ImageView) findViewById(R.id.login_spinner);
			spinner.setVisibility(View.INVISIBLE);
		}
		
	}
	
	/**
	 * Back is replaced: Login finishes and StartActivity is brought forward with the same flags as
	 * backClick. Returning true consumes the key so the superclass does not also act on it.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	finish();
	    	Intent i = new Intent();
	        i.setClass(thisContext, StartActivity.class);
	        // clear the back stack
	        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        startActivity(i);
	        return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	    
    /**
     * Same navigation as the Back key, for an on-screen control.
     */
    public void backClick (View v) {
    	finish();
    	Intent i = new Intent();
        i.setClass(thisContext, StartActivity.class);
        // clear the back stack
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }
    
    /**
     * Help opens on top without finishing Login. CLEAR_TOP with SINGLE_TOP reuses a Help instance
     * already in the task instead of stacking another.
     */
    public void gotoHelp() {
    	// proceed to Help
    	Intent i = new Intent();
        i.setClass(thisContext, Help.class);
        // clear the back stack
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.help_menu, menu);
	    return true;
	}
	
	/**
	 * Only the help item is handled here; any other id goes to the superclass.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        	case R.id.menu_help:
        		gotoHelp();
        		return true;
        	default:
        		return super.onOptionsItemSelected(item);
        }
	}

	
	
	/** POST: /app/authenticate background task **/
	
	public class postDataLogin extends AsyncTask<String, Integer, Boolean> {

		/**
		 * Raw reply body, set in doInBackground and parsed in onPostExecute; it is read only when
		 * doInBackground returned true.
		 */
		private String responseString;
		
		/**
		 * Device clock at send time, passed with the server's requestTime and expiresOn to
		 * setNewToken.
		 */
		private Date localRequestTime;
		
		public postDataLogin(LoginActivity login) {
		}
		
		/**
		 * Runs on the UI thread before the request. firstLogin is committed first, so it is stored
		 * whatever the outcome of the call.
		 */
		@Override
		protected void onPreExecute() {
	        
			// reset status of first login successful flag
			bratazaEditor.putBoolean("firstLogin", true);
			bratazaEditor.commit();
			
			// start spinner
			ImageView spinner = (ImageView) findViewById(R.id.login_spinner);
			// The spinner drawable is set as the background and then cast back; the cast to
			// AnimationDrawable holds only if spinner_animation is a frame-animation drawable.
			spinner.setBackgroundResource(R.drawable.spinner_animation);
			AnimationDrawable frameAnimation = (AnimationDrawable) spinner.getBackground();
			frameAnimation.start();
			spinner.setVisibility(View.VISIBLE);
			
		}
		
		@Override
		protected Boolean doInBackground(String... arg) {
	        			
			// Request body has the shape data: instanceName, username, password, with the username
			// and password taken from the fields at the moment the task runs.
			String url = Brataza.webappPath + "/app/authenticate";
			if (BratazaApp.DEBUG) {
				Log.v(TAG, "postDataLogin, url: " + url);
			}
			
			HttpPost httppost = new HttpPost(url);
			httppost.addHeader("Content-Type", "application/json");
			
			// Any exception in this block, from building the JSON through reading the body,
			// returns false and reaches onPostExecute as a failed request.
			try { 
				JSONObject jsonData = new JSONObject();
				JSONObject jsonRequest = new JSONObject();
				
				jsonData.put("instanceName", appContext.instanceName);
				jsonData.put("username", un.getText().toString());
				jsonData.put("password", pw.getText().toString());
				jsonRequest.put("data", jsonData);

		        // The charset is given explicitly; StringEntity would otherwise encode with
		        // ISO-8859-1.
		        StringEntity requestBody = new StringEntity(jsonRequest.toString(), "UTF-8");
		        
		        if (BratazaApp.DEBUG) {
		        	Log.v(TAG, "postDataLogin, request for user: " + un.getText().toString());
		        }
		        
		        httppost.setEntity(requestBody);
		        
				HttpClient httpclient = HttpClientFactory.createHttpClient();
				
				// save local request time
				localRequestTime = new Date();
				
			    // localRequestTime is taken just before this blocking call, so the network delay
			    // falls after it.
			    HttpResponse httpResponse = httpclient.execute(httppost);
			    HttpEntity entity = httpResponse.getEntity();
			    
		        // get response content and convert it to a string
		        responseString = BratazaApp.inputStreamToString(entity.getContent()).toString();
		        if (BratazaApp.DEBUG) {
		        	Log.v(TAG, "postDataLogin, responseString: " + responseString);
		        }
					        		        				        
				// True means only that a body was read; the server may still report failure, which
				// onPostExecute checks.
				return true;
				
			} catch (Exception e) {
				
				if (BratazaApp.DEBUG) {
					Log.v(TAG, "postDataLogin, doInBackground, Exception: " + e);
				}
				
				// return false if failure
				return false;
				
			}
			
		}
		
	    /**
	     * Runs on the UI thread. The token is stored and getDataUserDetails chained only when
	     * there is a body, status is Success, and both data and debug are present. Every other
	     * case calls loginFailed with a message.
	     */
	    @Override
	    protected void onPostExecute(Boolean result) {
	    	
	    	// check if http request was OK
	    	if (result) {
	    		
	    		try {
	    			
		    		// Stays false unless the data and debug checks pass, so a Success status
		    		// missing either section falls into the error branch below.
		    		boolean loggedInSuccessFully = false;
		    		
		    		// get (Response) status
		        	String status = BratazaApp.getJSONValue(responseString, "status");
		    		if (BratazaApp.DEBUG) {
		    			Log.v(TAG, "postDataLogin, status: " + status);
	    			}
		    		
		    		// A null status is handled at the end as an invalid response with the generic
		    		// login error.
		    		if (status != null) {
		            	
		    			if (status.equals("Success")) {
		    				
		    				// get (outer) data
		    				String outerData = BratazaApp.getJSONValue(responseString, "data");
		    				
		    				// get (Response) debug requestTime value
		    				String debug = BratazaApp.getJSONValue(responseString, "debug");
		    				
		    				if (outerData != null && debug != null) {
		    				
			    				loggedInSuccessFully = true;
			    				
			    				// get (token) id value
			    				String token = BratazaApp.getJSONValue(outerData, "id");
			    				
			    				// get expiration time value
			    				String serverTokenExpirationTimeString = BratazaApp.getJSONValue(outerData, "expiresOn");
			    				
			    				// get (server) request time
		    					String serverRequestTimeString = BratazaApp.getJSONValue(debug, "requestTime");
		    					
		    					// get userId
		    					String userId = BratazaApp.getJSONValue(outerData, "appUserId");
		    										    				        	
		    					// create date objects for server request time and server suggested token expiration time
		    					Date serverRequestTime = TimeUtility.createDateTimeFromServerString(serverRequestTimeString);
		    					// Both times are parsed from the server's string format before
		    					// being handed to the token controller together with the local
		    					// send time.
		    					Date serverTokenExpirationTime = TimeUtility.createDateTimeFromServerString(serverTokenExpirationTimeString);
		    					
		    					// save token and times
		    					BratazaApp.authenticationTokenController().setNewToken(token, localRequestTime, serverRequestTime, serverTokenExpirationTime);

								// save userId temporarily
								bratazaEditor.putString("tempUserId", userId);
		    					// The user id is only kept as tempUserId here; getDataUserDetails
		    					// compares it with the stored userId before promoting it.
		    					bratazaEditor.commit();
		    										
			            		// fetch user details
		            			getDataUserDetails task = new getDataUserDetails(this);
								// Started from this callback, so the details request runs only
								// after the token was stored.
								task.execute(new String[] {});
		            		
		    				}
		    				
		    			}

		            	if (!loggedInSuccessFully) {
		            		
		            		// get error code
		            		String errorCode = "";
		            		
		            		// get error message
	                    	String errorMessage = "";
	                    	
	            			// get (array) error/s
	                    	JSONArray errors = BratazaApp.getJSONArray(responseString, "errors");
	            			// Only the first entry of errors is used. An empty array makes get(0)
	            			// throw JSONException, which the catch below turns into the generic
	            			// login error.
	            			if (errors != null) {
	            				
	            				// get first object in error array
				        		String firstError = errors.get(0).toString();
				        		
				        		// get error code
				        		errorCode = BratazaApp.getJSONValue(firstError, "errorCode");
				        			        		
		                    	// get error message
				        		errorMessage = BratazaApp.getJSONValue(firstError, "errorMessage");
	            			}

	            			if (BratazaApp.DEBUG) {
	        	        		Log.v(TAG, "postDataLogin, status: " + status + " (errorCode: " + errorCode + ", errorMessage: " + errorMessage + ")");
	        	        	}
		    				
		            		// A message from the server wins. Without one, the error code picks
		            		// the text: 420001 maps to the no-such-user string, and any other code
		            		// or none maps to the generic login error.
		            		if (errorMessage.length() > 0) {
		            			
		                		loginFailed(errorMessage);
		                		
		            		} else {
		            			
		                		// translate error code to error message
		                    	if (errorCode.equals("420001")) {
		                    		String err = String.format(getResources().getString(R.string.error_login_no_such_user));
		                    		loginFailed(err);
		                    	} else {
		                    		String err = String.format(getResources().getString(R.string.error_login));
		                    		loginFailed(err);
		                    	}
		                    	
		            		}
		                    	            				
		            	}
		        		
	            	} else {
	            		
	            		if (BratazaApp.DEBUG) {
	            			Log.v(TAG, "postDataLogin, invalid response");
	            		}
	            		
	            		String err = String.format(getResources().getString(R.string.error_login));
	            		loginFailed(err);
	            		
	            	}
	    		
	    		} catch (Exception e) {
	            	
	            	if (BratazaApp.DEBUG) {
	            		Log.v(TAG, "postDataLogin, onPostExecute, Exception: " + e);
	            	}
	            	
	            	// Any exception from parsing or storing above ends here with the generic login
	            	// message.
	            	String err = String.format(getResources().getString(R.string.error_login));
	        		loginFailed(err);
	        		
	            }
	    		
	    	} else {
	    		if (BratazaApp.DEBUG) {
	    			Log.v(TAG, "postDataLogin, http request failed");
	    		}
	    		
	    		String err = String.format(getResources().getString(R.string.error_login));
	    		loginFailed(err);
	    		
	    	}
	    	
	    }
		
	}
	
	
	/** GET: /app/users/details background task **/

	public class getDataUserDetails extends AsyncTask<String, Integer, Boolean> {

		/**
		 * Body of the details reply; read only when doInBackground returned true.
		 */
		private String responseString;
		
		/**
		 * Send time handed to updateExpirationTime when the details call returns Success.
		 */
		private Date localRequestTime;
		
		public getDataUserDetails(postDataLogin loginTask) {
		}
		
		@Override
		protected void onPreExecute() {
		}
	        
		/**
		 * Sent as a POST whose body holds authenticationToken, read from the token preference or
		 * empty if absent, and data holding only instanceName.
		 */
		@Override
		protected Boolean doInBackground(String... arg) {
	        
			String url = Brataza.webappPath + "/app/users/details";
			if (BratazaApp.DEBUG) {
				Log.v(TAG, "getDataUserDetails, url: " + url);
			}
			
			HttpPost httppost = new HttpPost(url);
			httppost.addHeader("Content-Type", "application/json");
			
			try { 
				
				JSONObject jsonData = new JSONObject();
				JSONObject jsonRequest = new JSONObject();
				
				jsonData.put("instanceName", appContext.instanceName);
				// add authentication token
				jsonRequest.put("authenticationToken", bratazaPreferences.getString("token", ""));
				// The token sits at the top level beside data, not inside it.
				jsonRequest.put("data", jsonData);

				StringEntity requestBody = new StringEntity(jsonRequest.toString(), "UTF-8");
		        if (BratazaApp.DEBUG) {
		        	Log.v(TAG, "getDataUserDetails, request data: " + jsonData.toString());
		        }
		        httppost.setEntity(requestBody);
	
		    	HttpClient httpclient = HttpClientFactory.createHttpClient();
	
		    	// save local request time
				localRequestTime = new Date();

		    	HttpResponse httpResponse = httpclient.execute(httppost);
			    HttpEntity entity = httpResponse.getEntity();
		        
		        // get response content and convert it to a string
		        responseString = BratazaApp.inputStreamToString(entity.getContent()).toString();
		        if (BratazaApp.DEBUG) {
		        	Log.v(TAG, "getDataUserDetails, responseString: " + responseString);
		        }
			    
		    	// As in postDataLogin, true only means a body arrived.
		    	return true;
		    	
		    } catch (Exception e) {
		    	
		    	if (BratazaApp.DEBUG) {
		    		Log.v(TAG, "getDataUserDetails, doInBackground, Exception: " + e);
		    	}
		    	
		        // return false if failure
		    	return false;
		    	
		    }
	        
	    }

		/**
		 * Login completes only on a Success status with a data section. Any error, null status,
		 * exception or failed request calls loginFailed with the user-details error string.
		 */
		@Override
	    protected void onPostExecute(Boolean result) {
	    	
	    	// check if http request was OK
	    	if (result) {
	    		
	    		try {
	    			
	        		// get (Response) status
	            	String status = BratazaApp.getJSONValue(responseString, "status");
	            	if (BratazaApp.DEBUG) {
	            		Log.v(TAG, "getDataUserDetails, status: " + status);
	        		}
	            	
	            	if (status != null) {
	            		
		            	// On Success the expiration is refreshed from localRequestTime before data
		            	// is checked, so it happens even if data turns out to be missing.
		            	if (status.equals("Success")) {
		            							    								            								    			
		            		// update token expiration time
		    				BratazaApp.authenticationTokenController().updateExpirationTime(localRequestTime);
		            		
		            		// get (outer) data
		    				String outerData = BratazaApp.getJSONValue(responseString, "data");

		            		if (outerData != null) {
			            		
			            		// get inner data
					    		// get displayName
					    		String displayName = BratazaApp.getJSONValue(outerData, "displayName");
					    		// get firstName
					    		String firstName = BratazaApp.getJSONValue(outerData, "firstName");
					    		// get lastName
					    		String lastName = BratazaApp.getJSONValue(outerData, "lastName");
					    		// get phoneNumber
					    		String phoneNumber = BratazaApp.getJSONValue(outerData, "phoneNumber");
					    		// get emailAddress
					    		String emailAddress = BratazaApp.getJSONValue(outerData, "emailAddress");
					    		// get avatar
					    		String avatar = BratazaApp.getJSONValue(outerData, "avatar");
					    		
					    		if (BratazaApp.DEBUG) {
					    			Log.v(TAG, "displayName: " + displayName);
					    		}
					    		if (BratazaApp.DEBUG) {
					    			Log.v(TAG, "firstName: " + firstName);
					    		}
					    		if (BratazaApp.DEBUG) {
					    			Log.v(TAG, "lastName: " + lastName);
					    		}
					    		if (BratazaApp.DEBUG) {
					    			Log.v(TAG, "phoneNumber: " + phoneNumber);
					    		}
					    		if (BratazaApp.DEBUG) {
					    			Log.v(TAG, "emailAddress: " + emailAddress);
					    		}
					    		if (BratazaApp.DEBUG) {
					    			Log.v(TAG, "avatar: " + avatar);
					    		}
					    		
					    		// save user details locally
					    		bratazaEditor.putString("displayName", displayName);
					    		bratazaEditor.putString("firstName", firstName);
					    		bratazaEditor.putString("lastName", lastName);
					    		bratazaEditor.putString("phone", phoneNumber);
					    		bratazaEditor.putString("email", emailAddress);
					    		bratazaEditor.putString("avatar", avatar);
					    		// get temp userId
					    		String tempUserId = bratazaPreferences.getString("tempUserId", "");
					    		// save username/password
					    		// used for comparing credentials on later logins
					    		bratazaEditor.putString("username", un.getText().toString());
	        					// The field text is saved as the credentials that onCreate and
	        					// loginFailed later compare; all puts here wait for the single
	        					// commit below.
	        					bratazaEditor.putString("password", pw.getText().toString());
					    		// remove temp userId
					    		bratazaEditor.remove("tempUserId");
					    		// set isLoggedIn pref
					            bratazaEditor.putBoolean("isLoggedIn", true);
					            // set notifications pref to default on Froyo or above
					            if (bratazaPreferences.contains("notifications") == false) {
					            	// An existing notifications choice is kept. Only when the key
					            	// is absent is a default written: true on API level 8 (Froyo)
					            	// and above, false below.
					            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					            		bratazaEditor.putBoolean("notifications", true);
					            	} else {
					            		bratazaEditor.putBoolean("notifications", false);
					            	}
					            }
					    		
					    		// Stored userId against tempUserId has three cases. Empty stored
					    		// adopts the new id. An equal id keeps everything. A different id
					    		// replaces it, drops defaultInboxId and lastUpdate, and wipes the
					    		// local tables; for example, stored 17 and new 23 clears the data,
					    		// while 17 and 17 keeps it.
					    		if (bratazaPreferences.getString("userId", "").equals("")) {
					    			// if this is the first time a user is logged in, saving userId is enough
				    				if (BratazaApp.DEBUG) {
				    	    			Log.v(TAG, "first user");
				    	    		}
					    			bratazaEditor.putString("userId", tempUserId);
					    		} else if (bratazaPreferences.getString("userId", "").equals(tempUserId)) {
									// if same user is reauthenticating, do nothing, i.e. don't replace existing user preferences
									if (BratazaApp.DEBUG) {
				    	    			Log.v(TAG, "existing user");
				    	    		}
								} else {
									// if another user logs in, remove the previous user's data
									if (BratazaApp.DEBUG) {
				    	    			Log.v(TAG, "new user");
				    	    		}
									// replace old userId with new
									bratazaEditor.putString("userId", tempUserId);
									// remove defaultInboxId
									bratazaEditor.remove("defaultInboxId");
									// remove the previous user's lastUpdate
									bratazaEditor.remove("lastUpdate");
									// delete all data in database
									appContext.dbAdapter.deleteAllPostsUsers();
									// These table deletions are called here, before the preference
									// changes above are committed.
									appContext.dbAdapter.deleteAllPostsInboxes();
									appContext.dbAdapter.deleteAllPostsConversations();
									appContext.dbAdapter.deleteAllPostsMessages();
									appContext.dbAdapter.deleteAllPostsMetadata();
									appContext.dbAdapter.deleteAllPostsOfflineMessages();
									appContext.dbAdapter.deleteAllPostsDraftMessages();
									appContext.dbAdapter.deleteAllPostsForms();
									appContext.dbAdapter.deleteAllPostsFormPaths();
									appContext.dbAdapter.deleteAllPostsFormPathAlternatives();
								}
					    		
					    		// commit
					    		bratazaEditor.commit();
					    		
					    		if (BratazaApp.DEBUG) {
					    			Log.v(TAG, "userId: " + bratazaPreferences.getString("userId", ""));
					    		}
						        
					    		// proceed to Whats New
					    		WhatIsNewController.sendRequest(LoginActivity.this);
					    		
					    		// update or add user device to server
					    		appContext.updateOrAddUserDevice(thisContext, GcmController.getStoredRegistrationId(LoginActivity.this));
					    		
					    		// exit Login with OK code
					    		setResult(RESULT_OK);
					    		// Finishing with RESULT_OK before starting Main mirrors the
					    		// fallback path in loginFailed.
					    		finish();
					    		// proceed to Main
					        	Intent m = new Intent();
					            m.setClass(thisContext, Main.class);
					            startActivity(m);
				            	
		            		} else {
		            			
				            	if (BratazaApp.DEBUG) {
				    				Log.v(TAG, "getDataUserDetails, empty response");
				            	}
				            	
			            		// Success without data still fails the login, though the
			            		// expiration time was already updated above.
			            		String err = String.format(getResources().getString(R.string.error_getuserdetails));
			            		loginFailed(err);
			            		
		            		}
		            		
		            	} else {
		            		
		            		// get (array) error/s
		                	JSONArray errors = BratazaApp.getJSONArray(responseString, "errors");
		            		
		                	// get error code
		            		String errorCode = "";
		            		
		            		// get error message
	                    	String errorMessage = "";
	                    	
	                    	// The error code and message are read only for the debug log; the user
	                    	// always sees the same generic details error.
	                    	if (errors != null) {
	                    	
		            			// get first object in error array
			            		String firstError = errors.get(0).toString();
			            		// get error code
		                		errorCode = BratazaApp.getJSONValue(firstError, "errorCode");
		                    	// get error message
		                		errorMessage = BratazaApp.getJSONValue(firstError, "errorMessage");
	                    	}
		            		
		                	if (BratazaApp.DEBUG) {
		                		Log.v(TAG, "getDataUserDetails, status: " + status + " (errorCode: " + errorCode + ", errorMessage: " + errorMessage + ")");
		                	}
		                	
		            		// show a generic error
	                    	String err = String.format(getResources().getString(R.string.error_getuserdetails));
			                loginFailed(err);
	            			
		            	}
		            	
	            	} else {
	            		
	            		if (BratazaApp.DEBUG) {
	            			Log.v(TAG, "getDataUserDetails, invalid response");
						}
	            		
	            		String err = String.format(getResources().getString(R.string.error_getuserdetails));
	            		loginFailed(err);
	            		
	            	}
	            
	    		} catch (Exception e) {
	            	
	            	if (BratazaApp.DEBUG) {
	            		Log.v(TAG, "getDataUserDetails, onPostExecute, Exception: " + e);
	            	}
	            	
	            	String err = String.format(getResources().getString(R.string.error_getuserdetails));
	        		loginFailed(err);
	        		
	            }
	    		
	    	} else {
	    		if (BratazaApp.DEBUG) {
	    			Log.v(TAG, "getDataUserDetails, http request failed");
	    		}
	    		
	    		// A failed details request also goes through loginFailed, so on a manual attempt
	    		// its fallback can still send a matching known user to Main.
	    		String err = String.format(getResources().getString(R.string.error_getuserdetails));
	    		loginFailed(err);
	    		
	    	}
	    	
	    }
        
	}
	
}
