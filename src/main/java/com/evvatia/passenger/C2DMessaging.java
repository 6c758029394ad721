package com.evvatia.passenger;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Asks Google's C2DM service for this device's registration. The answer arrives at
 * C2DMBaseReceiver as a REGISTRATION broadcast.
 */
public class C2DMessaging {
	public static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
	public static final String GSF_PACKAGE = "com.google.android.gsf";
	private static final String SENDER_ID = "push@evvatia.com";

	public static void register(Context context) {
		Intent registrationIntent = new Intent(REQUEST_REGISTRATION_INTENT);
		registrationIntent.setPackage(GSF_PACKAGE);
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		registrationIntent.putExtra("sender", SENDER_ID);
		context.startService(registrationIntent);
	}
}
