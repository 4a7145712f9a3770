package com.brataza.android.widget;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import com.brataza.android.widget.gcm.GcmController;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.holoeverywhere.app.AlertDialog;

public class Main extends ListActivity {
	// Settings
	BratazaApp appContext;
	Context thisContext;
	SharedPreferences bratazaPreferences;
	SharedPreferences.Editor bratazaEditor;
	String TAG = "Main";
	// Environment
	String registrationId;
	Boolean isExplicitlyStarted;
	Boolean isPaused;
	ProgressDialog initiateBarcodeScannerDialog;
	// Activity
	public static final int DEFAULT_PAGE_SIZE = 10;
	static final int RESULT_CLOSE = 22;
	static final int SHOW_SCANRESULT_REQUEST = 20;
	static final int VIEWFORM_REQUEST = 19;
	static final int NEWMESSAGE_REQUEST = 12;
	static final int SETTINGS_REQUEST = 11;
	static final int PICK_IMAGE_REQUEST = 2;
	static final int PICK_VIDEO_REQUEST = 3;
	static final int PICK_FILE_REQUEST = 4;
	static final int PICK_POSITION_REQUEST = 6;
	static final int PICK_IMAGE_CAMERA_REQUEST = 7;
	static final int DIALOG_HEADER_CLICK_LIST = 39;
	static final int DIALOG_CONVERSATION_PARTICIPANTS = 40;
	static final int DIALOG_CONVERSATION_CUSTOM_NAME = 41;
	static final int DIALOG_MESSAGE_LONGCLICK_LIST = 32;
	int loadLevel = 0;
	int level = 0;
	String phase = "";
	Boolean blockRefresh = false;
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
	View selectedMessageView;
	String qrMode, qrUrl, qrResponseType, qrImmediateResponse, qrKeepOpen, qrSendAsMessage;
	Uri cameraOutputFileUri;
	// Network updater
	Boolean updateNet;
	// number of conversations per page
	int conversationPageSize = 500;
	// conversations
	String conversationIdSubmitted;
	String activeConversationId;
	String activeConversationHeader;
	String activeParticipantIds;
	String activeParticipantDisplayNames;
	int activeConversationNumberOfMessages;
	// inboxes
	int activeInboxNumberOfConversations;
	int activePageSize;
	String activeInboxId;
	String activeInboxDisplayName;
	// general
	String todaysDate;
	EditText msg;
	// list
	int lastItemNr;
	// adapters
	ConversationsAdapter conversationsAdapter;
	FailedAdapter failedAdapter;
	InboxesAdapter inboxesAdapter;
	MessagesAdapter messagesAdapter;
	// lists
	ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	// message images
	int nrOfMessageImages;
	ArrayList<String> messageImageUrls = new ArrayList<String>();
	Map<String, Bitmap> messageImageMap = new HashMap<String, Bitmap>();
	Map<String, Bitmap> offlineImageMap = new HashMap<String, Bitmap>();
	// inbox logos
	int nrOfInboxLogos;
	ArrayList<String> inboxLogoUrls = new ArrayList<String>();
	Map<String, Bitmap> inboxLogoMap = new HashMap<String, Bitmap>();

	int offsetFromUtc;

	/**
	 * Adds nothing to SimpleAdapter. It exists so that callers can recognise the failed-messages
	 * list by comparing the current adapter with failedAdapter.
	 */
	public class FailedAdapter extends SimpleAdapter {
		public FailedAdapter(Context context, List<HashMap<String, String>> listOfData, int listItemLayout, String[] listItemPrimaryKeys, int[] listItemxmlids) {
			super(context, listOfData, listItemLayout, listItemPrimaryKeys, listItemxmlids);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View listView = super.getView(position, convertView, parent);
			return listView;
		}
	}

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
		bratazaEditor = bratazaPreferences.edit();

		registrationId = GcmController.getStoredRegistrationId(this);
		conversationIdSubmitted = null;

		isExplicitlyStarted = true;
		activePageSize = DEFAULT_PAGE_SIZE;

		isPaused = false;

		// restore saved state
		if (savedInstanceState != null) {
			// A missing "level" key yields 0.
			level = savedInstanceState.getInt("level");
			String cameraOutputFileUriString = savedInstanceState.getString("cameraOutputFileUri");
			if (cameraOutputFileUriString != null) {
				cameraOutputFileUri = Uri.parse(cameraOutputFileUriString);
			}
			if (BratazaApp.DEBUG) Log.v(TAG, "savedInstanceState, level: " + level);
			// Restored state can be overridden below by intent extras. A conversationId extra
			// replaces the restored one.
			if (level == 2) {
				conversationIdSubmitted = savedInstanceState.getString("conversationId");
				if (BratazaApp.DEBUG) Log.v(TAG, "savedInstanceState, conversationId: " + conversationIdSubmitted);
				activeConversationId = conversationIdSubmitted;
			}
		}

		// When the intent asked for the outbox or a refresh, that action has already loaded the
		// page, so the default stored-data load below is skipped.
		Boolean startedFromSettingsAction = false;

		// get extras if View is started from other Activity
		Intent i = getIntent();
		if (i != null) {
			Bundle extras = i.getExtras();
			if (extras != null) {
				if (BratazaApp.DEBUG) Log.v(TAG,"conversationId: " + extras.getString("conversationId"));
				if (extras.getString("conversationId") != null) {
					conversationIdSubmitted = extras.getString("conversationId");
					loadLevel = 2;
					activeConversationId = conversationIdSubmitted;
				}
				// Both gotoOutbox and refresh can run if both flags are set. Each one reads level
				// and inboxId from the extras; a missing level yields 0.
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
					refreshPage(true);
				}
			}
		}

		if (!startedFromSettingsAction) {
			// The two branches do the same thing. Priority order: a submitted conversation shows
			// messages (level 2), then a default inbox shows its conversations (level 1),
			// otherwise the inbox list is shown (level 0).
			if (Build.VERSION.SDK_INT >= 8) {
				if (BratazaApp.DEBUG) Log.v(TAG,"Android 2.2+");
				if (BratazaApp.DEBUG) Log.v(TAG, "registrationId found");
				if (conversationIdSubmitted != null) {
					if (BratazaApp.DEBUG) Log.v(TAG, "conversationId found, show messages");
					getAndDisplayData(2,"stored",true);
				} else {
					if (bratazaPreferences.contains("defaultInboxId")) {
						if (BratazaApp.DEBUG) Log.v(TAG, "defaultInboxId found, show conversations");
						// contains() was checked just before this, so the "" default applies only
						// if the stored value is not a string.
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

	@Override
	protected void onResume() {
		if (BratazaApp.DEBUG) Log.v(TAG, "onResume (isExplicitlyStarted: "+isExplicitlyStarted+", blockRefresh: "+blockRefresh+")");
		isPaused = false;
		// On the first resume after onCreate the data has already been loaded, so no refresh
		// happens then. Later resumes refresh unless blockRefresh was set. blockRefresh is a
		// one-shot flag and is cleared here.
		if (isExplicitlyStarted) {
			isExplicitlyStarted = false;
			// Opens the profile only when no phone and no email are stored and firstLogin is true.
			// Clearing firstLogin right after means this check fires at most once.
			if (bratazaPreferences.getString("phone","").equals("") && bratazaPreferences.getString("email","").equals("") && bratazaPreferences.getBoolean("firstLogin",false)) {
				gotoProfile();
			}
			// this ensures the always reminder is shown only once
			bratazaEditor.putBoolean("firstLogin",false);
			bratazaEditor.commit();
		} else if (blockRefresh) {
			blockRefresh = false;
		} else {
			refreshPage(false);
		}

		// Both receivers are registered here and unregistered in onPause, so updates reach the
		// activity only while it is in the foreground. Registering without the matching unregister
		// would leak the receiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.UPDATE");
		registerReceiver(receiver, filter);
		BroadcastUtility.registerDbUpdatedReceiver(_dbUpdatedReceiver, this);

		super.onResume();
	}

	@Override
	protected void onPause() {
		isPaused = true;
		BroadcastUtility.unregisterDbUpdatedReceiver(_dbUpdatedReceiver, this);
		unregisterReceiver(receiver);
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Leaving the message view saves the draft, unless the failed-messages list is the current
		// adapter.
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
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("level", level);
		// The camera output URI survives process death, so a pending camera result can still find
		// its file after the activity is recreated.
		if (cameraOutputFileUri != null ) {
			String cameraOutputFileUriString = cameraOutputFileUri.toString();
			if (cameraOutputFileUriString != null) {
				savedInstanceState.putString("cameraOutputFileUri", cameraOutputFileUriString);
			}
		}
		// The conversation id is saved only at level 2, and onCreate reads it back only when the
		// restored level is 2.
		if (level == 2) {
			savedInstanceState.putString("conversationId", activeConversationId);
		}
	}

    /**
     * Reacts only to the level at the time of the broadcast. At levels 0 and 1 it always reloads
     * from the network. At level 2 it reloads only when the updated conversation ids include the
     * open conversation, or when no id list was sent at all.
     */
    private BroadcastReceiver _dbUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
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

			// The draft is saved before any reload. At level 2, refreshing the list could
			// otherwise lose unsent text. It is skipped when the failed-messages adapter is
			// showing.
			if (level == 2) {
				if (getListAdapter() != null) {
					if (!getListAdapter().equals(failedAdapter)) {
						saveDraft();
					}
				}
			}

			// With notifyDataSetChanged, adapters that already exist redraw in place without
			// reloading. If no matching adapter exists yet, it falls back to a full refresh.
			if (notifyDataSetChanged) {
				if (level == 1 && conversationsAdapter != null) {
					conversationsAdapter.notifyDataSetChanged();
				} else if (level == 2 && messagesAdapter != null) {
					messagesAdapter.notifyDataSetChanged();
				} else {
					refreshPage(false);
				}
			} else {
				// updateStored reloads from local storage rather than the network. The outbox
				// phase takes precedence over level.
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

			// Stops an ordered broadcast from reaching lower-priority receivers, so while this
			// screen is registered it consumes the update itself. This holds only between onResume
			// and onPause.
			abortBroadcast();
		}
	};

	private View.OnClickListener messageImageListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The click handlers rely on the tags set on the view; a missing tag makes toString
			// throw.
			gotoViewImage(v.getTag(R.id.messageImageOriginalUrl).toString(),v.getTag(R.id.messageImageOrientation).toString(),true,true,false,false,false);
		}
	};

	private View.OnClickListener messageVideoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			gotoViewVideo(v.getTag(R.id.messageVideoUrl).toString());
		}
	};

	private View.OnClickListener messageFileListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			gotoDownloadFile(v.getTag(R.id.messageFileUrl).toString());
		}
	};

	private View.OnClickListener messagePositionListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			gotoViewMap(v.getTag(R.id.messagePosition).toString());
		}
	};

	private View.OnClickListener messageFormListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String formId = v.getTag(R.id.messageFormId).toString();
			gotoViewForm(formId);
		}
	};

	/*Dialogs*/

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog;
		CharSequence options[];

		switch(id) {
			case DIALOG_HEADER_CLICK_LIST:
				options = new CharSequence[] {String.format(getResources().getString(R.string.show_participants)),String.format(getResources().getString(R.string.set_custom_name))};
				dialog = new AlertDialog.Builder(thisContext)
						.setTitle(String.format(getResources().getString(R.string.headeroptions_prompt)))
						.setItems(options, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Option 0 shows the participants and option 1 the custom-name
								// dialog. The order must match the options array.
								if (which == 0) {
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
				// Prefills the name box from the stored conversation row. If no row exists the box
				// is left empty.
				LinearLayout layout = new LinearLayout(thisContext);
				layout.setOrientation(LinearLayout.HORIZONTAL);
				layout.setPadding(appContext.pxFromDip(20), 0, appContext.pxFromDip(20), 0);
				String customName = null;
				Cursor post = appContext.dbAdapter.fetchPostConversations(activeConversationId);
				startManagingCursor(post);
				// Assumes fetchPostConversations returns the cursor already positioned on its
				// first row. Otherwise getString would fail here.
				if (post.getCount() != 0) {
					customName = post.getString(post.getColumnIndexOrThrow("customName"));
				}
				// The cursor is closed before the dialog is built, because only the name string is
				// needed.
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
								// The name is trimmed before saving, so an all-space entry arrives
								// as an empty string.
								String customName = nameBox.getText().toString().trim();
								setCustomConversationName(customName);
							}
						})
						.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						})
						.create();
				// Removing the dialog on dismiss forces onCreateDialog to run again next time. The
				// name is therefore reread from the database instead of showing a stale cached
				// dialog.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						removeDialog(DIALOG_CONVERSATION_CUSTOM_NAME);
					}
				});
				return dialog;
			case DIALOG_MESSAGE_LONGCLICK_LIST:
				options = new CharSequence[] {String.format(getResources().getString(R.string.forward_message)),String.format(getResources().getString(R.string.delete_message))};
				dialog = new AlertDialog.Builder(thisContext)
						.setTitle(String.format(getResources().getString(R.string.messageoptions_prompt)))
						.setItems(options, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (which == 0) {
									// Messages whose type is "offline" cannot be forwarded; an
									// error dialog is shown instead. selectedMessageType must be
									// set before this dialog opens.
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
}
