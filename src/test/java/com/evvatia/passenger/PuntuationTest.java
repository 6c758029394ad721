/*
 * Robolectric tests of the rating screen. Each test builds a shared or standard service through
 * the API and dispatches it with State=5. Logging that passenger in on the map then starts
 * PuntuationActivity instead of leaving the map. ratingFor performs that login and returns the
 * rating screen. Each test then checks what the screen shows, how accepting is validated or how
 * back closes it, and the vote counters the StandInServer keeps for taxis and passengers.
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
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PuntuationTest {

	/** Logs in on the map, which opens the rating of the finished service; returns that screen. */
	private static PuntuationActivity ratingFor(String id) {
		// Stores the id as the logged-in passenger and turns location on before the map is built,
		// because the login runs while MainActivity is being set up.
		StandIns.storePassenger(id);
		StandIns.enableLocation(true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The rating screen is started asynchronously after the login answer, so the test polls
		// for it.
		assertTrue(StandIns.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 5000));
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(PuntuationActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(PuntuationActivity.class, next).setup().get();
	}

	@Test
	public void finishedSharedServiceIsRatedAndTheVotesReachTheServer() throws Exception {
		StandInServer server = StandIns.server();
		String me = StandIns.newPassenger("677000001", "Carla");
		String other = StandIns.newPassenger("677000002", "Oriol");
		int service = StandIns.api("NewSharedService&IdPassenger=" + me + "&PickUpAddress=La%20Rambla&PickUpLat=41381500"
				+ "&PickUpLon=2173000&IdDestination=2&DateTimePickUp=" + StandIns.tomorrowAt(11, 0) + "&NumPassengers=1").getInt("IdService");
		StandIns.api("JoinSharedService&IdPassenger=" + other + "&IdService=" + service + "&NumPassengers=1");
		StandIns.api("DispatchService&IdService=" + service + "&State=5&IdTaxi=3");
		// The counters are read before rating so the assertions compare differences. This way they
		// hold whatever counts the taxi already has.
		StandInServer.Taxi taxi = server.taxis.get(2);
		int taxiVotes = taxi.votes, taxiGood = taxi.goodVotes;

		PuntuationActivity rating = ratingFor(me);
		// The taxi's name comes from the server's data for taxi 3, the one dispatched above.
		assertEquals("Pere Vila", ((TextView) rating.findViewById(R.id.PuntuationTaxiNameTextView)).getText().toString());
		assertEquals("Oriol", ((TextView) rating.findViewById(R.id.PuntuationPassenger1NameTextView)).getText().toString());
		// With only one fellow passenger, the second passenger row is hidden.
		assertEquals(View.GONE, rating.findViewById(R.id.PuntuationPassenger2RelativeLayout).getVisibility());

		rating.findViewById(R.id.AcceptPuntuationButton).performClick();
		// Accepting is refused first for the missing taxi rating, and only after that for the
		// missing passenger rating. This order is why the taxi is rated between the two clicks.
		assertEquals(rating.getString(R.string.puntuation_taxi_checkbox_error), ShadowToast.getTextOfLatestToast());
		((RadioButton) rating.findViewById(R.id.PuntationTaxiGoodRadioButton)).setChecked(true);
		rating.findViewById(R.id.AcceptPuntuationButton).performClick();
		assertEquals(rating.getString(R.string.puntuation_passenger_checkbox_error), ShadowToast.getTextOfLatestToast());
		((RadioButton) rating.findViewById(R.id.PuntationPassenger1BadRadioButton)).setChecked(true);
		// Both ratings are now set, so this click sends the votes.
		rating.findViewById(R.id.AcceptPuntuationButton).performClick();

		String thanksText = rating.getString(R.string.puntuation_thanks);
		assertTrue(StandIns.idleUntil(() -> thanksText.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 5000));
		AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
		// OK on the thanks dialog closes the screen once the main looper has run the click.
		thanks.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(rating.isFinishing());
		assertEquals(taxiVotes + 1, taxi.votes);
		// A good rating adds one to both the taxi's votes and its good votes.
		assertEquals(taxiGood + 1, taxi.goodVotes);
		StandInServer.Passenger rated = server.passengers.get(Integer.parseInt(other));
		assertEquals(1, rated.votes);
		// The bad rating counts as a vote but not as a good vote.
		assertEquals(0, rated.goodVotes);
		// After rating, a new login lists no services for this passenger, so the finished service
		// is not offered for rating again.
		assertEquals(0, StandIns.api("LoginPassenger&IdPassenger=" + me).getJSONArray("Services").length());
	}

	@Test
	public void withThreeFellowPassengersTheFirstTwoAreRated() throws Exception {
		StandInServer server = StandIns.server();
		String me = StandIns.newPassenger("677000004", "Rosa");
		int service = StandIns.api("NewSharedService&IdPassenger=" + me + "&PickUpAddress=La%20Rambla&PickUpLat=41381500"
				+ "&PickUpLon=2173000&IdDestination=2&DateTimePickUp=" + StandIns.tomorrowAt(9, 0) + "&NumPassengers=1").getInt("IdService");
		String[] others = new String[3];
		for (int i = 0; i < 3; i++) {
			// Phones 677000010 to 677000012, one per joiner.
			others[i] = StandIns.newPassenger("67700001" + i, "Other" + i);
			StandIns.api("JoinSharedService&IdPassenger=" + others[i] + "&IdService=" + service + "&NumPassengers=1");
		}
		StandIns.api("DispatchService&IdService=" + service + "&State=5&IdTaxi=2");

		PuntuationActivity rating = ratingFor(me);
		((RadioButton) rating.findViewById(R.id.PuntationTaxiGoodRadioButton)).setChecked(true);
		((RadioButton) rating.findViewById(R.id.PuntationPassenger1GoodRadioButton)).setChecked(true);
		((RadioButton) rating.findViewById(R.id.PuntationPassenger2GoodRadioButton)).setChecked(true);
		rating.findViewById(R.id.AcceptPuntuationButton).performClick();
		String thanksText = rating.getString(R.string.puntuation_thanks);
		assertTrue(StandIns.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& thanksText.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 5000));
		assertEquals(1, server.passengers.get(Integer.parseInt(others[0])).goodVotes);
		assertEquals(1, server.passengers.get(Integer.parseInt(others[1])).goodVotes);
		// The third joiner receives no vote at all, since only the first two rows are sent.
		assertEquals(0, server.passengers.get(Integer.parseInt(others[2])).votes);
	}

	@Test
	public void backSendsANonVoteAndCloses() throws Exception {
		StandInServer server = StandIns.server();
		String me = StandIns.newPassenger("677000003", "Gerard");
		// A standard service booked with MyServicesTest.book, which has no fellow passengers.
		String service = MyServicesTest.book(me, "La%20Rambla", StandIns.tomorrowAt(8, 0));
		StandIns.api("DispatchService&IdService=" + service + "&State=5&IdTaxi=4");
		// Taxi counters are read now to show that back adds no vote.
		StandInServer.Taxi taxi = server.taxis.get(3);
		int taxiVotes = taxi.votes;

		PuntuationActivity rating = ratingFor(me);
		rating.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back closes the screen after a server call, so the test polls isFinishing.
		assertTrue(StandIns.idleUntil(rating::isFinishing, 5000));
		assertEquals(taxiVotes, taxi.votes);
		// The non-vote still marks the first rider as voted on the server, even though the taxi's
		// count is unchanged.
		assertTrue(server.services.get(Integer.parseInt(service)).riders.get(0).voted);
	}
}
