/*
 * Settings screen built from a preference XML. It mirrors the notifications flag between the
 * private "BratazaPrefs" store and the default preferences, opens help and the step-by-step
 * instructions, and sends the user to Main to refresh or to open the outbox. The level and inboxId
 * from the launching intent, or from a later one through onNewIntent, decide whether the outbox
 * entry is enabled and are forwarded to Main. Logout asks for a new login when the token has
 * expired. Otherwise it runs postDataRemoveUserDevice, which unregisters the device on the server
 * and, on success, wipes stored preferences and local tables before opening the Brataza activity.
 * isStopped, toggled in onStop and onResume, keeps error dialogs from opening while the screen is
 * not visible.
 */
package com.brataza.android.widget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import com.brataza.android.widget.activities.stepbystepinstructions.InstructionsActivity;
import com.brataza.android.widget.whatisnew.UserNotificationController;

import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class Settings extends PreferenceActivity {
    String TAG = "Settings";
    /**
     * Result code returned to the caller after the device has been unregistered successfully.
     */
    static final int RESULT_CLOSE = 22;

    /**
     * Private store holding the notifications flag, token and deviceId. A successful logout clears
     * all of it through bratazaEditor.
     */
    SharedPreferences bratazaPreferences;
    SharedPreferences.Editor bratazaEditor;
    Context thisContext;
    BratazaApp appContext;
    /**
     * True between onStop and onResume. The logout task checks it before showing any dialog.
     */
    Boolean isStopped;
	Preference helpPref, stepByStepPref, notificationsPref, changePasswordPref, refreshPref, outboxPref, logoutPref;

    /**
     * Access level taken from the launching intent. A value of 0 or less disables the outbox
     * entry, and the value is forwarded unchanged to Main together with inboxId.
     */
    int level = 0;
    String inboxId;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);

        appContext = (BratazaApp) getApplicationContext();
		thisContext = this;
		bratazaPreferences = getSharedPreferences("BratazaPrefs", Context.MODE_PRIVATE);
		bratazaEditor = bratazaPreferences.edit();
		isStopped = false;

		helpPref = findPreference("helpPref");
		stepByStepPref = findPreference("stepByStepPref");
		notificationsPref = findPreference("notificationsPref");
		changePasswordPref = findPreference("changePasswordPref");
		refreshPref = findPreference("refreshPref");
		outboxPref = findPreference("outboxPref");
		logoutPref = findPreference("logoutPref");

		Intent thisIntent = getIntent();

		if(thisIntent != null) {
			Bundle extras = thisIntent.getExtras();

			if(extras != null) {
				// getInt returns 0 when the key is absent, so extras without a level leave the
				// outbox disabled below.
				level = extras.getInt("level");
				inboxId = extras.getString("inboxId");
			}
		}

		// Here the entry can only be disabled. onNewIntent also enables it again when a later
		// level is positive.
		if(level<=0) {
			outboxPref.setEnabled(false);
		}

		// Copies the stored "notifications" flag into the default preferences and into the
		// checkbox, which has already read its last persisted state, so it shows the stored value.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor spEdit;
        spEdit = prefs.edit();
        spEdit.putBoolean("notificationsPref", bratazaPreferences.getBoolean("notifications", false));
        spEdit.commit();
        ((CheckBoxPreference)notificationsPref).setChecked(bratazaPreferences.getBoolean("notifications", false));
        
		notificationsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {			
			public boolean onPreferenceChange(Preference preference,Object newValue) {
				// The checkbox's new value is compared by its text form to decide the stored flag.
				// Returning true lets the checkbox also save its new state to the default
				// preferences.
				if(newValue.toString().equals("true")) {
					bratazaEditor.putBoolean("notifications", true);
					bratazaEditor.commit();
				} else {
					bratazaEditor.putBoolean("notifications", false);
					bratazaEditor.commit();
				}
				return true;
			};
		});

		helpPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent();
				i.setClass(thisContext, Help.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
				
				startActivity(i);
				return false;
			}
		});
		
		stepByStepPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			
			public boolean onPreferenceClick(Preference preference) {
				InstructionsActivity.start(Settings.this, true);
				return false;
			}
		});
		
		refreshPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent();
				i.setClass(thisContext, Main.class);
				
				// Main receives the current level and inboxId plus a refresh flag. The outbox
				// entry below sends the same pair with gotoOutbox instead.
				i.putExtra("level", level);
				i.putExtra("inboxId", inboxId);
				i.putExtra("refresh", true);

				startActivity(i);
				return true;
			}
		});
		
		outboxPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent();
				i.setClass(thisContext, Main.class);
				
				i.putExtra("level", level);
				i.putExtra("inboxId", inboxId);
				i.putExtra("gotoOutbox", true);

				startActivity(i);
				return true;
			}
		});
		
		logoutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			
			public boolean onPreferenceClick(Preference preference) {
				
				// An expired token skips the server call and goes to reLogin. Otherwise the device
				// is unregistered in the background.
				if (BratazaApp.authenticationTokenController().tokenHasExpired()) {
					appContext.reLogin(thisContext);
				} else {
					new postDataRemoveUserDevice().execute();					
				}
				return true;
			}
		});
	}
	
	
	@Override
	protected void onStop() {
		isStopped = true;
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		if(BratazaApp.DEBUG) Log.v(TAG,"onResume");
		isStopped = false;
		super.onResume();
	}

	/**
	 * Applies the level and inboxId of an intent delivered to the running instance. If the new
	 * intent has no extras, the previous values stay. Unlike onCreate, this also enables the
	 * outbox entry again when the level is positive.
	 */
	@Override
    protected void onNewIntent(Intent intent) {

		Bundle extras;

		if(intent != null) {
			extras = intent.getExtras();

			if(extras != null) {
                level = extras.getInt("level");
				inboxId = extras.getString("inboxId");
            }
        }

        if(level<=0) {
            outboxPref.setEnabled(false);			
        } else {
			outboxPref.setEnabled(true);
		}
    }

	
	/**
	 * AsyncTask to call server and remove user device
	 *
	 */	
	public class postDataRemoveUserDevice extends AsyncTask<String, Integer, Boolean> {
		
		// Response from server and expire time for auth token
		private String responseString;
		/**
		 * Set just before the request is sent, so on success the token expiry is updated from this
		 * moment rather than from when the reply arrived.
		 */
		private Date localRequestTime;
		
		protected void onPreExecute (){
		}
		
		/**
		 * Runs off the UI thread and only sends the request and keeps the raw reply, which
		 * onPostExecute parses. The body is {"authenticationToken": token, "data": {"hardwareId":
		 * deviceId}}, with empty strings for keys that are not stored. Any exception, such as a
		 * network failure, makes it return false.
		 */
		protected Boolean doInBackground(String... args) {
	        
			Boolean taskSuccess;
			
	        String url = Brataza.webappPath + "/app/users/unregister-device";
	        
	        if(BratazaApp.DEBUG) Log.v(TAG,"postDataRemoveUserDevice, url: " + url);

	        HttpPost httppost = new HttpPost(url);
			httppost.addHeader("Content-Type", "application/json");

	        try {
	            JSONObject jsRemoveUserDevice = new JSONObject();
				JSONObject jsRequest = new JSONObject();

				jsRemoveUserDevice.put("hardwareId", bratazaPreferences.getString("deviceId", ""));

	            jsRequest.put("authenticationToken", bratazaPreferences.getString("token", ""));
	            jsRequest.put("data", jsRemoveUserDevice);

	            StringEntity se = new StringEntity(jsRequest.toString(), "UTF-8");

		        // The authentication token is left out of the log
		        if(BratazaApp.DEBUG) Log.v(TAG,"postDataRemoveUserDevice, request: " + jsRemoveUserDevice.toString());

	            httppost.setEntity(se);
	            
	            HttpClient httpClient = HttpClientFactory.createHttpClient();

	            
	            localRequestTime = new Date();

	            HttpResponse response = httpClient.execute(httppost);
	            responseString = BratazaApp.inputStreamToString(response.getEntity().getContent()).toString();
	            
		        if(BratazaApp.DEBUG) Log.v(TAG,"postDataRemoveUserDevice, responseString: " + responseString);
		        
	            taskSuccess=true;
	        } catch (Exception e) {
		        if(BratazaApp.DEBUG) Log.v(TAG,"postDataRemoveUserDevice, doInBackground, Exception: " + e);

	        	taskSuccess=false;
	        }	
	        
	        return taskSuccess;
		}

		/**
		 * Runs on the UI thread. Only the status "Success" logs out locally, and "Unauthorized"
		 * asks for a new login. Any other status, a missing status, an exception while parsing or
		 * a failed request all show the same error dialog, and only while the screen is not
		 * stopped.
		 */
		protected void onPostExecute( Boolean taskSuccess) {
			
			if(taskSuccess) {
	            
				try {
		            String status;
		            
		            // Get status
					status = BratazaApp.getJSONValue(responseString,"status");

			        if(BratazaApp.DEBUG) Log.v(TAG,"postDataRemoveUserDevice, status: " + status);

					if(status != null) {
						if(status.equals("Success")) {
							BratazaApp.authenticationTokenController().updateExpirationTime(localRequestTime);

							//Clear all notifications
							UserNotificationController.cancelAllMessages(Settings.this);
							
				            // Clears every key in BratazaPrefs, token and deviceId included, then
				            // deletes every local table through dbAdapter.
				            bratazaEditor.clear();
				            bratazaEditor.commit();

 				            appContext.dbAdapter.deleteAllPostsUsers();
 				            appContext.dbAdapter.deleteAllPostsInboxes();
 				            appContext.dbAdapter.deleteAllPostsConversations();
 				            appContext.dbAdapter.deleteAllPostsMessages();
 				            appContext.dbAdapter.deleteAllPostsMetadata();
 				            appContext.dbAdapter.deleteAllPostsOfflineMessages();
 				            appContext.dbAdapter.deleteAllPostsDraftMessages();
 				            appContext.dbAdapter.deleteAllPostsForms();
 				            appContext.dbAdapter.deleteAllPostsFormPaths();
 				            appContext.dbAdapter.deleteAllPostsFormPathAlternatives();
 				            
 				            // The result is set before finish so that it reaches the caller. The
 				            // Brataza activity is then started with NEW_TASK from the finishing
 				            // screen.
 				            setResult(RESULT_CLOSE);
				            finish();
							
				            Intent i = new Intent();
							i.setClass(thisContext, Brataza.class);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							
							startActivity(i);

						} else if(status.equals("Unauthorized")){
							
							appContext.reLogin(thisContext);
							
						} else {
							String errorCode = "";
							String errorMessage = "";
							
				            JSONArray errors = BratazaApp.getJSONArray(responseString, "errors");
				            
				            // We only expect one error...
				            if(errors != null) {
				            	// Only the first error is read. An empty array throws here, and
				            	// the catch below then shows the error dialog.
				            	String errorsString = errors.get(0).toString();
								errorCode = BratazaApp.getJSONValue(errorsString,"errorCode");
								errorMessage = BratazaApp.getJSONValue(errorsString,"errorMessage");
				            }
							
					        if(BratazaApp.DEBUG) Log.v(TAG,"postDataRemoveUserDevice, status: " + status + " (errorCode: "+errorCode+", errorMessage: "+errorMessage+")" );
							
							if(!isStopped) {
								appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_removeuserdevice)));
							}
						}						
					} else {
						
				        if(BratazaApp.DEBUG) Log.v(TAG,"postDataRemoveUserDevice, invalid response");

						if(!isStopped) {
							appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_removeuserdevice)));
						}
					}				
				} catch (Exception e) {
			        if(BratazaApp.DEBUG) Log.v(TAG,"postDataRemoveUserDevice, onPostExecute, Exception: " + e);

			        if(!isStopped) {
			        	appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_removeuserdevice)));
					}
		        }	
        	} else {
		        if(BratazaApp.DEBUG) Log.v(TAG,"postDataRemoveUserDevice, http request failed");

		        if(!isStopped) {
	        		appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_removeuserdevice)));
	    		}
        	} 
        }
	}
	
}
