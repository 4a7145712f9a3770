/*
 * Shows one image from a URL passed in the launching intent, with the top bar, bottom bar and
 * full-screen window each switched on by boolean extras. onCreate reads the extras, then either
 * renders at once through a WebView page with a resizing script (simpleLoad) or starts
 * getDataImage. getDataImage downloads and decodes the image off the UI thread; its onPostExecute
 * sizes and rotates an img tag and hands the page to showImage. The decoded displayedImage is what
 * saveimageClick writes to external storage, so saving uses the bitmap rather than the page. A
 * spinner is started in onPreExecute and hidden by showImage or on failure.
 */
package com.brataza.android.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.holoeverywhere.widget.Toast;

public class ViewImage extends Activity {
	String TAG = "ViewImage";
	
	BratazaApp appContext;
	Context thisContext;
	
	String imageUrl;
	String imageOrientation;
	/**
	 * Decoded, rotated bitmap set on the worker thread by getDataImage.doInBackground;
	 * onPostExecute reads its size and saveimageClick uses it as the file contents.
	 */
	Bitmap displayedImage;
	
	boolean showTopBar;
	boolean showBottomBar;
	boolean fullScreen;
	boolean simpleLoad;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.viewimage);

		// class attributes
		appContext = (BratazaApp) getApplicationContext();
		thisContext = this;

		Intent currentIntent = getIntent();
		if (currentIntent != null) {
			Bundle extras = currentIntent.getExtras();
			if (extras != null) {
				// Both strings must be present together; if either is missing, neither field is
				// set and both stay null.
				if (extras.getString("imageUrl") != null && extras.getString("imageOrientation") != null) {
					imageUrl = extras.getString("imageUrl");
					imageOrientation = extras.getString("imageOrientation");
				}
				// getBoolean yields false for an absent key, so each bar and full-screen mode is
				// off unless the caller asks for it.
				showTopBar = extras.getBoolean("showTopBar");
				showBottomBar = extras.getBoolean("showBottomBar");
				fullScreen = extras.getBoolean("fullScreen");
				simpleLoad = extras.getBoolean("simpleLoad");
			}
		}

		if (BratazaApp.DEBUG) Log.v(TAG, "imageUrl: " + imageUrl);
		if (BratazaApp.DEBUG) Log.v(TAG, "imageOrientation: " + imageOrientation);
		if (BratazaApp.DEBUG) Log.v(TAG, "showTopBar: " + showTopBar);
		if (BratazaApp.DEBUG) Log.v(TAG, "showBottomBar: " + showBottomBar);
		if (BratazaApp.DEBUG) Log.v(TAG, "fullScreen: " + fullScreen);
		if (BratazaApp.DEBUG) Log.v(TAG, "simpleLoad: " + simpleLoad);
		
		if (showTopBar) {
			LinearLayout viewimage_topbar_layout = (LinearLayout) findViewById(R.id.viewimage_topbar_layout);
			viewimage_topbar_layout.setVisibility(View.VISIBLE);
		}
		
		if (showBottomBar) {
			LinearLayout viewimage_control_layout = (LinearLayout) findViewById(R.id.viewimage_control_layout);
			viewimage_control_layout.setVisibility(View.VISIBLE);
		}
		else {
			LinearLayout viewimage_content_layout = (LinearLayout) findViewById(R.id.viewimage_content_layout);
			// The copied params keep the content layout's width and height, and its margins are
			// all set to zero.
			LinearLayout.LayoutParams viewimage_content_lp = new LinearLayout.LayoutParams(viewimage_content_layout.getLayoutParams());
			viewimage_content_lp.setMargins(0, 0, 0, 0);
			viewimage_content_layout.setLayoutParams(viewimage_content_lp);
		}
		
		if (fullScreen) {
			// Passing the flag as both value and mask changes only that one window flag.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		// set image
		if (simpleLoad) {
			Random myRandom = new Random();
			
			String rndVar;
			if (imageUrl.indexOf("?") != -1) {
				rndVar = "&rnd=";
			}
			else {
				rndVar = "?rnd=";
			}

			// resize runs when the image loads: it takes the absolute gap between body and image
			// in each dimension and pins the dimension with the larger gap to the body's size, and
			// with only one of width or height set the browser scales the other to keep the aspect
			// ratio; htmlEncode escapes quotes and ampersands so the URL stays inside the quoted
			// src attribute.
			String imageHtml = "<html>"
					+ "<head>"
					+ "<script type=\"text/javascript\">"
					+ "function resize(image) {"
					+ "var differenceHeight = document.body.clientHeight - image.clientHeight;"
					+ "var differenceWidth  = document.body.clientWidth  - image.clientWidth;"
					+ "if (differenceHeight < 0) differenceHeight = differenceHeight * -1;"
					+ "if (differenceWidth  < 0) differenceWidth  = differenceWidth * -1;"
					+ "if (differenceHeight > differenceWidth) {"
					+ "image.style['height'] = document.body.clientHeight + 'px';"
					+ "}"
					+ "else {"
					+ "image.style['width'] = document.body.clientWidth + 'px';"
					+ "}"
					+ "}"
					+ "</script>"
					+ "</head>"
					+ "<body style=\"margin:0px;\">"
					+ "<img src=\""+TextUtils.htmlEncode(imageUrl+rndVar+String.valueOf(myRandom.nextInt()))+"\" style=\"display:block; margin-left:auto; margin-right:auto;\" onload=\"resize(this);\"></img>"
					+ "</body>"
					+ "</html>";
			// autoFit true leaves the WebView's initial scale alone, so the script's sizing
			// decides the layout.
			showImage(imageHtml, true);
		}
		else {
			// get image from internet
			new getDataImage(this).execute(imageUrl);
		}
	}
	
	public void backClick(View v) {
		finish();
	}

	public void saveimageClick(View v) {
		if (BratazaApp.DEBUG) Log.v(TAG, "saveimageClick");
		
		String imageFileName = Long.toString(System.currentTimeMillis());
		// The extension is taken from the URL's path, so a query string does not end up in it.
		String imagePath = Uri.parse(imageUrl).getPath();
		// Takes the text after the last dot and lowercases it: path "/pics/a.JPG" gives "jpg"; a
		// path with no dot makes lastIndexOf return -1, so substring(0) returns the whole path,
		// which then falls back to "png".
		String imageFileExt = imagePath.substring(imagePath.lastIndexOf(".")+1, imagePath.length()).toLowerCase(Locale.US);
		if (!imageFileExt.equals("jpg") && !imageFileExt.equals("jpeg") && !imageFileExt.equals("gif")) {
			imageFileExt = "png";
		}
		String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
		String imageFilePath = extStorageDirectory+"/DCIM/Camera/";
		// File names are the current time in milliseconds, placed in DCIM/Camera under the
		// external storage root.
		File newImageFile = new File(imageFilePath+"/"+imageFileName+"."+imageFileExt);
		
		try {
			// displayedImage is set only by getDataImage, so in simpleLoad mode it stays null; any
			// exception from opening, compressing or closing, that one included, ends in the catch
			// and the error toast.
			OutputStream outStream = new FileOutputStream(newImageFile);
			// jpg and jpeg are written as JPEG at quality 100; gif, png and any other format are
			// written as PNG.
			if (imageFileExt.equals("jpg") || imageFileExt.equals("jpeg")) {
				displayedImage.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
			}
			else if (imageFileExt.equals("gif") || imageFileExt.equals("png")) {
				displayedImage.compress(Bitmap.CompressFormat.PNG, 100, outStream);
			}
	        outStream.flush();
	        outStream.close();
	        if (BratazaApp.DEBUG) Log.v(TAG, "successfully saved "+imageFilePath+"/"+imageFileName+"."+imageFileExt+" to sdcard");
	        // Asking the media scanner to scan the new file makes it show in the gallery.
	        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(newImageFile)));
	        
	        Toast toast = Toast.makeText(appContext, R.string.success_imagesaved, Toast.LENGTH_LONG);
	        toast.show();
		}
		catch (Exception e) {
			if (BratazaApp.DEBUG) Log.v(TAG, "error on saving to "+imageFilePath+"/"+imageFileName+"."+imageFileExt+" to sdcard: "+e);
			Toast toast = Toast.makeText(appContext, R.string.error_imagesave, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * doInBackground runs on a worker thread, while onPreExecute and onPostExecute run on the UI
	 * thread; the statusCode field carries the HTTP status from one to the other and stays 0 when
	 * the request throws before a response arrives.
	 */
	public class getDataImage extends AsyncTask<String, Integer, Boolean> {
		private int statusCode;

		public getDataImage(Activity activity) {
		}

		protected void onPreExecute() {
			ImageView viewimage_spinner = (ImageView) findViewById(R.id.viewimage_spinner);
			viewimage_spinner.setBackgroundResource(R.drawable.spinner_animation);
			AnimationDrawable frameAnimation = (AnimationDrawable)viewimage_spinner.getBackground();
			frameAnimation.start();
			viewimage_spinner.setVisibility(View.VISIBLE);
		}

		/**
		 * Only status 200 decodes the body; any other status returns false. Integer.valueOf throws
		 * on a null or non-numeric orientation, which is caught and reported as failure.
		 */
		protected Boolean doInBackground(String... params) {
			boolean taskSuccessful = false;
			String url = params[0];

			HttpGet httpget = new HttpGet(url);
			try {
				HttpClient client = HttpClientFactory.createHttpClient();
				HttpResponse response = client.execute(httpget);
				
				statusCode = response.getStatusLine().getStatusCode();
				if (BratazaApp.DEBUG) Log.v(TAG, "statusCode: " + statusCode);

				if (statusCode == 200) {
					displayedImage = appContext.getManageableBitmapFromHttpResponse(response);
					displayedImage = appContext.rotatedImage(displayedImage, Integer.valueOf(imageOrientation));
					taskSuccessful = true;
				}
			}
			catch (Exception e) {
				if (BratazaApp.DEBUG) Log.v(TAG, "getDataImage, doInBackground, Exception: " + e);
				taskSuccessful = false;
			}

			return taskSuccessful;
		}

		protected void onPostExecute(Boolean taskSuccessful) {
			if (taskSuccessful) {
				// A successful request with a null bitmap shows nothing and leaves the spinner
				// running.
				if (displayedImage != null) {
					LinearLayout viewimage_displayedimage_layout = (LinearLayout) findViewById(R.id.viewimage_displayedimage_layout);
					
					// The layout has been measured by now, so these sizes are the bounds passed to
					// getScaledImageDimensions.
					int maxHeight = viewimage_displayedimage_layout.getHeight();
					int maxWidth = viewimage_displayedimage_layout.getWidth();
					
					int baseHeight = displayedImage.getHeight();
					int baseWidth = displayedImage.getWidth();
					int useHeight = baseHeight;
					int useWidth = baseWidth;
					int rotationDegrees = 0;
					
					// swap height and width for 90° and 270° orientations
					if (imageOrientation.equals("3")) {
						// "3" rotates without swapping sides; with "6", an 800-wide, 600-high
						// bitmap gives useHeight 800 and useWidth 600; any value other than "3",
						// "6" or "8" keeps rotation 0 and the original sides.
						rotationDegrees = 180;
					}
					else if (imageOrientation.equals("6")) {
						rotationDegrees = 90;
						useHeight = baseWidth;
						useWidth = baseHeight;
					}
					else if (imageOrientation.equals("8")) {
						rotationDegrees = 270;
						useHeight = baseWidth;
						useWidth = baseHeight;
					}
					
					HashMap<String, Integer> imageDimensions = appContext.getScaledImageDimensions(maxHeight, maxWidth, useHeight, useWidth);
					int finalHeight = imageDimensions.get("height");
					int finalWidth = imageDimensions.get("width");
					
					// The page loads the image again from imageUrl rather than from the decoded
					// bitmap, turning it with a CSS transform and fixing its size in pixels from
					// the scaled dimensions.
					String imageHtml = "<html>"
							+ "<body style=\"margin:0px;\">"
							+ "<img src=\""+TextUtils.htmlEncode(imageUrl)+"\" style=\"-webkit-transform:rotate("+rotationDegrees+"deg); display:block; margin-left:auto; margin-right:auto; width:"+finalWidth+"px; height:"+finalHeight+"px;\"></img>"
							+ "</body>"
							+ "</html>";
					// autoFit false fixes the initial scale at 100 so the computed pixel sizes
					// show one to one.
					showImage(imageHtml, false);
				}
			}
			else {
				if (BratazaApp.DEBUG) Log.v(TAG, "getDataImage, http request failed");
				
				// When the request threw, statusCode is still 0 and the generic message is shown.
				if (statusCode == 401) { // Unauthorized
					appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_cloudservice_401)));
				}
				else if (statusCode == 404) { // Not found
					appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_cloudservice_404)));
				}
				else {
					appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_httprequest)));
				}
				
				ImageView viewimage_spinner = (ImageView) findViewById(R.id.viewimage_spinner);
				viewimage_spinner.setVisibility(View.INVISIBLE);
			}
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void showImage(String imageHtml, boolean autoFit) {
		if (BratazaApp.DEBUG) Log.v(TAG, "imageHtml: " + imageHtml);
		
		WebView viewimage_displayedimage = (WebView) findViewById(R.id.viewimage_displayedimage);
		viewimage_displayedimage.getSettings().setBuiltInZoomControls(true);
		// JavaScript is needed for the resize script of simpleLoad pages; the page built in
		// onPostExecute has no script.
		viewimage_displayedimage.getSettings().setJavaScriptEnabled(true);
		viewimage_displayedimage.setBackgroundColor(Color.BLACK);
		if (!autoFit) {
			viewimage_displayedimage.setInitialScale(100);
		}
		viewimage_displayedimage.loadDataWithBaseURL(null, imageHtml, null, "UTF-8", null);

		ImageView viewimage_spinner = (ImageView) findViewById(R.id.viewimage_spinner);
		// Hidden after every load, including simpleLoad, where it was never made visible.
		viewimage_spinner.setVisibility(View.INVISIBLE);
	}
}
