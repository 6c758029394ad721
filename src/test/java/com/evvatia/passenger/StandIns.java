package com.evvatia.passenger;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.evvatia.passenger.model.DataModel;
import com.evvatia.passenger.model.Passenger;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.StandInServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: the stand-in servers once per JVM, the device's location, and the main looper. */
public class StandIns {
	public static final double LAT = 41.387, LON = 2.17;

	public static StandInServer server() throws Exception {
		// The host comes from the system property joinup.ip and defaults to the loopback address.
		// When start gives null, the instance from running() is returned instead, so every test
		// can call this without checking first.
		StandInServer server = StandInServer.start(System.getProperty("joinup.ip", "127.0.0.1"));
		return server != null ? server : StandInServer.running();
	}

	/** Calls the stand-in API as the app would: op and parameters as in a query string. */
	public static JSONObject api(String query) throws Exception {
		// The query is appended unencoded to the app's endpoint, so its values must already be
		// URL-safe; this is why tomorrowAt turns the space into %20. The whole body is read as
		// UTF-8 and must be a single JSON object.
		try (InputStream in = new URL(AppConfig.getUrlEndpoint() + query).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** Registers and validates a passenger at the stand-in and returns its id. */
	public static String newPassenger(String phone, String name) throws Exception {
		// Makes sure the server is up before the first HTTP call.
		server();
		int id = api("NewPassenger&Phone=" + phone + "&Name=" + name + "&Email=" + name + "@mail.test").getInt("IdPassenger");
		// The validation token is read straight from the server's passenger record for the new id,
		// so the test needs nothing else to learn it.
		api("ValidatePassenger&IdPassenger=" + id + "&Token=" + server().passengers.get(id).token);
		// The id is returned as text because storePassenger and openMap take it as a String.
		return String.valueOf(id);
	}

	/** Stores a validated passenger on the device, as a registration leaves it. */
	public static void storePassenger(String id) {
		Passenger passenger = new Passenger();
		passenger.setId(id);
		passenger.setConsultValidated(true);
		passenger.setValidated(true);
		DataModel.getInstance().setPassenger(RuntimeEnvironment.getApplication(), passenger);
	}

	/**
	 * Opens the map screen with location on, for the stored passenger with that id (null: nobody),
	 * and waits until the street under the centre and, for a passenger, the login have answered.
	 */
	public static ActivityController<MainActivity> openMap(String id) {
		if (id != null)
			storePassenger(id);
		// Providers are switched on before setup, so the activity finds location enabled when it
		// starts.
		enableLocation(true);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		TextView street = main.findViewById(R.id.StreetTextView);
		View agenda = main.findViewById(R.id.TitleBarAgendaButton);
		// Waits up to 5 s for the street label to begin with "Pla", as in "Plaça de Catalunya" in
		// StandardTest. When an id was given, it also waits for the agenda button to show. The
		// assertion fails the test on timeout.
		assertTrue(idleUntil(() -> street.getText().toString().startsWith("Pla")
				&& (id == null || agenda.getVisibility() == View.VISIBLE), 5000));
		return controller;
	}

	/** The map's markers with that title, in every itemized overlay. */
	public static List<OverlayItem> markers(MapView map, String title) {
		List<OverlayItem> items = new ArrayList<OverlayItem>();
		// Only MyItemizedOverlay overlays are scanned. The title argument must not be null, while
		// items whose own title is null simply don't match.
		for (Overlay o : map.getOverlays())
			if (o instanceof MyItemizedOverlay)
				for (int i = 0; i < ((MyItemizedOverlay) o).size(); i++)
					if (title.equals(((MyItemizedOverlay) o).getItem(i).getTitle()))
						items.add(((MyItemizedOverlay) o).getItem(i));
		return items;
	}

	/** Tomorrow at the given time, as the request screens send it. */
	public static String tomorrowAt(int hour, int minute) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 1);
		day.set(Calendar.HOUR_OF_DAY, hour);
		day.set(Calendar.MINUTE, minute);
		// Calendar.add rolls over the ends of months and years. Seconds are left as they are, but
		// the pattern drops them. The space becomes %20 so the text can go straight into an api
		// query; for example, tomorrowAt(10, 0) ends in %2010:00.
		return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(day.getTime()).replace(" ", "%20");
	}

	public static void enableLocation(boolean on) {
		LocationManager lm = locationManager();
		// GPS and network are toggled together, so the app sees the same state whichever provider
		// it checks.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
	}

	public static void fix(double lat, double lon) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		// The 20 m accuracy, the current wall time and the current elapsed realtime make the fix
		// look fresh and precise to any code that checks these values.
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
			// Each pass first runs everything queued on the main looper, so results posted by
			// background threads are handled before the condition is read.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			try {
				// The short sleep gives background threads, such as HTTP calls, time to post their
				// results. An interrupt only restores the flag, and the loop goes on.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} while (System.currentTimeMillis() < end);
		// One last check after the deadline. With millis 0 the loop still runs once.
		return condition.getAsBoolean();
	}
}
