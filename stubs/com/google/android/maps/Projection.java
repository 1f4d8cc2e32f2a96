// Stand-in for Google's Maps add-on (com.google.android.maps.Projection), which no registry serves.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts between screen pixels and points: Web Mercator with 256-pixel tiles, for the map's size,
 * zoom and centre at the time it was taken.
 */
public class Projection {
	private final double worldSize;
	private final double centerX, centerY;
	private final int width, height;

	Projection(MapView mapView) {
		worldSize = 256.0 * (1 << mapView.getZoomLevel());
		GeoPoint c = mapView.getMapCenter();
		centerX = worldX(c.getLongitudeE6() / 1E6);
		centerY = worldY(c.getLatitudeE6() / 1E6);
		width = mapView.getWidth();
		height = mapView.getHeight();
	}

	private double worldX(double lng) {
		return (lng + 180) / 360 * worldSize;
	}

	private double worldY(double lat) {
		double sin = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		out.x = (int) Math.round(worldX(in.getLongitudeE6() / 1E6) - centerX + width / 2.0);
		out.y = (int) Math.round(worldY(in.getLatitudeE6() / 1E6) - centerY + height / 2.0);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		double wx = centerX + x - width / 2.0;
		double wy = centerY + y - height / 2.0;
		double lng = wx / worldSize * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lng * 1E6));
	}
}
