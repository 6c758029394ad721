package com.evvatia.passenger;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evvatia.passenger.model.Passenger;
import com.evvatia.passenger.model.DataModel;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Receives Google's C2DM broadcasts. A registration id is sent to the push server for the
 * logged-in passenger. A message is kept in the statics below and handed to the screen that
 * listens through pi, or shown as a notification that opens MainActivity when none listens.
 */
public class C2DMBaseReceiver extends BroadcastReceiver {
	public static final String REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String RECEIVE_INTENT = "com.google.android.c2dm.intent.RECEIVE";
	private static final int NOTIFICATION_ID = 1;

	/** Result of the screen in front, set in its onResume; null when no screen listens. */
	public static PendingIntent pi;
	public static String lastMessage;
	public static boolean noAlertDialog = false;
	public static boolean noSound = false;
	/** Set when a message went to a listening screen, so that its next resume does nothing. */
	public static boolean silentAdvised = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (REGISTRATION_INTENT.equals(intent.getAction())) {
			String registrationId = intent.getStringExtra("registration_id");
			if (registrationId != null)
				sendRegistration(context, registrationId);
			else
				Log.w("C2DM", "Registration failed: " + intent.getStringExtra("error"));
		} else if (RECEIVE_INTENT.equals(intent.getAction())) {
			lastMessage = intent.getStringExtra("message");
			noAlertDialog = Boolean.parseBoolean(intent.getStringExtra("noAlertDialog"));
			noSound = Boolean.parseBoolean(intent.getStringExtra("noSound"));
			deliver(context);
		}
	}

	private void deliver(Context context) {
		if (pi != null) {
			try {
				silentAdvised = true;
				pi.send();
				return;
			} catch (PendingIntent.CanceledException e) {
				silentAdvised = false;
			}
		}
		Intent open = new Intent(context, MainActivity.class);
		open.putExtra("who", "C2DMBaseReceiver");
		open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(lastMessage)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
				.build();
		if (!noSound)
			notification.defaults |= Notification.DEFAULT_SOUND;
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
	}

	private void sendRegistration(Context context, final String registrationId) {
		final Passenger passenger = DataModel.getInstance().getPassenger(context);
		if (passenger == null)
			return;
		new Thread(new Runnable() {
			public void run() {
				HttpURLConnection con = null;
				try {
					URL url = new URL(AppConfig.getPushServerEndpoint() + "IdPassenger=" + passenger.getId()
							+ "&RegistrationId=" + URLEncoder.encode(registrationId, "UTF-8"));
					con = (HttpURLConnection) url.openConnection();
					con.getInputStream().close();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (con != null)
						con.disconnect();
				}
			}
		}).start();
	}
}
