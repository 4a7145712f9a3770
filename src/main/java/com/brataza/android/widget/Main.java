/*
 * Shows three nested lists in one activity: the inboxes, the conversations of one inbox, and the
 * messages of one conversation. It also lets the user reply, attach media, positions or scans, and
 * view a queue of unsent messages. getAndDisplayData draws from local database cursors first,
 * through prepareListActivity, the shared list and finishListActivity. finishListActivity may then
 * call refreshPage, whose getData task posts to the server, rewrites the database and redraws with
 * phase "net". The fields level (shown) and loadLevel (requested) let each async task drop replies
 * for a level no longer wanted, and thumbnails load one at a time, each completion starting the
 * next.
 */
package com.brataza.android.widget;
import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import com.brataza.android.widget.gcm.GcmController;
import com.brataza.android.widget.utilities.LauncherBadgeUtility;
import com.brataza.android.widget.utilities.PickImageUtility;
import com.brataza.android.widget.whatisnew.UserNotificationController;
import com.brataza.android.widget.whatisnew.WhatIsNewController;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main class for Brataza
 * manages different levels and their respective list views
 * loadLevel: 0 = list of inboxes
 *            1 = list of conversations in the active inbox
 *            2 = list of messages in the active conversation
 */
public class Main extends ListActivity {
	// Settings
	BratazaApp appContext;
	/**
	 * The activity itself, kept as the Context handed to dialogs, adapters and the appContext
	 * helpers; inner tasks and listeners use it instead of an outer-class reference.
	 */
	Context thisContext;
	/**
	 * One preferences file holds the token, the user's ids and names, "defaultInboxId" and the
	 * "firstLogin" flag; the editor below is created once in onCreate, and each write through it
	 * is followed by commit.
	 */
	SharedPreferences bratazaPreferences;
	SharedPreferences.Editor bratazaEditor;
	String TAG = "Main";
	// Environment
	String registrationId;
	/**
	 * True only from onCreate until the first onResume, which clears it; that first resume skips
	 * refreshPage because onCreate has already started a load.
	 */
	Boolean isExplicitlyStarted;
	/**
	 * Set false in onResume and true in onPause; the async tasks and the image chain check it so
	 * that replies arriving while the activity is in the background do not redraw the list or open
	 * dialogs.
	 */
	Boolean isPaused;
	/**
	 * Created by initiateBarcodeScanner.onPreExecute and dismissed either right after the scan
	 * starts or in onActivityResult once the scanner returns a result.
	 */
	ProgressDialog initiateBarcodeScannerDialog;
	// Activity
	public static final int DEFAULT_PAGE_SIZE = 10;
	/**
	 * Custom result code returned by the settings screen; onActivityResult finishes this activity
	 * when it sees it.
	 */
	static final int RESULT_CLOSE = 22;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. They must stay
	 * distinct from each other and from the barcode integrator's own request code, because the
	 * scan parser is tried first for every result.
	 */
	static final int SHOW_SCANRESULT_REQUEST = 20;
	static final int VIEWFORM_REQUEST = 19;
	static final int NEWMESSAGE_REQUEST = 12;
	static final int SETTINGS_REQUEST = 11;
	static final int PICK_IMAGE_REQUEST = 2;
	static final int PICK_VIDEO_REQUEST = 3;
	static final int PICK_FILE_REQUEST = 4;
	static final int PICK_POSITION_REQUEST = 6;
	static final int PICK_IMAGE_CAMERA_REQUEST = 7;
	/**
	 * Dialog ids for showDialog, removeDialog and the switch in onCreateDialog; the platform
	 * caches each created dialog per id until removeDialog is called for it.
	 */
	static final int DIALOG_HEADER_CLICK_LIST = 39;
	static final int DIALOG_CONVERSATION_PARTICIPANTS = 40;
	static final int DIALOG_CONVERSATION_CUSTOM_NAME = 41;
	static final int DIALOG_MESSAGE_LONGCLICK_LIST = 32;
	/**
	 * The level most recently asked for. getAndDisplayData and getData set it before any network
	 * work, and each task compares its own target level with it in onPostExecute to discard
	 * replies for a level the user has already left.
	 */
	int loadLevel = 0;
	/**
	 * The level actually on screen. finishListActivity and finishFailedListActivity set it once a
	 * list has been drawn, and onCreate may also take it from the saved state or the extras. The
	 * click, key and draft handlers branch on it.
	 */
	int level = 0;
	/**
	 * "stored" marks a load from the database that may be followed by a server refresh. "net"
	 * marks a redraw after server data arrived, which never triggers another refresh. "outbox" is
	 * set while the queued messages are shown, and refreshPage and the update receiver then keep
	 * the outbox on screen.
	 */
	String phase = "";
	/**
	 * Set when a picker or the camera returns. The onResume that follows the result then skips
	 * refreshPage, so the message list is not rebuilt right after the attachment was stored in the
	 * draft; onResume clears the flag again.
	 */
	Boolean blockRefresh = false;
	/**
	 * Copies of the long-pressed row's hidden TextView values, filled in onLongListItemClick and
	 * read by forwardMessage and deleteMessage; being TextView text, they hold "" rather than null
	 * for absent values.
	 */
	String selectedMessageId;
	String selectedMessageType;
	String selectedMessageImageUrl;
	String selectedMessageImageOriginalUrl;
	String selectedMessageImageOrientation;
	String selectedMessageVideoUrl;
	String selectedMessageFileUrl;
	String selectedMessagePosition;
	String selectedMessageQRUrl;
	String selectedMessageQRResponseType;
	String selectedMessageQRImmediateResponse;
	String selectedMessageQRSendAsMessage;
	String selectedMessageQRKeepOpen;
	String selectedMessageContent;
	/**
	 * The row view that was long-pressed, kept together with the values above.
	 */
	View selectedMessageView;
	/**
	 * qrMode decides what onActivityResult does with a scan: "textinput" appends it to the reply
	 * text, "urlrequest" fills the qrUrl template and shows the resulting image; the other fields
	 * give the response type and flags for that request.
	 */
	String qrMode, qrUrl, qrResponseType, qrImmediateResponse, qrKeepOpen, qrSendAsMessage;
	/**
	 * The file the camera app is told to write the photo to. It is saved in onSaveInstanceState
	 * and restored in onCreate, so the result can still be processed if the activity was recreated
	 * while the camera ran.
	 */
	Uri cameraOutputFileUri;
	// Network updater
	Boolean updateNet;
	// number of conversations per page
	int conversationPageSize = 500;
	// conversations
	String conversationIdSubmitted;
	/**
	 * The conversation shown at level 2; it keys the local messages, the draft, the conversation's
	 * queued messages, and the read, form and delete requests.
	 */
	String activeConversationId;
	String activeConversationHeader;
	/**
	 * Comma-separated participant ids as stored on the conversation row;
	 * activeParticipantDisplayNames holds the matching display names joined with ", ", leaving out
	 * the current user and any id without a stored user.
	 */
	String activeParticipantIds;
	String activeParticipantDisplayNames;
	/**
	 * The conversation's stored total message count, or the local message count when no total is
	 * stored; MessagesAdapter compares it with lastItemNr + 1 to decide whether to offer older
	 * posts.
	 */
	int activeConversationNumberOfMessages;
	// inboxes
	int activeInboxNumberOfConversations;
	/**
	 * Page size sent for the inbox list (level 0) and the message list (level 2); the conversation
	 * request uses conversationPageSize instead.
	 */
	int activePageSize;
	/**
	 * The inbox whose conversations level 1 shows. It is written to "defaultInboxId" whenever an
	 * inbox is chosen or a conversation opened, so the next start opens this inbox directly.
	 */
	String activeInboxId;
	String activeInboxDisplayName;
	// general
	String todaysDate;
	/**
	 * The reply EditText. saveDraft, getDraft and replyClick look it up again because each
	 * setContentView in prepareListActivity replaces the view tree, and an earlier reference would
	 * point at a view no longer shown.
	 */
	EditText msg;
	// list
	int lastItemNr;
	// adapters
	ConversationsAdapter conversationsAdapter;
	/**
	 * Compared by identity with getListAdapter() to tell that the error row is showing. Several
	 * handlers then refresh instead of treating a tap as a selection, and draft saving is skipped.
	 */
	FailedAdapter failedAdapter;
	InboxesAdapter inboxesAdapter;
	MessagesAdapter messagesAdapter;
	// lists
	ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	// message images
	int nrOfMessageImages;
	/**
	 * One entry per message row, in row order, holding the thumbnail URL or null, so an index is
	 * also a list position; getMessageImages walks it.
	 */
	ArrayList<String> messageImageUrls = new ArrayList<String>();
	/**
	 * Thumbnails keyed "messageImage" + row position; its size is compared with nrOfMessageImages
	 * to tell when all images are in. offlineImageMap instead keys bitmaps of queued messages by
	 * their local file path, and prepareListActivity does not clear it.
	 */
	Map<String, Bitmap> messageImageMap = new HashMap<String, Bitmap>();
	Map<String, Bitmap> offlineImageMap = new HashMap<String, Bitmap>();
	// inbox logos
	int nrOfInboxLogos;
	/**
	 * The inbox-logo counterparts: one URL or null per inbox row, and bitmaps keyed "inboxLogo" +
	 * row position, counted against nrOfInboxLogos.
	 */
	ArrayList<String> inboxLogoUrls = new ArrayList<String>();
	Map<String, Bitmap> inboxLogoMap = new HashMap<String, Bitmap>();

	/**
	 * Milliseconds the device's default time zone is ahead of UTC at the last prepareListActivity
	 * for level 1 or 2, including any daylight saving; server timestamps are shifted by it before
	 * display.
	 */
	int offsetFromUtc;

	/**
	 * Adds nothing to SimpleAdapter. It exists so that callers can recognise the failed-messages
	 * list by comparing the current adapter with failedAdapter.
	 * The view is returned exactly as the base class builds it, binding "text1" and "text2" to the
	 * two row TextViews.
	 */
	public class FailedAdapter extends SimpleAdapter {
		public FailedAdapter(Context context, List<HashMap<String, String>> listOfData, int listItemLayout, String[] listItemPrimaryKeys, int[] listItemxmlids) {
			super(context, listOfData, listItemLayout, listItemPrimaryKeys, listItemxmlids);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return super.getView(position, convertView, parent);
		}
	}

	/**
	 * Starts in one of several ways. A saved state may reopen the conversation that was shown, and
	 * a "conversationId" extra opens that conversation. "gotoOutbox" or "refresh" extras jump
	 * straight to that action with the given level and inbox. Otherwise it opens the stored
	 * default inbox, or the inbox list when none is stored. Each ordinary start loads from the
	 * database with phase "stored" and a refresh allowed.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (BratazaApp.DEBUG) Log.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_listview);

		// Get global context
		appContext = ((BratazaApp) this.getApplicationContext());
		thisContext = this;

		// Get preferences
		bratazaPreferences = this.getSharedPreferences("BratazaPrefs", MODE_PRIVATE);
		// The editor is kept for the activity's lifetime and reused by each later preference
		// write.
		bratazaEditor = bratazaPreferences.edit();

		registrationId = GcmController.getStoredRegistrationId(this);
		// Cleared so that only the saved state or the intent can name a conversation to open.
		conversationIdSubmitted = null;

		// Makes the first onResume skip its refresh, since the load started below already requests
		// server data when needed.
		isExplicitlyStarted = true;
		activePageSize = DEFAULT_PAGE_SIZE;

		isPaused = false;

		// restore saved state
		if (savedInstanceState != null) {
			// The level is restored for any saved state, but only level 2 reopens its
			// conversation; at levels 0 and 1 the start falls through to the default-inbox choice
			// below.
			level = savedInstanceState.getInt("level");
			String cameraOutputFileUriString = savedInstanceState.getString("cameraOutputFileUri");
			if (cameraOutputFileUriString != null) {
				cameraOutputFileUri = Uri.parse(cameraOutputFileUriString);
			}
			if (BratazaApp.DEBUG) Log.v(TAG, "savedInstanceState, level: " + level);
			// The id goes into both fields: conversationIdSubmitted selects level 2 below and is
			// cleared by finishListActivity, while activeConversationId is what the load reads.
			if (level == 2) {
				conversationIdSubmitted = savedInstanceState.getString("conversationId");
				if (BratazaApp.DEBUG) Log.v(TAG, "savedInstanceState, conversationId: " + conversationIdSubmitted);
				activeConversationId = conversationIdSubmitted;
			}
		}

		// Becomes true when the intent asks for the outbox or a refresh; those calls already draw
		// something, so the default start below is skipped.
		Boolean startedFromSettingsAction = false;

		// get extras if View is started from other Activity
		Intent i = getIntent();
		if (i != null) {
			Bundle extras = i.getExtras();
			if (extras != null) {
				if (BratazaApp.DEBUG) Log.v(TAG,"conversationId: " + extras.getString("conversationId"));
				// An id in the intent overrides one restored from the saved state.
				if (extras.getString("conversationId") != null) {
					conversationIdSubmitted = extras.getString("conversationId");
					loadLevel = 2;
					activeConversationId = conversationIdSubmitted;
				}
				// gotoOutbox reads the level just taken from the extras; at level 0 it only shows
				// an error dialog.
				if (extras.getBoolean("gotoOutbox")) {
					startedFromSettingsAction = true;
					level = extras.getInt("level");
					activeInboxId = extras.getString("inboxId");
					gotoOutbox();
				}
				if (extras.getBoolean("refresh")) {
					startedFromSettingsAction = true;
					level = extras.getInt("level");
					activeInboxId = extras.getString("inboxId");
					// No list adapter exists yet at this point. So when connected,
					// refreshPage(true) sends a request in mode 0, whose failure shows the error
					// row; offline it draws the stored data of the level.
					refreshPage(true);
				}
			}
		}

		if (!startedFromSettingsAction) {
			// Both branches of the version check run the same steps: a named conversation first,
			// then the stored default inbox, then the inbox list. Each is loaded with phase
			// "stored" and a server refresh allowed.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				if (BratazaApp.DEBUG) Log.v(TAG,"Android 2.2+");
				if (BratazaApp.DEBUG) Log.v(TAG, "registrationId found");
				if (conversationIdSubmitted != null) {
					if (BratazaApp.DEBUG) Log.v(TAG, "conversationId found, show messages");
					getAndDisplayData(2,"stored",true);
				} else {
					// Only the presence of the key is tested, so even a stored empty id leads to
					// level 1; getAndDisplayData(1) then finds no inbox row for it and falls back
					// to the inbox list.
					if (bratazaPreferences.contains("defaultInboxId")) {
						if (BratazaApp.DEBUG) Log.v(TAG, "defaultInboxId found, show conversations");
						activeInboxId = bratazaPreferences.getString("defaultInboxId", "");
						getAndDisplayData(1,"stored",true);
					} else {
						if (BratazaApp.DEBUG) Log.v(TAG, "no defaultInboxId found, show inboxes");
						getAndDisplayData(0, "stored", true);
					}
				}
			} else {
				if (BratazaApp.DEBUG) Log.v(TAG,"Android 2.1");
				if (conversationIdSubmitted != null) {
					if (BratazaApp.DEBUG) Log.v(TAG, "conversationId found, show messages");
					getAndDisplayData(2,"stored",true);
				} else {
					if (bratazaPreferences.contains("defaultInboxId")) {
						if (BratazaApp.DEBUG) Log.v(TAG, "defaultInboxId found, show conversations");
						activeInboxId = bratazaPreferences.getString("defaultInboxId", "");
						getAndDisplayData(1,"stored",true);
					} else {
						if (BratazaApp.DEBUG) Log.v(TAG, "no defaultInboxId found, show inboxes");
						getAndDisplayData(0, "stored", true);
					}
				}
			}
		}
	}

	/**
	 * Resume takes one of three paths. The first resume after onCreate may open the profile screen
	 * and clears the first-login flag. A resume after a picker result only clears blockRefresh.
	 * Any other resume refreshes the current level. The two receivers are then registered, and
	 * onPause unregisters them, so the pairs must stay in these two methods.
	 */
	@Override
	protected void onResume() {
		if (BratazaApp.DEBUG) Log.v(TAG, "onResume (isExplicitlyStarted: "+isExplicitlyStarted+", blockRefresh: "+blockRefresh+")");
		isPaused = false;
		if (isExplicitlyStarted) {
			isExplicitlyStarted = false;
			// The profile screen opens only when neither a phone number nor an email address is
			// stored and the first-login flag is still set.
			if (bratazaPreferences.getString("phone","").equals("") && bratazaPreferences.getString("email","").equals("") && bratazaPreferences.getBoolean("firstLogin",false)) {
				gotoProfile();
			}
			// this ensures the always reminder is shown only once
			bratazaEditor.putBoolean("firstLogin",false);
			// The flag is cleared on the first resume whether or not the profile opened, so the
			// reminder appears at most once.
			bratazaEditor.commit();
		} else if (blockRefresh) {
			blockRefresh = false;
		} else {
			refreshPage(false);
		}

		// Receives the "android.intent.action.UPDATE" broadcast only while the activity is
		// resumed.
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.UPDATE");
		registerReceiver(receiver, filter);
		// The database-update receiver is registered through BroadcastUtility and unregistered the
		// same way in onPause.
		BroadcastUtility.registerDbUpdatedReceiver(_dbUpdatedReceiver, this);

		super.onResume();
	}

	@Override
	protected void onPause() {
		// Set before the receivers go away, so async replies arriving later already see the
		// activity as paused.
		isPaused = true;
		BroadcastUtility.unregisterDbUpdatedReceiver(_dbUpdatedReceiver, this);
		// Each unregisterReceiver must follow a registerReceiver from onResume; unregistering a
		// receiver that is not registered throws IllegalArgumentException.
		unregisterReceiver(receiver);
		super.onPause();
	}

	@Override
	protected void onStop() {
		if (level == 2) {
			if (getListAdapter() != null) {
				if (!getListAdapter().equals(failedAdapter)) {
					// save draft
					saveDraft();
				}
			}
		}
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves the level, the camera output URI and, at level 2, the conversation id, which are
		// exactly the values onCreate restores.
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("level", level);
		if (cameraOutputFileUri != null ) {
			String cameraOutputFileUriString = cameraOutputFileUri.toString();
			if (cameraOutputFileUriString != null) {
				savedInstanceState.putString("cameraOutputFileUri", cameraOutputFileUriString);
			}
		}
		if (level == 2) {
			savedInstanceState.putString("conversationId", activeConversationId);
		}
	}

    /**
     * Redraws the current level from the database when the database-update broadcast arrives.
     * Phase "net" means the redraw never starts a request of its own, so an update cannot lead
     * into a loop of requests and updates.
     */
    private BroadcastReceiver _dbUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
			// Logged in all builds, unlike the DEBUG-guarded messages.
			Log.d(TAG,"DB updated notification - level " + level);
	        switch (level) {
		        case 0:
			        getAndDisplayData(0, "net", false);
					break;
		        case 1:
			        getAndDisplayData(1, "net", false);
			        break;
		        case 2:
					// update the conversation
			        String[] updatedConversations = intent.getStringArrayExtra("Conversations");
					// At level 2 the messages are redrawn only when the broadcast lists the open
					// conversation among the changed ones, and always when no list is sent; for
					// example ["a","b"] with "c" open changes nothing.
					if (updatedConversations != null) {
						List<String> updatedConversationsList = Arrays.asList(updatedConversations);
						if (updatedConversationsList.contains(activeConversationId)) {
							getAndDisplayData(2, "net", false);
						}
					} else {
						getAndDisplayData(2, "net", false);
					}
			        break;
	        }
        };
    };

	/**
	 * Handles the broadcast of updated data.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BratazaApp.DEBUG) Log.v(TAG,"BroadcastReceiver onReceive");

			// Two optional boolean extras steer the reaction; without extras both stay false and
			// the page is refreshed.
			boolean notifyDataSetChanged = false;
			boolean updateStored = false;

			Bundle result = intent.getExtras();
			if (result != null) {
				if(result.getBoolean("notifyDataSetChanged")){
					notifyDataSetChanged = true;
				}
				if(result.getBoolean("updateStored")){
					updateStored = true;
				}
			}
			if (BratazaApp.DEBUG) Log.v(TAG,"notifyDataSetChanged: "+notifyDataSetChanged+", updateStored: "+updateStored);

			// The draft is saved first because a level 2 redraw refills the reply box from the
			// stored draft in getDraft, which would otherwise throw away unsaved typing.
			if (level == 2) {
				if (getListAdapter() != null) {
					if (!getListAdapter().equals(failedAdapter)) {
						saveDraft();
					}
				}
			}

			// notifyDataSetChanged only rebinds the existing rows. That is enough where row state
			// is read at bind time, as MessagesAdapter does for a queued message's status. Without
			// a matching adapter the page is refreshed instead.
			if (notifyDataSetChanged) {
				if (level == 1 && conversationsAdapter != null) {
					conversationsAdapter.notifyDataSetChanged();
				} else if (level == 2 && messagesAdapter != null) {
					messagesAdapter.notifyDataSetChanged();
				} else {
					refreshPage(false);
				}
			} else {
				// updateStored redraws from the database without a server refresh, keeping the
				// outbox when it is shown; level 0 goes through refreshPage.
				if (updateStored) {
					if (phase.equals("outbox")) {
						getAndDisplayOutbox();
					} else if (level == 1 || level == 2) {
						getAndDisplayData(level, "stored", false);
					} else {
						refreshPage(false);
					}
				} else {
					refreshPage(false);
				}
			}

			// abortBroadcast stops an ordered broadcast from reaching lower-priority receivers.
			abortBroadcast();
		}
	};

	/**
	 * The listeners below read the values MessagesAdapter.getView stored as tags on the row's icon
	 * views, and the adapter attaches them only to rows that are not queued. This one opens the
	 * full image with its orientation, both bars shown, no scan on return, not full screen and
	 * normal loading.
	 */
	private View.OnClickListener messageImageListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			gotoViewImage(v.getTag(R.id.messageImageOriginalUrl).toString(),v.getTag(R.id.messageImageOrientation).toString(),true,true,false,false,false);
		}
	};

	/**
	 * Opens the video URL tagged on the icon.
	 */
	private View.OnClickListener messageVideoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			gotoViewVideo(v.getTag(R.id.messageVideoUrl).toString());
		}
	};

	/**
	 * Hands the file URL tagged on the icon to gotoDownloadFile, which opens it with ACTION_VIEW.
	 */
	private View.OnClickListener messageFileListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			gotoDownloadFile(v.getTag(R.id.messageFileUrl).toString());
		}
	};

	/**
	 * Opens the map at the "lat,lon" position tagged on the icon.
	 */
	private View.OnClickListener messagePositionListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			gotoViewMap(v.getTag(R.id.messagePosition).toString());
		}
	};

	/**
	 * Opens the form whose id is tagged on the icon.
	 */
	private View.OnClickListener messageFormListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			gotoViewForm(v.getTag(R.id.messageFormId).toString());
		}
	};

	/*Dialogs*/

	@Override
	public Dialog onCreateDialog(int id) {
		// Builds the four dialogs on first showDialog, and the platform then reuses each. The
		// participants dialog is removed before each showing and the custom-name dialog removes
		// itself on dismiss, so both rebuild with current data. The two option lists never change
		// and stay cached. Other ids return null.
		Dialog dialog;
		CharSequence options[];

		switch(id) {
			case DIALOG_HEADER_CLICK_LIST:
				// The order of these options matches the which values 0 and 1 handled below.
				options = new CharSequence[] {String.format(getResources().getString(R.string.show_participants)),String.format(getResources().getString(R.string.set_custom_name))};
				dialog = new AlertDialog.Builder(thisContext)
						.setTitle(String.format(getResources().getString(R.string.headeroptions_prompt)))
						.setItems(options, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (which == 0) {
									// Removing first forces onCreateDialog to run again, so the
									// message shows activeParticipantDisplayNames as they are now.
									removeDialog(DIALOG_CONVERSATION_PARTICIPANTS);
									showDialog(DIALOG_CONVERSATION_PARTICIPANTS);
								} else if (which == 1) {
									showDialog(DIALOG_CONVERSATION_CUSTOM_NAME);
								}
							}
						})
						.create();
				return dialog;
			case DIALOG_CONVERSATION_PARTICIPANTS:
				dialog = new AlertDialog.Builder(thisContext)
						.setTitle(String.format(getResources().getString(R.string.conversation_participants_prompt)))
						.setMessage(activeParticipantDisplayNames)
						.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						})
						.create();
				return dialog;
			case DIALOG_CONVERSATION_CUSTOM_NAME:
				LinearLayout layout = new LinearLayout(thisContext);
				layout.setOrientation(LinearLayout.HORIZONTAL);
				layout.setPadding(appContext.pxFromDip(20), 0, appContext.pxFromDip(20), 0);
				String customName = null;
				// Prefills the box with the conversation's stored custom name, if a row exists for
				// it.
				Cursor post = appContext.dbAdapter.fetchPostConversations(activeConversationId);
				startManagingCursor(post);
				if (post.getCount() != 0) {
					customName = post.getString(post.getColumnIndexOrThrow("customName"));
				}
				post.close();
				stopManagingCursor(post);
				final EditText nameBox = new EditText(thisContext);
				nameBox.setInputType(InputType.TYPE_CLASS_TEXT);
				nameBox.setSingleLine(true);
				nameBox.setText(customName);
				nameBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
				layout.addView(nameBox);
				dialog = new AlertDialog.Builder(thisContext)
						.setTitle(String.format(getResources().getString(R.string.custom_conversation_name_prompt)))
						.setMessage(String.format(getResources().getString(R.string.custom_conversation_name_explanation)))
						.setView(layout)
						.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Trimmed here; setCustomConversationName stores null for empty
								// text, so clearing the box returns the header to the participant
								// names.
								String customName = nameBox.getText().toString().trim();
								setCustomConversationName(customName);
							}
						})
						.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						})
						.create();
				// Without this removal the cached dialog would keep the last typed text instead of
				// the stored name.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						removeDialog(DIALOG_CONVERSATION_CUSTOM_NAME);
					}
				});
				return dialog;
			case DIALOG_MESSAGE_LONGCLICK_LIST:
				// Index 0 forwards and index 1 deletes the message chosen in onLongListItemClick.
				options = new CharSequence[] {String.format(getResources().getString(R.string.forward_message)),String.format(getResources().getString(R.string.delete_message))};
				dialog = new AlertDialog.Builder(thisContext)
						.setTitle(String.format(getResources().getString(R.string.messageoptions_prompt)))
						.setItems(options, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (which == 0) {
									// A queued message cannot be forwarded and gets an error
									// dialog instead; deletion is offered for each message type.
									if (!selectedMessageType.equals("offline")) {
										forwardMessage();
									} else {
										appContext.showDialog(thisContext,"ok",String.format(getResources().getString(R.string.error_cantforward)));
									}
								} else if (which == 1) {
									// delete message
									deleteMessage();
								}
							}
						})
						.create();
				return dialog;
			default:
				break;
		}
		return null;
	}

    /**
     * Runs appContext.modifyMargins after a trip through a background thread. doInBackground does
     * nothing, so the only effect is that onPostExecute runs on the UI thread later than the code
     * that started it, after the new layout work already queued. The constructor ignores its
     * argument.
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
	 * Each result first goes through the barcode parser, which returns null for request codes
	 * other than its own, so a non-null result is a scan. The request-code chain follows. Any
	 * exception is logged and swallowed, so a malformed result cannot end the activity.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
		try
		{
			// Check if the returned result is a QR code
			IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
			if (scanResult != null)
			{
				// Closes the progress dialog opened when the scan was started.
				initiateBarcodeScannerDialog.dismiss();

				// Null contents mean the scan was cancelled, and nothing else happens for it.
				if (scanResult.getContents() != null)
				{
                    String scanData = scanResult.getContents().toString();

					// Fills the qrUrl template. Each of [phone], [code], [firstname] and
					// [lastname] is replaced at its first occurrence by the stored username, the
					// scan, the first name and the last name. The added 7, 6, 11 and 10 are the
					// marker lengths. For example, "x?u=[phone]&c=[code]" with username "u1" and
					// scan "42" becomes "x?u=u1&c=42".
					if (qrMode.equals("urlrequest"))
					{
						if (BratazaApp.DEBUG) Log.v(TAG, "scanData: " + scanData);
						
						String targetUrl;
						String targetResponseType;
						boolean targetKeepOpen = false;

						targetUrl = qrUrl;
						targetResponseType = qrResponseType;
						// Only the exact string "true" turns keep-open on.
						if (qrKeepOpen.equals("true")) targetKeepOpen = true;
												
						if (BratazaApp.DEBUG) Log.v(TAG, "qrUrl: " + qrUrl);
						if (BratazaApp.DEBUG) Log.v(TAG, "qrResponseType: " + qrResponseType);
						if (BratazaApp.DEBUG) Log.v(TAG, "qrKeepOpen: " + qrKeepOpen);
						if (BratazaApp.DEBUG) Log.v(TAG, "qrImmediateResponse: " + qrImmediateResponse);
						if (BratazaApp.DEBUG) Log.v(TAG, "qrSendAsMessage: " + qrSendAsMessage);
						
						if (targetUrl.indexOf("[phone]") != -1)
						{
							targetUrl = targetUrl.substring(0, targetUrl.indexOf("[phone]"))
									+ bratazaPreferences.getString("username", "")
									+ targetUrl.substring(targetUrl.indexOf("[phone]") + 7, targetUrl.length());
						}
						
						if (targetUrl.indexOf("[code]") != -1)
						{
							targetUrl = targetUrl.substring(0, targetUrl.indexOf("[code]"))
									+ scanData
									+ targetUrl.substring(targetUrl.indexOf("[code]") + 6, targetUrl.length());
						}

						if (targetUrl.indexOf("[firstname]") != -1)
						{
							targetUrl = targetUrl.substring(0, targetUrl.indexOf("[firstname]"))
									+ bratazaPreferences.getString("firstName", "")
									+ targetUrl.substring(targetUrl.indexOf("[firstname]") + 11, targetUrl.length());
						}

						if (targetUrl.indexOf("[lastname]") != -1)
						{
							targetUrl = targetUrl.substring(0, targetUrl.indexOf("[lastname]"))
									+ bratazaPreferences.getString("lastName", "")
									+ targetUrl.substring(targetUrl.indexOf("[lastname]") + 10, targetUrl.length());
						}

						if (BratazaApp.DEBUG) Log.v(TAG, "targetUrl: " + targetUrl);
						
						// Only an "image" response type is acted on. The image opens full screen
						// with simple loading and startScanOnReturn set, so its return arrives as
						// SHOW_SCANRESULT_REQUEST and restarts the scanner.
						if (targetResponseType.equals("image"))
						{
							gotoViewImage(targetUrl, "0", false, false, targetKeepOpen, true, true);
						}
					}

					// In text mode the scan is appended to whatever the reply box holds and is
					// stored as the draft at once.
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

			// Only RESULT_CLOSE has an effect here: it ends this activity, while OK and cancel are
			// only logged.
			if (requestCode == SETTINGS_REQUEST)
			{
				if (resultCode == RESULT_OK)
				{
					if (BratazaApp.DEBUG) Log.v(TAG, "SETTINGS_REQUEST, RESULT_OK");
				}
				else if (resultCode == RESULT_CANCELED)
				{
					if (BratazaApp.DEBUG) Log.v(TAG, "SETTINGS_REQUEST, RESULT_CANCELED");
				}
				else if (resultCode == RESULT_CLOSE)
				{
					if (BratazaApp.DEBUG) Log.v(TAG, "SETTINGS_REQUEST, RESULT_CLOSE");
					finish();
				}
			}
			else if (requestCode == NEWMESSAGE_REQUEST)
			{
				// A queued new message shows a toast and redraws the conversation list of the
				// active inbox with a refresh allowed.
				if (resultCode == RESULT_OK)
				{
					if (BratazaApp.DEBUG) Log.v(TAG, "NEWMESSAGE_REQUEST, RESULT_OK");
					Toast toast = Toast.makeText(appContext, R.string.success_message_queued, Toast.LENGTH_LONG);
					toast.show();
					getAndDisplayData(1, "stored", true);
				}
				else if (resultCode == RESULT_CANCELED)
				{
					if (BratazaApp.DEBUG) Log.v(TAG, "NEWMESSAGE_REQUEST, RESULT_CANCELED");
				}
			}
			else if (requestCode == PICK_IMAGE_REQUEST)
			{
				onPickImageResult(resultCode, intent);
			}
			else if (requestCode == PICK_IMAGE_CAMERA_REQUEST)
			{
				// The camera result uses the URI stored when the camera was started rather than
				// the returned intent, because the photo was written to that file.
				if (resultCode == RESULT_CANCELED)
				{
					if (BratazaApp.DEBUG) Log.v(TAG, "PICK_IMAGE_CAMERA_REQUEST, RESULT_CANCELED");
				}
				else if (resultCode == RESULT_OK)
				{
					if (BratazaApp.DEBUG) Log.v(TAG, "PICK_IMAGE_CAMERA_REQUEST, RESULT_OK");
					// Any earlier attached file is cleared before the new one is processed, so a
					// reply carries at most one file.
					appContext.clearAttachedFile(thisContext, "reply");
					
					// The attachment is taken only while a conversation is shown; the draft is
					// then saved so it includes the attachment.
					if (level == 2)
					{
						appContext.processSelectedFile(thisContext, cameraOutputFileUri, "image", "reply");
						saveDraft();
					}
				}

				// Set for every result, including a cancel, so the next onResume does not refresh.
				blockRefresh = true;
			}
			else if (requestCode == PICK_VIDEO_REQUEST)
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
						// Video and file results are read from the returned intent.
						appContext.getSelectedFile(thisContext, intent, "video", "reply");

						saveDraft();
					}
				}

				blockRefresh = true;
			}
			else if (requestCode == PICK_FILE_REQUEST)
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
			else if (requestCode == PICK_POSITION_REQUEST)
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
								// Both "lat" and "lon" are required and are joined as "lat,lon";
								// for example "52.1" and "4.3" become "52.1,4.3". The previous
								// position was already cleared above, even when these are missing.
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
			else if (requestCode == VIEWFORM_REQUEST)
			{
				// A submitted form shows a toast and redraws the current level from the database
				// with a refresh allowed.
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
			else if (requestCode == SHOW_SCANRESULT_REQUEST)
			{
				// This request restarts the barcode scanner whatever the result code is.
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
	 * Resets the shared list and the level's image state, installs the level's layout and creates
	 * a new adapter over the list. It must run before rows are added, since it clears the list,
	 * and before finishListActivity, which looks up views in the new layout. Levels 1 and 2 also
	 * take today's date and the current UTC offset used to format timestamps.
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

			// setContentView replaces the whole view tree, so listeners and references to views of
			// the previous screen are gone after this call.
			setContentView(R.layout.main_listview_inboxes);
			getListView().setVerticalFadingEdgeEnabled(true);
			getListView().setFadingEdgeLength(3);

			// SimpleAdapter binds the i-th key to the i-th view id, so both arrays must keep the
			// same order; the ids and flags land in TextViews of the row, where the click handlers
			// read them back.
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
			// getOffset at the present instant includes daylight saving; for example, a zone two
			// hours ahead of UTC gives 7,200,000 ms.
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
			// Lets the clickable icons inside a message row take focus and clicks, rather than
			// only the row itself.
			getListView().setItemsCanFocus(true);

			// The 25 keys map to 25 view ids in the same order. Adding a field means adding it to
			// both arrays, to the row layout and to the maps built in getAndDisplayData and
			// getOfflineMessages.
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
	
	/**
	 * Completes a draw started by prepareListActivity: it records the level and sets the header.
	 * Level 0 then starts the logo chain. Levels 1 and 2 send the offline queue and start the job
	 * service when connected. Level 2 also sets click handlers, the reply area, scrolling and the
	 * thumbnail chain. Last, a "stored" load that allows a refresh either starts a new login or
	 * calls refreshPage.
	 */
	public void finishListActivity(int level)
	{
		Log.d("Profiling", "finishListActivity for target " + level);

		this.level = level;
		
		if (this.level == 0)
		{
			TextView main_header = (TextView) findViewById(R.id.main_header);
			main_header.setText(String.format(getResources().getString(
					R.string.inboxes_header)));

			// Starts the logo chain at row 0; each finished logo starts the next.
			getInboxLogos(0);
		}
		else if (this.level == 1)
		{
			TextView main_header = (TextView) findViewById(R.id.main_header);
			// Locale.US keeps upper-casing independent of the device language; a Turkish locale,
			// for example, would turn "i" into a dotted capital.
			if (activeInboxDisplayName != null) main_header.setText(activeInboxDisplayName.toUpperCase(Locale.US));

			if (appContext.isConnected())
			{
				trySendingOfflineMessages();
				processJobs();
			}
		}
		else if (this.level == 2)
		{
			// The id from the intent or the saved state has done its job once the conversation is
			// drawn.
			if (conversationIdSubmitted != null) conversationIdSubmitted = null;

			TextView main_header = (TextView) findViewById(R.id.main_header);
			if (phase.equals("outbox"))
			{
				main_header.setText(String.format(getResources().getString(R.string.outbox_header)));
			}
			else
			{
				main_header.setText(activeConversationHeader.toUpperCase(Locale.US));
			
				// Tapping the header shows what is new
				main_header.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// A header tap both sends the what-is-new request and opens the header
						// options dialog.
						WhatIsNewController.sendRequest(Main.this);
						showDialog(DIALOG_HEADER_CLICK_LIST);
					}
				});

			}
			
			// Set on each level 2 draw because the new layout brings a new ListView.
			getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
				{
					return onLongListItemClick(view, position, id);
				}
			});
			
			// Marks the open conversation as read in the database; the outbox spans several
			// conversations, so nothing is marked there.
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
				// The outbox has no reply bar, so the content margins are zeroed to use its space.
				LinearLayout.LayoutParams main_content_lp = new LinearLayout.LayoutParams(main_content_layout.getLayoutParams());
				main_content_lp.setMargins(0, 0, 0, 0);
				main_content_layout.setLayoutParams(main_content_lp);
			}

			if (!phase.equals("outbox"))
			{
				EditText main_message = (EditText) findViewById(R.id.main_message);
				// Each setContentView creates a new EditText, so this listener is attached once
				// per layout and does not pile up. Each text change scrolls to the last row and
				// recomputes the margins as the box grows.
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
						setSelection(lastItemNr);
						appContext.modifyMargins(thisContext);
					}
				});
				
				// Margins are adjusted once more after the current layout work has run; see
				// modifyMarginsAfterLayoutPass.
				new modifyMarginsAfterLayoutPass(this).execute((Void) null, (Void) null, (Void) null);				
			}

			// Opening a conversation or the outbox while connected pushes the first queued message
			// and starts the job service.
			if (appContext.isConnected())
			{
				trySendingOfflineMessages();
				processJobs();
			}

			// Set the scroll to last visible item in list
			setSelection(lastItemNr);
			// Starts the thumbnail chain at row 0.
			getMessageImages(0);
		}

		// Now do a refresh (check for newer data on the net)
		if (phase.equals("stored") && updateNet && appContext.isConnected() && (level == loadLevel) && !isPaused)
		{
			// A refresh follows only a "stored" load with updateNet set, a connection, the drawn
			// level still the wanted one and the activity in front. Without a stored token a new
			// login starts instead. Each redraw that refreshPage triggers has phase "net" or no
			// refresh allowed, so this branch does not run again from it.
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

	/**
	 * Installs the level's error layout and a FailedAdapter over the cleared list, resetting the
	 * image state as prepareListActivity does.
	 */
	public void prepareFailedListActivity(int level)
	{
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

		failedAdapter = new FailedAdapter(thisContext, list,
				R.layout.main_rowview, new String[] { "text1", "text2" },
				new int[] { R.id.text1, R.id.text2 });
		setListAdapter(failedAdapter);
	}

	public void finishFailedListActivity(int level)
	{
		// Recording the level lets the tap, back and refresh handlers act on the error row.
		this.level = level;
		
		ImageView main_spinner = (ImageView) findViewById(R.id.main_spinner);
		main_spinner.setVisibility(View.INVISIBLE);
	}

	/**
	 * Shows one row with the level's error text and a tap-to-refresh line. Tapping it calls
	 * refreshPage(true), which, with the FailedAdapter in place, sends a mode 0 request again.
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

	/**
	 * Draws level 0, 1 or 2 from the database. With rows it runs prepareListActivity, adds one map
	 * per row to list and calls finishListActivity. Without rows, phase "stored" sends a server
	 * request when connected and shows the error row otherwise; phase "net" draws an empty list
	 * with the "empty" view. Level 1 falls back to the inbox list when the active inbox is not
	 * stored. Each cursor is managed while in use, then closed and unmanaged.
	 */
	public void getAndDisplayData(int level, String updatePhase, boolean updateDataFromNet) {
		if (BratazaApp.DEBUG) Log.v(TAG, "getAndDisplayData(" + level + ", " + updatePhase + ", " + updateDataFromNet + ")");
		
		// Set before anything else so that, from now on, replies to older requests for another
		// level are discarded.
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

			// Inboxes come out in the cursor's order, one map per inbox.
			if (cursor.getCount() != 0) {

				// get view ready
				prepareListActivity(level);
				// hide warning message in case it was shown
				LinearLayout empty = (LinearLayout) findViewById(R.id.empty);
				empty.setVisibility(View.GONE);

				for (int i=0; i<cursor.getCount(); i++) {

					cursor.moveToPosition(i);

					String inboxId = cursor.getString(cursor.getColumnIndexOrThrow("inboxId"));			
					String inboxDisplayName = cursor.getString(cursor.getColumnIndexOrThrow("inboxDisplayName"));
					String inboxName = cursor.getString(cursor.getColumnIndexOrThrow("inboxName"));
					String inboxDescription = cursor.getString(cursor.getColumnIndexOrThrow("inboxDescription"));
					String icon = cursor.getString(cursor.getColumnIndexOrThrow("icon"));
					String unreadItems = cursor.getString(cursor.getColumnIndexOrThrow("unreadItems"));

					// One entry is added for each inbox, null when the icon is null or "", so an
					// index in inboxLogoUrls is also the row position. nrOfInboxLogos counts only
					// real URLs; for example, icons ["a", "", null, "b"] give [a, null, null, b]
					// and a count of 2.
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
					// A stored load with an empty table asks the server in mode 0, so a failed
					// request shows the error row.
					if (appContext.isConnected()) {
						sendDataRequest(0,0);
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
			
			cursor.close();
			stopManagingCursor(cursor);

		}

		// FETCHING AND DISPLAYING DATA FOR LEVEL 1 (Conversations in Inbox)
		if (level == 1) {

			// look for posts in the local DB
			Cursor cursorInboxes = appContext.dbAdapter.fetchPostInboxes(activeInboxId);
			startManagingCursor(cursorInboxes);

			if (cursorInboxes.getCount() != 0) {

				// Kept for the header that finishListActivity sets at level 1.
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
							// Parsing and formatting both use the default time zone, so the net
							// effect is moving the wall-clock text by offsetFromUtc. For example,
							// with 3,600,000 ms, "…T23:30:00" becomes "…T00:30:00" of the next
							// day. An unparsable string is kept as received.
							Date theDate = sdfParser.parse(lastChangedOn);
							theDate.setTime(theDate.getTime() + offsetFromUtc);
							lastChangedOn = sdfParser.format(theDate);
						} catch (ParseException e) {
							// parse failed, keep string time
							if (BratazaApp.DEBUG) Log.v(TAG, "SimpleDateFormat, ParseException, e: " + e);
						}

						String timeStamp = "";

						// parse lastChanged time
						String lastChangedOnDate = lastChangedOn.substring(0, 10);
						// Characters 0 to 9 are the yyyy-MM-dd date and 11 to 15 the HH:mm time; a
						// string shorter than 16 characters throws StringIndexOutOfBoundsException
						// here.
						String lastChangedOnTime = lastChangedOn.substring(11, 16);

						// Rows from today show the localized "today" word with the time, and older
						// rows only the date; todaysDate comes from prepareListActivity.
						if (lastChangedOnDate.equals(todaysDate)) {
							timeStamp = String.format(getResources().getString(R.string.today)) + " " + lastChangedOnTime;
						} else {
							timeStamp = lastChangedOnDate;
						}

						String participantDisplayNames = "";
						// Without a custom name, the display name is built from the participant
						// ids. Each id is trimmed, the current user is skipped, and an id with no
						// stored user is left out. For example, ids "7, 9, 12" seen by user 9,
						// with only user 7 stored, give just user 7's name.
						if (customName == null) {
							// get the user display names instead of ids
							String[] participantIdArray = participantIds.split(",");
							for (int j=0; j<participantIdArray.length; j++) {
								participantIdArray[j] = participantIdArray[j].trim();
								if (!participantIdArray[j].equals(bratazaPreferences.getString("userId", ""))) {
									Cursor cursorUser = appContext.dbAdapter.fetchPostUsers(participantIdArray[j]);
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
					// Index of the last row, used to scroll there; for example, 12 conversations
					// give 11.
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
				// The stored default inbox may be gone; a stored load of level 0 then replaces
				// this level entirely.
				getAndDisplayData(0, "stored", true);

			}

			cursorInboxes.close();
			stopManagingCursor(cursorInboxes);

		}

		// FETCHING AND DISPLAYING DATA FOR LEVEL 2 (Messages in Conversation)
		if (level == 2) {

			// look for posts in the local DB
			Log.d("Profiling", "entered getAndDisplayData for level 2");
			// Both the conversation row and its messages are needed; the conversation supplies the
			// header, the inbox and the total count.
			Cursor cursorConversations = appContext.dbAdapter.fetchPostConversations(activeConversationId);
			startManagingCursor(cursorConversations);
			
			Cursor cursorMessages= appContext.dbAdapter.fetchPostsMessagesByConversationId(activeConversationId);
			startManagingCursor(cursorMessages);
			Log.d("Profiling", "Cursors fetched");

			// Opening a conversation removes its notifications and sets the launcher badge to the
			// number of unread conversations.
			UserNotificationController.cancelMessages(activeConversationId, this);
			// set App-icon badge to number of unread conversations
			int unreadConversationCount = appContext.dbAdapter.getUnreadConversationCount();
			LauncherBadgeUtility.showBadge(unreadConversationCount, this);

			if (cursorConversations.getCount() != 0) {

				// use the stored total count of the conversation if known, otherwise the number of locally stored messages
				String totalCount = cursorConversations.getString(cursorConversations.getColumnIndexOrThrow("totalCount"));
				if (totalCount != null) {
					activeConversationNumberOfMessages = Integer.valueOf(totalCount);
				} else {
					activeConversationNumberOfMessages = cursorMessages.getCount();
				}
				
				// The inbox follows the opened conversation and becomes the default inbox below,
				// so the next start lands in this inbox.
				activeInboxId = cursorConversations.getString(cursorConversations.getColumnIndexOrThrow("inboxId"));
				activeParticipantIds = cursorConversations.getString(cursorConversations.getColumnIndexOrThrow("participantIds"));
				
				Log.d("Profiling", "attributes retrieved");
				
				// Built as at level 1, then reused for the header and the participants dialog.
				activeParticipantDisplayNames = "";
				// get the user display names instead of ids
				String[] participantIdArray = activeParticipantIds.split(",");
				for (int j=0; j<participantIdArray.length; j++) {
					participantIdArray[j] = participantIdArray[j].trim();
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
				// A stored custom name becomes the header; otherwise the participant names do.
				String customName = cursorConversations.getString(cursorConversations.getColumnIndexOrThrow("customName"));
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
					
					// After a server load the typed text is stored first, because
					// prepareListActivity replaces the reply box and getDraft below fills the new
					// box from the stored draft.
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
							// Same shift by offsetFromUtc as for conversations; the shifted text
							// then yields the date and the HH:mm time below.
							Date theDate = sdfParser.parse(createdOn);
							theDate.setTime(theDate.getTime() + offsetFromUtc);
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

						// Metadata rows are type/name/value triples, and for a repeated pair the
						// last row wins. Each Image "url" row adds one to nrOfMessageImages, while
						// the row's thumbnail URL comes from the "thumbnail" name.
						Cursor cursorMetadata = appContext.dbAdapter.fetchPostsMetadataByMessageId(messageId);
						startManagingCursor(cursorMetadata);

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

								// Position and QrCode are tested outside the Image/Video/File
								// chain; since a metadata row has one type, at most one branch
								// applies to it.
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

						// Only the first form row of a message is used.
						if (cursorForms.getCount() != 0) {

							cursorForms.moveToPosition(0);

							messageFormId = cursorForms.getString(cursorForms.getColumnIndexOrThrow("formId"));			
							messageFormIsSubmitted = cursorForms.getString(cursorForms.getColumnIndexOrThrow("isSubmitted"));			
							messageFormIsAnswered = cursorForms.getString(cursorForms.getColumnIndexOrThrow("isAnswered"));			
							messageFormIsFailedSubmit = cursorForms.getString(cursorForms.getColumnIndexOrThrow("isFailedSubmit"));			

						}
						
						cursorForms.close();
						stopManagingCursor(cursorForms);

						// Added for each message, null or not, so the index stays equal to the row
						// position that addMessageImage and the adapter use.
						messageImageUrls.add(messageImageUrl);						

						HashMap<String, String> temp = new HashMap<String, String>();
						temp.put("messageId", messageId);
						temp.put("authorId", authorId);
						temp.put("authorName", authorName);
						temp.put("participantId", participantId);
						// Received messages have no recipient line; only queued messages fill
						// these.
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
					
					// The last index counts the stored messages and the queued ones appended after
					// them; for example, 8 stored and 2 queued give 9.
					lastItemNr = count+countExtra-1;

					// put the data in the view
					finishListActivity(level);

				}

			} 
			
			// Reached when either the conversation row or its messages are missing, including a
			// stored conversation with no messages yet; with both present this is skipped.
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

    /**
     * Shows each queued message of the active inbox with the message layout. loadLevel 2 is set
     * and the rows are appended. Phase becomes "outbox" before finishListActivity, which reads it
     * to show the outbox header and drop the reply bar. lastItemNr is -1 when the queue is empty.
     */
    public void getAndDisplayOutbox()
    {
		if (BratazaApp.DEBUG) Log.v(TAG, "getAndDisplayOutbox");
    	loadLevel = 2;
		prepareListActivity(loadLevel);
		
		int nrOfOfflineMessages = getOfflineMessages(0, "inbox");
		lastItemNr = nrOfOfflineMessages-1;
		
		// Set after the rows are built but before the finish, so refreshPage and the receiver keep
		// showing the outbox until another load sets a different phase.
		phase = "outbox";
		finishListActivity(loadLevel);
    }
    
    /**
     * Stores the reply text under the active conversation, with the attachment type, path and
     * position appContext currently holds. When the current layout has no reply box, the lookup
     * returns null and nothing is stored.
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
     * Fills the reply box from the first stored draft of the active conversation and hands its
     * attachment and position to appContext.processDraft. The attachment path is passed only when
     * a type is stored. Without a draft, the box stays as prepareListActivity created it.
     */
    public void getDraft()
    {
    	msg = (EditText) findViewById(R.id.main_message);
    	Cursor cursorDraftMessages = appContext.dbAdapter.fetchPostDraftMessages(activeConversationId);
		startManagingCursor(cursorDraftMessages); // the activity will close the cursor (when destroyed) 
		if (cursorDraftMessages.getCount()!=0)
		{
			// assume 1 draft
			cursorDraftMessages.moveToPosition(0);
			String content = cursorDraftMessages.getString(cursorDraftMessages.getColumnIndexOrThrow("content"));
			String attachmentType = cursorDraftMessages.getString(cursorDraftMessages.getColumnIndexOrThrow("attachmentType"));
			String attachmentPath = cursorDraftMessages.getString(cursorDraftMessages.getColumnIndexOrThrow("attachmentPath"));
			String attachedPosition = cursorDraftMessages.getString(cursorDraftMessages.getColumnIndexOrThrow("position"));
			msg.setText(content);
			String draftAttachmentType = null;
			String draftAttachmentPath = null;
			String draftPosition = null;
			if (attachmentType != null) { draftAttachmentType = attachmentType; draftAttachmentPath = attachmentPath; }
			if (attachedPosition != null) { draftPosition = attachedPosition; }
			appContext.processDraft(thisContext, "reply", draftAttachmentType, draftAttachmentPath, draftPosition);
		}
		cursorDraftMessages.close();
		stopManagingCursor(cursorDraftMessages);
    }
    
	/**
	 * Appends one row per queued message to list, after the nrOfMessages rows already there, and
	 * returns how many were added. range picks the query: "conversation" uses the active
	 * conversation, "inbox_newreceivers" the new-receiver query of the active inbox, and anything
	 * else all queued messages of the active inbox.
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
				// The column indexes are the same for each row, though they are looked up inside
				// the loop.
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
				// Removes each tag-like span from the first "<" through the first ">" after it,
				// repeating until none is left, so "a<b>c<i>d" becomes "acd" and "a>b<c" stays.
				while (content.indexOf("<")!=-1 && content.indexOf(">", content.indexOf("<"))!=-1)
					content = content.substring(0, content.indexOf("<")) + content.substring(content.indexOf(">", content.indexOf("<"))+1, content.length());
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
		
				// Recipient names skip the current user and unknown ids and are joined with ", ";
				// the row shows them after the localized "to" label.
				String[] pids = participantIds.split(",");
				int pPos;
				for (pPos = 0; pPos < pids.length; pPos++)
				{
					pids[pPos] = pids[pPos].trim();
					if (!pids[pPos].equals(bratazaPreferences.getString("userId", "")))
					{
						Cursor cursorUser = appContext.dbAdapter.fetchPostUsers(pids[pPos]);
						startManagingCursor(cursorUser); // the activity will close the cursor (when destroyed) 
						if (cursorUser.getCount()!=0)
						{
							cursorUser.moveToPosition(0);
							int cUserDisplayName = cursorUser.getColumnIndexOrThrow("userDisplayName");
							String participantDisplayName = cursorUser.getString(cUserDisplayName);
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
					// A queued image is read from its local path, rotated by its EXIF orientation,
					// scaled to the thumbnail bounds and kept in offlineImageMap under the path,
					// which also serves as its URL. When the file cannot be read as a bitmap, the
					// row shows no image.
					if (messageAttachmentType.equals("image"))
					{
						Uri messageAttachmentUri = Uri.parse("file://"+messageAttachmentPath);
						messageImage = appContext.getManageableBitmapFromUri(messageAttachmentUri);
						if (messageImage != null)
						{
							messageImageOrientation = appContext.getExifOrientation(messageAttachmentPath);
							messageImage = appContext.rotatedImage(messageImage, Integer.valueOf(messageImageOrientation));
							messageImage = appContext.getImageFixedSize(messageImage, appContext.pxFromDip(appContext.imageThumbHeightMaxDip), appContext.pxFromDip(appContext.imageThumbWidthMaxDip));
							messageImageOriginalUrl = messageAttachmentPath;
							messageImageUrl = messageAttachmentPath;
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
							// The stream is opened only to test that the file still exists;
							// FileNotFoundException clears the URL so the row shows no video or
							// file icon.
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
							InputStream is = getContentResolver().openInputStream(attachedFileUri);
							if (BratazaApp.DEBUG) Log.v(TAG, "is: "+is);
						}
						catch (FileNotFoundException e) { messageFileUrl = null; }
					}
				}
				// A position and the QR fields are copied only when stored, and the QR fields are
				// taken together whenever a QR URL exists.
				if (messageAttachedPosition != null) { messagePosition = messageAttachedPosition; }
				if (messageAttachedQRUrl != null) { messageQRUrl = messageAttachedQRUrl;
				messageQRResponseType = messageAttachedQRResponseType;
				messageQRKeepOpen = messageAttachedQRKeepOpen;
				messageQRImmediateResponse = messageAttachedQRImmediateResponse;
				messageQRSendAsMessage = messageAttachedQRSendAsMessage;
				}
				// One entry per row keeps messageImageUrls aligned with list. The row's position
				// is nrOfMessages + pos, the key addMessageImage stores the bitmap under.
				messageImageUrls.add(messageImageUrl);
				if (messageImageUrl != null)
				{
					nrOfMessageImages++;
					addMessageImage(messageImage, nrOfMessages+pos);
				}
	
				HashMap<String,String> temp = new HashMap<String,String>();
				temp.put("messageId", messageId);
				// Queued messages come from the current user, so author and participant are both
				// that user's id.
				temp.put("authorId", bratazaPreferences.getString("userId", ""));
				temp.put("authorName", authorName);
				temp.put("participantId", bratazaPreferences.getString("userId", ""));
				temp.put("messageRecipientIds", participantIds);
				temp.put("messageRecipientNames", String.format(getResources().getString(R.string.to))+": "+messageRecipientNames);
				temp.put("content", content);
				// A fixed "not sent yet" text; MessagesAdapter replaces it with sending or failed
				// from the database when the row is bound.
				temp.put("timeStamp", String.format(getResources().getString(R.string.not_sent_yet)));
				temp.put("messageType", messageType);
				temp.put("messageImageUrl", messageImageUrl);
				temp.put("messageImageOriginalUrl", messageImageOriginalUrl);
				temp.put("messageImageOrientation", messageImageOrientation);
				temp.put("messageVideoUrl", messageVideoUrl);
				temp.put("messageFileUrl", messageFileUrl);
				temp.put("messagePosition", messagePosition);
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
		
		int nrOfOfflineMessages = cursorOfflineMessages.getCount();

		cursorOfflineMessages.close();
		stopManagingCursor(cursorOfflineMessages);
		return nrOfOfflineMessages;
	}

	/**
	 * Sends at most one queued message per call: the first one of the active inbox. A message
	 * marked as processing for more than 600 s is reset and can then go out in the same call. One
	 * still processing within that time holds back the whole queue. Before sending, the row is
	 * marked processing with a start time, and its failed flag is cleared.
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
		Cursor cursorOfflineMessages = appContext.dbAdapter.fetchPostsOfflineMessagesByInboxId(activeInboxId);
		startManagingCursor(cursorOfflineMessages); // the activity will close the cursor (when destroyed) 
		if (cursorOfflineMessages.getCount()!=0)
		{
			cursorOfflineMessages.moveToPosition(0);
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
			// ">" after it, until none remain, so the text sent matches the text shown.
			while (content.indexOf("<")!=-1 && content.indexOf(">", content.indexOf("<"))!=-1)
				content = content.substring(0, content.indexOf("<")) + content.substring(content.indexOf(">", content.indexOf("<"))+1, content.length());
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
			// The start time must be present and non-empty; an unparsable time leaves the message
			// marked as processing.
			if (messageStartSendTime != null && messageIsProcessing == 1 && !messageStartSendTime.equals(""))
			{
				try
				{
					Date startSendTimeDate = dateFormat.parse(messageStartSendTime);
					long diffInMs = (nowTimeDate.getTime() - startSendTimeDate.getTime());
					long diffS = TimeUnit.MILLISECONDS.toSeconds(diffInMs);
					// For example, a start time 11 minutes back gives 660 s, which exceeds 600, so
					// the flags are reset and the message is sent below.
					if (diffS > 600) // not sent for > 600 s
					{
						if (BratazaApp.DEBUG) Log.v(TAG, "offline message with isProcessing 1 has timed out, set isProcessing 0");
						appContext.dbAdapter.updatePostOfflineMessagesIsProcessing(Integer.valueOf(messageId), 0);
						appContext.dbAdapter.updatePostOfflineMessagesRemoveStartSendTime(Integer.valueOf(messageId));
						messageIsProcessing = 0;
					}
				} catch (ParseException e) { if (BratazaApp.DEBUG) Log.v(TAG, "trySendingOfflineMessages, ParseException: "+e); }
			}
			if (messageIsProcessing == 0)
			{
				if (BratazaApp.DEBUG) Log.v(TAG, "offline message with isProcessing 0 at the top of the queue, try sending");
				// Marked before sending so that another call before the send completes sees it as
				// processing and does not send it twice.
				appContext.dbAdapter.updatePostOfflineMessagesIsProcessing(Integer.valueOf(messageId), 1);
				appContext.dbAdapter.updatePostOfflineMessagesSetStartSendTime(Integer.valueOf(messageId));
				appContext.dbAdapter.updatePostOfflineMessagesFailed(Integer.valueOf(messageId), 0);
	    		// At level 2 the rows are rebound, so the message shows as sending.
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

	public void processJobs()
	{
		// Starts JobService; finishListActivity calls this on each connected draw of level 1 or 2.
		if (BratazaApp.DEBUG) Log.v(TAG, "processJobs");
        Intent i = new Intent();
		i.setClass(thisContext, JobService.class);
		startService(i);
	}
    
    // callType 1 = getOlderPosts
    private void sendDataRequest(int level, int callType)
    {
		// callType becomes the getData mode. Mode 0 is a first load, whose failure shows the error
		// row; mode 1 is a refresh or older posts, whose failure only hides the spinner and keeps
		// the list. With an expired token a new login starts and no request is sent.
		if (BratazaApp.authenticationTokenController().tokenHasExpired()) { appContext.reLogin(thisContext); }
		else { new getData().execute(level, callType); }
    }
	
	/**
	 * Each tap asks for 10 more items, for example 10, then 20, then 30. The conversation request
	 * uses its own fixed size, so at level 1 the larger value matters only once a conversation
	 * opens. Offline the tap shows an error dialog.
	 */
	public void getOlderPosts(View v)
	{
		if (BratazaApp.DEBUG) Log.v(TAG, "getOlderPosts");
		if (appContext.isConnected())
		{
			activePageSize = activePageSize + 10;
			sendDataRequest(level,1);
		}
		else { appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_no_internet))); }
	}

	/**
	 * On the error row, each level retries with refreshPage(true). Otherwise, level 0 opens the
	 * tapped inbox and stores it as the default, level 1 opens the tapped conversation, and level
	 * 2 ignores taps on rows.
	 */
	protected void onListItemClick(ListView l, View view, int position, long id) {
		super.onListItemClick(l, view, position, id);
			
		if (level == 0) {
			if (getListAdapter().equals(failedAdapter)) {
				refreshPage(true);
			}
			else {
				TextView inbox_id_text = (TextView) view.findViewById(R.id.inbox_id_text);

				// The id is read back from the row's hidden TextView that prepareListActivity
				// bound.
				activeInboxId = inbox_id_text.getText().toString();
				if (BratazaApp.DEBUG) Log.v(TAG, "activeInboxId: " + activeInboxId);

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

				activeConversationId = conversation_id_text.getText().toString();
				if (BratazaApp.DEBUG) Log.v(TAG, "activeConversationId: " + activeConversationId);
				getAndDisplayData(2, "stored", true);
			}
		} else if (level == 2) {
			if (getListAdapter().equals(failedAdapter)) {
				refreshPage(true);
			}
		}
	}
		
	/**
	 * Only level 2 reacts. A long press on a child TextView is moved to its parent row; the exact
	 * class name is compared, so a TextView subclass does not match. The row's hidden values are
	 * copied into the selectedMessage fields. It returns true at each level, so the long press is
	 * always consumed.
	 */
	protected boolean onLongListItemClick(View view, int position, long id) {
    	if (level == 2) {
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

			// The message action dialog relies on all selectedMessage fields having just been set
			// above.
			showDialog(DIALOG_MESSAGE_LONGCLICK_LIST);

		}
        return true;

	}

    /**
     * Back at level 2 saves the draft, clears the reply's attachment and position, resets the page
     * size and returns to the conversation list; on the error row only the last two steps happen.
     * Other keys and levels get the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean returnBoolean;
    	
        if ((keyCode == KeyEvent.KEYCODE_BACK) && level == 2)  {
        	
    		// Saving comes first, so the stored draft still holds the attachment that is cleared
    		// right after.
    		if (getListAdapter() != null && !getListAdapter().equals(failedAdapter)) {
    			saveDraft();
    			appContext.clearAttachedFile(thisContext, "reply");
    			appContext.clearAttachedPosition(thisContext, "reply");
    		}
    		// The page size goes back to the default so the next conversation opens with the first
    		// page only, however far this one was scrolled.
    		activePageSize = DEFAULT_PAGE_SIZE;
        	
			getAndDisplayData(1, "stored", true);
        	
            returnBoolean = true;
        } else {
        	returnBoolean = super.onKeyDown(keyCode, event);
        }

        return returnBoolean;
    }
	
	/**
	 * The on-screen back button. From level 2 it saves the draft as onKeyDown does and shows the
	 * conversations; from level 1 it shows the inboxes; at level 0 it does nothing.
	 */
	public void backClick(View v) {

		if (level == 2) {
			
			appContext.hideKeyboard(thisContext);
			
			// Unlike onKeyDown, the page size is reset only when an adapter exists.
			if (getListAdapter() != null) {
				if (!getListAdapter().equals(failedAdapter)) {
					saveDraft();
					appContext.clearAttachedFile(thisContext, "reply");
					appContext.clearAttachedPosition(thisContext, "reply");
				}
				
				activePageSize = DEFAULT_PAGE_SIZE;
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
  	// The three menu entries refresh with a forced request, show the outbox, or go to the login
  	// screen; other items get the default handling.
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
  
	/**
	 * Brings the page up to date from the drawn level, not loadLevel. The outbox is rebuilt from
	 * the queue. Offline, the level is redrawn from the database. Connected with no adapter or the
	 * error row, a mode 0 request follows. Otherwise the level is redrawn as "net", then a mode 1
	 * request is sent when forceGetData is set, or else only the what-is-new request.
	 */
	public void refreshPage(boolean forceGetData) {
		if (BratazaApp.DEBUG) Log.v(TAG, "refreshPage(" + forceGetData + "), level: " + level);
        
		if (phase.equals("outbox")) {
			getAndDisplayOutbox();
		} else {
			if (appContext.isConnected()) {
				if (getListAdapter() != null) {
					if (getListAdapter().equals(failedAdapter)) {
						sendDataRequest(level, 0);
					} else {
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
				getAndDisplayData(level, "stored", false);
			}
		}
		
	}

	/**
	 * Clears this activity from the back stack by finishing it after starting the login screen.
	 */
	public void gotoLogin() {
		Intent i = new Intent();
		i.setClass(thisContext, LoginActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
		finish();
	}

	/**
	 * Passes the level and the inbox under the same keys onCreate reads from its extras.
	 */
	public void gotoSettings() {
		Intent i = new Intent();
		i.setClass(thisContext, Settings.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.putExtra("level", level);
		i.putExtra("inboxId", activeInboxId);
		startActivityForResult(i, SETTINGS_REQUEST);
	}

	/**
	 * A new message needs an active inbox, so at level 0 only an error dialog appears.
	 */
	public void gotoNewMessage() {
		if (level == 0) {
			appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_newmessage_before_inbox)));
		} else {
			Intent i = new Intent();
			i.setClass(thisContext, NewMessage.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(i, NEWMESSAGE_REQUEST);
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

	/**
	 * Same rule as gotoNewMessage: the outbox belongs to the active inbox.
	 */
	public void gotoOutbox() {
		if (level == 0) {
			appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_outbox_before_inbox)));
		} else {
			getAndDisplayOutbox();
		}
	}

	/**
	 * Needs a connection, otherwise an error dialog appears. With startScanOnReturn the viewer is
	 * started for a result, so its return restarts the scanner in onActivityResult; without it,
	 * the return is not reported.
	 */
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
			// by its request code.
			if (startScanOnReturn) {
				startActivityForResult(i, SHOW_SCANRESULT_REQUEST);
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

	/**
	 * The URL goes to whatever app handles ACTION_VIEW for it; startActivity throws
	 * ActivityNotFoundException when none does.
	 */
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

	/**
	 * Unlike the other viewers, this has no connection check. The conversation, inbox and
	 * participants go along, and a RESULT_OK return redraws the list with a toast.
	 */
	public void gotoViewForm(String formId) {
		Intent i = new Intent();
		i.setClass(thisContext, ViewForm.class);
		i.putExtra("formId", formId);
		i.putExtra("activeConversationId", activeConversationId);
		i.putExtra("activeInboxId", activeInboxId);
		i.putExtra("activeParticipantIds", activeParticipantIds);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(i, VIEWFORM_REQUEST);
	}

	/**
	 * The "urlrequest" mode needs a connection and shows an error dialog without one; "textinput"
	 * starts at once; any other value starts nothing.
	 */
	public void gotoScanBarcode() {
		if (qrMode.equals("urlrequest")) {
			// Scanned URLs are requested from the net, so a connection is required
			if (appContext.isConnected()) {
				new initiateBarcodeScanner(this).execute(new Void[]{null, null, null});
			} else {
				appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_no_internet)));
			}
		} else if (qrMode.equals("textinput")) {
			new initiateBarcodeScanner(this).execute(new Void[]{null, null, null});
		}
	}

	/**
	 * Opens a new message prefilled with the selected message's text and attachments; the values
	 * come from row TextViews, so absent ones are "".
	 */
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
		startActivityForResult(i, NEWMESSAGE_REQUEST);
	}

	/**
	 * A queued message is only deleted locally. A sent message needs a connection. One with a
	 * thumbnail first loses its cached image; if that fails, an error dialog ends the attempt,
	 * else its row is deleted, the page redrawn and the server asked to hide it. One without a
	 * thumbnail is only hidden on the server, and postDataDeleteMessage redraws after success.
	 */
	public void deleteMessage() {
		if (selectedMessageType.equals("offline")) {
			// Not yet sent: only the local copy exists
			if (BratazaApp.DEBUG) Log.v(TAG, "deletePostOfflineMessages(" + selectedMessageId + ")");
			appContext.dbAdapter.deletePostOfflineMessages(selectedMessageId);
			// refreshPage redraws the outbox or the conversation without the removed row.
			refreshPage(false);
		} else if (appContext.isConnected()) {
			if (selectedMessageImageUrl != null && !selectedMessageImageUrl.equals("")) {
				if (appContext.deleteImageLocally(selectedMessageImageUrl)) {
					appContext.dbAdapter.deletePostMessages(selectedMessageId);
					refreshPage(false);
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

		// Blank text is stored as null, so the conversation falls back to its participant names;
		// the current level is then redrawn from the database.
		if (customName.trim().equals(""))
			customName = null;
			
		appContext.dbAdapter.updatePostConversationsCustomName(activeConversationId, customName);
		getAndDisplayData(level, "stored", false);
	}
	
	public void selectAttachmentClick(View v) {
		// Exceptions while building the dialog are logged, and no dialog is shown then.
		try {
			Dialog attachmentTypeSelectionDialog = createAttachmentTypeSelectionDialog(getResources(), this);
			attachmentTypeSelectionDialog.show();
		} catch (Exception e) {
			Log.e(TAG, "Failed to create attachementTypeSelectionDialog " + e);
			e.printStackTrace();
		}
	}
	
	public void selectAttachedImage() {
		// The draft is stored before leaving, so the reply text survives the trip to another
		// activity.
		saveDraft();
		PickImageUtility.startActivityToPickImageForResult(PICK_IMAGE_REQUEST, this);
	}

	/**
	 * Mirrors the video and file results. On RESULT_OK the previous file is cleared, the image
	 * from the intent is attached at level 2 and the draft saved. blockRefresh is set for each
	 * result.
	 */
	private void onPickImageResult(int resultCode, Intent intent) {
    	if (resultCode == RESULT_CANCELED) {
    		if (BratazaApp.DEBUG) Log.v(TAG, "PICK_IMAGE_REQUEST, RESULT_CANCELED");
    	} else if (resultCode == RESULT_OK) {
    		if (BratazaApp.DEBUG) Log.v(TAG, "PICK_IMAGE_REQUEST, RESULT_OK");

    		appContext.clearAttachedFile(this, "reply");
    			
    		if (level == 2) {	
    			appContext.getSelectedFile(this, intent, "image", "reply");
    				
        		saveDraft();
    		}
    	}
    	blockRefresh = true;
	}
	    
	/**
	 * The photo goes to a new file under the DCIM/Camera folder of external storage, named after
	 * the current time in milliseconds; for example 12345 gives "12345.jpg". The URI is kept in
	 * cameraOutputFileUri and passed as the "output" extra, which tells the camera where to write.
	 */
	public void selectAttachedImageCamera() {
		saveDraft();
		
		String pictureFolderDirectoryPath = android.os.Environment.getExternalStorageDirectory().toString();

		String pictureFolderPath = pictureFolderDirectoryPath + "/DCIM/Camera/";

		String newFileName = Long.toString(System.currentTimeMillis()) + ".jpg";

		File newFile = new File(pictureFolderPath, newFileName);
		cameraOutputFileUri = Uri.fromFile(newFile);
		if (BratazaApp.DEBUG)Log.v(TAG, "cameraOutputFileUri: " + cameraOutputFileUri);
		
		Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
		i.putExtra("output", cameraOutputFileUri);

		startActivityForResult(i, PICK_IMAGE_CAMERA_REQUEST);
	}
	      
	        public void selectAttachedVideo() {
	        	saveDraft();
                // Opens a picker for video items.
                Intent i = new Intent(Intent.ACTION_PICK);
                i.setType("video/*");
                startActivityForResult(i, PICK_VIDEO_REQUEST);
	        }

	        public void selectAttachedFile() {
	        	saveDraft();

	            // Opens the system chooser for any content type.
	            Intent chooseFile = new Intent(Intent.ACTION_GET_CONTENT);    

	            chooseFile.setType("*/*");
	            Intent i = Intent.createChooser(chooseFile, "Choose a file");
	            startActivityForResult(i, PICK_FILE_REQUEST);
	        }
	        
	        public void selectAttachedPosition() {
	        	saveDraft();
	        	
			    // Opens the map in select mode; its lat and lon extras come back under
			    // PICK_POSITION_REQUEST.
			    Intent i = new Intent();
	            i.setClass(thisContext, ViewMap.class);
	            i.putExtra("mode", "select");
			    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	            startActivityForResult(i, PICK_POSITION_REQUEST);
	        }
	
	/**
	 * Queues the reply rather than sending it. The draft is deleted, the text is stored as an
	 * offline message with the attachment and position, both are cleared, and the redraw shows the
	 * queued row. That redraw runs finishListActivity, which, when connected, hands the queue's
	 * first message to trySendingOfflineMessages. Empty text is refused even with an attachment.
	 */
	public void replyClick(View v){
		if (BratazaApp.DEBUG) Log.v(TAG, "replyClick");

		msg = (EditText) findViewById(R.id.main_message);

		appContext.hideKeyboard(thisContext);

		if (msg.getText().toString().equals("")) {
			appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_message_empty)));
		} else {
			
			appContext.dbAdapter.deletePostsDraftMessagesByConversationId(activeConversationId);
			
			String attachmentType = null;
			String attachmentPath = null;
			// Only the types "image", "video" and "file" are passed on; any other stored type is
			// queued without an attachment.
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
			appContext.saveOfflineMessage(thisContext, null, activeConversationId, activeInboxId, activeParticipantIds, content, attachmentType, attachmentPath, null, null, null, appContext.attachedPosition, null, null, null, null, null);
			appContext.clearAttachedFile(thisContext, "reply");
			appContext.clearAttachedPosition(thisContext, "reply");

			getAndDisplayData(level, "stored", false);
		}

	}

  /**
   * Loads at most one thumbnail per call: the first non-null URL at or after nrImage. Completion
   * in addMessageImage or addImagePlaceholder calls this again with the next position, walking the
   * list one image at a time. For example, [null, a, null, b] from 0 loads a, then from 2 loads b.
   */
  public void getMessageImages(int nrImage) {
    for (int i = nrImage; i < messageImageUrls.size(); i++) {
      if (messageImageUrls.get(i) == null)
        continue;

      // First see if the image is not yet in the shown in list
      if (messageImageMap.get("messageImage" + i) == null) {
        getImage(Integer.toString(i), messageImageUrls.get(i), "messageImage");

        // A failed or async lookup leaves the key unset, so fall back to the offline bitmap, which
        // is keyed by the image's URL. Without one the entry is stored as null, which still counts
        // toward messageImageMap.size().
        if (messageImageMap.get("messageImage" + i) == null)
          messageImageMap.put("messageImage" + i, offlineImageMap.get(messageImageUrls.get(i)));
      } // No more images to retrieve in this phase, download in next phase
      // The loop stops here at the first non-null entry, whether or not its image was already
      // present.
      break;
    }
  }

  public void getInboxLogos(int nrLogo) {
    // The same one-at-a-time walk for inbox logos, continued by addInboxLogo or
    // addImagePlaceholder.
    for (int i = nrLogo; i < inboxLogoUrls.size(); i++) {
      if (inboxLogoUrls.get(i) == null)
        continue;

      // Set the inboxLogo as inbox logo
      getImage(Integer.toString(i), inboxLogoUrls.get(i), "inboxLogo");
      break;
    } // No more images to retrieve in this phase, download in next phase
  }

  /**
   * Turns the image URL into a cache path, loads from there, and otherwise downloads or uses a
   * placeholder. A usable URL has a "." after its last "/": "x/a/pic.JPG" gives name "pic" and
   * extension "jpg", while "x/a.b/pic" gets a placeholder. The cache file is <external
   * storage>/<appDirectory>/<URL-encoded name>.<ext>, so URLs ending in the same file name share
   * one file.
   */
  public void getImage(String positionStr, String imageUrl, String imageType) {
    if (imageUrl.length() == 0 || imageUrl.lastIndexOf(".") == -1
        || imageUrl.lastIndexOf("/") == -1
        || imageUrl.lastIndexOf("/") > imageUrl.lastIndexOf(".")) {
      addImagePlaceholder(Integer.valueOf(positionStr), imageType);
      return;
    }

    String imageFileName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1, imageUrl
        .lastIndexOf("."));
    String imageFileExt = imageUrl.substring(imageUrl.lastIndexOf(".") + 1, imageUrl
        .length()).toLowerCase(Locale.US);

    String urlEncodedImageFileName = null;
    try {
      // URLEncoder writes a space as "+"; for example "my pic" becomes "my+pic".
      urlEncodedImageFileName = URLEncoder.encode(imageFileName, "utf-8");
    } catch (UnsupportedEncodingException e) {
      if (BratazaApp.DEBUG)
        Log.v(TAG, "getImage, UnsupportedEncodingException: " + e);
    }
    String extStorageDirectory = Environment.getExternalStorageDirectory()
    .toString();
    String imageFilePath = extStorageDirectory + "/" + appContext.appDirectory + "/"
        + urlEncodedImageFileName + "." + imageFileExt;
    Uri imageUri = Uri.parse("file://" + imageFilePath);

    if (imageType.equals("messageImage")) {

      // First check for the local file
      Bitmap messageImage = appContext.getManageableBitmapFromUri(imageUri);
      // A cached thumbnail is scaled to the thumbnail bounds and added at once.
      if (messageImage != null) {
        messageImage = appContext.getImageFixedSize(messageImage, appContext
            .pxFromDip(appContext.imageThumbHeightMaxDip),
            appContext.pxFromDip(appContext.imageThumbWidthMaxDip));
        addMessageImage(messageImage, Integer.valueOf(positionStr));
      } else {
        // If not in the cache and connected, get it to the cache (download)
        if (!appContext.isConnected() || (!phase.equals("net") && updateNet)) {
          // Downloads happen only when connected and not during a "stored" load that a refresh
          // will follow; that first pass gets placeholders, and the later "net" redraw downloads.
          addImagePlaceholder(Integer.valueOf(positionStr), imageType);
        } else {
          new getDataImage(this).execute(
              new String[] { positionStr, imageUrl, imageType });
        }
      }
    } else if (imageType.equals("inboxLogo")) {
      // First check for the local file
      Bitmap inboxLogoImage = appContext.getManageableBitmapFromUri(imageUri);
      // If not in the cache and connected, get it to the cache (download)
      if (inboxLogoImage != null) {
        inboxLogoImage = appContext.getImageFixedSize(inboxLogoImage, appContext
            .pxFromDip(appContext.inboxLogoHeightMaxDip),
            appContext.pxFromDip(appContext.inboxLogoWidthMaxDip));
        addInboxLogo(inboxLogoImage, Integer.valueOf(positionStr));
      } else {
        // Logos are downloaded only in a "net" phase; other phases use the placeholder.
        if (!appContext.isConnected() || !phase.equals("net")) {
          addImagePlaceholder(Integer.valueOf(positionStr), imageType);
        } else {
          new getDataImage(this).execute(
              new String[] { positionStr, imageUrl, imageType });
        }
      }
    }
  }

  /**
   * Stores the bitmap under the row position. While fewer images than nrOfMessageImages are
   * present, the next image starts and the rows rebind, but only if level 2 is still wanted and in
   * front; otherwise the chain stops without finishing. Reaching the count runs
   * finishImageLoading; for example, with 3 images, the first two continue and the third finishes.
   */
  public void addMessageImage(Bitmap image, int position) {
    messageImageMap.put("messageImage" + position, image);
    if (messageImageMap.size() < nrOfMessageImages) {
      if (loadLevel == 2 && !isPaused) {
          getMessageImages(position + 1);
      messagesAdapter.notifyDataSetChanged();
      }
    } else {
      finishImageLoading("messageImage");
    }
  }

  /**
   * The logo counterpart, continuing only while level 0 is wanted and in front.
   */
  public void addInboxLogo(Bitmap image, int position) {
    inboxLogoMap.put("inboxLogo" + position, image);
    if (inboxLogoMap.size() < nrOfInboxLogos) {
      if (loadLevel == 0 && !isPaused) {
      getInboxLogos(position + 1);
      inboxesAdapter.notifyDataSetChanged();
      }
    } else {
      finishImageLoading("inboxLogo");
    }
  }

  /**
   * Stores the placeholder, scaled to the same bounds as a real image, and continues or ends the
   * chain as addMessageImage does, but without the level and pause check. Nothing happens when the
   * adapter for the type does not exist yet.
   */
  public void addImagePlaceholder(int position, String imageType) {
    Bitmap placeHolderImage = BitmapFactory.decodeResource(getResources(),
        R.drawable.image_placeholder);
    if (imageType.equals("messageImage") && messagesAdapter != null) {
      placeHolderImage = appContext.getImageFixedSize(placeHolderImage, appContext
          .pxFromDip(appContext.imageThumbHeightMaxDip),
          appContext.pxFromDip(appContext.imageThumbWidthMaxDip));
      messageImageMap.put(imageType + position, placeHolderImage);
      if (messageImageMap.size() < nrOfMessageImages) {
        getMessageImages(position + 1);
        messagesAdapter.notifyDataSetChanged();
      } else {
        finishImageLoading("messageImage");
      }
    } else if (imageType.equals("inboxLogo") && inboxesAdapter != null) {
      placeHolderImage = appContext.getImageFixedSize(placeHolderImage, appContext
          .pxFromDip(appContext.inboxLogoHeightMaxDip),
          appContext.pxFromDip(appContext.inboxLogoWidthMaxDip));
      inboxLogoMap.put(imageType + position, placeHolderImage);
      if (inboxLogoMap.size() < nrOfInboxLogos) {
        getInboxLogos(position + 1);
        inboxesAdapter.notifyDataSetChanged();
      } else {
        finishImageLoading("inboxLogo");
      }
    }
  }

  /**
   * Rebinds the rows, scrolls the messages to the last row, and hides the spinner.
   */
  public void finishImageLoading(String imageType) {
    if (imageType.equals("messageImage") && messagesAdapter != null) {
      messagesAdapter.notifyDataSetChanged();
      setSelection(lastItemNr);
    } else if (imageType.equals("inboxLogo") && inboxesAdapter != null) {
      inboxesAdapter.notifyDataSetChanged();
    }
    ImageView spinner = ((ImageView) findViewById(R.id.main_spinner));
    spinner.setVisibility(View.INVISIBLE);
  }

  /**
   * Asks before removing the attached file; on yes the file is cleared and the draft stored again,
   * so it no longer carries the file.
   */
  public void fileImageviewClick(View v) {
    DialogInterface.OnClickListener attachedImageClickListener =
      new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which){
          case DialogInterface.BUTTON_POSITIVE:
              appContext.clearAttachedFile(thisContext, "reply");
              saveDraft();
              break;
          case DialogInterface.BUTTON_NEGATIVE:
              break;
        }
      }
      };

      AlertDialog.Builder builder =
        new AlertDialog.Builder(thisContext);
      builder.setMessage(R.string.removeattachedfile_confirm)
      .setPositiveButton(getString(R.string.yes), attachedImageClickListener)
      .setNegativeButton(getString(R.string.no), attachedImageClickListener).show();


  }

  /**
   * Asks before removing the attached position; on yes only the position is cleared, and the
   * stored draft is left as it was.
   */
  public void positionImageviewClick(View v) {

    DialogInterface.OnClickListener attachedImageClickListener =
      new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which){
          case DialogInterface.BUTTON_POSITIVE:
            appContext.clearAttachedPosition(thisContext, "reply");
            break;
          case DialogInterface.BUTTON_NEGATIVE:
            break;
        }
      }
      };

      AlertDialog.Builder builder =
        new AlertDialog.Builder(thisContext);
      builder.setMessage(R.string.removeattachedposition_confirm)
      .setPositiveButton(getString(R.string.yes), attachedImageClickListener)
      .setNegativeButton(getString(R.string.no), attachedImageClickListener).show();


  }

  /**
   * The index of each option is the case number handled below, so adding or moving one means
   * changing both. Case 4 switches the scanner to text input, which appends the scan to the reply.
   */
  private Dialog createAttachmentTypeSelectionDialog(Resources res,
                                                     Context context) {
      CharSequence[] attachmentTypeOptions = {
          String.format(res.getString(R.string.image)),
          String.format(res.getString(R.string.video)),
          String.format(res.getString(R.string.other)),
          String.format(res.getString(R.string.position)),
          String.format(res.getString(R.string.scan_qr_code)) };

      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder
          .setTitle(
              String.format(res.getString(R.string.attachmenttype_prompt)))
          .setItems(attachmentTypeOptions,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  try {
                    switch (which) {
                      case 0:
                          Dialog imageSourceSelectionDialog =
                              createImageSourceSelectionDialog(
                                  getResources(), Main.this);
                          imageSourceSelectionDialog.show();
                          break;
                      case 1:
                          selectAttachedVideo();
                          break;
                      case 2:
                          selectAttachedFile();
                          break;
                      case 3:
                          selectAttachedPosition();
                          break;
                      case 4:
                          qrMode = "textinput";
                          gotoScanBarcode();
                          break;
                      default:
                          Log.e(
                              TAG,
                              String.format(
                                  "Unexpected selection %d in AttachmentTypeSelectionDialog",
                                  which));
                    }
                  } catch (Exception e) {
                    Log
                        .e(
                            TAG,
                            "Unexpected exception in attachmentTypeSelectionDialog onClick "
                                + e);
                    e.printStackTrace();
                  }
                }
              });

      return builder.create();
  }

  /**
   * Index 0 picks from the gallery and index 1 takes a photo with the camera.
   */
  private Dialog createImageSourceSelectionDialog(Resources res,
                                                  Context context) {
      CharSequence[] imageSourceOptions = {
          String.format(res.getString(R.string.pickfromgallery)),
          String.format(res.getString(R.string.takephoto)) };

      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder
          .setTitle(
              String.format(getResources().getString(R.string.attachimage_prompt)))
          .setItems(imageSourceOptions,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  try {
                    if (which == 0) {
                        selectAttachedImage();
                    } else if (which == 1) {
                        selectAttachedImageCamera();
                    }
                  } catch (Exception e) {
                    Log
                        .e(
                            TAG,
                            "Unexpected exception in ImageSourceSelectionDialog onClick "
                                + e);
                    e.printStackTrace();
                  }
                }
              });

      return builder.create();
  }

  // Adapter specifically for subclassing in order to access inbox_logoimage
  public class InboxesAdapter extends SimpleAdapter {
    public InboxesAdapter(Context context,
        List<HashMap<String, String>> data, int resource,
        String[] from, int[] to) {
        super(context, data, resource, from, to);
    }

    /**
     * Hides the description area when its text is empty, and the unread badge when its text is
     * "0". The logo comes from inboxLogoMap by row position. Both branches set the same fixed size
     * and scale type, and the empty branch clears the bitmap, since a recycled row view may still
     * show another inbox's logo.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      // Retrieve the default view from the schema
        View v = super.getView(position, convertView, parent);

        RelativeLayout inbox_description_text_layout = (RelativeLayout)v
            .findViewById(R.id.inbox_description_text_layout);
        TextView inbox_description_text = (TextView) v
            .findViewById(R.id.inbox_description_text);
        RelativeLayout inbox_unreaditems_text_layout = (RelativeLayout)v
            .findViewById(R.id.inbox_unreaditems_text_layout);
        TextView inbox_unreaditems_text = (TextView) v
            .findViewById(R.id.inbox_unreaditems_text);

        String description = inbox_description_text.getText().toString();
        String unreaditems = inbox_unreaditems_text.getText().toString();
        if (!description.equals("")) {
          inbox_description_text_layout.setVisibility(View.VISIBLE);
        } else {
          inbox_description_text_layout.setVisibility(View.GONE);
        }
        if (!unreaditems.equals("0")) {
          inbox_unreaditems_text_layout.setVisibility(View.VISIBLE);
        } else {
          inbox_unreaditems_text_layout.setVisibility(View.GONE);
        }

        ImageView inbox_logoimage = (ImageView) v
            .findViewById(R.id.inbox_icon);
        RelativeLayout inbox_logoimage_layout = (RelativeLayout) v
        .findViewById(R.id.inbox_icon_layout);

        Bitmap inbox_logoimageBitmap = inboxLogoMap.get("inboxLogo"
            + position);
        if (inbox_logoimageBitmap != null) {
          inbox_logoimage.setLayoutParams(new RelativeLayout.LayoutParams(appContext
              .pxFromDip(appContext.inboxLogoWidthMaxDip), appContext
              .pxFromDip(appContext.inboxLogoHeightMaxDip)));
          inbox_logoimage.setScaleType(ImageView.ScaleType.FIT_CENTER);
          inbox_logoimage.setImageBitmap(inbox_logoimageBitmap);
          inbox_logoimage_layout.setPadding(appContext.pxFromDip(5), appContext
              .pxFromDip(5), appContext.pxFromDip(5), appContext
              .pxFromDip(5));
        } else {
          inbox_logoimage.setLayoutParams(new RelativeLayout.LayoutParams(appContext
              .pxFromDip(appContext.inboxLogoWidthMaxDip), appContext
              .pxFromDip(appContext.inboxLogoHeightMaxDip)));
          inbox_logoimage.setScaleType(ImageView.ScaleType.FIT_CENTER);
          inbox_logoimage.setImageBitmap(null);
        }
        return (v);
    }
  }

  public class ConversationsAdapter extends SimpleAdapter {
    public ConversationsAdapter(Context context,
                                List<HashMap<String, String>> data,
                                int resource,
                                String[] from, int[] to) {
        super(context, data, resource, from, to);
    }

    /**
     * Shows a filled bullet only when the row's isRead text is exactly "false"; any other value,
     * including "", hides it. When connected it also hides the older-posts bar and zeroes the list
     * margin, so the conversation list does not offer older posts then.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Retrieve the default view from the schema
        View v = super.getView(position, convertView, parent);

        LinearLayout conversation_unread_bullet =
          (LinearLayout) v.findViewById(R.id.conversation_unread_bullet);
        TextView conversation_isread_text =
          (TextView) v.findViewById(R.id.conversation_isread_text);

        String isread_text = conversation_isread_text.getText().toString();
        Log.d("Read", "isread_text " + isread_text);
        if (isread_text.equals("false")) {
          conversation_unread_bullet
            .setBackgroundResource(R.drawable.unread_bullet_filled);
          conversation_unread_bullet
            .setVisibility(View.VISIBLE);
        } else {
          conversation_unread_bullet
            .setBackgroundResource(R.drawable.unread_bullet);
          conversation_unread_bullet
            .setVisibility(View.INVISIBLE);
        }

        if (appContext.isConnected()) {
      LinearLayout main_getolderposts_layout =
          (LinearLayout) findViewById(R.id.main_getolderposts_layout);
      LinearLayout main_list_layout =
        (LinearLayout) findViewById(R.id.main_list_layout);
      LinearLayout.LayoutParams main_list_lp =
          new LinearLayout.LayoutParams(main_list_layout.getLayoutParams());
      main_getolderposts_layout.setVisibility(View.GONE);
      main_list_lp.setMargins(0, 0, 0, 0);
      main_list_layout.setLayoutParams(main_list_lp);
    }

        return (v);
    }
  }

    public class MessagesAdapter extends SimpleAdapter {
    	public MessagesAdapter(Context context,
    			List<HashMap<String, String>> data, int resource, String[] from,
    			int[] to) {
    		super(context, data, resource, from, to);
    	}
        /**
         * Styles a message row from its hidden fields: recipients only in the outbox, a background
         * by type ("other", "self" or "offline"), and, for a queued row, a status read from the
         * database at bind time. It then shows at most one attachment icon, plus a position icon
         * and a form icon, and toggles the older-posts bar.
         */
        @Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		Log.d("Profiling", "MessagesAdapter getView");
    		
    		View row = super.getView(position, convertView, parent);
    		
    		LinearLayout message_layout = (LinearLayout)row.findViewById(R.id.message_layout);
    		TextView message_authorname_text = (TextView)row.findViewById(R.id.message_authorname_text);
    		TextView message_timestamp_text = (TextView)row.findViewById(R.id.message_timestamp_text);
    		LinearLayout message_recipientnames_layout = (LinearLayout)row.findViewById(R.id.message_recipientnames_layout);
    		TextView message_id_text = (TextView)row.findViewById(R.id.message_id_text);
    		TextView message_type_text = (TextView)row.findViewById(R.id.message_type_text);
    		TextView message_imageoriginalurl_text = (TextView)row.findViewById(R.id.message_imageoriginalurl_text);
    		TextView message_imageorientation_text = (TextView)row.findViewById(R.id.message_imageorientation_text);
    		TextView message_videourl_text = (TextView)row.findViewById(R.id.message_videourl_text);
    		TextView message_fileurl_text = (TextView)row.findViewById(R.id.message_fileurl_text);
    		TextView message_position_text = (TextView)row.findViewById(R.id.message_position_text);
    		TextView message_formid_text  = (TextView)row.findViewById(R.id.message_formid_text);
    		TextView message_formissubmitted_text = (TextView)row.findViewById(R.id.message_formissubmitted_text);
    		TextView message_formisanswered_text = (TextView)row.findViewById(R.id.message_formisanswered_text);
    		TextView message_formisfailedsubmit_text = (TextView)row.findViewById(R.id.message_formisfailedsubmit_text);
    		TextView message_offlineImageUrl_text = (TextView)row.findViewById(R.id.message_offlineimageurl_text);
    		
    		String messageType = message_type_text.getText().toString();
    		
    		String messageImageOriginalUrl = message_imageoriginalurl_text.getText().toString();
    		String messageImageOrientation = message_imageorientation_text.getText().toString();
    		String messageVideoUrl = message_videourl_text.getText().toString();
    		String messageFileUrl = message_fileurl_text.getText().toString();
    		String messagePosition = message_position_text.getText().toString();
    		String messageMessageId = message_id_text.getText().toString();
    		String messageFormId = message_formid_text.getText().toString();
    		// Boolean.valueOf is true only for "true", ignoring case, so "" from a missing value
    		// reads as false.
    		boolean messageFormIsSubmitted = Boolean.valueOf(message_formissubmitted_text.getText().toString());
    		boolean messageFormIsAnswered = Boolean.valueOf(message_formisanswered_text.getText().toString());
    		boolean messageFormIsFailedSubmit = Boolean.valueOf(message_formisfailedsubmit_text.getText().toString());
    		String offlineImageUrl = message_offlineImageUrl_text.getText().toString();

    		if (phase.equals("outbox")) {
    			message_recipientnames_layout.setVisibility(View.VISIBLE);
    		} else {
    			message_recipientnames_layout.setVisibility(View.GONE);
    		}
    		
    		if (messageType.equals("other")) {
        		message_layout.setBackgroundResource(R.drawable.background_beige);
    		} else if (messageType.equals("self")) {
    			message_authorname_text.setText(R.string.you);
				message_layout.setBackgroundResource(R.drawable.background_white);
    		} else if (messageType.equals("offline")) {
    			message_authorname_text.setText(R.string.you);
    			
    			String messageIsProcessing = null;
    			String messageFailed = null;
    			Cursor cursorOfflineMessages = appContext.dbAdapter.fetchPostOfflineMessages(messageMessageId);
    			startManagingCursor(cursorOfflineMessages);
    			if (cursorOfflineMessages.getCount() != 0) {
    				cursorOfflineMessages.moveToPosition(0);
    				messageIsProcessing = cursorOfflineMessages.getString(cursorOfflineMessages.getColumnIndexOrThrow("isProcessing"));
    				messageFailed = cursorOfflineMessages.getString(cursorOfflineMessages.getColumnIndexOrThrow("failed"));
    			}
    			cursorOfflineMessages.close();
				stopManagingCursor(cursorOfflineMessages);
				
				// Processing is checked before failure. A missing row or flag shows "not sent
				// yet", processing "1" shows sending, and otherwise failed "1" shows failed; for
				// example, processing "0" with failed "1" shows failed.
				if (messageIsProcessing == null || messageFailed == null) {
    				message_layout.setBackgroundResource(R.drawable.background_message_offline);
    				message_timestamp_text.setText(R.string.not_sent_yet);
				} else if (messageIsProcessing.equals("1")) {
    				message_layout.setBackgroundResource(R.drawable.background_message_offline);
    				message_timestamp_text.setText(R.string.sending);
				} else if (messageFailed.equals("1")) {
    				message_layout.setBackgroundResource(R.drawable.background_message_failed);
    				message_timestamp_text.setText(R.string.failed);
				} else {
    				message_layout.setBackgroundResource(R.drawable.background_message_offline);
    				message_timestamp_text.setText(R.string.not_sent_yet);
				}
    		}
    		
    		// Image / video / file
    		ImageView message_messageimage = (ImageView)row.findViewById(R.id.message_messageimage);
    		// The key uses the same row position as messageImageUrls; a queued message's bitmap is
    		// also found by its path in offlineImageMap.
    		Bitmap messageImage = messageImageMap.get("messageImage" + Integer.toString(position));
    		if (messageImage == null) {
    			messageImage = offlineImageMap.get(offlineImageUrl);
    		}
    		// Row views are recycled, so each listener is cleared first and set again only where
    		// it applies.
    		message_messageimage.setOnClickListener(null);
    		// The precedence is image, then video, then file, and a row shows only one of them.
    		if (messageImage != null) {
        		message_messageimage.setImageBitmap(messageImage);
            	message_messageimage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        		message_messageimage.setVisibility(View.VISIBLE);
        		if (!messageType.equals("offline")) {
        			message_messageimage.setTag(R.id.messageImageOriginalUrl, messageImageOriginalUrl);
        			message_messageimage.setTag(R.id.messageImageOrientation, messageImageOrientation);
        			message_messageimage.setOnClickListener(messageImageListener);
        		}
    		} else if (messageVideoUrl.length() > 0) {
        		message_messageimage.setImageDrawable(getResources().getDrawable(R.drawable.videofileicon));
        		message_messageimage.setVisibility(View.VISIBLE);
        		if (!messageType.equals("offline")) {
        			message_messageimage.setTag(R.id.messageVideoUrl, messageVideoUrl);
        			message_messageimage.setOnClickListener(messageVideoListener);
        		}
    		} else if (messageFileUrl.length() > 0) {
        		message_messageimage.setImageDrawable(getResources().getDrawable(R.drawable.fileicon));
        		message_messageimage.setVisibility(View.VISIBLE);
        		if (!messageType.equals("offline")) {
        			message_messageimage.setTag(R.id.messageFileUrl, messageFileUrl);
        			message_messageimage.setOnClickListener(messageFileListener);
        		}
    		} else {
    			message_messageimage.setImageDrawable(getResources().getDrawable(R.drawable.camera));
    			message_messageimage.setVisibility(View.GONE);
    		}
    		
    		// Position
    		ImageView message_positionimage = (ImageView)row.findViewById(R.id.message_positionimage);
    		message_positionimage.setOnClickListener(null);
    		if (!messagePosition.equals("")) {
    			message_positionimage.setImageDrawable(getResources().getDrawable(R.drawable.position_set));
    			message_positionimage.setVisibility(View.VISIBLE);
    			// A 5 dp left margin separates this icon from an attachment icon before it.
    			if (messageImage != null || messageVideoUrl.length() > 0 || messageFileUrl.length() > 0) {
        			LinearLayout.LayoutParams marginParams = new LinearLayout.LayoutParams(
        					LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
        	    	marginParams.leftMargin = appContext.pxFromDip(5);
        	    	message_positionimage.setLayoutParams(marginParams);
    			}
        		if (!messageType.equals("offline")) {
        			message_positionimage.setTag(R.id.messagePosition, messagePosition);
        			message_positionimage.setOnClickListener(messagePositionListener);
        		}
    		} else {
    			message_positionimage.setImageDrawable(getResources().getDrawable(R.drawable.position));
    			message_positionimage.setVisibility(View.GONE);
    		}
    		
    		// Form
    		ImageView message_formimage = (ImageView)row.findViewById(R.id.message_formimage);
    		message_formimage.setOnClickListener(null);
    		if (!messageFormId.equals("")) {
    			// Form icon precedence: submitted, then failed submit, then answered, then plain.
    			if (messageFormIsSubmitted) {
    				message_formimage.setImageDrawable(getResources().getDrawable(R.drawable.form_submitted));
    			} else if (messageFormIsFailedSubmit) {
    				message_formimage.setImageDrawable(getResources().getDrawable(R.drawable.form_failed));
    			} else if (messageFormIsAnswered) {
    				message_formimage.setImageDrawable(getResources().getDrawable(R.drawable.form_check));
    			} else {
    				message_formimage.setImageDrawable(getResources().getDrawable(R.drawable.form));
    			}
    			message_formimage.setVisibility(View.VISIBLE);
    			if (messageImage != null || messageVideoUrl.length() > 0 || messageFileUrl.length() > 0 || !messagePosition.equals("")) {
        			LinearLayout.LayoutParams marginParams = new LinearLayout.LayoutParams(
        					LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
        	    	marginParams.leftMargin = appContext.pxFromDip(5);
        	    	message_formimage.setLayoutParams(marginParams);
    			}
        		if (!messageType.equals("offline")) {
        			message_formimage.setTag(R.id.messageMessageId, messageMessageId);
        			message_formimage.setTag(R.id.messageFormId, messageFormId);
        			message_formimage.setOnClickListener(messageFormListener);
        		}
    		} else {
    			message_formimage.setImageDrawable(getResources().getDrawable(R.drawable.form));
    			message_formimage.setVisibility(View.GONE);
    		}
			
    		if (appContext.isConnected()) {
	    		LinearLayout main_getolderposts_layout = (LinearLayout)findViewById(R.id.main_getolderposts_layout);
	    		
	    		// For example, 25 messages in total with 10 shown (lastItemNr 9) shows the bar
	    		// while the top two rows are visible and hides it once scrolled down; when all
	    		// messages are shown, the bar is left as it is.
	    		if (activeConversationNumberOfMessages > lastItemNr + 1 && getListView().getFirstVisiblePosition() <= 1) {
	    			main_getolderposts_layout.setVisibility(View.VISIBLE);
	    		} else if (activeConversationNumberOfMessages > lastItemNr + 1) {
	    			main_getolderposts_layout.setVisibility(View.GONE);
	    		}
    		}
    		
    		Log.d("Profiling", "MessagesAdapter getView done");
    		
    		return row;
    	}
    }

	    // Sub class - Get inboxes or conversations or messages list and metadata
    public class getData extends AsyncTask<Integer, Integer, Boolean> {

        /**
         * Fetches one level from the server. Level 0 posts to the inbox list, level 1 to the inbox
         * content and level 2 to the conversation messages, each body holding the token and a page
         * request. A "Success" reply replaces the stored rows and redraws through
         * getAndDisplayData with phase "net". Level 1 first fetches the users named in the
         * conversations; level 2 then marks the conversation read, which fetches its details and
         * users in turn.
         */
        private Date localRequestTime;
        private int targetLevel;
        /**
         * 0 for a first load, whose failure shows the error row; with any other value a failure
         * only hides the spinner.
         */
        private int mode;
        private String responseString;
        private String inboxId;
        private String conversationId;

        @Override
        protected void onPreExecute() {
            // The inbox and conversation asked for; their reply is stored under them even if
            // another one is opened before the reply arrives.
            inboxId = activeInboxId;
            conversationId = activeConversationId;
            // Start spinner
            ImageView spinner = (ImageView) findViewById(R.id.main_spinner);
            spinner.setBackgroundResource(R.drawable.spinner_animation);
            AnimationDrawable frameAnimation = (AnimationDrawable) spinner.getBackground();
            frameAnimation.start();
            spinner.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {

            targetLevel   = params[0];
            mode          = params[1];

            if (BratazaApp.DEBUG)
                Log.v(TAG, "getData(" + targetLevel +", " + mode + ")");

            Boolean executedCorrect = true;
            String url;
            
            // Save the current load level (to be able to prevent race conditions when we have a prefetched but not old inbox/conversation list that might not have arrived when the real request is completed
            loadLevel = targetLevel;

            // Construct URL according to parameter received
            url = "";
            
            // The first if covers level 0 and the if/else below covers levels 1 and 2; any other
            // level leaves the URL empty.
            if (targetLevel == 0)
            	url = Brataza.webappPath + "/app/inboxes/list";
            		
            if (targetLevel == 1)
               	url = Brataza.webappPath + "/app/inboxes/list-content";
            else if (targetLevel == 2) // targetLevel == 2, get messages list
                url = Brataza.webappPath + "/app/conversations/list-messages";

            if (BratazaApp.DEBUG)
                Log.v(TAG, "getData, url: " + url);

            // Set up HTTP post
            HttpPost httppost = new HttpPost(url);
            httppost.addHeader("Content-Type", "application/json");

            try {

            	// For example, level 2 sends {"authenticationToken": token, "data": {"pageindex":
            	// 1, "pagesize": activePageSize, "conversationId": id}}. Levels 0 and 1 differ in
            	// the id field and, for level 1, in the page size.
            	if (targetLevel == 0) {
	                JSONObject jsonFrom = new JSONObject();
	                JSONObject jsonTo = new JSONObject();
	                jsonFrom.put("pageindex", 1);
	                jsonFrom.put("pagesize", activePageSize);
	                jsonTo.put("authenticationToken",
	                bratazaPreferences.getString("token", ""));

	                jsonTo.put("data", jsonFrom);
	                StringEntity se = new StringEntity(jsonTo.toString(),
	                HTTP.UTF_8);

	                // Log only the request data, not the authentication token
	                if (BratazaApp.DEBUG)
	                	Log.v(TAG, "getData, request: " + jsonFrom.toString());
	
	                httppost.setEntity(se);
            	}
            	else if (targetLevel == 1) {
                
                    JSONObject jsonFrom = new JSONObject();
                    JSONObject jsonTo = new JSONObject();
                    jsonFrom.put("pageindex", 1);
                    // Conversations come in one large page, independent of activePageSize.
                    jsonFrom.put("pagesize", conversationPageSize);
                    jsonFrom.put("inboxId", inboxId);
                    jsonTo.put("authenticationToken",
                    bratazaPreferences.getString("token", ""));
    
                    jsonTo.put("data", jsonFrom);
                    StringEntity se = new StringEntity(jsonTo.toString(),
                            HTTP.UTF_8);
    
                    if (BratazaApp.DEBUG) {
                        Log.v(TAG, "getData, request: " + jsonFrom.toString());
                    }
    
                    httppost.setEntity(se);
                }
                else if (targetLevel == 2) {
                    // Set up JSON message

                    JSONObject jsonFrom = new JSONObject();
                    JSONObject jsonTo = new JSONObject();
                    jsonFrom.put("pageindex", 1);
                    jsonFrom.put("pagesize", activePageSize);
                    jsonFrom.put("conversationId", conversationId);
                    jsonTo.put("authenticationToken",
                            bratazaPreferences.getString("token", ""));

                    jsonTo.put("data", jsonFrom);
                    StringEntity se = new StringEntity(jsonTo.toString(),
                            HTTP.UTF_8);

                    if (BratazaApp.DEBUG) {
                        Log.v(TAG, "getData, request: " + jsonFrom.toString());
                    }

                    httppost.setEntity(se);
                }

                // Set up HTTP and try to execute
                HttpClient httpclient = HttpClientFactory.createHttpClient();

                // Taken just before the call; a "Success" reply renews the token's expiration from
                // this time.
                localRequestTime = new Date();
                HttpResponse response = httpclient.execute(httppost);
                responseString = BratazaApp.inputStreamToString(
                        response.getEntity().getContent()).toString();

                if (BratazaApp.DEBUG)
                    Log.v(TAG, "getData, responseString: " + responseString);

            } catch(Exception e) {
                // Any failure, from building the body to reading the reply, makes the result
                // false.
                executedCorrect = false;
                if (BratazaApp.DEBUG) {
                    Log.v(TAG, "getData, doInBackground, Exception: " + e);
                }
            }

            return executedCorrect;
        }

        @Override
        protected void onPostExecute(Boolean resultBoolean) {

            // If fetch was OK
            if (resultBoolean) {

                // Initialize status string
                String status = BratazaApp.getJSONValue(responseString, "status");
                
                // Renewal happens before the staleness check, so even a reply that is dropped
                // below extends the token.
                if
                (
                		status != null
                		&&
                		status.equals("Success")
                )
                	BratazaApp.authenticationTokenController().updateExpirationTime(localRequestTime);

                // If the request that came in only was for another contextual data then just stop the spinner if the
                // current level was received and continue handling of the request that was actually processed
                if (targetLevel != loadLevel || isPaused) {
                    // A reply for a level no longer wanted, or one arriving while paused, is
                    // dropped before any database write; for example, a conversation list arriving
                    // after the user opened a conversation.
                    ImageView spinner = (ImageView) findViewById(R.id.main_spinner);
                    spinner.setVisibility(View.INVISIBLE);
                    
                    return;
                }

                try {

                    if (BratazaApp.DEBUG)
                        Log.v(TAG, "getData, status: " + status);

                    // If a status was received, handle the data for the current level
                    if (status != null) {

                    	String data = BratazaApp.getJSONValue(responseString, "data");
                    	
                    	if (targetLevel == 0) {
		                    if (status.equals("Success") && data != null) {

                                // All stored inboxes are deleted before the reply's items are
                                // inserted. A reply without items therefore leaves the table
                                // empty, and the redraw shows the empty view; a JSON error
                                // part-way keeps the inboxes inserted so far.
                                appContext.dbAdapter.deleteAllPostsInboxes();

                            	JSONArray inboxesArray = null;

		                        inboxesArray = BratazaApp.getJSONArray(data, "items");
		                        
		                        if (inboxesArray != null) {
	
		                            try {
		
		                                for (int i = 0; i<inboxesArray.length(); i++) {
		
		                                    String inboxItem = inboxesArray.get(i).toString();
		                                    String inboxId = BratazaApp.getJSONValue(inboxItem, "inboxId");
		                                    String inboxDisplayName = BratazaApp.getJSONValue(inboxItem, "inboxDisplayName");
		                                    String inboxName = BratazaApp.getJSONValue(inboxItem, "inboxName");
		                                    String inboxDescription = BratazaApp.getJSONValue(inboxItem, "inboxDescription");
		                                    String icon = BratazaApp.getJSONValue(inboxItem, "icon");
		                                    String unreadItems = BratazaApp.getJSONValue(inboxItem, "unreadItems");
		
		                                    appContext.dbAdapter.createPostInboxes(inboxId, inboxDisplayName, inboxName, inboxDescription, icon, unreadItems);
		
		                                }
		
		                            } catch (JSONException e) {
		                            	if (BratazaApp.DEBUG)
		                            		Log.v(TAG, "getData, inboxes processing, JSONException: " + e);
		                            }
		                        }
	
	                            // Fill available info
	                            getAndDisplayData(targetLevel, "net", true);
	
	                        } // status success check
		                    
		                    else if (status.equals("Unauthorized")) {
		                    	// An unauthorized reply starts a new login and draws nothing.
		                    	appContext.reLogin(thisContext);
		                    }
		
		                    else {
		                        if (BratazaApp.DEBUG)
		                            Log.v(TAG, String.format(getResources().getString(R.string.error_getinboxes)) + " getData, status: " + status);

		                        // The failure display depends on mode, as on each error path of
		                        // this task.
		                        if (mode == 0)
		                        	failedListActivity(targetLevel);
		                        
		                        else {
		                            ImageView spinner = (ImageView) findViewById(R.id.main_spinner);
		                            spinner.setVisibility(View.INVISIBLE);
		                        }
		                    }
                    	} // status success inboxes check
                    	
                    	
                    	else if (targetLevel == 1) {
		                    if (status.equals("Success") && data != null) {
		
		                        JSONArray conversationsArray = null;
		                        
		                        // The total is stored on the row of the inbox that was asked for,
		                        // which may differ from the active inbox by now.
		                        String totalCount = BratazaApp.getJSONValue(data, "totalCount");
		                        
		                        // Update the total count of the active inbox
		                        appContext.dbAdapter.updatePostInboxesTotalCount(inboxId, totalCount);
		                        
		                        conversationsArray = BratazaApp.getJSONArray(data, "items");

		                        // Without conversations there are no users to fetch, so the level
		                        // is drawn straight away.
		                        if (conversationsArray != null && conversationsArray.length()>0) {
		
		                            ArrayList<String> userIdsArray = new ArrayList<String>();
		
		                            // No problems handling the JSON, proceed and store the new data
		                            try {
		
		                                for (int i = 0; i<conversationsArray.length(); i++) {
		
		                                    String conversationItem = conversationsArray.get(i).toString();
		                                    String conversationId = BratazaApp.getJSONValue(conversationItem, "itemId");
		                                    String subject = BratazaApp.getJSONValue(conversationItem, "displayName");
		                                    String content = BratazaApp.getJSONValue(conversationItem, "content").replace("\r", "");
		                                    String lastChangedOn = BratazaApp.getJSONValue(conversationItem, "lastChangedOn");
		                                    String isRead = BratazaApp.getJSONValue(conversationItem, "isRead");

                                            Log.d("Read", "isRead " + isRead + " from list-content request");
		                                    String[] userIds = subject.split(",");
		                                    
		                                    // Parse through the userIds list to build the array with unique userIds of all conversations
		                                    for (int tempPos = 0; tempPos<userIds.length; tempPos++) {
		                                    	
		                                    	// Collects each distinct, trimmed, non-empty
		                                    	// participant id across all conversations; for
		                                    	// example "3, 5" and "5,8" give 3, 5 and 8.
		                                    	userIds[tempPos] = userIds[tempPos].trim();
		                                    	boolean addItToList = true;
		                                    	
		                                    	for (int tempPos2 = 0; tempPos2<userIdsArray.size(); tempPos2++) {
		                                    		       
		                                    		if (userIds[tempPos].equals(userIdsArray.get(tempPos2).toString())){
		                                    			addItToList = false;
		                                    			break;
		                                    		}
		                                    	}
		                                    	
		                                    	if (addItToList && !userIds[tempPos].equals(""))
		                                    		userIdsArray.add(userIds[tempPos]);
		                                    }
		
                                            String customName = null;
                                            // The stored total count and custom name of each
                                            // conversation are carried over its delete and
                                            // recreate, so they survive a list refresh.
                                            totalCount = null;

                                            Cursor conversationCursor = appContext.dbAdapter.fetchPostConversations(conversationId);
                                            startManagingCursor(conversationCursor);

                                            // Keep the stored total count and custom name of the conversation, if any
                                            if (conversationCursor.getCount() != 0) {
                                                totalCount = conversationCursor.getString(conversationCursor.getColumnIndexOrThrow("totalCount"));
                                                customName = conversationCursor.getString(conversationCursor.getColumnIndexOrThrow("customName"));
                                            }

                                            conversationCursor.close();
                                            stopManagingCursor(conversationCursor);

                                            // Delete then create acts as an update of the
                                            // conversation row.
                                            appContext.dbAdapter.deletePostConversations(conversationId);
		                                    appContext.dbAdapter.createPostConversations(conversationId, inboxId, subject, content, lastChangedOn, isRead, totalCount, customName);
		
		                                } // Iterate through the conversation JSONArray
		
		                            } catch (JSONException e) {
		                            	if (BratazaApp.DEBUG)
		                            		Log.v(TAG, "getData, conversations processing, JSONException: " + e);
		                            }
		                            
		                            // The ids are joined with "," for getDataUsers, for example
		                            // "3,5,8"; that task draws the level once the users are
		                            // stored.
		                            String userIdsString = "";
		                            int userIdsPos = 0;
		                            
		                            for (String userId : userIdsArray) {
		                            	if (userIdsPos == 0)
		                            		userIdsString = userIdsString + userId;
		                            	else
		                            		userIdsString = userIdsString + "," + userId;
		                            	
		                            	userIdsPos = userIdsPos + 1;
		                            }
		
		                            // Fetch the users for the collected userIds
		                            new getDataUsers().execute(String.valueOf(targetLevel), userIdsString);
		
		                        } else {
	
	                                // Fill available info
	                                getAndDisplayData(targetLevel, "net", true);
		                        }
		
		                    } // status success conversations check
		                    
		                    else if (status.equals("Unauthorized")) {
		                    	appContext.reLogin(thisContext);
		                    }
		                    
		                    else {
		                        if (BratazaApp.DEBUG)
		                            Log.v(TAG, String.format(getResources().getString(R.string.error_getconversations)) + " getData, status: " + status);

		                        if (mode == 0)
		                        	failedListActivity(targetLevel);
		                        
		                        else {
		                            ImageView spinner = (ImageView) findViewById(R.id.main_spinner);
		                            spinner.setVisibility(View.INVISIBLE);
		                        }
		                    }
		                    
                    	} // status success 1 check
                    	
                    	else if (targetLevel == 2) {
		                    if (status.equals("Success") && data != null) {
		
                                // The conversation's stored messages are replaced by this page, so
                                // older messages beyond the page size are not stored until more
                                // are requested. After drawing, the conversation is posted as
                                // read, which in turn fetches its details and users.
                                appContext.dbAdapter.deletePostsMessagesByConversationId(conversationId);

		                        String totalCount = "";

		                        JSONArray messagesArray = null;

		                        totalCount = BratazaApp.getJSONValue(data, "totalCount");

                                messagesArray = BratazaApp.getJSONArray(data, "items");

		                        if (messagesArray != null && messagesArray.length()>0) {

		                            // No problems handling the JSON, proceed
		                            try {
		
		                                for (int i = 0; i<messagesArray.length(); i++) {
		
		                                    String messageItem = messagesArray.get(i).toString();
		
		                                    if (BratazaApp.DEBUG)
		                                        Log.v(TAG, "getData, messageString(" + i +"): " + messageItem);
		
		                                    String messageId = BratazaApp.getJSONValue(messageItem, "messageId");
		                                    String from = BratazaApp.getJSONValue(messageItem, "authorId");
		                                    String to = BratazaApp.getJSONValue(messageItem, "participantId");
		                                    String content = BratazaApp.getJSONValue(messageItem, "content").replace("\r", "");
		                                    String timestamp = BratazaApp.getJSONValue(messageItem, "createdOn");
		                                    String direction;

                                            // Messages by the current user are stored as "self"
                                            // and all others as "other", which picks the row
                                            // background.
                                            if (from.equals(bratazaPreferences.getString("userId", "")))
                                                direction = "self";
                                            else
                                                direction = "other";

                                            // Messages and their metadata are stored one message
                                            // at a time, so a JSON error part-way keeps the
                                            // messages before it.
                                            appContext.dbAdapter.createPostMessages(messageId, conversationId, from, to, content, timestamp, direction); // Save the message to the database

                                            // Fetch the metadata from the current message
                                            JSONArray metaData = BratazaApp.getJSONArray(messageItem, "metaData");
                                            MessageMetadataUtility.saveMessageMetadata(metaData.toString(), messageId, appContext); // Save the metadata to the database
		                                } // Iterate through the message JSONArray
		
		                            } catch (JSONException e) {
                                        if (BratazaApp.DEBUG) {
                                            Log.v(TAG, "getData, messages processing, JSONException: " + e);
                                        }
		                            }

		                            // Fill available info
                                    getAndDisplayData(targetLevel, "net", true);

                                    // Mark conversation as read
                                    new postDataConversationRead().execute(String.valueOf(targetLevel), conversationId, totalCount, String.valueOf(mode));
                                    }

		                        else {
	
	                                // Fill available info
	                                getAndDisplayData(targetLevel, "net", true);
		                            }
		
		                    } // Status check
		                    
		                    else if (status.equals("Unauthorized")) {
		                    	appContext.reLogin(thisContext);
		                    }

		                    else {
		                        if (BratazaApp.DEBUG)
		                            Log.v(TAG, String.format(getResources().getString(R.string.error_getmessages)) + " getData, status: " + status);

		                        if (mode == 0)
		                        	failedListActivity(targetLevel);

		                        else {
		                            ImageView spinner = (ImageView) findViewById(R.id.main_spinner);
		                            spinner.setVisibility(View.INVISIBLE);
		                        }
		                    }
                    	} // status success 2
                    	
                    } // status != null check
                    
                    else {
                        if (BratazaApp.DEBUG)
                            Log.v(TAG, "getData, invalid response");

                        if (mode == 0)
                        	failedListActivity(targetLevel);

                        else {
                            ImageView spinner = (ImageView) findViewById(R.id.main_spinner);
                            spinner.setVisibility(View.INVISIBLE);
                        }
                    }

                } catch (Exception e) {

                    if (BratazaApp.DEBUG)
                        Log.v(TAG, "getData, onPostExecute, Exception: " + e);

                    if (mode == 0)
                    	failedListActivity(targetLevel);

                    else {
                        ImageView spinner = (ImageView) findViewById(R.id.main_spinner);
                        spinner.setVisibility(View.INVISIBLE);
                    }
                }
            } // resultBoolean check

            else {

                if (BratazaApp.DEBUG)
                	Log.v(TAG, "getData, http request failed");

                // If the request that came in only was for another contextual data then just stop the spinner if the
                // current level was received and continue handling of the request that was actually processed
                if (targetLevel != loadLevel || isPaused) {
                    ImageView spinner = (ImageView) findViewById(R.id.main_spinner);
                    spinner.setVisibility(View.INVISIBLE);

                    return;
                }

                if (mode == 0)
                	failedListActivity(targetLevel);

                else {
                    ImageView spinner = (ImageView) findViewById(R.id.main_spinner);
                    spinner.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

/**
 * doInBackground does nothing, so this task only makes sure the progress dialog is shown before
 * the scan starts on the UI thread. When no scanner app is installed, initiateScan shows its
 * install prompt instead and the dialog is dismissed here.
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
        // Kept in the activity's field so onActivityResult can dismiss it when the scan returns.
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
        IntentIntegrator integrator = new IntentIntegrator(listActivity);
        if (integrator.initiateScan() != null) initiateBarcodeScannerDialog.dismiss();
    }
}

/**
 * Fetches the details of one conversation after it was marked read. A "Success" reply replaces the
 * conversation row, keeping its custom name and taking the total count passed in. It then makes
 * the reply's inbox the active one and requests the participants' users. Replies for a level no
 * longer wanted, or arriving while paused, only hide the spinner.
 */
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

	protected Boolean doInBackground(String... params) {
		String url;
		Boolean success = true;
        // params carries four positional strings: the target load level, the conversation id, the
        // total count and the mode. The level and mode must be integer strings, and a parse
        // failure throws outside the try.
        targetLevel = Integer.valueOf(params[0]);
		conversationId = params[1];
		totalCount = params[2];
		mode = Integer.valueOf(params[3]);
        	
    	if (BratazaApp.DEBUG)
    		Log.v(TAG, "getDataConversation("+targetLevel+", "+conversationId+", "+totalCount+", "+mode+")");

        url = Brataza.webappPath + "/app/inboxes/item-details";
    	if (BratazaApp.DEBUG)
    		Log.v(TAG, "getDataConversation, url: "+url);

		HttpPost httppost = new HttpPost(url);
        httppost.addHeader("Content-Type", "application/json");

        try
        {
            String request = null;
        	
        	JSONObject data = new JSONObject();
        	JSONObject normalData = new JSONObject();

    		// The body is {"authenticationToken": token, "data": {"itemId": conversationId}}.
    		data.put("itemId", conversationId);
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

            responseString = BratazaApp.inputStreamToString(response.getEntity().getContent()).toString();

        	if (BratazaApp.DEBUG)
        		Log.v(TAG, "getDataConversation, responseString: "+responseString);
        }
        catch (Exception e)
        {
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

    		// The token is renewed on "Success" even when the reply is dropped below.
    		if (status!=null && status.equals("Success"))
    			// Update the expiration time
    			BratazaApp.authenticationTokenController().updateExpirationTime(localRequestTime);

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
					   	 		// The custom name is read from the row of the conversationId this
					   	 		// task fetched. It is read before deletePostConversations so the
					   	 		// name survives the delete and recreate of the row.
					   	 		Cursor cursorConversations = appContext.dbAdapter.fetchPostConversations(conversationId);
	    						startManagingCursor(cursorConversations);
	    						
	    						String customName = null;
	    						if (cursorConversations.getCount() != 0)
	    							customName = cursorConversations.getString(cursorConversations.getColumnIndexOrThrow("customName"));
	    						
	    						cursorConversations.close();
	    						stopManagingCursor(cursorConversations);
	    						
					   	 		String instanceStringData = BratazaApp.getJSONValue(responseString, "data");

				   	 		    // The row is deleted by the requested id and recreated under the
				   	 		    // itemId from the reply.
				   	 		    appContext.dbAdapter.deletePostConversations(conversationId);
					   	 		
					   	 		String inboxId = BratazaApp.getJSONValue(instanceStringData, "inboxId");
					   	 		String itemId = BratazaApp.getJSONValue(instanceStringData, "itemId");
					   	 		String displayName = BratazaApp.getJSONValue(instanceStringData, "displayName");
					   	 		String content = BratazaApp.getJSONValue(instanceStringData, "content"); // msg : content
					   	 		String changedOn = BratazaApp.getJSONValue(instanceStringData, "lastChangedOn");
                                String isRead = BratazaApp.getJSONValue(instanceStringData, "isRead");
                                Log.d("Read", "isRead " + isRead + " from item-details request");
                                content = content.replace("\r", "");

					   	 		// The reply decides the active inbox, which getDataUsers then
					   	 		// sends with its request.
					   	 		activeInboxId = inboxId;

					   	 		// Construct userIdsArray
					   	 		String[] userIds = displayName.split(",");
                                // Participant ids are trimmed and de-duplicated, with empty ones
                                // dropped; for example "4, 4,6" gives 4 and 6.
                                for (int i = 0; i < userIds.length; i++)
                                {
                                    userIds[i] = userIds[i].trim();
                                }
                                for (int j = 0; j < userIds.length; j++)
					   	 		{
                                    boolean foundMatch = false;
                                    for (int k = 0; k < userIdsArray.size(); k++)
                                    {
                                        if (userIds[j].equals(userIdsArray.get(k).toString()))
                                        {
                                            foundMatch = true; 
                                            break;
                                        }
                                    }
                                    if (foundMatch == false && !userIds[j].equals(""))
                                        userIdsArray.add(userIds[j]);
					   	 		}

					   	 		// totalCount is the message total from the list-messages reply,
					   	 		// passed through postDataConversationRead.
					   	 		appContext.dbAdapter.createPostConversations(itemId, inboxId, displayName, content, changedOn, isRead, totalCount, customName);

                                String tmpRequestUsersUserIds = "";
                                for (String userId : userIdsArray) {
                                    if (nrOfUserIds == 0)
                                        tmpRequestUsersUserIds += userId;
                                    else
                                        tmpRequestUsersUserIds += "," + userId;
                                    nrOfUserIds++;
                                }
                                // The constructor argument is not used; getDataUsers draws the
                                // level when done.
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
		        			
		        			// Mode 0 shows the error row; other modes keep the list and hide the
		        			// spinner.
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

/**
 * Fetches user records for a comma-separated id list and replaces each stored user. When the level
 * is still wanted and in front, it then draws that level with phase "net" whatever the outcome, so
 * a failed user lookup only leaves names missing. Otherwise it hides the spinner.
 */
public class getDataUsers extends AsyncTask<String, Integer, Boolean>
{
	private int targetLevel;
	private String responseString;
    private Date localRequestTime;

    /**
     * Both constructors ignore their arguments.
     */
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

	protected Boolean doInBackground(String... params) {
		String url;
        String[] userIds;
        Boolean success = true;
        // params carries the target level and a comma-joined id list.
        targetLevel = Integer.valueOf(params[0]);
        	
    	// The ids are trimmed and sent as a JSON array; an empty list string still yields one
    	// empty id, since "".split(",") returns [""].
    	userIds = params[1].split(",");
        for (int i = 0; i < userIds.length; i++)
            userIds[i] = userIds[i].trim();

        JSONArray userIdsArray = new JSONArray(Arrays.asList(userIds));

        url = Brataza.webappPath + "/app/inboxes/get-users";
    	if (BratazaApp.DEBUG)
    		Log.v(TAG, "getDataUsers, url: "+url);

		HttpPost httppost = new HttpPost(url);
        httppost.addHeader("Content-Type", "application/json");

        try
        {
            String request = null;
        	
        	JSONObject data = new JSONObject();
        	JSONObject normalData = new JSONObject();
        	
        	// The inbox is read when the task runs, not when it was created.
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
                                        // Each user row is deleted and recreated; the first item
                                        // that fails to parse ends the loop, keeping the users
                                        // stored before it.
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
                // Runs for each reply that reaches this branch, including errors and an
                // unauthorized reply.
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
				// A failed request still draws the level from what is stored.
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
 * Downloads one image with GET and, for status 200, decodes it and scales it to the thumbnail or
 * logo bounds. On success the bitmap goes to saveImageLocally under its URL and is added at its
 * position. Each failure adds a placeholder instead, so the one-at-a-time chain always moves on.
 */
public class getDataImage extends AsyncTask<String, Integer, Boolean>
{
    // Misc
    private Bitmap messageImage = null;
    private Bitmap inboxLogoImage = null;
    private int pos;
    private String url;
    /**
     * Stays 0 when the request throws before a status is read.
     */
    private int statusCode;
    private String imageType;

	/**
	 * The activity argument is not used.
	 */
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

	protected Boolean doInBackground(String... params) {
		Boolean success = true;
		// params carries the position, the image url and the image type ("messageImage" or
		// "inboxLogo").
		pos = Integer.valueOf(params[0]);
		// The position must be an integer string; the URL is fetched as given.
		url = params[1];
    	imageType = params[2];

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
			
			// Whatever the status, a placeholder takes the image's place.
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
	 * Posts that the conversation was read, with the current timestamp. When the level is still
	 * wanted and in front, it then runs getDataConversation with the same level, id, total and
	 * mode, whether the post succeeded, failed or was unauthorized; otherwise only the spinner is
	 * hidden.
	 */
	public class postDataConversationRead extends AsyncTask<String, Integer, Boolean> {
		
		private Date localRequestTime;
		private String responseString;
		private int targetLevel;
		private String conversationId;
		private String totalCount;
		private int mode;
			
		@Override
	    protected void onPreExecute() {
			final ImageView spinner = (ImageView) findViewById(R.id.main_spinner);
	        spinner.setBackgroundResource(R.drawable.spinner_animation);
	    	AnimationDrawable frameAnimation = (AnimationDrawable) spinner.getBackground();
	    	frameAnimation.start();
	    	spinner.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			targetLevel = Integer.valueOf(params[0]);
			conversationId = params[1];
			totalCount = params[2];
			mode = Integer.valueOf(params[3]);
			
			boolean returnValue = true;

			String url = Brataza.webappPath + "/app/conversations/conversation-read";
		    if (BratazaApp.DEBUG) Log.v(TAG, "postDataConversationRead, url: " + url);
		    
		    HttpPost httppost = new HttpPost(url);
		    httppost.addHeader("Content-Type", "application/json");
		    
		    // The timestamp comes from appContext when the task runs.
		    String currentTimestamp = appContext.GetCurrentTimestamp("time");

			try {
				JSONObject json = new JSONObject();
				JSONObject jsonRequest = new JSONObject();
			    // The body is {"authenticationToken": token, "data": {"conversationId": id,
			    // "time": timestamp}}.
			    json.put("conversationId", conversationId);
			    json.put("time", currentTimestamp);
			    jsonRequest.put("authenticationToken", bratazaPreferences.getString("token", ""));
			    jsonRequest.put("data", json);
	        
			    StringEntity se = new StringEntity(jsonRequest.toString(),"UTF-8");
			    // The token is kept out of the log; only the request data is logged
			    if (BratazaApp.DEBUG) Log.v(TAG, "postDataConversationRead, request: " + json.toString());
                
			    httppost.setEntity(se);
			    
		        Log.d("Read", "conversation-read sent");
			    
			    HttpClient httpClient = HttpClientFactory.createHttpClient();
			    localRequestTime = new Date();
		        HttpResponse response = httpClient.execute(httppost);
		        responseString = BratazaApp.inputStreamToString(response.getEntity().getContent()).toString();
		        if (BratazaApp.DEBUG) Log.v(TAG, "postDataConversationRead, responseString: " + responseString);
			} catch (Exception e) {
				if (BratazaApp.DEBUG) Log.v(TAG, "postDataConversationRead, doInBackground, Exception: " + e);
				
				returnValue = false;
		    }
			return returnValue;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				String status = BratazaApp.getJSONValue(responseString, "status");
				
				if ((status != null) && (status.equals("Success"))) {
					BratazaApp.authenticationTokenController().updateExpirationTime(localRequestTime);
				}
				
				if (targetLevel == loadLevel && isPaused == false) {
					try {
						if (BratazaApp.DEBUG) Log.v(TAG, "postDataConversationRead, status: " + status);
						if (status != null) {
							if (status.equals("Success")) {
								// Nothing to do on success
							} else if (status.equals("Unauthorized")) {
								appContext.reLogin(thisContext);
							} else if (BratazaApp.DEBUG) {
								// Error!
			    				Log.v(TAG, String.format(getResources().getString(R.string.error_setconversationread)) + " postDataConversationRead, status: " + status);
							}
						} else {
							// Error!
		    				if (BratazaApp.DEBUG) Log.v(TAG, "postDataConversationRead, invalid response");
						}
					} catch(Exception e) {
						if (BratazaApp.DEBUG) Log.v(TAG, "postDataConversationRead, onPostExecute, Exception: " + e);
					}
					// Runs after each handled reply, including errors.
					new getDataConversation().execute(String.valueOf(targetLevel), conversationId, totalCount, String.valueOf(mode));
				} else {
					final ImageView spinner = (ImageView) findViewById(R.id.main_spinner);
					spinner.setVisibility(ImageView.INVISIBLE);
				}
			} else {
				if (BratazaApp.DEBUG) Log.v(TAG, "postDataConversationRead, http request failed");
				if (targetLevel == loadLevel && isPaused == false) {
					new getDataConversation().execute(String.valueOf(targetLevel), conversationId, totalCount, String.valueOf(mode));
				} else {
					final ImageView spinner = (ImageView) findViewById(R.id.main_spinner);
					spinner.setVisibility(ImageView.INVISIBLE);
				}
			}
		}    
	}
	
	/**
	 * Asks the server to hide a message. On "Success" it renews the token, deletes the stored form
	 * of the message with its paths and path alternatives, and refreshes with a forced request. An
	 * unauthorized reply starts a new login. Any other outcome shows the delete error dialog
	 * unless paused, and the spinner is hidden unless paused.
	 */
	public class postDataDeleteMessage extends AsyncTask<String, Integer, Boolean> {
		
		private Date localRequestTime;
		private String responseString;
		private String conversationId;
		private String messageId;

		/**
		 * The argument is not used.
		 */
		public postDataDeleteMessage(Main main) {}
			
		@Override
	    protected void onPreExecute() {
			final ImageView spinner = (ImageView) findViewById(R.id.main_spinner);
	        spinner.setBackgroundResource(R.drawable.spinner_animation);
	    	AnimationDrawable frameAnimation = (AnimationDrawable) spinner.getBackground();
	    	frameAnimation.start();
	    	spinner.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			conversationId = params[0];
			messageId = params[1];
			
			boolean returnValue = true;

			String url = Brataza.webappPath + "/app/conversations/hide-message";
		    if (BratazaApp.DEBUG) Log.v(TAG, "postDataDeleteMessage, url: " + url);
		    
		    HttpPost httppost = new HttpPost(url);
		    httppost.addHeader("Content-Type", "application/json");

			try {
				JSONObject json = new JSONObject();
				JSONObject jsonRequest = new JSONObject();
			    json.put("conversationId", conversationId);
			    json.put("messageId", messageId);
			    jsonRequest.put("authenticationToken", bratazaPreferences.getString("token", ""));
			    jsonRequest.put("data", json);
	        
			    StringEntity se = new StringEntity(jsonRequest.toString(),"UTF-8");
			    // The token is kept out of the log; only the request data is logged
			    if (BratazaApp.DEBUG) Log.v(TAG, "postDataDeleteMessage, request: " + json.toString());
                
			    httppost.setEntity(se);
			    
			    HttpClient httpClient = HttpClientFactory.createHttpClient();
			    localRequestTime = new Date();
		        HttpResponse response = httpClient.execute(httppost);
		        responseString = BratazaApp.inputStreamToString(response.getEntity().getContent()).toString();
		        if (BratazaApp.DEBUG) Log.v(TAG, "postDataDeleteMessage, responseString: " + responseString);
			} catch (Exception e) {
				if (BratazaApp.DEBUG) Log.v(TAG, "postDataDeleteMessage, doInBackground, Exception: " + e);
				
				returnValue = false;
		    }
			return returnValue;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				try {
					String status = BratazaApp.getJSONValue(responseString, "status");
					if (BratazaApp.DEBUG) Log.v(TAG, "postDataDeleteMessage, status: " + status);
					if (status != null) {
						if (status.equals("Success")) {
							BratazaApp.authenticationTokenController().updateExpirationTime(localRequestTime);
							
							// Delete the locally stored form of the hidden message
							Cursor cursorForms = appContext.dbAdapter.fetchPostFormsByMessageId(messageId);
			                startManagingCursor(cursorForms);
			                // Only the first form of the message is looked up for its id; all
			                // forms of the message are then deleted by message id.
			                if (cursorForms.getCount() != 0) {
		                		cursorForms.moveToPosition(0);
		                		String formId = cursorForms.getString(cursorForms.getColumnIndexOrThrow("formId"));
		                		// Delete paths and path alternatives belonging to this form
		                		appContext.dbAdapter.deletePostsFormPathsByFormId(formId);
		                		appContext.dbAdapter.deletePostsFormPathAlternativesByFormId(formId);
		                		// Delete the forms
		                		appContext.dbAdapter.deletePostsFormsByMessageId(messageId);
			                }
			                cursorForms.close();
			                stopManagingCursor(cursorForms);
	                		
			                // Redraws and forces a request, so the hidden message leaves the list.
			                refreshPage(true);
						} else if (status.equals("Unauthorized")) {
							appContext.reLogin(thisContext);
						} else {
							// Error!
			                String errorCode = "";
			                String errorMessage = "";
			                JSONArray errors = BratazaApp.getJSONArray(responseString, "errors");
			                if (errors != null) {
			                	// Errors!
			                	String error1 = errors.get(0).toString();
			                	// The first error's code and message are only logged.
			                	errorCode = BratazaApp.getJSONValue(error1, "errorCode");
			                	errorMessage = BratazaApp.getJSONValue(error1, "errorMessage");
			                }
			                if (BratazaApp.DEBUG) Log.v(TAG, "postDataDeleteMessage, status: " + status + " (errorCode: " + errorCode + ", errorMessage: " + errorMessage + ")");
			                if (isPaused == false) appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_deletemessage)));
						}
					} else {
						// Error!
	    				if (BratazaApp.DEBUG) Log.v(TAG, "postDataDeleteMessage, invalid response");
	    				if (isPaused == false) appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_deletemessage)));
					}
				} catch(Exception e) {
					if (BratazaApp.DEBUG) Log.v(TAG, "postDataDeleteMessage, onPostExecute, Exception: " + e);
					if (isPaused == false) appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_deletemessage)));
				}
				if (isPaused == false) {
					final ImageView spinner = (ImageView) findViewById(R.id.main_spinner);
					spinner.setVisibility(ImageView.INVISIBLE);
				}
			} else {
				if (BratazaApp.DEBUG) Log.v(TAG, "postDataDeleteMessage, http request failed");
				if (isPaused == false) {
					appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_deletemessage)));
					final ImageView spinner = (ImageView) findViewById(R.id.main_spinner);
					spinner.setVisibility(ImageView.INVISIBLE);
				}
			}
		}    
	}
}
