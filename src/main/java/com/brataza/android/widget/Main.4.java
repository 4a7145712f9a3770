package com.brataza.android.widget;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class Main extends ListActivity
{
	String TAG = "Main";
	Context thisContext;
	BratazaApp appContext;
	SharedPreferences bratazaPreferences;
    int loadLevel = 0; // what level we're currently loading
    int level = 0; // current show level
	int nrOfMessageImages;
	ArrayList<HashMap<String,String>> list = new ArrayList<HashMap<String,String>>();
	ArrayList<String> messageImageUrls = new ArrayList<String>();
	Map<String, Bitmap> offlineImageMap = new HashMap<String, Bitmap>();
	MessagesAdapter messagesAdapter;
	int lastItemNr;
	EditText msg;
	String phase = "";
	String activeConversationId;
	String activeInboxId;
    String activeParticipantIds;
	int activePageSize;
    
    /**
     * Shows level 2, the outbox, built only from locally stored offline messages.
     */
    public void getAndDisplayOutbox()
    {
		if (BratazaApp.DEBUG) Log.v(TAG, "getAndDisplayOutbox");
    	loadLevel = 2;
		prepareListActivity(loadLevel);
		
		// Any range other than the two named ones selects the inbox query, so "inbox" lists the
		// outbox for activeInboxId.
		int nrOfOfflineMessages = getOfflineMessages(0, "inbox");
		// With an empty outbox this is -1.
		lastItemNr = nrOfOfflineMessages-1;
		
		phase = "outbox";
		finishListActivity(loadLevel);
    }
    
    /**
     * Stores the typed text with the attachment state held in appContext, keyed by the active
     * conversation. Without the message field, nothing is saved.
     */
    public void saveDraft()
    {
    	msg = (EditText) findViewById(R.id.main_message);
		if (msg != null)
		{
			String content = msg.getText().toString();
			appContext.saveDraftMessage(thisContext, activeConversationId, activeInboxId, activeParticipantIds, content, appContext.attachedFileType, appContext.attachedFilePath, appContext.attachedPosition);
		}
    }
    
    /**
     * Restores the draft for the active conversation into the message field. Only the first row is
     * used.
     */
    public void getDraft()
    {
    	msg = (EditText) findViewById(R.id.main_message);
    	Cursor cursorDraftMessages = appContext.dbAdapter.fetchPostDraftMessages(activeConversationId);
		startManagingCursor(cursorDraftMessages); // the activity will close the cursor (when destroyed) 
		if (cursorDraftMessages.getCount()!=0)
		{
			// assume 1 draft
			int pos = 0;
			cursorDraftMessages.moveToPosition(pos);
			String content = cursorDraftMessages.getString(cursorDraftMessages.getColumnIndexOrThrow("content"));
			String attachmentType = cursorDraftMessages.getString(cursorDraftMessages.getColumnIndexOrThrow("attachmentType"));
			String attachmentPath = cursorDraftMessages.getString(cursorDraftMessages.getColumnIndexOrThrow("attachmentPath"));
			String attachedPosition = cursorDraftMessages.getString(cursorDraftMessages.getColumnIndexOrThrow("position"));
			msg.setText(content);
			String draftAttachmentType = null;
			String draftAttachmentPath = null;
			String draftPosition = null;
			// The attachment path is passed on only when a type is stored, so a path without a
			// type is dropped.
			if (attachmentType != null) { draftAttachmentType = attachmentType; draftAttachmentPath = attachmentPath; }
			if (attachedPosition != null) { draftPosition = attachedPosition; }
			appContext.processDraft(thisContext, "reply", draftAttachmentType, draftAttachmentPath, draftPosition);
		}
		// The cursor is closed as soon as it is read. Managing it until then only covers an early
		// exit.
		cursorDraftMessages.close();
		stopManagingCursor(cursorDraftMessages);
    }
    
	/**
	 * Adds one row to list per queued offline message for the given range ("conversation",
	 * "inbox_newreceivers", otherwise the inbox). Returns the number of rows read.
	 */
	public int getOfflineMessages(int nrOfMessages, String range)
	{
		Cursor cursorOfflineMessages;
		if (range.equals("conversation")) { cursorOfflineMessages = appContext.dbAdapter.fetchPostsOfflineMessagesByConversationId(activeConversationId); }
		else if (range.equals("inbox_newreceivers")) { cursorOfflineMessages = appContext.dbAdapter.fetchPostsOfflineMessagesNewReceivers(activeInboxId); }
		else { cursorOfflineMessages = appContext.dbAdapter.fetchPostsOfflineMessagesByInboxId(activeInboxId); }

		startManagingCursor(cursorOfflineMessages); // the activity will close the cursor (when destroyed) 
		if (cursorOfflineMessages.getCount()!=0)
		{
			int pos;
			for (pos = 0; pos < cursorOfflineMessages.getCount(); pos++)
			{
				cursorOfflineMessages.moveToPosition(pos);
				int id = cursorOfflineMessages.getColumnIndexOrThrow("id");
				int pid = cursorOfflineMessages.getColumnIndexOrThrow("participantIds");
				int cnt = cursorOfflineMessages.getColumnIndexOrThrow("content");
				int at = cursorOfflineMessages.getColumnIndexOrThrow("attachmentType");
				int ap = cursorOfflineMessages.getColumnIndexOrThrow("attachmentPath");
				int posit = cursorOfflineMessages.getColumnIndexOrThrow("position");
				int _qrUrl = cursorOfflineMessages.getColumnIndexOrThrow("qrUrl");
				int _qrResponseType = cursorOfflineMessages.getColumnIndexOrThrow("qrResponseType");
				int _qrKeepOpen = cursorOfflineMessages.getColumnIndexOrThrow("qrKeepOpen");
				int _qrImmediateResponse = cursorOfflineMessages.getColumnIndexOrThrow("qrImmediateResponse");
				int _qrSendAsMessage = cursorOfflineMessages.getColumnIndexOrThrow("qrSendAsMessage");
				String messageId = cursorOfflineMessages.getString(id);
				String participantIds = cursorOfflineMessages.getString(pid);
				String content = cursorOfflineMessages.getString(cnt);
				// Removes each tag-like span from the first "<" through the first ">", repeating
				// until one of the two is gone, so "a<b>c<i>d" becomes "acd".
				while (content.indexOf("<")!=-1 && content.indexOf(">")!=-1)
					content = content.substring(0, content.indexOf("<")) + content.substring(content.indexOf(">")+1, content.length());
				String messageType = "offline";
				String messageAttachmentType = cursorOfflineMessages.getString(at);
				String messageAttachmentPath = cursorOfflineMessages.getString(ap);
				String messageAttachedPosition = cursorOfflineMessages.getString(posit);
				String messageAttachedQRUrl = cursorOfflineMessages.getString(_qrUrl);
				String messageAttachedQRResponseType = cursorOfflineMessages.getString(_qrResponseType);
				String messageAttachedQRKeepOpen = cursorOfflineMessages.getString(_qrKeepOpen);
				String messageAttachedQRImmediateResponse = cursorOfflineMessages.getString(_qrImmediateResponse);
				String messageAttachedQRSendAsMessage = cursorOfflineMessages.getString(_qrSendAsMessage);
				String messageRecipientNames = "";
		
				String[] pids = participantIds.split(",");
				int pPos;
				for (pPos = 0; pPos < pids.length; pPos++)
				{
					pids[pPos] = pids[pPos].trim();
					// The current user is left out of the recipient names. An id with no stored
					// user is skipped silently.
					if (!pids[pPos].equals(bratazaPreferences.getString("userId", "")))
					{
						Cursor cursorUser = appContext.dbAdapter.fetchPostUsers(pids[pPos]);
						startManagingCursor(cursorUser); // the activity will close the cursor (when destroyed) 
						if (cursorUser.getCount()!=0)
						{
							cursorUser.moveToPosition(0);
							int cUserDisplayName = cursorUser.getColumnIndexOrThrow("userDisplayName");
							String participantDisplayName = cursorUser.getString(cUserDisplayName);
							// Names are joined with ", ", for example "Ann, Bob". With none found,
							// the label shows only the "to" prefix.
							if (messageRecipientNames.equals("")) { messageRecipientNames = messageRecipientNames+participantDisplayName; }
							else { messageRecipientNames = messageRecipientNames+", "+participantDisplayName; }
						}
						cursorUser.close();
						stopManagingCursor(cursorUser);
					}
				}
					
				String authorId = bratazaPreferences.getString("userId", "");
				String authorName = "";
	
				Cursor cursorUser = appContext.dbAdapter.fetchPostUsers(authorId);
				startManagingCursor(cursorUser); // the activity will close the cursor (when destroyed) 
				if (cursorUser.getCount()!=0)
				{
					cursorUser.moveToPosition(0);
					int cUserDisplayName = cursorUser.getColumnIndexOrThrow("userDisplayName");
					authorName = cursorUser.getString(cUserDisplayName);
				}
				cursorUser.close();
				stopManagingCursor(cursorUser);
	
				String messageImageUrl = null;
				String messageImageOriginalUrl = null;
				String messageImageOrientation = null;
				String messageVideoUrl = null;
				String messageFileUrl = null;
				String messagePosition = null;
				String messageQRUrl = null;
				String messageQRResponseType = null;
				String messageQRKeepOpen = null;
				String messageQRImmediateResponse = null;
				String messageQRSendAsMessage = null;
				Bitmap messageImage = null;
				if (messageAttachmentType != null && messageAttachmentPath != null)
				{
					if (messageAttachmentType.equals("image"))
					{
						Uri messageAttachmentUri = Uri.parse("file://"+messageAttachmentPath);
						messageImage = appContext.getManageableBitmapFromUri(messageAttachmentUri);
						// When the bitmap cannot be loaded, all image fields stay null and the
						// message is listed without an image.
						if (messageImage != null)
						{
							messageImageOrientation = appContext.getExifOrientation(messageAttachmentPath);
							// The orientation string from getExifOrientation must parse as an
							// integer here, or Integer.valueOf throws.
							messageImage = appContext.rotatedImage(messageImage, Integer.valueOf(messageImageOrientation));
							messageImage = appContext.getImageFixedSize(messageImage, appContext.pxFromDip(appContext.imageThumbHeightMaxDip), appContext.pxFromDip(appContext.imageThumbWidthMaxDip));
							messageImageOriginalUrl = messageAttachmentPath;
							messageImageUrl = messageAttachmentPath;
							// Keyed by the local path, the same value stored as messageImageUrl,
							// so the thumbnail can be found from the row's URL.
							offlineImageMap.put(messageImageUrl, messageImage);
						}
					}
					else if (messageAttachmentType.equals("video"))
					{
						messageVideoUrl = messageAttachmentPath;
						Uri attachedFileUri = Uri.parse("file://"+messageVideoUrl);
						if (BratazaApp.DEBUG) Log.v(TAG, "attachedFileUri: "+attachedFileUri);
						try
						{
							// The stream is opened only to check that the file still exists. A
							// missing file clears the URL, so no video link is shown.
							InputStream is = getContentResolver().openInputStream(attachedFileUri);
							if (BratazaApp.DEBUG) Log.v(TAG, "is: "+is);
						}
						catch (FileNotFoundException e) { messageVideoUrl = null; }
					}
					else if (messageAttachmentType.equals("file"))
					{
						messageFileUrl = messageAttachmentPath;
						Uri attachedFileUri = Uri.parse("file://"+messageFileUrl);
						if (BratazaApp.DEBUG) Log.v(TAG, "attachedFileUri: "+attachedFileUri);
						try
						{
							// Same existence check as for video: a missing file leaves
							// messageFileUrl null.
							InputStream is = getContentResolver().openInputStream(attachedFileUri);
							if (BratazaApp.DEBUG) Log.v(TAG, "is: "+is);
						}
						catch (FileNotFoundException e) { messageFileUrl = null; }
					}
				}
				if (messageAttachedPosition != null) { messagePosition = messageAttachedPosition; }
				// The QR fields are copied only when a QR URL is present. Otherwise all of them
				// stay null even if the row has values.
				if (messageAttachedQRUrl != null) { messageQRUrl = messageAttachedQRUrl;
				messageQRResponseType = messageAttachedQRResponseType;
				messageQRKeepOpen = messageAttachedQRKeepOpen;
				messageQRImmediateResponse = messageAttachedQRImmediateResponse;
				messageQRSendAsMessage = messageAttachedQRSendAsMessage;
				}
				// An entry is added for every message, null when it has no image, so indexes here
				// stay in step with the rows added to list.
				messageImageUrls.add(messageImageUrl);
				if (messageImageUrl != null)
				{
					nrOfMessageImages++;
					// The image index is offset by nrOfMessages, so offline rows can follow rows
					// already in the list. The outbox passes 0.
					addMessageImage(messageImage, nrOfMessages+pos);
				}
	
				HashMap<String,String> temp = new HashMap<String,String>();
				temp.put("messageId", messageId);
				temp.put("authorId", bratazaPreferences.getString("userId", ""));
				temp.put("authorName", authorName);
				temp.put("participantId", bratazaPreferences.getString("userId", ""));
				temp.put("messageRecipientIds", participantIds);
				temp.put("messageRecipientNames", String.format(getResources().getString(R.string.to))+": "+messageRecipientNames);
				temp.put("content", content);
				// A queued message has no server time, so the "not sent yet" text takes the place
				// of the timestamp.
				temp.put("timeStamp", String.format(getResources().getString(R.string.not_sent_yet)));
				temp.put("messageType", messageType);
				temp.put("messageImageUrl", messageImageUrl);
				temp.put("messageImageOriginalUrl", messageImageOriginalUrl);
				temp.put("messageImageOrientation", messageImageOrientation);
				temp.put("messageVideoUrl", messageVideoUrl);
				temp.put("messageFileUrl", messageFileUrl);
				temp.put("messagePosition", messagePosition);
				// Offline messages have no form, so the form keys are present but null for the
				// adapter.
				temp.put("messageFormId", null);
				temp.put("messageFormIsSubmitted", null);
				temp.put("messageFormIsAnswered", null);
				temp.put("messageFormIsFailedSubmit", null);
				temp.put("messageQRUrl", messageQRUrl);
				temp.put("messageQRResponseType", messageQRResponseType);
				temp.put("messageQRKeepOpen", messageQRKeepOpen);
				temp.put("messageQRImmediateResponse", messageQRImmediateResponse);
				temp.put("messageQRSendAsMessage", messageQRSendAsMessage);
	
				list.add(temp);
			}
		}
		
		// Returns the row count even when it is 0. Callers derive the last item index from it.
		int nrOfOfflineMessages = cursorOfflineMessages.getCount();

		cursorOfflineMessages.close();
		stopManagingCursor(cursorOfflineMessages);
		return nrOfOfflineMessages;
	}

	/**
	 * Tries to send the oldest offline message of the active inbox, one per call.
	 */
	public void trySendingOfflineMessages()
	{
		if (BratazaApp.DEBUG) Log.v(TAG, "trySendingOfflineMessages");
		// only handle the first message in the outbox outgoing list successively
		String messageId;
		String messageConversationId;
		String messageInboxId;
		String messageStartSendTime;
		Integer messageIsProcessing;
		String messageParticipantIds;
		String messageAttachmentType;
		String messageAttachmentPath;
		String messageAttachmentUrl;
		String messageAttachmentOriginalUrl;
		String messageAttachmentOrientation;
		String messageAttachedPosition;
		String messageAttachedQRUrl;
		String messageAttachedQRResponseType;
		String messageAttachedQRKeepOpen;
		String messageAttachedQRImmediateResponse;
		String messageAttachedQRSendAsMessage;
		// Same inbox query as the outbox listing. Only row 0, the head of the queue, is ever sent,
		// so later rows wait for it.
		Cursor cursorOfflineMessages = appContext.dbAdapter.fetchPostsOfflineMessagesByInboxId(activeInboxId);
		startManagingCursor(cursorOfflineMessages); // the activity will close the cursor (when destroyed) 
		if (cursorOfflineMessages.getCount()!=0)
		{
			int pos = 0;
			cursorOfflineMessages.moveToPosition(pos);
			int id = cursorOfflineMessages.getColumnIndexOrThrow("id");
			int cid = cursorOfflineMessages.getColumnIndexOrThrow("conversationId");
			int iid = cursorOfflineMessages.getColumnIndexOrThrow("inboxId");
			int st = cursorOfflineMessages.getColumnIndexOrThrow("startSendTime");
			int ip = cursorOfflineMessages.getColumnIndexOrThrow("isProcessing");
			int recipients = cursorOfflineMessages.getColumnIndexOrThrow("participantIds");
			int cnt = cursorOfflineMessages.getColumnIndexOrThrow("content");
			int at = cursorOfflineMessages.getColumnIndexOrThrow("attachmentType");
			int ap = cursorOfflineMessages.getColumnIndexOrThrow("attachmentPath");
			int au = cursorOfflineMessages.getColumnIndexOrThrow("attachmentUrl");
			int aou = cursorOfflineMessages.getColumnIndexOrThrow("attachmentOriginalUrl");
			int ao = cursorOfflineMessages.getColumnIndexOrThrow("attachmentOrientation");
			int posit = cursorOfflineMessages.getColumnIndexOrThrow("position");
			int _qrUrl = cursorOfflineMessages.getColumnIndexOrThrow("qrUrl");
			int _qrResponseType = cursorOfflineMessages.getColumnIndexOrThrow("qrResponseType");
			int _qrKeepOpen = cursorOfflineMessages.getColumnIndexOrThrow("qrKeepOpen");
			int _qrImmediateResponse = cursorOfflineMessages.getColumnIndexOrThrow("qrImmediateResponse");
			int _qrSendAsMessage = cursorOfflineMessages.getColumnIndexOrThrow("qrSendAsMessage");
			messageId = cursorOfflineMessages.getString(id);
			messageConversationId = cursorOfflineMessages.getString(cid);
			messageInboxId = cursorOfflineMessages.getString(iid);
			messageStartSendTime = cursorOfflineMessages.getString(st);
			messageIsProcessing = cursorOfflineMessages.getInt(ip);
			messageParticipantIds = cursorOfflineMessages.getString(recipients);
			String content = cursorOfflineMessages.getString(cnt);
			// Strips tag-like spans as in the outbox listing, from the first "<" through the first
			// ">", until none remain, so the text sent matches the text shown.
			while (content.indexOf("<")!=-1 && content.indexOf(">")!=-1)
				content = content.substring(0, content.indexOf("<")) + content.substring(content.indexOf(">")+1, content.length());
			messageAttachmentType = cursorOfflineMessages.getString(at);
			messageAttachmentPath = cursorOfflineMessages.getString(ap);
			messageAttachmentUrl = cursorOfflineMessages.getString(au);
			messageAttachmentOriginalUrl = cursorOfflineMessages.getString(aou);
			messageAttachmentOrientation = cursorOfflineMessages.getString(ao);
			messageAttachedPosition = cursorOfflineMessages.getString(posit);
			messageAttachedQRUrl = cursorOfflineMessages.getString(_qrUrl);
			messageAttachedQRResponseType = cursorOfflineMessages.getString(_qrResponseType);
			messageAttachedQRKeepOpen = cursorOfflineMessages.getString(_qrKeepOpen);
			messageAttachedQRImmediateResponse = cursorOfflineMessages.getString(_qrImmediateResponse);
			messageAttachedQRSendAsMessage = cursorOfflineMessages.getString(_qrSendAsMessage);

			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			Date nowTimeDate = new Date();
			// A row left with isProcessing 1 counts as stuck only if it has a parseable start
			// time; a null or empty start time keeps it blocked.
			if (messageStartSendTime != null && messageIsProcessing == 1 && !messageStartSendTime.equals(""))
			{
				try
				{
					Date startSendTimeDate = dateFormat.parse(messageStartSendTime);
					long diffInMs = (nowTimeDate.getTime() - startSendTimeDate.getTime());
					long diffS = TimeUnit.MILLISECONDS.toSeconds(diffInMs);
					// After more than 600 seconds the send is treated as abandoned. The flag and
					// start time are cleared so the same row can be retried below in this call.
					if (diffS > 600) // not sent for > 600 s
					{
						if (BratazaApp.DEBUG) Log.v(TAG, "offline message with isProcessing 1 has timed out, set isProcessing 0");
						appContext.dbAdapter.updatePostOfflineMessagesIsProcessing(Integer.valueOf(messageId), 0);
						appContext.dbAdapter.updatePostOfflineMessagesRemoveStartSendTime(Integer.valueOf(messageId));
						// The local copy is updated too, so the check below sends the row now
						// instead of waiting for the next call.
						messageIsProcessing = 0;
					}
				} catch (ParseException e) { if (BratazaApp.DEBUG) Log.v(TAG, "trySendingOfflineMessages, ParseException: "+e); }
			}
			// The row is marked as processing, stamped and its failed flag reset before sending.
			// Another call then sees isProcessing 1 and skips it until it finishes or times out.
			if (messageIsProcessing == 0)
			{
				if (BratazaApp.DEBUG) Log.v(TAG, "offline message with isProcessing 0 at the top of the queue, try sending");
				appContext.dbAdapter.updatePostOfflineMessagesIsProcessing(Integer.valueOf(messageId), 1);
				appContext.dbAdapter.updatePostOfflineMessagesSetStartSendTime(Integer.valueOf(messageId));
				appContext.dbAdapter.updatePostOfflineMessagesFailed(Integer.valueOf(messageId), 0);
	    		// Only the outbox view (level 2) shows the changed processing state, so other
	    		// levels need no refresh.
	    		if (level == 2) // if on outbox level
	    		{
		    		if (messagesAdapter != null) { messagesAdapter.notifyDataSetChanged(); }
	    		}
				appContext.sendOfflineMessage(thisContext, messageInboxId, messageConversationId, messageParticipantIds, content, messageAttachmentType, messageAttachmentPath, messageAttachmentUrl, messageAttachmentOriginalUrl, messageAttachmentOrientation, messageAttachedPosition, messageAttachedQRUrl, messageAttachedQRResponseType, messageAttachedQRKeepOpen, messageAttachedQRImmediateResponse, messageAttachedQRSendAsMessage, messageId);
			}
			else
			{
				if (BratazaApp.DEBUG) Log.v(TAG, "offline message with isProcessing 1 at the top of the queue, don't send");
			}
		}
		cursorOfflineMessages.close();
		stopManagingCursor(cursorOfflineMessages);
	}

	/**
	 * Starts JobService. Repeat calls go to the same running service.
	 */
	public void processJobs()
	{
		if (BratazaApp.DEBUG) Log.v(TAG, "processJobs");
        Intent i = new Intent();
		i.setClass(thisContext, JobService.class);
		startService(i);
	}
    
    // callType 1 = getOlderPosts
    private void sendDataRequest(int level, int callType)
    {
		// With an expired token, the app logs in again instead of fetching data, and this request
		// is not repeated here.
		if (BratazaApp.authenticationTokenController().tokenHasExpired()) { appContext.reLogin(thisContext); }
		else { new getData().execute(level, callType); }
    }
	
	public void getOlderPosts(View v)
	{
		if (BratazaApp.DEBUG) Log.v(TAG, "getOlderPosts");
		if (appContext.isConnected())
		{
			// Each request for older posts widens the page by 10, for example 20 to 30, and
			// fetches again at the current level.
			activePageSize = activePageSize + 10;
			sendDataRequest(level,1);
		}
		else { appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_no_internet))); }
	}

}
