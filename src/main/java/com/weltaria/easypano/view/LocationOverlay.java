/*
 * Draws one bitmap on a map, stretched into a w by h pixel box whose top-left corner is the screen
 * position of a geographic point. The shadow pass draws nothing, and so does any pass until both
 * point and bitmap are set.
 */
package com.weltaria.easypano.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

public class LocationOverlay extends Overlay {
	private GeoPoint point = null;
	private Bitmap bmp = null;
	private int w, h;

	public LocationOverlay(GeoPoint point, Bitmap bmp, int w, int h) {
		this.point = point;
		this.bmp = bmp;
		this.w = w;
		this.h = h;
	}

	public void setPoint(GeoPoint point) {
		this.point = point;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (!shadow) {
			Projection projection = mapView.getProjection();
			if (point == null || bmp == null)
				return;
			Point pos = projection.toPixels(point, null);
			// A point at pixel (100,200) with w=h=32 gives Rect(100,200,132,232), and the whole
			// bitmap is scaled into it.
			Rect r = new Rect(pos.x, pos.y, pos.x + w, pos.y + h);
			canvas.drawBitmap(bmp, null, r, null);
		}
	}
}
