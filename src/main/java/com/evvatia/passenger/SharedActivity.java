/*
 * Runs the shared-service map screen. It shows nearby shared services as markers, filters them by
 * destination and day, opens a service's details, and takes the user through creating a new shared
 * service or joining one. A ViewFlipper holds the map at child 0, the create/join form shown by
 * setDisplayedChild(1) and the service detail shown by setDisplayedChild(2); the listeners and
 * onKeyDown move between them, and isInCreateMode switches the map between browsing and picking a
 * pick-up point. Every server call goes through HttpManager with httpHandler as callback, which
 * parses the reply and starts the next step (register, validate, create, join or cancel). Fields
 * such as pickUpLat/pickUpLon, selectedCity, selectedDestination, selectedCandidate and
 * sharedJoinTrip carry the user's choices between those asynchronous steps, and openingActivity
 * tells onPause and onResume whether a transition was deliberate.
 */
package com.evvatia.passenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ViewFlipper;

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
import com.slidinglayer.SlidingLayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnMyItemizedOverlayListener so taps on service markers reach onItemTapEvent with the
 * marker's index; that same index is used on candidates, so reloadCandidates must keep adding
 * markers in list order.
 */
public class SharedActivity extends MapActivity implements
		MyItemizedOverlay.OnMyItemizedOverlayListener {

	/**
	 * Minutes. updateTimeInfo adds it to the rounded current time to get the form's default
	 * pick-up time, and isInGeneralInterval rejects any pick-up fewer than this many whole minutes
	 * ahead.
	 */
	private final static int GENERAL_HOUR_INTERVAL = 15;
	/**
	 * Days. isInDateInterval accepts a picked day 0 to 7 days after fromDate, and
	 * showDialogFilterDates sizes its list as this value plus one: "all", today, tomorrow, then
	 * five more days up to today plus six.
	 */
	private final static int DATE_PICKER_INTERVAL = 7;
	/**
	 * Milliseconds, compared with differences of Location.getTime(); in isBetterLocation a fix
	 * more than 30 s newer wins outright and one more than 30 s older loses outright.
	 */
	private final static int GPS_TIME_DELTA = 30000;
	/**
	 * Metres of accuracy, compared with the difference of two Location.getAccuracy() values; a
	 * newer fix from the same provider may be up to 200 m less accurate and still be preferred.
	 */
	private final static int GPS_ACCURACY_DELTA = 200;
	/**
	 * Metres, compared with calcDist output; onLocationChanged replaces currentLocation only when
	 * a better fix lies more than 300 m from it, so small movements of the fix leave the stored
	 * position alone.
	 */
	private final static int GPS_MIN_DISTANCE = 300;
	
	//Dates tournament
	private final static int BCN_ST_JORDI_TOURNAMENT_BEGIN_DAY = 17;
	private final static int BCN_ST_JORDI_TOURNAMENT_END_DAY = 31;
	/**
	 * Month counted from 1; isNearToStJordi subtracts 1 before handing it to Calendar, and
	 * together with the day and year constants it forms one inclusive range of days.
	 */
	private final static int BCN_ST_JORDI_TOURNAMENT_MONTH = 1;
	private final static int BCN_ST_JORDI_TOURNAMENT_YEAR = 2013;
	/**
	 * Radius in metres around BCN_ST_JORDI_LATITUDE/LONGITUDE; a pick-up strictly closer than
	 * this, on a chosen day inside the tournament range, makes nextListener show the
	 * standard_st_jordi_pick_up notice.
	 */
	private final static double BCN_ST_JORDI_DISTANCE = 600;
	private final static double BCN_ST_JORDI_LATITUDE = 41.363314;
	private final static double BCN_ST_JORDI_LONGITUDE = 2.152548;
	/**
	 * Radius in metres around BCN_AIRPORT_LATITUDE/LONGITUDE; a pick-up strictly closer than this
	 * makes nextListener show the standard_airport_pick_up notice before going on.
	 */
	private final static double BCN_AIRPORT_DISTANCE = 2000;   
	private final static double BCN_AIRPORT_LATITUDE = 41.296123;
	private final static double BCN_AIRPORT_LONGITUDE = 2.074013;

	/**
	 * Request code for StreetActivity; onActivityResult uses it to tell an address choice apart
	 * from a PUSH_EVENT delivery.
	 */
	protected static final int STREET_CHANGE = 1;
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog; they only need to differ from
	 * each other.
	 */
	private static final int TIME_DIALOG_ID = 1;
	private static final int DATE_DIALOG_ID = 0;

	/**
	 * Request code put into the PendingIntent from createPendingResult in setPushListener, so a
	 * push sent through it arrives in onActivityResult under this code.
	 */
	private static final int PUSH_EVENT = 999;

	/**
	 * Pick-up coordinates in micro-degrees (degrees × 1,000,000), -1 until set. They come from the
	 * launching intent, StreetActivity, the map centre after a move in browse mode, and
	 * showStreetInfo; they are the origin for getSharedServices, the city lookup and the airport
	 * and tournament checks.
	 */
	private int pickUpLat = -1;
	private int pickUpLon = -1;

	/**
	 * Index into DataModel's city list of the city containing the pick-up point, or -1;
	 * mapMovingFinishedEvent compares a fresh lookup with this value to decide whether to refetch.
	 */
	private int indexCity;
	/**
	 * Services from the latest successful parseSharedServices. reloadCandidates turns them into
	 * markers in the same order, so marker index i and candidates.get(i) are the same service.
	 */
	private ArrayList<Service> candidates = new ArrayList<Service>();
	/**
	 * Service whose detail page is open; set in showServiceDetailsClick and read by
	 * joinSharedService and the cancel dialog.
	 */
	private Service selectedCandidate = null;
	/**
	 * Set true just before this activity starts another one or finishes itself. onPause then keeps
	 * the push listener, location and socket running, and onResume clears the flag so an ordinary
	 * pause turns them off.
	 */
	private boolean openingActivity = false;
	/**
	 * Latched true once a StreetActivity result carries pushEvent=true or a PUSH_EVENT result
	 * arrives; nothing here resets it.
	 */
	private boolean pushEvent = false;
	/**
	 * Copies of getSharedServices' arguments kept for the asynchronous SEARCH_SHARED_SERVICES
	 * reply: an empty first-time result recentres on the pick-up city, an empty filtered result
	 * shows a toast.
	 */
	private boolean getSharedFirstTime = false;
	private boolean getSharedFiltered = false;
	/**
	 * True when the form was reached through the join button. It picks join over create in
	 * nextListener, dialogUseClickListener and after a successful validation; setCreateMode(true)
	 * and filterCreateStartListener set it back to false.
	 */
	private boolean sharedJoinTrip = false;
	/**
	 * Set by setCitiesAndDestinationSpinners when the city spinner starts on the already selected
	 * city, so the following city selection reselects selectedDestination instead of the first
	 * destination.
	 */
	private boolean forceDestination = false;
	/**
	 * True while the map is used to pick a pick-up point for a new service; map moves then refresh
	 * the street label instead of refetching services, and back leaves this mode first.
	 */
	private boolean isInCreateMode = false;

	private JoinUpApplication application;

	private MapView mapView;
	private MyLocationOverlay myLocationOverlay;

	private MapController mapController;
	/**
	 * Map centre of the last street lookup; showStreetInfo skips a new search while the centre has
	 * not moved.
	 */
	private GeoPoint currentCenter;

	/**
	 * Last accepted fix, in degrees; starts from the intent extra and is then replaced by the
	 * first fix and by better fixes more than GPS_MIN_DISTANCE away.
	 */
	private Location currentLocation;
	private String currentStreet;
	private String pickUpAddress;

	/**
	 * Zoom and centre saved before create mode or the detail page; -1 and null mean nothing saved,
	 * and restoreMapZoomAndCenter then leaves that part of the view as it is.
	 */
	private GeoPoint lastMapCenter = null;
	private int lastMapZoomLevel = -1;

	private ViewFlipper flipper;
	private View dialog_layout;
	private CheckBox businessTripCheckBox;
	private Dialog welcomeDialog;

	/**
	 * Created on first use and shared by every GetImageThread started here.
	 */
	private Handler imageHandler;

	// View Filter new view
	private SlidingLayer mSlidingLayer;
	/**
	 * Filter choices as list positions, 0 meaning "all". Destination n > 0 is the city's
	 * destination n - 1; date n > 0 is today plus n - 1 days, as getSharedServices builds it.
	 */
	private int selectedFilterDestination = 0;
	private int selectedFilterDate = 0;

	// View create shared service
	private Calendar fromDate;

	/**
	 * Chosen pick-up date and time for the form; mMonth is zero-based like Calendar.MONTH and
	 * mHour runs 0 to 23 from the 24-hour picker.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;

	private TextView dateTextView;
	private TextView timeTextView;

	private MyItemizedOverlay servicesOverlay;

	/**
	 * Filter destination position remembered per city index; SparseIntArray.get returns 0 for a
	 * city never filtered, which reads as "all destinations".
	 */
	private SparseIntArray destinationByCity;

	/**
	 * City chosen through the filter, a map move or the form's city spinner; it can be the form's
	 * placeholder city with id "-1".
	 */
	private City selectedCity;

	/**
	 * Destination used both as the filter value and as the new service's destination; the form's
	 * destination spinner overwrites it on every selection.
	 */
	private Destination selectedDestination;

	/**
	 * Marker popup opened by onItemTapEvent and closed by dismissDialogClick.
	 */
	private Dialog sharedDialog;

	/**
	 * One ProgressDialog reused for every request; created lazily by showProcessDialog.
	 */
	private ProgressDialog pd;

	private Dialog validatePassengerDialog;

	/**
	 * Logs an analytics event, then toggles the filter sliding layer open or closed; any exception
	 * is printed and swallowed.
	 */
	private View.OnClickListener filterSliderListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					// Build and send an Event.
	           	 	JoinUpApplication.getGaTracker().send(MapBuilder
	                     .createEvent("botón",     
	                             "filtrar",  
	                             "taxis compartidos",   
	                             null)    
	                     .build()
	           	 	);  
					
					Log.v("SHARED ACTIVITY", "filter slide listener"); 
					if (mSlidingLayer.isOpened()) {
						mSlidingLayer.closeLayer(true);
					} else {
						mSlidingLayer.openLayer(true);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				
			}
		};

	/**
	 * Enters create mode from the map: the sliding layer is hidden outright, and the zoom and
	 * centre are saved before setCreateMode(true) recentres on the user, so back can return to the
	 * browsing view.
	 */
	private View.OnClickListener filterCreateListener = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {  
				Log.v("SHARED ACTIVITY", "filter create listener"); 
				if (mSlidingLayer.isOpened()) {
					mSlidingLayer.closeLayer(true);
				}
				mSlidingLayer.setVisibility(View.GONE);
				saveMapZoomAndCenter();
				setCreateMode(true);
				
				JoinUpApplication.getGaTracker().set(Fields.SCREEN_NAME, "/android/Crear Taxi Compartido");
				
			} 
		};

		/**
		 * Moves from create mode on the map to the form as a new service: it restores the route
		 * section and create image that addToServiceListener hides or swaps, and resets the top
		 * padding that listener adds.
		 */
		private View.OnClickListener filterCreateStartListener = new View.OnClickListener() { 
			@Override
			public void onClick(View arg0) {
				sharedJoinTrip = false;
				LinearLayout tempLayout = (LinearLayout) findViewById(R.id.SharedRouteLayout);
				tempLayout.setVisibility(View.VISIBLE);
				ImageButton tempImageButton = (ImageButton) findViewById(R.id.SharedRequestButton);
				tempImageButton.setBackgroundResource(getResources()
						.getIdentifier(
								getString(R.string.ic_shared_new_create_start),
								"drawable", getPackageName()));
				TextView tempTextView = (TextView) findViewById(R.id.SharedPassengersTextView);
				tempTextView.setPadding(0, 0, 0, 0);
				
				ScrollView scrollView = (ScrollView) findViewById(R.id.SharedScrollView);
				// Starts the form at the top, since the ScrollView keeps its position between
				// visits.
				scrollView.pageScroll(ScrollView.FOCUS_UP); 
				
				// Rebuilt on each visit so the spinners follow the current pick-up city and keep
				// the chosen destination while the city is unchanged.
				setCitiesAndDestinationSpinners();

				Passenger pass = DataModel.getInstance().getPassenger(
						SharedActivity.this);
				// The share-with-women row appears only when a stored passenger's getSex() returns
				// true; otherwise it is hidden.
				if (pass != null && pass.getSex()) {
					showShareWomenInfo();
				} else {
					hideShareWomenInfo();
				}

				// Animations are set before the flip because ViewFlipper uses whichever in and out
				// animations are current when the child changes.
				ApplyNextAnimation();
				Log.v("SHARED ACTIVITY", "display child 1");
				JoinUpApplication.getGaTracker().set(Fields.SCREEN_NAME, "/android/Crear Taxi Compartido");
				flipper.setDisplayedChild(1);
				
			}
		};

		/**
		 * Opens the cancel confirmation with a reason spinner. The inflated layout is kept in
		 * dialog_layout because dialogClickListener reads the spinner from it when a button is
		 * pressed.
		 */
		private View.OnClickListener cancelServiceListener = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {

					AlertDialog.Builder builder = new AlertDialog.Builder(
							SharedActivity.this);
					builder.setMessage(
							getString(R.string.sd_cancel_service_question))
							.setPositiveButton(getString(R.string.yes),
									dialogClickListener)
							.setNegativeButton(getString(R.string.no),
									dialogClickListener);
					LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
					dialog_layout = inflater.inflate(R.layout.cancel_reason,
							null);
					Spinner reasonSpinner = (Spinner) dialog_layout
							.findViewById(R.id.CancelReasonSpinner);

					ArrayAdapter<CharSequence> reasonAdapter;
					reasonAdapter = ArrayAdapter.createFromResource(
							SharedActivity.this,
							R.array.cancelSharedReasonArray,
							android.R.layout.simple_spinner_item);
					reasonAdapter
							.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					reasonSpinner.setAdapter(reasonAdapter);

					builder.setView(dialog_layout);
					builder.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		/**
		 * Yes sends serviceCancel for selectedCandidate with the spinner position as the reason,
		 * e.g. the third entry gives "2"; the reply is handled under SERVICE_CANCEL in
		 * httpHandler. No does nothing.
		 */
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Spinner reasonSpinner = (Spinner) dialog_layout
							.findViewById(R.id.CancelReasonSpinner);
					int cancelReason = reasonSpinner.getSelectedItemPosition();

					showProcessDialog("",
							getString(R.string.sd_canceling_service));
					Passenger passenger = DataModel.getInstance().getPassenger(
							SharedActivity.this);
					HttpManager httpManager = HttpManager.getInstance();
					httpManager.serviceCancel(selectedCandidate.getId(),
							passenger.getId(), String.valueOf(cancelReason),
							httpHandler);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					// No button clicked
					break;
				}
			}
		};

		// Classe que redefineix els métodes per a la interacció amb l'usuari
		private View.OnClickListener changeListener = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					// Crida a l'activitat StreetActivity, es diu amb
					// startActivityForResult
					Intent newIntent = new Intent().setClass(
							SharedActivity.this, StreetActivity.class);
					// The address comes back in onActivityResult under STREET_CHANGE;
					// openingActivity keeps onPause from shutting down location and socket while
					// StreetActivity is in front.
					startActivityForResult(newIntent, STREET_CHANGE);
					openingActivity = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// Per centrar el mapa a la meva posició
		private View.OnClickListener centerListener = new View.OnClickListener() {
			// In create mode recentres on the GPS position at zoom 17, hiding the street label
			// during the animation so the lookup runs for the final centre; in browse mode frames
			// the user with the nearest shared service. Without a position it only shows a toast.
			@Override
				public void onClick(View arg0) {
					try {
						if (currentLocation != null) {
							if(isInCreateMode){
								hideStreetInfo();
								mapController.setZoom(17);
								mapController.animateTo(myLocationOverlay.getMyLocation(),
										new Runnable() {
											public void run() {
												showStreetInfo();
								            }
								       });
							}else{
								centerToMeAndNearestSharedService();
							}
							
						} else {
							showAlert(getString(R.string.main_no_position));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};

			/**
			 * Submit button of the form. It hides the keyboard, validates, then checks pick-up
			 * notices in a fixed order: airport, tournament area, then whether the stored
			 * passenger getAdvised(). Each notice's OK continues through dialogUseClickListener
			 * with the same join-or-create step; an advised passenger goes straight on after an
			 * analytics event.
			 */
			private View.OnClickListener nextListener = new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					try {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								((EditText) findViewById(R.id.SharedNameEditText)).getWindowToken(),
								0);

						// validateFields shows its own toast on failure, so nothing else happens
						// here when it returns false.
						if (validateFields(sharedJoinTrip)) {
							Passenger passenger = DataModel.getInstance()
									.getPassenger(SharedActivity.this);
							// The airport notice wins when both areas apply because it is tested
							// first.
							if (isNearToBCNAirport()) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										SharedActivity.this);
								builder.setMessage(
										getString(R.string.standard_airport_pick_up))
										.setPositiveButton(getString(R.string.ok),
												dialogUseClickListener).show();

							} else if (isNearToStJordi()) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										SharedActivity.this);
								builder.setMessage(
										getString(R.string.standard_st_jordi_pick_up))
										.setPositiveButton(getString(R.string.ok),
												dialogUseClickListener).show();
							} else if (passenger != null
									&& passenger.getAdvised()) {
								if (sharedJoinTrip) {
									// Build and send an Event.
		                    	 	JoinUpApplication.getGaTracker().send(MapBuilder
		                                .createEvent("botón",     
		                                        "unirme",  
		                                        "taxi compartido",   
		                                        null)    
		                                .build()
		                    	 	);  
									registerOrJoinSharedService();
								}
								else {
		                    	 	// Build and send an Event.
		                    	 	JoinUpApplication.getGaTracker().send(MapBuilder
		                                .createEvent("botón",     
		                                        "crear",  
		                                        "taxi compartido",   
		                                        null)    
		                                .build()
		                    	 	);  
									registerOrCreateService();
								}
							} else {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										SharedActivity.this);
								builder.setMessage(
										getString(R.string.shared_bad_use))
										.setPositiveButton(getString(R.string.ok),
												dialogUseClickListener).show();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};

			/**
			 * Continues after a notice: join confirmation when sharedJoinTrip is set, otherwise
			 * register-or-create.
			 */
			DialogInterface.OnClickListener dialogUseClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						if (sharedJoinTrip) {
							registerOrJoinSharedService();
						}
						else {
							registerOrCreateService();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};

			/**
			 * Finishes the activity after the created confirmation; openingActivity keeps onPause
			 * from disabling location and socket.
			 */
			DialogInterface.OnClickListener dialogCreatedClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openingActivity = true;
					finish();
				}
			};

			/**
			 * Same as dialogCreatedClickListener, for the joined confirmation.
			 */
			DialogInterface.OnClickListener dialogJoinedClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openingActivity = true;
					finish();
				}
			};

			/**
			 * Opens the date picker that onCreateDialog builds under DATE_DIALOG_ID;
			 * timeChangeListener does the same for TIME_DIALOG_ID.
			 */
			private View.OnClickListener dataChangeListener = new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					try {
						showDialog(DATE_DIALOG_ID);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};

			private View.OnClickListener timeChangeListener = new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					try {
						showDialog(TIME_DIALOG_ID);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};

			/**
			 * Same StreetActivity round trip as changeListener, started from the form's
			 * change-address button.
			 */
			private View.OnClickListener pickupChangeListener = new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					try {
						// Crida a l'activitat StreetActivity, es diu amb
						// startActivityForResult
						Intent newIntent = new Intent().setClass(
								SharedActivity.this, StreetActivity.class);
						startActivityForResult(newIntent, STREET_CHANGE);
						openingActivity = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};

			/**
			 * Shows the conditions layout in a plain dialog that has no buttons of its own.
			 */
			private View.OnClickListener conditionsListener = new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					try {
						AlertDialog.Builder popupBuilder = new AlertDialog.Builder(SharedActivity.this);
						popupBuilder.setView(((LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.conditions, null));
						popupBuilder.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};

			/**
			 * Accepts a picked day only inside isInDateInterval; otherwise the picker is moved
			 * back to the stored day and a toast explains why.
			 */
			private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

				public void onDateSet(DatePicker view, int year, int monthOfYear,
						int dayOfMonth) {
					// Graba los datos elegidos por el usuario
					Calendar selectedDate = Calendar.getInstance();
					// Time fields are zeroed so the difference from fromDate is whole days: today
					// + 7 gives 7 and passes, today + 8 gives 8 and fails, yesterday gives -1 and
					// fails.
					selectedDate.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
					selectedDate.set(Calendar.MILLISECOND, 0);

					if (!isInDateInterval(selectedDate)) {
						view.updateDate(mYear, mMonth, mDay);
						showAlert(getString(R.string.shared_datetime_error));
					} else {
						mYear = year;
						mMonth = monthOfYear;
						mDay = dayOfMonth;

						updateDateDisplay();
					}
				}

			};

			/**
			 * Stores the time without checking it; the GENERAL_HOUR_INTERVAL rule is enforced
			 * later by validateFields and createService.
			 */
			private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					// Graba los datos elegidos por el usuario
					mHour = hourOfDay;
					mMinute = minute;

					updateTimeDisplay();

				}

			};

			/**
			 * Moves from the detail page back to the form to join selectedCandidate. Unregistered
			 * users get the registration fields, others extra top padding; the route section and
			 * share-with-women row are hidden because the service already fixes them, and the
			 * request button shows the join image.
			 */
			private View.OnClickListener addToServiceListener = new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					try {
						if (DataModel.getInstance().getApplicationMode() == DataModel.UNLOGGED) {
							showRegisterInfo();
						}
						else {
							TextView tempTextView = (TextView) findViewById(R.id.SharedPassengersTextView);
							tempTextView.setPadding(0, 20, 0, 0);
						}
						sharedJoinTrip = true;
						ImageButton tempImageButton = (ImageButton) findViewById(R.id.SharedRequestButton);
						tempImageButton.setBackgroundResource(getResources()
								.getIdentifier(
										getString(R.string.ic_shared_join_request),
										"drawable", getPackageName()));
						LinearLayout tempLayout = (LinearLayout) findViewById(R.id.SharedRouteLayout);
						tempLayout.setVisibility(View.GONE);
						hideShareWomenInfo();
						ApplyNextAnimation();
						Log.v("SHARED ACTIVITY", "show previous 1");
						JoinUpApplication.getGaTracker().set(Fields.SCREEN_NAME, "/android/Unirse a Taxi Compartido");
						// showPrevious from the detail child (2) lands on the form child (1).
						flipper.showPrevious();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};

			/**
			 * Reads the code from the EditText next to the pressed button through its parent,
			 * hides the keyboard and sends validatePassenger; the reply comes back under
			 * VALIDATE_PASSENGER.
			 */
			private View.OnClickListener validateOkListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						showProcessDialog("", getString(R.string.register_validating_passenger));
						View parentView = (View) v.getParent();
						String token = ((EditText) parentView.findViewById(R.id.RegisterValidateCodeEditText)).getText().toString();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow((((EditText) parentView.findViewById(R.id.RegisterValidateCodeEditText)).getWindowToken()),
								0);
						Passenger passenger = DataModel.getInstance().getPassenger(SharedActivity.this);
						HttpManager httpManager = HttpManager.getInstance();
						httpManager.validatePassenger(passenger.getId(), token, httpHandler);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};

			// -------------------------------------------------------------------
			// Definició de mètodes que s'utilitzaran al llarg de la classe que
			// extén l'activitat inicial
			// -------------------------------------------------------------------

			@Override
			public void onConfigurationChanged(Configuration newConfig) {
				super.onConfigurationChanged(newConfig);
			}

			/**
			 * Builds the screen: reads the launch extras, wires views, sets form defaults,
			 * configures the business-trip and credit-card rows, adds the map overlays and starts
			 * the first services search.
			 */
			@Override
			public void onCreate(Bundle savedInstanceState) {

				super.onCreate(savedInstanceState);

				// FEATURE_CUSTOM_TITLE has to be requested before setContentView, and its layout
				// set after it, as the platform requires.
				requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
				setContentView(R.layout.shared_flipper);
				getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
						R.layout.window_title_bar_shared);
				
				// We get the ViewFlipper
				flipper = (ViewFlipper) this.findViewById(R.id.shared_flipper);

				application = (JoinUpApplication) this.getApplication();
				mSlidingLayer = (SlidingLayer) findViewById(R.id.slidingLayer1);
				// Extras carry the pick-up address, its coordinates in micro-degrees and the
				// current Location; without extras the activity finishes with openingActivity set,
				// as elsewhere.
				Bundle bundle = this.getIntent().getExtras();
				if (bundle != null) {
					pickUpAddress = bundle.getString("pickUpAddress");
					pickUpLat = bundle.getInt("pickUpLat");
					pickUpLon = bundle.getInt("pickUpLon");
					currentLocation = (Location) bundle.get("currentLocation");
				}
				else {
					openingActivity = true;
					finish();
				}

				// eventsDefinition must come before updateDateInfo and updateTimeInfo: it assigns
				// dateTextView and timeTextView, which their display updates write to, and it
				// creates destinationByCity.
				eventsDefinition();
				setPushListener();
				updateDateInfo();
				updateTimeInfo();
				businessTripCheckBox = (CheckBox) this.findViewById(R.id.BusinessTripCheckBox);
				// UNLOGGED means not registered yet, and the register fields are shown on the form.
				if (DataModel.getInstance().getApplicationMode() == DataModel.UNLOGGED) {
					showRegisterInfo();
				}
				else {
					View BusinessTripRelativeLayout = findViewById(R.id.BusinessTripRelativeLayout);
					View CodeComplaintRelativeLayout = findViewById(R.id.CodeComplaintRelativeLayout);
					Passenger passenger = DataModel.getInstance().getPassenger(this);
					// A logged-in passenger without a company name gets no business-trip or
					// complaint-code rows, and the box is unchecked so createSharedService sends
					// use "0".
					if(passenger.getNameCompany().equals("")){
						BusinessTripRelativeLayout.setVisibility(View.GONE);
						CodeComplaintRelativeLayout.setVisibility(View.GONE);
						businessTripCheckBox.setChecked(false);
					}
			
				}	
				
				Passenger passenger = DataModel.getInstance().getPassenger(this);
				if(passenger != null) 
				{
					// Credit card payment is hidden and unchecked when the business trip is ticked
					// for a company whose payment type is PASSENGER_TYPE_PAYMENT_END_MONTH; in
					// every other case the row is shown.
					if(businessTripCheckBox.isChecked() && !passenger.getNameCompany().equals("") && passenger.getTypePayment() == Passenger.PASSENGER_TYPE_PAYMENT_END_MONTH){
						CheckBox creditCardCheckBox = 	(CheckBox) findViewById(R.id.SharedCreditCardCheckBox);
						creditCardCheckBox.setChecked(false);
						findViewById(R.id.SharedCreditCardRelativeLayout).setVisibility(View.GONE);
					}
					else{
						findViewById(R.id.SharedCreditCardRelativeLayout).setVisibility(View.VISIBLE);
					}
			
					// Re-applies the credit-card rule on each tap, and clears and hides the
					// complaint code when the box is unticked so an old code is not sent.
					businessTripCheckBox.setOnClickListener((new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {			
							Passenger passenger = DataModel.getInstance().getPassenger(SharedActivity.this);
							if(businessTripCheckBox.isChecked() && !passenger.getNameCompany().equals("") && passenger.getTypePayment() == Passenger.PASSENGER_TYPE_PAYMENT_END_MONTH){
								CheckBox creditCardCheckBox = 	(CheckBox) findViewById(R.id.SharedCreditCardCheckBox);
								creditCardCheckBox.setChecked(false);
								findViewById(R.id.SharedCreditCardRelativeLayout).setVisibility(View.GONE);
							}
							else{
								findViewById(R.id.SharedCreditCardRelativeLayout).setVisibility(View.VISIBLE);
							}
							if(!businessTripCheckBox.isChecked()){
								EditText codeComplaintEditText =  (EditText) findViewById(R.id.CodeComplaintEditText);
								codeComplaintEditText.setText("");
								findViewById(R.id.CodeComplaintRelativeLayout).setVisibility(View.GONE);
							}
							else{
								findViewById(R.id.CodeComplaintRelativeLayout).setVisibility(View.VISIBLE);
							}
						}
					})); 
				} 
				else{
					// With no stored passenger the business-trip and complaint-code rows are
					// hidden and the box unchecked.
					View BusinessTripRelativeLayout = findViewById(R.id.BusinessTripRelativeLayout);
					View CodeComplaintRelativeLayout = findViewById(R.id.CodeComplaintRelativeLayout);
						BusinessTripRelativeLayout.setVisibility(View.GONE);
						CodeComplaintRelativeLayout.setVisibility(View.GONE);
						businessTripCheckBox.setChecked(false);
				}

				// Localització i definició de controls
				setMapControls();
				// setMapControls above assigns mapView, which the overlay methods below need; the
				// street label stays hidden until the first fix or map move.
				hideStreetInfo();
				addMyLocation();
				addMoveOverlayToMap();
				addServicesSharedOverlayToMap();
				showWelcomeAlert();
				
				// firstTime=true lets an empty answer recentre on the city around the pick-up
				// point.
				getSharedServices(true, false);
		   	 	JoinUpApplication.getGaTracker().set(Fields.SCREEN_NAME, "/android/Mapa de compartidos");
			} 
		
			/**
			 * Sends an app-view hit on every start, apart from the screen name set in onCreate.
			 */
			@Override
			public void onStart() { 
				super.onStart(); 
				// Track the open app
				JoinUpApplication.getGaTracker().send(MapBuilder.createAppView().build()); 
			} 
			

			/**
			 * Shows the welcome bubble in a cancelable dialog; the drawable is found through
			 * getIdentifier from the name held in ic_shared_bubble.
			 */
			public void showWelcomeAlert() {
				Dialog dialog = new Dialog(SharedActivity.this, R.style.myDialog);
				LayoutInflater inflater = (LayoutInflater) this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				View tempView = inflater.inflate(R.layout.shared_dialog_welcome, null);
				ImageView tempImageView = (ImageView) tempView.findViewById(R.id.SharedDialogWelcomeImageView);
				tempImageView.setImageResource(getResources().getIdentifier(
						SharedActivity.this.getString(R.string.ic_shared_bubble), "drawable",
						SharedActivity.this.getPackageName()));
				dialog.setCancelable(true);
				dialog.setContentView(tempView);
				dialog.show();
			}

			/**
			 * Header lines written by the filter dialogs and by map moves to show the active
			 * destination and date filters.
			 */
			public void setMyTitle(String title) { 
				TextView tempTextView = (TextView) findViewById(R.id.HeaderFilterTextView);
				tempTextView.setText(title);
			}

			public void setMySubTitle(String title) {
				TextView tempTextView = (TextView) findViewById(R.id.HeaderFilter2TextView);
				tempTextView.setText(title);
			}

			/**
			 * Back walks the screens: leave create mode on the map, return from the detail page
			 * straight to the map, step back from the form, or finish from the browsing map. Other
			 * keys go to the superclass; back is reported as handled.
			 */
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				boolean handled = true;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					int flipperViewId = flipper.getCurrentView().getId();
					// Create mode on the map: bring back the sliding layer hidden on entry,
					// restore the saved view and return to browsing.
					if(isInCreateMode && flipperViewId == R.id.shared_map){
						mSlidingLayer.setVisibility(View.VISIBLE);
						Log.v("SHARED ACTIVITY", "onkeydown 1");
						Log.v("SHARED ACTIVITY", "onkeydown keycode_back");
						restoreMapZoomAndCenter();
						setCreateMode(false);
						JoinUpApplication.getGaTracker().set(Fields.SCREEN_NAME, "/android/Mapa de compartidos");
					} else if (flipperViewId == R.id.service_detail) {
						// setCreateMode(false) also redraws the markers and the browsing header
						// that showServiceDetailsClick replaced.
						Log.v("SHARED ACTIVITY", "onkeydown 2");
						JoinUpApplication.getGaTracker().set(Fields.SCREEN_NAME, "/android/Mapa de compartidos");
						restoreMapZoomAndCenter();
						setCreateMode(false);
						ApplyPrevAnimation();
						flipper.setDisplayedChild(0);
					} else if (flipperViewId != R.id.shared_map) {
						// Only the form remains here, and showPrevious from child 1 returns to the
						// map.
						Log.v("SHARED ACTIVITY", "onkeydown 3");
						JoinUpApplication.getGaTracker().set(Fields.SCREEN_NAME, "/android/Mapa de compartidos");
						ApplyPrevAnimation();
						flipper.showPrevious();
					} else { 
						Log.v("SHARED ACTIVITY", "onkeydown 4");
						// openingActivity keeps onPause from treating this deliberate finish like
						// leaving the app.
						openingActivity = true;
						finish();
					}
				} else {
					handled = super.onKeyDown(keyCode, event);
				}
				return handled;
			}

			// Quan es fa el resume
			@Override
			protected void onResume() {
				// The push listener is set again on every resume because an ordinary pause clears
				// it.
				super.onResume();
				setPushListener();
				// Esto indica que no se cierra el socket
				if (!openingActivity) {
					application.enableLocationAndSocket();
				}
				// Reset so that the next pause not flagged by a deliberate transition turns
				// location and socket off.
				openingActivity = false;
				myLocationOverlay.enableMyLocation();
			}

			// Quan es fa el pause
			@Override
			protected void onPause() {
				// Location updates stop on every pause; the push listener and socket stop only
				// when openingActivity is false.
				super.onPause();
				// Esto indica que no se cierra el socket
				if (!openingActivity) {
					removePushListener();
					application.disableLocationAndSocket();
				}
				myLocationOverlay.disableMyLocation();
				if (welcomeDialog != null) {
					welcomeDialog.dismiss();
				}
			}

			/**
			 * Routes the two filter buttons by view id; the sliding layer is closed before the
			 * dialog opens.
			 */
			public void filterButtonClicked(View v) {
				switch (v.getId()) {
				case R.id.SharedFilterDestinationButton:
					if (mSlidingLayer.isOpened()) {
						Log.v("SHARED ACTIVITY", "DestB mSliding is Opened");
						mSlidingLayer.closeLayer(true);
					}
					showDialogFilterDestinations();
					break;
				case R.id.SharedFilterDateButton:
					if (mSlidingLayer.isOpened()) { 
						Log.v("SHARED ACTIVITY", "DateB mSliding is Opened");
						mSlidingLayer.closeLayer(true);
					}
					showDialogFilterDates();
					break;
				}
			}

			/**
			 * Builds the destination choices for the city containing the pick-up point: "all" at 0
			 * then the city's destinations, or a single "none" entry when no city matches. The
			 * chosen index is stored, remembered for this city, shown in the header and triggers a
			 * filtered refetch.
			 */
			private void showDialogFilterDestinations() {
				indexCity = getCityPositionByOrigin();

				if (indexCity >= 0) {
					selectedCity = DataModel.getInstance().getCities().get(indexCity);
				} else {
					selectedCity = null;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(SharedActivity.this);
				builder.setTitle(getResources().getString(R.string.shared_filter_destinations_title));

				// Example: destinations [A, B] give choices ["all", A, B]; tapping B gives which =
				// 2 and selectedDestination = destinations.get(1).
				ArrayList<Destination> destinationsTemp = null;
				final CharSequence[] choiceList;
				if (selectedCity != null) {
					destinationsTemp = selectedCity.getDestinations();
					choiceList = new CharSequence[destinationsTemp.size() + 1];
					choiceList[0] = getResources().getString(R.string.shared_filter_all_destinations);
					for (int i = 0; i < destinationsTemp.size(); i++) {
						choiceList[i + 1] = destinationsTemp.get(i).getName();
					}
				} else {
					choiceList = new CharSequence[1];
					choiceList[0] = getResources().getString(R.string.shared_filter_none_destinations);
				}
				final ArrayList<Destination> destinations = destinationsTemp;

				builder.setSingleChoiceItems(choiceList, selectedFilterDestination,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						selectedFilterDestination = which;
						// Header rules: nothing filtered shows the default title with an empty
						// subtitle; a destination alone sets the title plus an "all dates"
						// subtitle; with a date filter active only the title changes.
						if (selectedFilterDestination == 0 && selectedFilterDate == 0) {
							setMyTitle(getResources().getString(R.string.shared_filter_title));
							setMySubTitle("");
						} else if (selectedFilterDate == 0) {
							setMyTitle(choiceList[which].toString());
							setMySubTitle(getResources().getString(
									R.string.shared_filter_all_dates));
						} else {
							setMyTitle(choiceList[which].toString());
						}
						destinationByCity.put(indexCity, selectedFilterDestination);
						// Choosing "all" leaves selectedDestination as it was; getSharedServices
						// ignores it while selectedFilterDestination is 0.
						if (selectedFilterDestination > 0) {
							selectedDestination = destinations.get(selectedFilterDestination - 1);
						}
						// filtered=true makes an empty answer show the no-candidates toast.
						getSharedServices(false, true);
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();

				alert.show();
			}

			/**
			 * Offers "all", today, tomorrow and five more days written as weekday and full date in
			 * the default locale; the chosen position goes into selectedFilterDate and the
			 * subtitle, and triggers a filtered refetch.
			 */
			private void showDialogFilterDates() {
				AlertDialog.Builder builder = new AlertDialog.Builder(SharedActivity.this);
				builder.setTitle(getResources().getString(R.string.shared_filter_dates_title));

				SimpleDateFormat formatter = new SimpleDateFormat("EEEE, d MMMM yyyy", Locale
						.getDefault());

				// Starts at tomorrow and advances one day before each formatted entry, so position
				// 3 is today + 2 and position 7 is today + 6, matching getSharedServices' today +
				// (n - 1).
				Calendar c = Calendar.getInstance();
				c.add(Calendar.DAY_OF_MONTH, 1);

				final CharSequence[] choiceList = new CharSequence[DATE_PICKER_INTERVAL + 1];
				choiceList[0] = getResources()
						.getString(R.string.shared_filter_all_dates);
				choiceList[1] = getResources().getString(R.string.shared_filter_today);
				choiceList[2] = getResources().getString(R.string.shared_filter_tomorrow);
				for (int i = 3; i <= DATE_PICKER_INTERVAL; i++) {
					c.add(Calendar.DAY_OF_MONTH, 1);
					choiceList[i] = formatter.format(c.getTime());
				}

				builder.setSingleChoiceItems(choiceList, selectedFilterDate,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						selectedFilterDate = which;
						// Mirrors the destination dialog: a date alone gives an "all destinations"
						// title and the date as subtitle; with a destination filter active only
						// the subtitle changes.
						if (selectedFilterDestination == 0 && selectedFilterDate == 0) {
							setMyTitle(getResources().getString(R.string.shared_filter_title));
							setMySubTitle("");
						} else if (selectedFilterDestination == 0) {
							setMyTitle(getResources().getString(
									R.string.shared_filter_all_destinations));
							setMySubTitle(choiceList[which].toString());
						} else {
							setMySubTitle(choiceList[which].toString());
						}
						getSharedServices(false, true);
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();

				alert.show();
			}

			/**
			 * Attaches listeners and images to the buttons and sets up the form's spinners. Button
			 * images are looked up by name through getIdentifier from string resources.
			 */
			private void eventsDefinition() {
				ImageButton tempImageButton = (ImageButton) findViewById(R.id.SharedFilterButton);
				tempImageButton.setOnClickListener(filterSliderListener);
				tempImageButton.setImageResource(getResources().getIdentifier(
						getString(R.string.ic_shared_new_filter), "drawable", getPackageName()));

				tempImageButton = (ImageButton) findViewById(R.id.SharedCreateButton);
				tempImageButton.setOnClickListener(filterCreateListener);
				tempImageButton.setImageResource(getResources().getIdentifier(
						getString(R.string.ic_shared_new_create), "drawable", getPackageName()));

				// The request button uses a background rather than an image, because
				// filterCreateStartListener and addToServiceListener swap that background between
				// the create and join pictures.
				tempImageButton = (ImageButton) findViewById(R.id.SharedRequestButton);
				tempImageButton.setOnClickListener(nextListener);
				tempImageButton.setBackgroundResource(getResources().getIdentifier(
						getString(R.string.ic_shared_new_create_start), "drawable",
						getPackageName()));

				tempImageButton = (ImageButton) findViewById(R.id.SharedCreateStartButton);
				tempImageButton.setOnClickListener(filterCreateStartListener);
				tempImageButton.setImageResource(getResources().getIdentifier(
						getString(R.string.ic_shared_new_create_start), "drawable",
						getPackageName()));

				tempImageButton = (ImageButton) findViewById(R.id.SharedJoinButton);
				tempImageButton.setOnClickListener(addToServiceListener);
				tempImageButton.setImageResource(getResources().getIdentifier(
						getString(R.string.ic_shared_join_request), "drawable", getPackageName()));

				tempImageButton = (ImageButton) findViewById(R.id.CenterImageButton);
				tempImageButton.setOnClickListener(centerListener);

				Button tempButton = (Button) findViewById(R.id.ChangeButton);
				tempButton.setOnClickListener(changeListener);

				tempButton = (Button) findViewById(R.id.ActionServiceButton);
				tempButton.setOnClickListener(cancelServiceListener);

				// dateTextView and timeTextView are captured here for updateDateDisplay and
				// updateTimeDisplay.
				dateTextView = (TextView) findViewById(R.id.SharedDayDataTextView);
				tempButton = (Button) findViewById(R.id.SharedChangeDayButton);
				tempButton.setOnClickListener(dataChangeListener);

				timeTextView = (TextView) findViewById(R.id.SharedHourDataTextView);
				tempButton = (Button) findViewById(R.id.SharedChangeHourButton);
				tempButton.setOnClickListener(timeChangeListener);

				tempButton = (Button) findViewById(R.id.SharedChangePickUpAddressButton);
				tempButton.setOnClickListener(pickupChangeListener);
				
				TextView tempTextView = (TextView) findViewById(R.id.SharedConditionsTextView);
				tempTextView.setOnClickListener(conditionsListener);

				// Spinner positions are sent as counts: passengers as position + 1, so position 0
				// means one, and suitcases as the position itself.
				Spinner spinner = (Spinner) findViewById(R.id.SharedPassengersSpinner);
				ArrayAdapter<CharSequence> adapter;
				adapter = ArrayAdapter.createFromResource(this, R.array.passengersArray,
						android.R.layout.simple_spinner_item);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);

				spinner = (Spinner) findViewById(R.id.SharedSuitcasesSmallSpinner);
				adapter = ArrayAdapter.createFromResource(this, R.array.suitcasesSmallArray,
						android.R.layout.simple_spinner_item);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);

				spinner = (Spinner) findViewById(R.id.SharedSuitcasesLargeSpinner);
				adapter = ArrayAdapter.createFromResource(this, R.array.suitcasesLargeArray,
						android.R.layout.simple_spinner_item);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);

				// Created here, so eventsDefinition must run before any map move or filter choice
				// reads it.
				destinationByCity = new SparseIntArray();
			}

			/**
			 * Fills the form's city spinner with a placeholder "select" city (id "-1", holding one
			 * destination with id "-1") at position 0, selects the pick-up city, and keeps
			 * selectedCity and selectedDestination in step with both spinners.
			 */
			private void setCitiesAndDestinationSpinners() {

				Spinner spinner = (Spinner) findViewById(R.id.CitiesSpinner);

				// A copy, so inserting the placeholder leaves DataModel's list and its indexes
				// unchanged.
				ArrayList<City> cities = new ArrayList<City>(DataModel.getInstance()
						.getCities());

				City placeholderCity = new City();
				placeholderCity.setId("-1");
				placeholderCity.setName(getString(R.string.select));
				Destination placeholderDestination = new Destination();
				placeholderDestination.setId("-1");
				placeholderDestination.setName(getString(R.string.select));
				placeholderCity.addDestination(placeholderDestination);
				cities.add(0, placeholderCity);

				MyCitiesAdapter myCitiesAdapter = new MyCitiesAdapter(cities);
				spinner.setAdapter(myCitiesAdapter);

				// Spinner positions are one past DataModel indexes. If the pick-up city is already
				// selectedCity, the spinner keeps it and forceDestination restores the
				// destination; otherwise index + 1 is chosen, e.g. DataModel index 2 gives
				// position 3 and -1 (no city) gives the placeholder at 0.
				if (selectedCity != null
						&& getCityPositionByOrigin() == cities.indexOf(selectedCity) - 1) {
					spinner.setSelection(cities.indexOf(selectedCity));
					forceDestination = true;
				}
				else
				{
					spinner.setSelection(getCityPositionByOrigin() + 1);
				}

				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int pos,
							long id) {
						// Each city selection rebuilds the destination spinner. While
						// forceDestination is set and selectedDestination is in the new list, it
						// is reselected; once it is absent the flag drops.
						selectedCity = (City) parent.getItemAtPosition(pos);
						Spinner spinner = (Spinner) findViewById(R.id.DestinationsSpinner);
						MyDestinationsAdapter myDestinationsAdapter = new MyDestinationsAdapter(
								selectedCity.getDestinations());
						spinner.setAdapter(myDestinationsAdapter);
						if (forceDestination && selectedCity.getDestinations().indexOf(selectedDestination) >= 0) {
							spinner.setSelection (selectedCity.getDestinations().indexOf(selectedDestination));
						} else {
							forceDestination = false;
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

				spinner = (Spinner) findViewById(R.id.DestinationsSpinner);
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int pos,
							long id) {
						// The placeholder destination is stored too; validateFields rejects it by
						// its "-1" id.
						selectedDestination = (Destination) parent.getItemAtPosition(pos);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
			}

			/**
			 * Zooms to 17 on the GPS position with the street label hidden and shows it again when
			 * the animation ends, so the lookup uses the final centre; without a position only a
			 * toast appears.
			 */
			private void centerMapAndShowStreetInfo() {
				if (currentLocation != null) {
					hideStreetInfo();
					mapController.setZoom(17);
					mapController.animateTo(myLocationOverlay.getMyLocation(), new Runnable() {
						public void run() {
							showStreetInfo();
						}
					});
				} else {
					showAlert(getString(R.string.main_no_position));
				}
			}

			/**
			 * Switches the map between browsing and picking a pick-up point. Entering clears
			 * markers and shows the centre dot, create buttons, create header and GPS bar, then
			 * recentres on the user; leaving redraws markers from candidates without a new request
			 * and restores the browsing header and buttons.
			 */
			private void setCreateMode(boolean createMode) {
				isInCreateMode = createMode;
				if(isInCreateMode){
					// A new service is being started, so any earlier join choice is dropped.
					sharedJoinTrip = false;
					servicesOverlay.clear();
					ImageView imageView = (ImageView) findViewById(R.id.DotImageView);
					imageView.setVisibility(View.VISIBLE);
					
					LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.MainButtonsShareLayout);
					buttonLayout.setVisibility(View.GONE);
					buttonLayout = (LinearLayout) findViewById(R.id.MainButtonsShareCreateLayout);
					buttonLayout.setVisibility(View.VISIBLE);
					
					LinearLayout headerLayout = (LinearLayout) findViewById(R.id.HeaderSharedLayout);
					headerLayout.setVisibility(View.GONE);
					headerLayout = (LinearLayout) findViewById(R.id.HeaderSharedCreateLayout);
					headerLayout.setVisibility(View.VISIBLE);
					headerLayout = (LinearLayout) findViewById(R.id.HeaderSharedServiceDetailLayout);
					headerLayout.setVisibility(View.GONE);
					
					LinearLayout gpsLayout = (LinearLayout) findViewById(R.id.GPSLinearLayout);
					gpsLayout.setVisibility(View.VISIBLE);
					centerMapAndShowStreetInfo();
				}else{
					reloadCandidates();
					
					ImageView imageView = (ImageView) findViewById(R.id.DotImageView);
					imageView.setVisibility(View.GONE);
					
					LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.MainButtonsShareLayout);
					buttonLayout.setVisibility(View.VISIBLE);
					buttonLayout = (LinearLayout) findViewById(R.id.MainButtonsShareCreateLayout);
					buttonLayout.setVisibility(View.GONE);
					
					LinearLayout headerLayout = (LinearLayout) findViewById(R.id.HeaderSharedLayout);
					headerLayout.setVisibility(View.VISIBLE);
					headerLayout = (LinearLayout) findViewById(R.id.HeaderSharedCreateLayout);
					headerLayout.setVisibility(View.GONE);
					headerLayout = (LinearLayout) findViewById(R.id.HeaderSharedServiceDetailLayout);
					headerLayout.setVisibility(View.GONE);
					
					LinearLayout gpsLayout = (LinearLayout) findViewById(R.id.GPSLinearLayout);
					gpsLayout.setVisibility(View.GONE);
					hideStreetInfo();
				}
			}

			/**
			 * Returns the DataModel index of the first city whose centre lies within its radius of
			 * the pick-up point, or -1. Micro-degree values are divided by 1,000,000 for calcDist,
			 * e.g. 41385000 becomes 41.385, and the radius is compared with calcDist's metre
			 * result.
			 */
			private int getCityPositionByOrigin() {

				ArrayList<City> cities = DataModel.getInstance().getCities();

				int i = 0;
				boolean found = false;
				while (i < cities.size() && !found) {
					City city = cities.get(i);
					if (calcDist(((double) pickUpLat) / 1000000, ((double) pickUpLon) / 1000000,
							((double) city.getLatitude()) / 1000000,
							((double) city.getLongitude()) / 1000000) <= city.getRadius()) {
						found = true;
					} else {
						i++;
					}
				}
				if (!found) {
					i = -1;
				}
				return i;

			}

			/**
			 * Same search using currentLocation, which is already in degrees; -1 when there is no
			 * location or no city covers it.
			 */
			private int getCityPositionByMyLocation() {

				ArrayList<City> cities = DataModel.getInstance().getCities();

				int i = 0;
				boolean found = false;
				if (currentLocation != null) {
					while (i < cities.size() && !found) {
						City city = cities.get(i);
						if (calcDist(currentLocation.getLatitude(),
								currentLocation.getLongitude(),
								((double) city.getLatitude()) / 1000000,
								((double) city.getLongitude()) / 1000000) <= city.getRadius()) {
							found = true;
						} else {
							i++;
						}
					}
				}
				if (!found) {
					i = -1;
				}
				return i;

			}

			// -------------------------------------------------------------------
			// Definició de mètodes per l'ús de PUSH
			// -------------------------------------------------------------------
			// Indica quin és l'event generat per a attender els missatges PUSH
			private void setPushListener() {
				// createPendingResult returns a PendingIntent that, when sent, delivers to this
				// activity's onActivityResult under PUSH_EVENT. It is stored in C2DMBaseReceiver's
				// static pi; FLAG_UPDATE_CURRENT keeps an existing matching intent and replaces
				// its extras.
				final Intent notificationIntent = new Intent(this, SharedActivity.class);
				C2DMBaseReceiver.pi = this.createPendingResult(PUSH_EVENT, notificationIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
			}

			// Eliminar el PUSH event
			private void removePushListener() {
				// With the static cleared, later pushes are no longer routed to this activity.
				C2DMBaseReceiver.pi = null;
			}

			// -------------------------------------------------------------------
			// Definició de mètodes del servei REST
			// -------------------------------------------------------------------

			private boolean validateFields(boolean sharedJoinTrip) {
				// Logged-in users: joining needs no further check, while creating needs a pick-up
				// at least GENERAL_HOUR_INTERVAL minutes ahead and a real city and destination,
				// each failure toasting and stopping. Unregistered users are checked only on
				// phone, name and conditions. The parameter hides the field of the same name.
				boolean result = false;
				if (DataModel.getInstance().getApplicationMode() != DataModel.UNLOGGED){	
					result = true;
					if(!sharedJoinTrip){
						// selectedCity and selectedDestination are expected to be set by the
						// form's spinner listeners by now; their placeholders carry id "-1".
						Calendar selectedDate = Calendar.getInstance();
						selectedDate.set(mYear, mMonth, mDay, mHour, mMinute, 0);
						selectedDate.set(Calendar.MILLISECOND, 0);
	
						if (!isInGeneralInterval(selectedDate)) {
							result = false;
							showAlert(getString(R.string.shared_datetime_error));
						} else if (selectedCity.getId().compareTo("-1") == 0){
							result = false;
							showAlert(getString(R.string.shared_destination_to_share_city_error));
						} else if (selectedDestination.getId().compareTo("-1") == 0) {
							result = false;
							showAlert(getString(R.string.shared_destination_to_share_error));
						}
					}
	
				} else {
					EditText phoneEditText = (EditText) findViewById(R.id.SharedPhoneEditText);
					EditText nameEditText = (EditText) findViewById(R.id.SharedNameEditText);
					CheckBox conditionsCheckBox = (CheckBox) findViewById(R.id.SharedConditionsCheckBox);
					result = validateFieldsInner(phoneEditText, nameEditText, conditionsCheckBox);
				}
				return result;
			}
	
			/**
			 * Phone must be non-empty and digits only, name non-empty and conditions ticked;
			 * checks run in that order and the first failure is toasted.
			 */
			private boolean validateFieldsInner(EditText phoneEditText,
					EditText nameEditText, CheckBox conditionsCheckBox) {
				boolean result = false;
	
				if (phoneEditText.getText().toString().equals("")|| !isInteger(phoneEditText.getText().toString())) {
					showAlert(getString(R.string.shared_phone_error));
				} else if (nameEditText.getText().toString().equals("")) {
					showAlert(getString(R.string.shared_name_error));
				} else if (!conditionsCheckBox.isChecked()) {
					showAlert(getString(R.string.shared_conditions_error));
				} else {
					result = true;
				}
	
				return result;
			}
	
			/**
			 * Converts the pick-up from micro-degrees and returns true when it is less than
			 * BCN_AIRPORT_DISTANCE metres from the fixed point.
			 */
			private boolean isNearToBCNAirport(){
	
				double distance = calcDist(((double) pickUpLat) / 1000000, ((double) pickUpLon) / 1000000,
						BCN_AIRPORT_LATITUDE,
						BCN_AIRPORT_LONGITUDE); 
	
				return (distance < BCN_AIRPORT_DISTANCE);
			}
	
			/**
			 * True only when the pick-up is less than BCN_ST_JORDI_DISTANCE metres from the fixed
			 * point and the form's chosen day falls in the tournament range, both ends included.
			 */
			private boolean isNearToStJordi() {
	
				double distance = calcDist(((double) pickUpLat) / 1000000, ((double) pickUpLon) / 1000000,
						BCN_ST_JORDI_LATITUDE, BCN_ST_JORDI_LONGITUDE);
	
				boolean result = distance < BCN_ST_JORDI_DISTANCE;  
				if(result){
					// All three calendars are set to midnight with zero milliseconds, so the
					// comparisons are by day only; mHour and mMinute play no part.
					Calendar selectedDate = Calendar.getInstance();
					selectedDate.set(mYear, mMonth, mDay, 0, 0, 0);
					selectedDate.set(Calendar.MILLISECOND, 0);
					// Calendar months are zero-based
					Calendar tournamentBeginDate = Calendar.getInstance();
					tournamentBeginDate.set(BCN_ST_JORDI_TOURNAMENT_YEAR, BCN_ST_JORDI_TOURNAMENT_MONTH - 1, BCN_ST_JORDI_TOURNAMENT_BEGIN_DAY, 0, 0, 0);
					tournamentBeginDate.set(Calendar.MILLISECOND, 0);
					Calendar tournamentEndDate = Calendar.getInstance();
					tournamentEndDate.set(BCN_ST_JORDI_TOURNAMENT_YEAR, BCN_ST_JORDI_TOURNAMENT_MONTH - 1, BCN_ST_JORDI_TOURNAMENT_END_DAY, 0, 0, 0);
					tournamentEndDate.set(Calendar.MILLISECOND, 0);
	
					result = (selectedDate.equals(tournamentBeginDate) || selectedDate.after(tournamentBeginDate)) &&
							(selectedDate.equals(tournamentEndDate) || selectedDate.before(tournamentEndDate));
				}
	
				return result;
			}
	
			/**
			 * Requests services near the pick-up point, with filters sent as strings. Date filter
			 * n > 0 becomes today + (n - 1) as dd/MM/yyyy, so 1 is today and 2 tomorrow; empty
			 * strings are sent when no filter is chosen. The flags are kept in fields for the
			 * asynchronous reply.
			 */
			private void getSharedServices(boolean firstTime, boolean filtered) {
	
				Calendar cal = Calendar.getInstance();
				String dateTimePickUp = "";
				if (selectedFilterDate > 0) {
					cal.add(Calendar.DAY_OF_MONTH, selectedFilterDate - 1);
					SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
					dateTimePickUp = formatter.format(cal.getTime());
				}
				String idDestination = "";
				if (selectedFilterDestination > 0 && selectedDestination != null) {
					idDestination = selectedDestination.getId();
				}
	
				getSharedFirstTime = firstTime;
				getSharedFiltered = filtered;
				HttpManager httpManager = HttpManager.getInstance();
				httpManager.getAllSharedServices(String.valueOf(pickUpLat),
						String.valueOf(pickUpLon), idDestination, dateTimePickUp, httpHandler);
			}
	
			// -------------------------------------------------------------------
			// Definició de mètodes per a la gestió del mapa
			// -------------------------------------------------------------------
	
			// Definició dels controls del mapa
			private void setMapControls() {
				mapView = (MapView) findViewById(R.id.mapview);
				mapView.setBuiltInZoomControls(false);
			}
	
			// Afegir la capa de ubicació GPS al mapa
			private void addMyLocation() {
				// Adds the location overlay. Its onLocationChanged adopts a fix only when one is
				// already stored, isBetterLocation prefers the new one and it lies more than
				// GPS_MIN_DISTANCE metres away; super is called in every case so the overlay keeps
				// updating.
				mapController = mapView.getController();
	
				myLocationOverlay = new MyLocationOverlay(this, mapView) {
					@Override
					public void onLocationChanged(Location location) {
						try {
							if (currentLocation != null) {
								if (isBetterLocation(location, currentLocation)) {
									Double distance = calcDist(location.getLatitude(), location.getLongitude(), currentLocation.getLatitude(),currentLocation.getLongitude());
									if (distance > GPS_MIN_DISTANCE) {
										currentLocation = location;
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						super.onLocationChanged(location);
					}
				};
				
				// On the first fix the street label is shown for the map centre and
				// currentLocation is taken from that fix, which also fills it when the intent gave
				// none.
				myLocationOverlay.runOnFirstFix(new Runnable() {
					public void run() {
						showStreetInfo();
						currentLocation = myLocationOverlay.getLastFix();
					}
				});
				mapView.getOverlays().add(myLocationOverlay);
				myLocationOverlay.enableMyLocation();
			}
	
			/**
			 * Decides whether a new fix should replace the current best one; with no current fix
			 * the new one wins.
			 */
			private boolean isBetterLocation(Location location,
					Location currentBestLocation) {
				boolean result = false;
				if (currentBestLocation == null) {
					result = true;
				} else {
					// Outside a 30 s window time decides alone: more than GPS_TIME_DELTA newer is
					// better, more than GPS_TIME_DELTA older is worse.
					long timeDelta = location.getTime()
							- currentBestLocation.getTime();
					boolean isSignificantlyNewer = timeDelta > GPS_TIME_DELTA;
					boolean isSignificantlyOlder = timeDelta < -GPS_TIME_DELTA;
					boolean isNewer = timeDelta > 0;
	
					if (isSignificantlyNewer) {
						result = true;
					} else if (isSignificantlyOlder) {
						result = false;
					} else {
	
						// Within the window: more accurate wins, newer and not less accurate wins,
						// newer from the same provider and at most 200 m less accurate wins.
						// Example: 10 s newer, 250 m against 100 m gives 150, so true for the same
						// provider, false otherwise. The int cast makes a difference under 1 m
						// count as equal.
						int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
								.getAccuracy());
						boolean isLessAccurate = accuracyDelta > 0;
						boolean isMoreAccurate = accuracyDelta < 0;
						boolean isSignificantlyLessAccurate = accuracyDelta > GPS_ACCURACY_DELTA;
	
						boolean isFromSameProvider = isSameProvider(
								location.getProvider(),
								currentBestLocation.getProvider());
	
						if (isMoreAccurate) {
							result = true;
						} else if (isNewer && !isLessAccurate) {
							result = true;
						} else if (isNewer && !isSignificantlyLessAccurate
								&& isFromSameProvider) {
							result = true;
						}
					}
				}
				return result;
			}
	
			/**
			 * Null-aware equality: two nulls match, a single null does not.
			 */
			private boolean isSameProvider(String provider1, String provider2) {
				if (provider1 == null) {
					return provider2 == null;
				}
				return provider1.equals(provider2);
			}
	
			/**
			 * Adds an overlay whose callbacks hide the street label when a drag starts and act
			 * when it ends.
			 */
			private void addMoveOverlayToMap() {
				List<Overlay> mapOverlays = mapView.getOverlays();
				// Inicializamos el MapOverlay con el listener
				MoveOverlay.OnMapMoveListener mapListener = new MoveOverlay.OnMapMoveListener() {
					@Override
					public void mapMovingFinishedEvent() {
						// In create mode the end of a move only refreshes the address for the new
						// centre.
						if(isInCreateMode){
							showStreetInfo();
						}else{
							// In browse mode the centre becomes the search origin, and services
							// are refetched only when it enters a different city. That city's
							// remembered destination filter is restored, e.g. a remembered 2
							// selects destinations.get(1) and shows its name as title.
							GeoPoint centerGeoPoint = mapView.getMapCenter();
							pickUpLat = centerGeoPoint.getLatitudeE6();
							pickUpLon = centerGeoPoint.getLongitudeE6();
							int indexCityTemp = getCityPositionByOrigin();
							if(indexCityTemp != indexCity){
								candidates.clear(); 
								servicesOverlay.clear();
								indexCity = indexCityTemp;
								if (indexCity >= 0) {
									selectedCity = DataModel.getInstance().getCities().get(indexCity);
									selectedFilterDestination = destinationByCity.get(indexCity);
									if (selectedFilterDestination > 0) {
										selectedDestination = selectedCity.getDestinations().get(
												selectedFilterDestination - 1);
										setMyTitle(selectedDestination.getName());
									}
									getSharedServices(false, false);
								} else {
									// Outside every city the markers stay cleared and no request
									// is sent.
									selectedCity = null;
									setMyTitle(getResources().getString(
											R.string.shared_filter_all_destinations));
								}
							}
						}
					}
					@Override
					public void mapMovingStartedEvent() {
						hideStreetInfo(); 
					}
				};
	
				MoveOverlay moveOverlay = new MoveOverlay(mapListener);
				mapOverlays.add(moveOverlay);
			}
	
			public void enableMyLocation() { 
				myLocationOverlay.enableMyLocation();
			}
	
			public void disableMyLocation() {
				myLocationOverlay.disableMyLocation();
			}
	
			/**
			 * The default marker drawable is replaced per item in reloadCandidates; taps reach
			 * this activity through the listener.
			 */
			private void addServicesSharedOverlayToMap() {
				List<Overlay> mapOverlays = mapView.getOverlays();
				Drawable drawable = this.getResources().getDrawable(
						R.drawable.ic_main_servicemarker);
				servicesOverlay = new MyItemizedOverlay(drawable, this);
				servicesOverlay.setOnMyItemizedOverlayListener(this);
				servicesOverlay.setOnTap(true);
				mapOverlays.add(servicesOverlay);
			}
	
			/**
			 * Shows the women-only option, pre-ticked from the stored passenger's preference; a
			 * stored passenger must exist, which filterCreateStartListener checks before calling.
			 */
			private void showShareWomenInfo() {
				View tempLayout = findViewById(R.id.ShareWithWomenRelativeLayout);
				tempLayout.setVisibility(View.VISIBLE);
				CheckBox tempCheckBox = (CheckBox) findViewById(R.id.SharedShareWithWomenCheckBox);
				tempCheckBox.setChecked(DataModel.getInstance().getPassenger(this)
						.getShareWithWomen());
			}
	
			private void hideShareWomenInfo() {
				View tempLayout = findViewById(R.id.ShareWithWomenRelativeLayout);
				tempLayout.setVisibility(View.GONE);
			}
	
			public void hideStreetInfo() {
				Button tempButton = (Button) findViewById(R.id.ChangeButton);
				tempButton.setVisibility(View.GONE);
				TextView tempTextView = (TextView) findViewById(R.id.DirectionTextView);
				tempTextView.setVisibility(View.GONE);
				tempTextView = (TextView) findViewById(R.id.StreetTextView);
				tempTextView.setVisibility(View.GONE);
			}
	
			/**
			 * Shows the address label for the map centre, starting a street search only when the
			 * centre changed since the last one; the reply fills the label under SEARCH_STREET.
			 * The pick-up coordinates are set to the centre in every case.
			 */
			public void showStreetInfo() {
				Button tempButton = (Button) findViewById(R.id.ChangeButton);
				tempButton.setVisibility(View.VISIBLE);
				TextView tempTextView = (TextView) findViewById(R.id.DirectionTextView);
				tempTextView.setVisibility(View.VISIBLE);
				tempTextView = (TextView) findViewById(R.id.StreetTextView);
				tempTextView.setVisibility(View.VISIBLE);
				GeoPoint centerGeoPoint = mapView.getMapCenter();
				// Centres are compared in integer micro-degrees, so a move of a single unit starts
				// a new lookup.
				if (currentCenter == null
						|| (currentCenter.getLatitudeE6() != centerGeoPoint
								.getLatitudeE6() || currentCenter.getLongitudeE6() != centerGeoPoint
								.getLongitudeE6())) {
					tempTextView.setText(getString(R.string.main_searching_address));
					HttpManager httpManager = HttpManager.getInstance();
					httpManager.searchStreet(centerGeoPoint, httpHandler);
				}
				currentCenter = mapView.getMapCenter();
				pickUpLat = currentCenter.getLatitudeE6();
				pickUpLon = currentCenter.getLongitudeE6();
			}
	
			// -------------------------------------------------------------------
			// Definició de mètodes per a la gestió del registre d'usuaris
			// -------------------------------------------------------------------
	
			private void registerOrCreateService() {
				// Unregistered users are registered first, and validation later leads to
				// createSharedService through httpHandler; logged-in users go straight to
				// createService.
				if(DataModel.getInstance().getApplicationMode() == DataModel.UNLOGGED) {
					showProcessDialog("",
							getString(R.string.shared_registering_passenger));
					HttpManager httpManager = HttpManager.getInstance();
					String phone = ((EditText) findViewById(R.id.SharedPhoneEditText))
							.getText().toString();
					//Afegim 34 si tenim un número de 9 xifres a l'espanyol
					if (phone.length() == 9){
						// Example: 600000000, nine characters, is sent as 34600000000; any other
						// length is sent as typed.
						phone = "34" + phone;
					}
					String name = ((EditText) findViewById(R.id.SharedNameEditText))
							.getText().toString();
					String mail = ((EditText) findViewById(R.id.SharedMailEditText))
							.getText().toString();
					httpManager.passengerRegister(phone, name, mail,
							String.valueOf(3), "", true,
							DataModel.getInstance().getLocale(), httpHandler);
				} else {
					showProcessDialog("", getString(R.string.shared_searching_candidates));
					createService();
				}
			}
	
			private void createService() {
				// Hides the keyboard and re-checks the pick-up time, since minutes may have passed
				// while notices were open; a failure toasts instead of sending.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						((EditText) findViewById(R.id.SharedNameEditText)).getWindowToken(),
						0);
	
				Calendar selectedDate = Calendar.getInstance();
				selectedDate.set(mYear, mMonth, mDay, mHour, mMinute, 0);
				selectedDate.set(Calendar.MILLISECOND, 0);
	
				if (!isInGeneralInterval(selectedDate)) {
					showAlert(getString(R.string.shared_datetime_error));
				} else {
					createSharedService();
				}
			}
	
			/**
			 * Sends the new service: pick-up address and micro-degree coordinates, destination id,
			 * date as dd/MM/yyyy HH:mm, counts from the spinners, booleans as "true"/"false",
			 * business use as "1"/"0" and the complaint code.
			 */
			private void createSharedService() {
				showProcessDialog("", getString(R.string.shared_creating_service));
				Calendar selectedDate = Calendar.getInstance();
				// mMonth is zero-based and Calendar.set takes it as is, so mMonth 2 with mDay 5 at
				// 14:30 is formatted with 05/03 and 14:30.
				selectedDate.set(mYear, mMonth, mDay, mHour, mMinute, 0);
				selectedDate.set(Calendar.MILLISECOND, 0);
	
				SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
				String dateTimePickUp = formatter.format(selectedDate.getTime());
				int numPassengers = ((Spinner) findViewById(R.id.SharedPassengersSpinner))
						.getSelectedItemPosition() + 1;
				int smallCases = ((Spinner) findViewById(R.id.SharedSuitcasesSmallSpinner))
						.getSelectedItemPosition();
				int largeCases = ((Spinner) findViewById(R.id.SharedSuitcasesLargeSpinner))
						.getSelectedItemPosition();
				boolean shareWithWomen = ((CheckBox) findViewById(R.id.SharedShareWithWomenCheckBox))
						.isChecked();
				boolean creditCard = ((CheckBox) findViewById(R.id.SharedCreditCardCheckBox))
						.isChecked();
				boolean usePassenger = businessTripCheckBox.isChecked();
				String s_use = "0";
				if (usePassenger)
					s_use = "1";
				String codeComplaint = ((EditText) findViewById(R.id.CodeComplaintEditText)).getText().toString();
				HttpManager httpManager = HttpManager.getInstance();
				httpManager
						.newSharedService(DataModel.getInstance().getPassenger(this).getId(),
								pickUpAddress, String.valueOf(pickUpLat),
								String.valueOf(pickUpLon),
								selectedDestination.getId(), dateTimePickUp,
								String.valueOf(numPassengers), String.valueOf(smallCases),
								String.valueOf(largeCases), String.valueOf(shareWithWomen),
								String.valueOf(creditCard), s_use, codeComplaint, httpHandler);
			}
	
			/**
			 * Joins selectedCandidate with this passenger's seats, suitcases, payment and
			 * business-use data; pick-up, destination, time and the women-only option belong to
			 * the existing service and are not sent.
			 */
			private void joinSharedService() {
	
				int numPassengers = ((Spinner) findViewById(R.id.SharedPassengersSpinner))
						.getSelectedItemPosition() + 1;
				int smallCases = ((Spinner) findViewById(R.id.SharedSuitcasesSmallSpinner))
						.getSelectedItemPosition();
				int largeCases = ((Spinner) findViewById(R.id.SharedSuitcasesLargeSpinner))
						.getSelectedItemPosition();
				boolean creditCard = ((CheckBox) findViewById(R.id.SharedCreditCardCheckBox))
						.isChecked();
				boolean usePassenger = businessTripCheckBox.isChecked();
				String s_use = "0";
				if (usePassenger)
					s_use = "1";
				String codeComplaint = ((EditText) findViewById(R.id.CodeComplaintEditText)).getText().toString();
				showProcessDialog("", getString(R.string.shared_joining_service));
				HttpManager httpManager = HttpManager.getInstance();
				httpManager.joinSharedService(DataModel.getInstance().getPassenger(this).getId(),
						selectedCandidate.getId(), String.valueOf(numPassengers),
						String.valueOf(smallCases), String.valueOf(largeCases),
						String.valueOf(creditCard), s_use, codeComplaint, httpHandler);
			}
	
			/**
			 * Handles the StreetActivity result and push deliveries. A chosen address updates the
			 * form label, pickUpAddress and the coordinates, then recentres at zoom 17 when both
			 * coordinates are present; the street search that follows the animation writes its own
			 * result into pickUpAddress.
			 */
			protected void onActivityResult(int requestCode, int resultCode, Intent data) {
				// Inicializar los datos si eran del PUSH (UNA SOLA VEZ)
				if (requestCode == STREET_CHANGE) {
					// pushEvent only changes from false to true here; data can be null, e.g. for a
					// cancelled result.
					if (!pushEvent && data != null) {
						pushEvent = data.getBooleanExtra("pushEvent", false);
					}
					if (resultCode == RESULT_OK) {
						String address = data.getStringExtra("address");
						if (address != null) {
							TextView tempTextView = (TextView) findViewById(R.id.SharedPickUpAddressValueTextView);
							tempTextView.setText(address);
							pickUpAddress = address;
							pickUpLat = data.getIntExtra("lat", -1);
							pickUpLon = data.getIntExtra("lon", -1);
	
							// -1 is the getIntExtra default, meaning the extra was missing.
							if (pickUpLat != -1 && pickUpLon != -1) {
								hideStreetInfo();
								GeoPoint newCenter = new GeoPoint(pickUpLat, pickUpLon);
								mapController.setZoom(17);
								mapController.animateTo(newCenter, new Runnable() {
									public void run() {
										showStreetInfo();
									}
								});
							}
						}
					}
				} else if (requestCode == PUSH_EVENT) {
					// The push text and its flags are read from C2DMBaseReceiver's statics and
					// shown by the application object.
					String message = C2DMBaseReceiver.lastMessage;
					boolean noAlert = C2DMBaseReceiver.noAlertDialog;
					boolean noSound = C2DMBaseReceiver.noSound;
					pushEvent = true;
					application.showPushMessage(message, noAlert, noSound, this);
				}
			}
	
			private void showRegisterInfo() {
				LinearLayout tempLayout = (LinearLayout) findViewById(R.id.SharedRegisterlinearLayout);
				tempLayout.setVisibility(View.VISIBLE);
			}
	
			private void hideRegisterInfo() {
				LinearLayout tempLayout = (LinearLayout) findViewById(R.id.SharedRegisterlinearLayout);
				tempLayout.setVisibility(View.GONE);
			}

			/**
			 * Sets the form to today and fixes fromDate at today's midnight; called from onCreate,
			 * so the date window stays anchored to the day the screen opened.
			 */
			private void updateDateInfo() {
				final Calendar c = Calendar.getInstance();
				mYear = c.get(Calendar.YEAR);
				mMonth = c.get(Calendar.MONTH);
				mDay = c.get(Calendar.DAY_OF_MONTH);
				fromDate = Calendar.getInstance();
				fromDate.set(mYear, mMonth, mDay, 0, 0, 0);
				fromDate.set(Calendar.MILLISECOND, 0);
				updateDateDisplay();
			}
	
			private void updateTimeInfo() {
				final Calendar c = Calendar.getInstance();
				// The default time is the value from MyTimePickerDialog.getRoundedDate plus
				// GENERAL_HOUR_INTERVAL minutes.
				Calendar d = MyTimePickerDialog.getRoundedDate(c);
				d.add(Calendar.MINUTE, GENERAL_HOUR_INTERVAL);
				mHour = d.get(Calendar.HOUR_OF_DAY);
				mMinute = d.get(Calendar.MINUTE);
				updateTimeDisplay();
			}
	
			/**
			 * Shows the "today" string for today's date, otherwise DateFormat.LONG in the default
			 * locale.
			 */
			private void updateDateDisplay() {
				final Calendar c = Calendar.getInstance();
				c.set(mYear, mMonth, mDay, 0, 0, 0);
				c.set(Calendar.MILLISECOND, 0);
				if (isToday(c)) {
					dateTextView.setText(getString(R.string.shared_today));
				} else {
					DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
					dateTextView.setText(df.format(c.getTime()));
				}
			}
	
			private void updateTimeDisplay() {
				DecimalFormat dec = new DecimalFormat("00");
				// Two-digit fields: 9 and 5 give "09:05 ", with a trailing space.
				timeTextView.setText(new StringBuilder().append(dec.format(mHour))
						.append(":").append(dec.format(mMinute)).append(" "));
			}
	
			/**
			 * Called by showDialog the first time each id is used; the activity keeps the dialog
			 * after that, so mYear..mMinute are only the starting values of that first showing.
			 * Unknown ids return null.
			 */
			@Override
			protected Dialog onCreateDialog(int id) {
				Dialog dialog = null;
	
				switch (id) {
				case DATE_DIALOG_ID:
					dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
					break;
				case TIME_DIALOG_ID:
					dialog = new MyTimePickerDialog(this, mTimeSetListener, mHour, mMinute,
							true);
					break;
				}
				return dialog; 
			}
	
			/**
			 * True when the pick-up is at least GENERAL_HOUR_INTERVAL whole minutes after now,
			 * with now truncated to the minute. Example: now 10:00:40 counts as 10:00, so 10:14
			 * gives 14 and fails and 10:15 gives 15 and passes; past times give negative values
			 * and fail.
			 */
			private boolean isInGeneralInterval(Calendar calendar) {
				Calendar nowDate = Calendar.getInstance();
				nowDate.set(Calendar.SECOND, 0);
				nowDate.set(Calendar.MILLISECOND, 0);
	
				long calendarMilis = calendar.getTimeInMillis();
				long fromDateMilis = nowDate.getTimeInMillis();
				long diffMinutes = (calendarMilis - fromDateMilis) / (60 * 1000);
				if (diffMinutes < GENERAL_HOUR_INTERVAL) {
					return false;
				}
				return true;
			}
	
			// Comprueba si la diferencia de días con la fecha actual es inferior a
			// DATE_PICKER_INTERVAL
			private boolean isInDateInterval(Calendar calendar) {
				// Only values above 7 or below 0 fail, so a day exactly seven after fromDate still
				// passes.
				long calendarMilis = calendar.getTimeInMillis();
				long fromDateMilis = fromDate.getTimeInMillis();
				long diffDays = (calendarMilis - fromDateMilis) / (24 * 60 * 60 * 1000);
				if (diffDays > DATE_PICKER_INTERVAL || diffDays < 0)
					return false;
				return true;
			}
	
			/**
			 * Same year and same day of the year as now; the time of day is ignored.
			 */
			private boolean isToday(Calendar cal) {
				Calendar nowDate = Calendar.getInstance();
				if (cal.get(Calendar.YEAR) != nowDate.get(Calendar.YEAR)
						|| cal.get(Calendar.DAY_OF_YEAR) != nowDate.get(Calendar.DAY_OF_YEAR)) {
					return false;
				}
				return true;
			}
	
			/**
			 * The service's own passenger sees the cancel button and how-to-cancel section; anyone
			 * else sees the join area instead.
			 */
			private void setCancelButton(boolean serviceIsMine) {
				if (!serviceIsMine) {
					Button tempButton = (Button) findViewById(R.id.ActionServiceButton);
					tempButton.setVisibility(View.GONE);
					View tempView = findViewById(R.id.ServiceDetailHowToCancelRelativeLayout);
					tempView.setVisibility(View.GONE);
					RelativeLayout tempLayout = (RelativeLayout) findViewById(R.id.SharedJoinBottomLayout);
					tempLayout.setVisibility(View.VISIBLE);
				} else {
					Button tempButton = (Button) findViewById(R.id.ActionServiceButton);
					tempButton.setVisibility(View.VISIBLE);
					View tempView = findViewById(R.id.ServiceDetailHowToCancelRelativeLayout);
					tempView.setVisibility(View.VISIBLE);
					RelativeLayout tempLayout = (RelativeLayout) findViewById(R.id.SharedJoinBottomLayout);
					tempLayout.setVisibility(View.GONE);
				}
			}
	
			/**
			 * Fills the detail page from one service, resetting rows first because the same views
			 * are reused. Passengers other than the stored one fill up to two slots, while the
			 * seat total counts everyone: entries with 1, 2 and 1 seats where the second is the
			 * user give 4, with slots taken by the first and third.
			 */
			private void loadServiceData(Service selectedCandidate) {
	
				TextView tempTextView = (TextView) findViewById(R.id.ServiceDetailDestinationTextView);
				tempTextView.setText(selectedCandidate.getDestinationAddress());
	
				View tempView = findViewById(R.id.ServiceDetailDestinationTableRow);
				tempView.setVisibility(View.VISIBLE);
				tempView = findViewById(R.id.ServiceDetailDestinationSeparatorView);
				tempView.setVisibility(View.VISIBLE);
				tempView = findViewById(R.id.ServiceDetailNumPassengersTableRow);
				tempView.setVisibility(View.VISIBLE);
				tempView = findViewById(R.id.ServiceDetailNumPassengersSeparatorView);
				tempView.setVisibility(View.VISIBLE);
				tempView = findViewById(R.id.ServiceDetailUseTableRow);
				tempView.setVisibility(View.GONE);
				tempView = findViewById(R.id.ServiceDetailUseSeparator);
				tempView.setVisibility(View.GONE);
	
				tempView = findViewById(R.id.ServiceDetailPickUpTitleTextView);
				tempView.setVisibility(View.GONE);
	
				tempView = findViewById(R.id.ServiceDetailPassenger1TableLayout);
				tempView.setVisibility(View.GONE);
				tempView = findViewById(R.id.ServiceDetailPassenger2TableLayout);
				tempView.setVisibility(View.GONE);

				ArrayList<Passenger> passengers = selectedCandidate.getPassengers();
				int passengerNum = 0;
				int totalPassengersNum = 0;
				boolean serviceIsMine = false;
				Passenger pass = DataModel.getInstance().getPassenger(this);
				for (int i = 0; i < passengers.size(); i++) {
					Passenger passenger = passengers.get(i);
					if (pass != null && passenger.getId().compareTo(pass.getId()) == 0) {
						serviceIsMine = true;
					} else {
						loadSharedPassengerData(passengerNum, passenger);
						passengerNum++;
					}
					totalPassengersNum += passenger.getNumPassengers();
				}
				// Uses a different pick-up title for a service the user is not on yet.
				if (!serviceIsMine) {
					tempTextView = (TextView) findViewById(R.id.ServiceDetailPickUpTitleTextView);
					tempTextView
					.setText(getString(R.string.sd_pick_up_points_passenger_to_do));
				}
	
				tempTextView = (TextView) findViewById(R.id.ServiceDetailNumPassengersTextView);
				tempTextView.setText(String.valueOf(totalPassengersNum));
				setCancelButton(serviceIsMine);
				tempTextView = (TextView) findViewById(R.id.ServiceDetailPickUpAddressTextView);
				tempTextView.setText(selectedCandidate.getPickUpAddress());
	
				tempTextView = (TextView) findViewById(R.id.ServiceDetailDateTimePickUpTextView);
				// Immediate services show the "now" string instead of a time.
				if (selectedCandidate.getImmediate()) {
					tempTextView.setText(getString(R.string.sd_now));
				} else {
					Calendar dateTimePickUp = selectedCandidate.getDateTimePickUp();
					SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
					tempTextView.setText(formatter.format(dateTimePickUp.getTime()));
				}
	
				tempTextView = (TextView) findViewById(R.id.ServiceDetailStateTextView);
				// Each listed state maps to its label; any other value leaves the label's previous
				// text.
				if (selectedCandidate.getState() == Service.SERVICE_STATE_PENDING_PASSENGERS) {
					tempTextView.setText(getString(R.string.sr_state_pending_passengers));
				} else if (selectedCandidate.getState() == Service.SERVICE_STATE_PENDING) {
					tempTextView.setText(getString(R.string.sr_state_pending));
				} else if (selectedCandidate.getState() == Service.SERVICE_STATE_ACCEPTED) {
					tempTextView.setText(getString(R.string.sr_state_accepted));
				} else if (selectedCandidate.getState() == Service.SERVICE_STATE_ONGOING) {
					tempTextView.setText(getString(R.string.sr_state_ongoing));
				} else if (selectedCandidate.getState() == Service.SERVICE_STATE_PICKUP) {
					tempTextView.setText(getString(R.string.sr_state_pickup));
				} else if (selectedCandidate.getState() == Service.SERVICE_STATE_FINISHED) {
					tempTextView.setText(getString(R.string.sr_state_finished));
				} else if (selectedCandidate.getState() == Service.SERVICE_STATE_CANCELLED) {
					tempTextView.setText(getString(R.string.sr_state_cancelled));
				} else if (selectedCandidate.getState() == Service.SERVICE_STATE_DISMISS) {
					tempTextView.setText(getString(R.string.sr_state_dismiss));
				}
	
				// The driver photo starts as the placeholder and is replaced asynchronously when a
				// URL is given.
				Taxi taxi = selectedCandidate.getTaxi();
				if (taxi != null) {
					ImageView tempImageView = (ImageView) findViewById(R.id.ServiceDetailTaxiDriverImageView);
					tempImageView.setImageResource(R.drawable.no_foto);
					if (!taxi.getURLTaxiPhoto().equals("")) {
						if (imageHandler == null) {
							imageHandler = new Handler();
						}
						GetImageThread getImageThread = new GetImageThread(tempImageView,
								taxi.getURLTaxiPhoto(), imageHandler);
						getImageThread.start();
					}
					tempTextView = (TextView) findViewById(R.id.ServiceDetailTaxiDriverNameTextView);
					tempTextView.setText(taxi.getName());
	
					tempTextView = (TextView) findViewById(R.id.ServiceDetailTaxiDriverPuntuationTextView);
					String stars = "";
					// Score is a whole number of filled stars out of five: score 3 gives three
					// filled and two hollow stars, then the vote count. The black span starts at 5
					// so it covers only the text after the five star characters.
					for (int i = 0; i < 5; i++) {
						if (taxi.getScore() > i) {
							stars += '\u2605';
						} else {
							stars += '\u2606';
						}
					}
					stars += " (" + taxi.getNumVotes() + " "
							+ getString(R.string.sd_votes) + ")";
					Spannable WordtoSpan = new SpannableString(stars);
					WordtoSpan.setSpan(new ForegroundColorSpan(Color.BLACK), 5, stars.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					tempTextView.setText(WordtoSpan);
	
					tempTextView = (TextView) findViewById(R.id.ServiceDetailTaxiDriverLicenseTextView);
					tempTextView.setText(taxi.getLicense());
	
					tempView = findViewById(R.id.ServiceDetailTaxiDriverTextView);
					tempView.setVisibility(View.VISIBLE);
					tempView = findViewById(R.id.ServiceDetailTaxiDriverTableLayout);
					tempView.setVisibility(View.VISIBLE);
				}
	
				// The women-only row shows "yes" when set; otherwise the row and its separator are
				// hidden.
				if (selectedCandidate.getShareWithWomen()) {
					tempTextView = (TextView) findViewById(R.id.ServiceDetailOnlyWomenTextView);
					tempTextView.setText(getString(R.string.yes));
				} else {
					tempView = findViewById(R.id.ServiceDetailOnlyWomenTableRow);
					tempView.setVisibility(View.GONE);
					tempView = findViewById(R.id.ServiceDetailOnlyWomenSeparatorView);
					tempView.setVisibility(View.GONE);
				}
			}
	
			/**
			 * Fills one of two fixed passenger slots and makes the pick-up title visible; indexes
			 * other than 0 and 1 change nothing else.
			 */
			private void loadSharedPassengerData(int index, Passenger passenger) {
				TextView tempTextView = (TextView) findViewById(R.id.ServiceDetailPickUpTitleTextView);
				tempTextView.setText(getString(R.string.sd_pick_up_points_passenger));
				tempTextView.setVisibility(View.VISIBLE);
	
				if (index == 0) {
					ImageView tempImageView = (ImageView) findViewById(R.id.ServiceDetailPassenger1ImageView);
					tempImageView.setImageResource(R.drawable.no_foto);
					if (!passenger.getURLPhoto().equals("")) {
						if (imageHandler == null) {
							imageHandler = new Handler();
						}
						GetImageThread getImageThread = new GetImageThread(tempImageView,
								passenger.getURLPhoto(), imageHandler);
						getImageThread.start();
					}
					TextView tempTextView1 = (TextView) findViewById(R.id.ServiceDetailPassenger1NameTextView);
					tempTextView1.setText(passenger.getName());
	
					// Company rows are hidden first and shown again only for company use with a
					// company name; the payment type picks sd_company_end_month or
					// sd_company_immediate.
					findViewById(R.id.ServiceDetailPassenger1InfoCompanyView).setVisibility(View.GONE);
					// Company details are filled only for a passenger with a company name who
					// marked the trip as company use.
					if(!passenger.getNameCompany().equals("") && passenger.getUsePassenger() == Service.SERVICE_USE_COMPANY){
						findViewById(R.id.ServiceDetailPassenger1InfoCompanyView).setVisibility(View.VISIBLE);
						TextView tempTextView2 = (TextView) findViewById(R.id.ServiceDetailPassenger1NameCompanyTextView);
						tempTextView2.setText(passenger.getNameCompany());
						TextView tempTextView3 = (TextView) findViewById(R.id.ServiceDetailPassenger1TypeCompanyTextView);
						if(passenger.getTypePayment() == Passenger.PASSENGER_TYPE_PAYMENT_END_MONTH){
							tempTextView3.setText(getString(R.string.sd_company_end_month));
						}
						if(passenger.getTypePayment() == Passenger.PASSENGER_TYPE_PAYMENT_IMMEDIATE){
							tempTextView3.setText(getString(R.string.sd_company_immediate));
						}
					}
					tempTextView = (TextView) findViewById(R.id.ServiceDetailPassenger1PuntuationTextView);
					String stars = "";
					for (int i = 0; i < 5; i++) {
						if (passenger.getScore() > i) {
							stars += '\u2605';
						} else {
							stars += '\u2606';
						}
					}
					stars += " (" + passenger.getNumVotes() + " "
							+ getString(R.string.sd_votes) + ")";
					Spannable WordtoSpan = new SpannableString(stars);
					WordtoSpan.setSpan(new ForegroundColorSpan(Color.BLACK), 5, stars.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					tempTextView.setText(WordtoSpan);
	
					tempTextView = (TextView) findViewById(R.id.ServiceDetailPassenger1NumPassengersTextView);
					tempTextView.setText(String.valueOf(passenger.getNumPassengers()));
	
					tempTextView = (TextView) findViewById(R.id.ServiceDetailPassenger1NumSuitCasesTextView);
					// Builds the suitcase summary large first, singular or plural by count,
					// comma-separated: 2 large and 1 small give "2 " + sd_larges + ", 1 " +
					// sd_little; none gives sd_no_suitcases.
					String suitcases = "";
					if (passenger.getNumLargeCases() == 1) {
						suitcases = passenger.getNumLargeCases() + " "
								+ getString(R.string.sd_large);
					} else if (passenger.getNumLargeCases() > 1) {
						suitcases = passenger.getNumLargeCases() + " "
								+ getString(R.string.sd_larges);
					}
					if (passenger.getNumSmallCases() == 1) {
						if (suitcases != "") {
							suitcases += ", ";
						}
						suitcases += passenger.getNumSmallCases() + " "
								+ getString(R.string.sd_little);
					} else if (passenger.getNumSmallCases() > 1) {
						if (suitcases != "") {
							suitcases += ", ";
						}
						suitcases += passenger.getNumSmallCases() + " "
								+ getString(R.string.sd_littles);
					}
					if (suitcases.compareTo("") == 0) {
						tempTextView.setText(getString(R.string.sd_no_suitcases));
					} else {
						tempTextView.setText(suitcases);
					}
	
					findViewById(R.id.ServiceDetailPassenger1TableLayout).setVisibility(
							View.VISIBLE);
				} else if (index == 1) {
					ImageView tempImageView = (ImageView) findViewById(R.id.ServiceDetailPassenger2ImageView);
					tempImageView.setImageResource(R.drawable.no_foto);
					if (!passenger.getURLPhoto().equals("")) {
						if (imageHandler == null) {
							imageHandler = new Handler();
						}
						GetImageThread getImageThread = new GetImageThread(tempImageView,
								passenger.getURLPhoto(), imageHandler);
						getImageThread.start();
					}
					TextView tempTextView1 = (TextView) findViewById(R.id.ServiceDetailPassenger2NameTextView);
					tempTextView1.setText(passenger.getName());
	
					findViewById(R.id.ServiceDetailPassenger2InfoCompanyView).setVisibility(View.GONE);
					if(!passenger.getNameCompany().equals("") && passenger.getUsePassenger() == Service.SERVICE_USE_COMPANY){
						findViewById(R.id.ServiceDetailPassenger2InfoCompanyView).setVisibility(View.VISIBLE);
						TextView tempTextView2 = (TextView) findViewById(R.id.ServiceDetailPassenger2NameCompanyTextView);
						tempTextView2.setText(passenger.getNameCompany());
						TextView tempTextView3 = (TextView) findViewById(R.id.ServiceDetailPassenger2TypeCompanyTextView);
						if(passenger.getTypePayment() == Passenger.PASSENGER_TYPE_PAYMENT_END_MONTH){
							tempTextView3.setText(getString(R.string.sd_company_end_month));
						}
						if(passenger.getTypePayment() == Passenger.PASSENGER_TYPE_PAYMENT_IMMEDIATE){
							tempTextView3.setText(getString(R.string.sd_company_immediate));
						}
					}
					tempTextView = (TextView) findViewById(R.id.ServiceDetailPassenger2PuntuationTextView);
					String stars = "";
					for (int i = 0; i < 5; i++) {
						if (passenger.getScore() > i) {
							stars += '\u2605';
						} else {
							stars += '\u2606';
						}
					}
					stars += " (" + passenger.getNumVotes() + " "
							+ getString(R.string.sd_votes) + ")";
					Spannable WordtoSpan = new SpannableString(stars);
					WordtoSpan.setSpan(new ForegroundColorSpan(Color.BLACK), 5, stars.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					tempTextView.setText(WordtoSpan);
	
					tempTextView = (TextView) findViewById(R.id.ServiceDetailPassenger2NumPassengersTextView);
					tempTextView.setText(String.valueOf(passenger.getNumPassengers()));
	
					tempTextView = (TextView) findViewById(R.id.ServiceDetailPassenger2NumSuitCasesTextView);
					String suitcases = "";
					if (passenger.getNumLargeCases() == 1) {
						suitcases = passenger.getNumLargeCases() + " "
								+ getString(R.string.sd_large);
					} else if (passenger.getNumLargeCases() > 1) {
						suitcases = passenger.getNumLargeCases() + " "
								+ getString(R.string.sd_larges);
					}
					if (passenger.getNumSmallCases() == 1) {
						if (suitcases != "") {
							suitcases += ", ";
						}
						suitcases += passenger.getNumSmallCases() + " "
								+ getString(R.string.sd_little);
					} else if (passenger.getNumSmallCases() > 1) {
						if (suitcases != "") {
							suitcases += ", ";
						}
						suitcases += passenger.getNumSmallCases() + " "
								+ getString(R.string.sd_littles);
					}
					if (suitcases.compareTo("") == 0) {
						tempTextView.setText(getString(R.string.sd_no_suitcases));
					} else {
						tempTextView.setText(suitcases);
					}
	
					findViewById(R.id.ServiceDetailPassenger2TableLayout).setVisibility(
							View.VISIBLE);
				}
			}
	
			/**
			 * Not cancelable, so the user has to enter the code; the button goes to
			 * validateOkListener and the dialog is dismissed after a successful VALIDATE_PASSENGER
			 * reply.
			 */
			public void validatePassengerDialog() {
				validatePassengerDialog = new Dialog(this, R.style.myDialogFloating);
				LayoutInflater inflater = (LayoutInflater) this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				View validatePassengerDialogView = inflater.inflate(R.layout.register_dialog_validate, null); 
				Button tempButton = (Button) validatePassengerDialogView.findViewById(R.id.RegisterValidateButton);
				tempButton.setOnClickListener(validateOkListener);
				validatePassengerDialog.setCancelable(false);
				validatePassengerDialog.setContentView(validatePassengerDialogView);
				validatePassengerDialog.show();
			}
	
			/**
			 * Asks for confirmation; both answers go to dialogRegisterOrJoinClickListener.
			 */
			private void registerOrJoinSharedService() {
				AlertDialog.Builder builder = new AlertDialog.Builder(SharedActivity.this);
				builder.setMessage(getString(R.string.sd_add_to_service_question))
				.setPositiveButton(getString(R.string.yes), dialogRegisterOrJoinClickListener)
				.setNegativeButton(getString(R.string.no), dialogRegisterOrJoinClickListener)
				.show();	
			}
	
			DialogInterface.OnClickListener dialogRegisterOrJoinClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						// Yes from an unregistered user registers first with the same phone rule
						// as registerOrCreateService, and after validation httpHandler joins
						// because sharedJoinTrip is still true; logged-in users join at once.
						if (DataModel.getInstance().getApplicationMode() == DataModel.UNLOGGED) {
							showProcessDialog("",
									getString(R.string.shared_registering_passenger));
							HttpManager httpManager = HttpManager.getInstance();
							String phone = ((EditText) findViewById(R.id.SharedPhoneEditText))
									.getText().toString();
							//Afegim 34 si tenim un número de 9 xifres a l'espanyol
							if (phone.length() == 9){
								phone = "34" + phone;
							}
							String name = ((EditText) findViewById(R.id.SharedNameEditText))
									.getText().toString();
							String mail = ((EditText) findViewById(R.id.SharedMailEditText))
									.getText().toString();
							httpManager.passengerRegister(phone, name, mail,
									String.valueOf(3), "", true,
									DataModel.getInstance().getLocale(), httpHandler);
						} else {
							joinSharedService();
						}	
						break;
	
					case DialogInterface.BUTTON_NEGATIVE:
						//No hacemos nada
						break;
					}
				}
			};

			/**
			 * Receives HttpManager replies on the thread that created it, here the main thread.
			 * arg1 names the request and arg2 its status: -1 no connection, -2 a request-specific
			 * error toast; other values carry the response InputStream in obj, while SEARCH_STREET
			 * and SERVICE_CANCEL test for 0.
			 */
			private Handler httpHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.arg1) {
					case HttpManager.SEARCH_STREET:
						// Street search result
						TextView tempTextView = (TextView) findViewById(R.id.StreetTextView);
						// Success shows the address on the map label, the form label and
						// pickUpAddress; a parse failure puts the unknown-address text in all
						// three; a request failure changes only the map label and currentStreet,
						// leaving pickUpAddress unchanged.
						if (msg.arg2 == 0) {
							if (parseSearchStreetResult((InputStream) msg.obj)) {
								tempTextView.setText(currentStreet);
								TextView tempTextView1 = (TextView) findViewById(R.id.SharedPickUpAddressValueTextView);
								tempTextView1.setText(currentStreet);
								pickUpAddress = currentStreet;
							} else {
								currentStreet = getString(R.string.main_unknown_address);
								tempTextView.setText(getString(R.string.main_unknown_address));
								TextView tempTextView1 = (TextView) findViewById(R.id.SharedPickUpAddressValueTextView);
								tempTextView1.setText(currentStreet);
								pickUpAddress = currentStreet;
							}
						} else {
							currentStreet = getString(R.string.main_unknown_address);
							tempTextView.setText(getString(R.string.main_unknown_address));
						}
						break;
					case HttpManager.PASSENGER_REGISTER:
						// Passenger register result
						dismissProcessDialog();
						if (msg.arg2 == -1) {
							dismissProcessDialog();
							showAlert(getString(R.string.no_connection));
						} else if (msg.arg2 == -2) {
							dismissProcessDialog();
							showAlert(getString(R.string.shared_searching_candidates_error));
						} else {
							// On success the passenger counts as logged in, the registration
							// fields go away and the code dialog opens; the pending create or join
							// waits for validation.
							if (parsePassengerRegister(StreamToString((InputStream) msg.obj))) {
								DataModel.getInstance().setApplicationMode(DataModel.PASSENGER_LOGGED);
								hideRegisterInfo();
								validatePassengerDialog();
							}
						}
						break;
					case HttpManager.VALIDATE_PASSENGER:
						// Passenger validation result
						dismissProcessDialog();
						if (msg.arg2 == -1) {
							dismissProcessDialog();
							showAlert(getString(R.string.no_connection));
						} else if (msg.arg2 == -2) {
							dismissProcessDialog();
							showAlert(getString(R.string.register_validating_error));
						} else {
							// After validation the stored passenger is marked validated and saved,
							// then the pending action runs: join (clearing sharedJoinTrip) or
							// create.
							if (parsePassengerValidate(StreamToString((InputStream) msg.obj))) {
								
								validatePassengerDialog.dismiss();
								
								Passenger passenger = DataModel.getInstance().getPassenger(SharedActivity.this);
								passenger.setValidated(true);
								DataModel.getInstance().setPassenger(SharedActivity.this, passenger);

								if (sharedJoinTrip) {
									joinSharedService();
									sharedJoinTrip = false;
								}				
								else {
									createSharedService();
								}
							}
						}
						break;
					// A connection failure only toasts; the -2 and parse failures also close the
					// progress dialog.
					case HttpManager.SEARCH_SHARED_SERVICES:
						// All shared services result
						if (msg.arg2 == -1) {
							showAlert(getString(R.string.no_connection));
						} else if (msg.arg2 == -2) {
							dismissProcessDialog();
							showAlert(getString(R.string.shared_searching_candidates_error));
						} else {
							// Markers are rebuilt first because the centring methods read them.
							// When the selected city is the city around the user, the view
							// includes the user; otherwise only the services. City objects are
							// compared by reference.
							if (parseSharedServices(StreamToString((InputStream) msg.obj))) {
								reloadCandidates();
								if (candidates.size() > 0) {
									int myCityPosition = getCityPositionByMyLocation();
									if (selectedCity != null && myCityPosition >= 0
											&& selectedCity == DataModel.getInstance().getCities().get(myCityPosition)) {
										centerToSharedServicesAndMe();
									} else {
										centerToSharedServices();
									}
								} else {
									// No services: the first search recentres on the pick-up city,
									// a filtered search says nothing matched.
									if (getSharedFirstTime) {
										centerToDefaultCity();
									}
									if (getSharedFiltered) {
										showAlert(getString(R.string.shared_filter_no_candidates));
									}
								}
							}
						}
						break;
					case HttpManager.NEW_SHARED_SERVICE:
						// New shared service result
						if (msg.arg2 == -1) {
							dismissProcessDialog();
							showAlert(getString(R.string.no_connection));
						} else if (msg.arg2 == -2) {
							dismissProcessDialog();
							showAlert(getString(R.string.shared_searching_candidates_error));
						} else {
							// Success closes progress and shows the created confirmation, whose OK
							// finishes the activity; refusals are toasted inside the parse method.
							if (parseNewSharedService(StreamToString((InputStream) msg.obj))) {
								dismissProcessDialog();
								AlertDialog.Builder builder = new AlertDialog.Builder(
										SharedActivity.this);
								builder.setMessage(
										getString(R.string.shared_service_created))
										.setPositiveButton(getString(R.string.ok),
												dialogCreatedClickListener).show();
							}
						}
						break;
					case HttpManager.JOIN_SHARED_SERVICE:
						// Join shared service result
						if (msg.arg2 == -1) {
							dismissProcessDialog();
							showAlert(getString(R.string.no_connection));
						} else if (msg.arg2 == -2) {
							dismissProcessDialog();
							showAlert(getString(R.string.shared_joining_service_error));
						} else {
							// Same as for a new service, with the joined confirmation.
							if (parseJoinSharedService(StreamToString((InputStream) msg.obj))) {
								dismissProcessDialog();
								AlertDialog.Builder builder = new AlertDialog.Builder(
										SharedActivity.this);
								builder.setMessage(
										getString(R.string.shared_joined))
										.setPositiveButton(getString(R.string.ok),
												dialogJoinedClickListener).show();
							}
						}
						break;
					case HttpManager.SERVICE_CANCEL:
						// Service cancel result
						dismissProcessDialog();
						if (msg.arg2 == 0) {
							// Success finishes the activity; a server refusal is toasted inside
							// parseServiceCancelResult, -1 gets the no-connection toast and any
							// other non-zero status the cancel error.
							if (parseServiceCancelResult((InputStream) msg.obj)) {
								finish();
							}
						} else {
							if (msg.arg2 == -1) {
								showAlert(getString(R.string.no_connection));
							} else {
								showAlert(getString(R.string.sd_cancel_service_error));
							}
						}
						break;
					}
				}
			};

			/**
			 * Matches zero or more digits, so "" passes and "+34 600" fails on the plus and the
			 * space; the value is not parsed here, so long numbers cannot overflow.
			 */
			public boolean isInteger(String i) {
				return i.matches("\\d*");
			}

			/*
			 * Parsea el json con el resultado de la cancelación del servicio
			 */
			private boolean parseServiceCancelResult(InputStream stream) {
				// Result true means cancelled. Otherwise ResultCode names a string resource shown
				// as a toast; an unknown name makes getIdentifier return 0 so getString throws,
				// and the catch shows the generic cancel error, as for bad JSON.
				boolean result = false;

				try {
					String response = StreamToString(stream);

					JSONObject json = new JSONObject(response);
					if (json.getBoolean("Result")) {
						result = true;
					} else {
						int identifier = getResources().getIdentifier(
								json.getString("ResultCode"), "string", getPackageName());
						showAlert(getString(identifier));
					}
				} catch (Exception e) {
					showAlert(getString(R.string.sd_cancel_service_error));
					e.printStackTrace();
				}
				return result;
			}

			/**
			 * Builds currentStreet from the first result's address components. A component counts
			 * when its JSON text contains a type keyword anywhere, later matches overwriting
			 * earlier ones; missing parts stay empty, so no number and no postal code give "R Nº ,
			 * (C)". A status other than OK, an empty results array or any exception returns false.
			 */
			private boolean parseSearchStreetResult(InputStream stream) {
				try {
					String result = StreamToString(stream);
					JSONObject json = new JSONObject(result);
					if (json.getString("status").compareTo("OK") == 0) {
						String numero = "";
						String calle = "";
						String ciudad = "";
						String cp = "";
						JSONArray address_components = json.getJSONArray("results")
								.getJSONObject(0).getJSONArray("address_components");
						for (int i = 0; i < address_components.length(); i++) {
							JSONObject obj = address_components.getJSONObject(i);
							if (obj.toString().contains("street_number")) {
								numero = obj.getString("long_name");
							}
							if (obj.toString().contains("route")) {
								calle = obj.getString("long_name");
							}
							if (obj.toString().contains("locality")) {
								ciudad = obj.getString("long_name");
							}
							if (obj.toString().contains("postal_code")) {
								cp = obj.getString("long_name");
							}
						}
						currentStreet = calle + " Nº " + numero + ", " + cp + " (" + ciudad
								+ ")";
						return true;
					} else {
						return false;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}

			/*
			 * Parsea el json con los datos de validación del registro del pasajero
			 */
			private boolean parsePassengerRegister(String result) {
				// On success a new Passenger holding only the returned id and
				// setConsultValidated(true) is saved in place of any stored one. Refusals and
				// exceptions toast and return false; the progress dialog is closed on each of
				// these paths.
				boolean success = true;
				try {
					JSONObject json = new JSONObject(result);

					dismissProcessDialog();
					if (json.getBoolean("Result")) {
						Passenger passenger = new Passenger();
						passenger.setId(String.valueOf(json.getInt("IdPassenger")));
						passenger.setConsultValidated(true);
						DataModel.getInstance().setPassenger(SharedActivity.this, passenger);
					} else {
						int identifier = getResources().getIdentifier(
								json.getString("ResultCode"), "string", getPackageName());
						showAlert(getString(identifier));
						success = false;
					}
				} catch (Exception e) {
					dismissProcessDialog();
					showAlert(getString(R.string.shared_searching_candidates_error));
					e.printStackTrace();
					success = false;
				}
				return success;
			}

			/*
			 * Parsea el json con los datos de validación del registro del pasajero
			 */
			private boolean parsePassengerValidate(String result) {
				// Same Result and ResultCode handling as registration, with the validation error
				// text for exceptions.
				boolean success = false;
				try {
					JSONObject json = new JSONObject(result);

					dismissProcessDialog();
					if (json.getBoolean("Result")) {
						success = true;
					} else {
						int identifier = getResources().getIdentifier(
								json.getString("ResultCode"), "string", getPackageName());
						showAlert(getString(identifier));
					}
				} catch (Exception e) {
					dismissProcessDialog();
					showAlert(getString(R.string.register_validating_error));
					e.printStackTrace();
				}
				return success;
			}

			/*
			 * Parsea el json con los datos de todos los servicios compartidos cercanos y
			 * las pone en la variable global candidates
			 */
			private boolean parseSharedServices(String result) {
				// On Result true candidates is cleared and refilled, so a refusal keeps the
				// previous list, and a missing Services array gives an empty one. An exception
				// part-way leaves the services already added and returns false.
				boolean success;
				try {
					JSONObject json = new JSONObject(result);

					if (json.getBoolean("Result")) {
						candidates.clear();
						JSONArray json_services = json.optJSONArray("Services");
						if (json_services != null) {
							for (int i = 0; i < json_services.length(); i++) {
								JSONObject json_service = json_services.getJSONObject(i);

								Service service = new Service();
								service.setId(String.valueOf(json_service.getInt("IdService")));
								service.setType(json_service.getInt("TypeService"));
								// Pick-up times arrive as dd/MM/yyyy HH:mm:ss and are read in the
								// device's default time zone.
								SimpleDateFormat formatter = new SimpleDateFormat(
										"dd/MM/yyyy HH:mm:ss");
								Date date = formatter.parse(json_service
										.getString("DateTimePickUp"));
								Calendar dateTimePickUp = Calendar.getInstance();
								dateTimePickUp.setTime(date);
								service.setDateTimePickUp(dateTimePickUp);
								service.setPickUpAddress(json_service
										.getString("PickUpAddress"));
								service.setPickUpLat(json_service.getInt("PickUpLat"));
								service.setPickUpLon(json_service.getInt("PickUpLon"));
								service.setState(json_service.getInt("StateService"));
								service.setShareWithWomen(json_service
										.getBoolean("ShareWithWomen"));
								service.setImmediate(json_service.getBoolean("Immediate"));
								service.setDestinationAddress(json_service
										.getString("DestinationAddress"));
								service.setDestinationLat(json_service
										.getInt("DestinationLat"));
								service.setDestinationLon(json_service
										.getInt("DestinationLon"));

								JSONObject json_taxi = json_service.getJSONObject("Taxi");
								// IdTaxi -1 means no taxi; the service then has no Taxi and
								// loadServiceData skips the driver rows.
								if (json_taxi.getInt("IdTaxi") != -1) {
									Taxi taxi = new Taxi();
									taxi.setId(String.valueOf(json_taxi.getInt("IdTaxi")));
									taxi.setName(json_taxi.getString("Name"));
									// Score is multiplied by 5 and rounded up to whole stars: 0.62
									// gives 3.1 and then 4, while 0 stays 0.
									taxi.setScore((int) Math.ceil(json_taxi.getDouble("Score") * 5));
									taxi.setURLTaxiPhoto(json_taxi
											.getString("URLTaxiPhoto"));
									taxi.setSentence(json_taxi.getString("Sentence"));
									taxi.setPhone(json_taxi.getString("Phone"));
									taxi.setLicense(json_taxi.getString("License"));
									taxi.setNumVotes(json_taxi.getInt("NumVotes"));
									service.setTaxi(taxi);
								}

								// A service without a Passengers array makes length() throw, which
								// the catch below turns into the generic error.
								JSONArray json_passengers = json_service
										.optJSONArray("Passengers");
								for (int j = 0; j < json_passengers.length(); j++) {
									JSONObject json_passenger = json_passengers
											.getJSONObject(j);
									Passenger passenger = new Passenger();
									passenger.setId(String.valueOf(json_passenger
											.getInt("IdPassenger")));
									passenger.setName(json_passenger.getString("Name"));
									passenger.setURLPhoto(json_passenger
											.getString("URLPassengerPhoto"));
									passenger.setScore((int) Math.ceil(json_passenger
											.getDouble("Score") * 5));
									passenger.setNumVotes(json_passenger.getInt("NumVotes"));
									passenger.setNumPassengers(json_passenger
											.getInt("NumPassengers"));
									passenger.setNumSmallCases(json_passenger
											.getInt("NumSmallCases"));
									passenger.setNumLargeCases(json_passenger
											.getInt("NumLargeCases"));
									// Company fields are copied only when present and not JSON
									// null; otherwise Passenger keeps its own defaults.
									if (!json_passenger.isNull("IdCompany")) {
										passenger.setIdCompany(json_passenger.getInt("IdCompany"));
									}
									if (!json_passenger.isNull("NameCompany")) {
										passenger.setNameCompany(json_passenger.getString("NameCompany"));
									}
									if (!json_passenger.isNull("TypePaymentCompany")) {
										passenger.setTypePayment(json_passenger.getInt("TypePaymentCompany"));
									}
									if (!json_passenger.isNull("UsePassenger")) {
										passenger.setUsePassenger(json_passenger.getInt("UsePassenger"));
									}
									service.addPassenger(passenger);
								}
								candidates.add(service);
							}
						}
						success = true;
					} else {
						int identifier = getResources().getIdentifier(
								json.getString("ResultCode"), "string", getPackageName());
						dismissProcessDialog();
						showAlert(getString(identifier));
						success = false;
					}
				} catch (Exception e) {
					dismissProcessDialog();
					showAlert(getString(R.string.shared_searching_candidates_error));
					e.printStackTrace();
					success = false;
				}
				return success;
			}

			/*
			 * Parsea el json con el resultado de la creación del servicio compartido
			 */
			private boolean parseNewSharedService(String result) {
				// Success leaves the progress dialog for httpHandler to close; refusals and
				// exceptions close it here and toast.
				boolean success = false;
				try {
					JSONObject json = new JSONObject(result);

					if (json.getBoolean("Result")) {
						success = true;
					} else {
						int identifier = getResources().getIdentifier(
								json.getString("ResultCode"), "string", getPackageName());
						dismissProcessDialog();
						showAlert(getString(identifier));
					}
				} catch (Exception e) {
					dismissProcessDialog();
					showAlert(getString(R.string.shared_searching_candidates_error));
					e.printStackTrace();
				}
				return success;
			}

			/**
			 * Same pattern as parseNewSharedService, with the joining error text.
			 */
			private boolean parseJoinSharedService(String result) {
				boolean success = false;
				try {
					JSONObject json = new JSONObject(result);

					if (json.getBoolean("Result")) {
						success = true;
					} else {
						int identifier = getResources().getIdentifier(
								json.getString("ResultCode"), "string", getPackageName());
						dismissProcessDialog();
						showAlert(getString(identifier));
					}
				} catch (Exception e) {
					dismissProcessDialog();
					showAlert(getString(R.string.shared_joining_service_error));
					e.printStackTrace();
				}
				return success;
			}

			// Convierte una InputStream en un String que contiene todo el stream
			private String StreamToString(InputStream is) {
				// Reads the whole stream as UTF-8 line by line, adding a newline after each, so
				// CRLF endings become LF and non-empty output ends with a newline. The stream is
				// closed once reading ends; a read error keeps what was read, while a failure
				// before reading returns null.
				String result;
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(is,
							"UTF-8"));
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
					result = sb.toString();
				} catch (Exception e) {
					e.printStackTrace();
					result = null;
				}
				return result;
			}

			// Método que calcula la distancia entre dos coordenadas
			private double calcDist(double lat1, double lng1, double lat2, double lng2) {
				double dLat1InRad = lat1 * (Math.PI / 180);
				double dLong1InRad = lng1 * (Math.PI / 180);
				double dLat2InRad = lat2 * (Math.PI / 180);
				double dLong2InRad = lng2 * (Math.PI / 180);

				double dLongitude = dLong2InRad - dLong1InRad;
				double dLatitude = dLat2InRad - dLat1InRad;

				// Intermediate result a.
				double a = Math.pow(Math.sin(dLatitude / 2.0), 2.0)
						+ Math.cos(dLat1InRad) * Math.cos(dLat2InRad)
						* Math.pow(Math.sin(dLongitude / 2.0), 2.0);
				// Intermediate result c (great circle distance in Radians).
				double c = 2.0 * Math.asin(Math.sqrt(a));

				Double kEarthRadiusKms = 6376.5;
				double dDistance = kEarthRadiusKms * c;

				return dDistance * 1000;
			}

			// -------------------------------------------------------------------
			// Definició de mètodes per a visualitzar l'activitat
			// -------------------------------------------------------------------

			private void showAlert(String message) {
				Toast msg = Toast.makeText(this, message, Toast.LENGTH_LONG);
				// Centred long toast; the default offsets are halved.
				msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
				msg.show();
			}

			/**
			 * Reuses one indeterminate, non-cancelable dialog and changes only its title and
			 * message, so repeated calls do not stack dialogs; only dismissProcessDialog closes
			 * it.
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
				// Does nothing before the first showProcessDialog; several reply paths call it
				// more than once.
				if (pd != null) {
					pd.dismiss();
				}
			}

			/**
			 * Forward transition: the new child slides in from the right while the old one leaves
			 * to the left; ApplyPrevAnimation mirrors it.
			 */
			private void ApplyNextAnimation() {
				flipper.setInAnimation(inFromRightAnimation());
				flipper.setOutAnimation(outToLeftAnimation());
			}

			private void ApplyPrevAnimation() {
				flipper.setInAnimation(inFromLeftAnimation());
				flipper.setOutAnimation(outToRightAnimation());
			}

			private Animation inFromRightAnimation() {
				// X offsets are fractions of the parent width: from +1.0 (one width to the right)
				// to 0, over 200 ms with an accelerating curve.
				Animation inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
						+1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
						Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);

				inFromRight.setDuration(200);
				inFromRight.setInterpolator(new AccelerateInterpolator());
				return inFromRight;
			}

			private Animation outToLeftAnimation() {
				Animation outtoLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
						0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
						Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);

				outtoLeft.setDuration(200);
				outtoLeft.setInterpolator(new AccelerateInterpolator());
				return outtoLeft;
			}

			private Animation inFromLeftAnimation() {
				Animation inFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
						-1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
						Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);

				inFromLeft.setDuration(200);
				inFromLeft.setInterpolator(new AccelerateInterpolator());
				return inFromLeft;
			}

			private Animation outToRightAnimation() {
				Animation outtoRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
						0.0f, Animation.RELATIVE_TO_PARENT, +1.0f,
						Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);

				outtoRight.setDuration(200);
				outtoRight.setInterpolator(new AccelerateInterpolator());
				return outtoRight;
			}

			/**
			 * Required by MapActivity; this map draws no route.
			 */
			@Override
			protected boolean isRouteDisplayed() {
				return false;
			}

			// -----------------------------------------------------------------------------------
			// Definició del diàleg i métodes per als serveis compartits
			// -----------------------------------------------------------------------------------

			@Override 
			public void onItemTapEvent(int index) {
				// The tapped index selects both the marker and the service, relying on
				// reloadCandidates' order. The marker title holds "true" or "false" for whether
				// the user is on the service: for the user's own service the popup shows the
				// stored passenger, otherwise the service's first passenger.
				OverlayItem item = servicesOverlay.getItem(index); 
				Service service = candidates.get(index);
				sharedDialog = new Dialog(this, R.style.myDialog);
				LayoutInflater inflater = this.getLayoutInflater();
				View tempView = inflater.inflate(R.layout.shared_dialog_info, null);
				ImageView tempImageView = (ImageView) tempView
						.findViewById(R.id.SharedDialogPhotoImageView);
				tempImageView.setImageResource(R.drawable.no_foto);
				Passenger pass = DataModel.getInstance().getPassenger(this);
				if (!Boolean.valueOf(item.getTitle())) {
					pass = service.getPassengers().get(0);
				}
				if (!pass.getURLPhoto().equals("")) {
					if (imageHandler == null) {
						imageHandler = new Handler();
					}
					GetImageThread getImageThread = new GetImageThread(tempImageView,
							pass.getURLPhoto(), imageHandler);
					getImageThread.start();
				}
				TextView tempTextView = (TextView) tempView
						.findViewById(R.id.SharedDialogNameTextView);
				tempTextView.setText(pass.getName());
				tempTextView = (TextView) tempView
						.findViewById(R.id.SharedDialogScoreTextView);
				StringBuilder stars = new StringBuilder();
				for (int i = 0; i < 5; i++) {
					if (pass.getScore() > i) {
						stars.append('\u2605');
					} else {
						stars.append('\u2606');
					}
				}
				stars.append(" (" + pass.getNumVotes() + " "
						+ getString(R.string.sd_votes) + ")");
				// The gray span from index 5 leaves the five star characters in their default
				// colour.
				Spannable wordtoSpan = new SpannableString(stars);
				wordtoSpan.setSpan(new ForegroundColorSpan(Color.GRAY), 5, stars.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tempTextView.setText(wordtoSpan);
				SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
				tempTextView = (TextView) tempView
						.findViewById(R.id.SharedDialogDateTextView);
				tempTextView.setText(formatter.format(service.getDateTimePickUp().getTime()));
				tempTextView = (TextView) tempView
						.findViewById(R.id.SharedDialogDestinationTextView);
				tempTextView.setText(service.getDestinationAddress());
	
				// The service rides on the layout's tag so showServiceDetailsClick can read it
				// back from the clicked view.
				tempView.findViewById(R.id.SharedDialogLayout).setTag(service);
	
				sharedDialog.setContentView(tempView);
				sharedDialog.setCancelable(true);
				sharedDialog.show(); 
			}

			/**
			 * Opens the detail page for the service tagged on the clicked view: stores it as
			 * selectedCandidate, fills the page, saves the map view for back, closes the popup and
			 * shows child 2 with the detail header.
			 */
			public void showServiceDetailsClick(View v) {
				Service service = (Service) v.getTag();
				selectedCandidate = service;

				loadServiceData(service);
				saveMapZoomAndCenter();
				// dismissDialogClick ignores its argument, so any View will do.
				dismissDialogClick(new View(SharedActivity.this));
	
				LinearLayout headerLayout = (LinearLayout) findViewById(R.id.HeaderSharedLayout);
				headerLayout.setVisibility(View.GONE);
				headerLayout = (LinearLayout) findViewById(R.id.HeaderSharedCreateLayout);
				headerLayout.setVisibility(View.GONE);
				headerLayout = (LinearLayout) findViewById(R.id.HeaderSharedServiceDetailLayout);
				headerLayout.setVisibility(View.VISIBLE);
	
				ScrollView scrollView = (ScrollView) findViewById(R.id.ServiceDetailScrollView);
				scrollView.pageScroll(ScrollView.FOCUS_UP);
	
				ApplyNextAnimation();
				Log.v("SHARED ACTIVITY", "set displayed child 2");
				JoinUpApplication.getGaTracker().set(Fields.SCREEN_NAME, "/android/Detalle del viaje para unirse");
				flipper.setDisplayedChild(2);
			}

			public void dismissDialogClick(View v) {
				if (sharedDialog != null) {
					sharedDialog.dismiss();
				}
			}

			/**
			 * Spinner adapter that builds a new black TextView on each call without reusing
			 * convertView, 16 dip in the closed spinner and 24 dip in the drop-down; items are
			 * City objects read back with getItemAtPosition.
			 */
			private class MyCitiesAdapter extends BaseAdapter implements SpinnerAdapter {

				ArrayList<City> data;

				public MyCitiesAdapter(ArrayList<City> data) {
					this.data = data;
				}

				public int getCount() {
					return data.size();
				}

				public Object getItem(int position) {
					return data.get(position);
				}

				public long getItemId(int position) {
					return position;
				}

				public int getItemViewType(int position) {
					return android.R.layout.simple_spinner_dropdown_item;
				}

				public View getView(int position, View convertView, ViewGroup parent) {
					TextView v = new TextView(getApplicationContext());
					v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
					v.setTextColor(Color.BLACK);
					v.setText(data.get(position).getName());
					return v;
				}

				public int getViewTypeCount() {
					return 1;
				}

				public boolean hasStableIds() {
					return false;
				}

				public boolean isEmpty() {
					return false;
				}

				public View getDropDownView(int position, View convertView, ViewGroup parent) {
					TextView v = new TextView(getApplicationContext());
					v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
					v.setTextColor(Color.BLACK);
					v.setText(data.get(position).getName());
					return v;
				}
			}

			/**
			 * Same adapter for Destination objects.
			 */
			private class MyDestinationsAdapter extends BaseAdapter implements SpinnerAdapter {

				ArrayList<Destination> data;

				public MyDestinationsAdapter(ArrayList<Destination> data) {
					this.data = data;
				}

				public int getCount() {
					return data.size();
				}

				public Object getItem(int position) {
					return data.get(position);
				}

				public long getItemId(int position) {
					return position;
				}

				public int getItemViewType(int position) {
					return android.R.layout.simple_spinner_dropdown_item;
				}

				public View getView(int position, View convertView, ViewGroup parent) {
					TextView v = new TextView(getApplicationContext());
					v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
					v.setTextColor(Color.BLACK);
					v.setText(data.get(position).getName());
					return v;
				}

				public int getViewTypeCount() {
					return 1;
				}

				public boolean hasStableIds() {
					return false;
				}

				public boolean isEmpty() {
					return false;
				}

				public View getDropDownView(int position, View convertView, ViewGroup parent) {
					TextView v = new TextView(getApplicationContext());
					v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
					v.setTextColor(Color.BLACK);
					v.setText(data.get(position).getName());
					return v;
				}
			}

			/**
			 * Rebuilds the service markers from candidates in list order, creating the overlay if
			 * needed. A service the user is on gets ic_main_servicemarker_shared and title "true",
			 * others ic_main_servicemarker_shared_active and "false"; onItemTapEvent reads that
			 * title.
			 */
			private void reloadCandidates() {
				if (servicesOverlay == null) {
					addServicesSharedOverlayToMap();
				} else {
					servicesOverlay.clear();
				}
				if (candidates.size() > 0) {
					String myPassengerId = "";
					Passenger pass = DataModel.getInstance().getPassenger(this);
					if (pass != null) {
						myPassengerId = pass.getId();
					}
					for (int i = 0; i < candidates.size(); i++) {
						Service service = candidates.get(i);
						GeoPoint point = new GeoPoint(service.getPickUpLat(),
								service.getPickUpLon());
						boolean serviceIsMine = false;
						Drawable drawable = this.getResources().getDrawable(
								R.drawable.ic_main_servicemarker_shared_active);
						Log.v("reloadCandidates", "IdServei:"+service.getId());
						if(service.getPassengers() == null)
							Log.v("reloadCandidates", "null");
						for (Passenger p : service.getPassengers()){
							if (p.getId().contentEquals(myPassengerId)) {
								drawable = this.getResources().getDrawable(
										R.drawable.ic_main_servicemarker_shared);
								serviceIsMine = true;
							}
						}
						OverlayItem overlayitem = new OverlayItem(point, String
								.valueOf(serviceIsMine), "");
						// Bounds put the marker's bottom centre on the point: a 40 × 60 drawable
						// gets (-20, -60, 20, 0).
						drawable.setBounds(0 - drawable.getIntrinsicWidth() / 2, 0
								- drawable.getIntrinsicHeight(), drawable.getIntrinsicWidth() / 2,
								0);
						overlayitem.setMarker(drawable);
						servicesOverlay.addOverlay(overlayitem);
					}
					servicesOverlay.setOnTap(true);
				}
				// Redraws the map even when no candidates remain, so cleared markers disappear.
				mapView.invalidate();
			}
			
			/**
			 * Stores zoom and centre only once the map controller exists.
			 */
			private void saveMapZoomAndCenter() {
				if (mapController != null) {
					lastMapZoomLevel = mapView.getZoomLevel();
					lastMapCenter = mapView.getMapCenter();
				}
			}

			/**
			 * Restores each saved part on its own; an unsaved part keeps the current view.
			 */
			private void restoreMapZoomAndCenter() {
				if (lastMapZoomLevel != -1) {
					mapController.setZoom(lastMapZoomLevel);
				}
				if (lastMapCenter != null) {
					mapController.setCenter(lastMapCenter);
				}
			}
			
			/**
			 * Frames the user and the nearest service in the selected city: the box of the two
			 * points is zoomed to exactly and its integer midpoint becomes the centre. Example:
			 * latitudes 10,000,000 and 10,010,000 give a span of 10,000 and a centre of
			 * 10,005,000. Without a nearest service it zooms to 17 on the user.
			 */
			private void centerToMeAndNearestSharedService() {
				int minLat = Integer.MAX_VALUE;
				int maxLat = Integer.MIN_VALUE;
				int minLon = Integer.MAX_VALUE;
				int maxLon = Integer.MIN_VALUE;

				if (currentLocation != null) {

			        int lat = (int) (currentLocation.getLatitude() * 1E6);
			        int lon = (int) (currentLocation.getLongitude() * 1E6);

			        maxLat = Math.max(lat, maxLat);
			        minLat = Math.min(lat, minLat);
			        maxLon = Math.max(lon, maxLon);
			        minLon = Math.min(lon, minLon);
			        
			        OverlayItem overlayitem = getNearestSharedServiceToMe();
			        if (overlayitem != null) {
				        lat = overlayitem.getPoint().getLatitudeE6();
				        lon = overlayitem.getPoint().getLongitudeE6();
	
				        maxLat = Math.max(lat, maxLat);
				        minLat = Math.min(lat, minLat);
				        maxLon = Math.max(lon, maxLon);
				        minLon = Math.min(lon, minLon);
				        
						if (mapController != null) {
							double fitFactor = 1;
							mapController.zoomToSpan((int) (Math.abs(maxLat - minLat) * fitFactor), (int) (Math.abs(maxLon - minLon) * fitFactor));
							mapController.animateTo(new GeoPoint((maxLat + minLat) / 2,
									(maxLon + minLon) / 2));
						}
			        } else {
			        	mapController.setZoom(17);
			        	mapController.animateTo(new GeoPoint((int)(currentLocation.getLatitude() * 1E6), (int)(currentLocation.getLongitude() * 1E6)));
			        }
				}
				mapView.invalidate();
			}
			
			/**
			 * Linear scan for the marker closest to currentLocation, done only when the user's
			 * location city is the selected city; returns null otherwise or when there are no
			 * markers.
			 */
			private OverlayItem getNearestSharedServiceToMe() {
				OverlayItem nearestOverlayitem = null;
				double distanceDelta = Double.MAX_VALUE;
				int myCityPosition = getCityPositionByMyLocation();
				if (currentLocation != null && selectedCity != null && myCityPosition >= 0
						&& selectedCity == DataModel.getInstance().getCities().get(myCityPosition)) {
					double myLat = currentLocation.getLatitude();
					double myLon = currentLocation.getLongitude();
					for (int i = 0; i < servicesOverlay.size(); i++) {
						OverlayItem overlayitem = servicesOverlay.getItem(i);
						double distance = calcDist(myLat, myLon, overlayitem.getPoint().getLatitudeE6() / 1E6, overlayitem.getPoint().getLongitudeE6() / 1E6);
						if (distance < distanceDelta) {
							nearestOverlayitem = overlayitem;
							distanceDelta = distance;
						}
					}
					return nearestOverlayitem;
				}
				return nearestOverlayitem;
			}
			
			/**
			 * With a location: the box of the user and every marker, doubled by fitFactor 2 for a
			 * margin, so a span of 10,000 is requested as 20,000. Without one it frames the
			 * markers the same way centerToSharedServices does.
			 */
			private void centerToSharedServicesAndMe() {
				int minLat = Integer.MAX_VALUE;
				int maxLat = Integer.MIN_VALUE;
				int minLon = Integer.MAX_VALUE;
				int maxLon = Integer.MIN_VALUE;

				if (currentLocation != null) {

			        int lat = (int) (currentLocation.getLatitude() * 1E6);
			        int lon = (int) (currentLocation.getLongitude() * 1E6);

			        maxLat = Math.max(lat, maxLat);
			        minLat = Math.min(lat, minLat);
			        maxLon = Math.max(lon, maxLon);
			        minLon = Math.min(lon, minLon);
			        
				    for (int i = 0; i < servicesOverlay.size(); i++) {
					    OverlayItem overlayitem = servicesOverlay.getItem(i);
	
						lat = overlayitem.getPoint().getLatitudeE6();
					    lon = overlayitem.getPoint().getLongitudeE6();
	
					    maxLat = Math.max(lat, maxLat);
					    minLat = Math.min(lat, minLat);
					    maxLon = Math.max(lon, maxLon);
					    minLon = Math.min(lon, minLon);
					}
			        
				    if (mapController != null) {
			        	double fitFactor = 2;
			        	mapController.zoomToSpan((int) (Math.abs(maxLat - minLat) * fitFactor), (int) (Math.abs(maxLon - minLon) * fitFactor));
			        	mapController.animateTo(new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2));
				    }
			        
				} else if (servicesOverlay.size() != 1) {
				    
				    for (int i = 0; i < servicesOverlay.size(); i++) {
					    OverlayItem overlayitem = servicesOverlay.getItem(i);
	
						int lat = overlayitem.getPoint().getLatitudeE6();
					    int lon = overlayitem.getPoint().getLongitudeE6();
	
					    maxLat = Math.max(lat, maxLat);
					    minLat = Math.min(lat, minLat);
					    maxLon = Math.max(lon, maxLon);
					    minLon = Math.min(lon, minLon);
					}
				    
				    if (mapController != null) {
				    	double fitFactor = 2;
				    	mapController.zoomToSpan((int) (Math.abs(maxLat - minLat) * fitFactor), (int) (Math.abs(maxLon - minLon) * fitFactor));
				    	mapController.animateTo(new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2));
				    }
				} else {
			    	// A single marker has no span to fit, so the map zooms to 17 on it instead.
			    	OverlayItem overlayitem = servicesOverlay.getItem(0);
			    	mapController.setZoom(17);
					mapController.animateTo(overlayitem.getPoint());
				}
				
				mapView.invalidate();
			}

			/**
			 * Frames every marker with the doubled span, or zooms to 17 on a single marker;
			 * httpHandler calls it only after markers exist.
			 */
			private void centerToSharedServices() {
				int minLat = Integer.MAX_VALUE;
				int maxLat = Integer.MIN_VALUE;
				int minLon = Integer.MAX_VALUE;
				int maxLon = Integer.MIN_VALUE;

				if (servicesOverlay.size() != 1) {
					
				    for (int i = 0; i < servicesOverlay.size(); i++) {
					    OverlayItem overlayitem = servicesOverlay.getItem(i);
	
					    int lat = overlayitem.getPoint().getLatitudeE6();
					    int lon = overlayitem.getPoint().getLongitudeE6();
	
					    maxLat = Math.max(lat, maxLat);
					    minLat = Math.min(lat, minLat);
					    maxLon = Math.max(lon, maxLon);
					    minLon = Math.min(lon, minLon);
					}
				    
				    if (mapController != null) {
				    	double fitFactor = 2;
				    	mapController.zoomToSpan((int) (Math.abs(maxLat - minLat) * fitFactor), (int) (Math.abs(maxLon - minLon) * fitFactor));
				    	mapController.animateTo(new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2));
				    }
				} else {
			    	OverlayItem overlayitem = servicesOverlay.getItem(0);
			    	mapController.setZoom(17);
					mapController.animateTo(overlayitem.getPoint());
				}
				
				mapView.invalidate();
			}

			/**
			 * Shows the pick-up city when no services came back: a box of half the city radius
			 * around its centre is zoomed to and centred; nothing happens outside every city.
			 */
			private void centerToDefaultCity() {
				int indexDefaultCity = getCityPositionByOrigin();

				if (indexDefaultCity >= 0) {
					City defaultCity = DataModel.getInstance().getCities().get(indexDefaultCity);

					// Example: radius 10,000 gives 5,000; 5,000 / 6378137 ≈ 0.000784, times 180/π
					// ≈ 0.0449°, i.e. 44,916 micro-degrees of latitude each way. The longitude
					// offset uses 90/π and is divided by cos(latitude), so at 60° it is also about
					// 44,916.
					double radius = defaultCity.getRadius() * 0.5;
										
					GeoPoint center = new GeoPoint(defaultCity.getLatitude(), defaultCity.getLongitude());				
		
					// rad / Pi *180  = graus 
					GeoPoint topRight = new GeoPoint(
					(int) (center.getLatitudeE6()  + (radius / 6378137) * (180 / Math.PI) *1E6),
					(int) (center.getLongitudeE6() + (radius / 6378137) * (90 / Math.PI) / Math.cos(Math.PI/180 * center.getLatitudeE6() / 1E6)*1E6));
					
					GeoPoint bottomLeft  = new GeoPoint(
			        (int) (center.getLatitudeE6() - (radius / 6378137) * (180 / Math.PI) *1E6),
			        (int) (center.getLongitudeE6() - (radius / 6378137) * (90 / Math.PI) / Math.cos(Math.PI/180 * center.getLatitudeE6() / 1E6)*1E6));
					
					int maxLat = topRight.getLatitudeE6();
					int maxLon = topRight.getLongitudeE6();
					int minLat = bottomLeft.getLatitudeE6();
					int minLon = bottomLeft.getLongitudeE6();
										
					double fitFactor = 1;
					mapController.zoomToSpan((int) (Math.abs(maxLat - minLat) * fitFactor), (int) (Math.abs(maxLon - minLon) * fitFactor));
					mapController.animateTo(new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2));
				}
			}
			
}
