/*
 * Uploads one attachment per start request to a cloud storage service over HTTP, then hands the
 * message to the application object. Each request's extras are copied into shared fields, and a
 * chain of AsyncTasks runs in a fixed order: authenticate, create the per-user container,
 * CDN-enable it, then upload an image with its thumbnail, a video, or a file. Each task starts the
 * next one from onPostExecute on the main thread. A failed request or a rejected status ends the
 * chain in errorSaveOffline, and the last successful upload calls sendMessage. An ongoing
 * notification shows the current step against progressMax, and requests that arrive mid-chain wait
 * in waitingIntents.
 */
package com.brataza.android.widget;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.LinkedList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;

public class FileUploadService extends Service {
	String TAG = "FileUploadService";
	/**
	 * Application object. It supplies the image helpers, the MIME lookup, the notification text
	 * colour, and the createMessage and errorSaveOffline calls that end each chain.
	 */
	BratazaApp appContext;
	Context thisContext;
	/**
	 * Read only for "userId", which names the storage container and forms part of every upload
	 * URL.
	 */
	SharedPreferences bratazaPreferences;
	/**
	 * The first three are filled from the authentication response headers and XCDNURI from the CDN
	 * response; later tasks build their URLs and tokens from them.
	 */
	String XStorageUrl, XCDNManagementUrl, XAuthToken, XCDNURI;
	String participantIds, content, inboxId, conversationId;
	/**
	 * Only urlEncodedAttachmentFileName, attachmentType, attachmentPath and attachmentFileExt come
	 * from the intent; the rest are computed by the upload tasks and read by sendMessage.
	 */
	String attachmentType, attachmentPath, attachmentFileExt, urlEncodedAttachmentFileName, urlEncodedAttachmentFileNameInclMillis, 
	urlEncodedAttachmentFileNameInclExt, urlEncodedAttachmentFileNameThumbInclExt, 
	attachmentFileUrl, attachmentFileThumbUrl, attachmentOrientation;
	/**
	 * Copied from the intent and passed unchanged to createMessage or errorSaveOffline.
	 */
	String offlineId, position, qrUrl, qrResponseType, qrKeepOpen, qrImmediateResponse, qrSendAsMessage;
	/**
	 * Decoded and re-encoded bitmaps from the image and thumbnail steps, kept in fields for the
	 * length of one chain.
	 */
	Bitmap attachmentFileIcon, attachmentFileIconCompressed, attachmentImage, attachmentImageCompressed;
	/**
	 * Total number of progress-bar steps: 7 for an image, 6 for a video or file. The tasks report
	 * fixed positions 2 to 6 against it.
	 */
	int progressMax;
	// Every step of an upload chain reads the fields above, so a start that arrives while a chain
	// runs waits here until that chain has ended in sendMessage or errorSaveOffline.
	LinkedList<Intent> waitingIntents = new LinkedList<Intent>();
	/**
	 * Set in onStart and cleared only in sendMessage or errorSaveOffline. Those run on the main
	 * thread, the latter two from onPostExecute, so the flag and the queue are only touched there.
	 */
	boolean uploading;

	NotificationManager mNotificationManager;
	Notification fileuploadNotification;
	/**
	 * One ID is shared by create, update and cancel, so each call replaces or removes the same
	 * notification entry.
	 */
	static final int FILEUPLOAD_NOTIFICATION_ID = 50;
	
	
	
	
	
	//Service onBind = Called when a client binds to the service; binding is not supported here
	@Override
	public IBinder onBind(Intent intent) {
		if (BratazaApp.DEBUG) Log.v(TAG, "onBind("+intent+")");
		return null;
	}
	
	//Service onCreate = When the service is first created, onCreate() is called.
	//This should be used for one-time set-up before the service is started.
	@Override
	public void onCreate() {
		if (BratazaApp.DEBUG) Log.v(TAG, "onCreate");
		
		// The cast requires the manifest's application class to be BratazaApp; any other class
		// throws ClassCastException here.
		appContext = (BratazaApp) getApplicationContext();
		thisContext = this;
		bratazaPreferences = getSharedPreferences("BratazaPrefs", MODE_PRIVATE);
	}

	//Service onDestroy = Called when the service is stopped and about to be destroyed.
	@Override
	public void onDestroy() {
		if (BratazaApp.DEBUG) Log.v(TAG, "onDestroy");
	}

	//Service onStart = Called for every startService(). This is the important method where 
	//the intent is passed to the service. The service continues running in the background until stopService() is called, 
	//or when stopSelf() is finished.
	@Override
	public void onStart(Intent intent, int startid) {
		if (BratazaApp.DEBUG) Log.v(TAG, "onStart");
		
		// Queue the intent instead of overwriting fields that the running chain still reads; it is
		// replayed later with startid 0.
		if (uploading) {
			waitingIntents.add(intent);
			return;
		}
		uploading = true;

		// Every field is reset because extras only overwrite a value when present, so an absent
		// extra must not inherit the previous upload's value.
		XStorageUrl = null; XCDNManagementUrl = null; XAuthToken = null; XCDNURI = null;

		participantIds = null; content = null; inboxId = null; conversationId = null;
		attachmentType = null; attachmentPath = null; attachmentFileExt = null; urlEncodedAttachmentFileName = null; 
		urlEncodedAttachmentFileNameInclMillis = null; urlEncodedAttachmentFileNameInclExt = null; 
		urlEncodedAttachmentFileNameThumbInclExt = null; attachmentFileUrl = null; attachmentFileThumbUrl = null; 
		attachmentOrientation = null;
		offlineId = null; position = null; qrUrl = null; qrResponseType = null; qrKeepOpen = null; qrImmediateResponse = null; qrSendAsMessage = null;

		attachmentFileIcon = null; attachmentFileIconCompressed = null; attachmentImage = null; attachmentImageCompressed = null;

		// A null intent or empty extras leaves attachmentType null, which sends this start
		// straight to errorSaveOffline below.
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// getString returns null for a missing or non-string extra, so each field is
				// assigned only when a string was actually sent.
				if (extras.getString("participantIds") != null) 
					participantIds = extras.getString("participantIds");
				if (extras.getString("content") != null) 
					content = extras.getString("content");
				if (extras.getString("inboxId") != null) 
					inboxId = extras.getString("inboxId");
				if (extras.getString("conversationId") != null) 
					conversationId = extras.getString("conversationId");
				if (extras.getString("attachmentType") != null) 
					attachmentType = extras.getString("attachmentType");
				if (extras.getString("attachmentPath") != null) 
					attachmentPath = extras.getString("attachmentPath");
				if (extras.getString("attachmentFileExt") != null) 
					attachmentFileExt = extras.getString("attachmentFileExt");
				if (extras.getString("urlEncodedAttachmentFileName") != null) 
					urlEncodedAttachmentFileName = extras.getString("urlEncodedAttachmentFileName");
				if (extras.getString("position") != null) 
					position = extras.getString("position");
				if (extras.getString("qrUrl") != null) 
					qrUrl = extras.getString("qrUrl");
				if (extras.getString("qrResponseType") != null) 
					qrResponseType = extras.getString("qrResponseType");
				if (extras.getString("qrKeepOpen") != null) 
					qrKeepOpen = extras.getString("qrKeepOpen");
				if (extras.getString("qrImmediateResponse") != null) 
					qrImmediateResponse = extras.getString("qrImmediateResponse");
				if (extras.getString("qrSendAsMessage") != null) 
					qrSendAsMessage = extras.getString("qrSendAsMessage");
				if (extras.getString("offlineId") != null) 
					offlineId = extras.getString("offlineId");
			}

		}
		if (BratazaApp.DEBUG) Log.v(TAG, "participantIds: "+participantIds);
		if (BratazaApp.DEBUG) Log.v(TAG, "content: "+content);
		if (BratazaApp.DEBUG) Log.v(TAG, "inboxId: "+inboxId);
		if (BratazaApp.DEBUG) Log.v(TAG, "conversationId: "+conversationId);
		if (BratazaApp.DEBUG) Log.v(TAG, "attachmentType: "+attachmentType);
		if (BratazaApp.DEBUG) Log.v(TAG, "attachmentPath: "+attachmentPath);
		if (BratazaApp.DEBUG) Log.v(TAG, "attachmentFileExt: "+attachmentFileExt);
		if (BratazaApp.DEBUG) Log.v(TAG, "urlEncodedAttachmentFileName: "+urlEncodedAttachmentFileName);
		if (BratazaApp.DEBUG) Log.v(TAG, "position: "+position);
		if (BratazaApp.DEBUG) Log.v(TAG, "qrUrl: "+qrUrl);
		if (BratazaApp.DEBUG) Log.v(TAG, "qrResponseType: "+qrResponseType);
		if (BratazaApp.DEBUG) Log.v(TAG, "qrKeepOpen: "+qrKeepOpen);
		if (BratazaApp.DEBUG) Log.v(TAG, "qrImmediateResponse: "+qrImmediateResponse);
		if (BratazaApp.DEBUG) Log.v(TAG, "qrSendAsMessage: "+qrSendAsMessage);
		if (BratazaApp.DEBUG) Log.v(TAG, "offlineId: "+offlineId);



		// Created before any branch, because errorSaveOffline and every task's onPreExecute use
		// mNotificationManager and fileuploadNotification, which only this call sets.
		createFileUploadNotification(progressMax, "File upload started...", conversationId);

		
		if (this.attachmentType != null) {
			if (attachmentType.equals("image")) {
				progressMax = 7;
			}
			else if (attachmentType.equals("video")) {
				progressMax = 6;
			}
			else if (attachmentType.equals("file")) {
				progressMax = 6;
			}

			// Starts the chain on the AsyncTask executor; the constructor's argument is ignored.
			new getDataAuthentication(null).execute(0);
		}
		else {
			errorSaveOffline();
		}

	}

	/**
	 * Final step of a successful chain. It removes the progress notification and passes the
	 * collected fields to createMessage. For a video or file the thumbnail name and orientation
	 * are still null, because only the thumbnail step sets them.
	 */
	public void sendMessage() {
		mNotificationManager.cancel(FILEUPLOAD_NOTIFICATION_ID);
		appContext.createMessage(participantIds, content, XCDNURI, inboxId, conversationId, 
				attachmentType, attachmentPath, null, null, attachmentOrientation, 
				urlEncodedAttachmentFileNameInclExt, urlEncodedAttachmentFileNameThumbInclExt, 
				position, qrUrl, qrResponseType, qrKeepOpen, qrImmediateResponse, qrSendAsMessage, offlineId);
		// Cleared before polling, because onStart would otherwise see uploading still true and
		// queue the polled intent again.
		uploading = false;
		// One queued intent is replayed per finished chain. If it has no attachmentType, onStart
		// calls errorSaveOffline at once, which polls again, so a run of such intents drains in
		// one recursive pass.
		if (!waitingIntents.isEmpty()) onStart(waitingIntents.poll(), 0);
	}

	/**
	 * Failure end of every chain. It drops the notification, reports the offline id, conversation
	 * and type to the application object, then frees the service for the next queued intent
	 * exactly as sendMessage does.
	 */
	public void errorSaveOffline() {
		mNotificationManager.cancel(FILEUPLOAD_NOTIFICATION_ID);
		appContext.errorSaveOffline(offlineId, conversationId, attachmentType);
		uploading = false;
		if (!waitingIntents.isEmpty()) onStart(waitingIntents.poll(), 0);
	}
	
	/**
	 * Builds the ongoing progress notification with a custom layout. Both icons are looked up by
	 * name per API level: base names up to Froyo, "_v9" names on Gingerbread, "_v11" names after
	 * that. getIdentifier yields 0 when a drawable is missing.
	 */
	public void createFileUploadNotification(int statusMax, String statusText, String associatedObjectId) {
		if (BratazaApp.DEBUG) Log.v(TAG, "createFileUploadNotification("+statusMax+", "+statusText+", "+associatedObjectId+")");
        int iconImageIdSb=0, iconImageIdIn=0;
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
			iconImageIdSb = getResources().getIdentifier("status_icon_upload", "drawable", this.getPackageName());
			iconImageIdIn = getResources().getIdentifier("not_icon_upload", "drawable", this.getPackageName());
		}
		else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD || Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1) {
			iconImageIdSb = getResources().getIdentifier("status_icon_upload_v9", "drawable", this.getPackageName());
			iconImageIdIn = getResources().getIdentifier("not_icon_upload_v9", "drawable", this.getPackageName());
		}
		else {
			iconImageIdSb = getResources().getIdentifier("status_icon_upload_v11", "drawable", this.getPackageName());
			iconImageIdIn = getResources().getIdentifier("not_icon_upload_v11", "drawable", this.getPackageName());
		}

		// Stored in a field so updateFileUploadNotification and the two end methods can reuse it.
		mNotificationManager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
		fileuploadNotification = new Notification(iconImageIdSb, statusText, System.currentTimeMillis());
		// An ongoing notification cannot be dismissed by the user; it disappears only through the
		// cancel calls in sendMessage and errorSaveOffline.
		fileuploadNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		RemoteViews contentView = new RemoteViews(this.getPackageName(), R.layout.notification_fileupload);
		contentView.setImageViewResource(R.id.fileupload_notification_image, iconImageIdIn);
		// The text colour is set only below Gingerbread; later versions keep the layout's own
		// colour.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			contentView.setTextColor(R.id.fileupload_notification_text, appContext.notificationTextColor);
		}
		contentView.setTextViewText(R.id.fileupload_notification_text, statusText);
		// The bar starts at position 1 of statusMax, not indeterminate.
		contentView.setProgressBar(R.id.fileupload_notification_progressbar, statusMax, 1, false);
		fileuploadNotification.contentView = contentView;

		Intent notificationIntent = new Intent(this, Main.class);
		// Tapping opens Main on the conversation when one is known; otherwise no conversationId
		// extra is sent.
		if (associatedObjectId != null)
			notificationIntent.putExtra("conversationId", associatedObjectId);

		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// With request code 0 and FLAG_UPDATE_CURRENT, each new notification replaces the extras
		// of the earlier pending intent instead of creating a second one.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		fileuploadNotification.contentIntent = contentIntent;

		mNotificationManager.notify(FILEUPLOAD_NOTIFICATION_ID, fileuploadNotification);

	}

	/**
	 * Requires createFileUploadNotification to have run first. It edits the stored RemoteViews in
	 * place and re-posts under the same ID, e.g. (7, 5, text) fills five of seven steps for an
	 * image.
	 */
	public void updateFileUploadNotification(int statusMax, int statusProgress, String statusText) {
		fileuploadNotification.contentView.setTextViewText(R.id.fileupload_notification_text, statusText);
		fileuploadNotification.contentView.setProgressBar(R.id.fileupload_notification_progressbar, statusMax, statusProgress, false);

		mNotificationManager.notify(FILEUPLOAD_NOTIFICATION_ID, fileuploadNotification);
	}


	/*** ASYNCTASK CLASSES ASYNCTASK CLASSES ASYNCTASK CLASSES ASYNCTASK CLASSES ASYNCTASK CLASSES  ***/
	/*** ASYNCTASK CLASSES ASYNCTASK CLASSES ASYNCTASK CLASSES ASYNCTASK CLASSES ASYNCTASK CLASSES  ***/
	/*** ASYNCTASK CLASSES ASYNCTASK CLASSES ASYNCTASK CLASSES ASYNCTASK CLASSES ASYNCTASK CLASSES  ***/

	



	public class getDataAuthentication extends AsyncTask<Integer, Integer, Boolean> {
		/**
		 * Filled in doInBackground and read in onPostExecute only when success is true, i.e. only
		 * after execute returned a response.
		 */
		private HttpResponse response;

		/**
		 * The Activity argument is ignored; every task is constructed with null.
		 */
		public getDataAuthentication(Activity activity) {
			;;
		}

		@Override
		protected void onPreExecute() {
			if (BratazaApp.DEBUG) Log.v(TAG, "getDataAuthentication");
			// Step 2 of progressMax.
			updateFileUploadNotification(progressMax, 2, getResources().getString(R.string.authenticating_message));
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			// A JVM system property of this name overrides the built-in authentication URL.
			String url = System.getProperty("brataza.cloudFilesAuthUrl", "https://auth.api.rackspacecloud.com/v1.0");

			if (BratazaApp.DEBUG) Log.v(TAG, "getDataAuthentication, url: "+url);
			HttpGet httpget = new HttpGet(url);

			boolean success = false;

			try{
				// Sends the account user and key in the X-Auth-User and X-Auth-Key headers.
				httpget.setHeader("X-Auth-User", "YOUR_CLOUDFILES_USERNAME");
				httpget.setHeader("X-Auth-Key", "YOUR_CLOUDFILES_API_KEY");
				HttpClient client = HttpClientFactory.createHttpClient();
				response = client.execute(httpget);
				success = true;
			}
			catch(Exception e){
				if (BratazaApp.DEBUG) Log.v(TAG, "getDataAuthentication, Exception: " + e);
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (success) {
				int statusCode = response.getStatusLine().getStatusCode();
				if (BratazaApp.DEBUG) Log.v(TAG, "getDataAuthentication, statusCode: "+statusCode);

				if (statusCode >= 200 && statusCode <= 299) {
					XStorageUrl = response.getFirstHeader("X-Storage-Url").getValue().toString();
					XCDNManagementUrl = response.getFirstHeader("X-CDN-Management-Url").getValue().toString();
					XAuthToken = response.getFirstHeader("X-Auth-Token").getValue().toString();

					new putDataContainer(null).execute(0);
				}
				else if (statusCode == 401) {
					errorSaveOffline();
				}
				else {
					errorSaveOffline();
				}
			}
			else {
				errorSaveOffline();
			}
		}
	}



	/**
	 * Second step: creates or refreshes the container named after the user's id under the storage
	 * URL.
	 */
	public class putDataContainer extends AsyncTask<Integer, Integer, Boolean> {
		private HttpResponse response;

		public putDataContainer(Activity activity) {
			;;
		}

		@Override
		protected void onPreExecute() {
			if (BratazaApp.DEBUG) Log.v(TAG, "putDataContainer");
			updateFileUploadNotification(progressMax, 3, getResources().getString(R.string.preparingcontainer_message));
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			// For example, a storage URL ".../v1/acct" and userId "42" give ".../v1/acct/42"; a
			// missing userId leaves a trailing slash.
			String url = XStorageUrl+"/"+bratazaPreferences.getString("userId", "");

			if (BratazaApp.DEBUG) Log.v(TAG, "putDataContainer, url: "+url);
			HttpPut httpput = new HttpPut(url);

			boolean success = false;

			try{
				httpput.setHeader("X-Auth-Token", XAuthToken);
				HttpClient client = HttpClientFactory.createHttpClient();
				response = client.execute(httpput);
				success = true;
			}
			catch(Exception e){
				if (BratazaApp.DEBUG) Log.v(TAG, "putDataContainer, Exception: " + e);
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (success) {
				int statusCode = response.getStatusLine().getStatusCode();
				if (BratazaApp.DEBUG) Log.v(TAG, "putDataContainer, statusCode: "+statusCode);

				// Only 201 or 202 continue; other 2xx codes end in errorSaveOffline, unlike the
				// authentication step, which accepts the whole 2xx range.
				if (statusCode == 201 || statusCode == 202) {
					new putDataCDN(null).execute(0);
				}
				else if (statusCode == 401) {
					errorSaveOffline();
				}
				else {
					errorSaveOffline();
				}
			}
			else {
				errorSaveOffline();
			}
		}
	}


	/**
	 * Third step: marks the same container CDN-enabled through the CDN management URL and keeps
	 * the returned CDN URI.
	 */
	public class putDataCDN extends AsyncTask<Integer, Integer, Boolean> {
		private HttpResponse response;

		public putDataCDN(Activity activity) {
			;;
		}

		@Override
		protected void onPreExecute() {
			if (BratazaApp.DEBUG) Log.v(TAG, "putDataCDN");
			updateFileUploadNotification(progressMax, 4, getResources().getString(R.string.cdnenablingcontainer_message));
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			String url = XCDNManagementUrl+"/"+bratazaPreferences.getString("userId", "");

			if (BratazaApp.DEBUG) Log.v(TAG, "putDataCDN, url: "+url);
			HttpPut httpput = new HttpPut(url);

			boolean success = false;

			try{
				httpput.setHeader("X-Auth-Token", XAuthToken);
				// This header asks the management endpoint to enable CDN access for the container.
				httpput.setHeader("X-CDN-Enabled", "True");
				HttpClient client = HttpClientFactory.createHttpClient();
				response = client.execute(httpput);
				success = true;
			}
			catch(Exception e){
				if (BratazaApp.DEBUG) Log.v(TAG, "putDataCDN, Exception: " + e);
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (success) {
				int statusCode = response.getStatusLine().getStatusCode();
				if (BratazaApp.DEBUG) Log.v(TAG, "putDataCDN, statusCode: "+statusCode);

				//error responses may come without this header
				Header cdnUriHeader = response.getFirstHeader("X-CDN-URI");
				// The CDN URI reaches createMessage as the attachment's public base.
				XCDNURI = cdnUriHeader != null ? cdnUriHeader.getValue().toString() : null;
				if (BratazaApp.DEBUG) Log.v(TAG, "XCDNURI: "+XCDNURI);

				// Picks the upload task from attachmentType, the same value that set progressMax
				// in onStart.
				if (statusCode == 201 || statusCode == 202) {
					if (attachmentType.equals("image")) {
						new putDataImage(null).execute(0);
					}
					else if (attachmentType.equals("video")) {
						new putDataVideo(null).execute(0);
					}
					else if (attachmentType.equals("file")) {
						new putDataFile(null).execute(0);
					}
				}
				else if (statusCode == 401) {
					errorSaveOffline();
				}
				else {
					errorSaveOffline();
				}
			}
			else {
				errorSaveOffline();
			}
		}
	}



	/**
	 * Image upload: decodes the picture from attachmentPath, re-encodes it and PUTs the bytes
	 * under a timestamped name, then continues to the thumbnail step.
	 */
	public class putDataImage extends AsyncTask<Integer, Integer, Boolean> {
		private HttpResponse response;

		public putDataImage(Activity activity) {
			;;
		}

		@Override
		protected void onPreExecute() {
			if (BratazaApp.DEBUG) Log.v(TAG, "putDataImage");
			updateFileUploadNotification(progressMax, 5, getResources().getString(R.string.uploadingfile_message));
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			// A timestamp makes repeated uploads of the same file distinct, e.g. name "photo",
			// millis 12345 and ext "jpg" give "photo12345.jpg". These fields are written on the
			// worker thread and read only after onPostExecute.
			urlEncodedAttachmentFileNameInclMillis = urlEncodedAttachmentFileName+System.currentTimeMillis();
			urlEncodedAttachmentFileNameInclExt = urlEncodedAttachmentFileNameInclMillis+"."+attachmentFileExt;
			attachmentFileUrl = XStorageUrl+"/"+bratazaPreferences.getString("userId", "")+"/"+urlEncodedAttachmentFileNameInclExt;
			if (BratazaApp.DEBUG) Log.v(TAG, "attachmentImageUrl:"+attachmentFileUrl);

			HttpPut httpput = new HttpPut(attachmentFileUrl);

			boolean success = false;

			try{
				httpput.setHeader("X-Auth-Token", XAuthToken);

				attachmentImage = appContext.getManageableBitmapFromFilePath(attachmentPath);
				attachmentImageCompressed = Bitmap.createScaledBitmap(attachmentImage, attachmentImage.getWidth(), attachmentImage.getHeight(), true);
				ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
				// Only lower-case "jpg" or "jpeg" selects JPEG, and "gif" or "png" selects PNG,
				// both with quality 50. Any other extension writes nothing to bos, so the body
				// sent is empty.
				if (attachmentFileExt.equals("jpg")||attachmentFileExt.equals("jpeg")) {
					attachmentImageCompressed.compress(Bitmap.CompressFormat.JPEG, 50, bos); 
				}
				else if (attachmentFileExt.equals("gif")||attachmentFileExt.equals("png")) {
					attachmentImageCompressed.compress(Bitmap.CompressFormat.PNG, 50, bos); 
				}
				byte[] data = bos.toByteArray();
				bos.close();
				httpput.setEntity(new ByteArrayEntity(data)); 

				HttpClient client = HttpClientFactory.createHttpClient();
				response = client.execute(httpput);
				success = true;
			}
			catch(Exception e){
				if (BratazaApp.DEBUG) Log.v(TAG, "putDataImage, Exception: " + e);
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (success) {
				int statusCode = response.getStatusLine().getStatusCode();
				if (BratazaApp.DEBUG) Log.v(TAG, "putDataImage, statusCode: "+statusCode);
				// Any 2xx continues to the thumbnail step; all other statuses end in
				// errorSaveOffline.
				if (statusCode >= 200 && statusCode <= 299) {
					new putDataImageThumb(null).execute(0);
				}
				else if (statusCode == 401) {
					errorSaveOffline();
				}
				else {
					errorSaveOffline();
				}
			}
			else {
				errorSaveOffline();
			}
		}
	}


	/**
	 * Thumbnail upload for images. It rotates and resizes a second decode of the same file, PUTs
	 * it beside the full image, then finishes the chain with sendMessage.
	 */
	public class putDataImageThumb extends AsyncTask<Integer, Integer, Boolean> {
		private HttpResponse response;

		public putDataImageThumb(Activity activity) {
			;;
		}

		@Override
		protected void onPreExecute() {
			if (BratazaApp.DEBUG) Log.v(TAG, "putDataImageThumb");
			updateFileUploadNotification(progressMax, 6, getResources().getString(R.string.uploadingthumb_message));
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			// Reuses the timestamped stem from the image step, e.g. "photo12345" and "jpg" give
			// "photo12345thumb.jpg", so both objects share a prefix.
			urlEncodedAttachmentFileNameThumbInclExt = urlEncodedAttachmentFileNameInclMillis+"thumb."+attachmentFileExt;
			attachmentFileThumbUrl = XStorageUrl+"/"+bratazaPreferences.getString("userId", "")+"/"+urlEncodedAttachmentFileNameThumbInclExt;

			HttpPut httpput = new HttpPut(attachmentFileThumbUrl);

			boolean success = false;

			try{
				httpput.setHeader("X-Auth-Token", XAuthToken);

				attachmentFileIcon = appContext.getManageableBitmapFromFilePath(attachmentPath);
				// The EXIF orientation string is parsed with Integer.valueOf on the next line. A
				// non-numeric value throws NumberFormatException, which the catch turns into false
				// and errorSaveOffline.
				attachmentOrientation = appContext.getExifOrientation(attachmentPath);
				attachmentFileIcon = appContext.rotatedImage(attachmentFileIcon, Integer.valueOf(attachmentOrientation));
				// The thumbnail is bounded by the application's maximum thumbnail height and width
				// after the rotation.
				attachmentFileIcon = appContext.getImageFixedSize(attachmentFileIcon, appContext.imageThumbHeightMaxPx, appContext.imageThumbWidthMaxPx);
				attachmentFileIconCompressed = Bitmap.createScaledBitmap(attachmentFileIcon, attachmentFileIcon.getWidth(), attachmentFileIcon.getHeight(), true);
				ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
				if (attachmentFileExt.equals("jpg")||attachmentFileExt.equals("jpeg")) {
					attachmentFileIconCompressed.compress(Bitmap.CompressFormat.JPEG, 50, bos); 
				}
				else if (attachmentFileExt.equals("gif")||attachmentFileExt.equals("png")) {
					attachmentFileIconCompressed.compress(Bitmap.CompressFormat.PNG, 50, bos); 
				}
				byte[] data = bos.toByteArray();
				bos.close();
				httpput.setEntity(new ByteArrayEntity(data)); 

				HttpClient client = HttpClientFactory.createHttpClient();
				response = client.execute(httpput);
				success = true;
			}
			catch(Exception e){
				if (BratazaApp.DEBUG) Log.v(TAG, "putDataImageThumb, Exception: " + e);
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (success) {
				int statusCode = response.getStatusLine().getStatusCode();
				if (BratazaApp.DEBUG) Log.v(TAG, "putDataImageThumb, statusCode: "+statusCode);
				if (statusCode >= 200 && statusCode <= 299) {
					sendMessage();
				}
				else if (statusCode == 401) {
					errorSaveOffline();
				}
				else {
					errorSaveOffline();
				}
			}
			else {
				errorSaveOffline();
			}
		}
	}



	/**
	 * Video upload: streams the file at attachmentPath as the request body with a MIME type from
	 * its extension, without decoding it, and finishes with sendMessage on any 2xx.
	 */
	public class putDataVideo extends AsyncTask<Integer, Integer, Boolean> {
		private HttpResponse response;

		public putDataVideo(Activity activity) {
			;;
		}

		@Override
		protected void onPreExecute() {
			if (BratazaApp.DEBUG) Log.v(TAG, "putDataVideo");
			updateFileUploadNotification(progressMax, 5, getResources().getString(R.string.uploadingfile_message));
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			// Builds the same timestamped name and URL as the image step; no thumbnail name is
			// produced, so createMessage receives null for it.
			urlEncodedAttachmentFileNameInclMillis = urlEncodedAttachmentFileName+System.currentTimeMillis();
			urlEncodedAttachmentFileNameInclExt = urlEncodedAttachmentFileNameInclMillis+"."+attachmentFileExt;
			attachmentFileUrl = XStorageUrl+"/"+bratazaPreferences.getString("userId", "")+"/"+urlEncodedAttachmentFileNameInclExt;

			HttpPut httpput = new HttpPut(attachmentFileUrl);

			boolean success = false;

			try{
				httpput.setHeader("X-Auth-Token", XAuthToken);
				File f = new File(attachmentPath);
				String mimetype = appContext.getMimeType(attachmentFileExt);
				// Any exception while building or sending the request is caught below and ends the
				// chain in errorSaveOffline.
				httpput.setEntity(new FileEntity(f, mimetype));

				HttpClient client = HttpClientFactory.createHttpClient();
				response = client.execute(httpput);
				success = true;
			}
			catch(Exception e){
				if (BratazaApp.DEBUG) Log.v(TAG, "putDataVideo, Exception: " + e);
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (success) {
				int statusCode = response.getStatusLine().getStatusCode();
				if (BratazaApp.DEBUG) Log.v(TAG, "putDataVideo, statusCode: "+statusCode);
				if (statusCode >= 200 && statusCode <= 299) {
					sendMessage();
				}
				else if (statusCode == 401) {
					errorSaveOffline();
				}
				else {
					errorSaveOffline();
				}
			}
			else {
				errorSaveOffline();
			}
		}
	}

	/**
	 * Generic file upload, run for attachmentType "file". Its request, naming and status handling
	 * match the video task; only the log tag differs.
	 */
	public class putDataFile extends AsyncTask<Integer, Integer, Boolean> {
		private HttpResponse response;

		public putDataFile(Activity activity) {
			;;
		}

		@Override
		protected void onPreExecute() {
			if (BratazaApp.DEBUG) Log.v(TAG, "putDataFile");
			updateFileUploadNotification(progressMax, 5, getResources().getString(R.string.uploadingfile_message));
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			// Same naming rule as the image step, e.g. "report", millis 12345 and ext "pdf" give
			// "report12345.pdf" under the user's container.
			urlEncodedAttachmentFileNameInclMillis = urlEncodedAttachmentFileName+System.currentTimeMillis();
			urlEncodedAttachmentFileNameInclExt = urlEncodedAttachmentFileNameInclMillis+"."+attachmentFileExt;
			attachmentFileUrl = XStorageUrl+"/"+bratazaPreferences.getString("userId", "")+"/"+urlEncodedAttachmentFileNameInclExt;
			HttpPut httpput = new HttpPut(attachmentFileUrl);

			boolean success = false;

			try{
				httpput.setHeader("X-Auth-Token", XAuthToken);
				File f = new File(attachmentPath);
				String mimetype = appContext.getMimeType(attachmentFileExt);
				// The file is streamed from disk with the MIME type looked up from
				// attachmentFileExt.
				httpput.setEntity(new FileEntity(f, mimetype));

				HttpClient client = HttpClientFactory.createHttpClient();
				response = client.execute(httpput);
				success = true;
			}
			catch(Exception e){
				if (BratazaApp.DEBUG) Log.v(TAG, "putDataFile, Exception: " + e);
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (success) {
				int statusCode = response.getStatusLine().getStatusCode();
				if (BratazaApp.DEBUG) Log.v(TAG, "putDataFile, statusCode: "+statusCode);
				// Any 2xx completes the chain through sendMessage; otherwise errorSaveOffline
				// frees the service for the next queued intent.
				if (statusCode >= 200 && statusCode <= 299) {
					sendMessage();
				}
				else if (statusCode == 401) {
					errorSaveOffline();
				}
				else {
					errorSaveOffline();
				}
			}
			else {
				errorSaveOffline();
			}
		}
	}

}
