/*
 * Draws one map marker that stands for several data maps, each holding an Integer under "PanoID"
 * and lying near one point. Callers use isNeer (within 100 metres) and contains to decide whether
 * new data joins this marker through addData. A tap near the marker's centre passes all grouped
 * data to PanoMapActivity.refreshDlg and shows the given dialog above the marker. Taps within 500
 * ms of the last accepted one are ignored.
 */
package com.weltaria.easypano.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.weltaria.easypano.PanoMapActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PanoLocationOverlay extends Overlay {
	private GeoPoint point = null;
	private Bitmap bmp = null;
	private int w, h;
	private LinearLayout dialog;
	private PanoMapActivity map;
	private List<Map> datas = new ArrayList<Map>();
	private Long lastTapTime = 0L;

	public PanoLocationOverlay(GeoPoint point, Bitmap bmp, int w, int h,
			Map data, LinearLayout dialog, PanoMapActivity map) {
		this.point = point;
		this.bmp = bmp;
		this.w = w;
		this.h = h;
		this.datas.add(data);

		this.dialog = dialog;
		this.map = map;
	}

	private double getDistance(double latitude1, double longitude1,
			double latitude2, double longitude2) {
		float[] results = new float[1];
		// distanceBetween writes the distance in metres into results[0].
		Location.distanceBetween(latitude1, longitude1, latitude2, longitude2,
				results);
		return results[0];
	}

	public void addData(Map data) {
		this.datas.add(data);
	}

	public boolean isNeer(double lat, double lng) {
		// E6 coordinates are microdegrees, so dividing by 1E6 gives degrees: 39904200 becomes
		// 39.9042.
		return getDistance(lat, lng, point.getLatitudeE6() / 1E6,
				point.getLongitudeE6() / 1E6) <= 100;
	}

	public boolean contains(Integer panoId) {
		for (Map map : datas) {
			// Each data map must hold an Integer under "PanoID", and values are compared as ints.
			Integer id = (Integer) map.get("PanoID");
			if (id.intValue() == panoId.intValue())
				return true;
		}
		return false;
	}

	public void setPoint(GeoPoint point) {
		this.point = point;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mv) {
		Projection projection = mv.getProjection();
		Point location = projection.toPixels(point, null);
		Point touchLocation = projection.toPixels(p, null);

		synchronized (lastTapTime) {
			long dtime = System.currentTimeMillis() - lastTapTime;
			// The hit area is a 41x41-pixel square around the bitmap's centre: location (100,200)
			// with w=h=32 gives centre (116,216), so taps with x in 96..136 and y in 196..236 hit.
			int centerX = location.x + w / 2;
			int centerY = location.y + h / 2;
			if (Math.abs(touchLocation.x - centerX) <= 20
					&& Math.abs(touchLocation.y - centerY) <= 20) {
				// lastTapTime changes only on accepted taps, so a stream of rapid taps gets a
				// response every 500 ms or more.
				if (dtime >= 500) {
					Log.e("Overlay", "onTap " + dtime + " " + lastTapTime + " "
							+ this);
					lastTapTime = System.currentTimeMillis();
					map.refreshDlg(datas);
					dialog.setVisibility(View.VISIBLE);
					// The dialog keeps its current size, is centred horizontally on location.x,
					// and ends 5 pixels above the marker's top edge.
					dialog.setLayoutParams(new AbsoluteLayout.LayoutParams(dialog.getWidth(),
							dialog.getHeight(), location.x - dialog.getWidth()
									/ 2, location.y - dialog.getHeight() - 5));
				}
				
			}
		}
		// Returns the base class result whether or not the dialog was shown.
		return super.onTap(p, mv);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mv) {
		return super.onTouchEvent(e, mv);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (!shadow) {
			Projection projection = mapView.getProjection();
			if (point == null || bmp == null)
				return;
			Point pos = projection.toPixels(point, null);
			Rect r = new Rect(pos.x, pos.y, pos.x + w, pos.y + h);
			canvas.drawBitmap(bmp, null, r, null);
		}
	}
}
