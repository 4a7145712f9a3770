/*
 * Dialog preference that lets the user change their password. onCreateDialogView builds a two-row
 * form and loads the "BratazaPrefs" preferences. When the dialog is confirmed, onDialogClosed
 * checks that both fields are filled and that the old password matches the stored "password"
 * value, then starts postDataChangePassword. That task posts the old and new passwords, with the
 * stored token, as JSON to the change-password service. Its background step only sends the request
 * and keeps the raw reply; onPostExecute reads the status on the UI thread and either saves the
 * new password, calls reLogin, or shows an error dialog.
 */
package android.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brataza.android.widget.Brataza;
import com.brataza.android.widget.HttpClientFactory;
import com.brataza.android.widget.BratazaApp;
import com.brataza.android.widget.R;

import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONObject;

public class PreferenceChangePassword extends DialogPreference {

	/** Application-specific variables **/
	String TAG = "PreferenceChangePassword";
	/**
	 * thisContext is the context the preference was inflated with and is used for views and
	 * dialogs; appContext is the application object cast to BratazaApp, and the cast throws
	 * ClassCastException if the application is of another class.
	 */
	Context thisContext;
	BratazaApp appContext;
	/**
	 * Both stay null until onCreateDialogView runs, so onDialogClosed and the task depend on the
	 * dialog view having been built first.
	 */
	SharedPreferences bratazaPreferences;
	SharedPreferences.Editor bratazaEditor;
	
	/** UI elements **/
	LinearLayout layout;
	LinearLayout row1;
	LinearLayout row2;
	/**
	 * New boxes are created on every onCreateDialogView call, so each opening of the dialog starts
	 * with empty fields.
	 */
	EditText oldPasswordBox;
	EditText newPasswordBox;
	EditText newPasswordBox2;
	TextView oldPasswordLabel;
	TextView newPasswordLabel;
	TextView newPasswordLabel2;
	

	public PreferenceChangePassword(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		thisContext = context;
		
        // Get the application context to manage global variables
        appContext = (BratazaApp) thisContext.getApplicationContext();
        

	}

	@Override
	protected View onCreateDialogView() {
		
		// The preferences are fetched again on each opening; MODE_MULTI_PROCESS makes
		// getSharedPreferences reload the file if another process has written it.
		bratazaPreferences = thisContext.getSharedPreferences("BratazaPrefs", Context.MODE_MULTI_PROCESS);
		bratazaEditor = bratazaPreferences.edit();
		
		layout = new LinearLayout(thisContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		// setPadding takes raw pixels, so the inset does not scale with screen density.
		layout.setPadding(10, 10, 10, 10);
		
		row1 = new LinearLayout(thisContext);
		row1.setOrientation(LinearLayout.HORIZONTAL);

		oldPasswordLabel = new TextView(thisContext);
		oldPasswordLabel.setText(R.string.oldpassword_form);
		oldPasswordLabel.setTextSize(18f);
		oldPasswordLabel.setTextColor(Color.WHITE);
		// Width 0 with weight 4 on the label and 3 on the box splits each row 4:7 to 3:7; on a 700
		// px row the label gets 400 px and the box 300 px.
		oldPasswordLabel.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 4));

		oldPasswordBox = new EditText(thisContext);
		oldPasswordBox.setInputType(InputType.TYPE_CLASS_TEXT);
		oldPasswordBox.setSingleLine(true);
		oldPasswordBox.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 3));
		
		
		row2 = new LinearLayout(thisContext);
		row2.setOrientation(LinearLayout.HORIZONTAL);
		
		
		newPasswordLabel = new TextView(thisContext);
		newPasswordLabel.setText(R.string.newpassword_form);
		newPasswordLabel.setTextSize(18f);
		newPasswordLabel.setTextColor(Color.WHITE);
		newPasswordLabel.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 4));
		
		newPasswordBox = new EditText(thisContext);
		newPasswordBox.setInputType(InputType.TYPE_CLASS_TEXT);
		newPasswordBox.setSingleLine(true);
		newPasswordBox.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 3));
		

		// Label then box within a row, and row1 above row2, gives old password on top and new
		// password below.
		row1.addView(oldPasswordLabel);
		row1.addView(oldPasswordBox);
		
		layout.addView(row1);
		
		row2.addView(newPasswordLabel);
		row2.addView(newPasswordBox);
		
		layout.addView(row2);
		
		
		// DialogPreference places the returned view as the dialog's body.
		return layout;
	}

	/**
	 * positiveResult is true only for the positive button; any other way of closing does nothing.
	 */
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		
		// If positive button clicked, validate the input and try to change the password
		if (positiveResult) {
			
            // Only the lengths are logged, and only when DEBUG is set.
            if (BratazaApp.DEBUG)
	            Log.v(TAG, "old password length: " + oldPasswordBox.getText().toString().length());
            if (BratazaApp.DEBUG)
	            Log.v(TAG, "new password length: " + newPasswordBox.getText().toString().length());
            
            if (BratazaApp.DEBUG)
            	Log.v(TAG, "comparing old password with stored password");
            // Only truly empty text is rejected; a single space has length 1 and passes this
            // check.
            if (oldPasswordBox.getText().toString().equals("") || newPasswordBox.getText().toString().equals("")) {

				String error_message = String.format(thisContext.getResources().getString(R.string.error_changepassword_empty_fields));
				appContext.showDialog(thisContext, "ok", error_message);
				
            } else {
            	
            	// Empty input was rejected above, so if no password is stored the default "" can
            	// never match here.
            	if (oldPasswordBox.getText().toString().equals(bratazaPreferences.getString("password", ""))) {
    			
		            // With an expired token the app logs in again instead of posting, and the
		            // typed change is not retried here.
		            if (BratazaApp.authenticationTokenController().tokenHasExpired()) {
		            	appContext.reLogin(thisContext);
		            
		            } else {
		    			// The task reads the boxes and preferences through the enclosing instance,
		    			// not through its constructor argument.
		    			new postDataChangePassword(this).execute();
		            }			
				
            	} else {
            		
      				String error_message = String.format(thisContext.getResources().getString(R.string.error_changepassword_incorrect_old_password));
    				appContext.showDialog(thisContext, "ok", error_message);
            		
            	}
            	
            }
		
		}

	}
	
	/**
	 * Post data (try to change password) via asynchronous tasks when user confirms the dialog
	 * 
	 **/
	public class postDataChangePassword extends AsyncTask<String,Integer,Boolean> {
		
		/**
		 * Set just before the request is sent; on success it becomes the reference time for the
		 * token's new expiration, so the send time is used, not the reply time.
		 */
		private Date localRequestTime;
		/**
		 * Carries the raw reply from doInBackground to onPostExecute.
		 */
		private String responseString;

		public postDataChangePassword(PreferenceChangePassword preferenceChangePassword) {}

		protected void onPreExecute() {}

		@Override
		protected Boolean doInBackground(String... params) {
		
			// Create a new HttpClient and Post Header and set the url of the change password service
			String url = Brataza.webappPath + "/app/users/change-password";
		    if (BratazaApp.DEBUG) 
		    	Log.v(TAG, "postDataChangePassword, url: " + url);
	        
			HttpPost httppost = new HttpPost(url);

			httppost.addHeader("Content-Type","application/json");

			try {

				// Create the json-object
				JSONObject dataObject = new JSONObject();
				// The body takes the form {"authenticationToken": token, "data": {"oldPassword":
				// …, "newPassword": …}}, which is the same envelope AuthorizedRequestWrapper
				// builds.
				JSONObject requestObject = new JSONObject();
				
				// Add the contents to the json-object
				dataObject.put("oldPassword", oldPasswordBox.getText().toString());
				dataObject.put("newPassword", newPasswordBox.getText().toString());
				// If no token is stored, an empty string is sent.
				requestObject.put("authenticationToken", bratazaPreferences.getString("token", ""));
				requestObject.put("data", dataObject);

				// Build the string entity to add to the http post
				StringEntity se = new StringEntity(requestObject.toString(), HTTP.UTF_8);

				if (BratazaApp.DEBUG) 
					Log.v(TAG, "postDataChangePassword, request created");
					
				// Add the string entity to the http-request
				httppost.setEntity(se);
					
				// Create a httpClient to execute the post and then get the response
				HttpClient httpClient = HttpClientFactory.createHttpClient();
				localRequestTime = new Date();
                // The HTTP status code is not checked; the body is read for any code, and success
                // is judged only from the JSON status in onPostExecute.
                HttpResponse response = httpClient.execute(httppost);
                
                // Get the response string from the http post
                responseString = BratazaApp.inputStreamToString(response.getEntity().getContent()).toString();
                if (BratazaApp.DEBUG) 
                	Log.v(TAG, "postDataChangePassword, responseString: " + responseString);
                
		        // true means only that a reply body was read, not that the password changed.
		        return true;
		        
			} catch (Exception e) {
	            if (BratazaApp.DEBUG) 
	            	Log.v(TAG, "postDataChangePassword, doInBackground, Exception: " + e);
				// Any failure while building, sending or reading, such as a network or JSON error,
				// ends here and leads to the generic error dialog.
				return false;
			}
	        
		}
		
		/**
		 * Runs on the UI thread, so it can update preferences and show dialogs or toasts.
		 */
		protected void onPostExecute(Boolean taskSuccess) {
			
			if (taskSuccess) {
				// Handle the response and parse the data looking for passed parameters
					try {
						
						// Get the status from the service request
						String status = BratazaApp.getJSONValue(responseString, "status");
			            if (BratazaApp.DEBUG) 
			            	Log.v(TAG, "postDataChangePassword, status: " + status);

						// A reply with no "status" value is handled as an invalid response.
						if (status != null) {

							// If server responds with success update the stored password
							if (status.equals("Success")) {
								
					            // Update the time for when the authentication token expires
					            BratazaApp.authenticationTokenController().updateExpirationTime(localRequestTime);
								
								// Update preferences with new password
								bratazaEditor.putString("password", newPasswordBox.getText().toString());
								// commit writes synchronously, so the next onDialogClosed
								// comparison already uses the new password.
								bratazaEditor.commit();
					            
								// Show a little toast that the password have been changed
					            Toast toast = Toast.makeText(appContext, R.string.success_changepassword, Toast.LENGTH_LONG); 
					            toast.show();
					            
							// If server responds with unauthorized, try to re-login
							} else if (status.equals("Unauthorized")) {

								// The stored password is left unchanged when the server answers
								// "Unauthorized".
								appContext.reLogin(thisContext);
					            
							// If server responds with error, prompt a dialog with info on error
							} else {

								// Only the first error is read. If "errors" is absent, the code
								// and message stay ""; an empty array makes get(0) throw, which
								// leads to the catch below.
								JSONArray errors = BratazaApp.getJSONArray(responseString, "errors");
	
								String errorCode = "";
								String errorMessage = "";
								
								if (errors != null) {
					
									String errorString = errors.get(0).toString();
									errorCode = BratazaApp.getJSONValue(errorString, "errorCode");
									errorMessage = BratazaApp.getJSONValue(errorString, "errorMessage");
									
								}
					            if (BratazaApp.DEBUG) 
					            	Log.v(TAG, "postDataChangePassword, status: " + status + " (errorCode: " + errorCode + ", errorMessage: " + errorMessage + ")");
	
								// The code and message go only to the debug log; the user sees the
								// same fixed error string on every failure path.
								appContext.showDialog(thisContext, "ok_login", String.format(appContext.getResources().getString(R.string.error_changepassword)));
								
							}
							
						// If the response has no status
						} else {
							
				            if (BratazaApp.DEBUG) 
				            	Log.v(TAG, "postDataChangePassword, invalid response");
							appContext.showDialog(thisContext, "ok_login", String.format(appContext.getResources().getString(R.string.error_changepassword)));
							
						}
						
					} catch (Exception e) {
			            
			            if (BratazaApp.DEBUG) 
			            	Log.v(TAG, "postDataChangePassword, onPostExecute, Exception: " + e);
						appContext.showDialog(thisContext, "ok_login", String.format(appContext.getResources().getString(R.string.error_changepassword)));
						
					}

			} else {
				
	            if (BratazaApp.DEBUG) 
	            	Log.v(TAG, "postDataChangePassword, http request failed");
	            appContext.showDialog(thisContext, "ok_login", String.format(appContext.getResources().getString(R.string.error_changepassword)));

			}
			
		}
		
	}
	
}
