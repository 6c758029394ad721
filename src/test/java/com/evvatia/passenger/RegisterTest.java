/*
 * Robolectric tests of passenger registration. The setup opens the map with nobody logged in and
 * captures the intent the profile button starts. fill builds a new registration screen from that
 * intent, fills the form and submits it. The tests then use the SMS validation dialog, the toasts
 * and the passenger records on StandInServer, which atServer finds by phone. The server stores the
 * phone with 34 in front of the typed number, so lookups use that form.
 */
package com.evvatia.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.evvatia.passenger.model.DataModel;
import com.evvatia.passenger.model.Passenger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
	private StandInServer server;
	private Intent registerIntent;

	/** With nobody logged in, the title bar's profile button opens the registration. */
	@Before
	public void fromTheMap() throws Exception {
		server = StandIns.server();
		StandIns.enableLocation(true);
		// No passenger is stored here, which is why the profile button leads to registration
		// rather than the profile.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.TitleBarProfileButton).performClick();
		registerIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(ProfilePassengerRegisterActivity.class.getName(), registerIntent.getComponent().getClassName());
	}

	private ProfilePassengerRegisterActivity fill(String phone, String name, boolean conditions) {
		// Each call builds a new screen from the same intent, so a test can submit the form more
		// than once.
		ProfilePassengerRegisterActivity register = Robolectric.buildActivity(ProfilePassengerRegisterActivity.class, registerIntent).setup().get();
		((EditText) register.findViewById(R.id.RegisterPhoneEditText)).setText(phone);
		((EditText) register.findViewById(R.id.RegisterNameEditText)).setText(name);
		((CheckBox) register.findViewById(R.id.RegisterConditionsCheckBox)).setChecked(conditions);
		register.findViewById(R.id.AcceptRegisterPassengerProfileButton).performClick();
		return register;
	}

	/**
	 * Linear search over all server passengers by exact phone; returns null when nobody has that
	 * number.
	 */
	private StandInServer.Passenger atServer(String phone) {
		for (StandInServer.Passenger p : server.passengers.values())
			if (p.phone.equals(phone))
				return p;
		return null;
	}

	static boolean validationShown() {
		// The validation dialog is recognised by its code field, because other dialogs may be the
		// latest one.
		return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.RegisterValidateCodeEditText) != null;
	}

	static void validate(String code) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.RegisterValidateCodeEditText)).setText(code);
		dialog.findViewById(R.id.RegisterValidateButton).performClick();
	}

	@Test
	public void registersAndValidatesWithTheSmsCode() {
		ProfilePassengerRegisterActivity register = fill("644000001", "Marc", true);
		assertTrue(StandIns.idleUntil(RegisterTest::validationShown, 5000));
		// The server's token for the new passenger is the code the SMS would carry.
		validate(atServer("34644000001").token);
		String registered = register.getString(R.string.ppr_user_registered);
		assertTrue(StandIns.idleUntil(() -> registered.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 5000));
		Passenger stored = DataModel.getInstance().getPassenger(register);
		// The locally stored passenger must carry the id the server assigned, and must be marked
		// validated on both sides.
		assertEquals(String.valueOf(atServer("34644000001").id), stored.getId());
		assertTrue(stored.getValidated());
		assertTrue(atServer("34644000001").validated);
	}

	@Test
	public void emptyNameAndUntickedConditionsAreRefused() {
		ProfilePassengerRegisterActivity register = fill("644000002", "", true);
		// The empty name is refused first, without any server call.
		assertEquals(register.getString(R.string.ppr_name_error), ShadowToast.getTextOfLatestToast());
		register = fill("644000002", "Marc", false);
		assertEquals(register.getString(R.string.ppr_conditions_error), ShadowToast.getTextOfLatestToast());
		// Neither refused form reached the server.
		assertNull(atServer("34644000002"));
	}

	@Test
	public void wrongCodeIsRefusedAndTheDialogComesBackOnReopening() {
		ProfilePassengerRegisterActivity register = fill("644000003", "Marc", true);
		assertTrue(StandIns.idleUntil(RegisterTest::validationShown, 5000));
		// Picks a code that surely differs from the server's token.
		String wrong = atServer("34644000003").token.equals("0000") ? "1111" : "0000";
		validate(wrong);
		assertTrue(StandIns.idleUntil(() -> register.getString(R.string.err10002).equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertFalse(atServer("34644000003").validated);

		ShadowDialog.reset();
		// After the dialogs are reset, a newly built screen shows the validation dialog straight
		// away, without waiting, so the pending validation outlives the screen.
		Robolectric.buildActivity(ProfilePassengerRegisterActivity.class, registerIntent).setup();
		assertTrue(validationShown());
	}

	@Test
	public void phoneAlreadyRegisteredShowsTheServersMessage() throws Exception {
		// The number is already registered on the server in its prefixed form, so registering the
		// bare number collides with it.
		StandIns.newPassenger("34644000004", "Anna");
		ProfilePassengerRegisterActivity register = fill("644000004", "Marc", true);
		assertTrue(StandIns.idleUntil(() -> register.getString(R.string.err10001).equals(ShadowToast.getTextOfLatestToast()), 5000));
	}
}
