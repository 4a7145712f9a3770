/*
 * Application-wide object holding the preferences, the database adapter and the token controller,
 * plus helpers that activities call for JSON lookup, phone checks, image downsampling,
 * attachments, drafts, offline messages, notifications and widget updates. A send goes through
 * sendOfflineMessage either straight to postDataMessage or, for a local file, to
 * sendOfflineMessageWithAttachment, which checks the token and then starts FileUploadService.
 * Failed sends end in errorSaveOffline, which flags the stored row and posts a notification.
 * Relogin chains postDataReLogin, getDataUserDetails and postDataUpdateUserDevice, with
 * postDataAddUserDevice as fallback. The attachedFile and attachedPosition fields hold one pending
 * attachment and one position, shared by the process, display and clear methods.
 */
package com.brataza.android.widget;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.brataza.android.api.services.AuthenticationTokenController;
import com.brataza.android.widget.gcm.GcmController;
import com.brataza.android.widget.utilities.AlertDialogCreator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BratazaApp extends Application
{
	/**
	 * Log tag used by every debug line in this class and its inner tasks.
	 */
	static String TAG = "BratazaApp";
	/**
	 * Any value above zero turns on all Log.v calls guarded by DEBUG; zero turns them off.
	 */
	public static int LOGLEVEL = 1;
	/**
	 * Computed once when the class is initialised, so changing LOGLEVEL later at runtime does not
	 * change DEBUG.
	 */
	public static boolean DEBUG = LOGLEVEL > 0 ? true : false;	

	/**
	 * Opened in onCreate from the private "BratazaPrefs" file; the inner tasks read the token,
	 * username, password, deviceId and macAddress keys from it.
	 */
	SharedPreferences bratazaPreferences;
	/**
	 * One editor shared by every writer in the app; puts only reach storage once commit is called,
	 * as getDataUserDetails does after storing the profile fields.
	 */
	SharedPreferences.Editor bratazaPreferencesEditor;

	/**
	 * Static so the static accessor at the end can return it without an instance; it holds null
	 * until onCreate has run.
	 */
	private static AuthenticationTokenController _authenticationTokenController;

	/**
	 * Sent as the AppVersion value in the device update and register requests.
	 */
	int versionCode;
	String versionName;

	/**
	 * Sent as instanceName inside the data object of the user details, create-message and
	 * authenticate requests.
	 */
	public String instanceName = "mobileresponse";
	
	/**
	 * Set in onCreate; used for widget lookups, toasts and db-update broadcasts that should not
	 * depend on a particular activity.
	 */
	Context appContext;
	
	/**
	 * Stays null until extractColors finds the notification title color; createJobNotification
	 * applies it only below API level 9, the same range where extractColors runs.
	 */
	public Integer notificationTextColor = null;
    /**
     * Assigned only when createJobNotification posts a notification; postDataMessage reads it
     * afterwards to cancel the message notification.
     */
    NotificationManager mNotificationManager;
    /**
     * Marker title put into a throwaway notification so recurseGroup can find the TextView that
     * renders it and read its text color.
     */
    final String COLOR_SEARCH_RECURSE_TIP = "SOME_SAMPLE_TEXT";
	
	/**
	 * Activity of the most recent showDialog call; the dialog button listeners read this field
	 * when clicked, so a later showDialog replaces the activity they act on.
	 */
	Context dialogActivityContext;
	
	/**
	 * Thumbnail bounds in dip; the attachment code converts them with pxFromDip before calling
	 * getImageFixedSize.
	 */
	int imageThumbHeightMaxDip = 36;
	int imageThumbWidthMaxDip = 36;
	int imageThumbHeightMaxPx = 72;
	int imageThumbWidthMaxPx = 72;
	/**
	 * Bounds for the decode routines: the sample size doubles until the halved width and height
	 * both fit within these 1024 pixels.
	 */
	int imageLargeHeightPx = 1024;
	int imageLargeWidthPx = 1024;

	int inboxLogoHeightMaxDip = 36;
	int inboxLogoWidthMaxDip = 36;
	
	// ids for notifications
	static final int MESSAGE_NOTIFICATION_ID = 51;
	/**
	 * Each notification type has one fixed id, so a new job notification of the same type replaces
	 * the previous one instead of stacking.
	 */
	static final int FORMANSWER_NOTIFICATION_ID = 52;
	
	// ids for http requests
	static final int GETUSERDETAILS_REQUEST = 14;
	static final int ADDUSERDEVICE_REQUEST = 18;

	/**
	 * State of the single pending attachment: filled by processSelectedFile or processDraft, read
	 * by the display methods and modifyMargins, and reset together by clearAttachedFile.
	 */
	String attachedFileType;
	String attachedFilePath;
	String attachedFileName;
	String urlEncodedAttachedFileName;
	String attachedFileExt;
	/**
	 * Holds either a scaled image thumbnail or a generic video or file icon; modifyMargins only
	 * checks whether it is null.
	 */
	Bitmap attachedFileIcon;
	String attachedFileOrientation;

	/**
	 * Pending position string and its icon; set by processSelectedPosition or processDraft and
	 * reset by clearAttachedPosition, independently of the attachment fields.
	 */
	String attachedPosition;
	Bitmap attachedPositionIcon;

	/**
	 * Runs once per process before any activity; the preferences must exist before the token
	 * controller is built from them, and the database is opened here and shared through dbAdapter.
	 */
	public void onCreate()
	{
		Log.d("Read", "Starting app");
		if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "onCreate");

		// MODE_PRIVATE keeps the preference file readable only by this app.
		bratazaPreferences = getSharedPreferences("BratazaPrefs", Context.MODE_PRIVATE);
		bratazaPreferencesEditor = bratazaPreferences.edit();
		// The controller receives the same preferences and editor objects that the rest of this
		// class writes through.
		_authenticationTokenController = new AuthenticationTokenController(bratazaPreferences, bratazaPreferencesEditor);
		
		// Every helper that stores drafts, offline messages or received messages uses this
		// adapter, so it must be opened before any activity starts.
		dbAdapter = new DbAdapter(this);
		dbAdapter.open();

		// Kept in a field so later callbacks can use a context that outlives any single activity.
		appContext = getApplicationContext();

		// Notification text color is only looked up before API level 9
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) {
			extractColors();
		}
	}
	
	public DbAdapter dbAdapter;
	/**
	 * Depth-first search of the inflated notification layout, child by child, for the first
	 * TextView whose text equals the marker; returns true as soon as it is found so every
	 * recursion level stops.
	 */
	private boolean recurseGroup (ViewGroup gp){
		// Child count is read once; the inflated layout is not changed during the search.
		int count = gp.getChildCount();
		for ( int i = 0 ; i < count; ++i) {
			if (gp.getChildAt(i) instanceof TextView) {
				TextView text = (TextView) gp.getChildAt(i);
				String szText = text.getText().toString();
				// Only the TextView showing the marker title matters; other text views such as the
				// "Utest" line are passed over.
				if (COLOR_SEARCH_RECURSE_TIP.equals(szText)) {
					// The default color of the title's ColorStateList is what job notifications
					// later reuse for their text below API level 9.
					notificationTextColor = text.getTextColors().getDefaultColor();
					DisplayMetrics metrics = new DisplayMetrics();
					WindowManager systemWM = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
					systemWM.getDefaultDisplay().getMetrics(metrics);
					return true;
				}
			} else if (gp.getChildAt(i) instanceof ViewGroup){
				// A true result from a nested group ends the whole search at once.
				if (recurseGroup ((ViewGroup)gp.getChildAt(i))) return true;
			}
		}
		return false;
	}
	/**
	 * Builds an old-style notification whose title is the marker, inflates its content view into a
	 * throwaway layout and searches it; does nothing when a color is already known.
	 */
	private void extractColors() {
        // A second call after a successful lookup returns immediately.
        if (notificationTextColor == null) {
        	try {
        		@SuppressWarnings("deprecation")
				Notification ntf = new Notification();
                // The marker is the title and "Utest" the text; only the title is searched for.
                ntf.setLatestEventInfo(this, COLOR_SEARCH_RECURSE_TIP, "Utest", null);
                LinearLayout group = new LinearLayout(this);
                // apply inflates the RemoteViews into real views so their text colors can be read.
                ViewGroup event = (ViewGroup) ntf.contentView.apply(this, group);
                recurseGroup(event);
                // Detaches the inflated views from the throwaway parent once the color has been
                // read.
                group.removeAllViews();
        	}
        	catch (Exception e) {
        		// Any failure while building, inflating or searching leaves this fallback value in
        		// place of a looked-up color.
        		notificationTextColor = android.R.color.black;
        	}
        }
	}
	
	/**
	 * Returns true when any network whose type name is WIFI or MOBILE (case-insensitive) reports
	 * connected; networks of other type names are not counted.
	 */
	public boolean isConnected()
	{
		boolean HaveConnectedWifi = false;
		boolean HaveConnectedMobile = false;
		
		// getAllNetworkInfo lists every network type the device knows, connected or not, so the
		// connection state is checked per entry.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		// The loop keeps scanning after a match; either flag set once is enough for a true result.
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					HaveConnectedWifi = true;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected())
					HaveConnectedMobile = true;
		}
		
		// False when neither a Wi-Fi nor a mobile entry is connected, including when the list is
		// empty.
		return HaveConnectedWifi || HaveConnectedMobile;
	}
	
	/**
	 * Multiplies by the screen density and truncates toward zero: 36 dip at density 1.5 gives 54
	 * px, and at 1.33 it gives 47.88, returned as 47.
	 */
	public int pxFromDip(int dip)
	{
		float pxFloat = dip * getResources().getDisplayMetrics().density;
		int pxInt = (int) pxFloat;
		return pxInt;
	}

	/**
	 * Prepends zeros until the string reaches the given length; "7" with length 2 becomes "07",
	 * and a value already as long or longer, such as "123" with length 2, is returned unchanged.
	 */
	public String zeroPad(String value, int length)
	{
		String paddedStr = "";
		// Starting at the current length means no zero is added when value.length() >= length.
		for (int i = value.length(); i < length; i++) {
			paddedStr += "0";
		}
		paddedStr += value;
		return paddedStr;
	}

	/**
	 * Checks only that the address has exactly one '@': "a@b" and even "@" pass, while "a@b@c" and
	 * a string without '@' fail.
	 */
	public boolean isEmailAddress(String address)
	{
		boolean result = false;
		int atIndex = address.indexOf('@');
		if (atIndex != -1) { // found an "@"
			// The second search starts after the first '@', so any further '@' makes the result
			// false.
			if ((address.indexOf('@', atIndex + 1) == -1)) { // found no other "@"
				result = true;
			}
		}
		return result;
	}

	/**
	 * Accepts strings of at least three characters that are all digits after an optional leading
	 * '+'; "+12" passes because the length is checked before the '+' is removed, while "12" fails.
	 */
	public boolean isPhoneNumber(String number)
	{
		boolean result = false;
		// The length rule applies to the original string, so a leading '+' counts toward the three
		// characters.
		if (number.length() >= 3) {
			// Only a '+' in first position is removed; a '+' anywhere else makes the digit check
			// fail.
			if (number.indexOf("+") == 0) { // found "+" first position
				number = number.substring(1,number.length());
			}
			boolean isNumeric = true;
			// Character.isDigit also accepts digits from other scripts, not only ASCII 0 to 9.
			for (int i = 0; i < number.length(); i++) {
				if (!Character.isDigit(number.charAt(i))) {
					isNumeric = false;
					break;
				}
			}
			if (isNumeric == true) {
				result = true;	
			}
		}
		return result;
	}
	
	/**
	 * Strips leading zeros and guarantees a leading '+': "0046701" becomes "46701" and then
	 * "+46701"; "000" stops at "0" and becomes "+0". The number must be non-empty, because
	 * substring(0,1) throws on an empty string.
	 */
	public String convertPhoneNumber(String number)
	{
		// The second condition keeps a single "0" so the loop cannot strip the string down to
		// empty.
		while ((number.substring(0,1)).equals("0") && !number.equals("0")) {
			 number = number.substring(1, number.length());
		}
		// A number that already starts with '+' is left as it is.
		if (!(number.substring(0,1)).equals("+")) {
			 number = "+" + number;
		}
		return number;
	}

	/**
	 * Normalises both numbers the same way as convertPhoneNumber and compares them; "0701" and
	 * "+701" both become "+701" and match. An empty number2 returns false without touching
	 * number1.
	 */
	public boolean isOwnPhone(String number1, String number2)
	{
		boolean result = false;
		
		// The empty check guards only number2; number1 must be non-empty for the substring calls
		// below.
		if (!number2.equals("")) {
			
			// drop any leading "0"s from both numbers before comparing
			while ((number1.substring(0,1)).equals("0") && !number1.equals("0")) {
				 number1 = number1.substring(1, number1.length());
			}
			while ((number2.substring(0,1)).equals("0") && !number2.equals("0")) {
				 number2 = number2.substring(1, number2.length());
			}
			
			// Compare if numbers are the same. If first digit is no "+" then add to number before compare.
			if (!(number1.substring(0,1)).equals("+")) {
				 number1 = "+" + number1;
			}
			if (!(number2.substring(0,1)).equals("+")) {
				 number2 = "+" + number2;
			}
			
			// Plain string equality after normalising, so spaces or dashes inside a number cause a
			// mismatch.
			if (number1.equals(number2)) {
				result = true;
			}
		}	
		return result;
	}

    /**
     * True when jsonString parses as an object and the key is present; parse errors and missing
     * keys both end in the catch and give false.
     */
    public boolean getJSONValueExists(String jsonString, String key)
    {
    	boolean result = false;
    	try {
	        JSONObject jObject = new JSONObject(jsonString);
            // getString converts numbers, booleans and JSON null to text instead of failing, so
            // any present key counts as existing.
            jObject.getString(key);
            result = true;
		}
		catch (JSONException e) {
		}
        return result;
    }    

    /**
     * Returns the text form of a top-level key, or null when the string does not parse, the key is
     * missing, or the value is JSON null. Nested objects come back as JSON text, which lets
     * callers pass the result into another getJSONValue call, as with "data" and then
     * "displayName".
     */
    public static String getJSONValue(String jsonString, String key)
    {
    	String value;
    	
    	try {
	        JSONObject jObject = new JSONObject(jsonString);
            // org.json renders a JSON null through getString as the four-letter text "null", hence
            // the comparison; a real string value "null" is turned into null as well.
            value = jObject.getString(key);
            // a JSON null is returned as the string "null"
            if (value.equals("null")) value = null;
		}
		catch (JSONException e) {
			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "getJSONValue, JSONException: "+e);
			value = null;
		}
        return value;
    }
    
    /**
     * Returns the array stored under key, or null when the text does not parse, the key is missing
     * or its value is not an array.
     */
    public static JSONArray getJSONArray(String jsonString, String key)
    {
    	JSONArray jsonArray;
    	
    	try {
	        JSONObject jObject = new JSONObject(jsonString);
	        // getJSONArray throws JSONException for a non-array value, which the catch turns into
	        // null.
	        jsonArray = jObject.getJSONArray(key);
		}
		catch (JSONException e) {
			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "getJSONArray, JSONException: "+e);
			jsonArray = null;
		}
        return jsonArray;
    }    
	          
	/**
	 * Reads the stream line by line with an 8 KB buffer and the platform default charset; line
	 * terminators are dropped, so a two-line body "a" and "b" comes back as "ab".
	 */
	public static StringBuilder inputStreamToString(InputStream is)
	{
	    String line = "";
	    StringBuilder total = new StringBuilder();
	    
	    // Wrap a BufferedReader around the InputStream
	    BufferedReader rd = new BufferedReader(new InputStreamReader(is), 8192);
	    
	    // Read response until the end
		try {
			// readLine returns null at end of stream, which ends the loop.
			while ((line = rd.readLine()) != null) { 
			    total.append(line); 
			}
		}
		catch (IOException e) {
			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "inputStreamToString, IOException: "+e);
		}
	    
	    // After an IOException the text read so far is returned, possibly empty, rather than null.
	    return total;
	}

	// Show dialog box and correct action depending on call type
	public void showDialog(Context context, String type, String message)
	{
		// Stored in a field because the anonymous listeners below run after this method returns
		// and need the activity to finish or start from; for "retry" and "ok_login" the context
		// must be an Activity.
		dialogActivityContext = context;
		
		AlertDialog.Builder alertbox = new AlertDialog.Builder(context);
		alertbox.setMessage(message);

		// "retry" restarts the app, "ok" only closes the dialog, "ok_login" goes to the login
		// screen; any other type shows the message with no button.
		if (type.equals("retry")) {
			alertbox.setNeutralButton(getString(R.string.retry),
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
							// Restart the app
							Intent i = getBaseContext()
						     .getPackageManager()
						     .getLaunchIntentForPackage( getBaseContext().getPackageName() );
							// NEW_TASK is needed because startActivity here runs on the
							// application, not an activity; CLEAR_TOP removes activities above an
							// existing instance of the launch activity.
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); 
							// The launch activity is started first and the dialog's activity
							// finished afterwards, so the app keeps a visible screen.
							startActivity(i);
							((Activity) dialogActivityContext).finish();
	                    }
	            });
		}
		else if (type.equals("ok")) {
			// The listener body is empty; the neutral button closes the dialog by itself.
			alertbox.setNeutralButton(getString(R.string.ok),
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {

	                    }
	            });
		}
		else if (type.equals("ok_login")) {
			// Used after failed relogin or profile fetches so the user ends up on the login
			// screen.
			alertbox.setNeutralButton(getString(R.string.ok),
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent();
							i.setClass(dialogActivityContext, LoginActivity.class);
							// CLEAR_TOP with SINGLE_TOP reuses a LoginActivity already in the back
							// stack instead of stacking a second one.
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							((Activity) dialogActivityContext).startActivity(i);
							((Activity) dialogActivityContext).finish();
	                    }
	            });
		}
		// Builds and shows the dialog on the given context, so it must be called on the UI thread.
		alertbox.show();
	}

	/**
	 * Uses the window token of the focused view of the given activity; when no view has focus,
	 * nothing is done.
	 */
	public void hideKeyboard(Context context)
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The focused view can be null right after a layout change, hence the check before reading
        // its token.
        if (((Activity) context).getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(), 0);
        }
	}

	/**
	 * Starts the authenticate request and returns at once; results surface later as a chain of
	 * tasks or as an "ok_login" dialog on the given context.
	 */
	public void reLogin(Context context)
	{
		new postDataReLogin(context).execute();
	}
	
	/**
	 * Returns the EXIF orientation as a decimal string for callers that later parse it with
	 * Integer.valueOf.
	 */
	public String getExifOrientation(String filePath)
	{
		int orientation = 0;
		
		try {
				ExifInterface exif = new ExifInterface(filePath);
				// orientation is still 0 here, which equals ORIENTATION_UNDEFINED, so the default
				// passed is ORIENTATION_NORMAL: a file without the tag yields "1".
				orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, orientation ==  ExifInterface.ORIENTATION_UNDEFINED ? ExifInterface.ORIENTATION_NORMAL : orientation);
				if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "orientation: "+orientation);
		} 
		catch (IOException e) {
			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "getExifOrientation, IOException: "+e);
		}
		
		// When the file cannot be read, orientation keeps its initial 0 and "0" is returned.
		return String.valueOf(orientation);
	}

	/**
	 * Maps a lowercase extension to a MIME type, matching exactly; callers lowercase the extension
	 * first. Unknown extensions, and any letter-case mismatch, give null.
	 */
	public String getMimeType(String fileExt)
	{
		String mimeType = null;

		// video
		if      (fileExt.equals("mp4") ||
				 fileExt.equals("m4v") ||
				 fileExt.equals("mpeg") ||
				 fileExt.equals("mpg")) {
			mimeType = "video/mpeg";
		}
		else if (fileExt.equals("3gp") ||
				 fileExt.equals("3gpp")) {
			// 3gp and 3gpp videos share the same type as the mp4 and mpeg group.
			mimeType = "video/mpeg";
		}

		// file
		else if (fileExt.equals("pdf")) {
			mimeType = "application/pdf";
		}
		else if (fileExt.equals("doc")) {
			mimeType = "application/msword";
		}
		else if (fileExt.equals("mp3")) {
			mimeType = "audio/mpeg3";
		}
		else if (fileExt.equals("jpg") || fileExt.equals("jpeg")) {
			mimeType = "image/jpeg";
		}
		else if (fileExt.equals("gif")) {
			mimeType = "image/gif";
		}
		else if (fileExt.equals("png")) {
			mimeType = "image/png";
		}

		return mimeType;
	}

	/**
	 * Returns the input unchanged for an undefined (0) orientation; for any other value it builds
	 * a new bitmap through a rotation matrix.
	 */
	public Bitmap rotatedImage(Bitmap image,int orientation)
	{
		Bitmap rotatedImage = image;

		// A matrix is built for every defined value; values without a branch, such as the mirrored
		// ones, keep the identity matrix.
		if (orientation != ExifInterface.ORIENTATION_UNDEFINED) {
	    	Matrix matrix = new Matrix();
	
	    	// NORMAL adds a 0 degree rotation, so the result is a copy with the same content.
	    	if (orientation == ExifInterface.ORIENTATION_NORMAL) {
	    		matrix.postRotate(0F);
	    	}
	    	else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
	    		matrix.postRotate(180F);
               
	    	}
	    	else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
	    		matrix.postRotate(90F);
	    	}
	    	else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
	    		matrix.postRotate(270F);
	    	}

	    	// For 90 and 270 degrees the result's width and height are swapped: a 400x300 input
	    	// gives a 300x400 bitmap. Filtering is on to smooth the rotated pixels.
	    	rotatedImage = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
		}

	    return rotatedImage;
	}

	/**
	 * Decodes an image from an HTTP response in two passes, first bounds only and then pixels at a
	 * power-of-two sample size so neither side exceeds 1024 px. Returns null on read errors or
	 * when the bounds cannot be decoded.
	 */
	public Bitmap getManageableBitmapFromHttpResponse(HttpResponse response)
	{
	    try {
		    // Buffering the entity makes getContent repeatable, which the second decode below
		    // depends on.
		    BufferedHttpEntity entity = new BufferedHttpEntity(response.getEntity());
			InputStream is = entity.getContent();
			
			//Decode image size only
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// With inJustDecodeBounds only outWidth and outHeight are filled; no pixel memory is
			// allocated.
			BitmapFactory.decodeStream(is, null, options);
			is.close(); 
  
			// outWidth and outHeight are -1 when the data is not a decodable image.
			int width_tmp = options.outWidth;
			int height_tmp = options.outHeight;
			int scale = 1;
			while(true){
				// Worked example: 3000x2000 halves to 1500x1000 with scale 2, still too wide, then
				// to 750x500 with scale 4, which fits, so the image decodes at 750x500.
				if(width_tmp > imageLargeWidthPx || height_tmp > imageLargeHeightPx){	
					width_tmp /= 2;	        	
					height_tmp /= 2;

					scale *= 2;
				}
				else{
					break ;
				}
			}

			//Decode image with inSampleSize
			is = entity.getContent();
    
			options = new BitmapFactory.Options();
			// A new Options object clears inJustDecodeBounds so this pass returns pixels.
			options.inSampleSize = scale;
			Bitmap bitmap = BitmapFactory.decodeStream(is , null, options);
			is.close();
  
			// The halving loop never runs for -1 values, so they still mark a failed bounds decode
			// here and the result is discarded.
			if(width_tmp == -1 || height_tmp == -1){
				return null ;
			}
			else{	
				return bitmap ;
			}
	    } catch (IOException e) {
			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "getManageableBitmapFromHttpResponse, IOException: "+e);
		}
		return null;
	}

	/**
	 * Same two-pass downsampling as the HTTP variant, reading the image twice through the content
	 * resolver; an unopenable URI ends in the catch and returns null.
	 */
	public Bitmap getManageableBitmapFromUri(Uri imageUri)
	{
		BitmapFactory.Options options;

		try { 
			//Decode image size only
			options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// The first stream is used only for bounds; the second decode below opens a new one.
			BitmapFactory.decodeStream(getContentResolver().openInputStream(imageUri), null, options);

			int width_tmp = options.outWidth;
			int height_tmp = options.outHeight;
			int scale = 1;
			while(true){
				if(width_tmp > imageLargeWidthPx || height_tmp > imageLargeHeightPx){	
					width_tmp /= 2;	        	
					height_tmp /= 2;

					scale *= 2;
				}
				else{
					break ;
				}
			}

			//Decode image with inSampleSize
			options = new BitmapFactory.Options();
			options.inSampleSize = scale;
			// A second openInputStream is needed because the first stream was consumed by the
			// bounds pass.
			Bitmap bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(imageUri), null, options);
  
			// Bounds of -1 mean the content was not a decodable image, so null is returned.
			if(width_tmp == -1 || height_tmp == -1){
				return null;
			}
			else{
				return bitmap;
			}
		} catch (FileNotFoundException e) {
			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "getManageableBitmapFromUri, FileNotFoundException: "+e);
		}
		return null;
	}

	/**
	 * File-path variant of the two-pass downsampling; it checks the bounds before the second
	 * decode and returns null for unreadable or non-image files.
	 */
	public Bitmap getManageableBitmapFromFilePath(String filePath)
	{
		Bitmap image = null;
		BitmapFactory.Options options;

		//Decode image size only
		options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);  

		int width_tmp = options.outWidth;
		int height_tmp = options.outHeight;

		// Skipping the pixel decode when the bounds failed avoids a second read of a file that
		// cannot be decoded.
		if(width_tmp != -1 && height_tmp != -1){
			int scale = 1;
			while(true){
				if(width_tmp > imageLargeWidthPx || height_tmp > imageLargeHeightPx){	
					width_tmp /= 2;	        	
					height_tmp /= 2;

					scale *= 2;
				}
				else{
					break ;
				}
			}

			//Decode image with inSampleSize
			options = new BitmapFactory.Options();
			options.inSampleSize = scale;
			// decodeFile can still return null here; callers check the result before rotating or
			// scaling.
			image = BitmapFactory.decodeFile(filePath, options);
		}

		return image;
	}

	/**
	 * Scales a bitmap to fit inside maxHeight by maxWidth while keeping its aspect ratio; null in
	 * gives null out, and an image that already fits is recreated at its own size.
	 */
	public Bitmap getImageFixedSize(Bitmap image, int maxHeight, int maxWidth)
	{
    	if (image == null) {
    		return null;
    	}
    	else {

			// create actual height and width of image
			// (if image larger than allowed height and width need to be reduced)
			HashMap<String, Integer> imageDimensions = getScaledImageDimensions(maxHeight, maxWidth, image.getHeight(), image.getWidth());

			// create actual image
			image = Bitmap.createScaledBitmap(image, imageDimensions.get("width"), imageDimensions.get("height"), true);

			// The scaled bitmap replaces the reference the caller passed in; the caller keeps only
			// the returned one.
			return image;
    	}
	}

	/**
	 * Computes the size that fits baseHeight by baseWidth inside the max box without distorting
	 * it, truncating to whole pixels; sizes that already fit are returned as they are.
	 */
	public HashMap<String, Integer> getScaledImageDimensions(float maxHeight, float maxWidth, float baseHeight, float baseWidth)
	{
    	int useHeight;
    	int useWidth;

    	// Either side being too large triggers scaling, even if the other side is small.
    	if (baseWidth > maxWidth || baseHeight > maxHeight) { // need to reduce size
    		float calcHeight;
    		float calcWidth;
    		// The side that overflows by the larger factor sets the scale. Example: max 54x54,
    		// base 200 high by 100 wide; 200/54 = 3.7 beats 100/54 = 1.85, so height becomes 54
    		// and width 100 x 0.27 = 27.
    		if (baseHeight / maxHeight > baseWidth / maxWidth && baseHeight > maxHeight) {  // too high need to scale down
        		calcHeight = maxHeight;
    			float ratio = calcHeight / baseHeight;
    			calcWidth = baseWidth * ratio;
    		}
    		else {
        		calcWidth = maxWidth;
    			float ratio = calcWidth / baseWidth;
    			calcHeight = baseHeight * ratio;    			
    		}
			// Truncation can make a side one pixel smaller than the exact ratio, e.g. 27.0 stays
			// 27 but 26.99 becomes 26.
			useHeight = (int) calcHeight;
			useWidth = (int) calcWidth;
    	}
    	else {
    		useHeight = (int) baseHeight;
    		useWidth = (int) baseWidth;
    	}

		HashMap<String, Integer> imageDimensions = new HashMap<String, Integer>();
		imageDimensions.put("height", useHeight);
		imageDimensions.put("width", useWidth);

    	return imageDimensions;
	}
	
	/**
	 * Folder under the external storage root where images from saveImageLocally are stored and
	 * from which deleteImageLocally removes them.
	 */
	String appDirectory = "mobileresponse";

	/**
	 * Saves a bitmap under the app folder on external storage, naming the file after the last path
	 * segment of the URL; write errors are logged and otherwise ignored.
	 */
	public void saveImageLocally(Bitmap image, String imageUrl)
	{
		// Name and extension come from the last '/' and the last '.': ".../img/photo.JPG" gives
		// the name "photo". The URL must have a '.' after its last '/' or substring throws before
		// the try block.
		String imageFileName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1,imageUrl.lastIndexOf("."));
		// The extension is lowercased, so the example above is saved as photo.jpg.
		String imageFileExt = (imageUrl.substring(imageUrl.lastIndexOf(".") + 1,imageUrl.length())).toLowerCase(Locale.US);
		String extStorageDirectory = Environment.getExternalStorageDirectory().toString();

		// Makes sure the folder exists; if that fails, the FileOutputStream below throws and the
		// catch logs it.
		new File(extStorageDirectory + "/" + appDirectory).mkdirs();
		File file = new File(extStorageDirectory, appDirectory + "/" + imageFileName + "." + imageFileExt);

		try {
			OutputStream outputStream = new FileOutputStream(file);
			// JPEG is written at quality 100; the quality value has no effect on PNG.
			if (imageFileExt.equals("jpg") || imageFileExt.equals("jpeg")) {
				image.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
			}
			else if (imageFileExt.equals("gif") || imageFileExt.equals("png")) {
				// A gif is re-encoded as PNG data but keeps its .gif name.
				image.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
			}
			
			outputStream.flush();
			outputStream.close();
		} catch (Exception e)
		{
		    if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "error on saving to " + extStorageDirectory + "/" + appDirectory + "/" + imageFileName + "." + imageFileExt + " to sdcard: "+e);
		}
	}
	
	/**
	 * Deletes the file that saveImageLocally would have written for the same URL; returns true
	 * when it no longer exists afterwards, whether it was deleted now or never existed.
	 */
	public boolean deleteImageLocally(String imageUrl)
	{
		String imageFileName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1,imageUrl.lastIndexOf("."));
		String imageFileExt = (imageUrl.substring(imageUrl.lastIndexOf(".") + 1,imageUrl.length())).toLowerCase(Locale.US);
		String extStorageDirectory = Environment.getExternalStorageDirectory().toString();

		new File(extStorageDirectory + "/" + appDirectory).mkdirs();
		File file = new File(extStorageDirectory, appDirectory + "/" + imageFileName + "." + imageFileExt);
		
		// Short-circuit: delete is only attempted for an existing file, and its result becomes the
		// return value.
		return !file.exists() || file.delete();
	}
	
	/**
	 * Entry point after a picker returns; the decoded string only proves the URI can be decoded,
	 * while processSelectedFile receives the original, still encoded URI. data.getData() must be
	 * non-null.
	 */
	public void getSelectedFile(Context context, Intent data, String fileType, String source)
	{
		String selectedFilePath = null;

		try {
			// UTF-8 is always supported, so the catch, and with it the clear branch below, in
			// practice does not run.
			selectedFilePath = URLDecoder.decode(data.getData().toString(), "utf-8");
		} catch (UnsupportedEncodingException e) {
			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "getSelectedFile, UnsupportedEncodingException: "+e);
		}

		// A successful decode leads to processing; otherwise the pending attachment and its button
		// are reset.
		if (selectedFilePath != null) {
			Uri selectedFileUri = data.getData();
			processSelectedFile(context, selectedFileUri, fileType, source);
		}
		else {
			clearAttachedFile(context, source);
		}
	}
	
	public void processSelectedFile(Context context, Uri selectedFileUri, String fileType, String source)
	{
		// Recorded before any check, so the type is set even when a later step clears or leaves
		// the other fields.
		attachedFileType = fileType;

		String selectedFilePath = selectedFileUri.toString();

		if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "selectedFilePath: "+ selectedFilePath);

		if (selectedFilePath.substring(0,7).equals("file://")) {
			attachedFilePath = selectedFilePath.substring(7,selectedFilePath.length());
		}
		else if (selectedFilePath.substring(0,10).equals("content://")) {
			// Reset first so a failed lookup below is recognised by the null check that follows.
			attachedFilePath = null;
			try {
				ContentResolver contentResolver = getContentResolver();
	
				// The DATA column of the media store holds the file system path of the picked
				// item.
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				// The query needs read permission on the provider; a denial throws
				// SecurityException, handled below.
				Cursor cursorPath = contentResolver.query(selectedFileUri, filePathColumn, null, null, null);
				 
				// A null cursor or an empty result leaves the path null, which clears the
				// attachment below.
				if (cursorPath != null && cursorPath.moveToFirst()) {
					int columnIndex = cursorPath.getColumnIndexOrThrow(filePathColumn[0]);
					attachedFilePath = cursorPath.getString(columnIndex);
				    cursorPath.close();
				}
			}
			catch (SecurityException e) { 
			  // no permission to read the selected file
			  Log.e(TAG, "exception when retriving selected file: " + e);
			  e.printStackTrace();
			  // The alert explains the missing permission; the method returns without changing the
			  // attachment button.
			  AlertDialogCreator.createPickImageSecurityAlertDialog(context).show();
			  return;
			}
			// no row, or no file path in its data column: there is no file to attach
			if (attachedFilePath == null) {
				// Clearing keeps the button and fields consistent when the picked content has no
				// file path.
				clearAttachedFile(context, source);
				return;
			}
		}

		if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "attachedFilePath: "+ attachedFilePath);

		// Example: "/sdcard/dcim/pic.one.JPG" gives the name "pic.one" and, below, the extension
		// "jpg"; only the last dot separates the extension.
		int dotIndex = attachedFilePath.lastIndexOf(".");
		if (dotIndex >= 0) {
			attachedFileName = attachedFilePath.substring(attachedFilePath.lastIndexOf("/") + 1,dotIndex);
		}

		try {
			// The encoded name is what the type branches below test for null before accepting the
			// file.
			urlEncodedAttachedFileName = URLEncoder.encode(attachedFileName, "utf-8");
		} catch (UnsupportedEncodingException e) {
			urlEncodedAttachedFileName = null;
			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "processSelectedFile, UnsupportedEncodingException: "+e);
		}

		// Lowercased so the extension checks below match "JPG" and "jpg" alike.
		attachedFileExt = (attachedFilePath.substring(attachedFilePath.lastIndexOf(".") + 1,attachedFilePath.length())).toLowerCase(Locale.US);

		// The three type checks are separate ifs; a type other than image, video or file sets the
		// fields above but updates no view.
		if (fileType.equals("image")) {
			if (urlEncodedAttachedFileName != null) {
                if (!attachedFileExt.equals("jpg") && !attachedFileExt.equals("jpeg") &&
						!attachedFileExt.equals("gif") && !attachedFileExt.equals("png")) {
					showDialog(context, "ok", String.format(getResources().getString(R.string.error_unsupported_attachment_filetype)));
					clearAttachedFile(context, source);
				}
				else {
					// Downsampled to the 1024 px bound first, so the rotation and thumbnail steps
					// work on a bounded bitmap.
					attachedFileIcon = getManageableBitmapFromFilePath(attachedFilePath);
					// The orientation string is stored as well because later sends need it.
					attachedFileOrientation = getExifOrientation(attachedFilePath);
					if (attachedFileIcon != null) {
						// The EXIF string is parsed back to the int that rotatedImage compares
						// against the ExifInterface constants.
						attachedFileIcon = rotatedImage(attachedFileIcon, Integer.valueOf(attachedFileOrientation));
						// The rotated bitmap is then shrunk to the 36x36 dip thumbnail box in
						// pixels.
						attachedFileIcon = getImageFixedSize(attachedFileIcon, pxFromDip(imageThumbHeightMaxDip), pxFromDip(imageThumbWidthMaxDip));
					}
					displayThumb(context, source);
				}
			}
			else {
				clearAttachedFile(context, source);
			}
		}
		// Videos only need an accepted extension; they get the generic video icon instead of a
		// thumbnail.
		if (fileType.equals("video")) {
			if (urlEncodedAttachedFileName != null) {
				if (!attachedFileExt.equals("mp4") && !attachedFileExt.equals("m4v") &&
					!attachedFileExt.equals("mpeg") && !attachedFileExt.equals("mpg") &&
					!attachedFileExt.equals("3gp") && !attachedFileExt.equals("3gpp")) {
					showDialog(context, "ok", String.format(getResources().getString(R.string.error_unsupported_attachment_filetype)));
					clearAttachedFile(context, source);
				}
				else {
					displayVideoFileIcon(context, source);
				}
			}
			else {
				clearAttachedFile(context, source);
			}
		}
		// "file" accepts documents, mp3 audio and all the video and image extensions, always shown
		// with the generic file icon.
		if (fileType.equals("file")) {
			if (urlEncodedAttachedFileName != null) {
                // The list matches the extensions getMimeType knows, so each accepted file gets a
                // MIME type when the message is built.
                if (!attachedFileExt.equals("pdf") && !attachedFileExt.equals("doc") &&
                    !attachedFileExt.equals("mp3") && !attachedFileExt.equals("mp4") &&
                    !attachedFileExt.equals("m4v") && !attachedFileExt.equals("3gp") &&
                    !attachedFileExt.equals("3gpp") && !attachedFileExt.equals("mpeg") &&
                    !attachedFileExt.equals("mpg") && !attachedFileExt.equals("jpg") &&
                    !attachedFileExt.equals("jpeg") && !attachedFileExt.equals("gif") && !attachedFileExt.equals("png")) {
                    showDialog(context, "ok", String.format(getResources().getString(R.string.error_unsupported_attachment_filetype)));
					clearAttachedFile(context, source);
				}
				else {
					displayFileIcon(context, source);
				}
			}
			else {
				clearAttachedFile(context, source);
			}
		}
	}

	/**
	 * Stores the position string verbatim, later sent as a metaData value, and shows the position
	 * icon.
	 */
	public void processSelectedPosition(Context context, String source, String position)
	{
		if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "processSelectedPosition");

		// Assigned before the icon is shown so the state is set even if the display step fails.
		attachedPosition = position;
		displayPositionIcon(context, source);
	}

	/**
	 * Restores a saved draft's attachment and position into the pending state and views; each
	 * attachment is checked for readability first and cleared when it cannot be read.
	 */
	public void processDraft(Context context, String source, String attachmentType, String attachmentPath, String position)
	{
		if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "processDraft");

		// A null type means the draft had no attachment, so only the position part below applies.
		if (attachmentType != null) {
			attachedFileType = attachmentType;
			attachedFilePath = attachmentPath;

			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "attachedFilePath: "+ attachedFilePath);
		
			// The stored path must contain a '.' after its last '/' or substring throws.
			attachedFileName = attachedFilePath.substring(attachedFilePath.lastIndexOf("/") + 1,attachedFilePath.lastIndexOf("."));
		
			try {
				urlEncodedAttachedFileName = URLEncoder.encode(attachedFileName, "utf-8");
			} catch (UnsupportedEncodingException e) {
				urlEncodedAttachedFileName = null;
				if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "processDraft, UnsupportedEncodingException: "+e);
			}
		
			// Unlike processSelectedFile, the extension keeps its original letter case here.
			attachedFileExt = attachedFilePath.substring(attachedFilePath.lastIndexOf(".") + 1,attachedFilePath.length());
			Uri attachedFileUri = Uri.parse("file://"+attachedFilePath);
			
			if (attachmentType.equals("image")) {
				// Decoding is also the readability check: a missing or non-image file gives null
				// and clears the attachment.
				attachedFileIcon = getManageableBitmapFromUri(attachedFileUri);
				if (attachedFileIcon != null) {
					attachedFileOrientation = getExifOrientation(attachedFilePath);
					attachedFileIcon = rotatedImage(attachedFileIcon, Integer.valueOf(attachedFileOrientation));
					attachedFileIcon = getImageFixedSize(attachedFileIcon, pxFromDip(imageThumbHeightMaxDip), pxFromDip(imageThumbWidthMaxDip));
					displayThumb(context, source);
				}
				else {
					clearAttachedFile(context, source);
				}
			}
			else if (attachmentType.equals("video")) {
				try { 
				   // The stream is opened only to prove the file exists; a missing file clears the
				   // attachment through the catch.
				   InputStream is = getContentResolver().openInputStream(attachedFileUri);
				   if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "is: " + is);
				
					displayVideoFileIcon(context, source);
				}
				catch (FileNotFoundException e) {
					if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "processDraft, FileNotFoundException: "+e);
					clearAttachedFile(context, source);
				}
			}
			else if (attachmentType.equals("file")) {
				try { 
				   InputStream is = getContentResolver().openInputStream(attachedFileUri);
				   if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "is: " + is);
				
					displayFileIcon(context, source);
				}
				catch (FileNotFoundException e) {
					if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "processDraft, FileNotFoundException: "+e);
					clearAttachedFile(context, source);
				}
			}
		}

		// Position is restored independently of the attachment, so a draft may have either, both
		// or neither.
		if (position != null) {
			attachedPosition = position;
			displayPositionIcon(context, source);
		}
		
		// no attachment nor position: reset the reply margins
		if (attachmentType == null && position == null) {
			// Only the reply screen has the layouts that modifyMargins adjusts.
			if (source.equals("reply")) modifyMargins(context);
		}
	}

	/**
	 * Shows the current attachedFileIcon on the camera button of the new-message screen or on the
	 * attachment button of the reply screen; other source values change nothing.
	 */
	public void displayThumb(Context context, String source)
	{
		// Both branches check that the button exists, so calls from an activity without it do
		// nothing.
		if (source.equals("newmessage")) {
			ImageButton imagebutton = (ImageButton)((Activity)context).findViewById(R.id.newmessage_camera_button);
			if (imagebutton != null) {
				imagebutton.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imagebutton.setImageBitmap(attachedFileIcon);
			}
		}
		else if (source.equals("reply")) {
			ImageButton imagebutton = (ImageButton)((Activity)context).findViewById(R.id.main_attachedfile);
			if (imagebutton != null) {
		    	imagebutton.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imagebutton.setImageBitmap(attachedFileIcon);
				imagebutton.setVisibility(ImageView.VISIBLE);
			}
	
			// The visible thumbnail changes the reply bar's height, so the margins are
			// recalculated after it is shown.
			modifyMargins(context);
		}
	}
	
	/**
	 * Loads the generic video icon into attachedFileIcon, so modifyMargins counts it as an
	 * attached item, and shows it. The button must exist in the activity, as there is no null
	 * check here.
	 */
	public void displayVideoFileIcon(Context context, String source)
	{
		// Decoded from resources on each call.
		attachedFileIcon = BitmapFactory.decodeResource(getResources(), R.drawable.videofileicon);

		// "newmessage" only swaps the image; "reply" also makes the button visible and reflows the
		// margins.
		if (source.equals("newmessage")) {
			ImageButton imagebutton = (ImageButton)((Activity)context).findViewById(R.id.newmessage_camera_button);
			imagebutton.setImageBitmap(attachedFileIcon);
		}
		else if (source.equals("reply")) {
			ImageButton imagebutton = (ImageButton)((Activity)context).findViewById(R.id.main_attachedfile);
			imagebutton.setImageBitmap(attachedFileIcon);
			imagebutton.setVisibility(ImageView.VISIBLE);
	
			modifyMargins(context);
		}
	}

	/**
	 * Same as the video variant with the generic file icon; the activity must contain the button
	 * for the given source.
	 */
	public void displayFileIcon(Context context, String source)
	{
		attachedFileIcon = BitmapFactory.decodeResource(getResources(), R.drawable.fileicon);

		if (source.equals("newmessage")) {
			ImageButton imagebutton = (ImageButton)((Activity)context).findViewById(R.id.newmessage_camera_button);
			imagebutton.setImageBitmap(attachedFileIcon);
		}
		else if (source.equals("reply")) {
			ImageButton imagebutton = (ImageButton)((Activity)context).findViewById(R.id.main_attachedfile);
			imagebutton.setImageBitmap(attachedFileIcon);
			imagebutton.setVisibility(ImageView.VISIBLE);
	
			modifyMargins(context);
		}
	}

	/**
	 * Shows the position icon and stores it in attachedPositionIcon, which modifyMargins uses to
	 * size the reply area.
	 */
	public void displayPositionIcon(Context context, String source)
	{
		attachedPositionIcon = BitmapFactory.decodeResource(getResources(), R.drawable.position_set);
		
		if (source.equals("newmessage")) {
			ImageButton imagebutton = (ImageButton)((Activity)context).findViewById(R.id.newmessage_position_button);
			imagebutton.setImageBitmap(attachedPositionIcon);
		}
		else if (source.equals("reply")) {
			ImageButton imagebutton = (ImageButton)((Activity)context).findViewById(R.id.main_attachedposition);
			imagebutton.setImageBitmap(attachedPositionIcon);
			imagebutton.setVisibility(ImageView.VISIBLE);

			modifyMargins(context);
		}
	}

	/**
	 * Forwards the message fields to a postDataMessage task in a fixed order of 19 values; the
	 * task reads them back by index (0 participants to 12 position, 13 to 17 QR values, 18
	 * offlineId), so both orders must agree.
	 */
	public void createMessage(String participantIds, String content, String XCDNURI,
			String inboxId, String conversationId, String attachmentType,
			String attachmentPath, String attachmentUrl, String attachmentOriginalUrl,
			String attachmentOrientation, String urlEncodedAttachmentFileNameInclExt,
			String urlEncodedAttachmentFileNameThumbInclExt, String position,
            String qrUrl, String qrResponseType, String qrKeepOpen,
            String qrImmediateResponse, String qrSendAsMessage, String offlineId)
	{
		// execute returns immediately; the request runs on a background thread and its outcome is
		// handled in onPostExecute.
		new postDataMessage(this).execute(participantIds, content, XCDNURI,
				inboxId, conversationId, attachmentType,
				attachmentPath, attachmentUrl, attachmentOriginalUrl,
				attachmentOrientation, urlEncodedAttachmentFileNameInclExt,
				urlEncodedAttachmentFileNameThumbInclExt, position, qrUrl, qrResponseType,
				qrKeepOpen, qrImmediateResponse, qrSendAsMessage, offlineId);
	}
	
	/**
	 * Sends a stored or new message: without an attachment, or with an already uploaded URL, it
	 * posts directly; with a local file it checks the file and then runs the token check and
	 * upload path, falling back to a text-only send when the file cannot be read.
	 */
	public void sendOfflineMessage(Context context, String inboxId, String conversationId,
			String participantIds, String content, String attachmentType,
			String attachmentPath, String attachmentUrl, String attachmentOriginalUrl,
			String attachmentOrientation, String position, String qrUrl,
            String qrResponseType, String qrKeepOpen, String qrImmediateResponse,
            String qrSendAsMessage, String offlineId)
	{
		if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "sendOfflineMessage (inboxId: "+inboxId+")");
		String attachmentFileName;
		String urlEncodedAttachmentFileName;
		String attachmentFileExt;

		// A null type means a plain text message and goes to the final else.
		if (attachmentType != null) {
			// A non-null URL means the file was uploaded before, so no upload is needed. This
			// branch passes no conversation id to the notification.
			if (attachmentUrl != null) {
				createJobNotification("message", "sendingmessage", null);
				createMessage(participantIds, content, null, inboxId, conversationId,
						attachmentType, null, attachmentUrl, attachmentOriginalUrl, attachmentOrientation,
						null, null, position, qrUrl, qrResponseType, qrKeepOpen, qrImmediateResponse,
                        qrSendAsMessage, offlineId);
			}
			else {
				// Same name and extension split as elsewhere; the path must contain a '.' after
				// its last '/'.
				attachmentFileName = attachmentPath.substring(attachmentPath.lastIndexOf("/") + 1,attachmentPath.lastIndexOf("."));

				try {
					urlEncodedAttachmentFileName = URLEncoder.encode(attachmentFileName, "utf-8");
				} catch (UnsupportedEncodingException e) {
					urlEncodedAttachmentFileName = null;
					if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "sendOfflineMessage, UnsupportedEncodingException: "+e);
				}

				attachmentFileExt = (attachmentPath.substring(attachmentPath.lastIndexOf(".") + 1,attachmentPath.length())).toLowerCase(Locale.US);
				Uri attachmentFileUri = Uri.parse("file://"+attachmentPath);
				if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "attachmentFileUri: "+attachmentFileUri);
			
				if (attachmentType.equals("image")) {

					// A full downsampled decode is used here only as the check that the image is
					// still readable.
					Bitmap attachmentFileIcon = getManageableBitmapFromUri(attachmentFileUri);
					if (attachmentFileIcon != null) {
						// This task posts its own sending notification in onPreExecute, so none is
						// created here.
						new sendOfflineMessageWithAttachment(context).execute(participantIds, content, 
								inboxId, conversationId, attachmentType,
								attachmentPath, attachmentFileExt, urlEncodedAttachmentFileName,
								position, qrUrl, qrResponseType, qrKeepOpen, qrImmediateResponse,
                                qrSendAsMessage, offlineId);
					}
					else {
						createJobNotification("message", "sendingmessage", conversationId);
						createMessage(participantIds, content, null, inboxId, conversationId,
								null, null, null, null, null, null, null,
								position, qrUrl, qrResponseType, qrKeepOpen, qrImmediateResponse,
                                qrSendAsMessage, offlineId);
					}
				}
				else if (attachmentType.equals("video")) {
					try { 
					   // Opening a stream proves the file exists; FileNotFoundException sends the
					   // text and position without the attachment.
					   InputStream is = getContentResolver().openInputStream(attachmentFileUri);
					   if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "is: " + is);

						new sendOfflineMessageWithAttachment(context).execute(participantIds, content, 
								inboxId, conversationId, attachmentType,
								attachmentPath, attachmentFileExt, urlEncodedAttachmentFileName,
								position, qrUrl, qrResponseType, qrKeepOpen, qrImmediateResponse,
                                qrSendAsMessage, offlineId);
					}
					catch (FileNotFoundException e) {
						if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "sendOfflineMessage, FileNotFoundException: "+e);
						createJobNotification("message", "sendingmessage", conversationId);
						createMessage(participantIds, content, null, inboxId, conversationId,
								null, null, null, null, null, null, null,
								position, qrUrl, qrResponseType, qrKeepOpen, qrImmediateResponse,
                                qrSendAsMessage, offlineId);
					}
				}
				else if (attachmentType.equals("file")) {
					try { 
					   InputStream is = getContentResolver().openInputStream(attachmentFileUri);
					   if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "is: " + is);

						new sendOfflineMessageWithAttachment(context).execute(participantIds, content, 
								inboxId, conversationId, attachmentType,
								attachmentPath, attachmentFileExt, urlEncodedAttachmentFileName,
								position, qrUrl, qrResponseType, qrKeepOpen, qrImmediateResponse,
                                qrSendAsMessage, offlineId);
					}
					catch (FileNotFoundException e) {
						if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "sendOfflineMessage, FileNotFoundException: "+e);
						createJobNotification("message", "sendingmessage", conversationId);
						createMessage(participantIds, content, null, inboxId, conversationId,
								null, null, null, null, null, null, null,
								position, qrUrl, qrResponseType, qrKeepOpen, qrImmediateResponse,
                                qrSendAsMessage, offlineId);
					}
				}
			}
		}
		else {
			// Plain message: the sending notification is posted first, then the request starts.
			createJobNotification("message", "sendingmessage", conversationId);
			createMessage(participantIds, content, null, inboxId, conversationId, null,
					null, null, null, null, null, null, position, qrUrl, qrResponseType,
					qrKeepOpen, qrImmediateResponse, qrSendAsMessage, offlineId);
		}
	}

	/**
	 * Marks a stored offline message as failed after a send error: posts a failure notification,
	 * resets the row's processing state, sets the failed flag and broadcasts an update. Any
	 * exception, including a null or non-numeric id, is logged and ends the method.
	 */
	public void errorSaveOffline(String id, String conversationId, String attachmentType)
	{
		try {
			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "errorSaveOffline");
			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "id: "+id);
			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "conversationId: "+conversationId);
			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "attachmentType: "+attachmentType);
	
			// A message with an attachment reports a failed upload; one without reports a failed
			// send.
			if (attachmentType != null) {
				createJobNotification("message", "failedupload", conversationId);
			}
			else {
				createJobNotification("message", "failedsending", conversationId);
			}
			
			// Integer.valueOf throws NumberFormatException for a null or non-numeric id, so none
			// of these three updates runs then.
			dbAdapter.updatePostOfflineMessagesIsProcessing(Integer.valueOf(id), 0);
			dbAdapter.updatePostOfflineMessagesRemoveStartSendTime(Integer.valueOf(id));
			dbAdapter.updatePostOfflineMessagesFailed(Integer.valueOf(id), 1);
	
			// Broadcast intent after save to db has been executed and refresh inbox
			Intent updateIntent = new Intent();
			// The same action is broadcast after successful sends; notifyDataSetChanged tells
			// receivers to refresh their lists.
			updateIntent.setAction("android.intent.action.UPDATE");
			updateIntent.putExtra("notifyDataSetChanged", true);
			// An ordered broadcast with no required permission, so receivers run one after
			// another.
			sendOrderedBroadcast(updateIntent, null);
		}
		catch (Exception e) {
			Log.e(TAG, "Exception in errorSaveOffle: " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Keeps at most one draft per conversation: updates the existing row, or creates one with id 0
	 * for an empty table or the current maximum id plus one. The context must be an Activity,
	 * since cursors are registered with it while in use.
	 */
	public void saveDraftMessage(Context context, String conversationId, String inboxId,
			String participantIds, String message, String attachmentType,
			String attachmentPath, String position)
	{
		// The conversation's existing draft, if any, decides between update and insert.
		Cursor cursorDraftMessages = dbAdapter.fetchPostDraftMessages(conversationId);
    	((Activity)context).startManagingCursor(cursorDraftMessages);
		
    	if (cursorDraftMessages.getCount() != 0) {
    		
    		// Update existing draft message
    		int idNr = cursorDraftMessages.getInt(cursorDraftMessages.getColumnIndexOrThrow("id"));
    		// The id is read from the draft cursor and every stored field is overwritten with the
    		// new values.
    		dbAdapter.updatePostDraftMessages(idNr, conversationId, inboxId, participantIds, message, attachmentType, attachmentPath, position);
    	}
    	else {
    		
    		// Add new draft message
    		Cursor cursorAllDraftMessages = dbAdapter.fetchAllPostsDraftMessages();
        	((Activity)context).startManagingCursor(cursorAllDraftMessages);
    		// New draft ids are assigned here rather than by the database.
    		Integer idNr;
        	if (cursorAllDraftMessages.getCount() == 0) {
        		idNr = 0;
        	}
        	else {
        		Cursor cursorDraftMaxId = dbAdapter.fetchPostMaxDraftId();
            	((Activity)context).startManagingCursor(cursorDraftMaxId);
            	// The maximum id comes back as a string and is parsed; a maximum of 7 gives the
            	// new id 8.
            	Integer maxId = Integer.valueOf(cursorDraftMaxId.getString(cursorDraftMaxId.getColumnIndexOrThrow("id")));
        		idNr = maxId + 1;
        		cursorDraftMaxId.close();
            	((Activity)context).stopManagingCursor(cursorDraftMaxId);
        	}
        	cursorAllDraftMessages.close();
        	((Activity)context).stopManagingCursor(cursorAllDraftMessages);

        	// Creation happens after the helper cursors are closed.
        	dbAdapter.createPostDraftMessages(idNr, conversationId, inboxId,
        			participantIds, message, attachmentType, attachmentPath, position);
    	}
    	// Each cursor is closed and unregistered from the activity once read.
    	cursorDraftMessages.close();
    	((Activity)context).stopManagingCursor(cursorDraftMessages);
	}
	
	/**
	 * Stores a message for later sending, stamped with the local time as "yyyy-MM-dd HH:mm"; with
	 * a null id it picks 0 for an empty table or the current maximum id plus one.
	 */
	public void saveOfflineMessage(Context context, Integer id, String conversationId, String inboxId,
			String participantIds, String content, String attachmentType,
			String attachmentPath, String attachmentUrl, String attachmentOriginalUrl,
			String attachmentOrientation, String position, String qrUrl,
            String qrResponseType, String qrKeepOpen, String qrImmediateResponse, String qrSendAsMessage)
	{
    	// Calendar months are zero-based, hence the +1: month index 2 becomes "03". All parts are
    	// zero-padded so the stamp has a fixed width.
    	Calendar c = Calendar.getInstance();
    	String mYear = zeroPad(String.valueOf(c.get(Calendar.YEAR)),4);
    	String mMonth = zeroPad(String.valueOf(c.get(Calendar.MONTH) +1),2);
    	String mDay = zeroPad(String.valueOf(c.get(Calendar.DAY_OF_MONTH)),2);
    	String mHour = zeroPad(String.valueOf(c.get(Calendar.HOUR_OF_DAY)),2);
    	String mMinute = zeroPad(String.valueOf(c.get(Calendar.MINUTE)),2);
    	// Hour and minute only; seconds are left out of this stamp.
    	String createdDateTime = mYear+"-"+mMonth+"-"+mDay+" "+mHour+":"+mMinute;

		// Without a given id, use the next free offline message id
		if (id == null) {
        	// Same id rule as drafts: the table count decides between 0 and the maximum id plus
        	// one.
        	Cursor cursorAllOfflineMessages = dbAdapter.fetchAllPostsOfflineMessages();
        	((Activity)context).startManagingCursor(cursorAllOfflineMessages);
        	if (cursorAllOfflineMessages.getCount() == 0) {
        		id = 0;
        	}
        	else {
        		Cursor cursorOfflineMaxId = dbAdapter.fetchPostMaxOfflineId();
            	((Activity)context).startManagingCursor(cursorOfflineMaxId);
            	Integer maxId = Integer.valueOf(cursorOfflineMaxId.getString(cursorOfflineMaxId.getColumnIndexOrThrow("id")));
            	id = maxId + 1;
            	cursorOfflineMaxId.close();
            	((Activity)context).stopManagingCursor(cursorOfflineMaxId);
        	}
    		cursorAllOfflineMessages.close();
        	((Activity)context).stopManagingCursor(cursorAllOfflineMessages);
    	}
		
    	// An id passed in by the caller is used as is, without checking for an existing row.
    	dbAdapter.createPostOfflineMessages(id, conversationId, inboxId, participantIds,
    			content, createdDateTime, attachmentType, attachmentPath, attachmentUrl,
    			attachmentOriginalUrl, attachmentOrientation, position, qrUrl, qrResponseType,
                qrKeepOpen, qrImmediateResponse, qrSendAsMessage);
	}
		
	/**
	 * Resets every attachment field (the position is left alone) and puts the camera icon back;
	 * for "reply" it also hides the button and reflows the margins.
	 */
	public void clearAttachedFile(Context context, String source)
	{
		// The icon is cleared before modifyMargins runs, so the recalculated height no longer
		// counts an attached file.
		attachedFileIcon = null;
		attachedFileType = null;
		attachedFilePath = null;
		attachedFileName = null;
		attachedFileExt = null;
		urlEncodedAttachedFileName = null;
		attachedFileOrientation = null;

		// The new-message button is assumed to exist; the reply branch checks it for null.
		if (source.equals("newmessage")) {
			ImageButton imagebutton = (ImageButton)((Activity)context).findViewById(R.id.newmessage_camera_button);
			imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.camera));
		}
		else if (source.equals("reply")) {
	        ImageButton imagebutton = (ImageButton)((Activity)context).findViewById(R.id.main_attachedfile);
	        if (imagebutton != null) {
				imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.camera));
				imagebutton.setVisibility(ImageView.GONE);
	        }	
    		// Margins are recalculated even when the reply button is missing.
    		modifyMargins(context);
		}
	}

	/**
	 * Position counterpart of clearAttachedFile; the attachment fields are untouched.
	 */
	public void clearAttachedPosition(Context context, String source)
	{
		attachedPositionIcon = null;
		attachedPosition = null;

		if (source.equals("newmessage")) {
			ImageButton imagebutton = (ImageButton)((Activity)context).findViewById(R.id.newmessage_position_button);
			imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.position));
		}
		else if (source.equals("reply")) {
			ImageButton imagebutton = (ImageButton)((Activity)context).findViewById(R.id.main_attachedposition);
			imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.position));
			imagebutton.setVisibility(ImageView.GONE);
    		modifyMargins(context);
		}
	}

	/**
	 * Sizes the reply bar over the content area: the height comes from a 50 dip base, the tallest
	 * attached icon and the message field's line count, and is applied as the content's bottom
	 * margin and the reply layout's negative top margin. Nothing changes when a view is missing or
	 * the field has more than four lines.
	 */
	public void modifyMargins(Context context)
	{
		// Adjust the content and reply layout margins to the height of the message field
		// and the attached file/position icons
		EditText main_message = (EditText)((Activity)context).findViewById(R.id.main_message);
		// The three views exist only on the reply screen; other screens fall through the null
		// check.
		LinearLayout content_layout = (LinearLayout)((Activity)context).findViewById(R.id.main_content_layout);
		LinearLayout reply_layout = (LinearLayout)((Activity)context).findViewById(R.id.main_reply_layout);

		// All three views are needed because both margins are set from one computed height.
		if (main_message != null && content_layout != null && reply_layout != null) {
			// Copies of the current params are edited, so width and height settings are kept.
			LinearLayout.LayoutParams content_params = new LinearLayout.LayoutParams(content_layout.getLayoutParams());
			LinearLayout.LayoutParams reply_params = new LinearLayout.LayoutParams(reply_layout.getLayoutParams());

			int attachedFileIconHeight = 0;
			// Any attached icon counts as a fixed 36 dip high, whatever its bitmap size.
			if (attachedFileIcon != null) attachedFileIconHeight = pxFromDip(36);
		
			int attachedPositionIconHeight = 0;
			if (attachedPositionIcon != null) attachedPositionIconHeight = pxFromDip(36);
		
			int largestElementHeight = 0;
			// Takes the larger of the two heights, which are each either 0 or 36 dip.
			if (attachedFileIconHeight >= attachedPositionIconHeight) {
				largestElementHeight = attachedFileIconHeight;
			}
			else if (attachedFileIconHeight < attachedPositionIconHeight) {
				largestElementHeight = attachedPositionIconHeight;
			}
		
			// One line of text size is subtracted here and added back per line below, so one line
			// yields exactly 50 dip plus the icon height.
			float baseHeight = pxFromDip(50) + largestElementHeight - main_message.getTextSize();
			int nrOfLines = main_message.getLineCount();
			// A field not laid out yet reports 0 lines; it is treated as one line.
			if (nrOfLines < 1) nrOfLines = 1;
			// Worked example at density 2 with 28 px text, two lines and an icon: base = 100 + 72
			// - 28 = 144, height = 144 + 2 x 28 = 200 px.
			float calcEditTextHeightFloat = baseHeight + nrOfLines * main_message.getTextSize();
			int calcEditTextHeightInt = (int)(calcEditTextHeightFloat);
			// Above four lines the previous margins stay, so the bar stops growing at the
			// four-line height.
			if (main_message.getLineCount() <= 4) { // max allowed no of lines
	    			content_params.setMargins(0, 0, 0, calcEditTextHeightInt);
	    			content_layout.setLayoutParams(content_params);
	    			// The negative top margin pulls the reply layout up by the same amount the
	    			// content was shortened, so the two do not overlap.
	    			reply_params.setMargins(0, -calcEditTextHeightInt, 0, 0);
	    			reply_layout.setLayoutParams(reply_params);
			}
		}
	}
	
	/**
	 * Hands an attachment message to FileUploadService through intent extras, one per argument,
	 * under the same names as the parameters.
	 */
	public void invokeFileUploadService(Context context, String participantIds, String content,
			String inboxId, String conversationId, String attachmentType,
			String attachmentPath, String attachmentFileExt,
			String urlEncodedAttachmentFileName, 
			String position, String qrUrl, String qrResponseType, String qrKeepOpen,
            String qrImmediateResponse, String qrSendAsMessage, String offlineId)
	{
		if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "invokeFileUploadService");

		// An explicit class target, so only that service receives the intent.
		Intent i = new Intent();
		i.setClass(context, FileUploadService.class);
		i.putExtra("participantIds",participantIds);
		i.putExtra("content",content);
		i.putExtra("inboxId",inboxId);
		i.putExtra("conversationId",conversationId);
		i.putExtra("attachmentType",attachmentType);
		i.putExtra("attachmentPath",attachmentPath);
		i.putExtra("attachmentFileExt",attachmentFileExt);
		i.putExtra("urlEncodedAttachmentFileName",urlEncodedAttachmentFileName);
		i.putExtra("position",position);
		i.putExtra("qrUrl",qrUrl);
		i.putExtra("qrResponseType",qrResponseType);
		i.putExtra("qrKeepOpen", qrKeepOpen);
		i.putExtra("qrImmediateResponse", qrImmediateResponse);
		i.putExtra("qrSendAsMessage", qrSendAsMessage);
		i.putExtra("offlineId",offlineId);

		// startService returns at once; the upload runs inside the service.
		startService(i);
	}
	
	/**
	 * Posts or replaces the single notification for a message or form-answer job, picking text and
	 * icons by event and by API level: level 8 and below use the plain icons, levels 9 and 10 the
	 * "_v9" ones, and later levels the "_v11" ones.
	 */
	public void createJobNotification(String type, String event, String conversationId)
	{
		String message = null;
		int notificationId = -1;
		int statusBarIconId = -1;
		int notificationIconId = -1;

		if (type.equals("message")) {
			if (event.equals("failedupload")) {
				message = String.format(getResources().getString(R.string.jobnotification_message_failedupload));
				// Icons are looked up by resource name; getIdentifier returns 0 for a name that
				// does not exist.
				if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.FROYO) {
					statusBarIconId = getResources().getIdentifier("status_icon_warning", "drawable", getPackageName());
					notificationIconId = getResources().getIdentifier("not_icon_warning", "drawable", getPackageName());
				}
				else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.GINGERBREAD  || android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
					statusBarIconId = getResources().getIdentifier("status_icon_warning_v9", "drawable", getPackageName());
					notificationIconId = getResources().getIdentifier("not_icon_warning_v9", "drawable", getPackageName());
				}
				else {
					statusBarIconId = getResources().getIdentifier("status_icon_warning_v11", "drawable", getPackageName());
					notificationIconId = getResources().getIdentifier("not_icon_warning_v11", "drawable", getPackageName());
				}
			}
			else if (event.equals("failedsending")) {
				message = String.format(getResources().getString(R.string.jobnotification_message_failedsending));
				if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.FROYO) {
					statusBarIconId = getResources().getIdentifier("status_icon_warning", "drawable", getPackageName());
					notificationIconId = getResources().getIdentifier("not_icon_warning", "drawable", getPackageName());
				}
				else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.GINGERBREAD  || android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
					statusBarIconId = getResources().getIdentifier("status_icon_warning_v9", "drawable", getPackageName());
					notificationIconId = getResources().getIdentifier("not_icon_warning_v9", "drawable", getPackageName());
				}
				else {
					statusBarIconId = getResources().getIdentifier("status_icon_warning_v11", "drawable", getPackageName());
					notificationIconId = getResources().getIdentifier("not_icon_warning_v11", "drawable", getPackageName());
				}
			}
			else if (event.equals("sendingmessage")) {
				message = String.format(getResources().getString(R.string.jobnotification_message_sendingmessage));
				if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.FROYO) {
					statusBarIconId = getResources().getIdentifier("status_icon_send", "drawable", getPackageName());
					notificationIconId = getResources().getIdentifier("not_icon_send", "drawable", getPackageName());
				}
				else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.GINGERBREAD  || android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
					statusBarIconId = getResources().getIdentifier("status_icon_send_v9", "drawable", getPackageName());
					notificationIconId = getResources().getIdentifier("not_icon_send_v9", "drawable", getPackageName());
				}
				else {
					statusBarIconId = getResources().getIdentifier("status_icon_send_v11", "drawable", getPackageName());
					notificationIconId = getResources().getIdentifier("not_icon_send_v11", "drawable", getPackageName());
				}
			}
			// The id is set for every "message" event, so an unknown event leaves only the message
			// null, which the guard below rejects.
			notificationId = MESSAGE_NOTIFICATION_ID;
		}
		else if (type.equals("formanswer")) {
			// Form answers know only "failed" and "sending"; their notification uses its own id,
			// separate from messages.
			if (event.equals("failed")) {
				message = String.format(getResources().getString(R.string.jobnotification_formanswer_failed));
				if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.FROYO) {
					statusBarIconId = getResources().getIdentifier("status_icon_warning", "drawable", getPackageName());
					notificationIconId = getResources().getIdentifier("not_icon_warning", "drawable", getPackageName());
				}
				else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.GINGERBREAD  || android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
					statusBarIconId = getResources().getIdentifier("status_icon_warning_v9", "drawable", getPackageName());
					notificationIconId = getResources().getIdentifier("not_icon_warning_v9", "drawable", getPackageName());
				}
				else {
					statusBarIconId = getResources().getIdentifier("status_icon_warning_v11", "drawable", getPackageName());
					notificationIconId = getResources().getIdentifier("not_icon_warning_v11", "drawable", getPackageName());
				}
			}
			else if (event.equals("sending")) {
				message = String.format(getResources().getString(R.string.jobnotification_formanswer_sending));
				if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.FROYO) {
					statusBarIconId = getResources().getIdentifier("status_icon_send", "drawable", getPackageName());
					notificationIconId = getResources().getIdentifier("not_icon_send", "drawable", getPackageName());
				}
				else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.GINGERBREAD  || android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
					statusBarIconId = getResources().getIdentifier("status_icon_send_v9", "drawable", getPackageName());
					notificationIconId = getResources().getIdentifier("not_icon_send_v9", "drawable", getPackageName());
				}
				else {
					statusBarIconId = getResources().getIdentifier("status_icon_send_v11", "drawable", getPackageName());
					notificationIconId = getResources().getIdentifier("not_icon_send_v11", "drawable", getPackageName());
				}
			}
			// Set for every "formanswer" event; an unknown event again leaves the message null.
			notificationId = BratazaApp.FORMANSWER_NOTIFICATION_ID;
		}
		
		// Posts nothing for an unknown type or event, so a typo in either string silently shows no
		// notification.
		if (statusBarIconId != -1 && message != null && notificationId != -1) {
			// The manager is kept in the field so postDataMessage can cancel the message
			// notification after a success.
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	
			// Set up the status bar notification
	        final Notification jobNotification = new Notification(statusBarIconId, message, System.currentTimeMillis());

	        // Set up the expanded notification
	        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_job);
	        // A separate, larger icon is shown inside the expanded custom layout.
	        contentView.setImageViewResource(R.id.job_notification_image, notificationIconId);
	        // Only below API level 9 is a color set, the range in which onCreate looked it up with
	        // extractColors.
	        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) {
	        	contentView.setTextColor(R.id.job_notification_text, notificationTextColor);
	        }
	        contentView.setTextViewText(R.id.job_notification_text, message);
	        // The custom layout replaces the default expanded view of the notification.
	        jobNotification.contentView = contentView;

	        // Set up the default intent
	        Intent notificationIntent = new Intent(this, Main.class);
	        // Tapping opens Main, with the conversation id when one is known so that conversation
	        // can be opened.
	        if (conversationId != null) notificationIntent.putExtra("conversationId", conversationId);
	        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        // Request code 0 with FLAG_UPDATE_CURRENT keeps one pending intent for Main; a newer
	        // notification's extras replace the older one's.
	        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        jobNotification.contentIntent = contentIntent;

	        // Pass the notification to the NotificationManager:
	        mNotificationManager.notify(notificationId,jobNotification);
		}
	}
	
	/**
	 * Asks the widget provider to redraw all its instances, passing the unread count string along.
	 */
	public void updateWidget(String counter)
	{
		// An explicit intent, so only the app's own provider receives the update.
		Intent widgetIntent = new Intent(this, BratazaWidgetProvider.class);
		widgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		ComponentName name = new ComponentName(appContext, BratazaWidgetProvider.class);
		// All placed widget ids are included, so every instance refreshes; with none placed the
		// array is empty.
		int[] ids = AppWidgetManager.getInstance(appContext).getAppWidgetIds(name);
		widgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		// The count travels as a string under "unreadMessages".
		widgetIntent.putExtra("unreadMessages", counter);
		// A normal, unordered broadcast.
		sendBroadcast(widgetIntent);
	}

	/**
	 * Opens an SMS app prefilled with the address and body; when no app can handle it, a toast is
	 * shown instead.
	 */
	public void createSms(Context context, String address, String smsBody)
	{
	    Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
		// The smsto scheme sets the recipient; the body goes in the "sms_body" extra.
		smsIntent.setData(Uri.parse("smsto:" + address));
	    smsIntent.putExtra("sms_body", smsBody);
	    // Checking resolveActivity first avoids ActivityNotFoundException on devices without an
	    // SMS app.
	    if (smsIntent.resolveActivity(context.getPackageManager()) != null) {
	       context.startActivity(smsIntent);        
	    }
	    else {
	    	// no activity available to send SMS
	        Toast toast = Toast.makeText(appContext, "Reset link sent", Toast.LENGTH_LONG);
	        toast.show();
	    }
	}
	
	/**
	 * Builds the current time as "time" (local date and time), "date" (date only) or "timeUTC"
	 * (local time shifted to UTC with a trailing 'Z'); any other type returns null.
	 */
	public String GetCurrentTimestamp(String timestampType)
	{
		Calendar c = Calendar.getInstance();
	    String currentTimestamp = null;
	    
		String mYear = zeroPad(String.valueOf(c.get(Calendar.YEAR)),4);
	    String mMonth = zeroPad(String.valueOf(c.get(Calendar.MONTH) +1),2);
	    String mDay = zeroPad(String.valueOf(c.get(Calendar.DAY_OF_MONTH)),2);
	    String mHour = zeroPad(String.valueOf(c.get(Calendar.HOUR_OF_DAY)),2);
	    String mMinute = zeroPad(String.valueOf(c.get(Calendar.MINUTE)),2);
	    String mSecond = zeroPad(String.valueOf(c.get(Calendar.SECOND)),2);
	    
	    // For "timeUTC" the client time is converted to UTC and suffixed with 'Z'
	    
	    if (timestampType == "timeUTC") {
	        // Example for "timeUTC" with a zone two hours ahead of UTC: local "…T14:30:00" becomes
	        // "…T12:30:00Z".
	        currentTimestamp = mYear+"-"+mMonth+"-"+mDay+"T"+mHour+":"+mMinute+":"+mSecond;
	        // The offset is taken for the current instant, so daylight saving is included.
	        TimeZone tz = TimeZone.getDefault();
	        Date now = new Date();
	        // getOffset returns milliseconds: 7,200,000 for two hours ahead of UTC.
	        int offsetFromUtc = tz.getOffset(now.getTime());

	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.getDefault());
	        try {
				Date thisDate = sdf.parse(currentTimestamp);
				Long thisDateMillis = thisDate.getTime();
				// Subtracting the offset moves the wall-clock value to UTC; a zone behind UTC has
				// a negative offset, which moves it forward.
				Long thisDateMillisInclOffset = thisDateMillis - offsetFromUtc;
				thisDate.setTime(thisDateMillisInclOffset); 
				currentTimestamp = sdf.format(thisDate);
		        // On a ParseException the 'Z' is never added and the local string is returned
		        // instead.
		        currentTimestamp = currentTimestamp +"Z";
			} catch (ParseException e) {
				if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "SimpleDateFormat, ParseException, e: "+e);
			}
	    }
	    else if (timestampType == "time") {
	        // Same local format as the UTC variant, but without conversion or suffix.
	        currentTimestamp = mYear+"-"+mMonth+"-"+mDay+"T"+mHour+":"+mMinute+":"+mSecond;
	    }
	    else if (timestampType == "date") {
	        // Date only, in the same zero-padded year-month-day form.
	        currentTimestamp = mYear+"-"+mMonth+"-"+mDay;
	    }
	    // Null when timestampType matched none of the three branches.
	    return currentTimestamp;
	}

	/**
	 * Fetches the user's profile with the stored token; on success it stores the profile fields in
	 * preferences, refreshes the token expiry, broadcasts an update and re-sends the device
	 * registration; every failure path shows an "ok_login" dialog on the activity.
	 */
	public class getDataUserDetails extends AsyncTask<String, Integer, Boolean>
    {
		private String responseString;
		private Date localRequestTime;
		private Context activityContext;

		public getDataUserDetails(Context context)
    	{
    		this.activityContext = context;
    	}
    	
    	@Override
        protected void onPreExecute() {
    	}
    	
        @Override
        protected Boolean doInBackground(String... params) {
        
        	// The path is appended to the configured web app base path.
        	String url = Brataza.webappPath + "/app/users/details";

    		if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "getDataUserDetails, url: "+url);
        	
    		HttpPost httppost = new HttpPost(url);    	
    		httppost.addHeader("Content-Type", "application/json");

    		try {
    	        JSONObject dataObject = new JSONObject();
    	        JSONObject requestObject = new JSONObject();

    	        dataObject.put("instanceName", instanceName);

    	        // An empty token is sent when none is stored, and the server's answer then decides
    	        // the outcome.
    	        requestObject.put("authenticationToken", bratazaPreferences.getString("token", ""));
    	        requestObject.put("data", dataObject);

	        	StringEntity se = new StringEntity(requestObject.toString(), "UTF-8");
    			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "getDataUserDetails, request: "+dataObject.toString());
	        	httppost.setEntity(se);

    	        // A new client is created for each request.
    	        HttpClient httpClient = HttpClientFactory.createHttpClient();
    	        // Captured right before sending, so the expiry refresh below counts from when the
    	        // request left the device.
    	        localRequestTime = new Date();
    	        HttpResponse response = httpClient.execute(httppost);
    	        
	    		// The body is read on the background thread; onPostExecute only parses the stored
	    		// string.
	    		responseString = (inputStreamToString(response.getEntity().getContent())).toString();
    			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "getDataUserDetails, responseString: "+responseString);

    	        return true;
            }
            catch(Exception e) {
    			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "getDataUserDetails, doInBackground, Exception: "+e);
                return false;
            }
        }

		@Override
        protected void onPostExecute(Boolean taskSuccess) {
        	if (taskSuccess == true) {
            	try {
    	    		
					// A missing or unparseable status gives null and goes to the invalid-response
					// branch.
					String status = getJSONValue(responseString, "status");

        			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "getDataUserDetails, status: "+status);	            				

        			// Only an exact "Success" stores the profile; every other status shows the
        			// login dialog.
        			if (status != null) { // status-tag exists
        	            	if (status.equals("Success")) {
        	            		// A successful authenticated call extends the locally tracked
        	            		// token lifetime from the request time.
        	            		authenticationTokenController().updateExpirationTime(localRequestTime);
        		        		// data is a nested object returned as JSON text, then queried
        		        		// field by field below.
        		        		String data = getJSONValue(responseString, "data");
        	            		if (data != null) {
        		        			String displayName = getJSONValue(data, "displayName"); 
        		        			String firstName = getJSONValue(data, "firstName");
        		        			String lastName = getJSONValue(data, "lastName");
        		        			String phoneNumber = getJSONValue(data, "phoneNumber");
        		        			String emailAddress = getJSONValue(data, "emailAddress");
        		        			String avatar = getJSONValue(data, "avatar");

        		        			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "displayName: "+displayName);
        		        			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "firstName: "+firstName);
        		        			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "lastName: "+lastName);
        		        			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "phoneNumber: "+phoneNumber);
        		        			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "emailAddress: "+emailAddress);
        		        			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "avatar: "+avatar);
        		        			
        		        			// Missing profile fields come back as null and are written as
        		        			// null too.
        		        			bratazaPreferencesEditor.putString("displayName", displayName);
        		        			bratazaPreferencesEditor.putString("firstName", firstName);
        		        			bratazaPreferencesEditor.putString("lastName", lastName);
        		        			bratazaPreferencesEditor.putString("phone", phoneNumber);
        		        			bratazaPreferencesEditor.putString("email", emailAddress);
        		        			bratazaPreferencesEditor.putString("avatar", avatar);
        		        			// commit writes synchronously on the UI thread and makes the
        		        			// values visible to other readers.
        		        			bratazaPreferencesEditor.commit();

                        			// The success toast uses the application context, so it shows
                        			// even if the activity is gone.
                        			Toast toast = Toast.makeText(appContext, R.string.success_relogin, Toast.LENGTH_SHORT);
                        			toast.show();

        			            	// Broadcast intent after save to db has been executed and refresh inbox
        			        		Intent updateIntent = new Intent();
                        			updateIntent.setAction("android.intent.action.UPDATE");
                        			// Sent without the notifyDataSetChanged extra, unlike
                        			// errorSaveOffline's broadcast.
                        			sendOrderedBroadcast(updateIntent, null);
                        			
        							// Update or add the device with the stored push registration id
        			        		String registrationId = GcmController.getStoredRegistrationId(activityContext);
        		        			// Registers the push id with the server again; the update
        		        			// request falls back to register-device when it is rejected.
        		        			updateOrAddUserDevice(activityContext, registrationId);
        	            		}
        		        		else {
        		        			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "getDataUserDetails, empty response");
        		                	showDialog(activityContext, "ok_login", String.format(getResources().getString(R.string.error_getuserdetails)));
        		        		}
        	            	}
        	            	else {
        	            		// Only the first error entry is read; its code and message are
        	            		// used for logging only.
        	            		JSONArray errorsArray = getJSONArray(responseString, "errors");
        	            		String errorCode = "";
        	            		String errorMessage = "";
        	            		if (errorsArray != null) {
        	            			// errorsArray.get throws for an empty array, which the outer
        	            			// catch turns into the same login dialog.
        	            			String errorString = errorsArray.get(0).toString();
        	            			errorCode = getJSONValue(errorString, "errorCode");
        	            			errorMessage = getJSONValue(errorString, "errorMessage");
        	            		}

                    			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "getDataUserDetails, status: "+status+" (errorCode: "+errorCode+", errorMessage: "+errorMessage+")");
	            	            	// Any non-Success status gives the same dialog; the error code
	            	            	// does not change the message here.
	            	            	showDialog(activityContext, "ok_login", String.format(getResources().getString(R.string.error_getuserdetails)));
        	            	}
        			}
        			else {
                			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "getDataUserDetails, invalid response");
        	            	// No status key means the response could not be used at all.
        	            	showDialog(activityContext, "ok_login", String.format(getResources().getString(R.string.error_getuserdetails)));
        			}
            	}
            	catch (Exception  e) {
        			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "getDataUserDetails, onPostExecute, Exception: "+e);
        			// Parsing or UI errors while handling a response also lead to the login
        			// screen.
        			showDialog(activityContext, "ok_login", String.format(getResources().getString(R.string.error_getuserdetails)));
            	}
        	}
        	else {
    			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "getDataUserDetails, http request failed");
    			// Network or I/O failure in doInBackground ends here.
    			showDialog(activityContext, "ok_login", String.format(getResources().getString(R.string.error_getuserdetails)));
        	}
		}
    }
	
    /**
     * Posts one message to create-message, attaching metaData entries for an image, video or file
     * and a position; on success it deletes the offline row, stores the returned message and
     * metadata locally and broadcasts updates, while every failure hands the offline id to
     * errorSaveOffline.
     */
    public class postDataMessage extends AsyncTask<String, Integer, Boolean>
    {
		private String participantIds;
		private String content;
		private String XCDNURI;
		private String inboxId;
		private String conversationId;
		private String attachmentType;
		private String attachmentPath;
		private String attachmentUrl;
		private String attachmentOriginalUrl;
		private String attachmentOrientation;
		private String urlEncodedAttachmentFileNameInclExt;
		private String urlEncodedAttachmentFileNameThumbInclExt;
		private String position;
		private String offlineId;
    	private String responseString;
		private Date localRequestTime;

    	/**
    	 * The argument is not kept; the task uses the enclosing instance's fields directly.
    	 */
    	public postDataMessage(BratazaApp bratazaApp)
    	{
    		
    	}

    	@Override
        protected void onPreExecute() {
    	}
    	
        @Override
        protected Boolean doInBackground(String... params) {
        	
        	// The indices follow createMessage's argument order; this task reads 0 to 12 and 18.
        	participantIds = params[0];
        	content = params[1];
        	XCDNURI = params[2];
        	inboxId = params[3];
        	conversationId = params[4];
        	attachmentType = params[5];
        	attachmentPath = params[6];
        	attachmentUrl = params[7];
        	attachmentOriginalUrl = params[8];
        	attachmentOrientation = params[9];
        	urlEncodedAttachmentFileNameInclExt = params[10];
        	urlEncodedAttachmentFileNameThumbInclExt = params[11];
        	position = params[12];
        	// Index 18 is the last of the 19 values and identifies the stored offline row to
        	// delete or flag.
        	offlineId = params[18];

        	String url = Brataza.webappPath + "/app/conversations/create-message";

    		if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "postDataMessage, url: "+url);
    		
    		HttpPost httppost = new HttpPost(url);
    		httppost.addHeader("Content-Type", "application/json");

    		if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "participantIds: "+participantIds);
    		if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "content: "+content);
    		if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "XCDNURI: "+XCDNURI);
    		if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "inboxId: "+inboxId);
    		if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "conversationId: "+conversationId);
    		if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "attachmentType: "+attachmentType);
    		if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "attachmentPath: "+attachmentPath);
    		if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "attachmentUrl: "+attachmentUrl);
    		if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "attachmentOriginalUrl: "+attachmentOriginalUrl);
    		if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "attachmentOrientation: "+attachmentOrientation);
    		if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "urlEncodedAttachmentFileNameInclExt: "+urlEncodedAttachmentFileNameInclExt);
    		if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "urlEncodedAttachmentFileNameThumbInclExt: "+urlEncodedAttachmentFileNameThumbInclExt);
    		if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "attachmentOrientation: "+attachmentOrientation);
    		if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "position: "+position);
    		if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "offlineId: "+offlineId);
 
    		// The comma-separated list is split and trimmed: "a, b ,c" gives ["a","b","c"].
    		String participantIdsArray[] = participantIds.split(",");
    		for (int pos=0;pos < participantIdsArray.length; pos++) {
    			participantIdsArray[pos] = participantIdsArray[pos].trim();
    		}
    		
    		// Participant ids are sent as a JSON array of strings.
    		JSONArray jsonParticipantIdsArray = new JSONArray(Arrays.asList(participantIdsArray));

    		try {
    	        JSONArray metaDataJsonArray = new JSONArray();

    	        // Counts entries added so far; each entry's groupOrder is this count, so an image
    	        // followed by a position gets "0" and "1".
    	        int nrOfAttachments = 0;
    	        // Each attachment and the position get their own metaData entry
    	        if (attachmentType != null) {

    	        	// The three type checks are separate ifs but test the same string, so at most
    	        	// one adds an entry.
    	        	if (attachmentType.equals("image")) {
    	        		String metaDataValueURL = null;
    	        		String metaDataValueThumbnail = null;
    	        		// An already uploaded image uses the original URL as value and
    	        		// attachmentUrl as thumbnail; a local file builds both from XCDNURI and
    	        		// the encoded names.
    	        		if (attachmentUrl != null) {
    	        			metaDataValueURL = attachmentOriginalUrl;
        	        		metaDataValueThumbnail = attachmentUrl;
    	        		}
    	        		else if (attachmentPath != null) {
	       	    			// With XCDNURI or the encoded name missing, the URL stays null and the
	       	    			// substring below throws inside the try, so the task reports failure.
	       	    			if (XCDNURI != null && urlEncodedAttachmentFileNameInclExt != null){
	       	        			metaDataValueURL = XCDNURI+"/"+urlEncodedAttachmentFileNameInclExt;
		    	        	}
	       	    			if (XCDNURI != null && urlEncodedAttachmentFileNameThumbInclExt != null){
		    	        		metaDataValueThumbnail = XCDNURI+"/"+urlEncodedAttachmentFileNameThumbInclExt;
	       	    			}
    	        		}
    	        		
    	        		// The extension is taken from the URL: ".../photo.JPG" gives "jpg" and
    	        		// then "image/jpeg".
    	        		String fileExt = (metaDataValueURL.substring(metaDataValueURL.lastIndexOf(".") + 1,metaDataValueURL.length())).toLowerCase(Locale.US);
    	        		String mimeType = getMimeType(fileExt);
    	        		
    	        		JSONObject metaDataJsonObject = new JSONObject();
    	        		metaDataJsonObject.put("_type", "image");
    	        		metaDataJsonObject.put("contentType", mimeType);
    	        		metaDataJsonObject.put("name", "");
    	        		// The image value packs three parts into one string: URL, orientation and
    	        		// thumbnail, joined by ", ".
    	        		metaDataJsonObject.put("value", metaDataValueURL+", "+attachmentOrientation+", "+metaDataValueThumbnail);
    	        		// groupOrder is sent as a string, not a number.
    	        		metaDataJsonObject.put("groupOrder", String.valueOf(nrOfAttachments)); // first object has index "0"
                		metaDataJsonArray.put(metaDataJsonObject);
                		
                		nrOfAttachments++;
    	        	}
    	        	// Videos carry only their URL, with no orientation or thumbnail.
    	        	if (attachmentType.equals("video")) {
	        	       		String metaDataValueURL = null;
    	        		// Here the uploaded URL itself is the value, unlike images, which use the
    	        		// original URL.
    	        		if (attachmentUrl != null) {
    	        			metaDataValueURL = attachmentUrl;
    	        		}
    	        		else if (attachmentPath != null) {
	       	    			if (XCDNURI != null && urlEncodedAttachmentFileNameInclExt != null){
	       	        			metaDataValueURL = XCDNURI+"/"+urlEncodedAttachmentFileNameInclExt;
	       	    			}
    	        		}
    	        		
    	        		String fileExt = (metaDataValueURL.substring(metaDataValueURL.lastIndexOf(".") + 1,metaDataValueURL.length())).toLowerCase(Locale.US);
    	        		String mimeType = getMimeType(fileExt);
    	        		
    	        		JSONObject metaDataJsonObject = new JSONObject();
    	        		metaDataJsonObject.put("_type", "video");
    	        		metaDataJsonObject.put("contentType", mimeType);
    	        		metaDataJsonObject.put("name", "");
    	        		metaDataJsonObject.put("value", metaDataValueURL);
    	        		metaDataJsonObject.put("groupOrder", String.valueOf(nrOfAttachments)); // first object has index "0"
                		metaDataJsonArray.put(metaDataJsonObject);

                		nrOfAttachments++;
    	        	}
    	        	// Files follow the video pattern with the type "file".
    	        	if (attachmentType.equals("file")) {
                		if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "file");
                		if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "attachmentUrl: "+attachmentUrl);
                		if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "attachmentPath: "+attachmentPath);
                		if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "XCDNURI: "+XCDNURI);
                		if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "urlEncodedAttachmentFileNameInclExt: "+urlEncodedAttachmentFileNameInclExt);
	        	       	String metaDataValueURL = null;
    	        		// Same precedence as for videos: an uploaded URL wins over a local path.
    	        		if (attachmentUrl != null) {
    	        			metaDataValueURL = attachmentUrl;
    	        		}
    	        		else if (attachmentPath != null) {
 	       	    			if (XCDNURI != null && urlEncodedAttachmentFileNameInclExt != null){
 	       	        			metaDataValueURL = XCDNURI+"/"+urlEncodedAttachmentFileNameInclExt;
 	       	    			}
 	    	        	}
        	      		
    	        		String fileExt = (metaDataValueURL.substring(metaDataValueURL.lastIndexOf(".") + 1,metaDataValueURL.length())).toLowerCase(Locale.US);
    	        		String mimeType = getMimeType(fileExt);

    	        		JSONObject metaDataJsonObject = new JSONObject();
    	        		metaDataJsonObject.put("_type", "file");
    	        		metaDataJsonObject.put("contentType", mimeType);
    	        		metaDataJsonObject.put("name", "");
    	        		metaDataJsonObject.put("value", metaDataValueURL);
    	        		metaDataJsonObject.put("groupOrder", String.valueOf(nrOfAttachments)); // first object has index "0"
                		metaDataJsonArray.put(metaDataJsonObject);
                		
                		nrOfAttachments++;
    	        	}
    	        }
	        	// The position entry is added after any attachment, so it takes the next
	        	// groupOrder.
	        	if (position != null) {
	        		JSONObject metaDataJsonObject = new JSONObject();
	        		metaDataJsonObject.put("_type", "position");
	        		metaDataJsonObject.put("contentType", "position/gps");
	        		metaDataJsonObject.put("name", "");
	        		metaDataJsonObject.put("value", position);
	        		metaDataJsonObject.put("groupOrder", String.valueOf(nrOfAttachments)); // first object has index "0"
            		metaDataJsonArray.put(metaDataJsonObject);

            		nrOfAttachments++;
	        	}

                // data carries the message itself; the token sits beside it at the top level of
                // the request.
                JSONObject dataObject = new JSONObject();
    	        JSONObject requestObject = new JSONObject();

    	        dataObject.put("instanceName", instanceName);
    	        dataObject.put("inboxId", inboxId);
    	        dataObject.put("participants", jsonParticipantIdsArray); 
    	        dataObject.put("message", content);
    	        dataObject.put("metaData", metaDataJsonArray);

    	        // Read from preferences at send time, so a token renewed by relogin is picked up
    	        // by later sends.
    	        requestObject.put("authenticationToken", bratazaPreferences.getString("token", ""));
    	        requestObject.put("data", dataObject);

	        	StringEntity se = new StringEntity(requestObject.toString(), "UTF-8");
    			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "postDataMessage, request: "+dataObject.toString());
	        	httppost.setEntity(se);

    	        HttpClient httpClient = HttpClientFactory.createHttpClient();
    	        localRequestTime = new Date();
    	        // A new client per request; localRequestTime above is stamped just before this
    	        // call.
    	        HttpResponse response = httpClient.execute(httppost);

	    		// The whole body is kept as a string for onPostExecute.
	    		responseString = (inputStreamToString(response.getEntity().getContent())).toString();
    			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "postDataMessage, responseString: "+responseString);

    			return true;
            }
            catch(Exception e) {
    			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "postDataMessage, doInBackground, Exception: "+e);
                return false;
            }
        }

		@Override
        protected void onPostExecute(Boolean taskSuccess) {
        	// The status decides between storing the result and marking the offline message
        	// failed.
        	if (taskSuccess == true) {
            	try {
					String status = getJSONValue(responseString, "status");

        			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "postDataMessage, status: "+status);	            				

        			
        			// A missing status is treated as an invalid response and goes to
        			// errorSaveOffline.
        			if (status != null) { // status-tag exists
        	            	if (status.equals("Success")) {
        	            		// The token's expiry is refreshed only when the server accepted
        	            		// the request.
        	            		authenticationTokenController().updateExpirationTime(localRequestTime);
        	            		
        	            		// Remove offline message if add was successful
	            	            dbAdapter.deletePostOfflineMessages(offlineId);
	            	            
	                    		// Removes the in-progress sending notification once the server has
	                    		// the message.
	                    		mNotificationManager.cancel(MESSAGE_NOTIFICATION_ID);
	                    		
        	            		// Save the new message in local db
        	            		String messageString = getJSONValue(responseString, "data");

        	            		// These values come from the server's copy of the message, not
        	            		// from the request.
        	            		String messageId = getJSONValue(messageString, "messageId");
        	            		String conversationId = getJSONValue(messageString, "conversationId");
        		        		String authorId = getJSONValue(messageString, "authorId");
        		        		// The participant column is filled from the author id as well.
        		        		String participantId = getJSONValue(messageString, "authorId");
        	            		String content = getJSONValue(messageString, "content");
			            		    // Carriage returns are removed before storing; a missing
			            		    // content value throws here and the catch flags the offline
			            		    // message as failed.
			            		    content = content.replace("\r", "");
        	            		String createdOn = getJSONValue(messageString, "createdOn");
        	            		String messageType = "self";

        	            	    dbAdapter.createPostMessages(messageId, conversationId, authorId, participantId, content,
        	            		createdOn, messageType);
        	            	    
        		        		// Save metadata for the new message in local db
        		        		JSONArray metadataArray = getJSONArray(messageString, "metaData");
        		        		String metadataString;
        		        		String metadataType;
        		        		String metadataName;
        		        		String metadataValue;
        		        		
        		        		// Messages without metaData skip the whole loop.
        		        		if (metadataArray != null && metadataArray.length() > 0) {
            		            	for (int mpos = 0; mpos < metadataArray.length(); mpos++) {
            		            		
            		            		// Each entry is turned back into JSON text so getJSONValue
            		            		// can read its fields.
            		            		metadataString = metadataArray.get(mpos).toString();
            		            		if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "metadataString: "+metadataString);	            				
            		            		
            		            		// taking care of different type strings from server
            		            		metadataType = getJSONValue(metadataString, "type");
            		            		// Servers may send the type under "type" or "_type";
            		            		// "type" is tried first.
            		            		if (metadataType == null) {
	    		        					metadataType = getJSONValue(metadataString, "_type");
            		            		}
            		            		
	    		        				if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "metadataType: "+metadataType);
            		            		
	    		        				// Entries without either key are skipped.
	    		        				if (metadataType != null) {
	    		        					// Lowercase type names are mapped to the capitalised
	    		        					// names stored locally; "QrCode" and "Form" are mapped
	    		        					// too, but no branch below stores them.
	    		        					if (metadataType.equals("image")) {
	    		        						metadataType = "Image";
	    		        					}
	    		        					else if (metadataType.equals("video")) {
	    		        						metadataType = "Video";
	    		        					}
	    		        					else if (metadataType.equals("file")) {
	    		        						metadataType = "File";
	    		        					}
	    		        					else if (metadataType.equals("position")) {
	    		        						metadataType = "Position";
	    		        					}
	    		        					else if (metadataType.equals("qrCode")) {
	    		        						metadataType = "QrCode";
	    		        					}
	    		        					else if (metadataType.equals("form")) {
	    		        						metadataType = "Form";
	    		        					}
            		            		
	    		        					// Images store four rows: thumbnail, url, rotation and
	    		        					// the local path under "offlineThumbnail".
	    		        					if (metadataType.equals("Image")) {
	    		        						String metadataThumbnail = getJSONValue(metadataString, "thumbnail");
	    		        						String metadataUrl = getJSONValue(metadataString, "url");
	    		        						String metadataRotation = getJSONValue(metadataString, "urlRotation");
	    		        						if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "metadataThumbnail: "+metadataThumbnail);	            				
	    		        						if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "metadataUrl: "+metadataUrl);	            				
	    		        						if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "metadataRotation: "+metadataRotation);	            				
	    		        						// Each createPostMetadata call stores one name-value
	    		        						// row for the message id.
	    		        						metadataName = "thumbnail";
	    		        						metadataValue = metadataThumbnail;
	    		        						dbAdapter.createPostMetadata(messageId, metadataType, metadataName, metadataValue);
	    		        						metadataName = "url";
	    		        						metadataValue = metadataUrl;
	    		        						dbAdapter.createPostMetadata(messageId, metadataType, metadataName, metadataValue);
	    		        						metadataName = "rotation";
	    		        						metadataValue = metadataRotation;
	    		        						dbAdapter.createPostMetadata(messageId, metadataType, metadataName, metadataValue);
	    		        						// The local path lets the image show from the
	    		        						// device; it is null when the image was sent by URL.
	    		        						metadataName = "offlineThumbnail";
	    		        						metadataValue = attachmentPath;
	    		        						dbAdapter.createPostMetadata(messageId, metadataType, metadataName, metadataValue);
	    		        					}
	    		        					else if (metadataType.equals("Video")) {
	    		        						String metadataUrl = getJSONValue(metadataString, "url");
	    		        						if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "metadataUrl: "+metadataUrl);	            				
	    		        						metadataName = "url";
	    		        						metadataValue = metadataUrl;
	    		        						dbAdapter.createPostMetadata(messageId, metadataType, metadataName, metadataValue);
	    		        					}
	    		        					else if (metadataType.equals("File")) {
	    		        						String metadataUrl = getJSONValue(metadataString, "url");
	    		        						if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "metadataUrl: "+metadataUrl);	            				
	    		        						metadataName = "url";
	    		        						metadataValue = metadataUrl;
	    		        						dbAdapter.createPostMetadata(messageId, metadataType, metadataName, metadataValue);
	    		        					}
	    		        					
	    		        					// A separate if, but it cannot match together with the
	    		        					// image, video or file branches above.
	    		        					if (metadataType.equals("Position")) {
	    		        						String metadataLatlong = getJSONValue(metadataString, "value");
	    		        						metadataName = "latlong";
	    		        						metadataValue = metadataLatlong;
	    		        						dbAdapter.createPostMetadata(messageId, metadataType, metadataName, metadataValue);
	    		        					}
	    		        				}
            		            	}
        		        		}	            		
        	            	    
        	            	    // Update the conversation with the latest message
        	            		dbAdapter.updatePostConversations(conversationId, content, createdOn, "true");
        	            	    
        		        		// Broadcast intent after save to db has been executed and refresh inbox
        		        		Intent updateIntent = new Intent();
        		        		// Same update action as errorSaveOffline, without the
        		        		// notifyDataSetChanged extra.
        		        		updateIntent.setAction("android.intent.action.UPDATE");
                    			sendOrderedBroadcast(updateIntent, null);
                    			
        		        		// Also reports the changed conversation, using the id returned by
        		        		// the server.
        		        		BroadcastUtility.sendDbUpdated(new String[]{ conversationId }, appContext);
        	            }
        	            else if (status.equals("Unauthorized")) {
        	            	// this.conversationId is the task field set from the parameters; a
        	            	// plain conversationId would refer to the local variable in the
        	            	// success branch.
        	            	errorSaveOffline(offlineId, this.conversationId, attachmentType);
        	            }
        	            else {
	        	            	// Error details are only logged; every non-Success,
	        	            	// non-Unauthorized status is handled like a failure.
	        	            	JSONArray errorsArray = getJSONArray(responseString, "errors");
	        	            	String errorCode = "";
	        	            	String errorMessage = "";
	        	            	if (errorsArray != null) {
	        	            		String errorString = errorsArray.get(0).toString();
	        	            		errorCode = getJSONValue(errorString, "errorCode");
	        	            		errorMessage = getJSONValue(errorString, "errorMessage");
	        	            	}
	        	            	
	                			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "postDataMessage, status: "+status+" (errorCode: "+errorCode+", errorMessage: "+errorMessage+")");
	        	            	
	        	            	// Save offline message
	        	            	errorSaveOffline(offlineId, this.conversationId, attachmentType);
        	            }
        	            	
        			}
        			else {
                			// A response without status keeps the message offline as failed.
                			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "postDataMessage, invalid response");
        	            	// Save offline message
        	            	errorSaveOffline(offlineId, this.conversationId, attachmentType);
        			}
            	}
            	catch (Exception  e) {
        			// Any exception while storing the result flags the offline message as failed,
        			// even after earlier steps have run.
        			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "postDataMessage, onPostExecute, Exception: "+e);
    	            	// Save offline message
    	            	errorSaveOffline(offlineId, this.conversationId, attachmentType);
            	}
        	}
        	else {
    			// Network or I/O failure in doInBackground also flags the offline message as
    			// failed.
    			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "postDataMessage, http request failed");
	            	// Save offline message
	            	errorSaveOffline(offlineId, this.conversationId, attachmentType);
        	}
		}
    }

    /**
     * Checks the stored token with is-token-valid before a local attachment is uploaded; on
     * success it starts FileUploadService with all the message fields, and any other outcome flags
     * the offline message as failed through errorSaveOffline.
     */
    public class sendOfflineMessageWithAttachment extends AsyncTask<String, Integer, Boolean>
    {
		private String participantIds;
		private String content;
		private String inboxId;
		private String conversationId;
		private String attachmentType;
		private String attachmentPath;
		private String attachmentFileExt;
		private String urlEncodedAttachmentFileName;
		private String position;
		private String qrUrl;
		private String qrResponseType;
        private String qrKeepOpen;
        private String qrImmediateResponse;
        private String qrSendAsMessage;
		private String offlineId;
		private String responseString;
		private Date localRequestTime;
		private Context context;

		
    	/**
    	 * The activity context is kept because starting the upload service needs it in
    	 * onPostExecute.
    	 */
    	public sendOfflineMessageWithAttachment(Context activityContext)
    	{
    		this.context = activityContext;
    	}

		/**
		 * Runs on the UI thread before doInBackground has copied the parameters.
		 */
		@Override
        protected void onPreExecute() {
    		// At this point conversationId has not been set, so it is still null and the
    		// notification opens Main without a conversation.
    		createJobNotification("message", "sendingmessage", conversationId);
    	}
    	
        @Override
        protected Boolean doInBackground(String... params) {
        	
        	// Indices follow sendOfflineMessage's execute call: participants, content, inbox,
        	// conversation, type, path, extension, encoded name, position, the five QR values and
        	// the offline id.
        	participantIds = params[0];
        	content = params[1];
        	inboxId = params[2];
        	conversationId = params[3];
        	attachmentType = params[4];
        	attachmentPath = params[5];
        	attachmentFileExt = params[6];
        	urlEncodedAttachmentFileName = params[7];
        	position = params[8];
        	qrUrl = params[9];
        	qrResponseType = params[10];
            qrKeepOpen = params[11];
            qrImmediateResponse = params[12];
            qrSendAsMessage = params[13];

            // The offline id at index 14 travels on to the service and to errorSaveOffline.
            offlineId = params[14];

    		// first check that application token is still not expired
    		String url = Brataza.webappPath + "/app/is-token-valid";

    		// Only the token goes to the server at this step; no message data is sent yet.
    		if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "sendOfflineMessageWithAttachment, url: "+url);

    		HttpPost httppost = new HttpPost(url);    		
    		httppost.addHeader("Content-Type", "application/json");
    		 
        	try {
    	        // The request has just the token at its top level, with no data object.
    	        JSONObject requestObject = new JSONObject();

	        	requestObject.put("authenticationToken", bratazaPreferences.getString("token", ""));

	        	StringEntity se = new StringEntity(requestObject.toString(), "UTF-8");
    			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "sendOfflineMessageWithAttachment, request sent");
	        	httppost.setEntity(se);

    	        // A new client per request, as in the other tasks.
    	        HttpClient httpClient = HttpClientFactory.createHttpClient();
    	        // Stamped just before sending; the expiry refresh below counts from this moment.
    	        localRequestTime = new Date();
    	        HttpResponse response = httpClient.execute(httppost);

    	        responseString = (inputStreamToString(response.getEntity().getContent())).toString();

    			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "sendOfflineMessageWithAttachment, responseString: "+responseString);

    	        // true only means a response body was read; the status inside decides the outcome.
    	        return true;
    		}
    		catch (Exception e) {
    			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "sendOfflineMessageWithAttachment, doInBackground, Exception: "+e);
    			return false;
    		}
        }
        
    	@Override
        protected void onPostExecute(Boolean taskSuccess) {
			// The status is checked before any upload starts.
			if (taskSuccess == true) {
            	try {		
					String status = getJSONValue(responseString, "status");

        			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "sendOfflineMessageWithAttachment, status: "+status);	            				
        			
        			if (status != null) { // status-tag exists
        	            	// Only an exact "Success" status starts the upload.
        	            	if (status.equals("Success")) {
        	            		// A valid-token answer also extends the locally tracked expiry.
        	            		authenticationTokenController().updateExpirationTime(localRequestTime);
        	            		
                      			// All fields, including the QR values and offline id, are
                      			// forwarded unchanged to the upload service.
                      			invokeFileUploadService(context, participantIds, content, inboxId, conversationId, attachmentType, attachmentPath, attachmentFileExt, urlEncodedAttachmentFileName, position, qrUrl, qrResponseType, qrKeepOpen, qrImmediateResponse, qrSendAsMessage, offlineId);
        	            }
        	            else if (status.equals("Unauthorized")) {
        	            	// An expired token keeps the message offline, marked failed.
        	            	errorSaveOffline(offlineId, this.conversationId, attachmentType);
        	            }
        	            else {
	        	            	JSONArray errorsArray = getJSONArray(responseString, "errors");
	        	            	String errorCode = "";
	        	            	String errorMessage = "";
	        	            	if (errorsArray != null) {
	        	            		String errorString = errorsArray.get(0).toString();
	        	            		errorCode = getJSONValue(errorString, "errorCode");
	        	            		errorMessage = getJSONValue(errorString, "errorMessage");
	        	            	}
	        	            	
	                			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "sendOfflineMessageWithAttachment, status: "+status+" (errorCode: "+errorCode+", errorMessage: "+errorMessage+")");

	        	            	// Save offline message
	        	            	errorSaveOffline(offlineId, this.conversationId, attachmentType);
        	            }
        			}	            		        			           			
        			else {
                		if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "sendOfflineMessageWithAttachment, invalid response");

	        	        // Save offline message
	        	        errorSaveOffline(offlineId, this.conversationId, attachmentType);
        			}            			
            	}
            	catch (Exception  e) {
            		if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "sendOfflineMessageWithAttachment, onPostExecute, Exception: "+e);

 	        	        // Save offline message
 	        	        errorSaveOffline(offlineId, this.conversationId, attachmentType);
            	}
			}
			else {
        		// No response at all is handled like any other failure.
        		if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "sendOfflineMessageWithAttachment, http request failed");

		        // Save offline message
		        errorSaveOffline(offlineId, this.conversationId, attachmentType);
			}
    	}
    }

    /**
     * Authenticates again with the username and password stored in preferences; on success it
     * stores the new token and timing data in the token controller and then fetches the user
     * details, otherwise it shows an "ok_login" dialog, with a specific message for error code
     * "420001".
     */
    public class postDataReLogin extends AsyncTask<String, Integer, Boolean>
    {
		private String responseString;
		private Date localRequestTime;
		private Context activityContext;

    	public postDataReLogin(Context context)
    	{
    		this.activityContext = context;
    	}
    	
    	@Override
        protected void onPreExecute() {
    	}
    	
        @Override
        protected Boolean doInBackground(String... params) {
        
        	// Unlike the other tasks, this request sends no token, only credentials.
        	String url = Brataza.webappPath + "/app/authenticate";

    		if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "postDataReLogin, url: "+url);
        	
    		HttpPost httppost = new HttpPost(url);    	
    		httppost.addHeader("Content-Type", "application/json");

    		try {
    	        JSONObject dataObject = new JSONObject();
    	        JSONObject requestObject = new JSONObject();

    	        // The credentials are read from preferences; missing values are sent as empty
    	        // strings.
    	        dataObject.put("instanceName", instanceName);
    	        dataObject.put("username", bratazaPreferences.getString("username", ""));
    	        dataObject.put("password", bratazaPreferences.getString("password", ""));

    	        // The request contains only the data object, with no authenticationToken key.
    	        requestObject.put("data", dataObject);

	        	StringEntity se = new StringEntity(requestObject.toString(), "UTF-8");
    			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "postDataReLogin, request sent");
	        	httppost.setEntity(se);

    	        // A new client per request.
    	        HttpClient httpClient = HttpClientFactory.createHttpClient();
    	        // The local send time is passed with the server times to setNewToken below.
    	        localRequestTime = new Date();
    	        HttpResponse response = httpClient.execute(httppost);
    	        
	    		responseString = (inputStreamToString(response.getEntity().getContent())).toString();
    			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "postDataReLogin, response received");

    	        return true;
            }
            catch(Exception e) {
    			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "postDataReLogin, doInBackground, Exception: "+e);
                return false;
            }
        }

		@Override
        protected void onPostExecute(Boolean taskSuccess) {
        	if (taskSuccess == true) {
            	try {
    	    		
					// A missing status leads to the generic relogin error dialog.
					String status = getJSONValue(responseString, "status");

        			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "postDataReLogin, status: "+status);	            				

        			if (status != null) { // status-tag exists
        					// Collects the two failure cases, a non-Success status and a Success
        					// without data or debug, into one error path below.
        					Boolean showErrorsToUser = false;
        	            	if (status.equals("Success")) {
    	        				// Both objects are required: data holds the token and expiry,
    	        				// debug holds the server's request time.
    	        				String data = getJSONValue(responseString, "data");
    	        				String debug = getJSONValue(responseString, "debug");
    	        				// Success without either object is treated as an error and shown
    	        				// to the user.
    	        				if (data != null && debug != null) {
            	        			// The token string is the "id" field of data.
            	        			String token = getJSONValue(data, "id");
            	        			String serverTokenExpirationTimeString = getJSONValue(data, "expiresOn");
    	        					String serverRequestTimeString = getJSONValue(debug, "requestTime");
    	        					// Server timestamps are parsed by TimeUtility before being
    	        					// handed to the controller.
    	        					Date serverRequestTime = TimeUtility.createDateTimeFromServerString(serverRequestTimeString);
    	        					Date serverTokenExpirationTime = TimeUtility.createDateTimeFromServerString(serverTokenExpirationTimeString);

    	        					// The controller receives the local and server request times
    	        					// and the server expiry together with the new token.
    	        					authenticationTokenController().setNewToken(token, localRequestTime, serverRequestTime, serverTokenExpirationTime);

    	    	    				// Profile fetch runs only after the new token is stored, since
    	    	    				// it reads the token from preferences.
    	    	    				new getDataUserDetails(activityContext).execute();
        	            		}
    	        				else {
    	        					showErrorsToUser = true;
    	        				}
        	            	}
        	            	else {
        	            		showErrorsToUser = true;
        	            	}
        	                
        	                // Only the failure cases reach this block; a complete Success skips
        	                // it.
        	                if (showErrorsToUser == true) {
        	                	// The first error entry, if any, supplies the code compared below.
        	                	JSONArray errorsArray = getJSONArray(responseString, "errors");
        	                	String errorCode = "";
        	                	String errorMessage = "";
        	                	if (errorsArray != null) {
        	                		String errorString = errorsArray.get(0).toString();
        	                		errorCode = getJSONValue(errorString, "errorCode");
        	                		errorMessage = getJSONValue(errorString, "errorMessage");
        	                	}
        	                	
                    			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "postDataReLogin, status: "+status+" (errorCode: "+errorCode+", errorMessage: "+errorMessage+")");
        	                	// A null errorCode from an entry without that key throws here,
        	                	// which the catch turns into the generic relogin dialog.
        	                	if (errorCode.equals("420001")) {
        	    	            	showDialog(activityContext, "ok_login", String.format(getResources().getString(R.string.error_login_no_such_user)));
        	                	}
                	            else {
     	    	            	   showDialog(activityContext, "ok_login", String.format(getResources().getString(R.string.error_relogin)));
        	                	}
        	                }
        			}
        			else {
                			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "postDataReLogin, invalid response");
        	            	// No status key means the answer could not be read.
        	            	showDialog(activityContext, "ok_login", String.format(getResources().getString(R.string.error_relogin)));
        			}
            	}
            	catch (Exception  e) {
        			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "postDataReLogin, onPostExecute, Exception: "+e);
	            	showDialog(activityContext, "ok_login", String.format(getResources().getString(R.string.error_relogin)));
            	}
        	}
        	else {
    			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "postDataReLogin, http request failed");
    			// Network or I/O failure in doInBackground ends here.
    			showDialog(activityContext, "ok_login", String.format(getResources().getString(R.string.error_relogin)));
        	}
		}
    }
    
    /**
     * Starts the device update with the given push token; the task itself falls back to
     * registering the device when the update is rejected.
     */
    public void updateOrAddUserDevice(Context context, String pushToken)
    {
        new postDataUpdateUserDevice(context).execute(pushToken);    	
    }

    /**
     * Sends the device details and push token to update-device; a non-Success status triggers a
     * register-device request with the same push token, while a transport failure or missing
     * status only logs.
     */
    public class postDataUpdateUserDevice extends AsyncTask<String, Integer, Boolean>
    {
		private String pushToken;
		private String responseString;
		private Date localRequestTime;

    	/**
    	 * The context argument is not stored.
    	 */
    	public postDataUpdateUserDevice(Context context)
    	{
    	}
    	
    	@Override
        protected void onPreExecute() {
    	}
    	
        @Override
        protected Boolean doInBackground(String... params) {
        
    		// Kept in a field so the fallback registration can reuse the same token.
    		pushToken = params[0];
    		
        	String url = Brataza.webappPath + "/app/users/update-device";

    		if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "postDataUpdateUserDevice, url: "+url);
        	
    		HttpPost httppost = new HttpPost(url);    	
    		httppost.addHeader("Content-Type", "application/json");

    		try {
    	        JSONObject dataObject = new JSONObject();
    	        JSONObject requestObject = new JSONObject();

    	        // Device identifiers come from preferences and are sent as empty strings when
    	        // never stored.
    	        dataObject.put("hardwareId", bratazaPreferences.getString("deviceId", ""));
    	        dataObject.put("pushToken", pushToken);
    	        dataObject.put("deviceType", "android");
    	        dataObject.put("OSType", "android");
    	        dataObject.put("macAddress", bratazaPreferences.getString("macAddress", ""));
            	// The version code goes out as a JSON number, not a string.
            	dataObject.put("AppVersion", versionCode);
            	// The Android release string, prefixed with "Android".
            	dataObject.put("OSVersion", "Android "+Build.VERSION.RELEASE);
            	dataObject.put("PhoneModel", Build.MODEL);
            	dataObject.put("PhoneBrand", Build.MANUFACTURER);

    	        requestObject.put("authenticationToken", bratazaPreferences.getString("token", ""));
    	        requestObject.put("data", dataObject);
    	        
	        	StringEntity se = new StringEntity(requestObject.toString(), "UTF-8");
    			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "postDataUpdateUserDevice, request: "+dataObject.toString());
	        	httppost.setEntity(se);

    	        HttpClient httpClient = HttpClientFactory.createHttpClient();
    	        localRequestTime = new Date();
    	        HttpResponse response = httpClient.execute(httppost);
    	        
	    		responseString = (inputStreamToString(response.getEntity().getContent())).toString();
    			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "postDataUpdateUserDevice, responseString: "+responseString);

    	        return true;
            }
            catch(Exception e) {
    			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "postDataUpdateUserDevice, doInBackground, Exception: "+e);
                return false;
            }
        }

		@Override
        protected void onPostExecute(Boolean taskSuccess) {
        	if (taskSuccess == true) {
            	try {
					String status = getJSONValue(responseString, "status");

        			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "postDataUpdateUserDevice, status: "+status);
        				
        			// A missing status only logs; no registration is attempted.
        			if (status != null) { // status-tag exists
        	            	// Success only extends the local token expiry.
        	            	if (status.equals("Success")) {
        	            		authenticationTokenController().updateExpirationTime(localRequestTime);
        	            	}
        	            	else {
        	            		// The first error entry is read for logging before the fallback.
        	            		JSONArray errorsArray = getJSONArray(responseString, "errors");
        	            		String errorCode = "";
        	            		String errorMessage = "";
        	            		if (errorsArray != null) {
        	            			String errorString = errorsArray.get(0).toString();
        	            			errorCode = getJSONValue(errorString, "errorCode");
        	            			errorMessage = getJSONValue(errorString, "errorMessage");
        	            		}
        	            	
                    			// After logging, the fallback below registers the device as new; a
                    			// response without status does not reach it.
                    			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "postDataUpdateUserDevice, status: "+status+" (errorCode: "+errorCode+", errorMessage: "+errorMessage+")");
        	            		
                    			// try to add if update failed
        	        			new postDataAddUserDevice(this).execute(pushToken);
        				}        	            	
        			}
        			else {
                			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "postDataUpdateUserDevice, invalid response");
        			}            			
            	}
            	catch (Exception  e) {
        			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "postDataUpdateUserDevice, onPostExecute, Exception: "+e);
            	}
        	}
        	else {
    			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "postDataUpdateUserDevice, http request failed");
        	}
		}
    }

    /**
     * Registers the device as new at register-device with the same fields as the update request;
     * the outcome only refreshes the token expiry or is logged.
     */
    public class postDataAddUserDevice extends AsyncTask<String, Integer, Boolean>
    {
		private String pushToken;
		private String responseString;
		private Date localRequestTime;

    	/**
    	 * The update task passed in is not stored.
    	 */
    	public postDataAddUserDevice(postDataUpdateUserDevice updateTask)
    	{
    	}
    	
    	@Override
        protected void onPreExecute() {
    	}
    	
        @Override
        protected Boolean doInBackground(String... params) {
        
    		pushToken = params[0];
    		
        	// Same payload as the update request, sent to the register-device path.
        	String url = Brataza.webappPath + "/app/users/register-device";

    		if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "postDataAddUserDevice, url: "+url);
        	
    		HttpPost httppost = new HttpPost(url);    	
    		httppost.addHeader("Content-Type", "application/json");

    		try {
    	        JSONObject dataObject = new JSONObject();
    	        JSONObject requestObject = new JSONObject();

    	        dataObject.put("hardwareId", bratazaPreferences.getString("deviceId", ""));
    	        dataObject.put("pushToken", pushToken);
    	        dataObject.put("deviceType", "android");
    	        dataObject.put("OSType", "android");
    	        dataObject.put("macAddress", bratazaPreferences.getString("macAddress", ""));
            	dataObject.put("AppVersion", versionCode);
            	dataObject.put("OSVersion", "Android "+Build.VERSION.RELEASE);
            	dataObject.put("PhoneModel", Build.MODEL);
            	dataObject.put("PhoneBrand", Build.MANUFACTURER);

    	        // The token is read again from preferences when this task runs.
    	        requestObject.put("authenticationToken", bratazaPreferences.getString("token", ""));
    	        requestObject.put("data", dataObject);
    	        
	        	StringEntity se = new StringEntity(requestObject.toString(), "UTF-8");
    			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "postDataAddUserDevice, request: "+dataObject.toString());
	        	httppost.setEntity(se);

    	        HttpClient httpClient = HttpClientFactory.createHttpClient();
    	        localRequestTime = new Date();
    	        HttpResponse response = httpClient.execute(httppost);
    	        
	    		responseString = (inputStreamToString(response.getEntity().getContent())).toString();
    			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "postDataAddUserDevice, responseString: "+responseString);

    	        return true;
            }
            catch(Exception e) {
    			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "postDataAddUserDevice, doInBackground, Exception: "+e);
                return false;
            }
        }

		@Override
        protected void onPostExecute(Boolean taskSuccess) {
        	if (taskSuccess == true) {
            	try {
					String status = getJSONValue(responseString, "status");

        			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "postDataAddUserDevice, status: "+status);
        				
        			if (status != null) { // status-tag exists
        	            	if (status.equals("Success")) {
        	            		// Success extends the locally tracked token lifetime from this
        	            		// request's send time.
        	            		authenticationTokenController().updateExpirationTime(localRequestTime);
        	            	}
        	            	else {
        	            		// No further fallback exists; errors end with a log line.
        	            		JSONArray errorsArray = getJSONArray(responseString, "errors");
        	            		String errorCode = "";
        	            		String errorMessage = "";
        	            		if (errorsArray != null) {
        	            			String errorString = errorsArray.get(0).toString();
        	            			errorCode = getJSONValue(errorString, "errorCode");
        	            			errorMessage = getJSONValue(errorString, "errorMessage");
        	            		}
        	            	
                    			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "postDataAddUserDevice, status: "+status+" (errorCode: "+errorCode+", errorMessage: "+errorMessage+")");
        				}        	            	
        			}
        			else {
                			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "postDataAddUserDevice, invalid response");
        			}            			
            	}
            	catch (Exception  e) {
        			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "postDataAddUserDevice, onPostExecute, Exception: "+e);
            	}
        	}
        	else {
    			// The log label names the update task even though this is the add task.
    			if (BratazaApp.DEBUG) Log.v(BratazaApp.TAG, "postDataUpdateUserDevice, http request failed");
        	}
		}
    }

    /**
     * Static access to the controller built in onCreate; it returns null if called before onCreate
     * has run.
     */
    public static AuthenticationTokenController authenticationTokenController() {
		return _authenticationTokenController;
	}

}
