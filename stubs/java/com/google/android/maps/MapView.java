// Stand-in for Google Maps v1's MapView: no map tiles; it keeps a centre, a zoom level and its
// overlays, draws the overlays, passes touches to them and maps pixels to positions linearly
// around the centre (256 * 2^zoom pixels for 360 degrees).
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	private static final int MAX_ZOOM_LEVEL = 21;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoomLevel = 1;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** No tiles are drawn, so the map modes and zoom controls change nothing. */
	public void setSatellite(boolean on) {
	}

	public void setTraffic(boolean on) {
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	/**
	 * Always 21 here; Maps gives the maximum for the current centre.
	 */
	public int getMaxZoomLevel() {
		return MAX_ZOOM_LEVEL;
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	int setZoom(int level) {
		zoomLevel = Math.max(1, Math.min(MAX_ZOOM_LEVEL, level));
		invalidate();
		return zoomLevel;
	}

	void setCenter(GeoPoint point) {
		center = point;
		invalidate();
	}

	/** Microdegrees per pixel at the current zoom level. */
	private double microdegreesPerPixel() {
		return 360e6 / (256.0 * Math.pow(2, zoomLevel));
	}

	public Projection getProjection() {
		return new Projection() {
			@Override
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null) {
					out = new Point();
				}
				double scale = microdegreesPerPixel();
				out.x = (int) Math.round(getWidth() / 2.0 + (in.getLongitudeE6() - center.getLongitudeE6()) / scale);
				out.y = (int) Math.round(getHeight() / 2.0 - (in.getLatitudeE6() - center.getLatitudeE6()) / scale);
				return out;
			}

			@Override
			public GeoPoint fromPixels(int x, int y) {
				double scale = microdegreesPerPixel();
				int lonE6 = (int) Math.round(center.getLongitudeE6() + (x - getWidth() / 2.0) * scale);
				int latE6 = (int) Math.round(center.getLatitudeE6() - (y - getHeight() / 2.0) * scale);
				return new GeoPoint(latE6, lonE6);
			}
		};
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		long when = getDrawingTime();
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, true, when);
			overlay.draw(canvas, this, false, when);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			if (overlay.onTouchEvent(event, this)) {
				return true;
			}
		}
		// Touches no overlay takes are still consumed, but nothing pans, unlike Maps, which drags
		// the map.
		return true;
	}
}
