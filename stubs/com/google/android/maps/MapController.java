// Stand-in for the Google Maps v1 add-on's MapController, which no registry serves: moves and
// zooms its MapView at once; an animation's Runnable runs on the main thread afterwards.
package com.google.android.maps;

import android.os.Handler;
import android.os.Looper;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public int setZoom(int zoomLevel) {
		return mapView.setZoom(zoomLevel);
	}

	public void setCenter(GeoPoint point) {
		mapView.setCenter(point);
	}

	/**
	 * Jumps to the point at once, where the add-on's MapController pans there smoothly; the
	 * Runnable overload then posts its Runnable straight away.
	 */
	public void animateTo(GeoPoint point) {
		if (point != null)
			mapView.setCenter(point);
	}

	public void animateTo(GeoPoint point, Runnable runnable) {
		animateTo(point);
		if (runnable != null)
			new Handler(Looper.getMainLooper()).post(runnable);
	}

	/** Picks the closest zoom at which the span fits the view. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int zoom = MapView.MAX_ZOOM;
		while (zoom > 1 && (latSpanE6 * mapView.pixelsPerE6(zoom) > mapView.viewHeight()
				|| lonSpanE6 * mapView.pixelsPerE6(zoom) > mapView.viewWidth()))
			zoom--;
		mapView.setZoom(zoom);
	}
}
