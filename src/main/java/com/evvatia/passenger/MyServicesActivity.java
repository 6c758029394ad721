/*
 * Shows the signed-in passenger's trips as a list and, through a ViewFlipper, a detail page for
 * the trip tapped, from which that trip can be cancelled. All data lives in the DataModel
 * singleton: processLogin asks HttpManager to log the passenger in again, and httpHandler passes
 * the JSON reply to parsePassengerLoginResult, which rebuilds the passenger and the services
 * before the adapter is refreshed. A cancel goes through a confirmation dialog to
 * HttpManager.serviceCancel and, on success, triggers the same reload. Push messages reach the
 * activity as a pending result that setPushListener hands to C2DMBaseReceiver. The lifecycle
 * methods use openingActivity and C2DMBaseReceiver.silentAdvised to decide when push listening,
 * location and the socket are switched off or back on.
 */
package com.evvatia.passenger;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.evvatia.passenger.model.DataModel;
import com.evvatia.passenger.model.Passenger;
import com.evvatia.passenger.model.Service;
import com.evvatia.passenger.model.Taxi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyServicesActivity extends ListActivity {

	/**
	 * Adapter over DataModel's services. Reloads rewrite DataModel and then only call
	 * notifyDataSetChanged on this adapter.
	 */
	private ServiceListViewAdapter adapter;
	/**
	 * Created on first use by showProcessDialog and reused for every request, so at most one
	 * progress dialog exists per activity.
	 */
	private ProgressDialog pd;
	/**
	 * Set just before the activity finishes itself (back on the list, failed onCreate, or a reload
	 * with nothing left to show). With it set, onPause leaves location, the socket and the push
	 * listener on, and the next onResume skips enabling them and then clears the flag.
	 */
	private boolean openingActivity = false;
	private JoinUpApplication application;
	/**
	 * Skips the reload on the first onResume, because onCreate already filled the list from
	 * DataModel. Every later resume reloads from the server.
	 */
	private boolean firstLogin = true;
	/**
	 * True while the detail page is showing. processLogin uses it to flip back to the list before
	 * the services are replaced.
	 */
	private boolean insideServiceDetail = false;
	/**
	 * Holds the list page and the detail page (id service_detail). showNext goes from the list to
	 * the detail, showPrevious goes back.
	 */
	private ViewFlipper flipper;
	/**
	 * Created lazily on the UI thread the first time a photo is requested, then shared by every
	 * GetImageThread started here.
	 */
	private Handler imageHandler;
	/**
	 * Trip whose detail is showing, set by loadServiceData. The cancel dialog reads its id and
	 * type.
	 */
	private Service selectedService;
	/**
	 * Layout inflated for the most recent cancel dialog. The yes handler reads the chosen reason
	 * from its spinner.
	 */
	private View dialog_layout;
	
	/**
	 * Request code passed to createPendingResult, so a push arrives in onActivityResult under this
	 * value.
	 */
	private static final int PUSH_EVENT = 999;

	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The custom title must be requested before setContentView, and its layout can be set with
		// setFeatureInt only after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.myservices_flipper);  
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title_bar_no_profile);
		// A String argument resolves to the private setTitle below, which writes into the custom
		// header TextView rather than the window title.
		this.setTitle(getString(R.string.services_title));
		
		application = (JoinUpApplication) getApplication();

		try{
			flipper = (ViewFlipper) findViewById(R.id.myservices_flipper);

			// The list is built from whatever DataModel already holds. No request is made here,
			// and firstLogin also skips the reload on the first resume.
			adapter = new ServiceListViewAdapter(this, R.layout.service, DataModel.getInstance().getServices(), false);
			setListAdapter(adapter);
			adapter.notifyDataSetChanged();	
			
			eventsDefinition();
			// Registers for pushes at once. onResume registers again, which replaces the same
			// pending result through FLAG_UPDATE_CURRENT.
			setPushListener();
		}catch (Exception e) {
			e.printStackTrace();
			// Any failure while wiring the views ends the activity. Setting openingActivity first
			// keeps onPause from turning off location, the socket and pushes.
			openingActivity = true;
			finish();
		}		
		// Only sets the screen name on the tracker; onStart sends the screen-view hit that uses
		// it.
		JoinUpApplication.getGaTracker().set(Fields.SCREEN_NAME, "/android/Mis viajes");
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Report a screen view to Analytics
		JoinUpApplication.getGaTracker().send(MapBuilder.createAppView().build());
	}	
	
	/**
	 * Writes into the TextView from window_title_bar_no_profile, which exists only after onCreate
	 * has requested the custom title feature.
	 */
	private void setTitle(String title) {
		TextView tempTextView;
	    tempTextView = (TextView) findViewById(R.id.HeaderTextView);
	    tempTextView.setText(title);
	}
	
	/**
	 * Back on the detail page slides back to the list and restores the list title and screen name.
	 * Back on the list finishes with openingActivity set, so onPause keeps services running.
	 * Returning true consumes the back key, so the framework's own back handling never runs; any
	 * other key gets the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    boolean result = true;

	    if(keyCode == KeyEvent.KEYCODE_BACK)
	    {
	        if (flipper.getCurrentView().getId() == R.id.service_detail) {
	        	ApplyPrevAnimation();
				flipper.showPrevious();
				insideServiceDetail = false;
				this.setTitle(getString(R.string.services_title));
				JoinUpApplication.getGaTracker().set(Fields.SCREEN_NAME, "/android/Mis viajes");
			} else {
				openingActivity = true;
				this.finish();
			}
	    }
	    else    // For all other keys we'll just perform the default action.
	        result = super.onKeyDown(keyCode, event);

	    return result;
	}

	/**
	 * When C2DMBaseReceiver.silentAdvised is set, this resume only clears the flag, so nothing is
	 * reloaded or re-enabled. Otherwise every resume after the first reloads the trips, and
	 * location and the socket are enabled unless openingActivity was set.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The pending result is recreated on every resume because onPause clears it.
		setPushListener();
		if (C2DMBaseReceiver.silentAdvised == false) {
			if (firstLogin == false)
				processLogin();
			else 
				firstLogin = false;
			
			if (openingActivity == false)
				application.enableLocationAndSocket();
			openingActivity = false;
		} else {
			C2DMBaseReceiver.silentAdvised = false;
		}			
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (C2DMBaseReceiver.silentAdvised == false) {
			if (openingActivity == false) {
				removePushListener();
				application.disableLocationAndSocket();
			}
		}
	}	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only PUSH_EVENT is handled; any other request code is ignored. The message and its alert
		// and sound flags are read from the receiver's static fields, so the receiver must fill
		// them before it fires the pending result.
		switch (requestCode) {			
			case PUSH_EVENT :
				String message = C2DMBaseReceiver.lastMessage;
				boolean noAlert = C2DMBaseReceiver.noAlertDialog;
				boolean noSound = C2DMBaseReceiver.noSound;
				application.showPushMessage(message, noAlert, noSound, this);
				// Como es una push, se actualiza la lista de viajes
				processLogin();
				break;
		}
	}
	
	private void eventsDefinition() {
		Button tempButton;
		
	    // Only the cancel button on the detail page gets a listener here; list taps arrive through
	    // onListItemClick.
	    tempButton = (Button) findViewById(R.id.ActionServiceButton);
	    tempButton.setOnClickListener(cancelServiceListener);	
	    
	}
	
	private void setPushListener() {
		// Creamos un pending intent cada vez que entramos
   	 	Intent notificationIntent = new Intent(this, MyServicesActivity.class);
   	 	// createPendingResult returns a PendingIntent that, when sent, calls this activity's
   	 	// onActivityResult with PUSH_EVENT. The receiver keeps it in its static pi field.
   	 	C2DMBaseReceiver.pi = this.createPendingResult(MyServicesActivity.PUSH_EVENT, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	private void removePushListener() {
		// Clearing pi stops pushes from being delivered to this activity while it is paused.
		C2DMBaseReceiver.pi = null;
	}
	
	@Override 
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The detail page is filled before the flip, so the slide already shows the trip's data.
		// position indexes DataModel's services in the same order as the adapter. Any exception is
		// only logged, and the list stays in view.
		try {
			loadServiceData(position);			
			ApplyNextAnimation();
			flipper.showNext();
			insideServiceDetail = true;
			this.setTitle(getString(R.string.sd_title));
			JoinUpApplication.getGaTracker().set(Fields.SCREEN_NAME, "/android/Detalles del viaje");				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills every field of the detail page for the service at index and sets selectedService for
	 * the cancel button. The views are reused between trips, so each optional row is explicitly
	 * shown or hidden every time instead of keeping its state from the previous trip.
	 */
	private void loadServiceData(int index) { 
		TextView tempTextView;
		TextView tempTextView2;

		selectedService = DataModel.getInstance().getServices().get(index);
		
		// Every type other than individual is treated as shared. Shared trips show the destination
		// and the head count and list the fellow passengers.
		if (selectedService.getType() != Service.SERVICE_TYPE_INDIVIDUAL) {
			tempTextView2 = (TextView) findViewById(R.id.ServiceDetailDestinationTextView);		
			tempTextView2.setText(selectedService.getDestinationAddress());
			
			findViewById(R.id.ServiceDetailDestinationTableRow).setVisibility(View.VISIBLE);
			findViewById(R.id.ServiceDetailDestinationSeparatorView).setVisibility(View.VISIBLE);
			findViewById(R.id.ServiceDetailNumPassengersTableRow).setVisibility(View.VISIBLE);
			findViewById(R.id.ServiceDetailNumPassengersSeparatorView).setVisibility(View.VISIBLE);
			
			// Hides everything the passenger loop may turn on, so rows and fellow slots from an
			// earlier trip do not linger.
			findViewById(R.id.ServiceDetailUseTableRow).setVisibility(View.GONE);
			findViewById(R.id.ServiceDetailUseSeparator).setVisibility(View.GONE);
			findViewById(R.id.ServiceDetailTaxiDriverTextView).setVisibility(View.GONE);
			findViewById(R.id.ServiceDetailTaxiDriverTableLayout).setVisibility(View.GONE);
			findViewById(R.id.ServiceDetailPickUpTitleTextView).setVisibility(View.GONE);
			findViewById(R.id.ServiceDetailPassenger1TableLayout).setVisibility(View.GONE);
			findViewById(R.id.ServiceDetailPassenger2TableLayout).setVisibility(View.GONE);
			findViewById(R.id.ServiceDetailColleguesInfoTextView).setVisibility(View.GONE);
			
			int totalPassengersNum = 0;
			int passengerNum = 0;
			Passenger passenger;
			ArrayList<Passenger> passengers = selectedService.getPassengers();
			// Each passenger other than the signed-in one goes into the next fellow slot, 0 and
			// then 1. For the signed-in passenger, the use row appears only when the company name
			// is non-empty. Ids are compared as strings.
			for (int i = 0; i < passengers.size(); i++) {
				passenger = passengers.get(i);				
				if ( passenger.getId().compareTo(DataModel.getInstance().getPassenger(this).getId()) != 0 ) {
					Log.v("MY SERVICES", "Passenger load "+passenger.getId());
					loadSharedPassengerData(passengerNum, passenger);
					passengerNum++;
				} else {
					if  (!passenger.getNameCompany().equals("")) {
						//  Uso
						findViewById(R.id.ServiceDetailUseTableRow).setVisibility(View.VISIBLE);
						findViewById(R.id.ServiceDetailUseSeparator).setVisibility(View.VISIBLE);
						tempTextView2 = (TextView) findViewById(R.id.ServiceDetailUseTextView);  
						Log.v("MY SERVICE ", "Uso "+passenger.getUsePassenger());
						if (passenger.getUsePassenger()== Service.SERVICE_USE_PERSONAL) {
							tempTextView2.setText(getString(R.string.sr_use_personal));
						}else {	
							tempTextView2.setText(getString(R.string.sr_use_company));
						}
					}
				}
				
				// The head count adds every booking, the signed-in passenger's included. For
				// example, own booking 2 plus one fellow with 1 shows 3.
				totalPassengersNum += passenger.getNumPassengers();
			}

			tempTextView2 = (TextView) findViewById(R.id.ServiceDetailNumPassengersTextView);		
			tempTextView2.setText(String.valueOf(totalPassengersNum));
		} else {
			// Individual trips hide every shared-only row. Their use row depends only on the first
			// passenger in the service's list.
			findViewById(R.id.ServiceDetailDestinationTableRow).setVisibility(View.GONE);
			findViewById(R.id.ServiceDetailDestinationSeparatorView).setVisibility(View.GONE);
			findViewById(R.id.ServiceDetailNumPassengersTableRow).setVisibility(View.GONE);
			findViewById(R.id.ServiceDetailNumPassengersSeparatorView).setVisibility(View.GONE);
			findViewById(R.id.ServiceDetailTaxiDriverTextView).setVisibility(View.GONE);
			findViewById(R.id.ServiceDetailTaxiDriverTableLayout).setVisibility(View.GONE);
			
			findViewById(R.id.ServiceDetailPickUpTitleTextView).setVisibility(View.GONE);
			findViewById(R.id.ServiceDetailPassenger1TableLayout).setVisibility(View.GONE);
			findViewById(R.id.ServiceDetailPassenger2TableLayout).setVisibility(View.GONE);
			
			findViewById(R.id.ServiceDetailColleguesInfoTextView).setVisibility(View.GONE);
			
			findViewById(R.id.ServiceDetailUseTableRow).setVisibility(View.GONE);
			findViewById(R.id.ServiceDetailUseSeparator).setVisibility(View.GONE);
			
			Passenger passenger = DataModel.getInstance().getServices().get(index).getPassengers().get(0);
			
			if (!passenger.getNameCompany().equals("")) {
				//	Uso
				findViewById(R.id.ServiceDetailUseTableRow).setVisibility(View.VISIBLE);
				findViewById(R.id.ServiceDetailUseSeparator).setVisibility(View.VISIBLE);
				tempTextView2 = (TextView) findViewById(R.id.ServiceDetailUseTextView);  
				Log.v("MY SERVICE ", "Uso "+passenger.getUsePassenger());
				if (passenger.getUsePassenger()== Service.SERVICE_USE_PERSONAL) {
					tempTextView2.setText(getString(R.string.sr_use_personal));
				}else {
					tempTextView2.setText(getString(R.string.sr_use_company));
				}
			}
		}
		
		tempTextView = (TextView) findViewById(R.id.ServiceDetailPickUpAddressTextView);		
		tempTextView.setText(selectedService.getPickUpAddress());
		
		tempTextView = (TextView) findViewById(R.id.ServiceDetailDateTimePickUpTextView);
		// Immediate trips show the "now" text. Others show the pickup time to the minute, dropping
		// the seconds the parser read.
		if (selectedService.getImmediate() == true) {
			tempTextView.setText(getString(R.string.sd_now));
		} else {
			Calendar dateTimePickUp = selectedService.getDateTimePickUp();
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			tempTextView.setText(formatter.format(dateTimePickUp.getTime()));
		}
		
		//Estado de viaje
		tempTextView = (TextView) findViewById(R.id.ServiceDetailStateTextView);
		// Each known state maps to its own string. An unknown state leaves the text from the
		// previous trip in the view.
		if (selectedService.getState() == Service.SERVICE_STATE_PENDING_PASSENGERS) {
			tempTextView.setText(getString(R.string.sr_state_pending_passengers));
		} else if (selectedService.getState() == Service.SERVICE_STATE_PENDING) {	
			tempTextView.setText(getString(R.string.sr_state_pending));
		} else if (selectedService.getState() == Service.SERVICE_STATE_ACCEPTED) {	
			tempTextView.setText(getString(R.string.sr_state_accepted));
		} else if (selectedService.getState() == Service.SERVICE_STATE_ONGOING) {	
			tempTextView.setText(getString(R.string.sr_state_ongoing));
		} else if (selectedService.getState() == Service.SERVICE_STATE_PICKUP) {	
			tempTextView.setText(getString(R.string.sr_state_pickup));
		} else if (selectedService.getState() == Service.SERVICE_STATE_FINISHED) {	
			tempTextView.setText(getString(R.string.sr_state_finished));
		} else if (selectedService.getState() == Service.SERVICE_STATE_CANCELLED) {
			tempTextView.setText(getString(R.string.sr_state_cancelled));
		} else if (selectedService.getState() == Service.SERVICE_STATE_DISMISS) {	
			tempTextView.setText(getString(R.string.sr_state_dismiss));
		}
		
		Taxi taxi = selectedService.getTaxi(); 
		// The taxi block appears only when the parser attached a taxi. Otherwise it stays hidden
		// from the reset above.
		if (taxi != null) {			
			ImageView tempImageView;
			tempImageView = (ImageView) findViewById(R.id.ServiceDetailTaxiDriverImageView);
			// The placeholder goes in first, so an earlier trip's photo does not stay on screen
			// while the download thread runs. It also remains whenever the URL is empty.
			tempImageView.setImageResource(R.drawable.no_foto);
			if (!taxi.getURLTaxiPhoto().equals("")) {
				if (imageHandler == null)
					imageHandler = new Handler();
	            GetImageThread thread = new GetImageThread(tempImageView, taxi.getURLTaxiPhoto(), imageHandler);
	            thread.start();
			}
			
			tempTextView = (TextView) findViewById(R.id.ServiceDetailTaxiDriverNameTextView);
			tempTextView.setText(taxi.getName());
			tempTextView = (TextView) findViewById(R.id.ServiceDetailTaxiDriverPuntuationTextView);		
			String stars = "";
			// One filled star per score point and empty stars up to five, so score 3 gives three
			// filled and two empty. Any score of 5 or more fills all five.
			for (int i = 0; i < 5; i++) {
				if (taxi.getScore() > i)
					stars += '\u2605';
				else
					stars += '\u2606';
			}
			tempTextView.setText(stars);
			tempTextView = (TextView) findViewById(R.id.ServiceDetailTaxiDriverLicenseTextView);
			tempTextView.setText(taxi.getLicense());
			
			findViewById(R.id.ServiceDetailTaxiDriverTextView).setVisibility(View.VISIBLE);
			findViewById(R.id.ServiceDetailTaxiDriverTableLayout).setVisibility(View.VISIBLE);
		}		

		// This row is not part of the resets above, so it is set explicitly both ways.
		if (selectedService.getShareWithWomen() == true) {
			tempTextView = (TextView) findViewById(R.id.ServiceDetailOnlyWomenTextView);
			tempTextView.setText(getString(R.string.yes));
			findViewById(R.id.ServiceDetailOnlyWomenTableRow).setVisibility(View.VISIBLE);
			findViewById(R.id.ServiceDetailOnlyWomenSeparatorView).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.ServiceDetailOnlyWomenTableRow).setVisibility(View.GONE);
			findViewById(R.id.ServiceDetailOnlyWomenSeparatorView).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Fills fellow slot 0 or slot 1. Any other index only shows the pick-up title, so at most two
	 * fellow passengers are displayed.
	 */
	private void loadSharedPassengerData(int index, Passenger passenger) {
		TextView tempTextView;
		ImageView tempImageView;
		Spannable WordtoSpan;		
		String stars;
		
		findViewById(R.id.ServiceDetailPickUpTitleTextView).setVisibility(View.VISIBLE);
		
		if (index == 0) {
			tempImageView = (ImageView) findViewById(R.id.ServiceDetailPassenger1ImageView);
			tempImageView.setImageResource(R.drawable.no_foto);
			if (!passenger.getURLPhoto().equals("")) {
				if (imageHandler == null)
					imageHandler = new Handler();
	            GetImageThread thread = new GetImageThread(tempImageView, passenger.getURLPhoto(), imageHandler);
	            thread.start();
			}
			
			tempTextView = (TextView) findViewById(R.id.ServiceDetailPassenger1NameTextView);
			tempTextView.setText(passenger.getName());
			if (passenger.getNameCompany() == null) {
				Log.v("MY SERVICES", "Name company is null");
			}
			//  	Is corporative
			findViewById(R.id.ServiceDetailPassenger1InfoCompanyView).setVisibility(View.GONE);			
			// The company block appears only when the passenger has a company name and this trip
			// is booked as company use. The payment line is set for the two known payment types
			// and otherwise keeps its previous text.
			if (!passenger.getNameCompany().equals("") && passenger.getUsePassenger()==Service.SERVICE_USE_COMPANY) {
				findViewById(R.id.ServiceDetailPassenger1InfoCompanyView).setVisibility(View.VISIBLE);
				tempTextView = (TextView) findViewById(R.id.ServiceDetailPassenger1NameCompanyTextView);
				tempTextView.setText(passenger.getNameCompany());
				
				
				TextView tempCompanyPaymentType = (TextView) findViewById(R.id.ServiceDetailPassenger1TypeCompanyTextView);					
				
				if (passenger.getTypePayment()== Passenger.PASSENGER_TYPE_PAYMENT_END_MONTH){
					tempCompanyPaymentType.setText(getString(R.string.sd_company_end_month));
				}				
				if (passenger.getTypePayment()== Passenger.PASSENGER_TYPE_PAYMENT_IMMEDIATE){
					tempCompanyPaymentType.setText(getString(R.string.sd_company_immediate));
				}
			}
			
			tempTextView = (TextView) findViewById(R.id.ServiceDetailPassenger1PuntuationTextView);		
			stars = "";
			for (int i = 0; i < 5; i++) {
				if (passenger.getScore() > i)
					stars += '\u2605';
				else
					stars += '\u2606';
			}
			// Stars followed by the vote count; for example, score 4 with 12 votes gives four
			// filled stars, one empty, then " (12 " plus the votes label and ")".
			stars += " ("+passenger.getNumVotes()+" "+getString(R.string.sd_votes)+")";				
			WordtoSpan = new SpannableString(stars);		
			// The five star characters occupy indices 0 to 4, so the span from 5 to the end
			// colours only the vote suffix black.
			WordtoSpan.setSpan(new ForegroundColorSpan(Color.BLACK), 5, stars.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tempTextView.setText(WordtoSpan);
			
			tempTextView = (TextView) findViewById(R.id.ServiceDetailPassenger1NumPassengersTextView);
			tempTextView.setText(String.valueOf(passenger.getNumPassengers()));
			tempTextView = (TextView) findViewById(R.id.ServiceDetailPassenger1NumSuitCasesTextView);
			// Builds the large-case part and then the small-case part, each with a singular or
			// plural label, and adds a comma only when both are present. For example, 1 large and
			// 3 small give "1 " plus the large label, then ", 3 " plus the plural small label.
			// With no cases at all, the no-suitcases text is shown.
			String suitcases = "";
			if (passenger.getNumLargeCases() == 1) {
				suitcases = passenger.getNumLargeCases()+" "+getString(R.string.sd_large);
			} else if (passenger.getNumLargeCases() > 1) {
				suitcases = passenger.getNumLargeCases()+" "+getString(R.string.sd_larges);
			}
			if (passenger.getNumSmallCases() == 1) {
				if (suitcases != "")
					suitcases += ", ";				
				suitcases += passenger.getNumSmallCases()+" "+getString(R.string.sd_little);				
			} else if (passenger.getNumSmallCases() > 1) {
				if (suitcases != "")
					suitcases += ", ";
				suitcases += passenger.getNumSmallCases()+" "+getString(R.string.sd_littles);	
			}
			if (suitcases.compareTo("") == 0)
				tempTextView.setText(getString(R.string.sd_no_suitcases));
			else
				tempTextView.setText(suitcases);
			
			findViewById(R.id.ServiceDetailPassenger1TableLayout).setVisibility(View.VISIBLE);
			
			// The colleagues info line is tied to the first fellow slot, so it shows whenever at
			// least one fellow passenger exists.
			findViewById(R.id.ServiceDetailColleguesInfoTextView).setVisibility(View.VISIBLE);
			
		} else if (index == 1) {
			// The second slot fills the Passenger2 views by the same rules as slot 0, without the
			// colleagues line.
			tempImageView = (ImageView) findViewById(R.id.ServiceDetailPassenger2ImageView);
			tempImageView.setImageResource(R.drawable.no_foto);
			if (!passenger.getURLPhoto().equals("")) {
				if (imageHandler == null)
					imageHandler = new Handler();
	            GetImageThread thread = new GetImageThread(tempImageView, passenger.getURLPhoto(), imageHandler);
	            thread.start();
			}
			
			tempTextView = (TextView) findViewById(R.id.ServiceDetailPassenger2NameTextView);
			tempTextView.setText(passenger.getName());
			
			//  	Is corporative
			findViewById(R.id.ServiceDetailPassenger2InfoCompanyView).setVisibility(View.GONE);			
			if (!passenger.getNameCompany().equals("") && passenger.getUsePassenger()==Service.SERVICE_USE_COMPANY) {
				findViewById(R.id.ServiceDetailPassenger2InfoCompanyView).setVisibility(View.VISIBLE);
				tempTextView = (TextView) findViewById(R.id.ServiceDetailPassenger2NameCompanyTextView);
				tempTextView.setText(passenger.getNameCompany());
								
				TextView tempCompanyPaymentType = (TextView) findViewById(R.id.ServiceDetailPassenger2TypeCompanyTextView);					
				
				if (passenger.getTypePayment()== Passenger.PASSENGER_TYPE_PAYMENT_END_MONTH){
					tempCompanyPaymentType.setText(getString(R.string.sd_company_end_month));
				}				
				if (passenger.getTypePayment()== Passenger.PASSENGER_TYPE_PAYMENT_IMMEDIATE){
					tempCompanyPaymentType.setText(getString(R.string.sd_company_immediate));
				}						
			}
			
			tempTextView = (TextView) findViewById(R.id.ServiceDetailPassenger2PuntuationTextView);		
			stars = "";
			for (int i = 0; i < 5; i++) {
				if (passenger.getScore() > i)
					stars += '\u2605';
				else
					stars += '\u2606';
			}
			stars += " ("+passenger.getNumVotes()+" "+getString(R.string.sd_votes)+")";				
			WordtoSpan = new SpannableString(stars);		
			WordtoSpan.setSpan(new ForegroundColorSpan(Color.BLACK), 5, stars.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tempTextView.setText(WordtoSpan);
			
			tempTextView = (TextView) findViewById(R.id.ServiceDetailPassenger2NumPassengersTextView);
			tempTextView.setText(String.valueOf(passenger.getNumPassengers()));
			tempTextView = (TextView) findViewById(R.id.ServiceDetailPassenger2NumSuitCasesTextView);
			String suitcases = "";
			if (passenger.getNumLargeCases() == 1) {
				suitcases = passenger.getNumLargeCases()+" "+getString(R.string.sd_large);
			} else if (passenger.getNumLargeCases() > 1) {
				suitcases = passenger.getNumLargeCases()+" "+getString(R.string.sd_larges);
			}
			if (passenger.getNumSmallCases() == 1) {
				if (suitcases != "")
					suitcases += ", ";				
				suitcases += passenger.getNumSmallCases()+" "+getString(R.string.sd_little);				
			} else if (passenger.getNumSmallCases() > 1) {
				if (suitcases != "")
					suitcases += ", ";
				suitcases += passenger.getNumSmallCases()+" "+getString(R.string.sd_littles);	
			}
			if (suitcases.compareTo("") == 0)
				tempTextView.setText(getString(R.string.sd_no_suitcases));
			else
				tempTextView.setText(suitcases);
			
			findViewById(R.id.ServiceDetailPassenger2TableLayout).setVisibility(View.VISIBLE);
		}
	}	
	   
	private View.OnClickListener cancelServiceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	try {
	            // A new confirmation dialog is built on every click. Individual trips offer the
	            // standard reason array, and every other type offers the shared one.
	            AlertDialog.Builder builder = new AlertDialog.Builder(MyServicesActivity.this);
	            builder.setMessage(getString(R.string.sd_cancel_service_question))
	            	   .setPositiveButton(getString(R.string.yes), dialogClickListener)
	            	   .setNegativeButton(getString(R.string.no), dialogClickListener);
	            	
	            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// The inflated layout is kept in a field because the yes handler needs its spinner
				// after this method has returned.
				dialog_layout = inflater.inflate(R.layout.cancel_reason, null);
				
				Spinner spinner = (Spinner) dialog_layout.findViewById(R.id.CancelReasonSpinner);
				//Creamos el adaptador, con el default de spinner
				ArrayAdapter<CharSequence> adapter;
				if (selectedService.getType()== Service.SERVICE_TYPE_INDIVIDUAL) { 
					adapter = ArrayAdapter.createFromResource(
							MyServicesActivity.this, R.array.cancelStandardReasonArray, android.R.layout.simple_spinner_item);
				} else { 
					adapter = ArrayAdapter.createFromResource(
							MyServicesActivity.this, R.array.cancelSharedReasonArray, android.R.layout.simple_spinner_item);
				}
				//Default para la lista
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				
				spinner.setAdapter(adapter);
				builder.setView(dialog_layout);
	            builder.show();
        	} catch (Exception e) {
    			e.printStackTrace();
    		}
        }
    };

    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Yes sends the cancel with the selected spinner position, as a string, as the reason.
            // The reply comes back to httpHandler under SERVICE_CANCEL, which dismisses the
            // progress dialog. Any other button does nothing.
            switch (which){
            case DialogInterface.BUTTON_POSITIVE:
            	//Obtiene la razón de cancelación seleccionada
            	Spinner spinner = (Spinner) dialog_layout.findViewById(R.id.CancelReasonSpinner);
				int spinnerPosition = spinner.getSelectedItemPosition();
				
                showProcessDialog("", getString(R.string.sd_canceling_service));
            	
    			Passenger passenger = DataModel.getInstance().getPassenger(MyServicesActivity.this);
    				                
    			HttpManager httpManager = HttpManager.getInstance();
    			httpManager.serviceCancel(selectedService.getId(), passenger.getId(), 
    					String.valueOf(spinnerPosition), httpHandler);
    			
    			// The Analytics event label defaults to individual and changes only for the shared
    			// type.
    			String tipoCancel = "taxi individual";
    			if (selectedService.getType()== Service.SERVICE_TYPE_SHARED) {
    				tipoCancel = "taxi compartido";
    			}
    			JoinUpApplication.getGaTracker().send(MapBuilder.createEvent("botón", "cancelar", tipoCancel, null).build());
                break;
            default:
            	//No se cancela el taxi
            	break;
            }
        }
    };
    
	/**
	 * Reloads every trip by logging the passenger in again. The progress dialog goes up first. If
	 * the detail page is open, it flips back to the list, because the selected service object is
	 * about to be replaced. The reply lands in httpHandler's PASSENGER_LOGIN case.
	 */
	private void processLogin() {
		Log.v("MYSERVICES", "processLogin ");
		showProcessDialog("", getString(R.string.sd_updating));
		
		if (insideServiceDetail == true) {
			ApplyPrevAnimation();
			flipper.showPrevious();
			insideServiceDetail = false;
			this.setTitle(getString(R.string.services_title));
			JoinUpApplication.getGaTracker().set(Fields.SCREEN_NAME, "/android/Mis viajes");
		}
		
		HttpManager httpManager = HttpManager.getInstance();
    	httpManager.passengerLogin(DataModel.getInstance().getPassenger(this).getId(), 
    			DataModel.getInstance().getLocale(), httpHandler);
	}
	
	private boolean existFinishedService() {
		ArrayList<Service> services = DataModel.getInstance().getServices();
		Service service;
		boolean existFinishedService = false;
		// Scans DataModel's services in order and stops at the first one in the finished state. An
		// empty list returns false.
		for (int i = 0; (!existFinishedService) && (i < services.size()); i++) {
			service = services.get(i);
			if (service.getState() == Service.SERVICE_STATE_FINISHED)
				existFinishedService = true;
		}
		
		return existFinishedService;
	}
	
	/**
	 * The handler is created as the activity is constructed on the main thread, so replies run on
	 * the UI thread, where the views and dialogs can be touched.
	 */
	private Handler httpHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// arg1 says which request this reply answers: PASSENGER_LOGIN reloads the list,
			// SERVICE_CANCEL is a service cancel. arg2 is 0 on success and -1 when there was no
			// connection. Any other value gets the generic error for that request.
			switch(msg.arg1) {
			
			//Obtención de  información de usuario loggeado
			case HttpManager.PASSENGER_LOGIN:
	            dismissProcessDialog();
	            if (msg.arg2 == 0) {
	            	if (parsePassengerLoginResult((InputStream)msg.obj)) {	            		
	            		// After a good reload the list stays only if it holds trips and none of
	            		// them is finished. Otherwise the activity finishes with openingActivity
	            		// set, so onPause keeps services on.
	            		if (DataModel.getInstance().getServices().size() > 0) {
	            			if (existFinishedService()) { 
	            				MyServicesActivity.this.openingActivity = true;
	            				MyServicesActivity.this.finish();
	            			}
	            			else
	            				MyServicesActivity.this.adapter.notifyDataSetChanged();
	            		} else {
	            			MyServicesActivity.this.openingActivity = true;
        					MyServicesActivity.this.finish();        						
        				}
	            	} else {
	            		// A failed parse may have emptied the list or filled it in part.
	            		MyServicesActivity.this.adapter.notifyDataSetChanged();
	            		showAlert(getString(R.string.sd_updating_error));
	            	}
	            } else if (msg.arg2 == -1) {
	            	showAlert(getString(R.string.no_connection));
        		} else {
        			showAlert(getString(R.string.sd_updating_error));
        		}
	            break;  
				
			//Cancelación de servicio
			case HttpManager.SERVICE_CANCEL:
				dismissProcessDialog();
	            if (msg.arg2 == 0) {
	            	// A successful cancel reloads the list. When the server refuses, the parser
	            	// has already shown its message, and nothing more happens here.
	            	if (parseServiceCancelResult((InputStream)msg.obj)) 
	            		MyServicesActivity.this.processLogin();
	            } else if (msg.arg2 == -1) {
	            	showAlert(getString(R.string.no_connection));
        		} else {
        			showAlert(getString(R.string.sd_cancel_service_error));
        		}				
				break;
			}
		}
	};
	
	
	/**
	 * Reads the whole reply as JSON, and "Result" true means the trip was cancelled. Otherwise
	 * "ResultCode" is used as the name of a string resource and that string is shown. If no
	 * resource has that name, getIdentifier returns 0 and getString throws. That case, like
	 * malformed JSON, ends in the generic cancel error.
	 */
	private boolean parseServiceCancelResult(InputStream inputStream) {
		boolean result = false;
			
		try {
			String str = StreamToString(inputStream);
			JSONObject json = new JSONObject(str);
			if (json.getBoolean("Result")==true) 
				result = true;
			else {
				int identifier = getResources().getIdentifier(json.getString("ResultCode"), "string", this.getPackageName());
				showAlert(getString(identifier));
			}	
		} catch (Exception e) {
			showAlert(getString(R.string.sd_cancel_service_error));
			e.printStackTrace();
		}
		return result;
	}	
	
	/**
	 * Returns true only when the reply parses and "Result" is true. It first stores a new
	 * signed-in Passenger, then clears DataModel's services and adds one Service per entry in
	 * "Services"; a missing "Services" array leaves the list empty. When "Result" is false,
	 * DataModel is left untouched.
	 */
	private boolean parsePassengerLoginResult(InputStream inputStream) {
		boolean result = false;
		String str;
		JSONObject json;
		JSONObject jsonPassenger;
		JSONObject jsonService;
		JSONObject jsonTaxi;
		JSONArray jsonServices;
		JSONArray jsonPassengers;
		Passenger passenger;
		Passenger passengerService;
		Service service;
		Taxi taxi;
		try {
			str = StreamToString(inputStream);
			json = new JSONObject(str);
			if (json.getBoolean("Result")==true) {
				jsonPassenger = json.getJSONObject("Passenger");
				passenger = new Passenger();
				passenger.setId(String.valueOf(jsonPassenger.getInt("IdPassenger")));
				passenger.setName(jsonPassenger.getString("Name"));
				passenger.setURLPhoto(jsonPassenger.getString("URLPassengerPhoto"));
				passenger.setCo2NotEmitted(jsonPassenger.getString("CO2NotEmitted"));
				passenger.setSavedMoney(jsonPassenger.getString("SavedMoney"));
				// Scores arrive as fractions, are scaled by 5 and rounded up. For example, 0.62
				// becomes 3.1 and is stored as 4 stars.
				passenger.setScore((int) Math.ceil(jsonPassenger.getDouble("Score") * 5));
				passenger.setNumVotes(jsonPassenger.getInt("NumVotes"));
				passenger.setEmail(jsonPassenger.getString("Email"));
				passenger.setPhone(jsonPassenger.getString("Phone"));
				passenger.setSex(jsonPassenger.getBoolean("Sex"));
				passenger.setShareWithWomen(jsonPassenger.getBoolean("ShareWithWomen"));
				passenger.setAdaptedTaxi(jsonPassenger.getBoolean("AdaptedTaxi"));
				

				// Marked validated because the server accepted this login.
				passenger.setValidated(true);
				
				// The company fields are optional. A null or absent key leaves the Passenger's own
				// default for that field.
				if (jsonPassenger.isNull("IdCompany") == false)
					passenger.setIdCompany(jsonPassenger.getInt("IdCompany"));
				if (jsonPassenger.isNull("NameCompany") == false)
					passenger.setNameCompany(jsonPassenger.getString("NameCompany"));
				if (jsonPassenger.isNull("TypePaymentCompany") == false)
					passenger.setTypePayment(jsonPassenger.getInt("TypePaymentCompany"));
				if (jsonPassenger.isNull("UsePassenger") == false)
					passenger.setUsePassenger(jsonPassenger.getInt("UsePassenger"));
				
				DataModel.getInstance().setPassenger(this, passenger);	

				// The services are cleared only after the passenger is stored. Each service is
				// added only once it is fully parsed, so a failure mid-loop keeps only the
				// complete services before it.
				DataModel.getInstance().removeServices();

				jsonServices = json.optJSONArray("Services");
				for (int i=0; jsonServices!=null && i < jsonServices.length(); i++) {					
					jsonService = jsonServices.getJSONObject(i);
					
					service = new Service();
					service.setId(String.valueOf(jsonService.getInt("IdService")));
					service.setType(jsonService.getInt("TypeService"));
					// The server's pickup time includes seconds, in day/month/year order. A value
					// that does not match this pattern throws and makes the whole parse return
					// false.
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
					
					jsonTaxi = jsonService.getJSONObject("Taxi");
					// An IdTaxi of -1 means no taxi is assigned, and setTaxi is then not called.
					if ( jsonTaxi.getInt("IdTaxi") !=  -1) {
						taxi = new Taxi();
						taxi.setId(String.valueOf(jsonTaxi.getInt("IdTaxi")));
						taxi.setName(jsonTaxi.getString("Name"));
						taxi.setScore((int) Math.ceil(jsonTaxi.getDouble("Score") * 5));
						taxi.setURLTaxiPhoto(jsonTaxi.getString("URLTaxiPhoto"));
						taxi.setSentence(jsonTaxi.getString("Sentence"));
						taxi.setPhone(jsonTaxi.getString("Phone"));
						taxi.setLicense(jsonTaxi.getString("License"));
						taxi.setNumVotes(jsonTaxi.getInt("NumVotes"));
						
						service.setTaxi(taxi);
					}				
					
					// Leemos la lista de passengers para ese servicio
					jsonPassengers = jsonService.optJSONArray("Passengers");
					// Lists every passenger on the trip, the signed-in one included. The detail
					// page later tells them apart by id.
					for (int j=0; j < jsonPassengers.length(); j++) {
						jsonPassenger = jsonPassengers.getJSONObject(j);
						Log.v("MY SERVICES", "Passenger en "+j+": "+jsonPassenger);
						Log.v("MY SERVICES LOOP", "Passenger "+j+" ID: "+jsonPassenger.getInt("IdPassenger"));
						Log.v("MY SERVICES LOOP 2", "Passenger "+j+" NameCompany: "+jsonPassenger.optString("NameCompany"));						
						
						passengerService = new Passenger();
						passengerService.setId(String.valueOf(jsonPassenger.getInt("IdPassenger")));
						passengerService.setName(jsonPassenger.getString("Name"));
						passengerService.setURLPhoto(jsonPassenger.getString("URLPassengerPhoto"));
						passengerService.setScore((int) Math.ceil(jsonPassenger.getDouble("Score") * 5));
						passengerService.setNumVotes(jsonPassenger.getInt("NumVotes"));
						
						passengerService.setNumPassengers(jsonPassenger.getInt("NumPassengers"));
						passengerService.setNumSmallCases(jsonPassenger.getInt("NumSmallCases"));
						passengerService.setNumLargeCases(jsonPassenger.getInt("NumLargeCases"));						 						
						
						if (jsonPassenger.isNull("IdCompany") == false)
							passengerService.setIdCompany(jsonPassenger.getInt("IdCompany"));
						if (jsonPassenger.isNull("NameCompany") == false)
							passengerService.setNameCompany(jsonPassenger.getString("NameCompany"));
						if (jsonPassenger.isNull("TypePaymentCompany") == false)
							passengerService.setTypePayment(jsonPassenger.getInt("TypePaymentCompany"));
						
						if (jsonPassenger.isNull("UsePassenger") == false)
							passengerService.setUsePassenger(jsonPassenger.getInt("UsePassenger"));
						
						service.addPassenger(passengerService);
					}										
	
					DataModel.getInstance().addService(service);
				}			
				result = true;			
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
		return result;
	}
	
	/**
	 * Reads the stream as UTF-8 line by line, adds a newline after every line including the last,
	 * and closes the stream in every case. A read error keeps the text gathered so far. Null is
	 * returned only if the reader cannot be set up.
	 */
	private String StreamToString(InputStream is)
	{
	    String ret=null;
	    
	    try{
	    	BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
	        StringBuilder sb = new StringBuilder();
	        String line = null;
	        try {
	            while ((line = reader.readLine()) != null) {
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
	        ret = sb.toString();
	    }catch(Exception ex){
	        ex.printStackTrace();
	    }
	    return ret;
	}

	private void showAlert(String message) {
		// Short toast, centred, with the toast's default offsets halved.
		Toast msg = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
		msg.show();
	}


	/**
	 * The dialog is not cancelable, so the user waits until a handler reply dismisses it. Title
	 * and message are replaced on each call, so the same instance serves both the reload and the
	 * cancel.
	 */
	private void showProcessDialog(String title, String message) {
		try {
			if (pd == null) {
				pd = new ProgressDialog(this);
				pd.setIndeterminate(true);
				pd.setCancelable(false);
			}
			pd.setTitle(title);
			pd.setMessage(message);
			pd.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void dismissProcessDialog() {
		if (pd != null) 
			pd.dismiss();
	}
	
	/**
	 * Sets the slide in which the new page enters from the right while the old one leaves to the
	 * left. It must be set before showNext, because the flipper plays the animations that are
	 * current at the flip.
	 */
	private void ApplyNextAnimation() {	
		flipper.setInAnimation(inFromRightAnimation());
		flipper.setOutAnimation(outToLeftAnimation());
	}
	
	/**
	 * Mirror of the next animation, set before every showPrevious so the list comes back from the
	 * left.
	 */
	private void ApplyPrevAnimation() {	
		flipper.setInAnimation(inFromLeftAnimation());
		flipper.setOutAnimation(outToRightAnimation());	
	}
	
	/**
	 * Moves horizontally by whole parent widths over 200 ms, speeding up as it goes. Starting at
	 * +1.0 places the page just off the right edge, and it ends at its normal position.
	 */
	private Animation inFromRightAnimation()
	{
		Animation inFromRight = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
		Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
		);
		inFromRight.setDuration(200);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}	
	/**
	 * Slides the current page from its place to one full width off the left edge.
	 */
	private Animation outToLeftAnimation()
	{
		Animation outtoLeft = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
		Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
		);
		outtoLeft.setDuration(200);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}	

	/**
	 * Starts one full width off the left edge and slides in to the normal position.
	 */
	private Animation inFromLeftAnimation()
	{
		Animation inFromLeft = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
		Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
		);
		inFromLeft.setDuration(200);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}	
	/**
	 * Slides the current page off the right edge while the previous page comes in from the left.
	 */
	private Animation outToRightAnimation()
	{
		Animation outtoRight = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, +1.0f,
		Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
		);
		outtoRight.setDuration(200);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}	

	
	
}
