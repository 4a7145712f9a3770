package com.brataza.android.widget;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.brataza.android.widget.whatisnew.WhatIsNewController;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import org.holoeverywhere.widget.Toast;

public class Main extends ListActivity
{
	String TAG = "Main";

	BratazaApp appContext;

	// Network
	Boolean updateNet;
	Boolean isPaused;
	Boolean blockRefresh = false;

	// UI
	Context thisContext;
	SharedPreferences bratazaPreferences;

	ConversationsAdapter conversationsAdapter;
	InboxesAdapter inboxesAdapter;
	MessagesAdapter messagesAdapter;
	FailedAdapter failedAdapter;
	int lastItemNr;

	String todaysDate;
	int offsetFromUtc;

	String conversationIdSubmitted;
	String activeConversationId;
	String activeConversationHeader;
	String activeInboxDisplayName;

	Uri cameraOutputFileUri;

	// Switch between the 3 levels in the main activity view
	int level = 0;
	int loadLevel = 0;
    String phase = "";

	// Store data for displaying the listview
	ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

	// Store image references, for retrieval of the image when rendering a list row
	ArrayList<String> messageImageUrls = new ArrayList<String>();
	Map<String, Bitmap> messageImageMap = new HashMap<String, Bitmap>();
	int nrOfMessageImages;

	ArrayList<String> inboxLogoUrls = new ArrayList<String>();
    Map<String, Bitmap> inboxLogoMap = new HashMap<String, Bitmap>();
	int nrOfInboxLogos;

	// Barcode scanner
	String qrMode;
	String qrUrl;
	String qrResponseType;
	String qrKeepOpen;
	String qrImmediateResponse;
	String qrSendAsMessage;

    ProgressDialog initiateBarcodeScannerDialog;
	
	// EditText
	EditText msg;
	
    /**
     * Empty background task used only to defer work. onPostExecute runs on the UI thread after the
     * current message queue work, so the margins are adjusted once the layout pass that queued
     * this task has finished.
     */
    public class modifyMarginsAfterLayoutPass extends AsyncTask<Void, Void, Void>
    {
		public modifyMarginsAfterLayoutPass(ListActivity theActivity) 
        {}

		@Override
		protected Void doInBackground(Void... params) 
        {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			
			appContext.modifyMargins(thisContext);
		}
		
    }

    /**
     * Adds nothing to SimpleAdapter. The view is returned exactly as the base class builds it,
     * binding "text1" and "text2" to the two row TextViews.
     */
    public class FailedAdapter extends SimpleAdapter
	{
		public FailedAdapter(Context context,
                             List<HashMap<String, String>> data, int resource,
                             String[] from, int[] to) 
        {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent)
		{
			View view = super.getView(index, convertView, parent);
			return view;
		}
	}

	/**
	 * The scanner result is checked first, for every request code. The request-code chain below
	 * still runs after it, so a scan and a matching code are both handled. Any exception is logged
	 * and swallowed, so a failure here never reaches the caller.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
		try
		{
			// Check if the returned result is a QR code
			IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
			if (scanResult != null)
			{
				// The progress dialog is dismissed only when IntentIntegrator recognises the
				// result as a scan. Other results leave it showing.
				initiateBarcodeScannerDialog.dismiss();

				if (scanResult.getContents() != null)
				{
                    String scanData = scanResult.getContents().toString();

					if (qrMode.equals("urlrequest"))
					{
						if (BratazaApp.DEBUG) Log.v(TAG, "scanData: " + scanData);
						
						String targetUrl;
						String targetResponseType;
						boolean targetKeepOpen = false;

						targetUrl = qrUrl;
						targetResponseType = qrResponseType;
						// Only the exact lowercase string "true" turns keep-open on. Any other
						// value, including "True", leaves it false.
						if (qrKeepOpen.equals("true")) targetKeepOpen = true;
												
						if (BratazaApp.DEBUG) Log.v(TAG, "qrUrl: " + qrUrl);
						if (BratazaApp.DEBUG) Log.v(TAG, "qrResponseType: " + qrResponseType);
						if (BratazaApp.DEBUG) Log.v(TAG, "qrKeepOpen: " + qrKeepOpen);
						if (BratazaApp.DEBUG) Log.v(TAG, "qrImmediateResponse: " + qrImmediateResponse);
						if (BratazaApp.DEBUG) Log.v(TAG, "qrSendAsMessage: " + qrSendAsMessage);
						
						// Only the first occurrence of each placeholder is replaced; later copies
						// stay in the URL. The values are inserted as they are, with no encoding.
						// The skip length equals the placeholder length: "[phone]" is 7
						// characters, so "a[phone]b" with username "123" becomes "a123b".
						if (targetUrl.indexOf("[phone]") != -1)
						{
							targetUrl = targetUrl.substring(0, targetUrl.indexOf("[phone]"))
									+ bratazaPreferences.getString("username", "")
									+ targetUrl.substring(targetUrl.indexOf("[phone]") + 7, targetUrl.length());
						}
						
						// "[code]" is 6 characters long. The scanned text replaces it verbatim,
						// for example "x?c=[code]" with scan "42" becomes "x?c=42".
						if (targetUrl.indexOf("[code]") != -1)
						{
							targetUrl = targetUrl.substring(0, targetUrl.indexOf("[code]"))
									+ scanData
									+ targetUrl.substring(targetUrl.indexOf("[code]") + 6, targetUrl.length());
						}

						// "[firstname]" is 11 characters long. A missing preference substitutes an
						// empty string.
						if (targetUrl.indexOf("[firstname]") != -1)
						{
							targetUrl = targetUrl.substring(0, targetUrl.indexOf("[firstname]"))
									+ bratazaPreferences.getString("firstName", "")
									+ targetUrl.substring(targetUrl.indexOf("[firstname]") + 11, targetUrl.length());
						}

						// "[lastname]" is 10 characters long. A missing preference substitutes an
						// empty string.
						if (targetUrl.indexOf("[lastname]") != -1)
						{
							targetUrl = targetUrl.substring(0, targetUrl.indexOf("[lastname]"))
									+ bratazaPreferences.getString("lastName", "")
									+ targetUrl.substring(targetUrl.indexOf("[lastname]") + 10, targetUrl.length());
						}

						if (BratazaApp.DEBUG) Log.v(TAG, "targetUrl: " + targetUrl);
						
						// Only the "image" response type triggers an action. Any other type builds
						// the URL and then does nothing with it.
						if (targetResponseType.equals("image"))
						{
							gotoViewImage(targetUrl, "0", false, false, targetKeepOpen, true, true);
						}
					}

					// Appends the scan to whatever is already typed, then saves the draft so the
					// text survives leaving the screen.
					if (qrMode.equals("textinput"))
					{
						if (BratazaApp.DEBUG) Log.v(TAG, "scanData: " + scanData);
						String content = msg.getText().toString();
						content += scanData;
						msg.setText(content);
						saveDraft();
					}
				}
			}

			if (requestCode == 11)
			{
				if (resultCode == RESULT_OK)
				{
					if (BratazaApp.DEBUG) Log.v(TAG, "SETTINGS_REQUEST, RESULT_OK");
				}
				else if (resultCode == RESULT_CANCELED)
				{
					if (BratazaApp.DEBUG) Log.v(TAG, "SETTINGS_REQUEST, RESULT_CANCELED");
				}
				else if (resultCode == 22)
				{
					if (BratazaApp.DEBUG) Log.v(TAG, "SETTINGS_REQUEST, RESULT_CLOSE");
					finish();
				}
			}
			else if (requestCode == 12)
			{
				if (resultCode == RESULT_OK)
				{
					if (BratazaApp.DEBUG) Log.v(TAG, "NEWMESSAGE_REQUEST, RESULT_OK");
					Toast toast = Toast.makeText(appContext, R.string.success_message_queued, Toast.LENGTH_LONG);
					toast.show();
					// A queued new message always switches to level 1 (conversations) from stored
					// data, whatever level was showing.
					getAndDisplayData(1, "stored", true);
				}
				else if (resultCode == RESULT_CANCELED)
				{
					if (BratazaApp.DEBUG) Log.v(TAG, "NEWMESSAGE_REQUEST, RESULT_CANCELED");
				}
			}
			else if (requestCode == 2)
			{
				onPickImageResult(resultCode, intent);
			}
			else if (requestCode == 7)
			{
				if (resultCode == RESULT_CANCELED)
				{
					if (BratazaApp.DEBUG) Log.v(TAG, "PICK_IMAGE_CAMERA_REQUEST, RESULT_CANCELED");
				}
				else if (resultCode == RESULT_OK)
				{
					if (BratazaApp.DEBUG) Log.v(TAG, "PICK_IMAGE_CAMERA_REQUEST, RESULT_OK");
					appContext.clearAttachedFile(thisContext, "reply");
					
					// The old attachment is cleared on any OK result. A new one is attached only
					// while the messages level is showing.
					if (level == 2)
					{
						appContext.processSelectedFile(thisContext, cameraOutputFileUri, "image", "reply");
						saveDraft();
					}
				}

				// Set on every result from this picker, cancelled or not. This keeps the return
				// from the picker from triggering a refresh.
				blockRefresh = true;
			}
			else if (requestCode == 3)
			{
				if (resultCode == RESULT_CANCELED)
				{
					if (BratazaApp.DEBUG) Log.v(TAG, "PICK_VIDEO_REQUEST, RESULT_CANCELED");
				}
				else if (resultCode == RESULT_OK)
				{
					if (BratazaApp.DEBUG) Log.v(TAG, "PICK_VIDEO_REQUEST, RESULT_OK");
					appContext.clearAttachedFile(thisContext, "reply");
					
					if (level == 2)
					{
						appContext.getSelectedFile(thisContext, intent, "video", "reply");

						saveDraft();
					}
				}

				blockRefresh = true;
			}
			else if (requestCode == 4)
			{
				if (resultCode == RESULT_CANCELED)
				{
					if (BratazaApp.DEBUG) Log.v(TAG, "PICK_FILE_REQUEST, RESULT_CANCELED");
				}
				else if (resultCode == RESULT_OK)
				{
					if (BratazaApp.DEBUG) Log.v(TAG, "PICK_FILE_REQUEST, RESULT_OK");
					appContext.clearAttachedFile(thisContext, "reply");

					if (level == 2)
					{
						appContext.getSelectedFile(thisContext, intent, "file", "reply");
						saveDraft();
					}
				}

				blockRefresh = true;
			}
			else if (requestCode == 6)
			{
				// Position result
				if (resultCode == RESULT_CANCELED)
				{
					if (BratazaApp.DEBUG) Log.v(TAG, "PICK_POSITION_REQUEST, RESULT_CANCELED");
				}
				else if (resultCode == RESULT_OK)
                {
					if (BratazaApp.DEBUG) Log.v(TAG, "PICK_POSITION_REQUEST, RESULT_OK");
                    appContext.clearAttachedPosition(thisContext, "reply");
					if (level == 2)
                    {
						if (intent != null)
						{
							Bundle bundle = intent.getExtras();
							if (bundle != null)
							{
								// Both "lat" and "lon" must be present. The position string is
								// "lat,lon", for example "52.1,4.3".
								if (bundle.getString("lat") != null && bundle.getString("lon") != null)
								{
									String position = bundle.getString("lat");
									position += ",";
									position += bundle.getString("lon");
									if (BratazaApp.DEBUG) Log.v(TAG, "position: " + position);

									appContext.processSelectedPosition(thisContext, "reply", position);

									saveDraft();
								}
							}
						}
                    }
				}

				blockRefresh = true;
			}
			else if (requestCode == 19)
			{
				if (resultCode == RESULT_OK)
				{
					if (BratazaApp.DEBUG) Log.v(TAG, "VIEWFORM_REQUEST, RESULT_OK");
					Toast toast = Toast.makeText(appContext, R.string.success_form_queued, Toast.LENGTH_LONG);
					toast.show();
					getAndDisplayData(level, "stored", true);
				}
				else if (resultCode == RESULT_CANCELED)
				{
					if (BratazaApp.DEBUG) Log.v(TAG, "VIEWFORM_REQUEST, RESULT_CANCELED");
				}
			}
			else if (requestCode == 20)
			{
				// Request 20 restarts the barcode scanner whatever the result code is.
				gotoScanBarcode();
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Unexpected exception in Main.onActivityResult " + e);
			e.printStackTrace();
		}
	}

	/**
	 * The same list instance backs every adapter, so it is cleared before the new adapter is
	 * attached. Image and logo caches are reset only for the level that uses them. A level outside
	 * 0 to 2 changes nothing.
	 */
	public void prepareListActivity(int level)
	{
		Log.d("Profiling", "prepareListActivity for level " + level);

		if (level == 0)
		{
			list.clear();
			inboxLogoUrls.clear();
            inboxLogoMap.clear();
			nrOfInboxLogos = 0;

			setContentView(R.layout.main_listview_inboxes);
			getListView().setVerticalFadingEdgeEnabled(true);
			getListView().setFadingEdgeLength(3);

			inboxesAdapter = new InboxesAdapter(thisContext, list,
					R.layout.main_rowview_inboxes,
					new String[] { "inboxId", "inboxDisplayName", "inboxName", "inboxDescription", "icon", "unreadItems" },
					new int[] { R.id.inbox_id_text, R.id.inbox_displayname_text, R.id.inbox_name_text, R.id.inbox_description_text, R.id.inbox_icon_text, R.id.inbox_unreaditems_text });
			setListAdapter(inboxesAdapter);
		}
		else if (level == 1)
		{
			list.clear();

			setContentView(R.layout.main_listview_conversations);
			getListView().setVerticalFadingEdgeEnabled(true);
			getListView().setFadingEdgeLength(3);

			conversationsAdapter = new ConversationsAdapter(thisContext, list,
					R.layout.main_rowview_conversations,
					new String[] { "conversationId", "participantIds", "displayName", "content", "timeStamp", "isRead" },
					new int[] { R.id.conversation_id_text, R.id.conversation_participantids_text, R.id.conversation_displayname_text, R.id.conversation_content_text, R.id.conversation_timestamp_text, R.id.conversation_isread_text });
			setListAdapter(conversationsAdapter);

			todaysDate = appContext.GetCurrentTimestamp("date");
			TimeZone tz = TimeZone.getDefault();
			Date now = new Date();
			// Offset in milliseconds for the current instant, including daylight saving. For
			// example, UTC+2 gives 7200000.
			offsetFromUtc = tz.getOffset(now.getTime());

		}
		else if (level == 2)
		{
			list.clear();
			messageImageUrls.clear();
			messageImageMap.clear();
			nrOfMessageImages = 0;

			setContentView(R.layout.main_listview_messages);
			getListView().setVerticalFadingEdgeEnabled(true);
			getListView().setFadingEdgeLength(3);
			getListView().setItemsCanFocus(true);

			messagesAdapter = new MessagesAdapter(thisContext, list,
					R.layout.main_rowview_messages,
					new String[] { "messageId", "authorId", "authorName", "participantId", "messageRecipientIds", "messageRecipientNames", "content", "timeStamp",
							"messageType",
							"messageImageUrl", "messageOfflineImageUrl", "messageImageOriginalUrl", "messageImageOrientation",
							"messageVideoUrl", "messageFileUrl", "messagePosition", "messageFormId", "messageFormIsSubmitted", "messageFormIsAnswered",
							"messageFormIsFailedSubmit", "messageQRUrl", "messageQRResponseType", "messageQRKeepOpen", "messageQRImmediateResponse", "messageQRSendAsMessage" },
					new int[] { R.id.message_id_text, R.id.message_authorid_text, R.id.message_authorname_text, R.id.message_participantid_text, R.id.message_recipientids_text,
							R.id.message_recipientnames_text, R.id.message_content_text, R.id.message_timestamp_text,
							R.id.message_type_text,
							R.id.message_imageurl_text, R.id.message_offlineimageurl_text, R.id.message_imageoriginalurl_text, R.id.message_imageorientation_text,
							R.id.message_videourl_text, R.id.message_fileurl_text, R.id.message_position_text, R.id.message_formid_text,
							R.id.message_formissubmitted_text, R.id.message_formisanswered_text, R.id.message_formisfailedsubmit_text,
							R.id.message_qrurl_text, R.id.message_qrresponsetype_text, R.id.message_qrkeepopen_text, R.id.message_qrimmediateresponse_text, R.id.message_qrsendasmessage_text });
			setListAdapter(messagesAdapter);

			todaysDate = appContext.GetCurrentTimestamp("date");
			TimeZone tz = TimeZone.getDefault();
			Date now = new Date();
			offsetFromUtc = tz.getOffset(now.getTime());
		}

		Log.d("Profiling", "prepareListActivity done for level " + level);
	}
	
	public void finishListActivity(int level)
	{
		Log.d("Profiling", "finishListActivity for target " + level);

		// The level is stored before the branches run, so code that reads this.level sees the new
		// level.
		this.level = level;
		
		if (this.level == 0)
		{
			TextView main_header = (TextView) findViewById(R.id.main_header);
			main_header.setText(String.format(getResources().getString(
					R.string.inboxes_header)));

			getInboxLogos(0);
		}
		else if (this.level == 1)
		{
			TextView main_header = (TextView) findViewById(R.id.main_header);
			if (activeInboxDisplayName != null) main_header.setText(activeInboxDisplayName.toUpperCase(Locale.US));

			if (appContext.isConnected())
			{
				trySendingOfflineMessages();
				processJobs();
			}
		}
		else if (this.level == 2)
		{
			if (conversationIdSubmitted != null) conversationIdSubmitted = null;

			TextView main_header = (TextView) findViewById(R.id.main_header);
			if (phase.equals("outbox"))
			{
				main_header.setText(String.format(getResources().getString(R.string.outbox_header)));
			}
			else
			{
				// Outside the outbox phase, activeConversationHeader must be non-null here.
				main_header.setText(activeConversationHeader.toUpperCase(Locale.US));
			
				// Tapping the header shows what is new
				main_header.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						WhatIsNewController.sendRequest(Main.this);
						showDialog(39);
					}
				});

			}
			
			getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
				{
					return onLongListItemClick(view, position, id);
				}
			});
			
			if (!phase.equals("outbox")) appContext.dbAdapter.updatePostConversations(activeConversationId, null, null, "true");
							
			if (!phase.equals("outbox"))
			{
				LinearLayout main_reply_layout = (LinearLayout) findViewById(R.id.main_reply_layout);
				main_reply_layout.setVisibility(View.VISIBLE);
				
				EditText main_message = (EditText) findViewById(R.id.main_message);
				main_message.requestFocus();
			}
			else
			{
				LinearLayout main_content_layout = (LinearLayout) findViewById(R.id.main_content_layout);
				LinearLayout.LayoutParams main_content_lp = new LinearLayout.LayoutParams(main_content_layout.getLayoutParams());
				main_content_lp.setMargins(0, 0, 0, 0);
				main_content_layout.setLayoutParams(main_content_lp);
			}

			if (!phase.equals("outbox"))
			{
				EditText main_message = (EditText) findViewById(R.id.main_message);
				main_message.addTextChangedListener(new TextWatcher()
				{
					public void afterTextChanged(Editable s)
					{
					}

					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{
					}

					public void onTextChanged(CharSequence s, int start, int before, int count)
					{
						// Every keystroke scrolls back to the last item and recomputes the
						// margins, because the reply box may change height.
						setSelection(lastItemNr);
						appContext.modifyMargins(thisContext);
					}
				});
				
				// The margins are also applied once after the first layout, before any text is
				// typed.
				modifyMarginsAfterLayoutPass millifunc = new modifyMarginsAfterLayoutPass(this);
				millifunc.execute((Void) null, (Void) null, (Void) null);				
			}

			if (appContext.isConnected())
			{
				trySendingOfflineMessages();
				processJobs();
			}

			// Set the scroll to last visible item in list
			setSelection(lastItemNr);
			getMessageImages(0);
		}

		// Now do a refresh (check for newer data on the net)
		if (phase.equals("stored") && updateNet && appContext.isConnected() && (level == loadLevel) && !isPaused)
		{
			// An empty token means no session, so log in again instead of refreshing.
			if (bratazaPreferences.getString("token","").equals(""))
			{
				appContext.reLogin(thisContext);
			}
			else
			{
				refreshPage(false);
			}
		}

		Log.d("Profiling", "finishListActivity done for level " + level);
	}

	public void prepareFailedListActivity(int level)
	{
		// Cleared for every level, because the failure row reuses the shared list.
		list.clear();
		
		if (level == 0)
		{
			inboxLogoUrls.clear();
            inboxLogoMap.clear();
			nrOfInboxLogos = 0;

			setContentView(R.layout.main_listview_inboxes_failed);
		}
		else if (level == 1)
		{
			setContentView(R.layout.main_listview_conversations_failed);
		}
		else if (level == 2)
		{
			messageImageUrls.clear();
			messageImageMap.clear();
			nrOfMessageImages = 0;

			setContentView(R.layout.main_listview_messages_failed);
		}

		// The failure layouts all share a single two-line row layout.
		failedAdapter = new FailedAdapter(thisContext, list,
				R.layout.main_rowview, new String[] { "text1", "text2" },
				new int[] { R.id.text1, R.id.text2 });
		setListAdapter(failedAdapter);
	}

	public void finishFailedListActivity(int level)
	{
		this.level = level;
		
		// Hides the loading spinner, because no further data will arrive for this failed load.
		ImageView main_spinner = (ImageView) findViewById(R.id.main_spinner);
		main_spinner.setVisibility(View.INVISIBLE);
	}

	/**
	 * Builds a single row containing the error text and a refresh hint. For a level outside 0 to
	 * 2, only the hint is filled in.
	 */
	public void failedListActivity(int level)
	{
		prepareFailedListActivity(level);

		HashMap<String, String> temp = new HashMap<String, String>();
		
		if (level == 0)
		{
			temp.put("text1", String.format(getResources().getString(R.string.error_getinboxes)));
		}
		else if (level == 1)
		{
			temp.put("text1", String.format(getResources().getString(R.string.error_getconversations)));
		}
		else if (level == 2)
		{
			temp.put("text1", String.format(getResources().getString(R.string.error_getmessages)));
		}

		temp.put("text2", String.format(getResources().getString(R.string.click_to_refresh)));
		list.add(temp);
		
		finishFailedListActivity(level);
	}

}
