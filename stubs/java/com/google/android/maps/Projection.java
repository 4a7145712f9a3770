// Stand-in for Google Maps v1's Projection: maps pixels to positions and back, linearly around the
// centre of its MapView.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
