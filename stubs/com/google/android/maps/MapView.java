// Stand-in for the Google Maps v1 add-on's MapView, which no registry serves. It renders no map
// tiles: it keeps a centre and a zoom, draws a plain background and its overlays, pans on a drag
// (handing each touch to the overlays) and hands a tap to the overlays' onTap.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	static final int MAX_ZOOM = 21;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private int centerLat = 41387917;
	private int centerLon = 2169919;
	private int zoom = 15;
	private float lastX, lastY, downX, downY;
	private boolean dragging;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return new GeoPoint(centerLat, centerLon);
	}

	public int getZoomLevel() {
		return zoom;
	}

	/**
	 * Does nothing here; the add-on's MapView shows its zoom buttons when this is on.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	void setCenter(GeoPoint point) {
		centerLat = point.getLatitudeE6();
		centerLon = point.getLongitudeE6();
		invalidate();
	}

	int setZoom(int zoomLevel) {
		zoom = Math.max(1, Math.min(MAX_ZOOM, zoomLevel));
		invalidate();
		return zoom;
	}

	/** Screen pixels per micro-degree at a zoom level: 256 pixels span the world at zoom 0. */
	double pixelsPerE6(int zoomLevel) {
		return 256.0 * (1 << zoomLevel) / 360e6;
	}

	int viewWidth() {
		return getWidth() > 0 ? getWidth() : 480;
	}

	int viewHeight() {
		return getHeight() > 0 ? getHeight() : 800;
	}

	Point toPixels(GeoPoint p) {
		double s = pixelsPerE6(zoom);
		return new Point((int) Math.round(viewWidth() / 2.0 + (p.getLongitudeE6() - centerLon) * s),
				(int) Math.round(viewHeight() / 2.0 - (p.getLatitudeE6() - centerLat) * s));
	}

	GeoPoint fromPixels(float x, float y) {
		double s = pixelsPerE6(zoom);
		return new GeoPoint((int) Math.round(centerLat - (y - viewHeight() / 2.0) / s),
				(int) Math.round(centerLon + (x - viewWidth() / 2.0) / s));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = event.getX();
			downY = lastY = event.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop)
				dragging = true;
			if (dragging) {
				double s = pixelsPerE6(zoom);
				centerLon -= (int) Math.round((event.getX() - lastX) / s);
				centerLat += (int) Math.round((event.getY() - lastY) / s);
				lastX = event.getX();
				lastY = event.getY();
				invalidate();
			}
			break;
		}
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTouchEvent(event, this))
				return true;
		}
		if (event.getActionMasked() == MotionEvent.ACTION_UP && !dragging) {
			GeoPoint tapped = fromPixels(event.getX(), event.getY());
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).onTap(tapped, this))
					break;
			}
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Fills a plain colour where the add-on's MapView draws map tiles.
		canvas.drawColor(Color.rgb(0xE8, 0xE4, 0xD8));
		// Each overlay is drawn once, with shadow false; the add-on's MapView draws every overlay
		// twice, first with shadow true.
		for (Overlay overlay : new ArrayList<Overlay>(overlays))
			overlay.draw(canvas, this, false);
	}
}
