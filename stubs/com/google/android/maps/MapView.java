// Stand-in for Google's Maps add-on (com.google.android.maps.MapView), which no registry serves.
// It draws no map tiles: only its overlays, over a Web Mercator view of its centre and zoom.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A map view: draws its overlays, pans on drag and hands taps and touches to the overlays. */
public class MapView extends View {
	int zoom = 1;
	GeoPoint center = new GeoPoint(0, 0);
	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();
	private float downX, downY;
	private Projection downProjection;
	private boolean panning;
	private int drawnZoom;
	private GeoPoint drawnCenter;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapView(Context context, String apiKey) {
		super(context);
	}

	public MapController getController() {
		return controller;
	}

	/** Overlays, drawn first to last; taps and touches go last to first. */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return new Projection(this);
	}

	public int getZoomLevel() {
		return zoom;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	/** After a zoom or move, draws once more with the map at rest, as a map view does. */
	@Override
	protected void onDraw(Canvas canvas) {
		if (zoom != drawnZoom || !center.equals(drawnCenter)) {
			drawnZoom = zoom;
			drawnCenter = center;
			postInvalidate();
		}
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, true);
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTouchEvent(e, this)) {
				return true;
			}
		}
		float dx = e.getX() - downX, dy = e.getY() - downY;
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = e.getX();
			downY = e.getY();
			downProjection = getProjection();
			panning = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (downProjection == null) {
				return false;
			}
			panning |= Math.hypot(dx, dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (panning) {
				center = downProjection.fromPixels(Math.round(getWidth() / 2f - dx),
						Math.round(getHeight() / 2f - dy));
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (downProjection != null && !panning) {
				GeoPoint p = getProjection().fromPixels((int) e.getX(), (int) e.getY());
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(p, this)) {
						break;
					}
				}
			}
			downProjection = null;
			return true;
		}
		return false;
	}
}
