/*
 * Queues outgoing form answers as post jobs in the app database and sends them to the web app as
 * JSON over HTTP. onHandleIntent turns a "form" intent into a stored job. When the device is
 * online, it then starts processJob at zero tries. processJob picks one job per tries level and
 * hands it to postDataJob, which records the attempt before posting. The success and error paths
 * update the form's flags, show or cancel a notification, broadcast an UPDATE intent and call
 * processJob again, so the queue drains by recursion rather than a loop. All methods share
 * appContext, whose dbAdapter holds the job rows.
 */
package com.brataza.android.widget;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService runs onHandleIntent on a worker thread, one queued intent at a time, so the
 * blocking HTTP call below stays off the main thread.
 */
public class JobService extends IntentService
{
	String TAG = "JobService";
	SharedPreferences bratazaPreferences;
	/**
	 * Id of the notification cancelled after a form answer is accepted.
	 */
	static final int FORMANSWER_NOTIFICATION_ID = 52;
	BratazaApp appContext;
	Context thisContext;
	/**
	 * Attempts per job. postDataJob raises a job's tries to 1 before its only post, and processJob
	 * deletes any job found at tries >= 1, so a failed job is never posted a second time.
	 */
	int maxTries = 1;

	public JobService()
	{
		// The string names the worker thread.
		super("SimpleIntentService");
	}

	@Override
	protected void onHandleIntent(Intent workIntent)
	{
		// Gets data from the incoming Intent
		appContext = (BratazaApp)getApplicationContext();
		// Kept so reLogin receives this service as its Context.
		thisContext = this;
		bratazaPreferences = getSharedPreferences("BratazaPrefs", Context.MODE_PRIVATE);

		if (workIntent!=null)
		{
			Bundle jobData = workIntent.getExtras();
			if (jobData!=null && jobData.getString("type")!=null)
			{
				String type = jobData.getString("type");
				// Only "form" intents create a job; any other intent still falls through to the
				// queue processing below.
				if (type.equals("form"))
				{
					String formId = jobData.getString("formId");
					String formAnswer = jobData.getString("formAnswer");
					String receiverId = jobData.getString("receiverId");

					// If any extra is missing, no job is created and nothing is logged.
					if (formId!=null && formAnswer!=null && receiverId!=null)
					{
						// DEBUG
						if(BratazaApp.DEBUG) Log.v(TAG, "formId: "+formId);
						if(BratazaApp.DEBUG) Log.v(TAG, "formAnswer: "+formAnswer);
						if(BratazaApp.DEBUG) Log.v(TAG, "receiverId: "+receiverId);

						// Only the "answers" array of the incoming JSON is forwarded.
						JSONArray jArrayFormAnswer = BratazaApp.getJSONArray(formAnswer, "answers");

						String url = Brataza.webappPath + "/published-forms/answer";
						JSONObject answererObject = new JSONObject();
						JSONObject formObject = new JSONObject();
						JSONObject dataObject = new JSONObject();
				        try
				        {
							answererObject.put("id", receiverId);
							formObject.put("answerer", answererObject);
							formObject.put("formId", formId);
							formObject.put("answers", jArrayFormAnswer);
							// Resulting body:
							// {"data":{"answerer":{"id":receiverId},"formId":formId,"answers":[...]}}.
							dataObject.put("data", formObject);
							String parameters = dataObject.toString();

							// This millisecond timestamp is the job key used later to update tries
							// and to delete the row.
							String timestamp = String.valueOf(System.currentTimeMillis());

							String referenceId = formId;

							// The job is stored before any network attempt, so it stays queued
							// while offline.
							appContext.dbAdapter.createPostJobs(timestamp, type, url, parameters, referenceId);
						}
						catch (JSONException e)
						{
							// JSON related issue
							if(BratazaApp.DEBUG) Log.v(TAG, "form intent handling, JSONException: "+e);
						}
					}
				}
			}
		}

		// When offline, the stored job waits until a later intent reaches this point while
		// connected.
		if (appContext.isConnected())
		{
			processJob(0);
		}
		else
		{
			// DEBUG
			if(BratazaApp.DEBUG) Log.v(TAG, String.format(getResources().getString(R.string.error_no_internet)));
		}
	}

	/**
	 * Looks only at jobs whose tries count equals the argument and takes the first one. Trace with
	 * maxTries 1: processJob(0) posts a fresh job. When none are left at 0, it calls
	 * processJob(1), which deletes the jobs at 1 one by one and then stops, since 1 < 1 is false.
	 */
	public void processJob(int tries)
	{
		Cursor cursor = appContext.dbAdapter.fetchPostJobsByTries(tries);
		if (cursor.getCount() != 0)
		{
			cursor.moveToPosition(0);

			String timestamp = cursor.getString(cursor.getColumnIndexOrThrow("timestamp"));
			String type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
			String url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
			String parameters = cursor.getString(cursor.getColumnIndexOrThrow("parameters"));
			String referenceId = cursor.getString(cursor.getColumnIndexOrThrow("referenceId"));

			// DEBUG
			if(BratazaApp.DEBUG) Log.v(TAG, "timestamp: "+timestamp);
			if(BratazaApp.DEBUG) Log.v(TAG, "type: "+type);
			if(BratazaApp.DEBUG) Log.v(TAG, "url: "+url);
			if(BratazaApp.DEBUG) Log.v(TAG, "parameters: "+parameters);
			if(BratazaApp.DEBUG) Log.v(TAG, "referenceId: "+referenceId);
			if(BratazaApp.DEBUG) Log.v(TAG, "tries: "+tries);

			// delete the job once the maximum number of tries is reached
			if (tries>=maxTries)
			{
				// Delete job
				if(BratazaApp.DEBUG) Log.v(TAG, "too many tries, delete job");
				appContext.dbAdapter.deletePostJobsByTimestamp(timestamp);

				// check next
				processJob(tries);
			}
			else
			{
				// check token
				if (BratazaApp.authenticationTokenController().tokenHasExpired())
				{
					// An expired token ends the run here; the job keeps tries 0 and is not posted.
					appContext.reLogin(thisContext);
				}
				else
				{
					postDataJob(timestamp, type, url, parameters, referenceId, tries);
				}

			}
		}
		else
		{
			// Get next try
			if (tries<maxTries)
			{
				processJob(tries+1);
			}
		}
		// Closed only after the recursive calls return, so one cursor per recursion level stays
		// open during the chain.
		cursor.close();
	}

	public void postDataJob(String timestamp, final String type, String url, String parameters, final String referenceId, int tries)
	{
		if(BratazaApp.DEBUG) Log.v(TAG, "postDataJob("+timestamp+", "+tries+")");

		appContext.createJobNotification("formanswer", "sending", null);

		// The tries count is written before the request, so the attempt counts even if the post
		// fails or throws.
		int thisTry = tries + 1;
		appContext.dbAdapter.updatePostJobsTries(timestamp, thisTry);

		if(BratazaApp.DEBUG) Log.v(TAG, "postDataJob, url: "+url);
	    HttpPost httppost = new HttpPost(url);
		httppost.addHeader("Content-Type", "application/json");
		HttpEntity resEntity;

		try
		{
			StringEntity se = new StringEntity(parameters, HTTP.UTF_8);

			if(BratazaApp.DEBUG) Log.v(TAG, "postDataJob, request: "+parameters);

			httppost.setEntity(se);
			// A network failure here lands in the IOException catch and is handled like a rejected
			// answer.
			HttpResponse response = HttpClientFactory.createHttpClient().execute(httppost);

	        resEntity = response.getEntity();
			String responseString = BratazaApp.inputStreamToString(resEntity.getContent()).toString();

			if(BratazaApp.DEBUG) Log.v(TAG, "postDataJob, responseString: "+responseString);

			// Check response
			String status = BratazaApp.getJSONValue(responseString, "status");

			if(BratazaApp.DEBUG) Log.v(TAG, "postDataJob, status: "+status);

	        // A response without a status field is treated as a failed job.
	        if (status!=null)
	        {
				if (status.equals("Success"))
				{
					// Parameters were sent successfully, delete job
					appContext.dbAdapter.deletePostJobsByTimestamp(timestamp);

					if (type.equals("form"))
					{
						String formId = referenceId;
						Cursor formCursor = appContext.dbAdapter.fetchPostFormsByFormId(formId);
						if (formCursor.getCount() != 0)
						{
							// Boolean.valueOf gives true only for "true" in any letter case, so a
							// null or any other value marks the form as answered.
							boolean allowMultipleAnswers = Boolean.valueOf(formCursor.getString(formCursor.getColumnIndexOrThrow("allowMultipleAnswers")));
							if (allowMultipleAnswers)
							{
								appContext.dbAdapter.clearFormFlags(formId);
							}
							else
							{
								appContext.dbAdapter.updatePostFormsIsAnswered(formId);
							}
							appContext.mNotificationManager.cancel(FORMANSWER_NOTIFICATION_ID);

							// Send update intent
					        Intent sendIntent = new Intent();
					        sendIntent.setAction("android.intent.action.UPDATE");
					        sendOrderedBroadcast(sendIntent, null);

					        // Check next
					        if (tries<maxTries)
							{
								processJob(tries);
							}
						}
						formCursor.close();
					}
				}
				else if (status.equals("Unauthorized"))
				{
					// Unauthorized skips errorJob and leaves the job at its raised tries count, so
					// the next processJob pass at that level deletes it.
					appContext.reLogin(thisContext);
				}
				else
				{
					JSONArray errors = BratazaApp.getJSONArray(responseString, "errors");
					// Only the first error is read, and only for logging. An empty errors array
					// makes get(0) throw JSONException; the catch below handles it and also calls
					// errorJob.
					final String errorCode = errors!=null ? BratazaApp.getJSONValue(errors.get(0).toString(), "errorCode") : "";
					final String errorMessage = errors!=null ? BratazaApp.getJSONValue(errors.get(0).toString(), "errorMessage") : "";

					if(BratazaApp.DEBUG) Log.v(TAG, "postDataJob, status: "+status+" (errorCode: "+errorCode+", errorMessage: "+errorMessage+")");

					// update db and widget
					errorJob(type, referenceId, tries);
				}
	        }
	        else
	        {
	        	if(BratazaApp.DEBUG) Log.v(TAG, "postDataJob, invalid response");

				// update db and widget
	        	errorJob(type, referenceId, tries);
	        }
		}
		catch (ClientProtocolException e)
		{
			if(BratazaApp.DEBUG) Log.v(TAG, "postDataJob, ClientProtocolException: "+e);

			// update db and widget
			errorJob(type, referenceId, tries);
		}
		catch (IOException e)
		{
			if(BratazaApp.DEBUG) Log.v(TAG, "postDataJob, IOException: "+e);

			// update db and widget
			errorJob(type, referenceId, tries);
		}
		catch (JSONException e)
		{
			if(BratazaApp.DEBUG) Log.v(TAG, "postDataJob, JSONException: "+e);

			// update db and widget
			errorJob(type, referenceId, tries);
		}
	}

	/**
	 * Leaves the job row in place at its raised tries count; it is deleted once processJob reaches
	 * that level. Types other than "form" do nothing here, which also ends the chain of processJob
	 * calls.
	 */
	public void errorJob(String type, String referenceId, int tries)
	{
		if(BratazaApp.DEBUG) Log.v(TAG, "errorJob("+type+", "+referenceId+")");

		if (type.equals("form"))
		{
			String formId = referenceId;

			appContext.createJobNotification("formanswer", "failed", null);

			// update db
			appContext.dbAdapter.updatePostFormsIsFailedSubmit(formId);

			// Send update intent
	        Intent sendIntent = new Intent();
	        sendIntent.setAction("android.intent.action.UPDATE");
	        sendOrderedBroadcast(sendIntent, null);

	        // Check next
	        if (tries<maxTries)
			{
				processJob(tries);
			}
		}
	}
}
