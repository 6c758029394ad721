/*
 * Shows the taxi and up to two fellow passengers of one service, lets the user rate each one good
 * or bad, and sends the result through HttpManager.serviceVote. The service is picked by the
 * "service_index" extra from DataModel's service list. Pressing back sends a non-vote instead of
 * leaving at once. Replies arrive on httpHandler, which parses the JSON and then finishes either
 * directly or after a thanks dialog; each finish returns RESULT_OK with the "pushEvent" flag. The
 * openingActivity flag keeps the activity's own finish from toggling location and socket, and push
 * notifications come back through a pending result registered on C2DMBaseReceiver.
 */
package com.evvatia.passenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.evvatia.passenger.model.DataModel;
import com.evvatia.passenger.model.Passenger;
import com.evvatia.passenger.model.Service;
import com.evvatia.passenger.model.Taxi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONObject;

public class PuntuationActivity extends Activity {
	
	/**
	 * Request code passed to createPendingResult and matched in onActivityResult to recognise a
	 * push notification.
	 */
	private static final int PUSH_EVENT = 999;
	
	private JoinUpApplication application;
	private ProgressDialog pd;
	
	/**
	 * Number of service passengers other than the current user, set by loadServiceVoteData; it
	 * stays -1 until then, and acceptListener has no branch for it.
	 */
	private int numPassengers = -1;
	
	private Service service = null;
	/**
	 * Passenger shown in slot 1 (and passenger2 in slot 2); acceptListener reads their ids for the
	 * vote.
	 */
	private Passenger passenger1 = null;
	private Passenger passenger2 = null;
	
	/**
	 * True for a real vote, false for the back-key non-vote; httpHandler reads it to choose
	 * between the thanks dialog and an immediate finish.
	 */
	private boolean voting = false;
	
	private Handler imageHandler;
	
	/**
	 * Set just before finishing so the following onPause skips removing the push listener and
	 * disabling location and socket; onResume clears it again.
	 */
	private boolean openingActivity = false;
	
	/**
	 * Set once a push result has been handled here, and reported to the caller in the "pushEvent"
	 * result extra.
	 */
	private boolean pushEvent = false;
	
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		// The custom title feature must be requested before setContentView, and its layout is
		// installed only after the content is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.puntuation);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title_bar_no_profile);
		
		setTitle(getString(R.string.puntuation_title));

		application = (JoinUpApplication)getApplication();
		
		eventsDefinition();
		
		setPushListener();
					
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			// Bundle.getInt returns 0 for a missing key, so extras without "service_index" load
			// the first service.
			int serviceIndex = bundle.getInt("service_index");
			service = DataModel.getInstance().getServices().get(serviceIndex);
			
			loadServiceVoteData();
		} 
		else {
			// Without extras there is nothing to rate, so the activity ends at once, still
			// reporting RESULT_OK.
			openingActivity = true;
			Intent resultIntent = new Intent();
			resultIntent.putExtra("pushEvent", pushEvent);
			setResult(RESULT_OK, resultIntent);
			finish();
		}
	}
	
	
	/**
	 * Overload taking String, which Java picks over Activity.setTitle(CharSequence) for String
	 * arguments; it writes into the custom header view rather than the window title.
	 */
	private void setTitle(String title) {
		TextView tempTextView = (TextView)findViewById(R.id.HeaderTextView);
		tempTextView.setText(title);
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		 
		// if it's the back key
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			
			// Back does not close the screen directly: a non-vote is sent and httpHandler finishes
			// the activity once the server accepts it.
			showProcessDialog("", getString(R.string.puntuation_no_voting));
			
			voting = false;
			
			Passenger me = DataModel.getInstance().getPassenger(PuntuationActivity.this);
			
			HttpManager httpManager = HttpManager.getInstance();
			// Every id "-1" with false means nothing is rated.
			httpManager.serviceVote(service.getId(), me.getId(), voting, "-1", false, "-1", false, "-1", false, httpHandler);
			
			result = true;
		} 
		else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}
		
	@Override
	protected void onResume() {
		super.onResume();
		
		// Re-registered on each resume because onPause clears the shared pending intent.
		setPushListener();
		
		// Activamos la localización y el socket
		if (!openingActivity)
			application.enableLocationAndSocket();
		
		// Reset so that later pauses and resumes toggle location and socket normally.
		openingActivity = false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Desactivamos la localización y el socket
		if (!openingActivity) {
			removePushListener();
			application.disableLocationAndSocket();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
		if (requestCode == PUSH_EVENT) {
			// The receiver leaves the last push message and its display options in static fields;
			// they are read here because the pending result carries no data of its own.
			String message = C2DMBaseReceiver.lastMessage;
			boolean noAlertDialog = C2DMBaseReceiver.noAlertDialog;
			boolean noSound = C2DMBaseReceiver.noSound;
			
			pushEvent = true;
			application.showPushMessage(message, noAlertDialog, noSound, this);
		}
	}

	
	private void eventsDefinition() {
		Button tempButton = (Button)findViewById(R.id.AcceptPuntuationButton);
		tempButton.setOnClickListener(acceptListener);
	}
	
	
	/**
	 * Sends a real vote after validation; the progress dialog stays up until httpHandler receives
	 * the reply.
	 */
	private View.OnClickListener acceptListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				// Validamos los campos
				if (validateFields()) {
					
					showProcessDialog("", PuntuationActivity.this.getString(R.string.puntuation_voting));
					
					voting = true;
					
					RadioButton tempGoodRadioButton = (RadioButton)findViewById(R.id.PuntationTaxiGoodRadioButton);
					// validateFields has ensured one of good or bad is checked, so unchecked good
					// means bad.
					boolean voteTaxi = tempGoodRadioButton.isChecked();
					
					Passenger me = DataModel.getInstance().getPassenger(PuntuationActivity.this);
					// A service with no taxi rates none, as a non-vote does.
					String idTaxi = service.getTaxi() != null ? service.getTaxi().getId() : "-1";
					
					HttpManager httpManager = HttpManager.getInstance();
					// With 1 other passenger or more, a vote is sent only when the matching
					// passenger slots were filled; only the first two others are rated.
					if (numPassengers == 0)
						httpManager.serviceVote(service.getId(), me.getId(), voting, idTaxi, voteTaxi, "-1", false, "-1", false, httpHandler);
					else if (numPassengers == 1) {
						if (passenger1 != null) {
							RadioButton tempGoodRadioButton1 = (RadioButton)findViewById(R.id.PuntationPassenger1GoodRadioButton);
							boolean votePassenger1 = tempGoodRadioButton1.isChecked();
							
							httpManager.serviceVote(service.getId(), me.getId(), voting, idTaxi, voteTaxi, passenger1.getId(), votePassenger1, "-1", false, httpHandler);
						}
					}
					else if (numPassengers >= 2) {
						if (passenger1 != null && passenger2 != null) {
							RadioButton tempGoodRadioButton1 = (RadioButton)findViewById(R.id.PuntationPassenger1GoodRadioButton);
							boolean votePassenger1 = tempGoodRadioButton1.isChecked();
							RadioButton tempGoodRadioButton2 = (RadioButton)findViewById(R.id.PuntationPassenger2GoodRadioButton);
							boolean votePassenger2 = tempGoodRadioButton2.isChecked();
															
							httpManager.serviceVote(service.getId(), me.getId(), voting, idTaxi, voteTaxi, passenger1.getId(), votePassenger1, passenger2.getId(), votePassenger2, httpHandler);
						}
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	

	private Handler httpHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {	
			// The dialog is dismissed first for every message, whatever its outcome.
			dismissProcessDialog();
			
			switch (msg.arg1) {		
				// respuesta de la votación
				case HttpManager.SERVICE_VOTE:
				{
					// -1: sin conexión
					if (msg.arg2 == -1) {
						showAlert(PuntuationActivity.this.getString(R.string.no_connection));
					}
					else {
						// -2: error en la votación
						if (msg.arg2 == -2) {
							showAlert(PuntuationActivity.this.getString(R.string.puntuation_vote_error));
						}
						else {
							// For any other arg2 the message object is the response body stream.
							InputStream responseBody = (InputStream)msg.obj;
						
							// On a failed parse parseServiceVote has already shown its toast, so
							// the user stays on the screen and can try again.
							if (parseServiceVote(StreamToString(responseBody))) {
								if (voting) {
									AlertDialog.Builder builder = new AlertDialog.Builder(PuntuationActivity.this);
									builder.setMessage(PuntuationActivity.this.getString(R.string.puntuation_thanks))
									.setPositiveButton(PuntuationActivity.this.getString(R.string.ok), dialogClickListener).show();
								}
								else {
									openingActivity = true;
									Intent resultIntent = new Intent();
									resultIntent.putExtra("pushEvent", pushEvent);
									setResult(RESULT_OK, resultIntent);
									finish();
								}
							}
						}
					}
					
					break;
			}
				
			default:
				break;
			}
		}
	};
	
	
	/**
	 * Finishes with RESULT_OK once the user acknowledges the thanks dialog.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			try {
				openingActivity = true;
				Intent resultIntent = new Intent();
				resultIntent.putExtra("pushEvent", pushEvent);
				setResult(RESULT_OK, resultIntent);
				finish();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	
	/**
	 * createPendingResult yields an intent that, when fired, calls onActivityResult here with
	 * PUSH_EVENT; FLAG_UPDATE_CURRENT reuses an existing matching one. The field is static, so the
	 * most recent registration receives the push.
	 */
	private void setPushListener() {
		// Configuramos el intent para que pueda lanzar correctamente la activity al recibir una notificacion PUSH
		Intent notificationIntent = new Intent(this, PuntuationActivity.class);
		C2DMBaseReceiver.pi = createPendingResult(PUSH_EVENT, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Cleared on pause so pushes are not delivered to a paused activity.
	 */
	private void removePushListener() {
		C2DMBaseReceiver.pi = null;
	}
		
	
	/**
	 * Expects a JSON object with a boolean "Result"; when it is false, "ResultCode" holds the name
	 * of a string resource shown as a toast, so {"Result":false,"ResultCode":"x"} shows
	 * R.string.x. An unknown name gives identifier 0, getString then throws, and the catch shows
	 * the generic vote error, as it does for malformed JSON.
	 */
	private boolean parseServiceVote(String result) {
		boolean ok = false;
		
		try {
			JSONObject json = new JSONObject(result);
			
			if (json.getBoolean("Result"))
				ok = true;
			else {		
				int identifier = PuntuationActivity.this.getResources().getIdentifier(json.getString("ResultCode"), "string", getPackageName());				
				showAlert(PuntuationActivity.this.getString(identifier));
			}
		} catch (Exception e) {
			showAlert(PuntuationActivity.this.getString(R.string.puntuation_vote_error));
			e.printStackTrace();
		}
		
		return ok;
	}
	
	
	/**
	 * Requires a checked choice for the taxi, then for passenger 1 when numPassengers is at least
	 * 1 and for passenger 2 when it exceeds 1; the first gap shows a toast and returns false. With
	 * numPassengers 3 only the two shown slots are checked.
	 */
	private boolean validateFields() {
		boolean ok = false;
		
		RadioButton tempBadRadioButton = (RadioButton)findViewById(R.id.PuntationTaxiBadRadioButton);
		RadioButton tempGoodRadioButton = (RadioButton)findViewById(R.id.PuntationTaxiGoodRadioButton);			
		if (!tempBadRadioButton.isChecked() && !tempGoodRadioButton.isChecked()) {
			showAlert(getString(R.string.puntuation_taxi_checkbox_error));
		}
		else {
			if (numPassengers >= 1) {
				RadioButton tempBadRadioButton1 = (RadioButton)findViewById(R.id.PuntationPassenger1BadRadioButton);
				RadioButton tempGoodRadioButton1 = (RadioButton)findViewById(R.id.PuntationPassenger1GoodRadioButton);
				if (!tempBadRadioButton1.isChecked() && !tempGoodRadioButton1.isChecked()) {
					showAlert(getString(R.string.puntuation_passenger_checkbox_error));
				}
				else {
					if (numPassengers > 1) {
						RadioButton tempBadRadioButton2 = (RadioButton)findViewById(R.id.PuntationPassenger2BadRadioButton);
						RadioButton tempGoodRadioButton2 = (RadioButton)findViewById(R.id.PuntationPassenger2GoodRadioButton);
						if (!tempBadRadioButton2.isChecked() && !tempGoodRadioButton2.isChecked())	{
							showAlert(getString(R.string.puntuation_passenger_checkbox_error));
						}
						else {
							ok = true;
						}
					}
					else {
						ok = true;
					}
				}
			}
			else {
				ok = true;
			}
		}
		
		return ok;
	}
	
	
	/**
	 * Fills the taxi panel and one slot for each other passenger. numPassengers counts every
	 * passenger whose id differs from the current user's, so 4 passengers including the user give
	 * 3, although only the first two get slots.
	 */
	private void loadServiceVoteData() {
		if (service != null) {
			Taxi taxi = service.getTaxi();			
			if (taxi != null) {
				ImageView tempImageView = (ImageView)this.findViewById(R.id.PuntuationTaxiPhotoImageView);				
				// The placeholder stays when the URL is empty, otherwise until GetImageThread
				// replaces it.
				tempImageView.setImageResource(R.drawable.no_foto);
				if (!taxi.getURLTaxiPhoto().equals("")) {
					// Created lazily here, on the main thread from onCreate, so the handler is
					// bound to the main looper and shared by all image threads.
					if (imageHandler == null)
						imageHandler = new Handler();
					
					new GetImageThread(tempImageView, taxi.getURLTaxiPhoto(), imageHandler).start();
				}
			
				TextView tempTextView =(TextView)this.findViewById(R.id.PuntuationTaxiNameTextView);
				tempTextView.setText(taxi.getName());
				
				TextView tempTextView1 =(TextView)this.findViewById(R.id.PuntuationTaxiScoreTextView);				
				String stars = "";
				// One filled star for each i below the score, padded with empty stars to five: a
				// score of 3 gives three filled and two empty; any score of 5 or more fills all
				// five.
				for(int i =0;i < 5; i++)
				{ 
					if(taxi.getScore()>i)
						stars += '\u2605';
					else
						stars += '\u2606';
				}				
				stars += " (" + taxi.getNumVotes() + " "+getString(R.string.puntuation_votes)+")";
				Spannable WordtoSpan = new SpannableString(stars);
				// Each star is one char, so index 5 starts right after them; only the " (N votes)"
				// text is coloured black and the stars keep the view's colour.
				WordtoSpan.setSpan(new ForegroundColorSpan(Color.BLACK), 5, stars.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tempTextView1.setText(WordtoSpan);					    
			}
			
			int passengerNum = 0;
			ArrayList<Passenger> passengers = service.getPassengers();
			for (int i = 0; i < passengers.size(); i++) {
				Passenger passenger = passengers.get(i);
				// compareTo equal to 0 means the same id, so the current user is skipped and
				// passengerNum counts only the others.
				if (passenger.getId().compareTo(DataModel.getInstance().getPassenger(PuntuationActivity.this).getId()) != 0) {
					loadPassengerVoteData(passengerNum, passenger);
					passengerNum++;
				}
			}
			numPassengers = passengerNum;
		}
	}
	
	
	/**
	 * Slot 0 fills the passenger 1 panel and slot 1 the passenger 2 panel, each made visible and
	 * remembered for the vote; any higher num shows nothing.
	 */
	private void loadPassengerVoteData(int num, Passenger passenger) {
		String stars;
		
		// PASAJERO 1
		if (num == 0) {
			ImageView tempImageView = (ImageView)this.findViewById(R.id.PuntuationPassenger1PhotoImageView);				
			tempImageView.setImageResource(R.drawable.no_foto);
			if (!passenger.getURLPhoto().equals("")) {
				if (imageHandler == null)
					imageHandler = new Handler();
			
				new GetImageThread(tempImageView, passenger.getURLPhoto(), imageHandler).start();
			}
			
			TextView tempTextView =(TextView)this.findViewById(R.id.PuntuationPassenger1NameTextView);
			tempTextView.setText(passenger.getName());
			
			TextView tempTextView1 =(TextView)this.findViewById(R.id.PuntuationPassenger1ScoreTextView);				
			// Same five-star string and black vote-count span as the taxi panel.
			stars = "";
			for(int i =0;i < 5; i++)
			{ 
				if(passenger.getScore()>i)
					stars += '\u2605';
				else
					stars += '\u2606';
			}				
			stars += " (" + passenger.getNumVotes() + " "+getString(R.string.puntuation_votes)+")";
			Spannable WordtoSpan = new SpannableString(stars);
			WordtoSpan.setSpan(new ForegroundColorSpan(Color.BLACK), 5, stars.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tempTextView1.setText(WordtoSpan);			
			
			// Hacemos visible el layout
			findViewById(R.id.PuntuationPassenger1RelativeLayout).setVisibility(View.VISIBLE);
			
			passenger1 = passenger;
		}

		// PASAJERO 2
		if (num == 1) {
			ImageView tempImageView = (ImageView)this.findViewById(R.id.PuntuationPassenger2PhotoImageView);				
			tempImageView.setImageResource(R.drawable.no_foto);
			if (!passenger.getURLPhoto().equals("")) {
				if (imageHandler == null)
					imageHandler = new Handler();
			
				new GetImageThread(tempImageView, passenger.getURLPhoto(), imageHandler).start();
			}
			
			TextView tempTextView =(TextView)this.findViewById(R.id.PuntuationPassenger2NameTextView);
			tempTextView.setText(passenger.getName());
			
			TextView tempTextView1 =(TextView)this.findViewById(R.id.PuntuationPassenger2ScoreTextView);				
			stars = "";
			for(int i =0;i < 5; i++)
			{ 
				if(passenger.getScore()>i)
					stars += '\u2605';
				else
					stars += '\u2606';
			}				
			stars += " (" + passenger.getNumVotes() + " "+getString(R.string.puntuation_votes)+")";
			Spannable WordtoSpan = new SpannableString(stars);
			WordtoSpan.setSpan(new ForegroundColorSpan(Color.BLACK), 5, stars.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tempTextView1.setText(WordtoSpan);			
			
			// Hacemos visible el layout
			findViewById(R.id.PuntuationPassenger2RelativeLayout).setVisibility(View.VISIBLE);
			
			passenger2 = passenger;
		}
	}
	
	
	/**
	 * Reads the stream as UTF-8 line by line, appending "\n" after every line including the last,
	 * and closes it in finally. A read error keeps the lines read so far; if the reader cannot be
	 * set up, the result is null.
	 */
	private String StreamToString(InputStream is) {
		String output = null;
		try {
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
			output = sb.toString();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return output;
	}
	
	
	private void showAlert(String message) {
		Toast msg = Toast.makeText(PuntuationActivity.this, message, Toast.LENGTH_SHORT);
		// Centres the toast, with its default offsets halved.
		msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
		msg.show();
	}
	
	
	/**
	 * Reuses a single indeterminate, non-cancelable dialog created on first use, replacing only
	 * its title and message.
	 */
	private void showProcessDialog(String title, String message) {
		try {
			if (this.pd == null) {
				this.pd = new ProgressDialog(PuntuationActivity.this);
				this.pd.setIndeterminate(true);
				this.pd.setCancelable(false);
			}
			this.pd.setTitle(title);
			this.pd.setMessage(message);
			this.pd.show();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void dismissProcessDialog() {
		// Does nothing when no dialog has ever been created.
		if (this.pd != null) {
			this.pd.dismiss();
		}
	}
}
