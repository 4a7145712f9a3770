/*
 * Runs the compose screen for a new message: recipients typed into the "to" field or added from
 * contacts, message text that a barcode scan can extend, one file attachment and one position,
 * either forwarded through intent extras or picked from other activities. Pressing send splits the
 * "to" text into entries, and processEntries walks them one at a time, classifying each as email,
 * phone or username and resolving it to user ids through the server search
 * (getDataReceiverIdFromAPI) when connected, or through the local database otherwise. Each step
 * moves on by calling processEntries for the next entry, sometimes after a choice dialog. The last
 * entry calls saveMessage, which hands everything to appContext and finishes. Attachments live in
 * two places: forwarded ones in this activity's fields, picked ones in appContext fields that
 * outlive the activity, which is why every exit path clears them.
 */
package com.brataza.android.widget;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.brataza.android.widget.utilities.PickImageUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.holoeverywhere.app.AlertDialog;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state that the asynchronous steps of one send share; most fields are plain
 * package-visible fields read and written by the inner task classes and dialog listeners.
 */
public class NewMessage extends Activity {
	
	String TAG = "NewMessage";
	BratazaApp appContext;
	Context thisContext;
	/**
	 * Set false in onCreate and onResume and true in onStop; the async callbacks check it before
	 * opening dialogs or touching the spinner.
	 */
	Boolean isStopped;
	
	SharedPreferences bratazaPreferences;
	
	EditText to, msg;
	
	/**
	 * Filled by getContactInfo and read by DIALOG_PHONENUMBER_LIST, whose title shows the name and
	 * whose items are the numbers.
	 */
	String contactName;
	ArrayList<String> contactNumbers = new ArrayList<String>();
	
	/**
	 * Parallel lists: index i of both refers to the same user. getDataReceiverId clears them, so
	 * they only ever hold the matches for the entry being resolved, and a tap on item i of
	 * DIALOG_RECIPIENT_LIST adds recipientIds.get(i).
	 */
	ArrayList<String> recipientIds = new ArrayList<String>();
	ArrayList<String> recipientDisplayNames = new ArrayList<String>();
	
	/**
	 * Set to "textinput" by qrButtonClick; onActivityResult appends a scan to the message only in
	 * that mode, and onSaveInstanceState keeps it across recreation.
	 */
	String qrMode;
	
	/**
	 * Prefill values taken from the launching intent; they are shown in the fields once, and
	 * sending reads the fields rather than these.
	 */
	String toSubmitted;
	String msgSubmitted;
	
	/**
	 * At most one of the three file flags is set by onCreate because of its else-if chain;
	 * choosing any new file resets all three.
	 */
	Boolean containsForwardedImage = false;
	String imageUrlSubmitted;
	String imageOriginalUrlSubmitted;
	String imageOrientationSubmitted;
	
	Boolean containsForwardedVideo = false;
	String videoUrlSubmitted;
	
	Boolean containsForwardedFile = false;
	String fileUrlSubmitted;
	
	/**
	 * Independent of the file flags: a forwarded position can travel with a forwarded file.
	 */
	Boolean containsForwardedPosition = false;
	String positionSubmitted;
	
	/**
	 * Classification of the entry currently being resolved; processEntries nulls all three and
	 * then sets exactly one, and getDataReceiverId and the invite dialog read them in the same
	 * email, phone, username order.
	 */
	String toEmail;
	String toPhone;
	String toUsername;
	
	/**
	 * The "to" text split into entries; processEntries trims each in place.
	 */
	String[] toArray;
	/**
	 * Snapshot of the position and entry count taken before DIALOG_RECIPIENT_LIST is shown, copied
	 * into finals when the dialog is built.
	 */
	int recipientListEntyPos;
	int recipientListToArrayLength;
	
	/**
	 * Comma list of user ids that starts with the user's own id; each resolved recipient is
	 * appended as ", id". Example: own id "7" and recipients "12" and "30" give "7, 12, 30".
	 * saveMessage treats a value equal to the own id alone as no recipients.
	 */
	String participantIds;
	
	/**
	 * Set true at each send; any entry that fails or refers to the user themself clears it, and
	 * the synchronous and API paths only save when it is still true on the last entry.
	 */
	boolean okToSend;
	
	/**
	 * Created in initiateBarcodeScanner.onPreExecute and kept here so onActivityResult can dismiss
	 * it when the scan returns.
	 */
	ProgressDialog initiateBarcodeScannerDialog;
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult dispatches on them.
	 */
	static final int PICK_IMAGE_REQUEST = 2;
	static final int PICK_VIDEO_REQUEST = 3;
	static final int PICK_FILE_REQUEST = 4;
	static final int PICK_CONTACT_REQUEST = 5;
	static final int PICK_POSITION_REQUEST = 6;
	static final int PICK_IMAGE_CAMERA_REQUEST = 7;
	
	/**
	 * Ids for showDialog, built in onCreateDialog.
	 */
	static final int DIALOG_PHONENUMBER_LIST = 31;
	static final int DIALOG_MESSAGE_ATTACHMENT_LIST = 33;
	static final int DIALOG_MESSAGE_IMAGESOURCE_LIST = 34;
	static final int DIALOG_RECIPIENT_LIST = 35;
	static final int DIALOG_UNKNOWN_USER = 38;
	static final int DIALOG_INVITE = 39;
	
	/**
	 * Set just before the camera starts and read when its result arrives, because the camera
	 * writes to this file instead of returning the image in the intent.
	 */
	Uri cameraOutputFileUri;
	
    /** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newmessage);
		
		appContext = (BratazaApp)getApplicationContext();
		thisContext = this;
		// Restores the scan mode when the activity is recreated while the scanner is open.
		if(savedInstanceState != null) qrMode = savedInstanceState.getString("qrMode");
		
		to = (EditText) findViewById(R.id.newmessage_to);
		msg = (EditText) findViewById(R.id.newmessage_message);
		
		// Private preferences supply the user's own userId, email, phone, username, token and
		// defaultInboxId used below.
		bratazaPreferences = getSharedPreferences("BratazaPrefs",Context.MODE_PRIVATE);
		
		isStopped = false;
		
		Intent i = getIntent();
		if(i != null){
			Bundle extras = i.getExtras();
			if(extras != null){
				// Only non-empty extras prefill a field; a missing or empty value leaves the field
				// as the layout defines it.
				if(extras.getString("to") != null && !extras.getString("to").equals("")){
					toSubmitted = extras.getString("to");
					if (BratazaApp.DEBUG) Log.v(TAG,"toSubmitted: "+toSubmitted);
					to.setText(toSubmitted);
				}
				if(extras.getString("msg") != null && !extras.getString("msg").equals("")){
					msgSubmitted = extras.getString("msg");
					if (BratazaApp.DEBUG) Log.v(TAG,"msgSubmitted: "+msgSubmitted);
					msg.setText(msgSubmitted);
				}
				// A forwarded image needs all three extras non-empty; getDataImage then downloads
				// the image to show a thumbnail, while the URLs themselves are what saveMessage
				// sends.
				if(extras.getString("imageUrl") != null && extras.getString("imageOriginalUrl") != null && extras.getString("imageOrientation") != null && !extras.getString("imageUrl").equals("") && !extras.getString("imageOriginalUrl").equals("") && !extras.getString("imageOrientation").equals("")){
					containsForwardedImage = true;
					imageUrlSubmitted = extras.getString("imageUrl");
					imageOriginalUrlSubmitted = extras.getString("imageOriginalUrl");
					imageOrientationSubmitted = extras.getString("imageOrientation");
					if (BratazaApp.DEBUG) Log.v(TAG,"imageUrlSubmitted: "+imageUrlSubmitted);
					if (BratazaApp.DEBUG) Log.v(TAG,"imageOriginalUrlSubmitted: "+imageOriginalUrlSubmitted);
					if (BratazaApp.DEBUG) Log.v(TAG,"imageOrientationSubmitted: "+imageOrientationSubmitted);
					new getDataImage(this).execute(imageUrlSubmitted);
				}else if(extras.getString("videoUrl") != null && !extras.getString("videoUrl").equals("")){
					containsForwardedVideo = true;
					videoUrlSubmitted = extras.getString("videoUrl");
					if (BratazaApp.DEBUG) Log.v(TAG,"videoUrlSubmitted: "+videoUrlSubmitted);
					appContext.displayVideoFileIcon(thisContext, "newmessage");
				}else if(extras.getString("fileUrl") != null && !extras.getString("fileUrl").equals("")){
					containsForwardedFile = true;
					fileUrlSubmitted = extras.getString("fileUrl");
					if (BratazaApp.DEBUG) Log.v(TAG,"fileUrlSubmitted: "+fileUrlSubmitted);
					appContext.displayFileIcon(thisContext, "newmessage");
				}
				// Separate if, so a forwarded position is taken alongside any forwarded file.
				if(extras.getString("position") != null && !extras.getString("position").equals("")){
					containsForwardedPosition = true;
					positionSubmitted = extras.getString("position");
					if (BratazaApp.DEBUG) Log.v(TAG,"positionSubmitted: "+positionSubmitted);
					appContext.displayPositionIcon(thisContext, "newmessage");
				}
			}
		}
	}
	
	@Override
	protected void onStop(){
		if(BratazaApp.DEBUG) Log.v(TAG,"onStop");
		// Later async results see this and skip dialogs and spinner changes.
		isStopped = true;
		super.onStop();
	}

	@Override
	protected void onResume(){
		if(BratazaApp.DEBUG) Log.v(TAG,"onResume");
		isStopped = false;
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// A scan can end in a new instance, e.g. after the device is rotated, which needs the mode.
		outState.putString("qrMode", qrMode);
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		// showDialog caches dialogs by id, so the lists built from changing data remove themselves
		// on dismiss to be rebuilt with current values next time; the two attachment menus have
		// fixed items and stay cached.
		Dialog dialog;
		AlertDialog alertDialog;
		
		switch(id){
		
		case DIALOG_MESSAGE_ATTACHMENT_LIST:
            // Item positions 0, 1 and 2 are the indices the click handler below tests.
            final CharSequence[] attachmentOptions = {String.format(getResources().getString(R.string.image)), String.format(getResources().getString(R.string.video)), String.format(getResources().getString(R.string.other))};
    		
            alertDialog = new AlertDialog.Builder(thisContext)
                   .setTitle(String.format(getResources().getString(R.string.attachmenttype_prompt)))
                   .setItems(attachmentOptions, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int item) {
                           if(item==0){
                           	// An image has a second menu to choose between gallery and camera;
                           	// video and file go straight to their pickers.
                           	showDialog(DIALOG_MESSAGE_IMAGESOURCE_LIST); 
                           }else if(item==1){
                           	selectAttachedVideo();
                           }else if(item==2){
                           	selectAttachedFile();
                           }
                       }
                   }).create();
            
            dialog = alertDialog;
            break;
            
		case DIALOG_MESSAGE_IMAGESOURCE_LIST:
            final CharSequence[] imageSourceOptions = {String.format(getResources().getString(R.string.pickfromgallery)), String.format(getResources().getString(R.string.takephoto))};
    		
            alertDialog = new AlertDialog.Builder(thisContext)
                   .setTitle(String.format(getResources().getString(R.string.attachimage_prompt)))
                   .setItems(imageSourceOptions, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int item) {
                           if(item==0){
                           	selectAttachedImage();
                           }else if(item==1){
                           	selectAttachedImageCamera();
                           }
                       }
                   }).create();
            
            dialog = alertDialog;
            break;

    		case DIALOG_PHONENUMBER_LIST:
    	        
    	        // The numbers are copied when the dialog is built; removeDialog on dismiss makes
    	        // the next contact pick rebuild it.
    	        CharSequence[] contactNumbersChars = contactNumbers.toArray(new CharSequence[contactNumbers.size()]);
    			
    	        alertDialog = new AlertDialog.Builder(thisContext)
    	               .setTitle(String.format(getResources().getString(R.string.phonenumber_prompt))+" "+contactName)
    	               .setItems(contactNumbersChars, new DialogInterface.OnClickListener() {
    	                   public void onClick(DialogInterface dialog, int item) {
    	                       // Adds the chosen number to the "to" field through the same path as
    	                       // a single-number contact.
    	                       enterNumber(contactNumbers.get(item));
    	                   }
    	               }).create();
    	        
    	        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(final DialogInterface dialog) {
                    	removeDialog(DIALOG_PHONENUMBER_LIST);
                    }
                });
    	        
    	        dialog = alertDialog;
            	break;
            	
           case DIALOG_RECIPIENT_LIST:
        	    
        	    // The fields can be overwritten by the next entry's lookup before this dismiss
        	    // fires, so the values for this dialog are fixed here.
        	    final int entryPos = recipientListEntyPos;
        	    final int toArrayLength = recipientListToArrayLength;
        	    
        	    final CharSequence[] recipientDisplayNamesChars = recipientDisplayNames.toArray(new CharSequence[recipientDisplayNames.size()]);
            	   
        	    alertDialog = new AlertDialog.Builder(thisContext)
  	               .setTitle(String.format(getResources().getString(R.string.recipient_prompt)))
  	               .setItems(recipientDisplayNamesChars, new DialogInterface.OnClickListener() {
  	            	   public void onClick(DialogInterface dialog, int item) {
  	            		    // A tap on a list item closes the dialog, so one id per shown list is
  	            		    // appended and the dismiss handler then carries on.
  	            		    participantIds = participantIds+", "+recipientIds.get(item);
  	            	   }
  	               }).create();
  	        
  	        	alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
  	        		@Override
  	        		public void onDismiss(DialogInterface arg0) {
  	        			
  	        			// Entries remain after this one: wait two seconds, drop the cached list
  	        			// and resolve the next entry. Example with three entries: at position 1, 2
  	        			// > 1 continues with entry 2; at position 2 the else branch saves.
  	        			// Dismissing without choosing still continues, adding nothing for this
  	        			// entry.
  	        			if(toArrayLength-1 > entryPos){
  	        				Handler handler = new Handler();
  	        				handler.postDelayed(new Runnable() {
  	        					public void run() {
  	        						// Removed before processEntries so that a later multiple match
  	        						// builds a list with the new names instead of reusing this
  	        						// one.
  	        						removeDialog(DIALOG_RECIPIENT_LIST);
  	        						processEntries(entryPos+1);
  	        					}
  	        				}, 2000);
  		          		}else if(toArrayLength-1 == entryPos){
  		          			if (BratazaApp.DEBUG) Log.v(TAG,"participantIds: "+participantIds);
  		          			// The last entry saves from here, without the okToSend check used
  		          			// elsewhere; getDataReceiverId and the API task cleared okToSend for
  		          			// this case so they do not save as well.
  		          			saveMessage(participantIds);
  		          		}
  	        		}
  	        	});
           
           dialog = alertDialog;
           break;
            	   
            case DIALOG_UNKNOWN_USER:
                // Shown only when the search finds nobody for a single entry, so toArray[0] is
                // that entry and replaces the "//SearchCriteria//" placeholder in the message.
                alertDialog = new AlertDialog.Builder(thisContext)
	    	        .setTitle(String.format(getResources().getString(R.string.unknown_user_title)))
	    	        .setMessage(String.format(getResources().getString(R.string.unknown_user_message).replace("//SearchCriteria//", toArray[0])))
	    	        .setPositiveButton(String.format(getResources().getString(R.string.unknown_user_proceed_action)), new DialogInterface.OnClickListener() {
	    	            public void onClick(DialogInterface arg0, int arg1) {
	    	            	showDialog(DIALOG_INVITE);
	    	            }
	    	        }).setNegativeButton(String.format(getResources().getString(R.string.unknown_user_cancel_action)), new DialogInterface.OnClickListener() {
	    	            public void onClick(DialogInterface arg0, int arg1) {
	    	            	
	    	            }
	    	        })
	    	        .create();
                
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
	        		@Override
	        		public void onDismiss(DialogInterface arg0) {
	        			removeDialog(DIALOG_UNKNOWN_USER);
	        		}
	        		   });
                
                dialog = alertDialog;
                break;
                
            case DIALOG_INVITE:
                alertDialog = new AlertDialog.Builder(thisContext)	 
                    .setTitle(String.format(getResources().getString(R.string.invite_user_title)))
                	.setMessage(String.format(getResources().getString(R.string.invite_user_message)))
	    	        .setPositiveButton(String.format(getResources().getString(R.string.invite_user_through_sms)), new DialogInterface.OnClickListener() {
	    	            public void onClick(DialogInterface arg0, int arg1) {
	    	            	
	    	            	String address;
	    	            	// Still holds the single entry's classification from processEntries,
	    	            	// so the invitation goes to what the user typed.
	    	            	if(toEmail != null){
	    	            		address = toEmail;
	    	            	}else if(toPhone != null){
	    	            		address = toPhone;
	    	            	}else{
	    	            		address = toUsername;
	    	            	}
	    	            	// The invitation text has its "//username//" placeholder replaced by
	    	            	// the user's own username, empty if none is stored.
	    	            	appContext.createSms(thisContext, address, String.format(getResources().getString(R.string.invite_message).replace("//username//",bratazaPreferences.getString("username", ""))));
	    	            }
	    	        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	    	            public void onClick(DialogInterface arg0, int arg1) {
	    	            	
	    	            }
	    	        })
	    	        .create();
                
	    	       alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
	    	           @Override
	    	           public void onDismiss(DialogInterface arg0) {
	    	        	   removeDialog(DIALOG_INVITE);
	    	           }
	    	     });
	    	        
                dialog = alertDialog;
                break;
                
		default:
			dialog = null;
		}
		
		// Unknown ids return null, which the platform treats as no dialog.
		return dialog;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		// The library returns a result only for its own scan request code; for every other request
		// it returns null and the chain below handles the result.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
			if (scanResult != null) {
				
				// This dialog was created by initiateBarcodeScanner before the scan started; an
				// activity recreated during the scan has none.
				if(initiateBarcodeScannerDialog != null) initiateBarcodeScannerDialog.dismiss();
				
				// The contents are null when the scan was cancelled, leaving the message
				// unchanged.
				if(scanResult.getContents() != null){
					String scanData = scanResult.getContents().toString();
					
					// Assumes qrMode is set, which holds because only qrButtonClick starts a scan;
					// the mode is also restored in onCreate.
					if(qrMode.equals("textinput")){
						
						if (BratazaApp.DEBUG) Log.v(TAG,"scanData: "+scanData);
						
						String content = msg.getText().toString();
						// Appended with no separator: "Code: " plus scan "ABC" gives "Code: ABC".
						content = content+scanData;
						
						msg.setText(content);
					}
				}
			}
		
		if (requestCode == PICK_CONTACT_REQUEST) {
			if (resultCode == Activity.RESULT_CANCELED) {
				if (BratazaApp.DEBUG) Log.v(TAG,"PICK_CONTACT_REQUEST, RESULT_CANCELED");   
            } else if (resultCode == Activity.RESULT_OK) {
                if (BratazaApp.DEBUG) Log.v(TAG,"PICK_CONTACT_REQUEST, RESULT_OK");
                // The returned intent's data is the picked contact's URI, which getContactInfo
                // queries.
                getContactInfo(intent);
            }
		}else if(requestCode == PICK_IMAGE_REQUEST){
			
			onPickImageResult(resultCode, intent);
			
		}else if(requestCode == PICK_IMAGE_CAMERA_REQUEST){
			if (resultCode == Activity.RESULT_CANCELED) {
				if (BratazaApp.DEBUG) Log.v(TAG,"PICK_IMAGE_CAMERA_REQUEST, RESULT_CANCELED");   
            } else if (resultCode == Activity.RESULT_OK) {
                if (BratazaApp.DEBUG) Log.v(TAG,"PICK_IMAGE_CAMERA_REQUEST, RESULT_OK");
                // The image is read from cameraOutputFileUri set in selectAttachedImageCamera, not
                // from the returned intent.
                appContext.clearAttachedFile(thisContext, "newmessage");
                appContext.processSelectedFile(thisContext, cameraOutputFileUri, "image", "newmessage");
            }
		}else if(requestCode == PICK_VIDEO_REQUEST){
			if (resultCode == Activity.RESULT_CANCELED) {
				if (BratazaApp.DEBUG) Log.v(TAG,"PICK_VIDEO_REQUEST, RESULT_CANCELED");   
            } else if (resultCode == Activity.RESULT_OK) {
                if (BratazaApp.DEBUG) Log.v(TAG,"PICK_VIDEO_REQUEST, RESULT_OK");
                // A newly picked file replaces any forwarded one, so all forwarded flags are
                // cleared before the shared attachment is reset and filled.
                containsForwardedImage = false;
                containsForwardedVideo = false;
                containsForwardedFile = false;
                appContext.clearAttachedFile(thisContext, "newmessage");
                appContext.getSelectedFile(thisContext, intent, "video", "newmessage");
            }
		}else if(requestCode == PICK_FILE_REQUEST){
			if (resultCode == Activity.RESULT_CANCELED) {
				if (BratazaApp.DEBUG) Log.v(TAG,"PICK_FILE_REQUEST, RESULT_CANCELED");   
            } else if (resultCode == Activity.RESULT_OK) {
                if (BratazaApp.DEBUG) Log.v(TAG,"PICK_FILE_REQUEST, RESULT_OK");
                containsForwardedImage = false;
                containsForwardedVideo = false;
                containsForwardedFile = false;
                appContext.clearAttachedFile(thisContext, "newmessage");
                appContext.getSelectedFile(thisContext, intent, "file", "newmessage");
            }
		}else if(requestCode == PICK_POSITION_REQUEST){
			if (resultCode == Activity.RESULT_CANCELED) {
				if (BratazaApp.DEBUG) Log.v(TAG,"PICK_POSITION_REQUEST, RESULT_CANCELED");   
            } else if (resultCode == Activity.RESULT_OK) {
                if (BratazaApp.DEBUG) Log.v(TAG,"PICK_POSITION_REQUEST, RESULT_OK");
                // The old position is cleared first, so a result without both "lat" and "lon"
                // leaves no position attached.
                containsForwardedPosition = false;
                appContext.clearAttachedPosition(thisContext, "newmessage");
                
                if(intent != null){
        			Bundle extras = intent.getExtras();
        			if(extras != null){
        				if(extras.getString("lat") != null && extras.getString("lon") != null){
        					// Stored as "lat,lon", for example "59.3,18.0".
        					String position = extras.getString("lat")+","+extras.getString("lon");
        					appContext.processSelectedPosition(thisContext, "newmessage", position);
        				}
        			}
        		}
        	}
		}
		
	}
	
	public void selectContactClick(View v){
		
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_PICK);
		// Picking from the contacts directory returns a contact URI, handled under
		// PICK_CONTACT_REQUEST.
		intent.setData(ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(intent, PICK_CONTACT_REQUEST);
	}
	
	public void cameraButtonClick(View v){
		// One file attachment at a time: with any forwarded or picked file present, the button
		// offers removal instead of adding, and the user taps again afterwards to attach another.
		if(containsForwardedImage || containsForwardedVideo || containsForwardedFile || appContext.attachedFileType != null){
			
			DialogInterface.OnClickListener attachedFileClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						containsForwardedImage = false;
						containsForwardedVideo = false;
						containsForwardedFile = false;
						// Yes clears both the forwarded flags and the shared attachment; no leaves
						// everything as is.
						appContext.clearAttachedFile(thisContext, "newmessage");
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(thisContext);
			builder.setMessage(R.string.removeattachedfile_confirm).setPositiveButton(getString(R.string.yes), attachedFileClickListener)
			   .setNegativeButton(getString(R.string.no), attachedFileClickListener).show();
		}else{
			showDialog(DIALOG_MESSAGE_ATTACHMENT_LIST);
		}
	}
	
	public void positionButtonClick(View v){
		// Same toggle as the camera button: an existing position is offered for removal, otherwise
		// the map picker opens.
		if(containsForwardedPosition || appContext.attachedPosition != null){
			
			DialogInterface.OnClickListener attachedPositionClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						containsForwardedPosition = false;
						appContext.clearAttachedPosition(thisContext, "newmessage");
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(thisContext);
			builder.setMessage(R.string.removeattachedposition_confirm).setPositiveButton(getString(R.string.yes), attachedPositionClickListener)
			   .setNegativeButton(getString(R.string.no), attachedPositionClickListener).show();
		}else{
			selectAttachedPosition();
		}
	}
	
	public void qrButtonClick(View v){
		// Marks that the scan result goes into the message text before the scanner is started.
		qrMode = "textinput";
		gotoScanBarcode();
	}
	
	public void selectAttachedImage(){
		PickImageUtility.startActivityToPickImageForResult(PICK_IMAGE_REQUEST, this);
	}
	
	/**
	 * Called from onActivityResult for PICK_IMAGE_REQUEST; result codes other than OK and CANCELED
	 * do nothing.
	 */
	private void onPickImageResult(int resultCode, Intent intent) {
        if (resultCode == RESULT_CANCELED) {
            if (BratazaApp.DEBUG) Log.v(TAG, "Pick image from gallery canceled");
            return;
        }

        if(resultCode == RESULT_OK){

        	if (BratazaApp.DEBUG) Log.v(TAG, "Image picked from gallery");
        	
        	// Gallery images follow the same replace rule as video and file: forwarded flags off,
        	// shared attachment reset, then filled from the returned intent.
        	containsForwardedImage = false;
        	containsForwardedVideo = false;
        	containsForwardedFile = false;
        	appContext.clearAttachedFile(thisContext, "newmessage");
        	appContext.getSelectedFile(thisContext, intent, "image", "newmessage");
        }
       
    }
	
	public void selectAttachedImageCamera(){

		 // The file name is the current time in milliseconds plus ".jpg" inside DCIM/Camera on
		 // external storage; this directory is not created here.
		 String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
		 String imageFilePath = extStorageDirectory+"/DCIM/Camera/";
		 String imageFileName = Long.toString(System.currentTimeMillis())+".jpg";
		 File outfileImage = new File(imageFilePath, imageFileName);
		
		 cameraOutputFileUri = Uri.fromFile(outfileImage);
		 if (BratazaApp.DEBUG) Log.v(TAG,"cameraOutputFileUri: "+cameraOutputFileUri);
		
		 Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		 // EXTRA_OUTPUT tells the camera app where to write the full image, which is why the
		 // result handler reads the URI field.
		 intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputFileUri);
		 startActivityForResult(intent, PICK_IMAGE_CAMERA_REQUEST);
	}
	
	public void selectAttachedVideo(){
		
		Intent intent = new Intent(Intent.ACTION_PICK);
		// ACTION_PICK with a video MIME type lets the user choose from existing videos.
		intent.setType("video/*");
		startActivityForResult(intent, PICK_VIDEO_REQUEST);
	}
	
	public void selectAttachedFile(){
				
		Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
		// Any MIME type is accepted; the chooser lets the user pick which app supplies the
		// content.
		getContentIntent.setType("*/*");

		Intent intent = Intent.createChooser(getContentIntent, "Choose a file");
		startActivityForResult(intent, PICK_FILE_REQUEST);
	}
	
	public void selectAttachedPosition(){
		Intent intent = new Intent();
		intent.setClass(thisContext, ViewMap.class);
		// ViewMap is opened in "select" mode and is expected to return "lat" and "lon" extras,
		// which onActivityResult reads.
		intent.putExtra("mode", "select");
		// CLEAR_TOP with SINGLE_TOP reuses an existing map activity on the stack rather than
		// stacking a second one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, PICK_POSITION_REQUEST);
	}
	
	public void gotoScanBarcode(){
		// The three nulls fill the task's Void varargs.
		new initiateBarcodeScanner(this).execute(null,null,null);
	}
	
	/**
	 * Shows a progress dialog, then starts the scan on the UI thread. The background step does
	 * nothing; the task only orders the dialog before the scan. The result arrives in
	 * onActivityResult, which dismisses the dialog; when no scanner app is installed, initiateScan
	 * shows its install prompt instead and the dialog is dismissed here.
	 */
	public class initiateBarcodeScanner extends AsyncTask<Void, Void, Void>{
		
		public initiateBarcodeScanner(NewMessage newMessage){
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Kept in the outer field so that a later onActivityResult can dismiss it.
			initiateBarcodeScannerDialog = new ProgressDialog(thisContext);
			initiateBarcodeScannerDialog.setMessage(getResources().getString(R.string.initiatingbarcodescanner_message));
			initiateBarcodeScannerDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}
		
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			IntentIntegrator integrator = new IntentIntegrator((Activity) thisContext);
		  	if (integrator.initiateScan() != null) initiateBarcodeScannerDialog.dismiss();
		}
	}
	
	/**
	 * Checks the two fields, then starts the recipient chain; the message text itself is read
	 * again by saveMessage.
	 */
	public void sendClick(View v){
		
		if(BratazaApp.DEBUG) Log.v(TAG,"sendClick");
		
		// Hides the keyboard so error dialogs and recipient lists are not covered.
		appContext.hideKeyboard(thisContext);
		
		String toString = to.getText().toString();
		String messageString = msg.getText().toString();
		
		if(toString.equals("")){
			appContext.showDialog(thisContext,"ok", String.format(getResources().getString(R.string.error_message_no_to)));
		}else if(messageString.equals("")){
			appContext.showDialog(thisContext,"ok", String.format(getResources().getString(R.string.error_message_empty)));
		}else{
			// Each send starts from a clean state: allowed to send, with only the user's own id in
			// the participant list.
			okToSend = true;
			participantIds = bratazaPreferences.getString("userId", "");
			toArray = toString.split("[,; ]+");
			processEntries(0);
		}
	}
	
	/**
	 * Resolves entry entryPos and, directly or through callbacks and dialogs, the entries after
	 * it. A self-address clears okToSend and continues synchronously; any other entry goes to
	 * getDataReceiverId, which continues the chain itself. The recursion depth grows with the
	 * entry count on synchronous paths.
	 */
	public void processEntries(int entryPos){
		if (BratazaApp.DEBUG) Log.v(TAG,"processEntries("+entryPos+")");
		
		// Cleared so that exactly one of the three is set for this entry and nothing from the
		// previous entry leaks into the lookup.
		toEmail = null;
		toPhone = null;
		toUsername = null;
		
		// Trim removes whitespace the split pattern does not cover, such as tabs or line breaks.
		toArray[entryPos] = toArray[entryPos].trim();
		
        if (BratazaApp.DEBUG) Log.v(TAG,"toArray["+entryPos+"]: "+toArray[entryPos]);
        
        // Tried in order email, phone, username; whatever matches neither helper is treated as a
        // username.
        if(appContext.isEmailAddress(toArray[entryPos])){
        	toEmail = toArray[entryPos];
        	if(BratazaApp.DEBUG) Log.v(TAG,"toEmail: "+toEmail);
        	// Sending to oneself is refused; when this is the last entry nothing is saved, because
        	// okToSend is false and this branch does not call saveMessage.
        	if(toEmail.equals(bratazaPreferences.getString("email", ""))){
        		if(!isStopped) appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_message_self1))+toEmail+String.format(getResources().getString(R.string.error_message_self2)));
        		okToSend = false;
        		if(toArray.length-1 > entryPos) processEntries(entryPos + 1);
        	}else{
        		getDataReceiverId(entryPos);
        	}
        }else if(appContext.isPhoneNumber(toArray[entryPos])){
        	// The phone number is normalised before it is compared with the own number and used as
        	// the search text.
        	toPhone = appContext.convertPhoneNumber(toArray[entryPos]);
        	if(BratazaApp.DEBUG) Log.v(TAG,"toPhone: "+toPhone);
        	if(appContext.isOwnPhone(toPhone, bratazaPreferences.getString("phone", ""))){
        		if(!isStopped) appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_message_self1))+toPhone+String.format(getResources().getString(R.string.error_message_self2)));
        		okToSend = false;
        		if(toArray.length-1 > entryPos) processEntries(entryPos + 1);
        	}else{
        		getDataReceiverId(entryPos);
        	}
        }else{
        	toUsername = toArray[entryPos];
        	if(BratazaApp.DEBUG) Log.v(TAG,"toUsername: "+toUsername);
        	// The username is compared with the stored own username through the same isOwnPhone
        	// helper used for phone numbers.
        	if(appContext.isOwnPhone(toUsername, bratazaPreferences.getString("username", ""))){
        		if(!isStopped) appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_message_self1))+toUsername+String.format(getResources().getString(R.string.error_message_self2)));
        		okToSend = false;
        		if(toArray.length-1 > entryPos) processEntries(entryPos + 1);
        	}else{
        		getDataReceiverId(entryPos);
        	}
        }
	}
	
	/**
	 * Looks up the current entry and collects its matches into recipientIds and
	 * recipientDisplayNames. When connected this starts the API task, which continues the chain
	 * from onPostExecute; otherwise it searches cached users synchronously and continues here.
	 */
	public void getDataReceiverId(int entryPos){
		
		if (BratazaApp.DEBUG) Log.v(TAG,"getDataReceiverId("+entryPos+")");
		
		String toStr;
		if(toEmail != null){
    		toStr = toEmail;
    	}else if(toPhone != null){
    		toStr = toPhone;
    	}else{
    		toStr = toUsername;
    	}
		
		if (BratazaApp.DEBUG) Log.v(TAG,"toStr: "+toStr);
			
		// Cleared per entry so an earlier entry's matches cannot be chosen for this one.
		recipientIds.clear();
		recipientDisplayNames.clear();
		
		if (appContext.isConnected()){
			// An expired token triggers a new login and the chain stops here: no further entries
			// are processed and nothing is saved.
			if(BratazaApp.authenticationTokenController().tokenHasExpired()){
				appContext.reLogin(thisContext);
			}else{
				// The position travels as a string because the task's parameters are all strings.
				new getDataReceiverIdFromAPI(this).execute(String.valueOf(entryPos),toStr);
			}
		}else{
			Cursor cursorUser;
    		// Offline, the local user table is searched by the column matching the entry's
    		// classification.
    		if(toEmail != null){
        		cursorUser = appContext.dbAdapter.fetchPostUsersByEmail(toStr);
        	}else if(toPhone != null){
        		cursorUser = appContext.dbAdapter.fetchPostUsersByPhone(toStr);
        	}else{
        		cursorUser = appContext.dbAdapter.fetchPostUsersByUsername(toStr);
        	}
			// The activity manages the cursor's lifecycle, so it is not closed here.
			startManagingCursor(cursorUser);
			
			if (BratazaApp.DEBUG) Log.v(TAG,"cursorUser.getCount(): "+cursorUser.getCount());
			// Every matching row is added, so a value shared by several cached users yields a
			// multiple match.
			if(cursorUser.getCount() != 0){
				for(int i=0; i<cursorUser.getCount(); i++){
					cursorUser.moveToPosition(i);
					String userId = cursorUser.getString(cursorUser.getColumnIndexOrThrow("userId"));
					String userDisplayName = cursorUser.getString(cursorUser.getColumnIndexOrThrow("userDisplayName"));
					if (BratazaApp.DEBUG) Log.v(TAG,"userId (local): "+userId);
					if (BratazaApp.DEBUG) Log.v(TAG,"userDisplayName (local): "+userDisplayName);
					recipientIds.add(userId);
		    		recipientDisplayNames.add(userDisplayName);
			    }
				if(cursorUser.getCount() > 1){
					if (BratazaApp.DEBUG) Log.v(TAG,cursorUser.getCount()+" users");
					// On the last entry okToSend is cleared because saving after a multiple match is
					// left to the recipient dialog's dismiss handler, not the check below.
					if(toArray.length-1 == entryPos) okToSend = false;
					recipientListEntyPos = entryPos;
					recipientListToArrayLength = toArray.length;
					showDialog(DIALOG_RECIPIENT_LIST);
				}else{
					if (BratazaApp.DEBUG) Log.v(TAG,"1 user");
		          	// A single match is added without a dialog, then the next entry is resolved
		          	// before the check below runs.
		          	participantIds = participantIds+", "+recipientIds.get(0);
		          	if(toArray.length-1 > entryPos) processEntries(entryPos + 1);
		      	}
			}else{
				// No cached match: the message adds a hint that lookup without internet only finds
				// known users, and this entry blocks saving.
				if(!isStopped) appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_message_recipientlookup))+" \""+toStr+"\" "+String.format(getResources().getString(R.string.error_message_recipientlookup_no_internet)));
				okToSend = false;
				if(toArray.length-1 > entryPos) processEntries(entryPos + 1);
			}
			
			// Only the frame for the last entry saves. Example with two single matches: frame 0
			// appends its id and calls processEntries(1); frame 1 appends and saves because 1
			// equals 1 and okToSend is true; back in frame 0 the check fails because 1 is not 0.
			if(toArray.length-1 == entryPos && okToSend == true){
    			if (BratazaApp.DEBUG) Log.v(TAG,"participantIds: "+participantIds);
    			saveMessage(participantIds);
    		}
		}
	}
	
	/**
	 * Posts the search to the server in the background and, on the UI thread, caches each returned
	 * user locally, collects the matches and continues the chain exactly as the offline branch
	 * does.
	 */
	public class getDataReceiverIdFromAPI extends AsyncTask<String, Integer, Boolean> {
		
		String toStr;
		int entryPos;
		/**
		 * Recorded just before the request so that a successful reply extends the token expiration
		 * from the time it was sent.
		 */
		Date localRequestTime;
		String responseString;
		
		public getDataReceiverIdFromAPI(NewMessage newMessage){
		}
		
		@Override
		protected void onPreExecute(){
			// Starts the frame animation on the spinner while the request runs.
			ImageView spinner = (ImageView) findViewById(R.id.newmessage_spinner);
			spinner.setBackgroundResource(R.drawable.spinner_animation);
			AnimationDrawable frameAnimation = (AnimationDrawable)spinner.getBackground();
			frameAnimation.start();
			spinner.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(String... args) {
			// Arguments arrive as (position, search text) from getDataReceiverId.
			entryPos = Integer.valueOf(args[0]);
			toStr = args[1];
			boolean taskSuccess;
			
			String url = Brataza.webappPath + "/app/inboxes/search";
			if(BratazaApp.DEBUG) Log.v(TAG,"getDataReceiverIdFromAPI, url: "+url);
			
			HttpPost httppost = new HttpPost(url);
			httppost.addHeader("Content-Type","application/json");
			
			try{
				// Request body: {"authenticationToken": token, "data": {"query": search text,
				// "inboxId": default inbox}}.
				JSONObject data = new JSONObject();
				JSONObject reqObject = new JSONObject();
				
				data.put("query", toStr);
				data.put("inboxId", bratazaPreferences.getString("defaultInboxId", ""));
				
				reqObject.put("authenticationToken", bratazaPreferences.getString("token", ""));
				reqObject.put("data", data);
				
				StringEntity se = new StringEntity(reqObject.toString(),"UTF-8");
				// Only the data part is logged, the full request carries the authentication token
				if (BratazaApp.DEBUG) Log.v(TAG,"getDataReceiverIdFromAPI, request: "+ data.toString());
				
				httppost.setEntity(se);

				HttpClient httpclient = HttpClientFactory.createHttpClient();
				localRequestTime = new Date();
				HttpResponse response = httpclient.execute(httppost);
				// The whole response body is read into a string here, off the UI thread, and
				// parsed in onPostExecute.
				responseString = BratazaApp.inputStreamToString(response.getEntity().getContent()).toString();
				if (BratazaApp.DEBUG) Log.v(TAG,"getDataReceiverIdFromAPI, responseString: "+responseString);
				taskSuccess = true;
			}catch(Exception e){
				if (BratazaApp.DEBUG) Log.v(TAG,"getDataReceiverIdFromAPI, doInBackground, Exception: "+e);
				taskSuccess = false;
			}
			
			return taskSuccess;
		}

		@Override
		protected void onPostExecute(Boolean taskSuccess){
			// A failed request only hides the spinner; the chain stops with no message, no further
			// entries and no save.
			if(taskSuccess == false){
				if (BratazaApp.DEBUG) Log.v(TAG,"getDataReceiverIdFromAPI, http request failed");
				if(!isStopped){
					ImageView spinner = (ImageView) findViewById(R.id.newmessage_spinner);
					spinner.setVisibility(View.INVISIBLE);
				}
			}else{
				try{
					// The "status" value decides the branch: "Success", "Unauthorized" or any
					// other value, which is treated as an error.
					String status = BratazaApp.getJSONValue(responseString, "status");
					if(BratazaApp.DEBUG) Log.v(TAG,"getDataReceiverIdFromAPI, status: "+status);
					if(status != null){
						if(status.equals("Success")){
							// Only a successful reply refreshes the token expiration, based on the
							// time the request was sent.
							BratazaApp.authenticationTokenController().updateExpirationTime(localRequestTime);
							JSONArray userArray = BratazaApp.getJSONArray(responseString, "data");
							if(userArray != null && userArray.length() > 0){
								for(int i=0 ; i<userArray.length() ; ++i){
									try{
										String userString = userArray.get(i).toString();
							                  
										String userId = BratazaApp.getJSONValue(userString, "userId");
										String username = BratazaApp.getJSONValue(userString, "username");
										String userDisplayName = BratazaApp.getJSONValue(userString, "userDisplayName");
										String phoneNumber = BratazaApp.getJSONValue(userString, "phoneNumber");
										String emailAddress = BratazaApp.getJSONValue(userString, "emailAddress");
										String avatar = BratazaApp.getJSONValue(userString, "avatar");
										
								        if (BratazaApp.DEBUG) Log.v(TAG,"userId: "+userId);
								        if (BratazaApp.DEBUG) Log.v(TAG,"username: "+username);
								        if (BratazaApp.DEBUG) Log.v(TAG,"userDisplayName: "+userDisplayName);
								        if (BratazaApp.DEBUG) Log.v(TAG,"phoneNumber: "+phoneNumber);
								        if (BratazaApp.DEBUG) Log.v(TAG,"emailAddress: "+emailAddress);
								        if (BratazaApp.DEBUG) Log.v(TAG,"avatar: "+avatar);
								        
								        // The cached row is deleted and then recreated, so later
								        // offline lookups in getDataReceiverId find the current
								        // details.
								        appContext.dbAdapter.deletePostUsers(userId);
								        appContext.dbAdapter.createPostUsers(userId, username, userDisplayName, phoneNumber, emailAddress, avatar);
								        
								        recipientIds.add(userId);
								        recipientDisplayNames.add(userDisplayName);
									}catch(JSONException e){       
				                    	if (BratazaApp.DEBUG) Log.v(TAG,"getDataReceiverIdFromAPI, users processing, JSONException: "+e);
				                    	if(!isStopped) appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_message_recipientlookup))+" \""+toStr+"\"");
				                    	okToSend = false;
				                    	if(toArray.length-1 > entryPos) processEntries(entryPos + 1);
				                    }
								}
								// Several matches leave the choice to DIALOG_RECIPIENT_LIST. The
								// dialog is not shown while stopped, so in that case the chain
								// ends here. Only on the last entry does the dialog's dismiss save, so
								// only there okToSend is cleared to keep the check below from saving.
								if(userArray.length() > 1){
									if (BratazaApp.DEBUG) Log.v(TAG,userArray.length()+" users");
									if(toArray.length-1 == entryPos) okToSend = false;
									recipientListEntyPos = entryPos;
									recipientListToArrayLength = toArray.length;
									if(!isStopped) showDialog(DIALOG_RECIPIENT_LIST);
								}else{
									if (BratazaApp.DEBUG) Log.v(TAG,"1 user");
						          	// A single match is added directly and the next entry is
						          	// resolved at once.
						          	participantIds = participantIds+", "+recipientIds.get(0);
						          	if(toArray.length-1 > entryPos) processEntries(entryPos + 1);
						      	}
							}else{
								// No match: a single-entry send offers the unknown-user and invite
								// dialogs, a multi-entry send shows a plain message naming the
								// entry; either way this entry blocks saving.
								if(!isStopped){
									if(toArray.length == 1){
										showDialog(DIALOG_UNKNOWN_USER);
									}else{
										appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_message_no_recipient_found))+" \""+toStr+"\"");
									}
								}
								okToSend = false;
								if(toArray.length-1 > entryPos) processEntries(entryPos + 1);
							}
						}else if(status.equals("Unauthorized")){
							// The token was rejected: log in again; the chain stops, since no next
							// entry is started.
							appContext.reLogin(thisContext);
							okToSend = false;
						}else{
							// Only the first error's code and message are read, and they are only
							// logged; the user sees a generic lookup error.
							JSONArray errorsArray = BratazaApp.getJSONArray(responseString, "errors");
							String errorCode = "";
							String errorMessage = "";
							if(errorsArray != null){
								String errorString = errorsArray.get(0).toString();
								errorCode = BratazaApp.getJSONValue(errorString, "errorCode");
								errorMessage = BratazaApp.getJSONValue(errorString, "errorMessage");
							}
							if(BratazaApp.DEBUG) Log.v(TAG,"getDataReceiverIdFromAPI, status: "+status+" (errorCode: "+errorCode+", errorMessage: "+errorMessage+")");
							
							if(!isStopped) appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_message_recipientlookup))+" \""+toStr+"\"");
							okToSend = false;
							if(toArray.length-1 > entryPos) processEntries(entryPos + 1);
						}
					}else{
						if (BratazaApp.DEBUG) Log.v(TAG,"getDataReceiverIdFromAPI, invalid response");
						if(!isStopped) appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_message_recipientlookup))+" \""+toStr+"\"");
						okToSend = false;
						if(toArray.length-1 > entryPos) processEntries(entryPos + 1);
					}
				}catch(Exception e){
					if (BratazaApp.DEBUG) Log.v(TAG,"getDataReceiverIdFromAPI, onPostExecute, Exception: "+e);
					if(!isStopped) appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_message_recipientlookup))+" \""+toStr+"\"");
					okToSend = false;
					if(toArray.length-1 > entryPos) processEntries(entryPos + 1);
				}
				
				// Same last-entry save check as the offline branch, reached after the next entries
				// have been started.
				if(toArray.length-1 == entryPos && okToSend == true){
					if (BratazaApp.DEBUG) Log.v(TAG,"participantIds: "+participantIds);
					saveMessage(participantIds);
				}
				
				// The spinner is hidden only while the activity is visible.
				if(!isStopped){
					ImageView spinner = (ImageView) findViewById(R.id.newmessage_spinner);
					spinner.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	/**
	 * Stores the message through appContext.saveOfflineMessage with the gathered ids and
	 * attachments, then clears the shared attachment state and closes the screen with RESULT_OK.
	 */
	public void saveMessage(String participantIds){
		
		// Only the own id in the list means every entry failed or was skipped, so nothing is
		// stored.
		if(participantIds.equals(bratazaPreferences.getString("userId", ""))){
			if(!isStopped) appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_message_no_recipients_selected)));
		}else{
			String attachmentType = null;
			String attachmentPath = null;
			String attachmentUrl = null;
			String attachmentOriginalUrl = null;
			String attachmentOrientation = null;
			String position = null;
			// The QR fields are always passed as null from this screen.
			String qrUrl = null;
			String qrResponseType = null;
			String qrKeepOpen = null;
			String qrImmediateResponse = null;
			String qrSendAsMessage = null;
			
			// A picked file, held in appContext, wins over a forwarded one; picked files pass a
			// local path, forwarded ones pass their URLs.
			if(appContext.attachedFileType != null){
				if(appContext.attachedFileType.equals("image")){
					attachmentType = "image";
					attachmentPath = appContext.attachedFilePath;
				}else if(appContext.attachedFileType.equals("video")){
					attachmentType = "video";
					attachmentPath = appContext.attachedFilePath;
				}else if(appContext.attachedFileType.equals("file")){
					attachmentType = "file";
					attachmentPath = appContext.attachedFilePath;
				}
			}else if(containsForwardedImage || containsForwardedVideo || containsForwardedFile){
				if(containsForwardedImage){
					attachmentType = "image";
					attachmentUrl = imageUrlSubmitted;
					attachmentOriginalUrl = imageOriginalUrlSubmitted;
					attachmentOrientation = imageOrientationSubmitted;
				}else if(containsForwardedVideo){
					attachmentType = "video";
					attachmentUrl = videoUrlSubmitted;
				}else if(containsForwardedFile){
					attachmentType = "file";
					attachmentUrl = fileUrlSubmitted;
				}
			}
			if(appContext.attachedPosition != null || containsForwardedPosition){
				// A forwarded position wins over a picked one when both are set.
				if(containsForwardedPosition){
					position = positionSubmitted;
				}else{
					position = appContext.attachedPosition;
				}
			}
			
			String inboxId = bratazaPreferences.getString("defaultInboxId", "");
			String content = msg.getText().toString();
			// A new message is stored with conversation id "0" and the default inbox.
			String conversationId = "0";
			appContext.saveOfflineMessage(thisContext, null, conversationId, inboxId, participantIds, content, attachmentType, attachmentPath, attachmentUrl, attachmentOriginalUrl, attachmentOrientation, position, qrUrl, qrResponseType, qrKeepOpen, qrImmediateResponse, qrSendAsMessage);
			// Shared attachment state lives in appContext beyond this activity, so it is cleared
			// once it has been handed over.
			appContext.clearAttachedFile(thisContext, "newmessage");
			appContext.clearAttachedPosition(thisContext, "newmessage");
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
	
	/**
	 * The back key clears the shared attachment and position before default handling closes the
	 * activity; the key event itself is not consumed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    switch(keyCode)  {
	        case KeyEvent.KEYCODE_BACK:
	        	appContext.clearAttachedFile(thisContext, "newmessage");
	        	appContext.clearAttachedPosition(thisContext, "newmessage");
	        	break;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The on-screen back button does the same clean-up as the back key, then finishes without a
	 * result.
	 */
	public void backClick(View v){
		appContext.clearAttachedFile(thisContext, "newmessage");
		appContext.clearAttachedPosition(thisContext, "newmessage");
		finish();
	}
	
	/**
	 * Reads the picked contact and adds its phone number to "to": one number directly, several
	 * through DIALOG_PHONENUMBER_LIST, none with an error message.
	 */
	protected void getContactInfo(Intent intent) {
		// Cleared so the numbers dialog lists only this contact's numbers.
		contactNumbers.clear();
		
        Cursor cursor =  getContentResolver().query(intent.getData(), null, null, null, null);
        
        while (cursor.moveToNext()) {

            String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            contactName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
            
            String hasPhone;
            // The provider reports "1" when the contact has a phone number
            if(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)).equalsIgnoreCase("1")){
            	// The flag is turned into "true" or "false" and then parsed, so anything other
            	// than "1" counts as no phone.
            	hasPhone = "true";
            }else{
            	hasPhone = "false";
            }

            if (Boolean.parseBoolean(hasPhone)) {

                // Selects phone rows whose CONTACT_ID equals this contact's id.
                Cursor phone = getContentResolver().query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId,
                                null, null);

                while (phone.moveToNext()) {
                    String phoneNumber = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    if(BratazaApp.DEBUG) Log.v(TAG,"phoneNumber: "+phoneNumber);
                    contactNumbers.add(phoneNumber);
                }
                phone.close();
                
            }
            
            if(contactNumbers.size() == 0){
            	appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_no_phonenumbers))+" "+contactName);
            	// A contact without numbers empties the whole "to" field, including entries typed
            	// earlier.
            	to.setText("");
            }else if(contactNumbers.size() == 1){
            	if(BratazaApp.DEBUG) Log.v(TAG,"contactNumbers.get(0): "+contactNumbers.get(0));
            	enterNumber(contactNumbers.get(0));
            }else if(contactNumbers.size() > 1){
            	for(int i=0; i<contactNumbers.size(); i++){
            		if(BratazaApp.DEBUG) Log.v(TAG,"contactNumbers.get("+i+"): "+contactNumbers.get(i));
            	}
            	// The dialog reads contactNumbers and contactName when built, both set just above.
            	showDialog(DIALOG_PHONENUMBER_LIST);
            }
            
        }
        
        cursor.close();
    }
	
	/**
	 * Appends the cleaned number to the "to" field with "; " when text is already present, a
	 * separator the send split accepts. Example: "0701" then "0702" gives "0701; 0702".
	 */
	public void enterNumber(String selectedNumber){
		String convertedNumber = convertNumber(selectedNumber);
		
		String oldTo = to.getText().toString();
		if(oldTo.length() > 0){
			to.setText(oldTo+"; "+convertedNumber);
		}else{
			to.setText(convertedNumber);
		}
	}
	
	/**
	 * Strips spaces, hyphens and parentheses and keeps every other character: "(070) 123-45 67"
	 * gives "0701234567", and "+46 70" gives "+4670".
	 */
	public String convertNumber(String selectedNumber){
		String convertedNumber = selectedNumber;
		
		convertedNumber = convertedNumber.replace(" ","");
		convertedNumber = convertedNumber.replace("-","");
		convertedNumber = convertedNumber.replace("(","");
		convertedNumber = convertedNumber.replace(")","");
		
		return convertedNumber;
	}
	
	/**
	 * Downloads a forwarded image by URL, stores a resized thumbnail in
	 * appContext.attachedFileIcon and shows it; failures show a message based on the HTTP status.
	 */
	public class getDataImage extends AsyncTask<String, Integer, Boolean> {
		
		/**
		 * Stays 0 when the request throws before a status is read, which selects the unspecified
		 * error message.
		 */
		private int statusCode;
		
		public getDataImage(Activity activity){
		}
		
		@Override
		protected void onPreExecute(){
		}
		
		@Override
		protected Boolean doInBackground(String... args) {
			
			String url = args[0];
			if(BratazaApp.DEBUG) Log.v(TAG,"url: "+url);
			
			boolean gotData = false;
			HttpGet httpget = new HttpGet(url);
			try{
				HttpClient httpclient = HttpClientFactory.createHttpClient();
				HttpResponse response = httpclient.execute(httpget);
				
				// Only status 200 counts as success; any other code is kept for onPostExecute to
				// choose its message.
				statusCode = response.getStatusLine().getStatusCode();
				if(BratazaApp.DEBUG) Log.v(TAG,"statusCode: "+statusCode);

				if(statusCode == 200){
					gotData = true;
					appContext.attachedFileIcon = appContext.getManageableBitmapFromHttpResponse(response);
					// The downloaded bitmap is replaced by a copy fitted to the maximum thumbnail
					// height and width that appContext defines.
					appContext.attachedFileIcon = appContext.getImageFixedSize(appContext.attachedFileIcon, appContext.imageThumbHeightMaxDip, appContext.imageThumbWidthMaxDip);
				}else{
					if(BratazaApp.DEBUG) Log.v(TAG,"statusCode: "+statusCode);
					gotData = false;
				}
			}catch(Exception e){
		        if(BratazaApp.DEBUG) Log.v(TAG,"getDataImage, doInBackground, Exception: "+e);
		    	gotData = false;
		    }
			
			return gotData;
		}
		
		@Override
		protected void onPostExecute(Boolean taskSuccess){
			if(taskSuccess == false){
				if(BratazaApp.DEBUG) Log.v(TAG,"getDataImage, http request failed");
				// 401 and 404 get their own messages; every other failure, including a thrown
				// exception, gets the unspecified one.
				if(statusCode == 401){
					if(!isStopped) appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_cloudservice_401)));
				}else if(statusCode == 404){
					if(!isStopped) appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_cloudservice_404)));
				}else{
					if(!isStopped) appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_cloudservice_unspecified)));
				}
			}else{
				// The thumbnail is shown only when a bitmap was produced.
				if(appContext.attachedFileIcon != null) appContext.displayThumb(thisContext, "newmessage");
			}
		}
	}
}
