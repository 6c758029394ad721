package com.evvatia.passenger;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

import java.util.function.BooleanSupplier;

/** Test helper: the stand-in servers once per JVM, the device's location, and the main looper. */
public class StandIns {
	public static final double LAT = 41.387, LON = 2.17;

	public static StandInServer server() throws Exception {
		StandInServer server = StandInServer.start(System.getProperty("joinup.ip", "127.0.0.1"));
		return server != null ? server : StandInServer.running();
	}

	public static void enableLocation(boolean on) {
		LocationManager lm = locationManager();
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
	}

	public static void fix(double lat, double lon) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(20);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager()).simulateLocation(location);
	}

	private static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** Runs the main looper until the condition holds or the time is up; returns the condition. */
	public static boolean idleUntil(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} while (System.currentTimeMillis() < end);
		return condition.getAsBoolean();
	}
}
