/*
 * Robolectric tests of the profile screen. Each test logs a fresh passenger in on the map and
 * opens the profile through the title bar. The tests then edit it or send the PIN, and check the
 * shown fields, the toasts and the passenger record kept by StandInServer. The edit helper fills
 * all three fields in a single pass, so every edit sends a name, a phone and an email together.
 */
package com.evvatia.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	private StandInServer server;
	private String id;
	private ProfilePassengerViewEditActivity profile;

	/** Logs in from the map screen and opens the profile with the title bar's button. */
	@Before
	public void openProfile() throws Exception {
		server = StandIns.server();
		// A phone that differs on every run, taken from System.nanoTime, so repeated setups do not
		// reuse a number already registered on the server.
		id = StandIns.newPassenger("6220" + (System.nanoTime() % 100000), "Nuria");
		MainActivity main = StandIns.openMap(id).get();
		main.findViewById(R.id.TitleBarProfileButton).performClick();
		// Read without waiting: the profile button starts its activity straight away.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ProfilePassengerViewEditActivity.class.getName(), next.getComponent().getClassName());
		profile = Robolectric.buildActivity(ProfilePassengerViewEditActivity.class, next).setup().get();
	}

	/**
	 * Opens edit mode, overwrites the name, phone and email, and accepts. The edit button must be
	 * clicked first so the edit fields are the ones being filled.
	 */
	private void edit(String name, String phone, String email) {
		profile.findViewById(R.id.EditPassengerProfileButton).performClick();
		((EditText) profile.findViewById(R.id.PassengerNameEditText)).setText(name);
		((EditText) profile.findViewById(R.id.PassengerPhoneEditText)).setText(phone);
		((EditText) profile.findViewById(R.id.PassengerEmailEditText)).setText(email);
		profile.findViewById(R.id.AcceptEditPassengerProfileButton).performClick();
	}

	@Test
	public void editedNameAndPhoneShowOnTheViewAndReachTheServer() {
		TextView name = profile.findViewById(R.id.PassengerNameTextView);
		assertEquals("Nuria", name.getText().toString());
		edit("Nuria Vidal", "699888777", "nuria+taxi@mail.test");
		// The view updates only after the server answers, so the test polls for up to 5000 ms
		// before it reads the server's record.
		assertTrue(StandIns.idleUntil(() -> name.getText().toString().equals("Nuria Vidal"), 5000));
		assertEquals("699888777", ((TextView) profile.findViewById(R.id.PassengerPhoneTextView)).getText().toString());
		assertEquals("Nuria Vidal", server.passengers.get(Integer.parseInt(id)).name);
		assertEquals("699888777", server.passengers.get(Integer.parseInt(id)).phone);
		assertEquals("nuria+taxi@mail.test", server.passengers.get(Integer.parseInt(id)).email);
	}

	@Test
	public void emptyNameIsRefused() {
		edit("", "699888776", "Nuria@mail.test");
		// The refusal is immediate, with no waiting, and the server keeps the old name, so an
		// empty name never leaves the device.
		assertEquals(profile.getString(R.string.ppe_name_error), ShadowToast.getTextOfLatestToast());
		assertEquals("Nuria", server.passengers.get(Integer.parseInt(id)).name);
	}

	@Test
	public void pinButtonMailsThePin() {
		profile.findViewById(R.id.PassengerSendPinButton).performClick();
		// The success toast comes after a server call, hence the wait.
		assertTrue(StandIns.idleUntil(() -> profile.getString(R.string.ppv_sending_mail_ok).equals(ShadowToast.getTextOfLatestToast()), 5000));
	}
}
