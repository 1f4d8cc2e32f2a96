/*
 * Detects zooming and panning by comparing the zoom level and centre at each draw with those
 * recorded at the previous draw, and reports starts and ends to the MapStatusListener. A change
 * since the last frame starts a zoom or move, and a frame with no change ends it. Moves are
 * tracked only while no zoom is under way, and the listener must be set before the first draw.
 */
package com.weltaria.easypano.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

public class PanoMapView extends MapView {

	public PanoMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PanoMapView(Context context, String apiKey) {
		super(context, apiKey);
	}

	private int lastZoomlevel = -1;
	private boolean zoomming = false;
	private boolean moveing = false;
	private GeoPoint lastCenter = null;
	private MapStatusListener mapStatusListener;
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		// lastZoomlevel starts at -1, so the first draw always reports zoomStarted and the next
		// unchanged frame reports zoomEnded.
		if(!zoomming && getZoomLevel() != lastZoomlevel){
			zoomming = true;
			mapStatusListener.zoomStarted(this);
		}
		if(zoomming && getZoomLevel() == lastZoomlevel){
			zoomming = false;
			mapStatusListener.zoomEnded(this);
		}

		if(lastCenter == null){
			lastCenter = getMapCenter();
		}
		if(!zoomming && !moveing && !getMapCenter().equals(lastCenter)){
			moveing = true;
			mapStatusListener.moveStarted(this);
		}
		if(!zoomming && moveing && getMapCenter().equals(lastCenter)){
			moveing = false;
			mapStatusListener.moveEnded(this);
		}
		
		// These are saved after the checks, so the next frame compares against this one.
		lastZoomlevel = getZoomLevel();
		lastCenter = getMapCenter();
	}
	
	public MapStatusListener getMapStatusListener() {
		return mapStatusListener;
	}

	public void setMapStatusListener(MapStatusListener mapStatusListener) {
		this.mapStatusListener = mapStatusListener;
	}
}
