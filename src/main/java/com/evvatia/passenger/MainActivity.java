/*
 * Runs the passenger map screen. It shows the user's position, the taxis reported over the socket,
 * the user's services and the street under the map centre, and it opens the request, street,
 * profile, services and rating screens. Network replies reach httpHandler, with msg.arg1 naming
 * the call and msg.arg2 its outcome, and taxi positions pass through socketHandler, so both kinds
 * of UI change run on the thread that created the activity. A login reply refills DataModel's
 * services, and refreshAppState then chooses one screen state: an ongoing or pick-up service, a
 * pending vote, a pending immediate request, or the services overlay. Shared fields such as
 * activeService, taxisHashMap and currentLocation link these paths, and two Timers poll the ETA
 * and the pending assignment.
 */
package com.evvatia.passenger;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.evvatia.passenger.model.City;
import com.evvatia.passenger.model.DataModel;
import com.evvatia.passenger.model.Destination;
import com.evvatia.passenger.model.Passenger;
import com.evvatia.passenger.model.Service;
import com.evvatia.passenger.model.Taxi;
import com.evvatia.passenger.util.Preferencias;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the overlay listener so that taps on servicesOverlay items reach onItemTapEvent,
 * which is registered in addServicesOverlayToMap.
 */
public class MainActivity extends MapActivity implements MyItemizedOverlay.OnMyItemizedOverlayListener{
		
	//Constants	
	private static final int REMOVE_SAVED_LAYOUT_FADE_OUT_ANIMATION = 2000;
	/**
	 * Milliseconds the CO2 banner stays fully visible before setRemoveSaveLayout starts its fade,
	 * which lasts REMOVE_SAVED_LAYOUT_FADE_OUT_ANIMATION milliseconds.
	 */
	private static final int REMOVE_SAVED_LAYOUT_DELAY = 5000;
	/**
	 * Request codes for startActivityForResult and createPendingResult. onActivityResult branches
	 * on them, so each one must stay distinct from the rest.
	 */
	private static final int REGISTER = 0;
	private static final int EDIT = 1;
	private static final int LOCATION = 10000;
	private static final int STREET_CHANGE = 2;
	private static final int MY_SERVICES = 3;
	private static final int SHARED = 5;
	private static final int STANDARD = 4;
	private static final int PUSH_EVENT = 999;
	private static final int PUNTUATION = 6;
	/**
	 * Poll periods in milliseconds: the ETA is fetched every 30 s while a taxi is on its way, and
	 * pending assignment is checked every 15 s.
	 */
	private static final int REFRESH_ETA_DELAY = 30000;
	private static final int REFRESH_IS_SERVICE_PENDING = 15000;
	/**
	 * Thresholds used by the location filter. Times are in milliseconds, and the distance and
	 * accuracy values are in metres, the unit Location.getAccuracy reports.
	 */
	private static final int GPS_TIME_DELTA = 30000;
	private static final int GPS_MIN_DISTANCE = 300;
	private static final int GPS_ACCURACY_DELTA = 200;
	
	//***App***
	private JoinUpApplication application;
	
	//***Overlays***
	private MapController mapController;
	/**
	 * Both overlays are added to mapView lazily, the first time a taxi position or a service has
	 * to be drawn.
	 */
	private MapView mapView;
	private MyLocationOverlay myLocationOverlay;
	/**
	 * Holds taxi markers. Each Taxi keeps the index of its item here so that later positions
	 * replace that item instead of adding a new one.
	 */
	private MyItemizedOverlay taxisOverlay;
	/**
	 * Holds service pick-up markers. Its items are rebuilt on each refreshAppState or service
	 * change.
	 */
	private MyItemizedOverlay servicesOverlay;
	
	//***Current Position***
	private Location currentLocation;
	/**
	 * Map centre from the last showStreetInfo call. The standard and shared requests send its E6
	 * coordinates as the pick-up point.
	 */
	private GeoPoint currentCenter;
	/**
	 * Text of the last street lookup, or the unknown-address string when the lookup fails. It is
	 * passed as the pick-up address.
	 */
	private String currentStreet;
	
	//***Taxis Map***
	private HashMap<String, Taxi> taxisHashMap;
	
	//***Push***	
	private Boolean firstLogin = true;
	
	//***Current Operation***
	private Boolean openMyServices = false;
	/**
	 * True while the shared button waits for destinations to download. The
	 * GET_DESTINATIONS_WITH_CITY reply then opens the shared screen and resets it.
	 */
	private Boolean openShared = false;
	/**
	 * Service in ONGOING or PICKUP state that is currently shown. Null means the map is in
	 * browsing mode. The location callback, the ETA timer thread and both handlers read it.
	 */
	public Service activeService;
	/**
	 * Immediate service waiting for a taxi. The pending poll reads it, and refreshAppState clears
	 * it and cancels the poll's timer.
	 */
	private Service inProcessService;
    private Timer inProcessServiceTimer;
    
	//***Dialogs***
	private View cancelDialogLayout;
	/**
	 * One ProgressDialog, created on first use and reused for every message. Any dismiss hides
	 * whatever message it is showing.
	 */
	private ProgressDialog pd;
	
	//***Saved Easetrip***
	private String overallCO2;
	/**
	 * Each call to setRemoveSaveLayout replaces this with a new Handler.
	 */
	private Handler removeSavedLayoutHandler;
	/**
	 * Handler created on this thread and handed to each GetImageThread that loads a taxi photo.
	 */
	private Handler imageHandler;
	
	//***Resume***
	private boolean openingActivity = false;
	
	//***ETA***
	private int secondsETA = -1;
	/**
	 * Set when a new ongoing service is shown. The first taxi position drawn after that starts ETA
	 * polling, frames the map, and clears the flag.
	 */
	private Boolean firstTimePaintMyTaxi = false;
	/**
	 * Replaced on each enableRefreshETA call and cancelled by disableRefreshETA and onDestroy.
	 */
	private Timer refreshETATimer;
	
	//***Vote***
	private Boolean showingVote = false;
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
    }
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        //Redraw the map if it already exists
        if(mapView != null)
        	mapView.invalidate();
        
        //***App***
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // requestWindowFeature must run before setContentView, and the custom title layout can
        // only be set after it. Every helper below looks up views in this layout, so they must all
        // follow.
        setContentView(R.layout.main);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title_bar);
        // The calls that report position and switch the socket on or off go through this
        // application object.
        application = (JoinUpApplication) getApplication();
        application.setMainActivity(this);
        
        //***Analytics***
        JoinUpApplication.getGaTracker().set(Fields.SCREEN_NAME, "/android/Mapa");
        
        //***Data Model***
        DataModel.initialize();
        
        //***Locale***
        setLocale();
        
        //***Map Controls***
        setMapControls();
        
        //***Location***
        addMyLocation();
        
        //***Moving***
        addMoveOverlayToMap();
        
        //***Events***
        eventsDefinition();
        
        //***Show Street***
        showStreetInfo();
        
        //***Saved CO2***
        getOverallCO2();
        
        //***GPS***     
        if(!enableLBSandGPSIfNeeded()){
        	//***Login***
        	processLoginIfNeeded();
        }
    }
    
    /**
     * Sends an app-view hit for the screen name that onCreate set on the tracker.
     */
    @Override
	public void onStart()
	{
		super.onStart();
		JoinUpApplication.getGaTracker().send(MapBuilder.createAppView().build());
	}

	/**
	 * Only an intent whose "who" extra is "C2DMBaseReceiver" re-enables location and the socket.
	 * Any other intent is ignored, and the activity's stored intent is not replaced.
	 */
	public void onNewIntent(Intent intent) {
		String who = intent.getStringExtra("who");
		if(who != null && who.compareTo("C2DMBaseReceiver") == 0){
			application.enableLocationAndSocket();
		}
	} 

    /**
     * MapActivity requires this method. No route is drawn on this map.
     */
    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Does nothing when no passenger is stored or the stored id is empty, so the app stays in
     * unlogged mode. A validated passenger, or one whose validation the server never answered, is
     * logged in. An unvalidated passenger either gets the register screen, when PENDING_ACTIVATE
     * is set, or a dialog whose button closes the activity.
     */
    private void processLoginIfNeeded(){
    	Passenger passenger = DataModel.getInstance().getPassenger(this);
    	if(passenger!= null && !"".equals(passenger.getId())){
    		if(passenger.getConsultValidated()){//Server responded
    			if(passenger.getValidated()){//Validated
    				//***Login***
    	        	processLogin();
    	        }
    			else{//Not Validated
    				if(Preferencias.leerPrefBoolean(Preferencias.PENDING_ACTIVATE, this)){
    					//open confirm e-mail
						Intent i = new Intent(this, ProfilePassengerRegisterActivity.class);
				        startActivity(i);
					}else{
						//Show error
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
				    	builder.setMessage(getString(R.string.main_user_not_validated))
				    	.setPositiveButton(getString(R.string.ok), dialogLoginErrorClickListener)
				    	.show();
					}
    			}
    		}
    		else{//Server not responded
    			processLogin();
    		}
    	}  		
    }
    
    /**
     * The progress dialog appears only for the first login. Later logins are silent refreshes. The
     * reply is handled in httpHandler's PASSENGER_LOGIN case, whose branch depends on firstLogin.
     */
    private void processLogin(){
    	if(firstLogin){
    		showProcessDialog("", getString(R.string.main_logining));
    	}
		HttpManager httpManager = HttpManager.getInstance();
		httpManager.passengerLogin(DataModel.getInstance().getPassenger(this).getId(), DataModel.getInstance().getLocale(), httpHandler);
    }
    
    /**
     * Maps the device language to one of four codes, and anything else falls back to English. For
     * example, "fr" gives "en" and "ES" gives "es", because the comparison ignores case.
     */
    private void setLocale(){
    	Locale locale = Locale.getDefault();
    	if(locale.getLanguage().equalsIgnoreCase("ca"))
    		DataModel.getInstance().setLocale("ca");
    	else if(locale.getLanguage().equalsIgnoreCase("es"))
        	DataModel.getInstance().setLocale("es");
    	else if(locale.getLanguage().equalsIgnoreCase("eu"))
        	DataModel.getInstance().setLocale("eu");
    	else
			DataModel.getInstance().setLocale("en");
    }
    
    /**
     * Called only after the first successful login reply.
     */
    private void registerPush(){
		//***Register C2DM***
		C2DMessaging.register(this);
	}
    
    /**
     * Stores a PendingIntent in the receiver's static field. Firing it delivers a result to this
     * activity's onActivityResult with request code PUSH_EVENT. FLAG_UPDATE_CURRENT makes a new
     * call replace the extras of an existing one.
     */
    private void setPushListener(){
    	Intent notificationIntent = new Intent(this, MainActivity.class);
		C2DMBaseReceiver.pi = createPendingResult(PUSH_EVENT, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    /**
     * Clearing the static field means a push arriving while the activity is paused produces no
     * result here.
     */
    private void removePushListener(){
    	C2DMBaseReceiver.pi = null;
    }
    
    /**
     * After REMOVE_SAVED_LAYOUT_DELAY ms the CO2 banner fades out over
     * REMOVE_SAVED_LAYOUT_FADE_OUT_ANIMATION ms and stays hidden. Each call builds a new Handler
     * and Runnable.
     */
    private void setRemoveSaveLayout(){
    	Runnable removeSavedLayoutTask = new Runnable() {
			@Override
			public void run() {
				Animation animation = new AlphaAnimation(1, 0);
		        animation.setDuration(REMOVE_SAVED_LAYOUT_FADE_OUT_ANIMATION);
		        RelativeLayout tempRelativeLayout = (RelativeLayout) findViewById(R.id.SavedRelativeLayout);
		        tempRelativeLayout.startAnimation(animation);
		        // Visibility is set right after the animation starts. A parent view still draws a
		        // child that has a running animation, so the fade plays before the banner
		        // disappears.
		        tempRelativeLayout.setVisibility(View.INVISIBLE);
			}
		};
		removeSavedLayoutHandler = new Handler();
		removeSavedLayoutHandler.removeCallbacks(removeSavedLayoutTask);
		removeSavedLayoutHandler.postDelayed(removeSavedLayoutTask, REMOVE_SAVED_LAYOUT_DELAY);
    }
    
    private void setMapControls(){
        mapView = (MapView) findViewById(R.id.mapview);
    	mapView.setBuiltInZoomControls(false);
    }
    
    /**
     * Returns true when GPS or network location is off and the question dialog is shown. onCreate
     * then skips the login, and gpsDialogClickListener or the LOCATION result starts it later.
     * Both providers must be enabled for the login to start at once.
     */
    private boolean enableLBSandGPSIfNeeded(){
    	boolean GPSenabled, LBSenabled;  
        LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);  
        GPSenabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
        LBSenabled = service.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
       
        if (!GPSenabled || !LBSenabled) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setMessage(getString(R.string.main_enable_location_question))
	    	.setPositiveButton(getString(R.string.yes), gpsDialogClickListener)
	    	.setNegativeButton(getString(R.string.no), gpsDialogClickListener)
	    	.show();
	    	
	    	return true;
        }
        return false;
        
        
    }
    
    private void addMyLocation(){
    	mapController = mapView.getController();
        myLocationOverlay = new MyLocationOverlay(this, mapView){
        	@Override
            public void onLocationChanged(Location location){
        		// currentLocation stays null until the first-fix runnable sets it, so fixes that
        		// arrive before then only reach the superclass.
        		try{
	        		//Solo se actualiza si no hay un servicio en curso
	        		if(activeService == null){
	        			
		        		//Manda posicion si hay movimiento (pero lo localiza)
		        		if(currentLocation != null && isBetterLocation(location, currentLocation)){
		        			//Si la posicion es mas de 300m diferente de la actual la actualiza
		        			Double distance = calcDist(location.getLatitude(), location.getLongitude(), currentLocation.getLatitude(), currentLocation.getLongitude());
		        			// Distances are measured against the last stored fix, not the previous
		        			// fix. Example: moves of 200 m and then 150 m leave currentLocation
		        			// unchanged after the first and replace it after the second, because
		        			// the total is 350 m, which is over 300. Only then are the taxis
		        			// cleared and the position reported.
		        			if(distance > GPS_MIN_DISTANCE){
		        				//Guarda la nueva posicion
		        				currentLocation = location;
		        				// Degrees become integer microdegrees. For example, 41.387 becomes
		        				// 41387000, and the int cast truncates toward zero.
		        				GeoPoint actualLocation = new GeoPoint((int) ( currentLocation.getLatitude()* 1E6),
			        							(int) (currentLocation.getLongitude() * 1E6));
		        				//Borrar todos los taxis
		        				cleanTaxisOverlay();
		        				//Manda posicion
		        				if(DataModel.getInstance().getApplicationMode() == DataModel.PASSENGER_LOGGED)
		        					application.sendUserPos(	actualLocation.getLatitudeE6(),
		        								actualLocation.getLongitudeE6());
		        				else if(DataModel.getInstance().getApplicationMode() == DataModel.UNLOGGED)
		        					application.sendGenericPos(	actualLocation.getLatitudeE6(),
		        								actualLocation.getLongitudeE6());
		        			}
		        		}
	        		}
	        		else{//Hay servicio en curso: solo se guarda la posicion
	        			// During a service, better fixes replace the stored one without any
	        			// distance check, and no position is sent.
	        			if(currentLocation != null && isBetterLocation(location, currentLocation)){
	        				currentLocation = location;
	        			}
	        		}
        		}catch(Exception ex){
        			// Errors are only logged, so super.onLocationChanged below still runs and
        			// keeps the blue dot moving.
        			ex.printStackTrace();
        		}
        		// Call parent onLocationChanged to update location
            	super.onLocationChanged(location);
 	        }      
        };
        // Runs once on the first fix. It zooms to level 17 and shows the street after the
        // animation ends, then seeds currentLocation and reports it according to the application
        // mode.
        myLocationOverlay.runOnFirstFix(new Runnable() {
        	public void run() {
        		mapController.setZoom(17); 
        		mapController.animateTo(myLocationOverlay.getMyLocation(),new Runnable() {
					public void run() {
						showStreetInfo();
					}
        		});
        		//Manda posicion
        		currentLocation = myLocationOverlay.getLastFix();
        		GeoPoint actualLocation = new GeoPoint((int) ( currentLocation.getLatitude()* 1E6),
    								     (int) (currentLocation.getLongitude() * 1E6));
        		// PASSENGER_LOGGED, set after a successful login, uses sendUserPos. UNLOGGED uses
        		// sendGenericPos, and any other mode sends nothing.
        		if(DataModel.getInstance().getApplicationMode() == DataModel.PASSENGER_LOGGED)
        			application.sendUserPos(actualLocation.getLatitudeE6(),
    								actualLocation.getLongitudeE6());
				else if(DataModel.getInstance().getApplicationMode() == DataModel.UNLOGGED)
					application.sendGenericPos(actualLocation.getLatitudeE6(),
							actualLocation.getLongitudeE6());
            }
        });
        mapView.getOverlays().add(myLocationOverlay);
    }
    
    /**
     * Hides the street panel while the map is dragged. showStreetInfo runs when the drag ends and
     * requests a new address only if the centre moved.
     */
    private void addMoveOverlayToMap(){
    	List<Overlay> mapOverlays = mapView.getOverlays();
    	
    	MoveOverlay.OnMapMoveListener mapListener = new MoveOverlay.OnMapMoveListener(){
	   		
	   		public void mapMovingStartedEvent(){
	   			hideStreetInfo();
	   		}
	   		
	   		public void mapMovingFinishedEvent(){
	   			showStreetInfo();
	   		}
	   	};
    			
    	MoveOverlay moveOverlay = new MoveOverlay(mapListener);	                      
		mapOverlays.add(moveOverlay);
    }
    
    /**
     * Called lazily by socketHandler the first time a taxi has to be drawn.
     */
    private void addTaxisOverlayToMap(){
    	List<Overlay> mapOverlays = mapView.getOverlays();
		Drawable drawable = this.getResources().getDrawable(R.drawable.ic_main_taximarker);
		taxisOverlay = new MyItemizedOverlay(drawable, this);	
		mapOverlays.add(taxisOverlay);
    }
    
    /**
     * Empties both the id map and the overlay. Later positions come back through onReceiveTaxiPos,
     * which adds them to the empty map.
     */
    public void cleanTaxisOverlay() {
    	
    	if(taxisHashMap != null)
			taxisHashMap.clear();
    	if(taxisOverlay != null){
    		taxisOverlay.clear();

        }
    	if(mapView != null)
    	{
    		mapView.invalidate();
    	}
    	
    }
    
    /**
     * Keeps only avoidTaxi, which must be non-null. Example: the map holds taxis 7 and 9 and
     * avoidTaxi has id 9, so the map ends with avoidTaxi under id 9 at taxi 9's last position,
     * drawn as the only item. If the id is absent or the map is null, nothing is kept and the taxi
     * is drawn at its next reported position.
     */
    public void cleanTaxisOverlay(Taxi avoidTaxi) {
    	Taxi overlapsTaxi = null;
    	if(taxisHashMap != null){
    		overlapsTaxi = taxisHashMap.get(avoidTaxi.getId());
			taxisHashMap.clear();
			if(overlapsTaxi != null){
				// The login reply sets no coordinates on a service's taxi. It takes the last
				// socket position and then replaces the old entry, so later positions update this
				// same object.
				avoidTaxi.setLatitude(overlapsTaxi.getLatitude());
				avoidTaxi.setLongitude(overlapsTaxi.getLongitude());
				taxisHashMap.put(avoidTaxi.getId(), avoidTaxi);
			}
    	}
    	if(taxisOverlay != null){
    		taxisOverlay.clear();
    		if(overlapsTaxi != null){
	    		GeoPoint point = new GeoPoint(avoidTaxi.getLatitude(), avoidTaxi.getLongitude());
	        	OverlayItem overlayitem = new OverlayItem(point, "Taxi", avoidTaxi.getId());
	        	
	        	if(activeService != null){
	        		Drawable drawable = this.getResources().getDrawable(R.drawable.ic_main_taximarker_active);
					// Centres the marker horizontally and puts its bottom edge on the point. For
					// example, a 40x60 image gets bounds (-20,-60,20,0), so its tip marks the
					// coordinate.
					drawable.setBounds(0 - drawable.getIntrinsicWidth()/2, 0 - drawable.getIntrinsicHeight(), drawable.getIntrinsicWidth()/2, 0);
					overlayitem.setMarker(drawable);
	        	}
	        	// The index returned by addOverlay is stored so that socketHandler can replace
	        	// this item in place later.
	        	avoidTaxi.setOverlayItemIndex(taxisOverlay.addOverlay(overlayitem));
				avoidTaxi.setPaintedPos(true);
				
    		}
    	}
    	if(mapView != null){
    		mapView.invalidate();
    	}	
    }
    
    /**
     * Tap handling is enabled and routed to onItemTapEvent, which shows the item's title and
     * snippet.
     */
    private void addServicesOverlayToMap(){
    	List<Overlay> mapOverlays = mapView.getOverlays();
    	Drawable drawable = this.getResources().getDrawable(R.drawable.ic_main_servicemarker);
		servicesOverlay = new MyItemizedOverlay(drawable, this);	
		servicesOverlay.setOnMyItemizedOverlayListener(this);
		servicesOverlay.setOnTap(true);
		mapOverlays.add(servicesOverlay);
    }
    
    /**
     * Moves to the user's location and zooms to the span of all taxi markers. taxisOverlay must
     * already exist.
     */
    private void centerMaptoItems(){
    	  		
    	mapController.animateTo(myLocationOverlay.getMyLocation());
    	mapController.zoomToSpan(taxisOverlay.getLatSpanE6(), taxisOverlay.getLonSpanE6());
    }
    
    /**
     * Frames the taxi and the pick-up point. Example: taxi latitude 41380000 and pick-up 41390000
     * give a span of 10000 µ°, doubled to 20000, centred on 41385000. Callers in this file always
     * pass a non-null point.
     */
    private void centerTaxiAndPickUpAddress(GeoPoint pointTaxi){
    	// These start as sentinels: the minimums at MAX_VALUE and the maximums at MIN_VALUE, so
    	// the first point replaces both.
    	int minLat = Integer.MAX_VALUE,
    		maxLat = Integer.MIN_VALUE,
    		minLon = Integer.MAX_VALUE,
    		maxLon = Integer.MIN_VALUE;
    	
    	if(pointTaxi!= null){
    		int taxiLat = pointTaxi.getLatitudeE6();
    		int taxiLon = pointTaxi.getLongitudeE6();
    		maxLat = Math.max( taxiLat, maxLat );
    		minLat = Math.min( taxiLat, minLat );
    		maxLon = Math.max( taxiLon, maxLon );
    		minLon = Math.min( taxiLon, minLon );
    	}
    	if(activeService != null){
    		int pickUpLat = activeService.getPickUpLat();
    		int pickUpLon = activeService.getPickUpLon();
    		maxLat = Math.max( pickUpLat, maxLat );
    		minLat = Math.min( pickUpLat, minLat );
    		maxLon = Math.max( pickUpLon, maxLon );
    		minLon = Math.min( pickUpLon, minLon );
    	}
    	
    	
    	if(mapController != null){
    		// Doubling the span leaves a margin so that both markers sit inside the view rather
    		// than on its edges.
    		double factorExpand = 2.0;
    		mapController.zoomToSpan((int)(Math.abs(maxLat - minLat) * factorExpand), (int)(Math.abs(maxLon - minLon) * factorExpand));
        	mapController.animateTo(new GeoPoint( (maxLat + minLat) / 2, (maxLon + minLon) / 2 ));	
    	}
    }
    
    /**
     * Wires the fixed buttons. refreshListener is not attached here.
     */
    private void eventsDefinition(){
    	//standardButton
        ImageButton tempImageButton = ((ImageButton) findViewById(R.id.StandardButton));
        tempImageButton.setOnClickListener(standardListener);
        // The string resource holds a drawable name, so each locale can point to its own button
        // image. getIdentifier returns 0 when no drawable has that name.
        tempImageButton.setImageResource(getResources().getIdentifier(getString(R.string.ic_main_standard_request), "drawable", getPackageName()));
        
        //sharedButtom
        ImageButton tempImageButton1 = ((ImageButton) findViewById(R.id.SharedButton));
        tempImageButton1.setOnClickListener(sharedListener);
        tempImageButton1.setImageResource(getResources().getIdentifier(getString(R.string.ic_main_shared_request), "drawable", getPackageName()));
        
        //centerButton
        ((ImageButton) findViewById(R.id.CenterImageButton)).setOnClickListener(centerListener);
        
        //changeButton
        ((Button) findViewById(R.id.ChangeButton)).setOnClickListener(changeListener);
        
        //profileButton
        ((Button) findViewById(R.id.TitleBarProfileButton)).setOnClickListener(profileListener);
      
        //agendaButton
        ((Button) findViewById(R.id.TitleBarAgendaButton)).setOnClickListener(myservicesListener);
        
        //callButton
        ((Button) findViewById(R.id.CallButton)).setOnClickListener(callListener);
       
        //cancelButtom
        ((Button) findViewById(R.id.CancelButton)).setOnClickListener(cancelListener);
    }
    
	/**
	 * Needs a fix. Without currentLocation it only shows a toast and leaves the map where it is.
	 */
	private void centerMapAndShowStreetInfo(){
	    //Si hay posicion
		if(currentLocation != null){
			hideStreetInfo();
	        mapController.setZoom(17); 
	        mapController.animateTo(myLocationOverlay.getMyLocation(),new Runnable() {
				public void run() {
					showStreetInfo();
				}
	        });		
		}
		else{
			showAlert(getString(R.string.main_no_position));
		}
	}
	
	/**
	 * Merges the position into taxisHashMap by id. The first Taxi object seen for an id is kept,
	 * so its overlay index and painted flag survive updates. Drawing is posted to socketHandler. A
	 * null taxi gets a message that is never sent.
	 */
	public void onReceiveTaxiPos(Taxi taxiReceived){
		Message msg = socketHandler.obtainMessage();	
		if(taxiReceived != null){
			if(taxisHashMap == null)
				taxisHashMap =  new HashMap<String, Taxi>();
			Taxi taxi = taxisHashMap.get(taxiReceived.getId());	
			if(taxi == null){
				taxisHashMap.put(taxiReceived.getId(), taxiReceived);
				taxi = taxiReceived;
			}
			else
			{
				taxi.setLatitude(taxiReceived.getLatitude());
	     		taxi.setLongitude(taxiReceived.getLongitude());
			}
			// TAXI_POS is a general taxi position. socketHandler draws it only when no service is
			// active or when it is the service's taxi.
			msg.arg1 = MyProtocolCodeDecod.TAXI_POS;
			msg.obj = taxi;
			socketHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Same merge as onReceiveTaxiPos, but it tags the message so that socketHandler draws the taxi
	 * even while a service is active.
	 */
	public void onReceiveTaxiPosInService(Taxi taxiInServiceReceived){
		Message msg = socketHandler.obtainMessage();	
		if(taxiInServiceReceived != null){
			if(taxisHashMap == null)
				taxisHashMap =  new HashMap<String, Taxi>();
			Taxi taxi = taxisHashMap.get(taxiInServiceReceived.getId());	
			if(taxi == null){
				taxisHashMap.put(taxiInServiceReceived.getId(), taxiInServiceReceived);
				taxi = taxiInServiceReceived;
			}
			else
			{
				taxi.setLatitude(taxiInServiceReceived.getLatitude());
	     		taxi.setLongitude(taxiInServiceReceived.getLongitude());
			}
			// TAXI_POS_IN_SERVICE is the position of a taxi in a service. socketHandler draws it
			// whatever the active service and highlights only that service's taxi.
			msg.arg1 = MyProtocolCodeDecod.TAXI_POS_IN_SERVICE;
			msg.obj = taxi;
			socketHandler.sendMessage(msg);
		}
	}
	
	
    /**
     * Handles the results of the launched activities and of push notifications
     */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// data is null when a child screen closes without returning an intent. pushEvent then
		// stays false.
		boolean pushEvent = false;
		if (data!=null)
			pushEvent = data.getBooleanExtra("pushEvent", false);
      
    	// Both coordinate extras default to -1, so a result missing either one leaves the map in
    	// place.
    	if (requestCode == STREET_CHANGE) {
    		if (resultCode == RESULT_OK) {
    			int latitudeE6 = data.getIntExtra("lat", -1);
    			int longitudeE6 = data.getIntExtra("lon", -1);
    			if (latitudeE6!=-1 && longitudeE6 !=-1) {
    				hideStreetInfo();
    				GeoPoint newCenter = new GeoPoint(latitudeE6, longitudeE6);
    		        mapController.setZoom(17); 
    		        mapController.animateTo(newCenter,new Runnable() {
    					public void run() {
    						showStreetInfo();
    					}
    		        });
    	        }
    		}
    		if (pushEvent)
    			processLoginIfNeeded();
      } else if(requestCode == LOCATION){
    	  processLoginIfNeeded();
    	}
    	else if (requestCode == PUSH_EVENT) {
			String message = C2DMBaseReceiver.lastMessage;
			boolean noAlert = C2DMBaseReceiver.noAlertDialog;
			boolean noSound = C2DMBaseReceiver.noSound;
			application.showPushMessage(message, noAlert, noSound, this);
			processLoginIfNeeded();
		}
		else if (requestCode == MY_SERVICES){
			refreshAppState();
		}
		else if(requestCode == REGISTER){//Call to register
			if(firstLogin || pushEvent)
				processLoginIfNeeded();
		}
		else if(requestCode == EDIT){//Call to edit profile
			if(pushEvent)
				processLoginIfNeeded();
		}
		else if(requestCode == PUNTUATION){
			showingVote = false;
			if(pushEvent)
				processLoginIfNeeded();
		}else if(requestCode == STANDARD){
			if(firstLogin || pushEvent)
				processLoginIfNeeded();
		}else if(requestCode == SHARED){
			// The shared screen may have moved the user's focus, so the map is recentred on the
			// fix and the street is looked up again.
			centerMapAndShowStreetInfo();
			if(firstLogin || pushEvent)
				processLoginIfNeeded();	
		}
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {	
		// Back asks for confirmation. Yes finishes the activity and No dismisses the dialog, and
		// returning true stops the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setMessage(getString(R.string.main_exit))
	    	.setPositiveButton(getString(R.string.yes), dialogClickListener)
	    	.setNegativeButton(getString(R.string.no), dialogClickListener)
	    	.show();

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	//***Listen Push***
    	setPushListener();
    	
    	// When the receiver has set silentAdvised, this resume does nothing except reset the flag
    	// once.
    	if (!C2DMBaseReceiver.silentAdvised){
    		
    		//Login
    		if (!firstLogin)
    			processLoginIfNeeded();
    		
    		// When a child screen was opened from here, onPause left the socket running, so it is
    		// not enabled again. The flag is cleared afterwards for the next pause.
    		if (!openingActivity){
    			//***Socket***
    			application.enableLocationAndSocket();
        		//***Manejo de Cache***
        		refreshDestinationsIfNeeded();
    		}

    		openingActivity = false;
    	}
    	else
    		C2DMBaseReceiver.silentAdvised = false;
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	
    	// Location, the socket and the push listener stay active while a child screen opened from
    	// here covers this one.
    	if (!C2DMBaseReceiver.silentAdvised && !openingActivity){
    		//***Listening Push***
    		removePushListener();
    		//***Socket***
    		application.disableLocationAndSocket();
    	}
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// The polls would otherwise go on for a screen that is gone.
    	disableRefreshETA();
    	// The pending-assignment poll is stopped as well.
    	if(inProcessServiceTimer != null)
    		inProcessServiceTimer.cancel();
    }
    
    public void enableMyLocation(){
    	myLocationOverlay.enableMyLocation();
    }
    
    public void disableMyLocation(){
    	myLocationOverlay.disableMyLocation();
    }
	
    /**
     * The services button stays hidden until a login succeeds.
     */
    private void showPassengerControls(){
    	//Mostrar controles de pasajeros
    	Button myServicesButton = (Button) findViewById(R.id.TitleBarAgendaButton);
    	myServicesButton.setVisibility(View.VISIBLE);	
    }
    
    public void hideStreetInfo(){
    	//changeButton
    	Button tempButton = (Button) findViewById(R.id.ChangeButton);
    	tempButton.setVisibility(View.GONE);
    	
    	TextView textViewDirection = (TextView) findViewById(R.id.DirectionTextView);
    	textViewDirection.setVisibility(View.GONE);
    	
    	TextView textViewStreet = (TextView) findViewById(R.id.StreetTextView);
    	textViewStreet.setVisibility(View.GONE);
    	
    }
    
    /**
     * A new address lookup is sent only when the map centre changed. Repeated calls at the same
     * centre keep the current street text. currentCenter is updated either way, so requests use
     * the visible centre.
     */
    public void showStreetInfo(){        
    	//changeButton
    	Button tempButton = (Button) findViewById(R.id.ChangeButton);
    	tempButton.setVisibility(View.VISIBLE);
    	
    	TextView textViewDirection = (TextView) findViewById(R.id.DirectionTextView);
    	textViewDirection.setVisibility(View.VISIBLE);
    	
    	TextView textViewStreet = (TextView) findViewById(R.id.StreetTextView);  
    	textViewStreet.setVisibility(View.VISIBLE);
    	
    	//---Address---
    	//Modify current zone
    	GeoPoint centerGeoPoint = mapView.getMapCenter();
    	
    	//Si el centro es diferente al anterior
    	if (currentCenter == null || currentCenter.getLatitudeE6() != centerGeoPoint.getLatitudeE6() || currentCenter.getLongitudeE6() != centerGeoPoint.getLongitudeE6()){
    		//Mostrar 'Buscando...'
	    	textViewStreet.setText(getString(R.string.main_searching_address));
	    	//Busca la direccion
	    	HttpManager httpManager = HttpManager.getInstance();
			httpManager.searchStreet(centerGeoPoint, httpHandler);
    	}
    	currentCenter = mapView.getMapCenter();
    }
    
    /*********WebService********/
    
    private void getOverallCO2(){
    	// The reply reaches the GET_OVERALL_CO2 case, which shows the CO2 banner and schedules its
    	// fade.
    	HttpManager httpManager = HttpManager.getInstance();
		httpManager.getOverallCO2(DataModel.getInstance().getLocale(),httpHandler);
    }
    
    /**
     * The loading dialog appears only when the shared button is waiting. Background refreshes from
     * onResume stay silent.
     */
    private void getDestinations(){
    	if(openShared)
    		showProcessDialog("", getString(R.string.main_loading_destinations));
    	HttpManager httpManager = HttpManager.getInstance();
	   	httpManager.getDestinationsWithCity(httpHandler);
    }
    
    /**
     * Returns true when a download was started. The cache lasts one calendar day, since the year
     * and day of year are compared. A last update yesterday triggers a request, and one earlier
     * today returns false without a request.
     */
    private boolean refreshDestinationsIfNeeded(){
    	boolean refresh = true;
    	Calendar lastUpdate = DataModel.getInstance().getDestinationsWithCityLastUpdate();
    	Calendar nowDate = Calendar.getInstance();
        if (lastUpdate == null ){
        	getDestinations();
        }else{
        	if(lastUpdate.get(Calendar.YEAR)  == nowDate.get(Calendar.YEAR) &&
        	   lastUpdate.get(Calendar.DAY_OF_YEAR) == nowDate.get(Calendar.DAY_OF_YEAR))
        		refresh = false;
        	else
        		getDestinations();
        }
        
        return refresh;
    }
    
    /**
     * The task runs on the Timer's thread, first at once and then every 30 s. It skips a run when
     * no active service, fix or taxi entry exists. Otherwise it asks for the ETA from the taxi's
     * last position to the pick-up point, and the reply goes to GET_ETA.
     */
    private void enableRefreshETA(){
    	
    	TimerTask task = new TimerTask() {
	        @Override
	        public void run() {
	        	// Read once: the UI thread may clear activeService meanwhile.
	        	Service service = activeService;
	        	if(taxisHashMap == null || service == null || currentLocation == null)
	        	{
	        		return;
	        	}	
	        	
	        	else
	        	{
	        		Taxi taxi = taxisHashMap.get(service.getTaxi().getId());
	        		if(taxi == null)
	        			return;
	        	
	        		GeoPoint origin = new GeoPoint(taxi.getLatitude(), taxi.getLongitude());
	        		GeoPoint destination = new GeoPoint(service.getPickUpLat(), service.getPickUpLon());
	        		HttpManager httpManager = HttpManager.getInstance();
		        	httpManager.getETA(origin, destination, httpHandler);
	        	}
	        }
	    };
	      
	    // A later service's polling replaces the earlier one's.
	    disableRefreshETA();
	    // A cancelled java.util.Timer cannot take new tasks, so each start creates a new one.
	    refreshETATimer = new Timer();
	    refreshETATimer.schedule(task, 0, REFRESH_ETA_DELAY);
    }
    
    /**
     * Keeps the field. Cancelling an already cancelled Timer has no effect, so repeated calls are
     * harmless.
     */
    private void disableRefreshETA(){
    	if(refreshETATimer != null)
    		refreshETATimer.cancel();
    }
    
    private void refreshAppState(){
    	ArrayList<Service> services = DataModel.getInstance().getServices();
    		// Any pending-assignment poll ends here and its dialog closes. It is restarted below
    		// if an immediate service is still pending.
    		if(inProcessService != null){
    			if(inProcessServiceTimer != null)
    				inProcessServiceTimer.cancel();
    			dismissProcessDialog();
    			inProcessService = null;	
    		}
    		boolean found = false;
    		int i = 0;
    		Service service = null;
    		//Busco si hay un servicio e uestado ONGOING o PICKUP
    		while(!found && i< services.size())
    		{
    			// The first ONGOING or PICKUP service in list order wins, and any later ones are
    			// ignored.
    			service = services.get(i);
    			if(service.getState() == Service.SERVICE_STATE_ONGOING || service.getState() == Service.SERVICE_STATE_PICKUP)
    				found = true;
    			else
    				i++;
    		}
    		
    		if(found){//Mostrar el servicio en ONGOING o PICKUP
    			if(service.getState() == Service.SERVICE_STATE_ONGOING)
    				showServiceInProcess(service);
    			else if (service.getState() == Service.SERVICE_STATE_PICKUP){
    				showServiceInPickUp(service);
    			}
    		}
    		else{//Dejar mapa limpio
    			
    			// Leaving a service stops ETA polling, drops the taxi markers, reports the current
    			// position again according to the mode, and restores the request controls.
    			if(activeService != null){
    				activeService = null;
    				disableRefreshETA();
    				cleanTaxisOverlay();
    				if(currentLocation != null){
	    				GeoPoint actualLocation = new GeoPoint((int) ( currentLocation.getLatitude()* 1E6),
	 								     (int) (currentLocation.getLongitude() * 1E6));
	    				if(DataModel.getInstance().getApplicationMode() == DataModel.PASSENGER_LOGGED)
	    					application.sendUserPos(actualLocation.getLatitudeE6(),
	    							actualLocation.getLongitudeE6()); 
	    				else if(DataModel.getInstance().getApplicationMode() == DataModel.UNLOGGED)
	    					application.sendGenericPos(actualLocation.getLatitudeE6(),
	    							actualLocation.getLongitudeE6());
    				}
    				cleanServiceInProcessIfNeeded();
    			}
    			// Reset so that a later service starts ETA polling on its first drawn taxi.
    			firstTimePaintMyTaxi = false;
    			i=0;
    			found = false;
    			//Busco si algun servicio en estado FINISHED (para pedir valoracion)
    			while(!found && i< services.size()){
        			Service theService = services.get(i);
        			if(theService.getState() == Service.SERVICE_STATE_FINISHED){//Si hay alguno con ese estado
        				found = true;
        			}
        			else
        				i++;
        		}
    			// A FINISHED service takes priority over showing the map's services. The rating
    			// screen opens only once until its result clears showingVote.
    			if(found){
    				//Compruebo si estoy en Proceso de Vote
					if(!showingVote)
    					showServiceVote(i);
    			}
    			else{//Pintar overlay con servicios cercanos y mostrar controles
    				//Busco si algun servicio inmediato esta en estado pending
    				found = false;
        			i = 0;
        			while(!found && i< services.size()){
            			Service theService = services.get(i);
            			if(theService.getImmediate() && theService.getState() == Service.SERVICE_STATE_PENDING){
            				found = true;
            			}
            			else
            				i++;
            		}
    				if(found){
    					//Starts a timer that checks whether the service is still pending
    					showTaxiAssignmentProcess(i);
    				}else
    				{
    					// Taps are turned off while items are cleared and re-added, and turned on
    					// only after at least one item exists. A reused overlay with no services
    					// keeps taps off, while a newly created one has them on.
    					if(servicesOverlay == null)
    						addServicesOverlayToMap();
    					else
    					{
    						servicesOverlay.setOnTap(false);
    						servicesOverlay.clear();
    					}
    					
    					if(services.size() > 0){
	    		        	for(i = 0; i<services.size();i++)
	    		        	{
	    		        		Service serv = services.get(i);
	    	
	    		        		GeoPoint point = new GeoPoint(serv.getPickUpLat(), serv.getPickUpLon());
	    		        		OverlayItem overlayitem;
	    		        		
	    		        		// Pattern day/month/year with 24-hour hours and minutes. Immediate
	    		        		// individual services show the "now" text, scheduled ones show the
	    		        		// pick-up time, and shared ones always show the time with the
	    		        		// shared marker.
	    		        		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	    		        		if(serv.getType() == Service.SERVICE_TYPE_INDIVIDUAL){
	    		        			if(serv.getImmediate())
				    		        	overlayitem = new OverlayItem(point, getString(R.string.main_standard_service),
				    		        		getString(R.string.main_now) + "\n" +
				    		        		serv.getPickUpAddress());
	    		        			else
	    		        				overlayitem = new OverlayItem(point, getString(R.string.main_standard_service), 
	    		        						formatter.format(serv.getDateTimePickUp().getTime()) + "\n" +
	    				    		        	serv.getPickUpAddress());
	    		        		}else{
	    		        			overlayitem = new OverlayItem(point, getString(R.string.main_shared_service), 
    		        						formatter.format(serv.getDateTimePickUp().getTime()) + "\n" +
    				    		        	serv.getPickUpAddress());
	    		        			Drawable drawable = this.getResources().getDrawable(R.drawable.ic_main_servicemarker_shared);
	    		        			drawable.setBounds(0 - drawable.getIntrinsicWidth()/2, 0 - drawable.getIntrinsicHeight(), drawable.getIntrinsicWidth()/2, 0);
	    		        			overlayitem.setMarker(drawable);
	    		        		}
	    		        		servicesOverlay.addOverlay(overlayitem);
	    		        	}
	    		        		
	    		        	servicesOverlay.setOnTap(true);
    		        	}
    		        	mapView.invalidate();
    				}
    			}
    		}	
    }
    
    /**
     * Rebuilds the panel only when a different service id becomes active. Repeated refreshes of
     * the same service leave the UI, the markers and the ETA state alone. It sets
     * firstTimePaintMyTaxi so the next drawn position starts ETA polling.
     */
    private void showServiceInProcess(Service service){
		if(activeService == null || activeService.getId().compareTo(service.getId()) != 0)
		{
	    	activeService = service;
	    	firstTimePaintMyTaxi = true;
	    	// Drops every other taxi and keeps the service's taxi at its last known position.
	    	cleanTaxisOverlay(activeService.getTaxi());
			if(servicesOverlay == null)
				addServicesOverlayToMap();
			else{
				servicesOverlay.clear();
			}
			
	    	GeoPoint point = new GeoPoint(service.getPickUpLat(), service.getPickUpLon());
    		OverlayItem overlayitem;
    		
    		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    		if(service.getType() == Service.SERVICE_TYPE_INDIVIDUAL){
    			if(service.getImmediate())
	    		        	overlayitem = new OverlayItem(point, getString(R.string.main_standard_service),
	    		        		getString(R.string.main_now) + "\n" +
	    		        		service.getPickUpAddress());
    			else
    				overlayitem = new OverlayItem(point, getString(R.string.main_standard_service), 
		    						formatter.format(service.getDateTimePickUp().getTime()) + "\n" +
				    		        	service.getPickUpAddress());
    		}else{
    			overlayitem = new OverlayItem(point, getString(R.string.main_shared_service), 
						formatter.format(service.getDateTimePickUp().getTime()) + "\n" +
		    		        	service.getPickUpAddress());
    			Drawable drawable = this.getResources().getDrawable(R.drawable.ic_main_servicemarker_shared);
    			drawable.setBounds(0 - drawable.getIntrinsicWidth()/2, 0 - drawable.getIntrinsicHeight(), drawable.getIntrinsicWidth()/2, 0);
    			overlayitem.setMarker(drawable);
    		}
    		servicesOverlay.addOverlay(overlayitem);
    		
    		mapView.invalidate();
    		
    		Taxi taxi = service.getTaxi();
    		if (taxi != null) {
    			
    			TextView tempTextView = (TextView) findViewById(R.id.TaxiNameTextView);
    			tempTextView.setText(taxi.getName());
    			
    			TextView tempTextView1 = (TextView) findViewById(R.id.TaxiSloganTextView);
    			tempTextView1.setText(taxi.getSentence());
    			
    			TextView tempTextView2 = (TextView) findViewById(R.id.TaxiPuntuationTextView);
    			String stars = "";
    			// Fills five stars, one filled for each point of score. Example: the login reply's
    			// Score 0.55 becomes ceil(2.75) = 3 and gives ★★★☆☆.
    			for(int i = 0; i < 5; i++){
    				if(taxi.getScore() > i){
    					stars += '\u2605';
    				}
    				else{
    					stars += '\u2606';
    				}
    			}
				tempTextView2.setText(stars);
    			
    			ImageView taxiImageView = (ImageView) findViewById(R.id.TaxiImageView);
    			taxiImageView.setImageResource(R.drawable.no_foto);
    			// The placeholder shows first. The photo loads on a separate thread that is given
    			// imageHandler, so it is not fetched on this thread.
    			if(!taxi.getURLTaxiPhoto().equals("")){
    				if(imageHandler == null)
    					imageHandler = new Handler();
    				GetImageThread gitThread = new GetImageThread(taxiImageView, taxi.getURLTaxiPhoto(), imageHandler);
    				gitThread.start();
    			}
    			
    			TextView etaTextView = (TextView) findViewById(R.id.ETATextView);
    			etaTextView.setText(getString(R.string.main_comming));
    			etaTextView.setVisibility(View.VISIBLE);
    			
    			// Hides the location and request controls and shows the taxi panel with its call
    			// and cancel buttons. cleanServiceInProcessIfNeeded undoes these changes.
    			findViewById(R.id.GPSLinearLayout).setVisibility(View.INVISIBLE);
    			findViewById(R.id.DotImageView).setVisibility(View.INVISIBLE);
    			findViewById(R.id.StandardButton).setVisibility(View.INVISIBLE);
    			findViewById(R.id.SharedButton).setVisibility(View.INVISIBLE);
    			findViewById(R.id.ServiceRelativeLayout).setVisibility(View.VISIBLE);
    			findViewById(R.id.CallOrCancelLinearLayout).setVisibility(View.VISIBLE);
    		}
		}
    }
    
    /**
     * Also rebuilds when the same service changes state, for example from ONGOING to PICKUP. It
     * always shows the pick-up time and stops ETA polling, because the taxi has arrived.
     */
    private void showServiceInPickUp(Service service){
		if(activeService == null || activeService.getId().compareTo(service.getId()) != 0 ||
			activeService.getState() != service.getState()){
	    	activeService = service;
	    	cleanTaxisOverlay(activeService.getTaxi());
			if(servicesOverlay == null)
				addServicesOverlayToMap();
			else{
				servicesOverlay.clear();
			}
			
	    	GeoPoint point = new GeoPoint(service.getPickUpLat(), service.getPickUpLon());
    		OverlayItem overlayitem;
    		
    		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    		if(service.getType() == Service.SERVICE_TYPE_INDIVIDUAL){
    			overlayitem = new OverlayItem(point, getString(R.string.main_standard_service), 
		    							formatter.format(service.getDateTimePickUp().getTime()) + "\n" +
				    		        	service.getPickUpAddress());
    		}else{
    			overlayitem = new OverlayItem(point, getString(R.string.main_shared_service), 
						formatter.format(service.getDateTimePickUp().getTime()) + "\n" +
		    		        	service.getPickUpAddress());
    			Drawable drawable = this.getResources().getDrawable(R.drawable.ic_main_servicemarker_shared);
    			drawable.setBounds(0 - drawable.getIntrinsicWidth()/2, 0 - drawable.getIntrinsicHeight(), drawable.getIntrinsicWidth()/2, 0);
    			overlayitem.setMarker(drawable);
    		}
    		servicesOverlay.addOverlay(overlayitem);
    		
    		mapView.invalidate();
    		
    		Taxi taxi = service.getTaxi();
    		if (taxi != null) {
    			
    			TextView tempTextView = (TextView) findViewById(R.id.TaxiNameTextView);
    			tempTextView.setText(taxi.getName());
    			
    			TextView tempTextView1 = (TextView) findViewById(R.id.TaxiSloganTextView);
    			tempTextView1.setText(taxi.getSentence());
    			
    			TextView tempTextView2 = (TextView) findViewById(R.id.TaxiPuntuationTextView);
    			String stars = "";
    			for(int i = 0; i < 5; i++){
    				if(taxi.getScore() > i){
    					stars += '\u2605';
    				}
    				else{
    					stars += '\u2606';
    				}
    			}
				tempTextView2.setText(stars);
    			
    			ImageView taxiImageView = (ImageView) findViewById(R.id.TaxiImageView);
    			taxiImageView.setImageResource(R.drawable.no_foto);
    			if(!taxi.getURLTaxiPhoto().equals("")){
    				if(imageHandler == null)
    					imageHandler = new Handler();
    				GetImageThread gitThread = new GetImageThread(taxiImageView, taxi.getURLTaxiPhoto(), imageHandler);
    				gitThread.start();
    			}
    			
    			//Desactivar actualizar el estado de la ETA
    			disableRefreshETA();
    			
    			TextView etaTextView = (TextView) findViewById(R.id.ETATextView);
    			etaTextView.setText(getString(R.string.main_on_pick_up));
    			etaTextView.setVisibility(View.VISIBLE);
    			
    			findViewById(R.id.GPSLinearLayout).setVisibility(View.INVISIBLE);
    			findViewById(R.id.DotImageView).setVisibility(View.INVISIBLE);
    			findViewById(R.id.StandardButton).setVisibility(View.INVISIBLE);
    			findViewById(R.id.SharedButton).setVisibility(View.INVISIBLE);
    			findViewById(R.id.ServiceRelativeLayout).setVisibility(View.VISIBLE);
    			findViewById(R.id.CallOrCancelLinearLayout).setVisibility(View.VISIBLE);
    		}
		}
    }
    
    private void cleanServiceInProcessIfNeeded(){
    	
    	// Restores the browsing controls, hides the taxi panel and the ETA text, then refreshes
    	// the street for the current centre.
    	View tempView = findViewById(R.id.GPSLinearLayout);
    	tempView.setVisibility(View.VISIBLE);
    	findViewById(R.id.DotImageView).setVisibility(View.VISIBLE);
		findViewById(R.id.StandardButton).setVisibility(View.VISIBLE);
		findViewById(R.id.SharedButton).setVisibility(View.VISIBLE);
		findViewById(R.id.ServiceRelativeLayout).setVisibility(View.INVISIBLE);
		TextView tempTextView = (TextView) findViewById(R.id.ETATextView);
    	tempTextView.setVisibility(View.GONE);
		findViewById(R.id.CallOrCancelLinearLayout).setVisibility(View.INVISIBLE);
		
		showStreetInfo();
    }
    
    /**
     * The index refers to DataModel's service list. openingActivity keeps the socket running while
     * the rating screen is on top, and showingVote blocks a second launch.
     */
    private void showServiceVote(int indexService){
    	try {
			
			Intent newIntent = new Intent(this, PuntuationActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("service_index", indexService);
			newIntent.putExtras(bundle);
			startActivityForResult(newIntent, PUNTUATION);

			showingVote = true;
			openingActivity = true;
	    	
	    }
	    catch (Exception ex) {
	    	 ex.printStackTrace();
	    }
    }
    
    private void showTaxiAssignmentProcess(int indexService){
    	
    	// The task runs on the Timer's thread, first at once and then every 15 s. Once a reply
    	// says the service is no longer pending, processLogin refetches services and
    	// refreshAppState cancels this timer.
    	try {
			TimerTask task = new TimerTask() {
		        @Override
		        public void run() {
		        	if(inProcessService != null){
			        	HttpManager httpManager = HttpManager.getInstance();
			        	httpManager.getIsServicePending(inProcessService.getId(),httpHandler);
		        	}
		        }
		    };
		    
		    // The dialog cannot be cancelled, so it stays until refreshAppState dismisses it.
		    showProcessDialog("", getString(R.string.main_searching_taxi));
			
			// indexService is an index into DataModel's service list as it stood when
			// refreshAppState found it.
			inProcessService = DataModel.getInstance().getServices().get(indexService);
			inProcessServiceTimer = new Timer();
			inProcessServiceTimer.schedule(task, 0, REFRESH_IS_SERVICE_PENDING);
	    }
	    catch (Exception ex) {
	    	 ex.printStackTrace();
	    }
    }
    
    /*********Parse*********/
    
    private boolean parseSearchStreetResult(InputStream is){
    	// Returns true only when status is "OK". It then stores the formatted_address of the first
    	// result. A missing key, an empty results array or unreadable text ends in the catch and
    	// returns false.
    	boolean result = false;
    	JSONObject json;
		try {
			String response = StreamToString(is);
			json = new JSONObject(response);
			String status;
			status = json.getString("status");
			if(status.compareTo("OK") == 0){
				currentStreet = json.getJSONArray("results").getJSONObject(0).getString("formatted_address");
				result = true;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
    			
		return result;
    }
    
    private boolean parseGetETAResult(InputStream is){
    	// Stores routes[0].legs[0].duration.value in secondsETA, which formatSecondsToMinutes
    	// turns into minutes. It returns false on any other status or error.
    	boolean result = false;
    	JSONObject json;
		try {
			String response = StreamToString(is);
			json = new JSONObject(response);
			String status;
			status = json.getString("status");
			if(status.compareTo("OK") == 0){
				secondsETA = json.getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0).getJSONObject("duration").getInt("value");
				result = true;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
    			
		return result;
    }
    
    private boolean parseGetOverallCO2Result(InputStream is){
    	// The OverallCO2 value is stored as the text it arrives as. Result false or any error
    	// leaves the banner hidden.
    	boolean result = false;
    	JSONObject json;
		try {
			String response = StreamToString(is);
			json = new JSONObject(response);
			if(json.getBoolean("Result")){
				overallCO2 = json.getString("OverallCO2");
				result = true;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
		return result;
    }
    
    private boolean parseGetDestinationsWithCityResult(InputStream is){
    	// Returns true whenever Result is true. Old cities are removed only when a Cities array is
    	// present. An error part-way through leaves the cities added so far and returns false, so
    	// the cache timestamp is not updated.
    	boolean result = false;
		try 
		{
    		String response = StreamToString(is);
    			JSONObject json = new JSONObject(response);
    			if(json.getBoolean("Result"))
    			{
    				JSONArray jsonCities = json.optJSONArray("Cities");
    				if(jsonCities  != null){
    					//Eliminar datos antiguos
    					DataModel.getInstance().removeCities();
    					for(int i = 0; i < jsonCities.length(); ++i)
    					{
    						JSONObject jsonCity = jsonCities.getJSONObject(i);
    						City city = new City();
    						//Rellenar la informacion de la ciudad
    						city.setId(String.valueOf(jsonCity.getInt("IdCity")));
    						city.setName(jsonCity.getString("Name"));
    						city.setLatitude(jsonCity.getInt("CityLat"));
    						city.setLongitude(jsonCity.getInt("CityLon"));
    						city.setRadius(jsonCity.getInt("Radius"));
    						
    						JSONArray jsonDestinations = jsonCity.optJSONArray("Destinations");
    						if(jsonDestinations  != null){
    							for(int j = 0; j < jsonDestinations.length(); ++j){
    								JSONObject jsonDestination = jsonDestinations.getJSONObject(j);
    								Destination destination = new Destination();
    								//Rellenar informacion del destino
    								destination.setId(String.valueOf(jsonDestination.getInt("IdDestination")));
    								destination.setName(jsonDestination.getString("DestinationName"));
    								//Guardar destino en la ciudad
    								city.addDestination(destination);
    							}
    						}
    						//Guardar ciudad
    						DataModel.getInstance().addCity(city);
    					}
    				}
    				result = true;
    			}
    		} catch (Exception ex) {
    			ex.printStackTrace();
    		}
    		
    		return result;
    }
    
    /**
     * On Result false, ResultCode names a string resource that is shown as a toast. An unknown
     * name gives identifier 0, getString then throws, and the catch shows the generic cancel
     * error.
     */
    private boolean parseServiceCancelResult(InputStream is){
    	boolean result = false;
    	JSONObject json;
		try {
			String response = StreamToString(is);
			json = new JSONObject(response);
			result = json.getBoolean("Result");
			if(!result){
				int resultCode = getResources().getIdentifier(json.getString("ResultCode"), "string", getPackageName());
				showAlert(getString(resultCode));
			}
			
		} catch (Exception e) {
			showAlert(getString(R.string.main_cancel_service_error));
			e.printStackTrace();
		}
    	
		return result;
    }
    
    /**
     * Example: {"Result":true,"Pending":false} gives true, while Pending true or Result false
     * gives false.
     */
    private boolean parseIsServicePendingResult(InputStream is){
    	boolean result = false;
    	JSONObject json;
		try {
			String response = StreamToString(is);
			json = new JSONObject(response);
			boolean execute = json.getBoolean("Result");
			if(execute){
				boolean pending = json.getBoolean("Pending");
				if(!pending)
					result = true;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
		return result;
    }
    
    /**
     * Keys read with get* are required, and a missing one fails the whole login. Keys checked with
     * isNull are optional. The passenger is saved before the services are replaced, so a failure
     * part-way leaves a partial service list. Scores scale to five, so 0.55 becomes 3.
     */
    private boolean parsePassengerLoginResult(InputStream is){
    	try 
		{
			String response = StreamToString(is);
			JSONObject json = new JSONObject(response);
			Log.v("MAIN","LOGIN: " + json);
			boolean result = json.getBoolean("Result");
			if(result)
			{
				JSONObject jsonPassenger = json.getJSONObject("Passenger");
				Passenger passenger = new Passenger();
				passenger.setId(String.valueOf(jsonPassenger.getInt("IdPassenger")));
				passenger.setName(jsonPassenger.getString("Name"));
				passenger.setURLPhoto(jsonPassenger.getString("URLPassengerPhoto"));
				passenger.setCo2NotEmitted(jsonPassenger.getString("CO2NotEmitted"));
				passenger.setSavedMoney(jsonPassenger.getString("SavedMoney"));
				
				passenger.setScore((int) Math.ceil(jsonPassenger.getDouble("Score")*5));
				passenger.setNumVotes(jsonPassenger.getInt("NumVotes"));
				passenger.setEmail(jsonPassenger.getString("Email"));
				passenger.setPhone(jsonPassenger.getString("Phone"));
				passenger.setSex(jsonPassenger.getBoolean("Sex"));
				passenger.setShareWithWomen(jsonPassenger.getBoolean("ShareWithWomen"));
				passenger.setAdaptedTaxi(jsonPassenger.getBoolean("AdaptedTaxi"));
				passenger.setAdvised(jsonPassenger.getBoolean("Advised"));
				//Indica pasajero validado
				passenger.setValidated(true);
				
				if(!jsonPassenger.isNull("IdCompany"))
					passenger.setIdCompany(jsonPassenger.getInt("IdCompany"));
				if(!jsonPassenger.isNull("NameCompany"))
					passenger.setNameCompany(jsonPassenger.getString("NameCompany"));
				if(!jsonPassenger.isNull("TypePaymentCompany"))
					passenger.setTypePayment(jsonPassenger.getInt("TypePaymentCompany"));	
				if(!jsonPassenger.isNull("UsePassenger"))
					passenger.setUsePassenger(jsonPassenger.getInt("UsePassenger"));
				
				DataModel.getInstance().setPassenger(this, passenger);
				
				//Guardar servicios del usuario activos
				DataModel.getInstance().removeServices();
				
				JSONArray jsonServices = json.optJSONArray("Services");
				if(jsonServices != null){
					for(int i = 0; i < jsonServices.length(); ++i)
					{
						JSONObject jsonService = jsonServices.getJSONObject(i);
						Service service = new Service();
						service.setId(String.valueOf(jsonService.getInt("IdService")));
						service.setType(jsonService.getInt("TypeService"));
						
						// The reply's pick-up time includes seconds. A value that does not parse
						// fails the whole login.
						SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				    	Date date = formatter.parse(jsonService.getString("DateTimePickUp"));
						Calendar dateTimePickUp = Calendar.getInstance();
						dateTimePickUp.setTime(date);
						service.setDateTimePickUp(dateTimePickUp);
						
						service.setPickUpAddress(jsonService.getString("PickUpAddress"));
						service.setPickUpLat(jsonService.getInt("PickUpLat"));
						service.setPickUpLon(jsonService.getInt("PickUpLon"));
						service.setState(jsonService.getInt("StateService"));
						service.setShareWithWomen(jsonService.getBoolean("ShareWithWomen"));
						service.setImmediate(jsonService.getBoolean("Immediate"));
						
						service.setDestinationAddress(jsonService.getString("DestinationAddress"));
						service.setDestinationLat(jsonService.getInt("DestinationLat"));
						service.setDestinationLon(jsonService.getInt("DestinationLon"));
						
						
						//Solo si tiene taxi asignado
						JSONObject jsonTaxi = jsonService.getJSONObject("Taxi");
						// IdTaxi -1 means no taxi has been assigned, and the service's taxi is not
						// set.
						if(jsonTaxi.getInt("IdTaxi") != -1){
							Taxi taxi = new Taxi();
							taxi.setId(String.valueOf(jsonTaxi.getInt("IdTaxi")));
							taxi.setName(jsonTaxi.getString("Name"));
							taxi.setScore((int) Math.ceil(jsonTaxi.getDouble("Score")*5));
							taxi.setURLTaxiPhoto(jsonTaxi.getString("URLTaxiPhoto"));
							taxi.setSentence(jsonTaxi.getString("Sentence"));
							taxi.setPhone(jsonTaxi.getString("Phone"));
							taxi.setLicense(jsonTaxi.getString("License"));
							taxi.setNumVotes(jsonTaxi.getInt("NumVotes"));
							service.setTaxi(taxi);
						}
						
						
						JSONArray jsonPassengers = jsonService.optJSONArray("Passengers");
						for(int j = 0; j < jsonPassengers.length(); ++j){
							JSONObject jsonPassengerInService = jsonPassengers.getJSONObject(j);
							Log.v("MY SERVICES","Passenger " + j + ": " +  jsonPassengerInService);
							Passenger passengerInService = new Passenger();
							passengerInService.setId(String.valueOf(jsonPassengerInService.getInt("IdPassenger")));
							passengerInService.setName(jsonPassengerInService.getString("Name"));
							passengerInService.setURLPhoto(jsonPassengerInService.getString("URLPassengerPhoto"));
							passengerInService.setScore((int) Math.ceil(jsonPassengerInService.getDouble("Score")*5));
							passengerInService.setNumVotes(jsonPassengerInService.getInt("NumVotes"));
							passengerInService.setNumPassengers(jsonPassengerInService.getInt("NumPassengers"));
							passengerInService.setNumSmallCases(jsonPassengerInService.getInt("NumSmallCases"));
							passengerInService.setNumLargeCases(jsonPassengerInService.getInt("NumLargeCases"));
							if(!jsonPassengerInService.isNull("IdCompany"))
								passengerInService.setIdCompany(jsonPassengerInService.getInt("IdCompany"));
							if(!jsonPassengerInService.isNull("NameCompany"))
								passengerInService.setNameCompany(jsonPassengerInService.getString("NameCompany"));
							if(!jsonPassengerInService.isNull("TypePaymentCompany"))
								passengerInService.setTypePayment(jsonPassengerInService.getInt("TypePaymentCompany"));	
							if(!jsonPassengerInService.isNull("UsePassenger"))
								passengerInService.setUsePassenger(jsonPassengerInService.getInt("UsePassenger"));
							
							service.addPassenger(passengerInService);
						}
						DataModel.getInstance().addService(service);
					}
				}
				return true;
			}
			else
				return false;
		}catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
    }
    
    /********Interfaces********/
    
    @Override
    public void onItemTapEvent(int index) {
		// Shows the title and snippet built when the services overlay was filled, for example the
		// service type over the time and address.
		OverlayItem item = servicesOverlay.getItem(index);
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(item.getTitle());
		dialog.setMessage(item.getSnippet());
		dialog.show();
	}
    
    /********Utils********/
    
    private String StreamToString(InputStream is){
    	// Reads UTF-8 lines and appends "\n" after each one, including the last. It closes the
    	// stream in every case. An IOException while reading returns the text read so far, and
    	// null is returned only if setting up the reader fails.
    	try {
    		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
    		StringBuilder sb = new StringBuilder();
    		String line;
    		try {
    			while((line = reader.readLine()) != null){
    				sb.append(line + "\n");
    			}
    		} catch (IOException e) {
    			e.printStackTrace();
    		} finally {
    			try {
    				is.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    		return sb.toString();
    	} catch (Exception e) {
    		e.printStackTrace();
    		return null;
    	}
    }
    
    /**
     * Rounds up to whole minutes with a floor of one. Examples: 30 or 0 give "1 min", 61 gives "2
     * min", and 120 gives "2 min".
     */
    private String formatSecondsToMinutes(int seconds){
    	if(seconds < 60)
    		return "1 min";
    	else
    		return String.valueOf((int) Math.ceil(seconds / 60.0)) + " min";
    }
    
    /**
     * Decides whether the new location is better than the current one
     */
    private boolean isBetterLocation(Location location, Location currentBestLocation) {
    	// Example: a fix 40 s newer always wins. One 10 s newer with accuracy 50 m against 30 m is
    	// less accurate but by no more than 200 m, so it wins only from the same provider. One 40
    	// s older always loses.
    	if(currentBestLocation == null)
    		return true;
    	
    	//Check whether the new location fix is newer or older
    	long timeDelta = location.getTime() - currentBestLocation.getTime();
    	boolean isSignificantlyNewer = timeDelta > GPS_TIME_DELTA;
    	boolean isSignificantlyOlder = timeDelta < -GPS_TIME_DELTA;
    	boolean isNewer = timeDelta > 0;
    	
    	if(isSignificantlyNewer)
    		return true;
    	else if(isSignificantlyOlder)
    		return false;
    	
    	//Check whether the new location fix is more or less accurate
    	int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
    	// The int cast truncates. A 0.6 m difference becomes 0 and counts as equal accuracy.
    	boolean isLessAccurate = accuracyDelta > 0;
    	boolean isMoreAccurate = accuracyDelta < 0;
    	boolean isSignificantlyLessAccurate = accuracyDelta > GPS_ACCURACY_DELTA;
    	
    	boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
    	
    	if(isMoreAccurate)
    		return true;
    	else if(isNewer && !isLessAccurate)
    		return true;
    	else if(isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
    		return true;
    	return false;
    }
    
    private boolean isSameProvider(String provider1, String provider2) {
    	// Two null providers count as the same provider.
    	if(provider1 == null)
    		return provider2 == null;
    	return provider1.equals(provider2);
    }
    
    /**
     * Distance in meters between two coordinates (haversine)
     */
    private double calcDist(double lat1, double lon1, double lat2, double lon2){
    	// Multiplying by π/180 turns degrees into radians for the haversine formula below.
    	// Example: 0.01° of latitude gives 6376.5 × 0.000174533 ≈ 1.113 km, returned as about 1113
    	// m.
    	double dLat1InRad = lat1 * 0.017453292519943295;
    	double dLong1InRad = lon1 * 0.017453292519943295;
    	double dLat2InRad = lat2 * 0.017453292519943295;
    	double dLong2InRad = lon2 * 0.017453292519943295;
    	
    	double dLongitude = dLong2InRad - dLong1InRad;
    	double dLatitude = dLat2InRad - dLat1InRad;
    	
    	double a = Math.pow(Math.sin(dLatitude / 2.0), 2.0) +
    			Math.cos(dLat1InRad) * Math.cos(dLat2InRad) * Math.pow(Math.sin(dLongitude / 2.0), 2.0);
    	double c = 2.0 * Math.asin(Math.sqrt(a));
    	
    	double kEarthRadiusKms = 6376.5;
    	double dDistance = kEarthRadiusKms * c;
    	return 1000.0 * dDistance;
    }
    
    private void showAlert(String message){
    	Toast msg = Toast.makeText(this, message, Toast.LENGTH_SHORT);
    	// Centres the toast and halves its default offsets.
    	msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
    	msg.show();
    }
    
    private void showProcessDialog(String title, String message){
    	try {
    		// Built once, indeterminate and not cancelable. Later calls only change the title and
    		// message and show it again. Failures are only logged.
    		if(pd == null){
    			pd = new ProgressDialog(this);
    			pd.setIndeterminate(true);
    			pd.setCancelable(false);
    		}
    		pd.setTitle(title);
    		pd.setMessage(message);
    		pd.show();
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }
    
    private void dismissProcessDialog(){
    	if(pd != null)
    		pd.dismiss();
    }
    
    /********EventListeners********/
    
    /**
     * User wants to edit la location or enable lbs or gps
     */
    DialogInterface.OnClickListener gpsDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Yes opens location settings, whose result comes back as LOCATION and then logs in.
            // No logs in straight away. Either way the login deferred in onCreate happens.
            switch (which){
	            case DialogInterface.BUTTON_POSITIVE://Yes
	                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);  
	                startActivityForResult(intent, LOCATION);
	                break;
	            case DialogInterface.BUTTON_NEGATIVE://No
	            	processLoginIfNeeded();
	                break;
            }
        }
    };
    
    /**
     * User wants to do standard request
     */
    private OnClickListener standardListener = new OnClickListener() {
		// Passes the current street and map centre as the pick-up point. The result returns as
		// STANDARD, and openingActivity keeps the socket running meanwhile.
		public void onClick(View v) {
	        try {
					
				Intent newIntent = new Intent(MainActivity.this, StandardActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("pickUpAddress", currentStreet);
				bundle.putInt("pickUpLat", currentCenter.getLatitudeE6());
				bundle.putInt("pickUpLon", currentCenter.getLongitudeE6());
				newIntent.putExtras(bundle);
				startActivityForResult(newIntent, STANDARD);	
				openingActivity = true;
				
				JoinUpApplication.getGaTracker().send(MapBuilder
					    .createEvent("bot\u00f3n","pedir taxi","individual", null)
					    .build());
					
		    }
		    catch (Exception ex) {
		    	 ex.printStackTrace();
		    }
		}
	};
	
	/**
     * User wants to do shared request
     */
	private OnClickListener sharedListener = new OnClickListener() {
		public void onClick(View v) {
	        try {				
	        	JoinUpApplication.getGaTracker().send(MapBuilder
						    .createEvent("bot\u00f3n","pedir taxi","compartido", null)
						    .build());

	        	// Passengers who need an adapted taxi cannot share, so they get a dialog and no
	        	// request is made.
	        	Passenger passenger = DataModel.getInstance().getPassenger(MainActivity.this);
	        	if(passenger != null && passenger.getAdaptedTaxi()){
	        		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
	    	    	builder.setMessage(getString(R.string.main_adapted_no_share))
	    	    	.setPositiveButton(getString(R.string.ok), null)
	    	    	.show();
	        	}else{	        		
		        	openShared = true;
		        	
		        	boolean isRefresh = refreshDestinationsIfNeeded();
		        	       	
		        	// With data cached today the screen opens here; otherwise it opens from the
		        	// httpHandler destinations case. No answer comes then to clear openShared.
		        	if(!isRefresh){
		        		openShared = false;
		        		if( DataModel.getInstance().getCities().size() > 0){
		        			Intent newIntent = new Intent(MainActivity.this, SharedActivity.class);
		        			Bundle bundle = new Bundle();
		        			bundle.putString("pickUpAddress", currentStreet);
		        			bundle.putInt("pickUpLat", currentCenter.getLatitudeE6());
		        			bundle.putInt("pickUpLon", currentCenter.getLongitudeE6());
		        			bundle.putParcelable("currentLocation", currentLocation);
		        			newIntent.putExtras(bundle);
							startActivityForResult(newIntent, SHARED);
							openingActivity = true;
						}else{
							AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					    	builder.setMessage(getString(R.string.main_no_destinations))
					    	.setPositiveButton(getString(R.string.ok), null)
					    	.show();
						}
		        	}
				}
	        	
	        
	        }
	        catch (Exception ex) {
	        	 ex.printStackTrace();
	        }
		}
	};
	
	/**
     * User wants to see his services
     */
	private OnClickListener myservicesListener = new OnClickListener() {
		public void onClick(View v) {
			try {
				// Logs in again. Because openMyServices is set, the reply opens the services list,
				// unless a FINISHED service waits for a rating, in which case refreshAppState
				// opens the rating screen.
				openMyServices = true;
				showProcessDialog("", getString(R.string.main_loading_services));
		    	processLogin();
	        }
	        catch (Exception ex) {
	        	ex.printStackTrace();
	        }
		}
	};
	
	/**
     * User wants to register in join up or edit his profile
     */
	private OnClickListener profileListener = new OnClickListener() {
		public void onClick(View v) {
			try {

				Intent newIntent;
				// UNLOGGED opens registration and PASSENGER_LOGGED the profile editor; any other
				// mode does nothing.
				if (DataModel.getInstance().getApplicationMode() == DataModel.UNLOGGED){
					newIntent = new Intent().setClass(MainActivity.this, ProfilePassengerRegisterActivity.class);
					startActivityForResult(newIntent, REGISTER);
					openingActivity = true;
				}
				else if (DataModel.getInstance().getApplicationMode() == DataModel.PASSENGER_LOGGED){
					newIntent = new Intent().setClass(MainActivity.this, ProfilePassengerViewEditActivity.class);
					startActivityForResult(newIntent, EDIT);
					openingActivity = true;
				}

	        }
	        catch (Exception ex) {
	        	ex.printStackTrace();
	        }
		}
	};
	
	/**
     * User wants to reloading the services
     */
	private OnClickListener refreshListener = new OnClickListener() {
		public void onClick(View v) {
			try {
				// Reloads services through the same login path as a resume.
				processLoginIfNeeded();
	        }
	        catch (Exception ex) {
	        	ex.printStackTrace();
	        }
		}
	};
	
	/**
     * User wants to edit pick up address
     */
	private OnClickListener changeListener = new OnClickListener() {
		
		public void onClick(View v) {
			try {
				// StreetActivity returns E6 coordinates in the "lat" and "lon" extras, handled
				// under STREET_CHANGE.
				Intent newIntent = new Intent().setClass(MainActivity.this, StreetActivity.class);

				startActivityForResult(newIntent, STREET_CHANGE);
				openingActivity = true;
			}
			catch (Exception ex) {
				 ex.printStackTrace();
			}
		}
	};
	
	/**
     * User wants to center the map
     */
	private OnClickListener centerListener = new OnClickListener() {
		public void onClick(View v) {
			try {
				// Same action as the map's own recentring. Without a fix it shows a toast instead.
				centerMapAndShowStreetInfo();
	        }
	        catch (Exception ex) {
	        	ex.printStackTrace();
	        }
        }
	};
	
	/**
     * User wants call to taxi driver
     */
	private OnClickListener callListener = new OnClickListener() {
		public void onClick(View v) {
			try {
				// ACTION_CALL dials immediately rather than opening the dialer. An empty phone
				// string shows a toast.
				String taxiPhone = activeService.getTaxi().getPhone();
				if(!taxiPhone.equals("")){
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					callIntent.setData(Uri.parse("tel:"+ taxiPhone));
					startActivity(callIntent);
				}
				else
				{
					showAlert(getString(R.string.main_no_phone));
				}
			}
	        catch (Exception ex) {
	        	 ex.printStackTrace();
	        }
		}
	};
	
	/**
     * User wants cancel service
     */
	private OnClickListener cancelListener = new OnClickListener() {
		public void onClick(View v) {
			try {
				// The reason list depends on the service type. The inflated layout is kept in
				// cancelDialogLayout so that the Yes handler can read the chosen reason.
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		    	builder.setMessage(getString(R.string.main_cancel_service_question))
		    	.setPositiveButton(getString(R.string.yes), cancelDialogClickListener)
		    	.setNegativeButton(getString(R.string.no), cancelDialogClickListener);
		    	
		    	LayoutInflater inflater = (LayoutInflater) MainActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    	cancelDialogLayout = inflater.inflate(R.layout.cancel_reason, null);
		    	Spinner spinner = (Spinner) cancelDialogLayout.findViewById(R.id.CancelReasonSpinner);
				ArrayAdapter<CharSequence> reasonAdapter;
				if(activeService.getType() == Service.SERVICE_TYPE_INDIVIDUAL){
					reasonAdapter = ArrayAdapter.createFromResource(MainActivity.this, R.array.cancelStandardReasonArray, android.R.layout.simple_spinner_item);
				}else{
					reasonAdapter = ArrayAdapter.createFromResource(MainActivity.this, R.array.cancelSharedReasonArray, android.R.layout.simple_spinner_item);
				}
				reasonAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(reasonAdapter);
		    	builder.setView(cancelDialogLayout);
		    	builder.show();
	        }
	        catch (Exception ex) {
	        	 ex.printStackTrace();
	        }
		}
	};
    
   
    
	DialogInterface.OnClickListener cancelDialogClickListener = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	            case DialogInterface.BUTTON_POSITIVE:
	            	if(activeService != null){
	            		Spinner spinner = (Spinner) cancelDialogLayout.findViewById(R.id.CancelReasonSpinner);
	            		// The reason is sent as the spinner position. For example, the third entry
	            		// is sent as "2".
	            		int reason = spinner.getSelectedItemPosition();
	            		showProcessDialog("", getString(R.string.main_canceling_service));
						Passenger passenger = DataModel.getInstance().getPassenger(MainActivity.this);
						HttpManager httpManager = HttpManager.getInstance();
						// The reply reaches SERVICE_CANCEL, which logs in again on success so that
						// refreshAppState clears the service.
						httpManager.serviceCancel(activeService.getId(),  passenger.getId(), String.valueOf(reason), httpHandler);   
	            	}
					break;
	            case DialogInterface.BUTTON_NEGATIVE:
	            	break;
	        }
	    }
	};
    
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	            case DialogInterface.BUTTON_POSITIVE:
	                //Yes button clicked
	            	 finish();
	                break;
	            case DialogInterface.BUTTON_NEGATIVE:
	                //No button clicked
	                break;
	        }
	    }
	};
	
	DialogInterface.OnClickListener dialogLoginErrorClickListener = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	    	// Any button closes the screen. The user cannot stay on the map after a login or
	    	// validation failure.
	    	finish();
	    }
	};
    
    /********Handlers********/
    
    /**
     * Handle HTTP connections
     */
    private Handler httpHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// msg.arg1 names the HttpManager call. msg.arg2 is 0 for a reply to parse from
        	// msg.obj, -1 when the login and cancel branches show the no-connection text, and any
        	// other value is a generic failure.
        	switch(msg.arg1){
        		case HttpManager.GET_OVERALL_CO2:
        			if(msg.arg2 == 0){

        				if(parseGetOverallCO2Result( (InputStream)msg.obj)){
        					TextView overallTextView = (TextView) findViewById(R.id.SavedTextView);
							overallTextView.setText(overallCO2);
							RelativeLayout tempRelativeLayout = (RelativeLayout) findViewById(R.id.SavedRelativeLayout);
							tempRelativeLayout.setVisibility(View.VISIBLE);
							setRemoveSaveLayout();
						}
    				}
        			break;
        		case HttpManager.PASSENGER_LOGIN:
        			// firstLogin is cleared before the result is checked, so every later reply
        			// takes the refresh branch even if this one failed. A failure here shows a
        			// dialog that closes the activity.
        			if(firstLogin){
        				firstLogin = false;
        				if(msg.arg2 == 0){
        					
        					if(parsePassengerLoginResult( (InputStream)msg.obj)){
        						
        						// PASSENGER_LOGGED switches position reports to sendUserPos.
        						DataModel.getInstance().setApplicationMode(DataModel.PASSENGER_LOGGED);
        						//Manda posicion solo si existe
        						if(currentLocation != null){
            						GeoPoint actualLocation = new GeoPoint((int) ( currentLocation.getLatitude()* 1E6),
            								     (int) (currentLocation.getLongitude() * 1E6));
            						application.sendUserPos(	actualLocation.getLatitudeE6(),
            					    							actualLocation.getLongitudeE6());
        						}
    							
    							//***Mostrar controles de pasajeros***
    							showPassengerControls();
    							
    							//***Register C2DM***
    							registerPush();	
    							
    							dismissProcessDialog();
    							// With login done and services loaded, refreshAppState decides
    							// which screen state to show.
    							refreshAppState();
        					}
        					else{
        						dismissProcessDialog();
        						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        				    	builder.setMessage(getString(R.string.main_login_error))
        				    	.setPositiveButton(getString(R.string.ok), dialogLoginErrorClickListener)
        				    	.show();
        					}
        				}
        				else{
        					//Error en la peticion
        					dismissProcessDialog();
        					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
    				    	builder.setMessage(getString(R.string.main_login_error))
    				    	.setPositiveButton(getString(R.string.ok), dialogLoginErrorClickListener)
    				    	.show();
        				}
        			}
        			else{//Respuesta del servidor desde varios puntos, forzosamente estar logueado
        				if(msg.arg2 == 0){
        					
        					if(parsePassengerLoginResult( (InputStream)msg.obj)){
        						//***Mostrar abrir servicios en caso necesario***
        						if(openMyServices){
        							dismissProcessDialog();
        							
        							// A FINISHED service blocks the list. refreshAppState, called
        							// below, opens the rating screen for it instead.
        							if(DataModel.getInstance().getServices().size() > 0){
        								
        								int i = 0;
        			        			boolean found = false;
        			        			//Busco si hay alguno en estado FINISHED
        			        			while(!found && i< DataModel.getInstance().getServices().size())
        			        			{
        			        				Service serv = DataModel.getInstance().getServices().get(i);
        			        				if(serv.getState() == Service.SERVICE_STATE_FINISHED)
        			        					found = true;
        			        				else
        			        					i++;
        			        			}
        			        			
        			        			if(!found)//En caso de estar pendiente de puntuar no abrir lista de servicios
        			        			{
	        								Intent newIntent = new Intent().setClass(MainActivity.this, MyServicesActivity.class);
	        								startActivityForResult(newIntent, MY_SERVICES);
	        								openingActivity = true;
        			        			}
        							}
        							else{
        								AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        						    	builder.setMessage(getString(R.string.main_no_services))
        						    	.setPositiveButton(getString(R.string.ok), null)
        						    	.show();
        							}
        						}
        						refreshAppState();
        					}
        					else{
        						dismissProcessDialog();
        					}
        				}
        				else
        				{
        					dismissProcessDialog();
        					if(openMyServices){        					
        						if(msg.arg2 == -1)
        							showAlert(getString(R.string.no_connection));
        						else
        							showAlert(getString(R.string.main_get_services_error));	
        					}       					
        				}
        			}
        			// Reset for every login reply, whichever branch ran.
        			openMyServices = false;
        			break;
        		case HttpManager.SEARCH_STREET:
        			TextView tempTextView = (TextView) findViewById(R.id.StreetTextView);
    				// A failed request or parse stores the unknown-address text as currentStreet,
    				// so that text becomes the pick-up address of a request.
    				if(msg.arg2 == 0){
        				if(parseSearchStreetResult( (InputStream)msg.obj)){
        					tempTextView.setText(currentStreet);
        				}
        				else{
        					currentStreet = getString(R.string.main_unknown_address);
        					tempTextView.setText(getString(R.string.main_unknown_address));
        				}
        			}
        			else{
        				currentStreet = getString(R.string.main_unknown_address);
    					tempTextView.setText(getString(R.string.main_unknown_address));
        			}
    				break;
        		case HttpManager.SERVICE_CANCEL:
        			dismissProcessDialog();
        			if(msg.arg2 == 0){
        				// A failed cancel has already shown its toast inside the parse. Success
        				// refetches services so the map leaves the service state.
        				if(parseServiceCancelResult( (InputStream)msg.obj)){
        					processLogin();
        				}
        			}
        			else if(msg.arg2 == -1){
        				showAlert(getString(R.string.no_connection));
        			}
        			else{
        				showAlert(getString(R.string.main_cancel_service_error));
        			}
        			break;
        		case HttpManager.GET_DESTINATIONS_WITH_CITY:
    				if(msg.arg2 == 0){
        				if(parseGetDestinationsWithCityResult( (InputStream)msg.obj)){
        					//Guardar momento de obtencion de destinos
        					DataModel.getInstance().setDestinationsWithCityLastUpdate(Calendar.getInstance());
        					if(openShared){
        						dismissProcessDialog();
    		        			Intent newIntent = new Intent(MainActivity.this, SharedActivity.class);
    		        			Bundle bundle = new Bundle();
    		        			bundle.putString("pickUpAddress", currentStreet);
    		        			bundle.putInt("pickUpLat", currentCenter.getLatitudeE6());
    		        			bundle.putInt("pickUpLon", currentCenter.getLongitudeE6());
    		        			bundle.putParcelable("currentLocation", currentLocation);
    		        			newIntent.putExtras(bundle);
            						startActivityForResult(newIntent, SHARED);
            						openingActivity = true;
        					}
        				}
        				else{
        					if(openShared){
        						dismissProcessDialog();
        						showAlert(getString(R.string.main_loading_destinations_error));
        					}
        				}
        			}
    				else{
    					if(openShared){
    						dismissProcessDialog();
							showAlert(getString(R.string.main_loading_destinations_error));
    					}
    				}
    				// Cleared for every reply, so a later background refresh does not open the
    				// shared screen.
    				openShared = false;
        			break;
        		case HttpManager.GET_ETA:
        			// Parsing happens only when msg.arg2 is 0, because of the short-circuit.
        			// Replies that arrive after the service has left ONGOING do not change the
        			// text.
        			if(msg.arg2 == 0 && parseGetETAResult( (InputStream)msg.obj) && activeService != null && activeService.getState() == Service.SERVICE_STATE_ONGOING){ 
        					TextView etaTextView = (TextView) findViewById(R.id.ETATextView);
        					etaTextView.setText(getString(R.string.main_eta_intro) + " " + formatSecondsToMinutes(secondsETA));
        					etaTextView.setVisibility(View.VISIBLE);
        			}
        			break;
        		case HttpManager.IS_SERVICE_PENDING:
        			// True means a taxi was assigned. The login refresh then shows the service and
        			// cancels the poll.
        			if(msg.arg2 == 0 && parseIsServicePendingResult( (InputStream)msg.obj))
        				processLogin();//La asignacion se ha hecho
        			break;
        	}
        	
        }
    };
    
    /**
     * Handle taxi positions received from the socket
     */
    private Handler socketHandler = new Handler() {
    	// Reset for each message. It marks whether this position belongs to the active service's
    	// taxi.
    	private boolean activeMarker = false;
    	
        @Override
        public void handleMessage(Message msg) {
        	switch(msg.arg1){
        		case MyProtocolCodeDecod.TAXI_POS:
        		{
        			Taxi taxi = (Taxi) msg.obj;
        			activeMarker = false;
        			//Con servicio en curso solo se pinta el taxi del servicio
        			if(activeService != null){
        				// During a service, only its own taxi is drawn. For example, with active
        				// taxi 9, a position for taxi 7 is dropped.
        				if(activeService.getTaxi().getId().compareTo(taxi.getId()) != 0)
        					taxi = null;
        				else
        					activeMarker = true;
        			}
        			if(taxi != null){
        				if(taxisOverlay == null)
        					addTaxisOverlayToMap();
        				GeoPoint point = new GeoPoint(taxi.getLatitude(), taxi.getLongitude());
        				OverlayItem overlayitem = new OverlayItem(point, "Taxi", taxi.getId());
        				if(activeMarker){
        					Drawable drawable = getResources().getDrawable(R.drawable.ic_main_taximarker_active);
        					drawable.setBounds(0 - drawable.getIntrinsicWidth()/2, 0 - drawable.getIntrinsicHeight(), drawable.getIntrinsicWidth()/2, 0);
        					overlayitem.setMarker(drawable);
        				}
        				// The first position of a Taxi adds an item and records its index. Later
        				// ones replace the item at that index, so each taxi keeps a single marker.
        				if(!taxi.getPaintedPos()){
        					taxi.setOverlayItemIndex(taxisOverlay.addOverlay(overlayitem));
        					taxi.setPaintedPos(true);
        					mapView.invalidate();
        				}
        				else{
        					taxisOverlay.replaceOverlay(taxi.getOverlayItemIndex(), overlayitem);
        					mapView.invalidate();
        				}
        				// The first position drawn after a new ongoing service starts ETA polling
        				// and frames the taxi with the pick-up point.
        				if(firstTimePaintMyTaxi){
        					firstTimePaintMyTaxi = false;
        					enableRefreshETA();
        					centerTaxiAndPickUpAddress(point);
        				}
        			}
        			break;
        		}
        		case MyProtocolCodeDecod.TAXI_POS_IN_SERVICE:
        		{
        			Taxi taxiInService = (Taxi) msg.obj;
        			activeMarker = false;
        			// Positions in this message type are always drawn, but only the active
        			// service's taxi gets the highlighted marker.
        			if(activeService != null && activeService.getTaxi().getId().compareTo(taxiInService.getId()) == 0)
        				activeMarker = true;
        			if(taxiInService != null){
        				if(taxisOverlay == null)
        					addTaxisOverlayToMap();
        				GeoPoint point = new GeoPoint(taxiInService.getLatitude(), taxiInService.getLongitude());
        				OverlayItem overlayitem = new OverlayItem(point, "Taxi", taxiInService.getId());
        				if(activeMarker){
        					Drawable drawable = getResources().getDrawable(R.drawable.ic_main_taximarker_active);
        					drawable.setBounds(0 - drawable.getIntrinsicWidth()/2, 0 - drawable.getIntrinsicHeight(), drawable.getIntrinsicWidth()/2, 0);
        					overlayitem.setMarker(drawable);
        				}
        				if(!taxiInService.getPaintedPos()){
        					taxiInService.setOverlayItemIndex(taxisOverlay.addOverlay(overlayitem));
        					taxiInService.setPaintedPos(true);
        					mapView.invalidate();
        				}
        				else{
        					taxisOverlay.replaceOverlay(taxiInService.getOverlayItemIndex(), overlayitem);
        					mapView.invalidate();
        				}
        				if(firstTimePaintMyTaxi){
        					firstTimePaintMyTaxi = false;
        					enableRefreshETA();
        					centerTaxiAndPickUpAddress(point);
        				}
        			}
        			break;
        		}
        	}
        }
    };
	
}
