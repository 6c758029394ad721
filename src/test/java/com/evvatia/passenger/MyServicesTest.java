/*
 * Robolectric tests of the passenger's own services. Bookings are made directly through
 * StandIns.api against the StandInServer returned by StandIns.server(), and the map screen is
 * opened with that passenger logged in. The tests then drive the map markers, the list opened from
 * the title bar, the detail view and its cancel dialog, and check both what is on screen and what
 * the server recorded. The static helpers tap and book are also called from the other test classes
 * in this package.
 */
package com.evvatia.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MyServicesTest {

	/**
	 * Sends a down and an up at the same point, with the up's event time 10 ms after the down, so
	 * the view's own touch handling sees one tap. x and y are pixels relative to the view.
	 */
	static void tap(View view, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * Books a standard, non-immediate service without a card, always at the same pick-up
	 * coordinate. It returns the server's IdService as a string so callers can concatenate it into
	 * further API queries or parse it to look up server.services. The address must already be
	 * URL-encoded, as callers do with %20, and when is produced by StandIns.tomorrowAt.
	 */
	static String book(String id, String address, String when) throws Exception {
		return String.valueOf(StandIns.api("NewIndividualService&IdPassenger=" + id + "&PickUpAddress=" + address
				+ "&PickUpLat=41387000&PickUpLon=2170000&DateTimePickUp=" + when + "&CreditCard=false&immediate=false")
				.getInt("IdService"));
	}

	/** Opens My services with the map's title bar button. */
	private static MyServicesActivity openList(MainActivity main) {
		main.findViewById(R.id.TitleBarAgendaButton).performClick();
		// Waits up to 5000 ms because the activity may be started after background work. Peeking
		// leaves the intent queued for getNextStartedActivity on the next line.
		assertTrue(StandIns.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 5000));
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(MyServicesActivity.class.getName(), next.getComponent().getClassName());
		// Builds the list from the captured intent so it gets exactly the extras the map sent.
		return Robolectric.buildActivity(MyServicesActivity.class, next).setup().get();
	}

	@Test
	public void loginShowsServicesOnMapAndInListWhereOneIsCancelled() throws Exception {
		StandInServer server = StandIns.server();
		String id = StandIns.newPassenger("611000001", "Laia");
		// This 12:00 booking is made first, yet the later assertions find the 10:00 booking at
		// list position 0 and this one at position 1. The list is therefore ordered by pick-up
		// time, not by booking order.
		String late = book(id, "Carrer%20de%20Balmes", StandIns.tomorrowAt(12, 0));
		book(id, "La%20Rambla", StandIns.tomorrowAt(10, 0));
		MainActivity main = StandIns.openMap(id).get();
		MapView map = main.findViewById(R.id.mapview);
		// Both bookings must appear as markers titled with the standard-service string.
		assertEquals(2, StandIns.markers(map, main.getString(R.string.main_standard_service)).size());
		// Both bookings share book's fixed coordinate, so centring on it puts their markers at the
		// middle of the view. The tap lands 10 pixels above the centre and must open the
		// standard-service dialog.
		map.getController().setCenter(new GeoPoint(41387000, 2170000));
		tap(map, map.getWidth() / 2f, map.getHeight() / 2f - 10);
		assertEquals(main.getString(R.string.main_standard_service), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Dismissed so that the list's own dialogs later become the latest one.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		MyServicesActivity list = openList(main);
		ListView listView = list.getListView();
		assertEquals(2, listView.getAdapter().getCount());
		// Turns the adapter's rows into child views; without this, getChildAt would have nothing
		// to return.
		shadowOf(listView).populateItems();
		assertEquals("La Rambla", ((TextView) listView.getChildAt(0).findViewById(R.id.OriginTextView)).getText().toString());

		// Position 1 is the 12:00 booking, whose details replace the list.
		shadowOf(listView).performItemClick(1);
		assertEquals("Carrer de Balmes", ((TextView) list.findViewById(R.id.ServiceDetailPickUpAddressTextView)).getText().toString());
		list.findViewById(R.id.ActionServiceButton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) dialog.findViewById(R.id.CancelReasonSpinner)).setSelection(2);
		// Spinner selection 2 is what the server stores as cancelReason "2", as checked below.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the click before waiting for the list to reload with one entry.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(StandIns.idleUntil(() -> listView.getAdapter().getCount() == 1, 5000));
		assertEquals(StandInServer.CANCELLED, server.services.get(Integer.parseInt(late)).state);
		assertEquals("2", server.services.get(Integer.parseInt(late)).cancelReason);
	}

	@Test
	public void detailsOfAServiceShowNoneOfThePreviousOnesDriverOrPassengers() throws Exception {
		String id = StandIns.newPassenger("611000002", "Pau");
		// The query is left open at DateTimePickUp so the two bookings differ only in their time.
		String shared = "NewSharedService&IdPassenger=" + id + "&PickUpAddress=La%20Rambla&PickUpLat=41381500"
				+ "&PickUpLon=2173000&IdDestination=2&NumPassengers=1&DateTimePickUp=";
		int full = StandIns.api(shared + StandIns.tomorrowAt(9, 0)).getInt("IdService");
		StandIns.api(shared + StandIns.tomorrowAt(11, 0));
		// Two more passengers join the 9:00 service so that its details have fellow passengers to
		// show.
		for (String phone : new String[] { "611000003", "611000004" })
			StandIns.api("JoinSharedService&IdPassenger=" + StandIns.newPassenger(phone, "Co" + phone) + "&IdService=" + full + "&NumPassengers=1");
		// Dispatching with taxi 4 gives the 9:00 service a driver; the 11:00 one keeps none.
		StandIns.api("DispatchService&IdService=" + full + "&State=" + StandInServer.ACCEPTED + "&IdTaxi=4");

		MyServicesActivity list = openList(StandIns.openMap(id).get());
		ListView listView = list.getListView();
		shadowOf(listView).populateItems();
		shadowOf(listView).performItemClick(0);
		assertEquals(View.VISIBLE, list.findViewById(R.id.ServiceDetailTaxiDriverTableLayout).getVisibility());
		assertEquals(View.VISIBLE, list.findViewById(R.id.ServiceDetailPassenger2TableLayout).getVisibility());
		// Back goes from the detail view back to the list, which is reused for the next click.
		list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		// The 11:00 service has no driver or fellow passengers, so all the tables shown for the
		// previous service must now be hidden; the detail view must not keep them from the service
		// shown before.
		shadowOf(listView).performItemClick(1);
		assertEquals(View.GONE, list.findViewById(R.id.ServiceDetailTaxiDriverTableLayout).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.ServiceDetailPassenger1TableLayout).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.ServiceDetailPassenger2TableLayout).getVisibility());
	}

	@Test
	public void failedLoginTellsAndItsOkEndsTheScreen() throws Exception {
		StandIns.server();
		// Stores an id the server has never issued, so the login on the map fails.
		StandIns.storePassenger("99999");
		StandIns.enableLocation(true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		String error = main.getString(R.string.main_login_error);
		assertTrue(StandIns.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& error.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 5000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Pressing OK on the error must close the map screen; idling runs the posted click first.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}
}
