/*
 * Robolectric tests of the shared-taxi screen. openShared logs a passenger in on the map and opens
 * SharedActivity from its button. started builds the screen, dismisses the dialog it shows on
 * start and lets loading settle. The tests create, filter, join and cancel shared services,
 * working through the MyItemizedOverlay markers, the filter and confirmation dialogs and the
 * detail view. They check the toasts and the services kept by StandInServer, and one test covers
 * how the map refreshes its cached destinations on another day.
 */
package com.evvatia.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.evvatia.passenger.model.DataModel;
import com.evvatia.passenger.model.Passenger;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SharedTest {

	/** Logs the passenger in on the map and opens the shared taxis with the map's button. */
	private static SharedActivity openShared(String id) {
		MainActivity main = StandIns.openMap(id).get();
		main.findViewById(R.id.SharedButton).performClick();
		assertTrue(StandIns.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 5000));
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(SharedActivity.class.getName(), next.getComponent().getClassName());
		return started(next);
	}

	private static SharedActivity started(Intent intent) {
		SharedActivity shared = Robolectric.buildActivity(SharedActivity.class, intent).setup().get();
		// Dismisses the dialog the screen shows when it starts, so later lookups of the latest
		// dialog find the test's own dialogs.
		ShadowDialog.getLatestDialog().dismiss();
		// The condition never holds, so this simply idles for 500 ms to let the screen finish
		// loading.
		StandIns.idleUntil(() -> false, 500);
		return shared;
	}

	static MyItemizedOverlay markers(SharedActivity shared) {
		// Keeps the last MyItemizedOverlay on the map; returns null if there is none.
		MyItemizedOverlay found = null;
		for (Overlay o : ((MapView) shared.findViewById(R.id.mapview)).getOverlays())
			if (o instanceof MyItemizedOverlay)
				found = (MyItemizedOverlay) o;
		return found;
	}

	/**
	 * Opens a filter's choice dialog and picks the item at the given position.
	 */
	private static void chooseInFilter(SharedActivity shared, int viewId, int choice) {
		shared.findViewById(viewId).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
	}

	/** Accepts the first-use notice, and the join question when there is one. */
	private static void acceptDialogs(String lastMessage) {
		// At most two dialogs are accepted. The loop stops early once the latest dialog already
		// shows the expected final message, so it works whether or not the first-use notice
		// appears.
		for (int i = 0; i < 2; i++) {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (lastMessage.equals(shadowOf(dialog).getMessage()))
				return;
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void oneCreatesASharedTaxiAndAnotherFindsAndJoinsIt() throws Exception {
		StandInServer server = StandIns.server();
		String creator = StandIns.newPassenger("688000001", "Irene");
		SharedActivity shared = openShared(creator);
		shared.findViewById(R.id.SharedCreateButton).performClick();
		shared.findViewById(R.id.SharedCreateStartButton).performClick();
		shared.findViewById(R.id.SharedChangeDayButton).performClick();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Sets the pick-up day to tomorrow; the server's service must end up on that day of the
		// year.
		date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((Spinner) shared.findViewById(R.id.DestinationsSpinner)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		// Destination 1 is the one whose name is checked on the server's service below.
		shared.findViewById(R.id.SharedRequestButton).performClick();
		String created = shared.getString(R.string.shared_service_created);
		acceptDialogs(created);
		assertTrue(StandIns.idleUntil(() -> created.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 5000));

		StandInServer.Service service = null;
		// The service is found by type 1 and by having the creator as its first rider; the last
		// match wins.
		for (StandInServer.Service s : server.services.values())
			if (s.type == 1 && s.riders.get(0).passenger.id == Integer.parseInt(creator))
				service = s;
		assertEquals("Estación de Sants", service.destinationAddress);
		assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), service.pickUp.get(Calendar.DAY_OF_YEAR));

		String joiner = StandIns.newPassenger("688000002", "Hugo");
		SharedActivity other = openShared(joiner);
		// Filter choice 2 must leave exactly the service just created on the joiner's map.
		chooseInFilter(other, R.id.SharedFilterDestinationButton, 2);
		assertTrue(StandIns.idleUntil(() -> markers(other).size() == 1, 5000));
		MapView map = other.findViewById(R.id.mapview);
		map.getController().setCenter(markers(other).getItem(0).getPoint());
		// Centres the map on the marker and taps just above the centre, as in MyServicesTest.
		MyServicesTest.tap(map, map.getWidth() / 2f, map.getHeight() / 2f - 10);
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Irene", ((TextView) info.findViewById(R.id.SharedDialogNameTextView)).getText().toString());
		// Tapping the info dialog opens the service's details with the creator as its first
		// passenger.
		info.findViewById(R.id.SharedDialogLayout).performClick();
		assertEquals("Estación de Sants", ((TextView) other.findViewById(R.id.ServiceDetailDestinationTextView)).getText().toString());
		assertEquals("Irene", ((TextView) other.findViewById(R.id.ServiceDetailPassenger1NameTextView)).getText().toString());

		other.findViewById(R.id.SharedJoinButton).performClick();
		// Join picks the shown service, and Request sends the join.
		other.findViewById(R.id.SharedRequestButton).performClick();
		String joined = other.getString(R.string.shared_joined);
		acceptDialogs(joined);
		assertTrue(StandIns.idleUntil(() -> joined.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 5000));
		assertEquals(2, service.riders.size());
		// The joiner becomes the second rider, after the creator.
		assertEquals(Integer.parseInt(joiner), service.riders.get(1).passenger.id);
	}

	@Test
	public void destinationFilterWithNoServicesSaysSo() throws Exception {
		SharedActivity shared = openShared(StandIns.newPassenger("688000003", "Lluc"));
		// Filter choice 3 has no services, so a toast says so and the overlay is left empty.
		chooseInFilter(shared, R.id.SharedFilterDestinationButton, 3);
		assertTrue(StandIns.idleUntil(() -> shared.getString(R.string.shared_filter_no_candidates).equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(0, markers(shared).size());
	}

	@Test
	public void creatingWithNoDestinationChosenIsRefused() throws Exception {
		String id = StandIns.newPassenger("688000004", "Marta");
		// Logs the passenger in; the screen it opens is not used.
		openShared(id);
		// A pick-up outside every city leaves the form on "Select"; the user then picks a city
		// that has no destinations yet.
		Intent outside = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SharedActivity.class)
				.putExtra("pickUpAddress", "Somewhere").putExtra("pickUpLat", 40000000).putExtra("pickUpLon", 0);
		SharedActivity shared = started(outside);
		shared.findViewById(R.id.SharedCreateButton).performClick();
		shared.findViewById(R.id.SharedCreateStartButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((Spinner) shared.findViewById(R.id.CitiesSpinner)).setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		shared.findViewById(R.id.SharedRequestButton).performClick();
		assertEquals(shared.getString(R.string.shared_destination_to_share_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTapOnTodaysDestinationsOpensNothingWhenTheyAreRefreshedAnotherDay() throws Exception {
		ActivityController<MainActivity> controller = StandIns.openMap(StandIns.newPassenger("688000006", "Biel"));
		MainActivity main = controller.get();
		// Each click starts the shared screen, and reading it with getNextStartedActivity removes
		// it from the queue, so the assertNull below sees only what the refresh starts.
		for (int tap = 0; tap < 2; tap++) {
			main.findViewById(R.id.SharedButton).performClick();
			assertTrue(StandIns.idleUntil(() -> shadowOf(main).getNextStartedActivity() != null, 5000));
		}
		controller.pause().resume();

		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		// Marks the cached destinations as last updated yesterday, so the next resume must refresh
		// them.
		DataModel.getInstance().setDestinationsWithCityLastUpdate(yesterday);
		controller.pause().resume();
		int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		// Waits until the refresh has stamped today's date.
		assertTrue(StandIns.idleUntil(() -> DataModel.getInstance().getDestinationsWithCityLastUpdate().get(Calendar.DAY_OF_YEAR) == today, 5000));
		// The refresh on a new day must not open the shared screen left over from the earlier
		// clicks.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void businessTripOfAnEndOfMonthPayerHidesTheCard() throws Exception {
		SharedActivity first = openShared(StandIns.newPassenger("688000007", "Teo"));
		Passenger me = DataModel.getInstance().getPassenger(first);
		me.setNameCompany("Acme");
		me.setTypePayment(Passenger.PASSENGER_TYPE_PAYMENT_END_MONTH);
		// Stores a company passenger who pays at the end of the month.
		DataModel.getInstance().setPassenger(first, me);
		// Restarts the screen with the same intent so it reads the changed passenger.
		SharedActivity shared = started(first.getIntent());
		shared.findViewById(R.id.SharedCreateButton).performClick();
		shared.findViewById(R.id.SharedCreateStartButton).performClick();
		assertEquals(View.VISIBLE, shared.findViewById(R.id.SharedCreditCardRelativeLayout).getVisibility());
		shared.findViewById(R.id.BusinessTripCheckBox).performClick();
		// Ticking business trip hides the card section for this kind of payer.
		assertEquals(View.GONE, shared.findViewById(R.id.SharedCreditCardRelativeLayout).getVisibility());
	}

	@Test
	public void creatorCancelsFromTheDetailsAndTheServiceLeavesTheMap() throws Exception {
		StandInServer server = StandIns.server();
		String id = StandIns.newPassenger("688000005", "Pol");
		int service = StandIns.api("NewSharedService&IdPassenger=" + id + "&PickUpAddress=Carrer%20de%20Balmes&PickUpLat=41393500"
				+ "&PickUpLon=2157300&IdDestination=1&DateTimePickUp=" + StandIns.tomorrowAt(16, 0) + "&NumPassengers=2").getInt("IdService");
		SharedActivity shared = openShared(id);
		MyItemizedOverlay markers = markers(shared);
		int index = -1;
		// Finds the marker at the created service's pick-up point; if several match, the last one
		// is kept.
		for (int i = 0; i < markers.size(); i++)
			if (markers.getItem(i).getPoint().equals(new GeoPoint(41393500, 2157300)))
				index = i;
		// The count is taken before cancelling so reopening can expect one marker fewer.
		int before = markers.size();
		// Calls the tap handler directly with the index instead of tapping the map.
		shared.onItemTapEvent(index);
		ShadowDialog.getLatestDialog().findViewById(R.id.SharedDialogLayout).performClick();
		shared.findViewById(R.id.ActionServiceButton).performClick();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(shared.getString(R.string.sd_cancel_service_question), shadowOf(question).getMessage());
		// Confirming the cancel sends it to the server and closes the screen.
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(StandIns.idleUntil(shared::isFinishing, 5000));
		assertEquals(StandInServer.CANCELLED, server.services.get(service).state);

		SharedActivity again = openShared(id);
		// A newly opened screen no longer shows the cancelled service.
		assertEquals(before - 1, markers(again).size());
	}
}
