/*
 * Lets the user pick a point on a map and returns it to the caller. A LocationOverlay draws the
 * marker bitmap at the current point, and its tap handler keeps the activity's point field and the
 * drawn marker in step. The done button sends that point back as the activity result. The marker
 * bitmap is decoded once in onCreate and recycled in onDestroy.
 */
package com.weltaria.easypano;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.weltaria.easypano.view.LocationOverlay;

import roboguice.activity.RoboMapActivity;
import roboguice.inject.InjectView;

/**
 * Picks a point on the map for ProfileEditActivity. The marker starts at the map's centre and a
 * tap moves it. Done returns it as "location_lat" and "location_lon" in microdegrees; back returns
 * nothing.
 */
public class LocationMapActivity extends RoboMapActivity {

	@InjectView(R.id.map)
	private MapView mapView;
	@InjectView(R.id.back)
	private Button back;
	@InjectView(R.id.done)
	private Button done;

	/**
	 * Starts as the map centre and then holds the last tapped point; done reads it, so without a
	 * tap the centre is returned.
	 */
	private GeoPoint point;
	private Bitmap bitmap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_map);
		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_location);
		point = mapView.getMapCenter();
		mapView.getOverlays().add(new LocationOverlay(point, bitmap, 29, 37) {
			@Override
			public boolean onTap(GeoPoint p, MapView mv) {
				// point is what done reports, setPoint moves the drawn marker, and invalidate
				// makes the map redraw it at p.
				point = p;
				setPoint(p);
				mv.invalidate();
				// True tells the map that this tap is handled.
				return true;
			}
		});
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		done.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("location_lat", point.getLatitudeE6());
				data.putExtra("location_lon", point.getLongitudeE6());
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	@Override
	protected boolean isRouteDisplayed() {
		// No route is drawn on this map, and MapActivity requires subclasses to say so.
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The overlay can no longer draw once the activity is destroyed, so the bitmap's pixels
		// are freed here.
		if (bitmap != null) {
			bitmap.recycle();
		}
	}
}
