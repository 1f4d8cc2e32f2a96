// Stand-in for Google's Maps add-on (com.google.android.maps.MyLocationOverlay), which no registry
// serves. It follows Android's LocationManager.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** Marks the device's location on a MapView. */
public class MyLocationOverlay extends Overlay implements LocationListener {
	private final LocationManager manager;
	private final MapView mapView;
	private GeoPoint myLocation;
	private final List<Runnable> firstFix = new ArrayList<Runnable>();

	public MyLocationOverlay(Context context, MapView mapView) {
		this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.mapView = mapView;
	}

	/** Listens to every enabled provider; false when none is enabled. */
	public boolean enableMyLocation() {
		List<String> providers = manager.getProviders(true);
		for (String provider : providers) {
			manager.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
		}
		return !providers.isEmpty();
	}

	/** Stops listening. */
	public void disableMyLocation() {
		manager.removeUpdates(this);
	}

	/** The last fix, or null before the first. */
	public GeoPoint getMyLocation() {
		return myLocation;
	}

	/** Runs now if there is a fix (and returns true), else on the first fix. */
	public boolean runOnFirstFix(Runnable runnable) {
		if (myLocation != null) {
			runnable.run();
			return true;
		}
		firstFix.add(runnable);
		return false;
	}

	@Override
	public void onLocationChanged(Location location) {
		myLocation = new GeoPoint((int) (location.getLatitude() * 1E6),
				(int) (location.getLongitude() * 1E6));
		for (Runnable runnable : firstFix) {
			runnable.run();
		}
		firstFix.clear();
		mapView.invalidate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (!shadow && myLocation != null) {
			Point p = mapView.getProjection().toPixels(myLocation, null);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.BLUE);
			canvas.drawCircle(p.x, p.y, 8, paint);
		}
	}
}
