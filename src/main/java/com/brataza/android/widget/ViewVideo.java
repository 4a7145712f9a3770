/*
 * Full-screen video player. onCreate reads the URL from the launching intent's "videoUrl" extra
 * and hands it to the layout's VideoView, which gets a MediaController for the play controls, and
 * then starts playback at once. Playback errors are reported through the app's dialog helper, and
 * the back button just finishes the activity.
 */
package com.brataza.android.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video whose URL is passed in the "videoUrl" extra, with a media controller.
 */
public class ViewVideo extends Activity {
	String TAG = "ViewVideo";
	
	BratazaApp appContext;
	Context thisContext;
	
	String videoUrl;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.viewvideo);

		// class attributes
		appContext = (BratazaApp) getApplicationContext();
		thisContext = this;

		Intent currentIntent = getIntent();
		if (currentIntent != null) {
			Bundle extras = currentIntent.getExtras();
			if (extras != null) {
				videoUrl = extras.getString("videoUrl");
			}
		}

		if (BratazaApp.DEBUG) Log.v(TAG, "videoUrl: " + videoUrl);
		
		// The view is looked up in R.layout.viewvideo, so setContentView has to run first or
		// findViewById returns null.
		VideoView viewvideo_videoview = (VideoView) findViewById(R.id.viewvideo_videoview);
		MediaController mediaController = new MediaController(this);
		viewvideo_videoview.setMediaController(mediaController);
		viewvideo_videoview.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (BratazaApp.DEBUG) Log.v(TAG, "onError, what: " + what + ", extra: " + extra);
				
				// Returning true replaces the VideoView's own error dialog with this one.
				appContext.showDialog(thisContext, "ok", String.format(getResources().getString(R.string.error_httprequest)));
				return true;
			}
		});
		viewvideo_videoview.setVideoURI(Uri.parse(videoUrl));
		// start() may run before the stream is prepared; VideoView keeps it as the target state
		// and begins playing once preparation completes.
		viewvideo_videoview.start();
	}
	
	public void backClick(View v) {
		finish();
	}
}
