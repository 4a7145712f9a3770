/*
 * Map screen that either shows a position (mode "view") or lets the user choose one (mode
 * "select"), with a marker overlay drawn at the GeoPoint gp. The position comes from a "lat,lon"
 * intent extra; in select mode the last known location replaces it, and then the first fix from
 * ViewMapLocationListener, which unregisters itself afterwards. In select mode MapOverlay turns a
 * tap into a new position once the user has confirmed moving, and selectClick returns lat and lon
 * as string extras. lat, lon, latE6, lonE6 and gp are shared by all these paths and are updated
 * together so that marker, map centre and result agree.
 */
package com.brataza.android.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.List;

import org.holoeverywhere.app.AlertDialog;

public class ViewMap extends MapActivity {
	String TAG = "ViewMap";

	BratazaApp appContext;
	Context thisContext;

	LocationManager lm;
	LocationListener lmListener;
	String bestProvider;
	/**
	 * Static, so the values survive from an earlier instance of this activity; with no position
	 * extra and no location found, the previous pair, or 0,0 the first time, is used.
	 */
	private static double lat = 0.0;
	private static double lon = 0.0;
	int latE6;
	int lonE6;
	GeoPoint gp;
	
	MapView mapView;
	MapController mapControl;
	
	/**
	 * Stays false until the user answers yes in the confirmation dialog; from then on, for this
	 * instance, each tap moves the position.
	 */
	Boolean allowMovePosition = false;
	/**
	 * Last MotionEvent action seen in select mode; an UP counts as a tap only when the previous
	 * action was DOWN.
	 */
	int prevTouchStatus;
	
	String mode;
	String positionSubmitted;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.viewmap);

		// class attributes
		appContext = (BratazaApp) getApplicationContext();
		thisContext = this;

		// get additional data from intent
		Intent i = getIntent();
		if (i != null) {
			Bundle extras = i.getExtras();
			if (extras != null) {
				if (extras.getString("mode") != null) {
					mode = extras.getString("mode");
				}
				if (extras.getString("position") != null) {
					positionSubmitted = extras.getString("position");
					if (BratazaApp.DEBUG) Log.v(TAG, "positionSubmitted: " + positionSubmitted);
					// Splits at the first comma: "48.1,11.5" gives lat 48.1 and lon 11.5; a string
					// without a comma makes substring throw.
					lat = Double.valueOf(positionSubmitted.substring(0, positionSubmitted.indexOf(",")));
					lon = Double.valueOf(positionSubmitted.substring(positionSubmitted.indexOf(",")+1, positionSubmitted.length()));
				}
			}
		}

		TextView viewmap_header = (TextView) findViewById(R.id.viewmap_header);
		if (mode.equals("select")) {
			viewmap_header.setText(String.format(getResources().getString(R.string.select_position_header)).toString());
		}
		else if (mode.equals("view")) {
			viewmap_header.setText(String.format(getResources().getString(R.string.view_position_header)).toString());
		}
		
		if (mode.equals("select")) {
			LinearLayout viewmap_control_layout = (LinearLayout) findViewById(R.id.viewmap_control_layout);
			viewmap_control_layout.setVisibility(View.VISIBLE);
		}
		else {
			// Outside select mode, both the content and the control layouts get zero margins.
			LinearLayout viewmap_content_layout = (LinearLayout) findViewById(R.id.viewmap_content_layout);
			LinearLayout.LayoutParams viewmap_content_lp = new LinearLayout.LayoutParams(viewmap_content_layout.getLayoutParams());
			viewmap_content_lp.setMargins(0, 0, 0, 0);
			viewmap_content_layout.setLayoutParams(viewmap_content_lp);
			
			LinearLayout viewmap_control_layout = (LinearLayout) findViewById(R.id.viewmap_control_layout);
			LinearLayout.LayoutParams viewmap_control_lp = new LinearLayout.LayoutParams(viewmap_control_layout.getLayoutParams());
			viewmap_control_lp.setMargins(0, 0, 0, 0);
			viewmap_control_layout.setLayoutParams(viewmap_control_lp);
		}
		
		mapView = (MapView) this.findViewById(R.id.viewmap_mapview);
		mapView.setSatellite(false);
		mapView.setTraffic(false);
		mapView.setBuiltInZoomControls(true);
		
		int maxZoom = mapView.getMaxZoomLevel();
		// Truncated to int: a max zoom of 21 gives 16.8, so 16.
		int initZoom = (int) (maxZoom*0.8);

		mapControl = mapView.getController();
		mapControl.setZoom(initZoom);

		MapOverlay mapOverlay = new MapOverlay();
		List<Overlay> listOfOverlays = mapView.getOverlays();
		// Clearing first makes the marker overlay the only one on the map.
		listOfOverlays.clear();
		listOfOverlays.add(mapOverlay);
		mapView.invalidate();
		
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		lmListener = new ViewMapLocationListener();

		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setSpeedRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
		// With enabledOnly false, the chosen provider may be one that is currently disabled.
		bestProvider = lm.getBestProvider(criteria, false);

		if (mode.equals("select")) {
			// In select mode the last known location overrides the intent's position; when it is
			// null, the intent's or the earlier static values remain.
			Location currentLocation = lm.getLastKnownLocation(bestProvider);
			if (currentLocation != null) {
				lat = currentLocation.getLatitude();
				lon = currentLocation.getLongitude();
			}
		}
		
		// The cast truncates: 48.1234567 times 1E6 is 48123456.7, stored as 48123456.
		latE6 = (int) (lat * 1E6);
		lonE6 = (int) (lon * 1E6);
		gp = new GeoPoint(latE6, lonE6);
		
		mapControl.animateTo(gp);
		
		if (mode.equals("select") && appContext.isConnected()) {
			// minTime and minDistance of 0 accept every update, but the listener removes itself
			// after the first fix; the spinner runs until that fix or a disabled provider.
			lm.requestLocationUpdates(bestProvider, 0, 0, lmListener);
			
			ImageView viewmap_spinner = (ImageView) findViewById(R.id.viewmap_spinner);
			viewmap_spinner.setBackgroundResource(R.drawable.spinner_animation);
			AnimationDrawable frameAnimation = (AnimationDrawable)viewmap_spinner.getBackground();
			frameAnimation.start();
			viewmap_spinner.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Required by MapActivity; false because no route is drawn.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onPause() {
		lm.removeUpdates(lmListener);

		ImageView viewmap_spinner = (ImageView) findViewById(R.id.viewmap_spinner);
		viewmap_spinner.setVisibility(View.INVISIBLE);

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		lm.removeUpdates(lmListener);

		ImageView viewmap_spinner = (ImageView) findViewById(R.id.viewmap_spinner);
		viewmap_spinner.setVisibility(View.INVISIBLE);

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void backClick(View v) {
		finish();
	}

	public void selectClick(View v) {
		Intent resultIntent = new Intent();
		// Values are in Double.toString form, such as "48.1".
		resultIntent.putExtra("lat", String.valueOf(lat));
		resultIntent.putExtra("lon", String.valueOf(lon));
		setResult(RESULT_OK, resultIntent);
		
		finish();
	}

	public void findCurrentClick(View v) {
		// Starts another single-fix lookup; unlike onCreate, it does not check mode or
		// connectivity.
		lm.requestLocationUpdates(bestProvider, 0, 0, lmListener);

		ImageView viewmap_spinner = (ImageView) findViewById(R.id.viewmap_spinner);
		viewmap_spinner.setBackgroundResource(R.drawable.spinner_animation);
		AnimationDrawable frameAnimation = (AnimationDrawable)viewmap_spinner.getBackground();
		frameAnimation.start();
		viewmap_spinner.setVisibility(View.VISIBLE);
	}
	
	private class MapOverlay extends Overlay {
		public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
			super.draw(canvas, mapView, shadow);

			Point screenPts = new Point();
			// The projection maps gp to screen pixels on every draw, so the marker follows panning
			// and zooming.
			mapView.getProjection().toPixels(gp, screenPts);

			Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.mapmarker);
			// Shifting x by half the width centres the marker horizontally, and shifting y by the
			// full height puts its bottom edge on the point.
			canvas.drawBitmap(bmp, screenPts.x - bmp.getWidth() / 2, screenPts.y - bmp.getHeight(), null);

			return true;
		}
		
		public boolean onTouchEvent(MotionEvent e, MapView mapView) {
			if (mode.equals("select")) {
				if (e.getAction() == MotionEvent.ACTION_UP) {
					// A drag puts MOVE events between DOWN and UP, so only a direct DOWN then UP
					// pair is treated as a tap.
					if (prevTouchStatus == MotionEvent.ACTION_DOWN) {
						if (allowMovePosition) {
							// Converts the tapped pixel to a GeoPoint and derives lat and lon from
							// its E6 integers: 48123456 / 1e6 = 48.123456.
							gp = mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());
							
							latE6 = gp.getLatitudeE6();
							lonE6 = gp.getLongitudeE6();
							
							lat = latE6 / 1e6;
							lon = lonE6 / 1e6;
							
							if (BratazaApp.DEBUG) Log.v(TAG, "lat: " + lat);
							if (BratazaApp.DEBUG) Log.v(TAG, "lon: " + lon);
							
							mapControl.animateTo(gp);
						}
						else {
							// The first tap only asks; answering yes enables moving without moving
							// on this tap, and later taps move the marker.
							DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which){
									case DialogInterface.BUTTON_POSITIVE:
										allowMovePosition = true;
										break;
		
									case DialogInterface.BUTTON_NEGATIVE:
										//No button clicked
										break;
									}
								}
							};

							AlertDialog.Builder builder = new AlertDialog.Builder(thisContext);
							builder.setMessage(R.string.moveposition_confirm)
								.setPositiveButton(getString(R.string.yes), dialogClickListener)
								.setNegativeButton(getString(R.string.no), dialogClickListener).show();
						}
					}
				}
				
				prevTouchStatus = e.getAction();
			}
			// Returning false lets the MapView handle the event too, so panning and zooming keep
			// working.
			return false;
		}
	}
	
	private class ViewMapLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location fix) {
			if (fix != null) {
				lat = fix.getLatitude();
				lon = fix.getLongitude();
				if (BratazaApp.DEBUG) Log.v(TAG, "lat: " + lat);
				if (BratazaApp.DEBUG) Log.v(TAG, "lon: " + lon);

				latE6 = (int) (lat * 1E6);
				lonE6 = (int) (lon * 1E6);
				// Same conversion as in onCreate, so gp, latE6 and lonE6 match lat and lon.
				gp = new GeoPoint(latE6, lonE6);
				
				mapControl.animateTo(gp);
				
				// Unregistering after the first non-null fix stops further tracking;
				// findCurrentClick registers again.
				lm.removeUpdates(lmListener);
				ImageView viewmap_spinner = (ImageView) findViewById(R.id.viewmap_spinner);
				viewmap_spinner.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			if (BratazaApp.DEBUG) Log.v(TAG, "onProviderDisabled(" + provider + ")");
			
			// Only the spinner is hidden; the listener stays registered.
			ImageView viewmap_spinner = (ImageView) findViewById(R.id.viewmap_spinner);
			viewmap_spinner.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onProviderEnabled(String provider) {
			if (BratazaApp.DEBUG) Log.v(TAG, "onProviderEnabled(" + provider + ")");
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			if (BratazaApp.DEBUG) Log.v(TAG, "onStatusChanged(" + provider + ", " + status + ", " + extras + ")");
		}
	}
}
