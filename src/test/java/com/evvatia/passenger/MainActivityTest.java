package com.evvatia.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private MainActivity activity;

	@Before
	public void start() throws Exception {
		StandIns.server();
		StandIns.enableLocation(true);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static Set<String> taxiMarkers(MapView map) {
		Set<String> ids = new HashSet<String>();
		for (OverlayItem item : StandIns.markers(map, "Taxi"))
			ids.add(item.getSnippet());
		return ids;
	}

	@Test
	public void fixShowsStreetUnderCentreAndTaxisNearIt() {
		TextView street = activity.findViewById(R.id.StreetTextView);
		MapView map = activity.findViewById(R.id.mapview);
		StandIns.idleUntil(() -> !street.getText().toString().equals(activity.getString(R.string.main_searching_address)), 5000);
		StandIns.fix(41.3917, 2.1649);
		assertTrue(StandIns.idleUntil(() -> street.getText().toString().startsWith("Passeig de Gràcia"), 5000));
		assertEquals(new GeoPoint(41391700, 2164900), map.getMapCenter());

		assertTrue(StandIns.idleUntil(() -> taxiMarkers(map).size() == 3, 5000));
		assertEquals(Set.of("1", "2", "3"), taxiMarkers(map));
	}

	/** A socket to a line of the test's own, whose packets go to the list. */
	private static MySocketManager lineTo(ServerSocket server, List<String> packets) {
		MySocketManager manager = new MySocketManager("127.0.0.1", server.getLocalPort());
		manager.registerPacketReceiver(new MySocketManagerListener() {
			public void onConnect() {
			}

			public void onReceivePacket(String packet) {
				packets.add(packet);
			}
		});
		manager.connect();
		return manager;
	}

	@Test
	public void aLineWithAnUnclosedPacketHoldsNoLaterOneBack() throws Exception {
		List<String> packets = new CopyOnWriteArrayList<String>();
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			MySocketManager manager = lineTo(server, packets);
			try (Socket line = server.accept()) {
				line.getOutputStream().write("{\"Type\":\"TaxiPos\"\n{\"Type\":\"KeepAlive\"}\n".getBytes(StandardCharsets.UTF_8));
				assertTrue(StandIns.idleUntil(() -> packets.size() == 1, 3000));
				manager.disconnect();
			}
		}
		assertEquals("{\"Type\":\"KeepAlive\"}", packets.get(0));
	}

	@Test
	public void theLineRetriesAfterAReconnectButNotAfterADisconnect() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			server.setSoTimeout(12000);
			MySocketManager manager = lineTo(server, new ArrayList<String>());
			// The screen pauses and resumes; then the server drops the line, which comes back.
			try (Socket first = server.accept()) {
				manager.disconnect();
			}
			Thread.sleep(300);
			manager.connect();
			server.accept().close();
			server.accept().close();
			// The screen pauses while a retry is pending: no line comes back.
			Thread.sleep(300);
			manager.disconnect();
			server.setSoTimeout(11000);
			try {
				server.accept();
				fail("connected after disconnect");
			} catch (SocketTimeoutException expected) {
			}
		}
	}

	@Test
	public void centreButtonNeedsAFixAndThenRecentres() {
		activity.findViewById(R.id.CenterImageButton).performClick();
		assertEquals(activity.getString(R.string.main_no_position), ShadowToast.getTextOfLatestToast());

		StandIns.fix(StandIns.LAT, StandIns.LON);
		MapView map = activity.findViewById(R.id.mapview);
		StandIns.idleUntil(() -> map.getMapCenter().getLatitudeE6() == 41387000, 3000);
		map.getController().setCenter(new GeoPoint(41400000, 2180000));
		activity.findViewById(R.id.CenterImageButton).performClick();
		assertEquals(new GeoPoint(41387000, 2170000), map.getMapCenter());
	}

	@Test
	public void backAsksBeforeLeaving() {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.main_exit), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(activity.isFinishing());

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void locationOffAsksToTurnItOn() {
		StandIns.enableLocation(false);
		MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(second.getString(R.string.main_enable_location_question), shadowOf(dialog).getMessage());
	}
}
