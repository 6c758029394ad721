/*
 * Robolectric tests of the map while a service is in progress. The setup books a service,
 * dispatches it to taxi 1 with a taxi position, logs the passenger in and feeds a location fix. It
 * then waits until the service panel shows. The tests follow the taxi marker, the ETA label, the
 * call button, the pick-up state and cancelling, and check that cancelling brings back the request
 * buttons and is recorded on the StandInServer service.
 */
package com.evvatia.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StandInServer;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceInProgressTest {
	private StandInServer server;
	private String service;
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	/** A booked service that the taxi side makes ongoing with taxi 1, followed from the map. */
	@Before
	public void ongoingService() throws Exception {
		server = StandIns.server();
		// The phone changes with every run so the setups do not collide on a registered number.
		String id = StandIns.newPassenger("666" + (System.nanoTime() % 1000000), "Rosa");
		service = MyServicesTest.book(id, "Pla%C3%A7a%20de%20Catalunya", StandIns.tomorrowAt(9, 0));
		// Dispatching with a taxi id and position makes the service ongoing with a known taxi
		// location.
		StandIns.api("DispatchService&IdService=" + service + "&State=3&IdTaxi=1&TaxiLat=41400000&TaxiLon=2170000");
		StandIns.storePassenger(id);
		StandIns.enableLocation(true);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		// Feeds a location fix after setup; the panel is expected to appear only after this.
		StandIns.fix(StandIns.LAT, StandIns.LON);
		View panel = main.findViewById(R.id.ServiceRelativeLayout);
		assertTrue(StandIns.idleUntil(() -> panel.getVisibility() == View.VISIBLE, 5000));
	}

	/**
	 * Returns the first marker titled "Taxi", or null while none has been drawn yet.
	 */
	private OverlayItem taxiMarker() {
		List<OverlayItem> taxis = StandIns.markers(main.findViewById(R.id.mapview), "Taxi");
		return taxis.isEmpty() ? null : taxis.get(0);
	}

	@Test
	public void ongoingServiceShowsTheTaxiItsPositionAndEta() {
		assertEquals("Jordi Puig", ((TextView) main.findViewById(R.id.TaxiNameTextView)).getText().toString());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.StandardButton).getVisibility());
		assertTrue(StandIns.idleUntil(() -> taxiMarker() != null, 5000));
		// The marker sits at the position sent with the dispatch, and its snippet is the taxi's
		// id.
		assertEquals(new GeoPoint(41400000, 2170000), taxiMarker().getPoint());
		assertEquals("1", taxiMarker().getSnippet());
		// 1.45 km at the stand-in's city speed of 25 km/h is 209 s: 4 minutes.
		TextView eta = main.findViewById(R.id.ETATextView);
		assertTrue(StandIns.idleUntil(() -> eta.getText().toString().equals(main.getString(R.string.main_eta_intro) + " 4 min"), 5000));

		// The API call throws checked exceptions, which this test method does not declare, so they
		// are rethrown as assertion failures.
		try {
			// No IdTaxi is sent this time: only the taxi's position changes, and the marker must
			// follow it.
			StandIns.api("DispatchService&IdService=" + service + "&State=3&TaxiLat=41395000&TaxiLon=2171000");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		assertTrue(StandIns.idleUntil(() -> taxiMarker().getPoint().equals(new GeoPoint(41395000, 2171000)), 5000));

		main.findViewById(R.id.CallButton).performClick();
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The call goes to the dispatched taxi's phone from the server's data.
		assertEquals("tel:600111222", call.getDataString());
	}

	@Test
	public void atPickUpTheLabelSaysSoAndCancelReturnsToTheRequestButtons() throws Exception {
		StandIns.api("DispatchService&IdService=" + service + "&State=4");
		// Pausing and resuming makes the map reload the service and pick up the new state.
		controller.pause();
		controller.resume();
		TextView eta = main.findViewById(R.id.ETATextView);
		assertTrue(StandIns.idleUntil(() -> eta.getText().toString().equals(main.getString(R.string.main_on_pick_up)), 5000));

		main.findViewById(R.id.CancelButton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.main_cancel_service_question), shadowOf(dialog).getMessage());
		((Spinner) dialog.findViewById(R.id.CancelReasonSpinner)).setSelection(1);
		// Selection 1 is stored as cancelReason "1", as checked below.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View standard = main.findViewById(R.id.StandardButton);
		assertTrue(StandIns.idleUntil(() -> standard.getVisibility() == View.VISIBLE, 5000));
		// The service panel is hidden again once the request buttons return.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.ServiceRelativeLayout).getVisibility());
		assertEquals(StandInServer.CANCELLED, server.services.get(Integer.parseInt(service)).state);
		assertEquals("1", server.services.get(Integer.parseInt(service)).cancelReason);
	}
}
