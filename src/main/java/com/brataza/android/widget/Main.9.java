package com.brataza.android.widget;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.integration.android.IntentIntegrator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main extends ListActivity {
	String TAG = "Main";

    // View related
    ProgressDialog initiateBarcodeScannerDialog;

	// Misc
    Context thisContext;
    BratazaApp appContext;

	// Misc
    SharedPreferences bratazaPreferences;

    Boolean isPaused;

/**
 * doInBackground does nothing, so this task only makes sure the progress dialog is shown before
 * the scan starts on the UI thread. The dialog is passed to IntentIntegrator.
 */
public class initiateBarcodeScanner extends AsyncTask<Void, Void, Void>
{
    private ListActivity listActivity;
    
    public initiateBarcodeScanner(ListActivity context) {
        this.listActivity = context;
    }
    
    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        initiateBarcodeScannerDialog = new ProgressDialog(listActivity);
        initiateBarcodeScannerDialog.setMessage(getResources().getString(R.string.initiatingbarcodescanner_message));
        initiateBarcodeScannerDialog.show();

    }

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        IntentIntegrator integrator = new IntentIntegrator(listActivity, initiateBarcodeScannerDialog);
        integrator.initiateScan();
    }
}

// This AsyncTask is necessary to modify margins that are set during the layout pass
public class modifyMarginsAfterLayoutPass extends AsyncTask<Void, Void, Void>
{
    public modifyMarginsAfterLayoutPass(ListActivity context) {
    }
    
    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Perform the actual work here, the layout pass is now done
        appContext.modifyMargins(thisContext);
    }
}

/**
 * Incremented elsewhere for each new load. Tasks compare their targetLevel against it to drop
 * outdated results.
 */
int loadLevel = 0;

public class getDataConversation extends AsyncTask<String, Integer, Boolean>
{
	private int targetLevel;
	private String responseString;
    private Date localRequestTime;
	private String conversationId;
	private String totalCount;
    private int mode;

    @Override
    protected void onPreExecute() {
        ImageView spinner = (ImageView) findViewById(R.id.main_spinner);
        spinner.setBackgroundResource(R.drawable.spinner_animation);
        AnimationDrawable frameAnimation = (AnimationDrawable) spinner.getBackground();
        frameAnimation.start();
        spinner.setVisibility(View.VISIBLE);
    }

	protected Boolean doInBackground(String... urls) {
		String url;
		Boolean success = true;
        // urls carries four positional strings: the target load level, the conversation id, the
        // total count and the mode. The level and mode must be integer strings, and a parse
        // failure throws outside the try.
        targetLevel = Integer.valueOf(urls[0]);
		conversationId = urls[1];
		totalCount = urls[2];
		mode = Integer.valueOf(urls[3]);
        	
    	if (BratazaApp.DEBUG)
    		Log.v(TAG, "getDataConversation("+targetLevel+", "+conversationId+", "+totalCount+", "+mode+")");

        url = "https://api.messaging.example/app/inboxes/item-details";
    	if (BratazaApp.DEBUG)
    		Log.v(TAG, "getDataConversation, url: "+url);

		HttpPost httppost = new HttpPost(url);
        httppost.addHeader("Content-Type", "application/json");

        try
        {
            String request = null;
        	
        	JSONObject data = new JSONObject();
        	JSONObject normalData = new JSONObject();

    		data.put("itemId", conversationId);
    		// The token defaults to an empty string when none is stored, so the request is still
    		// sent and the server's status decides the outcome.
    		normalData.put("authenticationToken", bratazaPreferences.getString("token", ""));
        	normalData.put("data", data);

        	request = normalData.toString();
        	
        	StringEntity se = new StringEntity(request, "UTF-8");
        	
        	// The authentication token is left out of the log
        	if (BratazaApp.DEBUG)
        		Log.v(TAG, "getDataConversation, request: "+data.toString());
        	
            // Set HTTP parameters
            httppost.setEntity(se);

            HttpClient httpClient = HttpClientFactory.createHttpClient();
            localRequestTime = new Date();

            // Execute HTTP Post Request
            HttpResponse response = httpClient.execute(httppost);

            // The body is read even for non-2xx responses. Failure is then decided only from the
            // "status" field in onPostExecute.
            responseString = BratazaApp.inputStreamToString(response.getEntity().getContent()).toString();

        	if (BratazaApp.DEBUG)
        		Log.v(TAG, "getDataConversation, responseString: "+responseString);
        }
        catch (Exception e)
        {
        	// Any network or JSON failure is reported as false. responseString then stays null and
        	// is not parsed.
        	success = false;
        	if (BratazaApp.DEBUG)
        		Log.v(TAG, "getDataConversation, doInBackground, Exception: "+e);
        }        
		 
		return success;

	}

    protected void onPostExecute(Boolean result) {
    	if (result)
    	{
    		String status;
        	int nrOfUserIds = 0;
        	ArrayList<String> userIdsArray = new ArrayList<String>();
 
    		status = BratazaApp.getJSONValue(responseString, "status");

    		// The token expiry is refreshed from localRequestTime, taken just before the request
    		// was sent, so the new expiry never runs ahead of the moment the server last accepted
    		// the token. This happens even when the result is later discarded as stale.
    		if (status!=null && status.equals("Success"))
    			// Update the expiration time
    			BratazaApp.authenticationTokenController().updateExpirationTime(localRequestTime);

    		// Results are applied only if no newer load has bumped loadLevel since this task
    		// started and the activity is not paused; a stale or paused result just stops the
    		// spinner. Because isPaused is a Boolean, a null value here counts as not paused.
    		if (targetLevel == loadLevel && isPaused != true)
    		{
	        	try
	        	{
			    	if (BratazaApp.DEBUG)
			    		Log.v(TAG, "getDataConversation, status: "+status);

			    	if (status != null)
	    			{
		        		if (status.equals("Success"))
					   	 	{
					   	 		// The custom name is read from activeConversationId, which can
					   	 		// differ from the conversationId this task fetched. It is read
					   	 		// before deletePostConversations so the name survives the delete
					   	 		// and recreate of the row.
					   	 		Cursor cursorConversations = appContext.dbAdapter.fetchPostConversations(activeConversationId);
	    						startManagingCursor(cursorConversations);
	    						
	    						String customName = null;
	    						// On an empty cursor customName stays null and is stored as null
	    						// in the recreated row.
	    						if (cursorConversations.getCount() != 0)
	    							customName = cursorConversations.getString(cursorConversations.getColumnIndexOrThrow("customName"));
	    						
	    						cursorConversations.close();
	    						stopManagingCursor(cursorConversations);
	    						
					   	 		String instanceStringData = BratazaApp.getJSONValue(responseString, "data");

				   	 		    // The row for this conversation is deleted before its fields are
				   	 		    // parsed, so an exception in the parsing that follows (for example
				   	 		    // a null content) leaves the conversation with no stored row.
				   	 		    appContext.dbAdapter.deletePostConversations(conversationId);
					   	 		
					   	 		String inboxId = BratazaApp.getJSONValue(instanceStringData, "inboxId");
					   	 		String itemId = BratazaApp.getJSONValue(instanceStringData, "itemId");
					   	 		String displayName = BratazaApp.getJSONValue(instanceStringData, "displayName");
					   	 		String content = BratazaApp.getJSONValue(instanceStringData, "content"); // msg : content
					   	 		String changedOn = BratazaApp.getJSONValue(instanceStringData, "lastChangedOn");
                                String isRead = BratazaApp.getJSONValue(instanceStringData, "isRead");
                                Log.d("Read", "isRead " + isRead + " from item-details request");
                                content = content.replace("\r", "");

					   	 		// getDataUsers reads activeInboxId when it builds its request, so
					   	 		// this field must be set before that task is started.
					   	 		activeInboxId = inboxId;

					   	 		// Construct userIdsArray
					   	 		String[] stringArray = displayName.split(",");
                                for (int i = 0; i < stringArray.length; i++)
                                {
                                    stringArray[i] = stringArray[i].trim();
                                }
                                for (int j = 0; j < stringArray.length; j++)
					   	 		{
                                    boolean foundMatch = false;
                                    for (int k = 0; k < userIdsArray.size(); k++)
                                    {
                                        if (stringArray[j].equals(userIdsArray.get(k).toString()))
                                        {
                                            foundMatch = true; 
                                            break;
                                        }
                                    }
                                    if (foundMatch == false && !stringArray[j].equals(""))
                                        userIdsArray.add(stringArray[j]);
					   	 		}

					   	 		appContext.dbAdapter.createPostConversations(itemId, inboxId, displayName, content, changedOn, isRead, totalCount, customName);

                                // The joined string is split on commas again in getDataUsers. For
                                // example [a, b, c] becomes "a,b,c". If every entry is empty, an
                                // empty string is passed and getDataUsers sends a single empty id.
                                String tmpRequestUsersUserIds = "";
                                for (String userId : userIdsArray) {
                                    if (nrOfUserIds == 0)
                                        tmpRequestUsersUserIds += userId;
                                    else
                                        tmpRequestUsersUserIds += "," + userId;
                                    nrOfUserIds++;
                                }
                                // The user fetch carries the same targetLevel, so it is dropped
                                // just like this task if another load starts in the meantime.
                                new getDataUsers(this).execute(String.valueOf(targetLevel), tmpRequestUsersUserIds);
				   	 		}
		        			    		        	 	
		        		else if (status.equals("Unauthorized"))
		        		{
		        			// reLogin
		        			appContext.reLogin(thisContext);
		        		}	        		
		        		else
					   	 {
		        			if (BratazaApp.DEBUG)
		        				Log.v(TAG, String.format(getResources().getString(R.string.error_getconversation))+" getDataConversation, status: "+status);
		        			
		        			// mode 0 treats the failure as a failed list load; any other mode only
		        			// hides the spinner and keeps what is already shown.
		        			if (mode == 0)
		        				failedListActivity(targetLevel);
		        			else
		        			{
		        				// Stop spinner
                                ImageView spinner = (ImageView) findViewById(R.id.main_spinner);
                                spinner.setVisibility(View.INVISIBLE);
		        			}
		        			
					   	 }		        		
	       			}		 
	       			else
	       			{
	           			if (BratazaApp.DEBUG)
	           				Log.v(TAG, "getDataConversation, invalid response");

	           			if (mode == 0)
	           				failedListActivity(targetLevel);
	           			else
	           			{
	           				// Stop spinner
                            ImageView spinner = (ImageView) findViewById(R.id.main_spinner);
                            spinner.setVisibility(View.INVISIBLE);
	           			}
	       			}		        	
	        	}
	        	catch (Exception ee) 
	        	{  
			    	if (BratazaApp.DEBUG)
			    		Log.v(TAG, "getDataConversation, onPostExecute, Exception: "+ee);
	
			    	if (mode == 0)
	        			failedListActivity(targetLevel);
	        		else
	        		{
	        			// Stop spinner
                        ImageView spinner = (ImageView) findViewById(R.id.main_spinner);
                        spinner.setVisibility(View.INVISIBLE);
	        		}
	        	}
    		}
    		else
    		{
    			// Stop spinner
                ImageView spinner = (ImageView) findViewById(R.id.main_spinner);
                spinner.setVisibility(View.INVISIBLE);
    		}        	 
	   	}        	 
    	else
    	{
			if (BratazaApp.DEBUG)
				Log.v(TAG, "getDataConversation, http request failed");

			// Even a failed request is reported only when it belongs to the current load level and
			// the activity is active.
			if (targetLevel == loadLevel && isPaused != true)
			{
	    		if (mode == 0)
	    		{
	    			failedListActivity(targetLevel);	    		
	    		}
	    		else
	    		{
        			// Stop spinner
                    ImageView spinner = (ImageView) findViewById(R.id.main_spinner);
                    spinner.setVisibility(View.INVISIBLE);
	    		}
			}
			else
			{
				// Stop spinner
                ImageView spinner = (ImageView) findViewById(R.id.main_spinner);
                spinner.setVisibility(View.INVISIBLE);
			}
    	}
    }

}

public class getDataUsers extends AsyncTask<String, Integer, Boolean>
{
	private int targetLevel;
	private String responseString;
    private Date localRequestTime;

    public getDataUsers() {
    }

    public getDataUsers(getDataConversation conversationTask) {
    }

    @Override
    protected void onPreExecute() {
        ImageView spinner = (ImageView) findViewById(R.id.main_spinner);
        spinner.setBackgroundResource(R.drawable.spinner_animation);
        AnimationDrawable frameAnimation = (AnimationDrawable) spinner.getBackground();
        frameAnimation.start();
        spinner.setVisibility(View.VISIBLE);
    }

	protected Boolean doInBackground(String... urls) {
		String url;
        String[] stringArray;
        Boolean success = true;
        // urls carries the target level and a comma-joined id list.
        targetLevel = Integer.valueOf(urls[0]);
        	
    	stringArray = urls[1].split(",");
        for (int i = 0; i < stringArray.length; i++)
            stringArray[i] = stringArray[i].trim();

        // The trimmed ids are sent as a JSON array of strings.
        JSONArray userIdsArray = new JSONArray(Arrays.asList(stringArray));

        url = "https://api.messaging.example/app/inboxes/get-users";
    	if (BratazaApp.DEBUG)
    		Log.v(TAG, "getDataUsers, url: "+url);

		HttpPost httppost = new HttpPost(url);
        httppost.addHeader("Content-Type", "application/json");

        try
        {
            String request = null;
        	
        	JSONObject data = new JSONObject();
        	JSONObject normalData = new JSONObject();
        	
        	data.put("inboxId", activeInboxId);
        	data.put("userIds", userIdsArray);

    		normalData.put("authenticationToken", bratazaPreferences.getString("token", ""));
        	normalData.put("data", data);

        	request = normalData.toString();
        	
        	StringEntity se = new StringEntity(request, "UTF-8");
        	
        	// The authentication token is left out of the log
        	if (BratazaApp.DEBUG)
        		Log.v(TAG, "getDataUsers, request: "+data.toString());
        	
            // Set HTTP parameters
            httppost.setEntity(se);

            HttpClient httpClient = HttpClientFactory.createHttpClient();
            localRequestTime = new Date();

            // Execute HTTP Post Request
            HttpResponse response = httpClient.execute(httppost);

            responseString = BratazaApp.inputStreamToString(response.getEntity().getContent()).toString();

            if (BratazaApp.DEBUG)
        		Log.v(TAG, "getDataUsers, responseString: "+responseString);
        }
        catch (Exception e)
        {
        	success = false;
        	if (BratazaApp.DEBUG)
        		Log.v(TAG, "getDataUsers, doInBackground, Exception: "+e);
        }        
		 
		return success;

	}

    protected void onPostExecute(Boolean result) {
    	if (result)
    	{
    		String status;

    		status = BratazaApp.getJSONValue(responseString, "status");
    		if (status!=null && status.equals("Success"))
    			// Update the expiration time
    			BratazaApp.authenticationTokenController().updateExpirationTime(localRequestTime);

    		// Whatever the outcome for individual users, a current, unpaused result always ends
    		// with getAndDisplayData, so the list is redrawn from the local database.
    		if (targetLevel == loadLevel && isPaused != true)
    		{
	        	try
	        	{
			    	if (BratazaApp.DEBUG)
			    		Log.v(TAG, "getDataUsers, status: "+status);
                    if (status != null)
                    {
                        if (status.equals("Success"))
                        {
                            JSONArray userArray = BratazaApp.getJSONArray(responseString, "data");

                            if (userArray != null)
                            {
                                for (int i = 0; i < userArray.length(); i++)
                                {
                                    try
                                    {
                                        String userString = (userArray.get(i)).toString();
                                        String userId = BratazaApp.getJSONValue(userString, "userId");
                                        String username = BratazaApp.getJSONValue(userString, "username");
                                        String userDisplayName = BratazaApp.getJSONValue(userString, "userDisplayName");
                                        String userPhoneNumber = BratazaApp.getJSONValue(userString, "phoneNumber");
                                        String userEmailAddress = BratazaApp.getJSONValue(userString, "emailAddress");
                                        String userAvatar = BratazaApp.getJSONValue(userString, "avatar");

                                        // Delete old post item
                                        appContext.dbAdapter.deletePostUsers(userId);

                                        // Create new post item
                                        appContext.dbAdapter.createPostUsers(userId, username, userDisplayName, userPhoneNumber, userEmailAddress, userAvatar);
                                    }
                                    catch (JSONException jExcept)
                                    {
                                        if (BratazaApp.DEBUG)
                                            Log.v(TAG, "getDataUsers, users processing, JSONException: " + jExcept);
                                        // A malformed entry stops the loop, so the users already
                                        // stored stay stored and the rest are skipped.
                                        break;
                                    }
                                }
                            }
                        } else if (status.equals("Unauthorized")) {
                            // reLogin
                            appContext.reLogin(thisContext);
                        } else {
                            if (BratazaApp.DEBUG)
                                Log.v(TAG, String.format(getResources().getString(R.string.error_getusers)) + " getDataUsers, status: " + status);
                        }
                    }
                    else
                    {
                        if (BratazaApp.DEBUG)
                            Log.v(TAG, "getDataUsers, invalid response");
                    }
                } catch (Exception ee) {
                    if (BratazaApp.DEBUG)
                        Log.v(TAG, "getDataUsers, onPostExecute, Exception: " + ee);
                }
                getAndDisplayData(targetLevel, "net", true);
            }
			else
			{
                // Stop spinner
                ImageView spinner = (ImageView) findViewById(R.id.main_spinner);
                spinner.setVisibility(View.INVISIBLE);
			}
    	}
    	else
    	{
			if (BratazaApp.DEBUG)
				Log.v(TAG, "getDataUsers, http request failed");
			
			if (targetLevel == loadLevel && isPaused != true)
			{
				// A failed users request still redraws from whatever is stored locally, so the
				// conversation fetched earlier is shown.
				getAndDisplayData(targetLevel, "net", true);
			}
			else
			{
                // Stop spinner
                ImageView spinner = (ImageView) findViewById(R.id.main_spinner);
                spinner.setVisibility(View.INVISIBLE);
			}
    	}
    }

}

/**
 * Fetches one image by GET and places it at list position pos. Every failure path ends in a
 * placeholder.
 */
public class getDataImage extends AsyncTask<String, Integer, Boolean>
{
    // Misc
    private Bitmap messageImage = null;
    private Bitmap inboxLogoImage = null;
    private int pos;
    private String url;
    private int statusCode;
    private String imageType;

	public getDataImage(Activity activity) {
	}

    @Override
    protected void onPreExecute() {
    	if (BratazaApp.DEBUG)
    		Log.v(TAG, "getDataImage");

    	// Start spinner
        ImageView spinner = (ImageView) findViewById(R.id.main_spinner);
        spinner.setBackgroundResource(R.drawable.spinner_animation);
        AnimationDrawable frameAnimation = (AnimationDrawable) spinner.getBackground();
        frameAnimation.start();
        spinner.setVisibility(View.VISIBLE);
    }

	protected Boolean doInBackground(String... urls) {
		Boolean success = true;
		// urls carries the position, the image url and the image type ("messageImage" or
		// "inboxLogo").
		pos = Integer.valueOf(urls[0]);
		url = urls[1];
    	imageType = urls[2];

    	if (BratazaApp.DEBUG)
    		Log.v(TAG, "getDataImage, url: "+url);

        HttpGet httpget = new HttpGet(url);

        try
        {
        	HttpClient httpClient = HttpClientFactory.createHttpClient();
        	HttpResponse response = httpClient.execute(httpget);
            // Check the response code

        	statusCode = response.getStatusLine().getStatusCode();

        	if (BratazaApp.DEBUG)
        		Log.v(TAG, "getDataImage, statusCode: "+statusCode);

            // Only status 200 is decoded, and statusCode is kept so onPostExecute can see it. Any
            // other type string leaves both bitmaps null, so a placeholder is added.
            if (statusCode == 200)
        	{
            	if (imageType.equals("messageImage"))
            	{
            		messageImage = appContext.getManageableBitmapFromHttpResponse(response);
                    // Resize down to max. dimensions
                    messageImage = appContext.getImageFixedSize(messageImage, appContext.pxFromDip(appContext.imageThumbHeightMaxDip), appContext.pxFromDip(appContext.imageThumbWidthMaxDip));
            	}
                else if (imageType.equals("inboxLogo"))
                {
                    inboxLogoImage = appContext.getManageableBitmapFromHttpResponse(response);
                    // Resize down to max. dimensions
                    inboxLogoImage = appContext.getImageFixedSize(inboxLogoImage, appContext.pxFromDip(appContext.inboxLogoHeightMaxDip), appContext.pxFromDip(appContext.inboxLogoWidthMaxDip));
                }
            }
        	else
        		success = false;        	
        }
        catch (Exception e)
        {
        	success = false;
        	if (BratazaApp.DEBUG)
        		Log.v(TAG, "getDataImage, doInBackground, Exception: "+e);
        }

		return success;
	}

    protected void onPostExecute(Boolean result) 
    {
    	if (result)
    	{
	    	if (imageType.equals("messageImage"))
	    	{
		    	if (BratazaApp.DEBUG)
					Log.v(TAG, "messageImage: "+messageImage);
				
				if (messageImage != null)
				{
    				// The image is saved under its url before it is displayed.
    				appContext.saveImageLocally(messageImage, url);
					addMessageImage(messageImage, pos);
				}
				else
				{
					addImagePlaceholder(pos, imageType);
				}
	    	}
            else if (imageType.equals("inboxLogo"))
            {
                if (inboxLogoImage != null)
                {
                    appContext.saveImageLocally(inboxLogoImage, url);
                    addInboxLogo(inboxLogoImage, pos);
                }
                else
                {
                    addImagePlaceholder(pos, imageType);
                }
            }
    	}
    	else
    	{
			if (BratazaApp.DEBUG)
				Log.v(TAG, "getDataImage, http request failed");
			
			// Every status, including an exception that leaves statusCode at 0, ends in a
			// placeholder.
			if (statusCode == 401)
				addImagePlaceholder(pos, imageType);
			else if (statusCode == 404)
				addImagePlaceholder(pos, imageType);
			else
				addImagePlaceholder(pos, imageType);
    	}
    }
}

/**
 * The conversation and inbox ids currently in use. activeInboxId is set by getDataConversation and
 * read by getDataUsers.
 */
String activeConversationId;
String activeInboxId;

}
