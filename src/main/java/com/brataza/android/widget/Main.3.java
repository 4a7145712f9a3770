package com.brataza.android.widget;
import android.app.ListActivity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import com.brataza.android.widget.utilities.LauncherBadgeUtility;
import com.brataza.android.widget.whatisnew.UserNotificationController;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class Main extends ListActivity {

	/*
	 * Main class for Brataza
	 * manages different levels and their respective list views
	 * loadLevel: 0 = list of inboxes
	 *            1 = list of conversations in the active inbox
	 *            2 = list of messages in the active conversation
	 */

	int loadLevel = 0;
	String phase = "";
	String activeInboxId, activeInboxDisplayName, activeConversationId, activeParticipantIds, activeParticipantDisplayNames, activeConversationHeader;
	int activeInboxNumberOfConversations, activeConversationNumberOfMessages;
	int lastItemNr;
	ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	BratazaApp appContext;
	String TAG = "Main";
	SharedPreferences bratazaPreferences;
	SharedPreferences.Editor bratazaEditor;
	ArrayList<String> messageImageUrls = new ArrayList<String>();
	int nrOfMessageImages;
	ArrayList<String> inboxLogoUrls = new ArrayList<String>();
	int nrOfInboxLogos;
	String todaysDate;
	int offsetFromUtc;
	Boolean updateNet;

	/**
	 * Loads and shows one list level: 0 for inboxes, 1 for the conversations of activeInboxId, 2
	 * for the messages of activeConversationId. With phase "stored", an empty local result
	 * triggers a server request for the same level if connected, or the failure view if not. With
	 * phase "net", an empty result shows the empty view instead. This is why a "net" call never
	 * requests again.
	 */
	public void getAndDisplayData(int level, String updatePhase, boolean updateDataFromNet) {
		if (BratazaApp.DEBUG) Log.v(TAG, "getAndDisplayData(" + level + ", " + updatePhase + ", " + updateDataFromNet + ")");
		
		loadLevel = level;
		phase = updatePhase;
		updateNet = updateDataFromNet;
		
		// reset the new message icon in widget
		appContext.updateWidget("0");

		// FETCHING AND DISPLAYING DATA FOR LEVEL 0 (Inboxes)
		if (level == 0) {

			// look for posts in the local DB
			Cursor cursor = appContext.dbAdapter.fetchAllPostsInboxes();
			startManagingCursor(cursor);

			// Rows exist, so show them even if a server refresh follows later.
			if (cursor.getCount() != 0) {

				// get view ready
				prepareListActivity(level);
				// hide warning message in case it was shown
				LinearLayout empty = (LinearLayout) findViewById(R.id.empty);
				empty.setVisibility(View.GONE);

				// Each row becomes a map keyed by column name for the list adapter.
				for (int i=0; i<cursor.getCount(); i++) {

					cursor.moveToPosition(i);

					String inboxId = cursor.getString(cursor.getColumnIndexOrThrow("inboxId"));			
					String inboxDisplayName = cursor.getString(cursor.getColumnIndexOrThrow("inboxDisplayName"));
					String inboxName = cursor.getString(cursor.getColumnIndexOrThrow("inboxName"));
					String inboxDescription = cursor.getString(cursor.getColumnIndexOrThrow("inboxDescription"));
					String icon = cursor.getString(cursor.getColumnIndexOrThrow("icon"));
					String unreadItems = cursor.getString(cursor.getColumnIndexOrThrow("unreadItems"));

					// Add exactly one entry per inbox row, null when there is no icon, so
					// inboxLogoUrls stays index-aligned with list. nrOfInboxLogos counts only the
					// real URLs.
					if (icon != null) {
						if (!icon.equals("")) {
							inboxLogoUrls.add(icon);
							nrOfInboxLogos++;							
						} else {
							inboxLogoUrls.add(null);
						}
					} else {
						inboxLogoUrls.add(null);
					}

					HashMap<String, String> temp = new HashMap<String, String>();
					temp.put("inboxId", inboxId);
					temp.put("inboxDisplayName", inboxDisplayName);
					temp.put("inboxName", inboxName);
					temp.put("inboxDescription", inboxDescription);
					temp.put("icon", icon);
					temp.put("unreadItems", unreadItems);

					list.add(temp);

				}

				// put the data in the view
				finishListActivity(level);

			} else {

				// no posts in the local DB, get from server if requested and connected
				if (phase.equals("stored")) {
					if (appContext.isConnected()) {
						// Request page 0 of the inbox list. The response is expected to lead back
						// here with phase "net".
						sendDataRequest(0,0);
					} else {
						failedListActivity(level);
					}
				} else if (phase.equals("net")) {
					// no posts found on server, display empty message
					prepareListActivity(level);
					//populate the list with no items
					finishListActivity(level);
					// After a server load with no rows, the empty list is shown together with the
					// empty-state view.
					LinearLayout empty = (LinearLayout) findViewById(R.id.empty);
					empty.setVisibility(View.VISIBLE);
				}
			}
			
			// Each cursor is closed and unregistered once read, so the activity does not manage a
			// closed cursor.
			cursor.close();
			stopManagingCursor(cursor);

		}

		// FETCHING AND DISPLAYING DATA FOR LEVEL 1 (Conversations in Inbox)
		if (level == 1) {

			// look for posts in the local DB
			Cursor cursorInboxes = appContext.dbAdapter.fetchPostInboxes(activeInboxId);
			startManagingCursor(cursorInboxes);

			if (cursorInboxes.getCount() != 0) {

				activeInboxDisplayName = cursorInboxes.getString(cursorInboxes.getColumnIndexOrThrow("inboxDisplayName"));

				// look for posts in the local DB
				Cursor cursorConversations = appContext.dbAdapter.fetchPostsConversationsByInboxId(activeInboxId);
				startManagingCursor(cursorConversations);

				if (cursorConversations.getCount() != 0) {

					// get view ready
					prepareListActivity(level);
					// hide warning message in case it was shown
					LinearLayout empty = (LinearLayout) findViewById(R.id.empty);
					empty.setVisibility(View.GONE);

					// use the stored total count of the inbox if known, otherwise the number of locally stored conversations
					String totalCount = cursorInboxes.getString(cursorInboxes.getColumnIndexOrThrow("totalCount"));
					// A stored totalCount wins over the number of local rows, because the inbox
					// may hold more conversations than are cached. A non-numeric value throws
					// NumberFormatException.
					if (totalCount != null) {
						activeInboxNumberOfConversations = Integer.valueOf(totalCount);
					} else {
						activeInboxNumberOfConversations = cursorConversations.getCount();
					}
					int count = 0;
					for (int i=0; i<cursorConversations.getCount(); i++) {

						cursorConversations.moveToPosition(i);

						String conversationId = cursorConversations.getString(cursorConversations.getColumnIndexOrThrow("conversationId"));
						String participantIds = cursorConversations.getString(cursorConversations.getColumnIndexOrThrow("participantIds"));
						String content = cursorConversations.getString(cursorConversations.getColumnIndexOrThrow("content"));
						String lastChangedOn = cursorConversations.getString(cursorConversations.getColumnIndexOrThrow("lastChangedOn"));
						String isRead = cursorConversations.getString(cursorConversations.getColumnIndexOrThrow("isRead"));
						String customName = cursorConversations.getString(cursorConversations.getColumnIndexOrThrow("customName"));

						Log.d("Read", "Got isread " + isRead + " from db");

						// add offsetFromUtc to the parsed time
						SimpleDateFormat sdfParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
						// parse received yyyy-MM-dd'T'HH:mm:ss as date
						try {
							Date theDate = sdfParser.parse(lastChangedOn);
							// getTime() is in milliseconds, so offsetFromUtc is taken as
							// milliseconds. For example, an offset of 3600000 turns 10:15:00 into
							// 11:15:00. The parser and the formatter share the default time zone,
							// so only the offset shifts the printed time.
							theDate.setTime(Long.valueOf(Long.valueOf(theDate.getTime()) + Long.valueOf(offsetFromUtc)));
							lastChangedOn = sdfParser.format(theDate);
						} catch (ParseException e) {
							// parse failed, keep string time
							if (BratazaApp.DEBUG) Log.v(TAG, "SimpleDateFormat, ParseException, e: " + e);
						}

						String timeStamp = "";

						// parse lastChanged time
						String lastChangedOnDate = lastChangedOn.substring(0, 10);
						String lastChangedOnTime = lastChangedOn.substring(11, 16);

						// Only an exact string match with todaysDate counts as today. Today's
						// items show the localized "today" label plus HH:mm, and older items show
						// only the date.
						if (lastChangedOnDate.equals(todaysDate)) {
							timeStamp = String.format(getResources().getString(R.string.today)) + " " + lastChangedOnTime;
						} else {
							timeStamp = lastChangedOnDate;
						}

						String participantDisplayNames = "";
						// A custom name replaces the participant list entirely. Otherwise, names
						// of the other participants are joined with ", ".
						if (customName == null) {
							// get the user display names instead of ids
							String[] participantIdArray = participantIds.split(",");
							for (int j=0; j<participantIdArray.length; j++) {
								participantIdArray[j] = participantIdArray[j].trim();
								// The current user, read from the "userId" preference, is left
								// out. Ids with no user row are skipped silently, so the result
								// can stay empty.
								if (!participantIdArray[j].equals(bratazaPreferences.getString("userId", ""))) {
									Cursor cursorUser = appContext.dbAdapter.fetchPostUsers(participantIdArray[j]);
									// A per-participant cursor is opened and released inside the
									// loop, so one query runs for each other participant.
									startManagingCursor(cursorUser);
									if (cursorUser.getCount() != 0) {
										cursorUser.moveToPosition(0);
										String participantDisplayName = cursorUser.getString(cursorUser.getColumnIndexOrThrow("userDisplayName"));
										if (participantDisplayNames.equals("")) {
											participantDisplayNames = participantDisplayNames + participantDisplayName;	
										} else {
											participantDisplayNames = participantDisplayNames + ", " + participantDisplayName;
										}
									}
									cursorUser.close();
									stopManagingCursor(cursorUser);
								} 
							}
						} else {
							participantDisplayNames = customName;
						}

						HashMap<String, String> temp = new HashMap<String, String>();
						temp.put("conversationId", conversationId);
						temp.put("participantIds", participantIds);
						temp.put("displayName", participantDisplayNames);
						temp.put("content", content);
						temp.put("timeStamp", timeStamp);
						temp.put("isRead", isRead);

						list.add(temp);
						count = count + 1;
					}
					// Index of the last conversation row. The loop runs only when the cursor is
					// non-empty, so this is at least 0.
					lastItemNr = count-1;

					// put the data in the view
					finishListActivity(level);

				} else {

					// no posts in the local DB, get from server
					if (phase.equals("stored")) {
						if (appContext.isConnected()) {
							sendDataRequest(1,0);
						} else {
							failedListActivity(level);
						}
					} else if (phase.equals("net")) {
						// no posts found on server, display empty message
						prepareListActivity(level);
						//populate the list with no items
						finishListActivity(level);
						LinearLayout empty = (LinearLayout) findViewById(R.id.empty);
						empty.setVisibility(View.VISIBLE);
					}
				}
				cursorConversations.close();
				stopManagingCursor(cursorConversations);

			} else {

				if (BratazaApp.DEBUG) Log.v(TAG, "active inbox not found locally, display inboxes instead of conversations in inbox");
				// The inbox is gone locally, so fall back to the inbox list. This resets loadLevel
				// to 0 and uses phase "stored", which can trigger a server request for inboxes.
				getAndDisplayData(0, "stored", true);

			}

			cursorInboxes.close();
			stopManagingCursor(cursorInboxes);

		}

		// FETCHING AND DISPLAYING DATA FOR LEVEL 2 (Messages in Conversation)
		if (level == 2) {

			// look for posts in the local DB
			Log.d("Profiling", "entered getAndDisplayData for level 2");
			Cursor cursorConversations = appContext.dbAdapter.fetchPostConversations(activeConversationId);
			startManagingCursor(cursorConversations);
			
			Cursor cursorMessages= appContext.dbAdapter.fetchPostsMessagesByConversationId(activeConversationId);
			startManagingCursor(cursorMessages);
			Log.d("Profiling", "Cursors fetched");

			// Notifications for this conversation are cleared, and the launcher badge is refreshed
			// from the unread count, before anything is displayed.
			UserNotificationController.cancelMessages(activeConversationId, this);
			// set App-icon badge to number of unread conversations
			int unreadConversationCount = appContext.dbAdapter.getUnreadConversationCount();
			LauncherBadgeUtility.showBadge(unreadConversationCount, this);

			if (cursorConversations.getCount() != 0) {

				// use the stored total count of the conversation if known, otherwise the number of locally stored messages
				String totalCount = cursorConversations.getString(cursorConversations.getColumnIndexOrThrow("totalCount"));
				// As for inboxes, a stored totalCount is preferred over the number of cached
				// messages. A non-numeric value throws NumberFormatException.
				if (totalCount != null) {
					activeConversationNumberOfMessages = Integer.valueOf(totalCount);
				} else {
					activeConversationNumberOfMessages = cursorMessages.getCount();
				}
				
				activeInboxId = cursorConversations.getString(cursorConversations.getColumnIndexOrThrow("inboxId"));
				activeParticipantIds = cursorConversations.getString(cursorConversations.getColumnIndexOrThrow("participantIds"));
				
				Log.d("Profiling", "attributes retrieved");
				
				activeParticipantDisplayNames = "";
				// get the user display names instead of ids
				String[] participantIdArray = activeParticipantIds.split(",");
				for (int j=0; j<participantIdArray.length; j++) {
					participantIdArray[j] = participantIdArray[j].trim();
					// Same name building as in the conversation list. The current user is excluded
					// and unknown ids are dropped.
					if (!participantIdArray[j].equals(bratazaPreferences.getString("userId", ""))) {
						Cursor cursorUser = appContext.dbAdapter.fetchPostUsers(participantIdArray[j]);
						startManagingCursor(cursorUser);
						if (cursorUser.getCount() != 0) {
							cursorUser.moveToPosition(0);
							String participantDisplayName = cursorUser.getString(cursorUser.getColumnIndexOrThrow("userDisplayName"));
							if (activeParticipantDisplayNames.equals("")) {
								activeParticipantDisplayNames = activeParticipantDisplayNames + participantDisplayName;	
							} else {
								activeParticipantDisplayNames = activeParticipantDisplayNames + ", " + participantDisplayName;
							}
						}
						cursorUser.close();
						stopManagingCursor(cursorUser);
					} 
				}

				Log.d("Profiling", "participants retrieved");
				String customName = cursorConversations.getString(cursorConversations.getColumnIndexOrThrow("customName"));
				// The header shows the custom name if one is set, otherwise the joined participant
				// names.
				if (customName != null) {
					activeConversationHeader = customName;
				} else {
					activeConversationHeader = activeParticipantDisplayNames;
				}

				// set default inbox to current
				bratazaEditor.putString("defaultInboxId", activeInboxId);
				bratazaEditor.commit();

				// also look for messages in conversation
				if (cursorMessages.getCount() != 0) {
					
					// The pending draft is saved only after a server load, not on the first pass
					// from stored data.
					if (phase.equals("net")) {
						// handle a pending draft after data was loaded from the server
						saveDraft();
					}

					// get view ready
					prepareListActivity(level);
					// hide warning message in case it was shown
					LinearLayout empty = (LinearLayout) findViewById(R.id.empty);
					empty.setVisibility(View.GONE);
					int count = 0;
					
					for (int i=0; i<cursorMessages.getCount(); i++) {
						
						Log.d("Profiling", "handling message #" + i);

						cursorMessages.moveToPosition(i);

						String messageId = cursorMessages.getString(cursorMessages.getColumnIndexOrThrow("messageId"));
						String authorId = cursorMessages.getString(cursorMessages.getColumnIndexOrThrow("authorId"));
						String participantId = cursorMessages.getString(cursorMessages.getColumnIndexOrThrow("participantId"));
						String content = cursorMessages.getString(cursorMessages.getColumnIndexOrThrow("content"));
						String createdOn = cursorMessages.getString(cursorMessages.getColumnIndexOrThrow("createdOn"));
						String messageType = cursorMessages.getString(cursorMessages.getColumnIndexOrThrow("messageType"));
						
						String authorName = "";
						Cursor cursorUser = appContext.dbAdapter.fetchPostUsers(authorId);
						startManagingCursor(cursorUser);
						// Without a user row for authorId, authorName stays "".
						if (cursorUser.getCount() != 0) {
							cursorUser.moveToPosition(0);
							authorName = cursorUser.getString(cursorUser.getColumnIndexOrThrow("userDisplayName"));
						}
						cursorUser.close();
						stopManagingCursor(cursorUser);

						// add offsetFromUtc to the parsed time
						SimpleDateFormat sdfParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
						// parse received yyyy-MM-dd'T'HH:mm:ss as date
						try {
							Date theDate = sdfParser.parse(createdOn);
							// Same millisecond shift and same fixed-width slicing as for
							// conversations. createdOn must be at least 16 characters long.
							theDate.setTime(Long.valueOf(Long.valueOf(theDate.getTime()) + Long.valueOf(offsetFromUtc)));
							createdOn = sdfParser.format(theDate);
						} catch (ParseException e) {
							// parse failed, keep string time
							if (BratazaApp.DEBUG) Log.v(TAG, "SimpleDateFormat, ParseException, e: " + e);
						}

						String timeStamp = "";

						// parse createdOn time
						String createdOnDate = createdOn.substring(0, 10);
						String createdOnTime = createdOn.substring(11, 16);

						if (createdOnDate.equals(todaysDate)) {
							timeStamp = String.format(getResources().getString(R.string.today)) + " " + createdOnTime;
						} else {
							timeStamp = createdOnDate;
						}

						String messageImageOriginalUrl = null;
						String messageImageUrl = null;
						String messageImageOfflineUrl = null;
						String messageImageOrientation = null;
						String messageVideoUrl = null;
						String messageFileUrl = null;
						String messagePosition = null;
						String messageFormId = null;
						String messageFormIsSubmitted = null;
						String messageFormIsAnswered = null;
						String messageFormIsFailedSubmit = null;
						String messageQRUrl = null;
						String messageQRResponseType = null;
						String messageQRKeepOpen = null;
						String messageQRImmediateResponse = null;
						String messageQRSendAsMessage = null;

						// Metadata and forms are queried once per message, so the cost grows with
						// the message count.
						Cursor cursorMetadata = appContext.dbAdapter.fetchPostsMetadataByMessageId(messageId);
						startManagingCursor(cursorMetadata);

						// Rows are matched by type and name. A later row with the same pair
						// overwrites an earlier one. nrOfMessageImages counts every Image "url"
						// row and keeps growing across messages.
						if (cursorMetadata.getCount() != 0) {
							for (int j=0; j<cursorMetadata.getCount(); j++) {

								cursorMetadata.moveToPosition(j);

								String metadataType = cursorMetadata.getString(cursorMetadata.getColumnIndexOrThrow("type"));
								String metadataName = cursorMetadata.getString(cursorMetadata.getColumnIndexOrThrow("name"));
								String metadataValue = cursorMetadata.getString(cursorMetadata.getColumnIndexOrThrow("value"));

								if (metadataType.equals("Image")) {
									if (metadataName.equals("url")) {
										messageImageOriginalUrl = metadataValue;
										nrOfMessageImages++;
									} else if (metadataName.equals("thumbnail")) {
										messageImageUrl = metadataValue;
									} else if (metadataName.equals("rotation")) {
										messageImageOrientation = metadataValue;
									} else if (metadataName.equals("offlineThumbnail")) {
										messageImageOfflineUrl = metadataValue;
									}
								} else if (metadataType.equals("Video")) {
									if (metadataName.equals("url")) {
										messageVideoUrl = metadataValue;
									}
								} else if (metadataType.equals("File")) {
									if (metadataName.equals("url")) {
										messageFileUrl = metadataValue;
									}
								}

								if (metadataType.equals("Position")) {
									if (metadataName.equals("latlong")) {
										messagePosition = metadataValue;
									}
								}

								if (metadataType.equals("QrCode")) {
									if (metadataName.equals("url")) {
										messageQRUrl = metadataValue;
									} else if (metadataName.equals("responseType")) {
										messageQRResponseType = metadataValue;
									} else if (metadataName.equals("keepOpen")) {
										messageQRKeepOpen = metadataValue;
									} else if (metadataName.equals("immediateResponse")) {
										messageQRImmediateResponse = metadataValue;
									} else if (metadataName.equals("sendAsMessage")) {
										messageQRSendAsMessage = metadataValue;
									}
								}
							}
						}
						cursorMetadata.close();
						stopManagingCursor(cursorMetadata);

						Cursor cursorForms = appContext.dbAdapter.fetchPostFormsByMessageId(messageId);
						startManagingCursor(cursorForms);

						// Only the first form row of the message is used.
						if (cursorForms.getCount() != 0) {

							cursorForms.moveToPosition(0);

							messageFormId = cursorForms.getString(cursorForms.getColumnIndexOrThrow("formId"));			
							messageFormIsSubmitted = cursorForms.getString(cursorForms.getColumnIndexOrThrow("isSubmitted"));			
							messageFormIsAnswered = cursorForms.getString(cursorForms.getColumnIndexOrThrow("isAnswered"));			
							messageFormIsFailedSubmit = cursorForms.getString(cursorForms.getColumnIndexOrThrow("isFailedSubmit"));			

						}
						
						cursorForms.close();
						stopManagingCursor(cursorForms);

						// One entry per stored message, null when there is no thumbnail, keeping
						// positions aligned with the message rows added to list.
						messageImageUrls.add(messageImageUrl);						

						HashMap<String, String> temp = new HashMap<String, String>();
						temp.put("messageId", messageId);
						temp.put("authorId", authorId);
						temp.put("authorName", authorName);
						temp.put("participantId", participantId);
						// Stored messages carry no recipient data, so these keys are present but
						// empty.
						temp.put("messageRecipientIds", "");
						temp.put("messageRecipientNames", "");

						temp.put("content", content);
						temp.put("timeStamp", timeStamp);
						temp.put("messageType", messageType);
						temp.put("messageImageUrl", messageImageUrl);
						temp.put("messageOfflineImageUrl", messageImageOfflineUrl);
						temp.put("messageImageOriginalUrl", messageImageOriginalUrl);
						temp.put("messageImageOrientation", messageImageOrientation);
						temp.put("messageVideoUrl", messageVideoUrl);						
						temp.put("messageFileUrl", messageFileUrl);						
						temp.put("messagePosition", messagePosition);						
						temp.put("messageFormId", messageFormId);						
						temp.put("messageFormIsSubmitted", messageFormIsSubmitted);						
						temp.put("messageFormIsAnswered", messageFormIsAnswered);						
						temp.put("messageFormIsFailedSubmit", messageFormIsFailedSubmit);						
						temp.put("messageQRUrl", messageQRUrl);						
						temp.put("messageQRResponseType", messageQRResponseType);						
						temp.put("messageQRKeepOpen", messageQRKeepOpen);						
						temp.put("messageQRImmediateResponse", messageQRImmediateResponse);						
						temp.put("messageQRSendAsMessage", messageQRSendAsMessage);		

						list.add(temp);						
						count = count + 1;
					}

					// also get pending offline messages from db and display them at the end
					int countExtra = getOfflineMessages(count, "conversation");
					
					// show draft in widget
					getDraft();
					
					// Offline messages are appended after the count stored messages, so the last
					// index covers both. For example, 5 stored and 2 offline give 6.
					lastItemNr = count+countExtra-1;

					// put the data in the view
					finishListActivity(level);

				}

			} 
			
			// Runs when the conversation or its messages are missing locally. This includes a
			// known conversation with no stored messages. If both cursors have rows, it is skipped
			// and the list built above stands.
			if ((cursorMessages.getCount() == 0) || (cursorConversations.getCount() == 0)) {

				// no posts in the local DB, get from server
				if (phase.equals("stored")) {
					if (appContext.isConnected()) {
						sendDataRequest(2,0);
					} else {
						failedListActivity(level);
					}
				} else if (phase.equals("net")) {
					// no posts found on server, display empty message
					prepareListActivity(level);
					//populate the list with no items
					finishListActivity(level);
					LinearLayout empty = (LinearLayout) findViewById(R.id.empty);
					empty.setVisibility(View.VISIBLE);
				}
			}

			cursorConversations.close();
			stopManagingCursor(cursorConversations);

			cursorMessages.close();
			stopManagingCursor(cursorMessages);
			
			Log.d("Profiling", "getAndDisplayData done for level " + level);
		}

	}

}
