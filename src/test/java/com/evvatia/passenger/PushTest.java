/*
 * Robolectric tests of the C2DM push handling. The first test opens the map for a logged-in
 * passenger and checks that this starts the registration service. It then broadcasts a
 * registration id and expects StandInServer to store it for that passenger. The second test
 * broadcasts a message while C2DMBaseReceiver.pi is null, expects a notification that opens
 * MainActivity, and checks that the message is kept in C2DMBaseReceiver.lastMessage.
 */
package com.evvatia.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/** What Google's C2DM service would broadcast to the app. */
	private static Intent c2dm(String action) {
		// Category and package are both the app's package, so the broadcast reaches only this
		// app's receiver.
		return new Intent(action).addCategory("com.evvatia.passenger").setPackage("com.evvatia.passenger");
	}

	@Test
	public void loginRegistersAndTheRegistrationReachesThePushServer() throws Exception {
		StandInServer server = StandIns.server();
		String id = StandIns.newPassenger("633000001", "Pau");
		StandIns.openMap(id);
		Application app = RuntimeEnvironment.getApplication();
		// Opening the map is enough to queue the registration request as a started service.
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals(C2DMessaging.REQUEST_REGISTRATION_INTENT, register.getAction());
		assertEquals(C2DMessaging.GSF_PACKAGE, register.getPackage());

		app.sendBroadcast(c2dm(C2DMBaseReceiver.REGISTRATION_INTENT).putExtra("registration_id", "device-42"));
		// The receiver forwards the id to the server in the background, so the test polls the
		// passenger's registrationId.
		assertTrue(StandIns.idleUntil(() -> "device-42".equals(server.passengers.get(Integer.parseInt(id)).registrationId), 5000));
	}

	@Test
	public void messageWithNoScreenListeningPostsANotificationThatOpensTheMap() {
		// With pi cleared, the receiver has no screen to hand the message to and must post a
		// notification instead.
		C2DMBaseReceiver.pi = null;
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(c2dm(C2DMBaseReceiver.RECEIVE_INTENT).putExtra("message", "Your taxi is here"));
		// Runs the broadcast delivery, which is queued on the main looper.
		shadowOf(android.os.Looper.getMainLooper()).idle();

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Your taxi is here", shadowOf(notification).getContentText().toString());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		// The extra "who" marks the map as opened from the receiver.
		assertEquals("C2DMBaseReceiver", open.getStringExtra("who"));
		assertEquals("Your taxi is here", C2DMBaseReceiver.lastMessage);
	}
}
