/*
 * Holds app-wide state: a socket to the real-time server, the last known position, the
 * notification sound and analytics. onCreate builds the socket manager and packet codec, which the
 * enable, disable and send paths then assume exist. enableLocationAndSocket connects and starts
 * periodic keep-alives, and disableLocationAndSocket stops both. Outgoing positions are JSON
 * packets whose sender id depends on the application mode, and incoming taxi packets are routed to
 * the registered MainActivity.
 */
package com.evvatia.passenger;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.maps.GeoPoint;
import com.evvatia.passenger.model.DataModel;
import com.evvatia.passenger.model.Taxi;

import java.util.Timer;
import java.util.TimerTask;

public class JoinUpApplication extends Application implements MySocketManagerListener {
	private static final String GA_PROPERTY_ID = "UA-XXXXXXXX-X";
	private static final String TRACKING_PREF_KEY = "trackingPreference";
	
	private static final int SOCKET_SERVER_PORT = 55555;
	/**
	 * Milliseconds, used both as the delay before the first keep-alive and as the period between
	 * them.
	 */
	private static final int SOCKET_KEEP_ALIVE = 10000; //10 segundos
	
	private MainActivity mainActivity;
	private MySocketManager mySocketManager;
	private MyProtocolCodeDecod myProtocolCodeDecod;
	private Uri notification;
	private Ringtone ringtone;
	
	private Timer keepAliveTimer;
	/**
	 * Last position passed to a send*Pos method. While it is null, onConnect sends nothing.
	 */
	private GeoPoint myLocation;
	
	//Configuración analytics
	private static final int GA_DISPATCH_PERIOD = 30; // seconds
	private static final boolean GA_IS_DRY_RUN = false;
	private static final Logger.LogLevel GA_LOG_VERBOSITY = Logger.LogLevel.INFO;
	private static GoogleAnalytics mGa;
	/**
	 * Static so any code can reach them without the Application. Both are null until initializeGa
	 * has run in onCreate.
	 */
	private static Tracker mTracker;
	// Held here because SharedPreferences keeps its listeners only weakly.
	private SharedPreferences.OnSharedPreferenceChangeListener trackingListener;
	
	@Override
	public void onCreate() {
		super.onCreate();

		prepareSocket();

		notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		
		initializeGa();
	}
	
	public void setMainActivity(MainActivity m){
		mainActivity = m; //Para poder activar / desactivar localizaciones
	}

	/**
	 * NoSound skips the sound and NoAlert skips the dialog. The dialog is built on the given
	 * context, and any failure is only printed.
	 */
	public void showPushMessage(String szWebPushMessage, boolean NoAlert, boolean NoSound, Context context) {
		try{
			if (!NoSound) this.playNotification();
			if (!NoAlert) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(szWebPushMessage)
					   .setPositiveButton(getString(R.string.ok), null)
					   .show();
			}		
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	public void playNotification() {
		try {
			ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
			ringtone.play();
		} catch (Exception e){
			e.printStackTrace();
		}
		
	}

	/**
	 * Enables location in the activity if one is registered, connects, then sends a keep-alive
	 * every SOCKET_KEEP_ALIVE ms, starting after one interval.
	 */
	public void enableLocationAndSocket() {
		if (mainActivity != null){
			mainActivity.enableMyLocation();
		}
		mySocketManager.connect();
		
		TimerTask keepAliveTimerTask = new TimerTask (){
	        @Override
	        public void run() {
	            String packet = myProtocolCodeDecod.CodeKeepAlive();
	            mySocketManager.send(packet);
		      }
	    };
		
		// Cancelling any earlier timer stops repeated calls from running several keep-alive timers
		// at once. A cancelled Timer cannot be rescheduled, so a new one is made below.
		if (keepAliveTimer != null){
			keepAliveTimer.cancel();
			keepAliveTimer = null;
		}
		
		
		keepAliveTimer = new Timer();
		keepAliveTimer.schedule(keepAliveTimerTask, SOCKET_KEEP_ALIVE, SOCKET_KEEP_ALIVE);
	}
	
	public void disableLocationAndSocket() {
		if (mainActivity != null){
			mainActivity.disableMyLocation();
			// Taxi markers are cleared only when there is no active service, so a service in
			// progress keeps its taxi shown.
			if (mainActivity.activeService == null) {
				mainActivity.cleanTaxisOverlay();
			}
		}
		
		if (keepAliveTimer != null){
			keepAliveTimer.cancel();
			keepAliveTimer = null;
		}
		
		mySocketManager.disconnect();
	}
	
	public void prepareSocket(){
		myProtocolCodeDecod = new MyProtocolCodeDecod();
		
		mySocketManager = new MySocketManager(AppConfig.getSocketServerIp(), SOCKET_SERVER_PORT);
		mySocketManager.registerPacketReceiver(this);
	}
	
	/**
	 * Announces the last position each time the connection opens. Taxi mode sends it under id "1",
	 * and modes other than taxi or passenger use GENERIC_USER_ID. A logged-in passenger sends
	 * their own id with real coordinates. While the activity has an active service, latitude and
	 * longitude are sent empty instead, so the server gets the id without a position.
	 */
	@Override
	public void onConnect(){
		String packet;
		
		if (mySocketManager != null){
			if (myLocation != null){
				// 2: modo taxi, 1: modo pasajero
				if (DataModel.getInstance().getApplicationMode() == DataModel.TAXI_LOGGED){
					packet = myProtocolCodeDecod.CodeTaxiPos("1", String.valueOf(myLocation.getLatitudeE6()), String.valueOf(myLocation.getLongitudeE6()));
				}
				else if (DataModel.getInstance().getApplicationMode() == DataModel.PASSENGER_LOGGED){
					if (mainActivity == null || mainActivity.activeService == null){
						packet = myProtocolCodeDecod.CodeUserPos(DataModel.getInstance().getPassenger(this).getId(), String.valueOf(myLocation.getLatitudeE6()), String.valueOf(myLocation.getLongitudeE6()));
					}
					else{
						packet = myProtocolCodeDecod.CodeUserPos(DataModel.getInstance().getPassenger(this).getId(), "", "");
					}
				}
				else{
					packet = myProtocolCodeDecod.CodeUserPos(MyProtocolCodeDecod.GENERIC_USER_ID, String.valueOf(myLocation.getLatitudeE6()), String.valueOf(myLocation.getLongitudeE6()));
				}
				mySocketManager.send(packet);
			}
		}
	}
	
	/**
	 * Stores the position even when there is no socket manager, so a later onConnect can still
	 * announce it.
	 */
	public void sendGenericPos(int latitude, int longitude){
		myLocation = new GeoPoint(latitude, longitude);
		
		if (mySocketManager != null){
			String packet = myProtocolCodeDecod.CodeUserPos(MyProtocolCodeDecod.GENERIC_USER_ID, String.valueOf(myLocation.getLatitudeE6()), String.valueOf(myLocation.getLongitudeE6()));
			mySocketManager.send(packet);
		}
	}
	
	public void sendUserPos(int latitude, int longitude){
		myLocation = new GeoPoint(latitude, longitude);
		
		if (mySocketManager != null){
			String packet = myProtocolCodeDecod.CodeUserPos(DataModel.getInstance().getPassenger(this).getId(), String.valueOf(myLocation.getLatitudeE6()), String.valueOf(myLocation.getLongitudeE6()));
			mySocketManager.send(packet);
		}
	}
	
	/**
	 * Uses the fixed id "1", the same one onConnect sends in taxi mode.
	 */
	public void sendTaxiPos(int latitude, int longitude){
		myLocation = new GeoPoint(latitude, longitude);
		
		if (mySocketManager != null){
			String packet = myProtocolCodeDecod.CodeTaxiPos("1", String.valueOf(myLocation.getLatitudeE6()), String.valueOf(myLocation.getLongitudeE6()));
			mySocketManager.send(packet);
		}
	}

	/**
	 * Routes packets by type. The packet is dropped when a Taxi fails to decode, when no activity
	 * is registered, or when the type is anything else, such as UserPos, unknown or unparseable
	 * JSON.
	 */
	@Override
	public void onReceivePacket(String packet) {
		switch (myProtocolCodeDecod.typeOf(packet)) {
		case MyProtocolCodeDecod.TAXI_POS:
			Taxi taxiReceived = myProtocolCodeDecod.DecoTaxiPos(packet);
			if(taxiReceived != null && mainActivity != null)
				mainActivity.onReceiveTaxiPos(taxiReceived);
			break;
		case MyProtocolCodeDecod.TAXI_POS_IN_SERVICE:
			Taxi taxiInServiceReceived = myProtocolCodeDecod.DecoTaxiPosInService(packet);
			if(taxiInServiceReceived != null && mainActivity != null)
				mainActivity.onReceiveTaxiPosInService(taxiInServiceReceived);
			break;
		default:
			break;  
		}
	
	}

	private void initializeGa(){
		mGa = GoogleAnalytics.getInstance(this);
        mTracker = mGa.getTracker(GA_PROPERTY_ID);

        // Set dispatch period.
        GAServiceManager.getInstance().setLocalDispatchPeriod(GA_DISPATCH_PERIOD);

        // Set dryRun flag.
        mGa.setDryRun(GA_IS_DRY_RUN);
        
    	// Set Logger verbosity.
        mGa.getLogger().setLogLevel(GA_LOG_VERBOSITY);

        // Set the opt out flag when user updates a passenger preference.
        SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        userPrefs.registerOnSharedPreferenceChangeListener(trackingListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    // Only the tracking preference changes the opt-out flag. A missing value reads
                    // as false, which leaves tracking on.
                    if (key.equals(TRACKING_PREF_KEY)) {
                        GoogleAnalytics.getInstance(JoinUpApplication.this.getApplicationContext()).setAppOptOut(
                            sharedPreferences.getBoolean(key, false));
                    }
                }
            });
		
	}
	
	public static Tracker getGaTracker() {
        return mTracker;
    }

    public static GoogleAnalytics getGaInstance() {
        return mGa;
    }

}
