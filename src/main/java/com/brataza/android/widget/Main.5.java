package com.brataza.android.widget;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.brataza.android.widget.utilities.PickImageUtility;
import com.brataza.android.widget.whatisnew.WhatIsNewController;

import java.io.File;


public class Main extends ListActivity {

	String TAG = "Main";

	FailedAdapter failedAdapter;

	String activeInboxId;
	String activeConversationId;
	int activePageSize;
	String activeParticipantIds;
	
	String qrMode;
	
	SharedPreferences.Editor bratazaEditor;

	EditText msg;
	View selectedMessageView;
	String selectedMessageId;
	String selectedMessageType;
	String selectedMessageContent;
	String selectedMessageImageUrl;
	String selectedMessageImageOriginalUrl;
	String selectedMessageVideoUrl;
	String selectedMessageFileUrl;
	String selectedMessageImageOrientation;
	String selectedMessagePosition;
	String selectedMessageQRUrl;
	String selectedMessageQRResponseType;
	String selectedMessageQRKeepOpen;
	String selectedMessageQRImmediateResponse;
	String selectedMessageQRSendAsMessage;
	
	int level = 0;
	Context thisContext;
	
	Boolean blockRefresh = false;
	
	Uri cameraOutputFileUri;

	String phase = "";
	
	BratazaApp appContext;

	// Shows a progress dialog, then hands it to the scanner integration once the UI is ready
	public class initiateBarcodeScanner extends AsyncTask<Void, Void, Void> {
		private ListActivity listActivity;

		public initiateBarcodeScanner(ListActivity activity) {
			listActivity = activity;
		}

		@Override
		protected void onPreExecute() {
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

	protected void onListItemClick(ListView l, View view, int position, long id) {
		super.onListItemClick(l, view, position, id);
			
		// The level is the navigation depth: 0 lists inboxes, 1 lists conversations of the active
		// inbox, 2 shows the messages of the active conversation.
		if (level == 0) {
			// When the last load failed the list shows the failed adapter, and a tap on it means
			// retry rather than selecting a row.
			if (getListAdapter().equals(failedAdapter)) {
				refreshPage(true);
			}
			else {
				TextView inbox_id_text = (TextView) view.findViewById(R.id.inbox_id_text);

				String inboxId = inbox_id_text.getText().toString();
				activeInboxId = inboxId;
				if (BratazaApp.DEBUG) Log.v(TAG, "activeInboxId: " + activeInboxId);

				// The chosen inbox is committed to preferences so it can serve as the default on a
				// later start.
				bratazaEditor.putString("defaultInboxId", activeInboxId);
				bratazaEditor.commit();

				getAndDisplayData(1, "stored", true);
			}
		
		} else if (level == 1) {
			Log.d("Profiling", "Conversation selected");

			if (getListAdapter().equals(failedAdapter)) {
				refreshPage(true);
			} else {

				TextView conversation_id_text = (TextView) view.findViewById(R.id.conversation_id_text);
				Log.d("Profiling", "view found");

				String conversationId = conversation_id_text.getText().toString();
				activeConversationId = conversationId;
				if (BratazaApp.DEBUG) Log.v(TAG, "activeConversationId: " + activeConversationId);
				getAndDisplayData(2, "stored", true);
			}
		} else if (level == 2) {
			if (getListAdapter().equals(failedAdapter)) {
				refreshPage(true);
			}
		}
	}
		
	protected boolean onLongListItemClick(View view, int position, long id) {
    	if (level == 2) {
        	// A tap can land on a bare TextView inside the message row; climb to its parent so the
        	// findViewById lookups below search the whole row layout.
        	if (!(view.getClass().toString().equals("class android.widget.TextView"))) {
        	} else {
        		view = (View) view.getParent();
        	}
            
            TextView message_content_text = (TextView) view.findViewById(R.id.message_content_text);
            TextView message_id_text = (TextView) view.findViewById(R.id.message_id_text);
            TextView message_type_text = (TextView) view.findViewById(R.id.message_type_text);
            TextView message_imageurl_text = (TextView) view.findViewById(R.id.message_imageurl_text);
            TextView message_imageoriginalurl_text= (TextView) view.findViewById(R.id.message_imageoriginalurl_text);
            TextView message_imageorientation_text = (TextView) view.findViewById(R.id.message_imageorientation_text);
            TextView message_videourl_text = (TextView) view.findViewById(R.id.message_videourl_text);
            TextView message_fileurl_text = (TextView) view.findViewById(R.id.message_fileurl_text);
            TextView message_position_text = (TextView) view.findViewById(R.id.message_position_text);
            TextView message_qrurl_text = (TextView) view.findViewById(R.id.message_qrurl_text);            
            TextView message_qrresponsetype_text = (TextView) view.findViewById(R.id.message_qrresponsetype_text);
            TextView message_qrkeepopen_text = (TextView) view.findViewById(R.id.message_qrkeepopen_text);
            TextView message_qrimmediateresponse_text = (TextView) view.findViewById(R.id.message_qrimmediateresponse_text);
            TextView message_qrsendasmessage_text = (TextView) view.findViewById(R.id.message_qrsendasmessage_text);
			
			// Every field of the long-pressed message is copied out here because the dialog shown
			// next and the actions it leads to (forward, delete) read these fields, not the view.
			selectedMessageView = view;
			selectedMessageId = message_id_text.getText().toString();
			selectedMessageType = message_type_text.getText().toString();
			selectedMessageContent = message_content_text.getText().toString();
			selectedMessageImageUrl = message_imageurl_text.getText().toString();
			selectedMessageImageOriginalUrl = message_imageoriginalurl_text.getText().toString();
			selectedMessageImageOrientation = message_imageorientation_text.getText().toString();
			selectedMessageVideoUrl = message_videourl_text.getText().toString();
			selectedMessageFileUrl = message_fileurl_text.getText().toString();
			selectedMessagePosition = message_position_text.getText().toString();
			selectedMessageQRUrl = message_qrurl_text.getText().toString();
			selectedMessageQRResponseType = message_qrresponsetype_text.getText().toString();
			selectedMessageQRKeepOpen = message_qrkeepopen_text.getText().toString();
			selectedMessageQRImmediateResponse = message_qrimmediateresponse_text.getText().toString();
			selectedMessageQRSendAsMessage = message_qrsendasmessage_text.getText().toString();

			// Dialog id 32 is the message action dialog; it relies on all selectedMessage fields
			// having just been set above.
			showDialog(32);

		}
        return true;

	}

    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean returnBoolean;
    	
        // Back at level 2 goes up to the conversation list instead of leaving the activity; at
        // other levels the normal back handling applies.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && level == 2)  {
        	
    		// The draft and the reply attachment are only touched when a real conversation is
    		// shown; on the failed adapter there is nothing to save.
    		if (getListAdapter() != null && !getListAdapter().equals(failedAdapter)) {
    			saveDraft();
    			appContext.clearAttachedFile(thisContext, "reply");
    			appContext.clearAttachedPosition(thisContext, "reply");
    		}
    		// The page size goes back to 10 so the next conversation opens with the first page
    		// only, however far this one was scrolled.
    		activePageSize = 10;
        	
			getAndDisplayData(1, "stored", true);
        	
            returnBoolean = true;
        } else {
        	returnBoolean = super.onKeyDown(keyCode, event);
        }

        return returnBoolean;
    }
	
	public void backClick(View v) {

		if (level == 2) {
			
			appContext.hideKeyboard(thisContext);
			
			// Unlike the back key, the page size is reset only when an adapter exists; with no
			// adapter the reload below still runs.
			if (getListAdapter() != null) {
				if (!getListAdapter().equals(failedAdapter)) {
					saveDraft();
					appContext.clearAttachedFile(thisContext, "reply");
					appContext.clearAttachedPosition(thisContext, "reply");
				}
				
				activePageSize = 10;
			}
			
			getAndDisplayData(1, "stored", true);

		} else if (level == 1) {
			getAndDisplayData(0, "stored", true);
		}

	}
	
	public void newmessageClick(View v) {

		gotoNewMessage();
	}
	
	public void profileClick(View v) {
		gotoProfile();
	}

	public void settingsClick(View v) {

		gotoSettings();
	}

  @Override
  public boolean onCreateOptionsMenu(android.view.Menu menu){
  	getMenuInflater().inflate(R.menu.main_menu, menu);
  	return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(android.view.MenuItem item){
  	boolean result;
    switch (item.getItemId()){
      case R.id.menu_refresh:

      	refreshPage(true);
    	result = true;
        break;
      case R.id.menu_outbox:
        gotoOutbox();
      	result = true;
        break;
      case R.id.menu_logout:
        gotoLogin();
      	result = true;
        break;
      default:
      	result =  super.onOptionsItemSelected(item);
    }
    return result;
  }
  
	public void refreshPage(boolean forceGetData) {
		if (BratazaApp.DEBUG) Log.v(TAG, "refreshPage(" + forceGetData + "), level: " + level);
        
		// In the outbox phase the outbox is always redrawn, whatever forceGetData is.
		if (phase.equals("outbox")) {
			getAndDisplayOutbox();
		} else {
			if (appContext.isConnected()) {
				if (getListAdapter() != null) {
					// After a failed load nothing valid is stored to show first, so the request
					// goes out with its second argument set to 0.
					if (getListAdapter().equals(failedAdapter)) {
						sendDataRequest(level, 0);
					} else {
							// Stored data for the level is shown at once, then either a full
							// request (forced) or only a check for news is sent.
							getAndDisplayData(level, "net", false);
							if (forceGetData) {
								sendDataRequest(level, 1);
							} else {
								WhatIsNewController.sendRequest(this);
							}
					}
				} else {
					sendDataRequest(level, 0);
				}
			} else {
				// Offline, only locally stored data can be shown.
				getAndDisplayData(level, "stored", false);
			}
		}
		
	}

	public void gotoLogin() {
		Intent i = new Intent();
		i.setClass(thisContext, LoginActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses a running login screen, and finish() removes this
		// activity so back does not return to a signed-out view.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
		finish();
	}

	public void gotoSettings() {
		Intent i = new Intent();
		i.setClass(thisContext, Settings.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.putExtra("level", level);
		i.putExtra("inboxId", activeInboxId);
		// Request codes passed to startActivityForResult: 11 settings, 12 new message and forward,
		// 19 form, 20 image with scan on return, 2 image pick, 7 camera, 3 video, 4 file, 6 map
		// position.
		startActivityForResult(i, 11);
	}

	public void gotoNewMessage() {
		// A new message needs an inbox, so it is refused at the inbox list.
		if (level == 0) {
			appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_newmessage_before_inbox)));
		} else {
			Intent i = new Intent();
			i.setClass(thisContext, NewMessage.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(i, 12);
		}
	}

	public void gotoProfile() {
		Intent i = new Intent();
		i.setClass(thisContext, Profile.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
	}

	public void gotoHelp() {
		Intent i = new Intent();
		i.setClass(thisContext, Help.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
	}

	public void gotoOutbox() {
		if (level == 0) {
			appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_outbox_before_inbox)));
		} else {
			getAndDisplayOutbox();
		}
	}

	public void gotoViewImage(String imageUrl, String imageOrientation, boolean showTopBar, boolean showBottomBar,
			boolean startScanOnReturn, boolean fullScreen, boolean simpleLoad) {
		if (appContext.isConnected()) {
			Intent i = new Intent();
			i.setClass(thisContext, ViewImage.class);
			i.putExtra("imageUrl", imageUrl);
			i.putExtra("imageOrientation", imageOrientation);
			i.putExtra("showTopBar", showTopBar);
			i.putExtra("showBottomBar", showBottomBar);
			i.putExtra("fullScreen", fullScreen);
			i.putExtra("simpleLoad", simpleLoad);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Only with startScanOnReturn is a result requested, so the return can be told apart
			// by request code 20.
			if (startScanOnReturn) {
				startActivityForResult(i, 20);
			} else {
				startActivity(i);
			}
		} else {
			appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_no_internet)));
		}
	}

	public void gotoViewVideo(String videoUrl) {
		if (appContext.isConnected()) {
			Intent i = new Intent();
			i.setClass(thisContext, ViewVideo.class);
			i.putExtra("videoUrl", videoUrl);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
		} else {
			appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_no_internet)));
		}
	}

	public void gotoDownloadFile(String fileUrl) {
		if (appContext.isConnected()) {
			if (BratazaApp.DEBUG) Log.v(TAG, "fileUrl: " + fileUrl);
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fileUrl));
			startActivity(browserIntent);
		} else {
			appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_no_internet)));
		}
	}

	public void gotoViewMap(String position) {
		if (appContext.isConnected()) {
			Intent i = new Intent();
			i.setClass(thisContext, ViewMap.class);
			i.putExtra("mode", "view");
			i.putExtra("position", position);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
		} else {
			appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_no_internet)));
		}
	}

	public void gotoViewForm(String formId) {
		Intent i = new Intent();
		i.setClass(thisContext, ViewForm.class);
		i.putExtra("formId", formId);
		i.putExtra("activeConversationId", activeConversationId);
		i.putExtra("activeInboxId", activeInboxId);
		i.putExtra("activeParticipantIds", activeParticipantIds);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(i, 19);
	}

	public void gotoScanBarcode() {
		// A qrMode other than "urlrequest" or "textinput" does nothing.
		if (qrMode.equals("urlrequest")) {
			// Scanned URLs are requested from the net, so a connection is required
			if (appContext.isConnected()) {
				// The task does no background work; it only shows the progress dialog before the
				// scanner is started in onPostExecute.
				new initiateBarcodeScanner(this).execute(new Void[]{null, null, null});
			} else {
				appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_no_internet)));
			}
		} else if (qrMode.equals("textinput")) {
			new initiateBarcodeScanner(this).execute(new Void[]{null, null, null});
		}
	}

	public void forwardMessage() {
		Intent i = new Intent();
		i.setClass(thisContext, NewMessage.class);
		i.putExtra("msg", selectedMessageContent);
		i.putExtra("imageUrl", selectedMessageImageUrl);
		i.putExtra("imageOriginalUrl", selectedMessageImageOriginalUrl);
		i.putExtra("imageOrientation", selectedMessageImageOrientation);
		i.putExtra("videoUrl", selectedMessageVideoUrl);
		i.putExtra("fileUrl", selectedMessageFileUrl);
		i.putExtra("position", selectedMessagePosition);
		i.putExtra("qrUrl", selectedMessageQRUrl);
		i.putExtra("qrResponseType", selectedMessageQRResponseType);
		i.putExtra("qrKeepOpen", selectedMessageQRKeepOpen);
		i.putExtra("qrImmediateResponse", selectedMessageQRImmediateResponse);
		i.putExtra("qrSendAsMessage", selectedMessageQRSendAsMessage);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(i, 12);
	}

	public void deleteMessage() {
		// Message types are compared as strings, so selectedMessageType must be set by a long
		// press before this runs, or it throws on null.
		if (selectedMessageType.equals("offline")) {
			// Not yet sent: only the local copy exists
			if (BratazaApp.DEBUG) Log.v(TAG, "deletePostOfflineMessages(" + selectedMessageId + ")");
			appContext.dbAdapter.deletePostOfflineMessages(selectedMessageId);
			refreshPage(false);
		} else if (appContext.isConnected()) {
			// A message with an image is removed locally only after its stored image is deleted;
			// if that fails, neither the database row nor the server copy is touched.
			if (selectedMessageImageUrl != null && !selectedMessageImageUrl.equals("")) {
				if (appContext.deleteImageLocally(selectedMessageImageUrl)) {
					// The local row goes first and the page is redrawn before the server delete is
					// posted, so the message vanishes even if the post later fails.
					appContext.dbAdapter.deletePostMessages(selectedMessageId);
					refreshPage(false);
					// With an expired token the user is sent to log in again and the server delete
					// is not posted.
					if (BratazaApp.authenticationTokenController().tokenHasExpired()) {
						appContext.reLogin(thisContext);
					} else {
						new postDataDeleteMessage(this).execute(new String[]{activeConversationId, selectedMessageId});
					}
				} else {
					appContext.showDialog(thisContext, "ok",
							String.format(getResources().getString(R.string.error_deletemessage)) + " "
							+ String.format(getResources().getString(R.string.error_deletethumbnail)));
				}
			} else if (BratazaApp.authenticationTokenController().tokenHasExpired()) {
				appContext.reLogin(thisContext);
			} else {
				new postDataDeleteMessage(this).execute(new String[]{activeConversationId, selectedMessageId});
			}
		} else {
			appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_no_internet)));
		}
	}
	
	public void setCustomConversationName(String customName) {

		// A blank name is stored as null; trim() means a name of only spaces also counts as blank.
		// A null argument throws here.
		if (customName.trim().equals(""))
			customName = null;
			
		appContext.dbAdapter.updatePostConversationsCustomName(activeConversationId, customName);
		getAndDisplayData(level, "stored", false);
	}
	
	public void selectAttachmentClick(View v) {
		try {
			Dialog attachmentTypeSelectionDialog = createAttachmentTypeSelectionDialog(getResources(), this);
			attachmentTypeSelectionDialog.show();
		} catch (Exception e) {
			Log.e(TAG, "Failed to create attachementTypeSelectionDialog " + e);
			e.printStackTrace();
		}
	}
	
	public void selectAttachedImage() {
		saveDraft();
		PickImageUtility.startActivityToPickImageForResult(2, this);
	}

	private void onPickImageResult(int resultCode, Intent intent) {
    	if (resultCode == RESULT_CANCELED) {
    		if (BratazaApp.DEBUG) Log.v(TAG, "PICK_IMAGE_REQUEST, RESULT_CANCELED");
    	} else if (resultCode == RESULT_OK) {
    		if (BratazaApp.DEBUG) Log.v(TAG, "PICK_IMAGE_REQUEST, RESULT_OK");

    		// Any earlier reply attachment is dropped even when the new image is not applied
    		// because the level is not 2.
    		appContext.clearAttachedFile(this, "reply");
    			
    		if (level == 2) {	
    			appContext.getSelectedFile(this, intent, "image", "reply");
    				
        		saveDraft();
    		}
    	}
    	// Set on both cancel and success, so the refresh that follows the return from the picker
    	// is skipped.
    	blockRefresh = true;
	}
	    
	public void selectAttachedImageCamera() {
		saveDraft();
		
		String pictureFolderDirectoryPath = android.os.Environment.getExternalStorageDirectory().toString();

		String pictureFolderPath = pictureFolderDirectoryPath + "/DCIM/Camera/";

		// The current time in milliseconds names the photo, so each capture gets its own file, for
		// example 1700000000000.jpg under DCIM/Camera.
		String newFileName = Long.toString(System.currentTimeMillis()) + ".jpg";

		File newFile = new File(pictureFolderPath, newFileName);
		cameraOutputFileUri = Uri.fromFile(newFile);
		if (BratazaApp.DEBUG)Log.v(TAG, "cameraOutputFileUri: " + cameraOutputFileUri);
		
		Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
		// The "output" extra tells the camera app where to write the full image; the URI is kept
		// in a field so the result handler can find the file.
		i.putExtra("output", cameraOutputFileUri);

		startActivityForResult(i, 7);
	}
	      
	        public void selectAttachedVideo() {
	        	saveDraft();
                Intent i = new Intent(Intent.ACTION_PICK);
                i.setType("video/*");
                startActivityForResult(i, 3);
	        }

	        public void selectAttachedFile() {
	        	saveDraft();

	            Intent chooseFile = new Intent(Intent.ACTION_GET_CONTENT);    

	            chooseFile.setType("file/*");
	            Intent i = Intent.createChooser(chooseFile, "Choose a file");
	            startActivityForResult(i, 4);
	        }
	        
	        public void selectAttachedPosition() {
	        	saveDraft();
	        	
			    Intent i = new Intent();
	            i.setClass(thisContext, ViewMap.class);
	            i.putExtra("mode", "select");
			    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	            startActivityForResult(i, 6);
	        }
	
	public void replyClick(View v){
		if (BratazaApp.DEBUG) Log.v(TAG, "replyClick");

		msg = (EditText) findViewById(R.id.main_message);

		appContext.hideKeyboard(thisContext);

		// An empty text is refused even when a file or position is attached.
		if (msg.getText().toString().equals("")) {
			appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_message_empty)));
		} else {
			
			// The draft is deleted before the reply is queued so it does not come back in the
			// reply box.
			appContext.dbAdapter.deletePostsDraftMessagesByConversationId(activeConversationId);
			
			String attachmentType = null;
			String attachmentPath = null;
			// Only image, video and file attachment types are passed on; any other type is sent as
			// no attachment.
			if (appContext.attachedFileType != null) {
				if (appContext.attachedFileType.equals("image")) {
					attachmentType = "image";
					attachmentPath = appContext.attachedFilePath;
				} else if (appContext.attachedFileType.equals("video")) {
					attachmentType = "video";
					attachmentPath = appContext.attachedFilePath;
				} else if (appContext.attachedFileType.equals("file")) {
					attachmentType = "file";
					attachmentPath = appContext.attachedFilePath;
				}
			}
			
			String content = msg.getText().toString();
			// The reply is always stored as an offline message first and shown from storage;
			// sending happens from that queue.
			appContext.saveOfflineMessage(thisContext, null, activeConversationId, activeInboxId, activeParticipantIds, content, attachmentType, attachmentPath, null, null, null, appContext.attachedPosition, null, null, null, null, null);
			// The attachment and position are cleared after the save so they do not carry over to
			// the next reply.
			appContext.clearAttachedFile(thisContext, "reply");
			appContext.clearAttachedPosition(thisContext, "reply");

			getAndDisplayData(level, "stored", false);
		}

	}

}
