/*
 * Collects one passenger's taxi pick-up request. The launching intent supplies the address and
 * microdegree coordinates, and the date and time pickers fill mYear through mMinute. The request
 * button validates the form, may show proximity warnings, and then calls createService. Unlogged
 * users are registered first; httpHandler then asks for a validation code and sends the service
 * request itself only once validation succeeds. Each exit returns RESULT_OK with the pushEvent
 * flag, and openingActivity keeps onPause and onResume from toggling the location, socket and push
 * listener while this screen is closing or opening another one.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.evvatia.passenger.model.DataModel;
import com.evvatia.passenger.model.Passenger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class StandardActivity extends Activity {

	/**
	 * Request code for the StreetActivity address picker, matched in onActivityResult.
	 */
	private static final int STREET_CHANGE = 1;
	/**
	 * Request code of the pending result handed to the push receiver, so a push arrives in
	 * onActivityResult.
	 */
	private static final int PUSH_EVENT = 999;

	/**
	 * Ids passed to showDialog and resolved by onCreateDialog.
	 */
	private static final int DATE_DIALOG_ID = 0;
	private static final int TIME_DIALOG_ID = 1;

	/**
	 * Built by validatePassengerDialog() and dismissed only in the VALIDATE_PASSENGER reply branch
	 * after the code is accepted.
	 */
	private Dialog validatePassengerDialog;

	/**
	 * mYear through mMinute hold the chosen pick-up moment; mMonth is zero-based, as Calendar
	 * expects.
	 */
	private int mYear;

	private int mMonth;

	private int mDay;

	private int mHour;

	private int mMinute;
	/**
	 * Midnight of the day that updateDateTimeInfo starts from; isInDateInterval counts days from
	 * it.
	 */
	private Calendar fromDate;

	// Amount of days from dataNow that are enabled for
	// booking
	private static final int DATE_PICKER_INTERVAL = 7;

	// Minutes from timeNow which are enabled for booking
	private static final int GENERAL_HOUR_INTERVAL = 15;

	// Airport coordinates and distance between user and airport under which a
	// warning is shown before requesting.
	private static final double BCN_AIRPORT_LATITUDE = 41.296123;
	private static final double BCN_AIRPORT_LONGITUDE = 2.074013;
	/**
	 * In meters, the unit calcDist returns.
	 */
	private static final double BCN_AIRPORT_DISTANCE = 2000;

	// Tournament coordinates, distance between user and
	// tournament and pick up date dates under which
	// a warning is shown before requesting.
	private static final double BCN_ST_JORDI_LATITUDE = 41.363314;
	/**
	 * The month constant below is one-based, and isNearToStJordi subtracts 1 before passing it to
	 * Calendar.
	 */
	private static final double BCN_ST_JORDI_LONGITUDE = 2.152548;
	private static final double BCN_ST_JORDI_DISTANCE = 600;
	private static final int BCN_ST_JORDI_TOURNAMENT_BEGIN_DAY = 17;
	private static final int BCN_ST_JORDI_TOURNAMENT_END_DAY = 31;
	private static final int BCN_ST_JORDI_TOURNAMENT_MONTH = 1;
	private static final int BCN_ST_JORDI_TOURNAMENT_YEAR = 2013;

	private String pickUpAddress;
	/**
	 * Microdegrees, so 41296123 means 41.296123 degrees; -1 remains when no coordinate was
	 * supplied.
	 */
	private int pickUpLat = -1;
	private int pickUpLon = -1;
	private JoinUpApplication application;

	/**
	 * Set by acceptListener from the time label, then sent with the request and read when the
	 * reply arrives.
	 */
	private boolean immediateRequest = false;
	/**
	 * True while this activity is finishing or has opened StreetActivity, so the next onPause and
	 * onResume skip the listener and location toggling.
	 */
	private boolean openingActivity = false;
	/**
	 * Once a push has been seen, here or in StreetActivity, this stays true and is returned to the
	 * caller.
	 */
	private boolean pushEvent = false;

	private ProgressDialog pd;

	private TextView dateTextView;
	private TextView timeTextView;

	private CheckBox businessTripCheckBox;

	/**
	 * Only delegates to the superclass.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Order matters: eventsDefinition assigns dateTextView and timeTextView, which
		// updateDateTimeInfo writes through updateDateTimeDisplay.
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); // Request window
															// feature before
															// setting the
															// content view
		setContentView(R.layout.standard);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.window_title_bar_no_profile);

		setTitle(getString(R.string.standard_title));

		application = (JoinUpApplication) getApplication();

		eventsDefinition();

		setPushListener();

		updateDateTimeInfo();

		Bundle extras = getIntent().getExtras();

		// Without extras there is no pick-up point, so the activity finishes at once. finish()
		// does not return early, so the rest of onCreate still runs.
		if (extras != null) {
			pickUpAddress = extras.getString("pickUpAddress");
			((TextView) findViewById(R.id.PickUpAddressValueTextView))
					.setText(pickUpAddress);
			pickUpLat = extras.getInt("pickUpLat");
			pickUpLon = extras.getInt("pickUpLon");
		} else {
			openingActivity = true;
			Intent resultIntent = new Intent();
			resultIntent.putExtra("pushEvent", pushEvent);
			setResult(RESULT_OK, resultIntent);
			finish();
		}

		businessTripCheckBox = (CheckBox) findViewById(R.id.BusinessTripCheckBox);

		// Unlogged users see the registration fields; logged users without a company name lose the
		// company block and the business-trip tick.
		if (DataModel.getInstance().getApplicationMode() == DataModel.UNLOGGED) {
			showRegisterInfo();
		} else {
			View tl_companydata = findViewById(R.id.tl_companydata);

			Passenger passenger = DataModel.getInstance().getPassenger(this);

			if (passenger.getNameCompany().equals("")) {
				tl_companydata.setVisibility(View.GONE);
				businessTripCheckBox.setChecked(false);
			}
		}

		// Evita mostrar el teclado por defecto.
		EditText CodeComplaintEditText = (EditText) findViewById(R.id.CodeComplaintEditText);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(CodeComplaintEditText.getWindowToken(), 0);

		// Check saved credit card option
		Passenger passenger = DataModel.getInstance().getPassenger(this);

		if (passenger != null) {
			// A business trip for a company passenger paying at month end may not use a card, so
			// the card option is unticked and hidden.
			if (businessTripCheckBox.isChecked()
					&& !passenger.getNameCompany().equals("")
					&& passenger.getTypePayment() == Passenger.PASSENGER_TYPE_PAYMENT_END_MONTH) {
				((CheckBox) findViewById(R.id.StandardCreditCardCheckBox))
						.setChecked(false);

				findViewById(R.id.StandardCreditCardRelativeLayout)
						.setVisibility(View.GONE);
				findViewById(R.id.StandardCreditCardSeparator).setVisibility(
						View.GONE);
			} else {
				findViewById(R.id.StandardCreditCardRelativeLayout)
						.setVisibility(View.VISIBLE);
				findViewById(R.id.StandardCreditCardSeparator).setVisibility(
						View.VISIBLE);
			}
		} else {
			// With no stored passenger, the company block and the business-trip option are
			// removed.
			View tl_companydata = findViewById(R.id.tl_companydata);
			tl_companydata.setVisibility(View.GONE);
			businessTripCheckBox.setChecked(false);
		}

		// Si el tipo de cliente es de mes vencido no puede
		// pagar con tarjeta
		businessTripCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				Log.v("STANDARDACTIVITY", "Chk viaje empresa check");

				Passenger passenger = DataModel.getInstance().getPassenger(
						StandardActivity.this);

				// Applies the same card rule as onCreate, using the new state of the box.
				if (isChecked
						&& !passenger.getNameCompany().equals("")
						&& passenger.getTypePayment() == Passenger.PASSENGER_TYPE_PAYMENT_END_MONTH) {
					((CheckBox) findViewById(R.id.StandardCreditCardCheckBox))
							.setChecked(false);

					findViewById(R.id.StandardCreditCardRelativeLayout)
							.setVisibility(View.GONE);
					findViewById(R.id.StandardCreditCardSeparator)
							.setVisibility(View.GONE);
				} else {
					findViewById(R.id.StandardCreditCardRelativeLayout)
							.setVisibility(View.VISIBLE);
					findViewById(R.id.StandardCreditCardSeparator)
							.setVisibility(View.VISIBLE);
				}

				// Unticking clears the code as well as hiding it, because createService reads the
				// field text whatever its visibility.
				if (!isChecked) {

					((EditText) findViewById(R.id.CodeComplaintEditText))
							.setText("");

					findViewById(R.id.tr_CodeComplaint)
							.setVisibility(View.GONE);
					findViewById(R.id.v_separator_CodeComplaint)
							.setVisibility(View.GONE);
				} else {
					findViewById(R.id.tr_CodeComplaint).setVisibility(
							View.VISIBLE);
					findViewById(R.id.v_separator_CodeComplaint)
							.setVisibility(View.VISIBLE);
				}

			}
		});

		// The screen name is set once here; onStart sends the app view on each start.
		JoinUpApplication.getGaTracker().set(Fields.SCREEN_NAME,
				"/android/Taxi individual");

	}

	@Override
	public void onStart() {
		super.onStart();

		JoinUpApplication.getGaTracker().send(MapBuilder.createAppView().build());
	}

	/**
	 * This String overload writes into the custom title bar's HeaderTextView, not the window
	 * title.
	 */
	private void setTitle(String title) {

		TextView headerTextView = (TextView) findViewById(R.id.HeaderTextView);
		headerTextView.setText(title);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Back returns the same result as the other exits, so the caller still learns about
		// pushEvent.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			openingActivity = true;
			Intent resultIntent = new Intent();
			resultIntent.putExtra("pushEvent", pushEvent);
			setResult(RESULT_OK, resultIntent);
			finish();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();

		setPushListener();

		// The flag is consumed here, so only the first resume after an opening or finishing step
		// is skipped.
		if (!openingActivity) {
			application.enableLocationAndSocket();
		}

		openingActivity = false;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Listeners stay active when the pause comes from opening StreetActivity or from
		// finishing.
		if (!openingActivity) {

			removePushListener();
			application.disableLocationAndSocket();
		}
	}

	/**
	 * Wires every button, and caches the two labels that updateDateTimeDisplay writes.
	 */
	private void eventsDefinition() {
		Button requestButton = (Button) findViewById(R.id.StandardRequestButton);
		requestButton.setOnClickListener(acceptListener);

		// Set button image
		int resourceId = getResources().getIdentifier(
				getString(R.string.ic_standard_request), "drawable",
				getPackageName());
		// The drawable name comes from a string resource, so resource qualifiers can pick a
		// different image.
		requestButton.setBackgroundResource(resourceId);

		dateTextView = (TextView) findViewById(R.id.DayDataStandardTextView);

		Button changeDayButton = (Button) findViewById(R.id.ChangeDayStandardButton);
		changeDayButton.setOnClickListener(dataChangeListener);

		timeTextView = (TextView) findViewById(R.id.HourDataStandardTextView);

		Button changeHourButton = (Button) findViewById(R.id.ChangeHourStandardButton);
		changeHourButton.setOnClickListener(timeChangeListener);

		Button changeOriginButton = (Button) findViewById(R.id.ChangeOriginStandardButton);
		changeOriginButton.setOnClickListener(originChangeListener);

		TextView conditionsTextView = (TextView) findViewById(R.id.StandardConditionsTextView);
		conditionsTextView.setOnClickListener(conditionsListener);

	}

	/**
	 * Publishes a pending result through a static field, so the push receiver can deliver
	 * PUSH_EVENT to this activity. FLAG_UPDATE_CURRENT replaces the extras of an existing one.
	 */
	private void setPushListener() {
		Intent notificationIntent = new Intent(this, StandardActivity.class);
		C2DMBaseReceiver.pi = createPendingResult(PUSH_EVENT, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void removePushListener() {
		// Clears the static slot so pushes are no longer routed here while paused.
		C2DMBaseReceiver.pi = null;
	}

	private View.OnClickListener acceptListener = new View.OnClickListener() {
		public void onClick(View v) {

			try {
				JoinUpApplication.getGaTracker().send(MapBuilder
					    .createEvent("botón",     // Event category (required)
					                 "solicitar",  // Event action (required)
					                 "viaje individual",   // Event label
					                 null)            // Event value
					    .build());
				
				// Hide Keyboard
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						((EditText) findViewById(R.id.StandardNameTextView))
								.getWindowToken(), 0);

				// Check pick up. Now or scheduled
				TextView tempTextView = (TextView) findViewById(R.id.HourDataStandardTextView);
				// The request is immediate only when the label still shows the "now" text, which
				// updateDateTimeDisplay writes just for today before any date or time is picked.
				immediateRequest = tempTextView.getText().toString().compareTo(
						getString(R.string.standard_now)) == 0;

				if (immediateRequest) {

					// Check if all required fields are OK
					if (validateFields()) {

						// Check other restrictions
						Passenger passenger = DataModel.getInstance()
								.getPassenger(StandardActivity.this);

						// Checks run in order: airport, then tournament area, then the advised
						// flag. Each warning's OK button reaches createService, so a warning
						// delays the request without blocking it.
						if (isNearToBCNAirport()) {

							AlertDialog.Builder builder = new AlertDialog.Builder(
									StandardActivity.this);
							builder.setMessage(
									getString(R.string.standard_airport_pick_up))
									.setPositiveButton(getString(R.string.ok),
											dialogUseClickListener).show();
						}
						else if (isNearToStJordi()) {

							AlertDialog.Builder builder = new AlertDialog.Builder(
									StandardActivity.this);
							builder.setMessage(
									getString(R.string.standard_st_jordi_pick_up))
									.setPositiveButton(getString(R.string.ok),
											dialogUseClickListener).show();
						} else if (passenger != null && passenger.getAdvised()) {
							createService();
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									StandardActivity.this);
							builder.setMessage(
									getString(R.string.standard_bad_use))
									.setPositiveButton(getString(R.string.ok),
											dialogUseClickListener).show();
						}

					}

				} else { // Scheduled pick up
					// A scheduled moment must be at least GENERAL_HOUR_INTERVAL minutes ahead
					// before any field validation happens.
					Calendar selectedDate = Calendar.getInstance();

					selectedDate.set(mYear, mMonth, mDay, mHour, mMinute, 0);
					selectedDate.set(Calendar.MILLISECOND, 0);

					if (!isInGeneralInterval(selectedDate)) {
						showAlert(getString(R.string.standard_datetime_error));
					} else {

						// Check if all required fields are OK
						if (validateFields()) {

							// Check other restrictions
							Passenger passenger = DataModel.getInstance()
									.getPassenger(StandardActivity.this);

							if (isNearToBCNAirport()) {

								AlertDialog.Builder builder = new AlertDialog.Builder(
										StandardActivity.this);
								builder.setMessage(
										getString(R.string.standard_airport_pick_up))
										.setPositiveButton(
												getString(R.string.ok),
												dialogUseClickListener).show();
							} else if (isNearToStJordi()) {

								AlertDialog.Builder builder = new AlertDialog.Builder(
										StandardActivity.this);
								builder.setMessage(
										getString(R.string.standard_st_jordi_pick_up))
										.setPositiveButton(
												getString(R.string.ok),
												dialogUseClickListener).show();
							} else if (passenger != null
									&& passenger.getAdvised()) {
								createService();
							} else {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										StandardActivity.this);
								builder.setMessage(
										getString(R.string.standard_bad_use))
										.setPositiveButton(
												getString(R.string.ok),
												dialogUseClickListener).show();

							}

						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	private boolean isNearToBCNAirport() {
		// Divides microdegrees into degrees; the -1 default becomes about -0.000001 degrees.
		return calcDist(pickUpLat / 1E6, pickUpLon / 1E6,
				BCN_AIRPORT_LATITUDE, BCN_AIRPORT_LONGITUDE) < BCN_AIRPORT_DISTANCE;
	}

	private boolean isNearToStJordi() {
		boolean inTournament = false;
		// Warns only inside BCN_ST_JORDI_DISTANCE meters and when the selected day falls in the
		// tournament range; all three dates are compared at midnight.
		if (calcDist(pickUpLat / 1E6, pickUpLon / 1E6,
				BCN_ST_JORDI_LATITUDE, BCN_ST_JORDI_LONGITUDE) < BCN_ST_JORDI_DISTANCE) {

			Calendar selectedDate = Calendar.getInstance();
			selectedDate.set(mYear, mMonth, mDay, 0, 0, 0);
			selectedDate.set(Calendar.MILLISECOND, 0);

			// Calendar months are zero-based
			Calendar tournamentBeginDate = Calendar.getInstance();
			tournamentBeginDate.set(BCN_ST_JORDI_TOURNAMENT_YEAR,
					BCN_ST_JORDI_TOURNAMENT_MONTH - 1,
					BCN_ST_JORDI_TOURNAMENT_BEGIN_DAY, 0, 0, 0);

			tournamentBeginDate.set(Calendar.MILLISECOND, 0);

			Calendar tournamentEndDate = Calendar.getInstance();
			tournamentEndDate.set(BCN_ST_JORDI_TOURNAMENT_YEAR,
					BCN_ST_JORDI_TOURNAMENT_MONTH - 1,
					BCN_ST_JORDI_TOURNAMENT_END_DAY, 0, 0, 0);

			tournamentEndDate.set(Calendar.MILLISECOND, 0);

			// Both ends are inclusive: equal to the begin or end day counts as inside.
			inTournament = (selectedDate.equals(tournamentBeginDate) || selectedDate
					.after(tournamentBeginDate))
					&& (selectedDate.equals(tournamentEndDate) || selectedDate
							.before(tournamentEndDate));
		}

		return inTournament;
	}

	private void createService() {
		// Reuses the shared progress dialog, which a reply branch or a parse method dismisses.
		showProcessDialog("", getString(R.string.standard_requesting));

		HttpManager httpManager = HttpManager.getInstance();

		// UNLOGGED registers first. The service request is sent only after the validation reply, in
		// the VALIDATE_PASSENGER case of httpHandler.
		if (DataModel.getInstance().getApplicationMode() == DataModel.UNLOGGED) {

			String phone = ((EditText) findViewById(R.id.StandardPhoneTextView))
					.getText().toString();
			// A nine-digit phone gets 34 prepended, so 612345678 becomes 34612345678; other
			// lengths are sent as typed.
			if (phone.length() == 9) {
				phone = "34" + phone;
			}
			String name = ((EditText) findViewById(R.id.StandardNameTextView))
					.getText().toString();
			String mail = ((EditText) findViewById(R.id.StandardMailEditText))
					.getText().toString();
			httpManager.passengerRegister(phone, name, mail,
					String.valueOf(3),
					"",
					true,
					DataModel.getInstance().getLocale(), httpHandler);

		} else {
			Passenger passenger = DataModel.getInstance().getPassenger(
					StandardActivity.this);

			boolean creditCard = ((CheckBox) findViewById(R.id.StandardCreditCardCheckBox))
					.isChecked();

			// The pick-up moment is sent as dd/MM/yyyy HH:mm. Zero-based mMonth 2 with mDay 5,
			// mHour 9 and mMinute 0 gives 05/03/... 09:00.
			Calendar selectedDate = Calendar.getInstance();
			selectedDate.set(mYear, mMonth, mDay, mHour, mMinute, 0);
			selectedDate.set(Calendar.MILLISECOND, 0);

			SimpleDateFormat formatter = new SimpleDateFormat(
					"dd/MM/yyyy HH:mm");

			String dateTimePickUp = formatter.format(selectedDate.getTime());

			// The business-trip flag travels as "1" or "0", and the two booleans below as "true"
			// or "false".
			boolean usePassenger = businessTripCheckBox.isChecked();
			String s_use = "0";
			if (usePassenger) {
				s_use = "1";
			}
			String codeComplaint = ((EditText) findViewById(R.id.CodeComplaintEditText))
					.getText().toString();

			httpManager.newIndividualService(passenger.getId(),
					pickUpAddress, String.valueOf(pickUpLat),
					String.valueOf(pickUpLon), dateTimePickUp,
					String.valueOf(creditCard),
					String.valueOf(immediateRequest)
					// Campos para Cliente Empresa
					,
					s_use, codeComplaint, httpHandler);
		}

	}

	/***
	 * ********************************************* VALIDATION CODE *
	 **********************************************
	 */
	private View.OnClickListener validateOkListener = new View.OnClickListener() {
		// Sends the typed code with the id that parsePassengerRegister stored.
		public void onClick(View v) {
			try {

				showProcessDialog("",
						getString(R.string.register_validating_passenger));

				// The code field is a sibling of the button, so it is found through the button's
				// parent.
				View parentView = (View) v.getParent();
				String token = ((EditText) parentView
						.findViewById(R.id.RegisterValidateCodeEditText))
						.getText().toString();
				// Hide Keyboard
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						((EditText) parentView
								.findViewById(R.id.RegisterValidateCodeEditText))
								.getWindowToken(), 0);

				Passenger passenger = DataModel.getInstance().getPassenger(
						StandardActivity.this);

				HttpManager httpManager = HttpManager.getInstance();
				httpManager.validatePassenger(passenger.getId(), token,
						httpHandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/***
	 * ********************************************* HANDLERS *****************
	 * *****************************************
	 */

	private Handler httpHandler = new Handler() {
		// arg1 picks the branch and arg2 holds the error code. On success the parse methods also
		// dismiss the progress dialog and alert on failure.
		@Override
		public void handleMessage(Message msg) {

			// arg1 selects the request: register, validate or new service. arg2 of -1 means
			// no connection and -2 a request error. Otherwise obj is an InputStream with the JSON
			// reply.
			switch (msg.arg1) {

			case HttpManager.PASSENGER_REGISTER:
				if (msg.arg2 == -1) {
					dismissProcessDialog();
					showAlert(getString(R.string.no_connection));
				} else if (msg.arg2 == -2) {
					dismissProcessDialog();
					showAlert(getString(R.string.standard_requesting_error));
				} else {
					// After a successful registration the mode becomes logged, the registration
					// fields hide, and the non-cancelable code dialog opens.
					if (parsePassengerRegister(StreamToString((InputStream) msg.obj))) {
						DataModel.getInstance().setApplicationMode(DataModel.PASSENGER_LOGGED);
						hideRegisterInfo();
						validatePassengerDialog();
					}
				}
				break;

			case HttpManager.VALIDATE_PASSENGER:
				dismissProcessDialog();
				if (msg.arg2 == -1) {
					dismissProcessDialog();
					showAlert(getString(R.string.no_connection));
				} else if (msg.arg2 == -2) {
					dismissProcessDialog();
					showAlert(getString(R.string.register_validating_error));
				} else {
					// Repeats the logged branch of createService once validation is accepted,
					// since that branch was skipped for the unlogged user.
					if (parsePassengerValidate(StreamToString((InputStream) msg.obj))) {

						validatePassengerDialog.dismiss();

						Passenger passenger = DataModel.getInstance()
								.getPassenger(StandardActivity.this);
						// Marks the stored passenger validated and saves it back to DataModel.
						passenger.setValidated(true);
						DataModel.getInstance().setPassenger(
								StandardActivity.this, passenger);

						/***************************
						 * Lanza la solicitud
						 ****************************/

						HttpManager httpManager = HttpManager.getInstance();
						boolean creditCard = ((CheckBox) findViewById(R.id.StandardCreditCardCheckBox))
								.isChecked();

						Calendar selectedDate = Calendar.getInstance();

						selectedDate.set(mYear, mMonth, mDay, mHour, mMinute,
								0);
						selectedDate.set(Calendar.MILLISECOND, 0);

						SimpleDateFormat formatter = new SimpleDateFormat(
								"dd/MM/yyyy HH:mm");

						String dateTimePickUp = formatter.format(selectedDate
								.getTime());

						View tl_companydata = findViewById(R.id.tl_companydata);
						// With an empty company name the block is hidden and business trip
						// unticked, so "0" is sent below.
						if (passenger.getNameCompany().equals("")) {
							tl_companydata.setVisibility(View.GONE);
							businessTripCheckBox.setChecked(false);
						}

						boolean usePassenger = businessTripCheckBox.isChecked();
						String codeComplaint = ((EditText) findViewById(R.id.CodeComplaintEditText))
								.getText().toString();

						httpManager
								.newIndividualService(
										passenger.getId(),
										pickUpAddress,
										String.valueOf(pickUpLat),
										String.valueOf(pickUpLon),
										dateTimePickUp,
										String.valueOf(creditCard),
										String.valueOf(immediateRequest),

										// Campos para Cliente Empresa, the flag as "1" or "0".
										usePassenger ? "1" : "0",
										codeComplaint, httpHandler);
					}
				}
				break;

			case HttpManager.NEW_INDIVIDUAL_SERVICE:
				if (msg.arg2 == -1) {
					dismissProcessDialog();
					showAlert(getString(R.string.no_connection));
				} else if (msg.arg2 == -2) {
					dismissProcessDialog();
					showAlert(getString(R.string.standard_requesting_error));
				} else {
					// Immediate requests return to the caller at once; scheduled ones first show a
					// confirmation whose OK button finishes.
					if (parseNewIndividualService(StreamToString((InputStream) msg.obj))) {
						dismissProcessDialog();
						if (immediateRequest) {
							openingActivity = true;

							Intent resultIntent = new Intent();
							resultIntent.putExtra("pushEvent", pushEvent);
							setResult(RESULT_OK, resultIntent);
							finish();
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									StandardActivity.this);
							builder.setMessage(
									getString(R.string.standard_looking_for_taxi))
									.setPositiveButton(getString(R.string.ok),
											dialogLookingForTaxiClickListener)
									.show();

						}
					}
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * OK on an airport, tournament or bad-use notice goes on to send the request.
	 */
	DialogInterface.OnClickListener dialogUseClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {

			try {

				createService();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Closes the screen after the scheduled-request confirmation, returning pushEvent like the
	 * other exits.
	 */
	DialogInterface.OnClickListener dialogLookingForTaxiClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {

			try {

				openingActivity = true;
				Intent resultIntent = new Intent();
				resultIntent.putExtra("pushEvent", pushEvent);
				setResult(RESULT_OK, resultIntent);
				finish();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private View.OnClickListener dataChangeListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				// Managed dialogs are built once per id by onCreateDialog and then reused by the
				// framework.
				showDialog(DATE_DIALOG_ID);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private View.OnClickListener timeChangeListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				showDialog(TIME_DIALOG_ID);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private View.OnClickListener originChangeListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				Intent newIntent = new Intent().setClass(StandardActivity.this,
						StreetActivity.class);
				// The flag is set right after starting StreetActivity; onPause runs later on the
				// same thread, so it already sees the flag.
				startActivityForResult(newIntent, STREET_CHANGE);

				openingActivity = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Only UNLOGGED has fields to check. Every other mode is always valid.
	 */
	private boolean validateFields() {
		// Returns false at the first failing check, after showing its message. In a logged mode no
		// field is checked.
		boolean valid = false;

		if (DataModel.getInstance().getApplicationMode() == DataModel.UNLOGGED) {

			// Phone validation
			EditText phoneEditText = (EditText) findViewById(R.id.StandardPhoneTextView);

			// isInteger accepts an empty string, so emptiness is tested separately first.
			if (phoneEditText.getText().toString().equals("")
					|| !isInteger(phoneEditText.getText().toString())) {
				showAlert(getString(R.string.standard_phone_error));
				return valid;
			}

			// Name validation
			EditText nameEditText = (EditText) findViewById(R.id.StandardNameTextView);
			if (nameEditText.getText().toString().equals("")) {
				showAlert(getString(R.string.standard_name_error));
				return valid;
			}

			// Conditions validation
			CheckBox conditionsCheckBox = (CheckBox) findViewById(R.id.StandardConditionsCheckBox);
			if (!conditionsCheckBox.isChecked()) {
				showAlert(getString(R.string.standard_conditions_error));
				return valid;
			}
		}

		return true;

	}

	private View.OnClickListener conditionsListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				AlertDialog.Builder popupBuilder = new AlertDialog.Builder(
						StandardActivity.this);

				// Shows the conditions layout in a plain popup with no buttons.
				LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				View inflatedView = inflater.inflate(R.layout.conditions, null);

				popupBuilder.setView(inflatedView);
				popupBuilder.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/***
	 * ******************************** VALIDATION CODE
	 ********************************
	 */

	public void validatePassengerDialog() {
		// A new dialog is built on each call, and the field points to the latest one, which the
		// validation reply dismisses.
		validatePassengerDialog = new Dialog(this, R.style.myDialogFloating);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View validatePassengerDialogView = inflater.inflate(
				R.layout.register_dialog_validate, null);

		Button validateButton = (Button) validatePassengerDialogView
				.findViewById(R.id.RegisterValidateButton);
		validateButton.setOnClickListener(validateOkListener);

		// Not cancelable. It is dismissed only after a successful validation, in the
		// VALIDATE_PASSENGER case.
		validatePassengerDialog.setCancelable(false);
		validatePassengerDialog.setContentView(validatePassengerDialogView);
		validatePassengerDialog.show();
	}

	/***
	 * *********************************** JSON PARSER *************************
	 * *****************************
	 */
	private boolean parsePassengerRegister(String result) {

		// When Result is true, a fresh Passenger with IdPassenger as a string replaces the stored
		// one. Otherwise ResultCode names a string resource looked up by name. Bad JSON, a missing
		// key or a null text lands in the catch.
		boolean success = true;

		try {
			JSONObject json = new JSONObject(result);
			if (json.getBoolean("Result")) {

				Passenger passenger = new Passenger();
				passenger.setId(String.valueOf(json.getInt("IdPassenger")));
				passenger.setConsultValidated(true);
				DataModel.getInstance().setPassenger(this, passenger);

			} else {
				int identifier = getResources().getIdentifier(
						json.getString("ResultCode"), "string",
						getPackageName());
				dismissProcessDialog();
				showAlert(getString(identifier));
				success = false;
			}

		} catch (Exception e) {
			dismissProcessDialog();
			showAlert(getString(R.string.standard_requesting_error));
			e.printStackTrace();
			success = false;
		}

		return success;

	}

	private boolean parsePassengerValidate(String result) {

		// The progress dialog is dismissed before Result is read, so it closes whether the code is
		// accepted or refused.
		boolean success = false;
		try {
			JSONObject json = new JSONObject(result);

			dismissProcessDialog();

			if (json.getBoolean("Result")) {
				success = true;
			} else {
				int identifier = getResources().getIdentifier(
						json.getString("ResultCode"), "string",
						getPackageName());
				showAlert(getString(identifier));
			}

		} catch (Exception e) {
			dismissProcessDialog();
			showAlert(getString(R.string.register_validating_error));
			e.printStackTrace();
		}

		return success;
	}

	private boolean parseNewIndividualService(String result) {

		// Returns true only when Result is true; on failure it dismisses the progress dialog and
		// shows the message itself.
		boolean success = false;

		try {
			JSONObject json = new JSONObject(result);

			if (json.getBoolean("Result")) {
				success = true;
			} else {
				int identifier = getResources().getIdentifier(
						json.getString("ResultCode"), "string",
						getPackageName());
				dismissProcessDialog();
				showAlert(getString(identifier));
			}

		} catch (Exception e) {
			dismissProcessDialog();
			showAlert(getString(R.string.standard_requesting_error));
			e.printStackTrace();
		}

		return success;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// pushEvent only changes from false to true here. The coordinates fall back to -1 when the
		// extras lack them.
		if (requestCode == STREET_CHANGE) {

			if (!pushEvent && data != null) {
				pushEvent = data.getBooleanExtra("pushEvent", false);
			}

			if (resultCode == RESULT_OK) {

				String address = data.getStringExtra("address");
				if (address != null) {
					((TextView) findViewById(R.id.PickUpAddressValueTextView))
							.setText(address);
					pickUpAddress = address;
					pickUpLat = data.getIntExtra("lat", -1);
					pickUpLon = data.getIntExtra("lon", -1);
				}

			}
		} else if (requestCode == PUSH_EVENT) {

			// Reads the push details from the receiver's static fields, then lets the application
			// show them.
			String message = C2DMBaseReceiver.lastMessage;
			boolean noAlert = C2DMBaseReceiver.noAlertDialog;
			boolean noSound = C2DMBaseReceiver.noSound;
			pushEvent = true;

			application.showPushMessage(message, noAlert, noSound,
					StandardActivity.this);

		}

	}

	/**
	 * Registration fields are shown for unlogged users and hidden after a successful registration.
	 */
	private void showRegisterInfo() {
		((LinearLayout) findViewById(R.id.StandardRegisterlinearLayout))
				.setVisibility(View.VISIBLE);
	}

	private void hideRegisterInfo() {
		((LinearLayout) findViewById(R.id.StandardRegisterlinearLayout))
				.setVisibility(View.GONE);
	}

	private void updateDateTimeInfo() {
		/* Get the current date */
		Calendar now = Calendar.getInstance();
		// Starts from the same rounded moment the time picker uses, and fromDate becomes midnight
		// of that day.
		now = MyTimePickerDialog.getRoundedDate(now);
		mYear = now.get(Calendar.YEAR);
		mMonth = now.get(Calendar.MONTH);
		mDay = now.get(Calendar.DAY_OF_MONTH);
		mHour = now.get(Calendar.HOUR_OF_DAY);
		mMinute = now.get(Calendar.MINUTE);
		fromDate = Calendar.getInstance();
		fromDate.set(mYear, mMonth, mDay, 0, 0, 0);
		fromDate.set(Calendar.MILLISECOND, 0);

		updateDateTimeDisplay();
	}

	/**
	 * The callback received when the user "sets" the date in the dialog
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		// Days outside the allowed range reset the picker to the last accepted date and keep the
		// fields unchanged.
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {

			final Calendar selectedDate = Calendar.getInstance();
			selectedDate.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
			selectedDate.set(Calendar.MILLISECOND, 0);
			if (!isInDateInterval(selectedDate)) {
				view.updateDate(mYear, mMonth, mDay);
				showAlert(getString(R.string.standard_datetime_error));
			} else {
				mYear = year;
				mMonth = monthOfYear;
				mDay = dayOfMonth;

				// Any accepted change means the label shows a clock time instead of "now", making
				// the request scheduled.
				datetime_changed = true;

				updateDateTimeDisplay();
			}
		}
	};

	/**
	 * The callback received when the user "sets" the time in the dialog
	 */
	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

			// The time is not checked here; acceptListener checks it with isInGeneralInterval when
			// the request is made.
			mHour = hourOfDay;
			mMinute = minute;

			datetime_changed = true;

			updateDateTimeDisplay();

		}
	};

	/**
	 * Starts false so the first display of today shows "now".
	 */
	private boolean datetime_changed = false;

	/** Updates the date in the TextView */
	private void updateDateTimeDisplay() {

		Calendar date = Calendar.getInstance();
		date.set(mYear, mMonth, mDay, 0, 0, 0);
		date.set(Calendar.MILLISECOND, 0);

		// For today with no change, the time label reads "now". Otherwise it shows zero-padded
		// HH:mm with a trailing space, so 9 and 5 give "09:05 ". Other days use the long date
		// format.
		if (isToday(date)) {
			dateTextView.setText(getString(R.string.standard_today));

			if (!datetime_changed) {
				timeTextView.setText(getString(R.string.standard_now));
			} else {

				DecimalFormat dec = new DecimalFormat("00");
				timeTextView.setText(dec.format(mHour) + ":"
						+ dec.format(mMinute) + " ");
			}

		} else {
			DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
			dateTextView.setText(df.format(date.getTime()));

			DecimalFormat dec = new DecimalFormat("00");
			timeTextView.setText(dec.format(mHour) + ":" + dec.format(mMinute)
					+ " ");
		}

	}

	/**
	 * Returns null for an unknown id.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DATE_DIALOG_ID:
			dialog = new DatePickerDialog(this, mDateSetListener, mYear,
					mMonth, mDay);
			break;
		case TIME_DIALOG_ID:
			dialog = new MyTimePickerDialog(this, mTimeSetListener, mHour,
					mMinute, true);
			break;
		}
		return dialog;
	}

	/** Checks is a date is in enabled day interval */
	private boolean isInDateInterval(Calendar calendar) {
		long calendarMilis = calendar.getTimeInMillis();
		long fromDateMilis = fromDate.getTimeInMillis();

		// Whole days from fromDate, with the division dropping the remainder. Seven days ahead
		// gives 7 and passes, eight gives 8 and fails, and earlier days are negative and fail.
		long diffDays = ((calendarMilis - fromDateMilis) / (1000 * 60 * 60 * 24));

		return (diffDays <= DATE_PICKER_INTERVAL && diffDays >= 0);
	}

	/** Checks if a date is at least GENERAL_HOUR_INTERVAL minutes from now */
	private boolean isInGeneralInterval(Calendar selectedDate) {

		Calendar nowDate = Calendar.getInstance();
		// Seconds are dropped from now, so at 10:00:40 a choice of 10:15 gives 15 minutes and
		// passes, while 10:14 gives 14 and fails.
		nowDate.set(Calendar.SECOND, 0);
		nowDate.set(Calendar.MILLISECOND, 0);

		long calendarMilis = selectedDate.getTimeInMillis();
		long fromDateMilis = nowDate.getTimeInMillis();

		long diffTime = ((calendarMilis - fromDateMilis) / (1000 * 60));

		return diffTime >= GENERAL_HOUR_INTERVAL;
	}

	/** Checks if a date is today */
	private boolean isToday(Calendar cal) {
		Calendar nowDate = Calendar.getInstance();

		// Compares year and day of year only, ignoring the time of day.
		return cal.get(Calendar.YEAR) == nowDate.get(Calendar.YEAR)
				&& cal.get(Calendar.DAY_OF_YEAR) == nowDate
						.get(Calendar.DAY_OF_YEAR);
	}

	/** Checks is a string matches an Integer */
	public boolean isInteger(String num) {
		// \d* matches zero or more digits, so "" returns true and signs or spaces return false.
		return num.matches("\\d*");
	}

	/**
	 * Reads UTF-8 lines, appending "\n" after each, and closes the stream. A read error keeps the
	 * text read so far; a failure creating the reader returns null.
	 */
	private String StreamToString(InputStream inputstream) {

		String result = null;

		try {

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					inputstream, "UTF-8"));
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
					inputstream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			result = sb.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/** Check the distance between two points */
	private double calcDist(double startLatitude, double startLongitude,
			double endLatitude, double endLongitude) {
		// Haversine great-circle distance with a 6376.5 km radius, converted to meters; identical
		// points give 0.
		final double pi = Math.PI;
		double dEndLong = (endLongitude * (pi / 180));
		double dStartLong = (startLongitude * (pi / 180));
		double dEndLat = (endLatitude * (pi / 180));
		double dStartLat = (startLatitude * (pi / 180));
		double dDLong = dEndLong - dStartLong;

		double a = Math.pow(Math.sin((dEndLat - dStartLat) / 2), 2)
				+ Math.cos(dStartLat)
				* Math.cos(dEndLat)
				* Math.pow(Math.sin(dDLong / 2), 2);
		double c = 2 * Math.asin(Math.sqrt(a));
		Double kEarthRadiusKms = 6376.500;
		double dDistance = kEarthRadiusKms * c;

		// Distance in meters
		double meters = dDistance * 1000;

		return meters;
	}

	// Helper function to show alert pop ups
	private void showAlert(String message) {
		Toast msg = Toast.makeText(this, message, Toast.LENGTH_LONG);
		// Centres the toast, halving its default offsets.
		msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2,
				msg.getYOffset() / 2);
		msg.show();
	}

	/**
	 * A single non-cancelable indeterminate dialog is created on first use and reused, with only
	 * its title and message updated.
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
		// Does nothing before showProcessDialog has created the dialog.
		if (pd != null) {
			pd.dismiss();
		}
	}

}
