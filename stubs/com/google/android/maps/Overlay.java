// Stand-in for Google's Maps add-on (com.google.android.maps.Overlay), which no registry serves.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

/** Something drawn over a MapView that may take its taps and touches. */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returns true when the tap is handled. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}

	/** Returns true when the touch is handled. */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}
}
