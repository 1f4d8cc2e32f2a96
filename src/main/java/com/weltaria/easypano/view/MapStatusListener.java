/*
 * Calls PanoMapView makes when a zoom or a pan of its map starts and ends.
 */
package com.weltaria.easypano.view;

import com.google.android.maps.MapView;

public interface MapStatusListener {

	public void zoomStarted(MapView mapView);
	public void zoomEnded(MapView mapView);
	
	public void moveStarted(MapView mapView);
	public void moveEnded(MapView mapView);
}
