// Stand-in for Google's Maps add-on (com.google.android.maps.MapController), which no registry serves.
package com.google.android.maps;

/** Moves and zooms a MapView. */
public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** Moves the centre to the point at once; a null point is ignored. */
	public void animateTo(GeoPoint point) {
		if (point != null) {
			mapView.center = point;
			mapView.invalidate();
		}
	}

	/** Sets the zoom level, kept within 1 to 21, and returns the level set. */
	public int setZoom(int zoomLevel) {
		mapView.zoom = Math.max(1, Math.min(21, zoomLevel));
		mapView.invalidate();
		return mapView.zoom;
	}
}
