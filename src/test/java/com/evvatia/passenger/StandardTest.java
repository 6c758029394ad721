package com.evvatia.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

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
public class StandardTest {
	/**
	 * Set by open(). requestNow relies on these fields to pause the map and hand it the request
	 * screen's result.
	 */
	private ActivityController<MainActivity> mainController;
	private MainActivity main;
	private Intent standardIntent;

	/** Opens the map, logged in when an id is given, and taps the request button. */
	private StandardActivity open(String id) throws Exception {
		StandIns.server();
		mainController = StandIns.openMap(id);
		main = mainController.get();
		main.findViewById(R.id.StandardButton).performClick();
		// getNextStartedActivity takes the intent off the shadow's queue, so it is read once and
		// kept in standardIntent for a later receiveResult.
		standardIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(StandardActivity.class.getName(), standardIntent.getComponent().getClassName());
		return Robolectric.buildActivity(StandardActivity.class, standardIntent).setup().get();
	}

	private static void pickTime(StandardActivity standard, Calendar when) {
		standard.findViewById(R.id.ChangeDayStandardButton).performClick();
		// The date dialog is handled before the time dialog. Each is read as the latest dialog
		// right after its button is tapped, so this order matters.
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		standard.findViewById(R.id.ChangeHourStandardButton).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the dialog listeners posted before the caller reads the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps request and accepts the first-use notice. */
	private static void request(StandardActivity standard) {
		standard.findViewById(R.id.StandardRequestButton).performClick();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		// The notice text is checked so that a wrong dialog fails here rather than in a later
		// step.
		assertEquals(standard.getString(R.string.standard_bad_use), shadowOf(notice).getMessage());
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bookedTaxiForTomorrowAtTenReachesTheServer() throws Exception {
		StandInServer server = StandIns.server();
		String id = StandIns.newPassenger("655000001", "Joan");
		StandardActivity standard = open(id);
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		tomorrow.set(Calendar.HOUR_OF_DAY, 10);
		tomorrow.set(Calendar.MINUTE, 0);
		pickTime(standard, tomorrow);
		// Clears earlier alert dialogs, so the latest dialog seen by request() and by the wait
		// below is one that this request opened.
		ShadowAlertDialog.reset();
		request(standard);
		assertTrue(StandIns.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& standard.getString(R.string.standard_looking_for_taxi).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 5000));

		StandInServer.Service booked = null;
		// The service is found by its first rider's passenger id. The phone number, and so the new
		// passenger, is unique to this test.
		for (StandInServer.Service s : server.services.values())
			if (s.riders.get(0).passenger.id == Integer.parseInt(id))
				booked = s;
		assertNotNull(booked);
		// DAY_OF_YEAR, hour and minute together pin the pick-up to tomorrow at 10:00.
		assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), booked.pickUp.get(Calendar.DAY_OF_YEAR));
		assertEquals(10, booked.pickUp.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, booked.pickUp.get(Calendar.MINUTE));
		assertTrue(booked.pickUpAddress.startsWith("Plaça de Catalunya"));
		// A booking for a later time is still PENDING right after the request.
		assertEquals(StandInServer.PENDING, booked.state);
	}

	@Test
	public void bookedTimeFiveMinutesAheadIsRefused() throws Exception {
		StandardActivity standard = open(StandIns.newPassenger("655000002", "Joan"));
		Calendar soon = Calendar.getInstance();
		soon.add(Calendar.MINUTE, 5);
		pickTime(standard, soon);
		// No notice is accepted here: the too-early time is refused with a toast on the first tap.
		standard.findViewById(R.id.StandardRequestButton).performClick();
		assertEquals(standard.getString(R.string.standard_datetime_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withNobodyLoggedInAnEmptyPhoneIsRefused() throws Exception {
		StandardActivity standard = open(null);
		// With nobody stored, the registration fields are shown on this screen.
		assertEquals(View.VISIBLE, standard.findViewById(R.id.StandardRegisterlinearLayout).getVisibility());
		((EditText) standard.findViewById(R.id.StandardNameTextView)).setText("Joan");
		// The name is filled but the phone is empty, so the phone check refuses the request.
		standard.findViewById(R.id.StandardRequestButton).performClick();
		assertEquals(standard.getString(R.string.standard_phone_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withNobodyLoggedInTheRequestFollowsTheRegistrationAndSendsTheBusinessTripFlagAsADigit() throws Exception {
		StandInServer server = StandIns.server();
		StandardActivity standard = open(null);
		((EditText) standard.findViewById(R.id.StandardNameTextView)).setText("Joan");
		((EditText) standard.findViewById(R.id.StandardPhoneTextView)).setText("655000004");
		((CheckBox) standard.findViewById(R.id.StandardConditionsCheckBox)).setChecked(true);
		request(standard);
		// The registration step must show its validation screen first. validate then submits the
		// token read from the server.
		assertTrue(StandIns.idleUntil(RegisterTest::validationShown, 5000));
		StandInServer.Passenger registered = null;
		for (StandInServer.Passenger p : server.passengers.values())
			if (p.phone.equals("34655000004"))
				registered = p;
		RegisterTest.validate(registered.token);

		int id = registered.id;
		// The service only appears after validation, so this waits for it instead of checking
		// once.
		assertTrue(StandIns.idleUntil(() -> server.services.values().stream().anyMatch(s -> s.riders.get(0).passenger.id == id), 5000));
		for (StandInServer.Service s : server.services.values())
			if (s.riders.get(0).passenger.id == id)
				assertEquals("0", s.usePassenger);
	}

	/** Requests a taxi now as that passenger, back on the map once the request is sent; returns the service. */
	private StandInServer.Service requestNow(String id) throws Exception {
		StandardActivity standard = open(id);
		// The map is paused while the request screen is in front, matching the lifecycle the app
		// sees on a device. resume follows once the result is handed back.
		mainController.pause();
		request(standard);
		// The request screen finishes itself once the request is sent. Its result intent is then
		// passed back to the map by hand, because separately built activities don't exchange
		// results.
		assertTrue(StandIns.idleUntil(standard::isFinishing, 5000));

		shadowOf(main).receiveResult(standardIntent, Activity.RESULT_OK, shadowOf(standard).getResultIntent());
		mainController.resume();
		// Back on the map, an immediate request shows a progress dialog while it waits for a taxi.
		assertTrue(StandIns.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& ShadowDialog.getLatestDialog().isShowing(), 5000));
		for (StandInServer.Service s : StandIns.server().services.values())
			if (s.riders.get(0).passenger.id == Integer.parseInt(id))
				return s;
		// Returns null when no service exists for that passenger; callers would then fail on first
		// use.
		return null;
	}

	@Test
	public void immediateRequestWaitsOnTheMapUntilATaxiIsAssigned() throws Exception {
		StandInServer.Service pending = requestNow(StandIns.newPassenger("655000003", "Joan"));
		ProgressDialog waiting = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.main_searching_taxi), shadowOf(waiting).getMessage());
		assertTrue(pending.immediate);
		// One second of idling with no dispatch shows that the dialog stays up on its own.
		StandIns.idleUntil(() -> false, 1000);
		assertTrue(waiting.isShowing());
		// Marks the service accepted on the server, through the same API the app uses.
		StandIns.api("DispatchService&IdService=" + pending.id + "&State=" + StandInServer.ACCEPTED);
		// Up to 20 s are allowed for the map to notice the change and close the dialog.
		assertTrue(StandIns.idleUntil(() -> !waiting.isShowing(), 20000));
		// Exactly one marker with the standard-service title must then be on the map.
		assertEquals(1, StandIns.markers(main.findViewById(R.id.mapview), main.getString(R.string.main_standard_service)).size());
	}

	@Test
	public void aMapClosedWhileWaitingAsksTheServerNoMore() throws Exception {
		StandInServer.Service pending = requestNow(StandIns.newPassenger("655000005", "Joan"));
		// Waits until the map has asked the server at least once, so the count below starts from
		// real polling.
		assertTrue(StandIns.idleUntil(() -> pending.pendingChecks > 0, 5000));
		mainController.pause().stop().destroy();
		int checks = pending.pendingChecks;
		// 16 s of idling after destroy. The check count must stay where it was.
		StandIns.idleUntil(() -> false, 16000);
		assertEquals(checks, pending.pendingChecks);
	}
}
