// Stand-in for the Google Maps v1 add-on's MyLocationOverlay, which no registry serves: listens
// to the device's GPS and network providers through the real LocationManager while enabled,
// keeps the last fix, draws it as a dot and runs the first-fix Runnables on the main thread.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener {
	private final LocationManager locationManager;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<Runnable> firstFixRunnables = new ArrayList<Runnable>();
	private Location lastFix;

	public MyLocationOverlay(Context context, MapView mapView) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public synchronized boolean enableMyLocation() {
		boolean any = false;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
				any = true;
			} catch (RuntimeException e) {
				// That provider is missing on this device.
			}
		}
		return any;
	}

	public synchronized void disableMyLocation() {
		locationManager.removeUpdates(this);
	}

	public Location getLastFix() {
		return lastFix;
	}

	public GeoPoint getMyLocation() {
		Location fix = lastFix;
		return fix == null ? null : new GeoPoint((int) (fix.getLatitude() * 1E6), (int) (fix.getLongitude() * 1E6));
	}

	public synchronized boolean runOnFirstFix(Runnable runnable) {
		if (lastFix != null) {
			// The Runnables go to the main thread here, whereas the add-on's overlay runs them on
			// a thread of its own.
			mainHandler.post(runnable);
			return true;
		}
		firstFixRunnables.add(runnable);
		return false;
	}

	@Override
	public synchronized void onLocationChanged(Location location) {
		lastFix = location;
		for (Runnable runnable : firstFixRunnables)
			mainHandler.post(runnable);
		firstFixRunnables.clear();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		GeoPoint me = getMyLocation();
		if (me == null)
			return;
		Point at = mapView.toPixels(me);
		// A plain blue dot; the add-on's overlay draws its own marker with an accuracy circle.
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLUE);
		canvas.drawCircle(at.x, at.y, 10, paint);
	}
}
