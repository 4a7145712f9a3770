/*
 * Screen where a user asks for a forgotten-password code. submitClick checks connectivity and
 * starts postDataResetPassword with the instance name and the typed identity. The task posts a
 * JSON body whose field name depends on whether the identity looks like an e-mail, a phone number
 * or a user name. Back on the main thread it shows a toast and closes the screen on "Success", and
 * shows an error dialog in every other case. The task uses the activity's appContext and
 * thisContext fields for dialogs, toasts and the keyboard.
 */
package com.brataza.android.widget;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONObject;

public class ForgotPassword extends Activity {
	
	BratazaApp appContext;
	Context thisContext;
    String TAG = "ForgotPassword";


	EditText identity;
    SharedPreferences bratazaPreferences;

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.forgotpassword);
      // The cast requires the application object to be a BratazaApp, which supplies connectivity
      // checks, dialogs and keyboard hiding.
      appContext = (BratazaApp)getApplicationContext();
      thisContext = this;
      identity = (EditText)findViewById(R.id.forgotpassword_phone);

      bratazaPreferences = getSharedPreferences("BratazaPrefs", Context.MODE_PRIVATE);
    }
    

    public void backClick(View v)
	{
		finish();
	}
	
	public void submitClick(View v)
	{
		if(BratazaApp.DEBUG)
			Log.v(TAG, "phone: " + identity.getText().toString());
		
		// Without a connection no task starts, and only the no-internet dialog appears.
		if(appContext.isConnected()) {

            // The text is copied at click time, so edits made after pressing submit do not change
            // the request.
            new postDataResetPassword(appContext.instanceName, identity.getText().toString()).execute();

		} else {
			 
			 appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_no_internet)));
		
		}   

        }


    public class postDataResetPassword extends AsyncTask<String, Integer, Boolean> {

        private String instanceName;
        /**
         * Shadows the activity's EditText of the same name; inside the task it is the plain
         * string.
         */
        private String identity;

        private String responseString;

        private String emailAdress;
        private String phoneNumber;
        public postDataResetPassword(String instanceName, String identity) {
            this.instanceName = instanceName;
            this.identity = identity;
        }

        @Override
        protected void onPreExecute()
        {

        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            String url = Brataza.webappPath + "/app/users/request-change-forgotten-password-code";

            if(BratazaApp.DEBUG)
                Log.v(TAG, "postDataResetPassword, url: " + url);

            HttpPost httppost = new HttpPost(url);
            httppost.addHeader("Content-Type", "application/json");

            boolean taskSucceeded;

            try {
                // The body has the form {"data":{"instanceName":…, <label>: identity}} and, unlike
                // the logged-in requests, carries no authentication token.
                JSONObject dataObject = new JSONObject();
                dataObject.put("instanceName", instanceName);

                // Exactly one identity field is sent, and retrieveIdentityLabel chooses its name.
                String identityLabel = retrieveIdentityLabel(identity);
                dataObject.put(identityLabel, identity);

                JSONObject requestObject = new JSONObject();
                requestObject.put("data", dataObject);

                StringEntity requestEntity = new StringEntity(requestObject.toString(), "UTF-8");
                if(BratazaApp.DEBUG)
                    Log.v(TAG, "postDataResetPassword, request: " + requestObject.toString());

                httppost.setEntity(requestEntity);

                HttpClient httpClient = HttpClientFactory.createHttpClient();

                HttpResponse response = httpClient.execute(httppost);

                responseString = BratazaApp.inputStreamToString(response.getEntity().getContent()).toString();
                if(BratazaApp.DEBUG)
                    Log.v(TAG, "postDataResetPassword, responseString: " + responseString);

                // Here success only means a reply body was read; onPostExecute decides from the
                // server status.
                taskSucceeded = true;
            } catch(Exception e) {

                if(BratazaApp.DEBUG)
                    Log.v(TAG, "postDataResetPassword, doInBackground, Exception: " + e);

                taskSucceeded = false;
            }

            return taskSucceeded;
        }
        // Picks the request field name from the shape of the entered identity: e-mail, phone number, else user name
        private String retrieveIdentityLabel(String identity) {
            String identityLabel;
            // The e-mail test runs first: a local part, '@', a domain containing a dot, and an
            // ending of 2 to 6 letters.
            if(identity.matches("^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,6}$")) {
                identityLabel = "EmailAdress";
            } else if(identity.matches("^(\\+|00)[1-9](?:[0-9] ?){6,13}[0-9]$")) {
                identityLabel = "PhoneNumber";
            } else {
                identityLabel = "Username";
            }

            return identityLabel;
        }

        @Override
        protected void onPostExecute(Boolean taskSuccess)
        {
            if(taskSuccess) {
                try {
                    String status = BratazaApp.getJSONValue(responseString, "status");
                    if (BratazaApp.DEBUG)
                        Log.v(TAG, "postDataResetPassword, status: " + status);

                    if (status != null) {
                        if (status.equals("Success")) {

                            Toast toast = Toast.makeText(thisContext, "Reset link sent", Toast.LENGTH_LONG);
                            toast.show();

                            appContext.hideKeyboard(thisContext);


                            finish();
                        } else {

                            // Only the first entry of "errors" is read. An empty array makes
                            // get(0) throw, and the outer catch turns that into the generic error
                            // dialog.
                            JSONArray errorsArray = BratazaApp.getJSONArray(responseString, "errors");

                            String errorCode = "";
                            String errorMessage = "";

                            if (errorsArray != null) {
                                String errorString = errorsArray.get(0).toString();

                                errorCode = BratazaApp.getJSONValue(errorString, "errorCode");
                                errorMessage = BratazaApp.getJSONValue(errorString, "errorMessage");
                            }

                            if (BratazaApp.DEBUG)
                                Log.v(TAG, "postDataResetPassword, status: " + status + " (errorCode: " + errorCode + ", errorMessage: " + errorMessage + ")");

                            String message = getResources().getString(R.string.error_resetpassword);
                            // The server's message is appended only when it is non-empty;
                            // errorCode is logged but never shown.
                            if (errorMessage != null && errorMessage.length() > 0) {
                                message += " " + errorMessage;
                            }

                            appContext.showDialog(thisContext, "ok", String.format(message));

                        }
                    } else {
                        // A reply without a "status" field counts as invalid and gets the generic
                        // dialog.
                        if (BratazaApp.DEBUG)
                            Log.v(TAG, "postDataResetPassword, invalid response");

                        appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_resetpassword)));

                    }
                }catch(Exception e) {

                    if(BratazaApp.DEBUG)
                        Log.v(TAG, "postDataResetPassword, onPostExecute, Exception: " + e);

                    appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_resetpassword)));

                }
            } else {

                // Reached when doInBackground failed to build or send the request or to read the
                // reply.
                if(BratazaApp.DEBUG)
                    Log.v(TAG, "postDataResetPassword, http request failed");

                appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_resetpassword)));

            }
        }
    }


}
