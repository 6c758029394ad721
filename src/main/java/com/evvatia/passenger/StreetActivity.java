/*
 * Lets the user type part of a street, shows matching place predictions, and returns the chosen
 * address with its coordinates to the calling screen. Each text change longer than two characters
 * asks HttpManager for predictions, whose reply arrives on httpHandler, is parsed into the shared
 * streets list and is shown through the adapter. Picking a row fetches that place's details on a
 * worker thread and finishes with RESULT_OK; the back key finishes with RESULT_CANCELED. Both
 * results carry pushEvent, and openingActivity keeps onPause from stopping location, socket and
 * push handling while the screen closes itself.
 */
package com.evvatia.passenger;

import android.app.Activity;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evvatia.passenger.model.Street;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class StreetActivity extends ListActivity  {

	private StreetListViewAdapter adapter;
	/**
	 * The same list object the adapter displays, so filling or clearing it and then calling
	 * notifyDataSetChanged updates the rows.
	 */
	private ArrayList<Street> streets = new ArrayList<Street>();

	/**
	 * Place-details endpoint; a street's reference is appended directly after reference=.
	 */
	private static final String URL_GOOGLE_PLACES = AppConfig.getGoogleApisEndpoint() + "/maps/api/place/details/json?reference=";
	
	/**
	 * Set just before this screen finishes itself so onPause leaves push handling, location and
	 * the socket running; onResume clears it again.
	 */
	private boolean openingActivity = false;
	private boolean pushEvent = false;
	/**
	 * Request code for the pending result handed to the push receiver; onActivityResult matches on
	 * it.
	 */
	private static final int PUSH_EVENT = 999;

	private JoinUpApplication application;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// The custom title feature has to be requested before setContentView, and its layout set
		// after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);		
		setContentView(R.layout.streets);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title_bar_no_profile);
		setTitle(getString(R.string.css_title));
		
		application = (JoinUpApplication) getApplication();
		
		eventsDefinition();

		// Also called from onResume, so the receiver's pending result is refreshed on each resume.
		setPushListener(); 
		
		adapter = new StreetListViewAdapter(this, R.layout.street, streets);
		setListAdapter(adapter);
	}
	
	/**
	 * A private overload taking String; it writes into the custom title bar's header view rather
	 * than the window title.
	 */
	private void setTitle(String title) {
		
		TextView tempTextView = (TextView) findViewById(R.id.HeaderTextView);
        tempTextView.setText(title);
        
	}
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		boolean returnedValue = true;
		
        // Back reports cancellation but still passes pushEvent along to the caller.
        if (keyCode == KeyEvent.KEYCODE_BACK) {	
        	openingActivity = true; 
        	Intent resultIntent = new Intent(); 
        	resultIntent.putExtra("pushEvent", pushEvent);
        	setResult(Activity.RESULT_CANCELED, resultIntent); 
        	finish();      			
		} else { 
			returnedValue = super.onKeyDown(keyCode, event);	
		}
        
        return returnedValue; 
	}
	
	@Override
	protected void onResume() {   
		super.onResume();
		
		this.setPushListener();
		
		// Skipped when openingActivity is set, then reset so the next pause is treated normally.
		if (!this.openingActivity)
			this.application.enableLocationAndSocket();    	
		
		this.openingActivity = false;
	}
	 
	@Override
	protected void onPause() {
		super.onPause();
		
		// On an ordinary pause the receiver's pending result is dropped and location and socket
		// are turned off; a self-finish skips both.
		if (!this.openingActivity)  {
			this.removePushListener(); 
			
			this.application.disableLocationAndSocket();
		}
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (requestCode == PUSH_EVENT) {
			// The message and its two flags come from static fields on the receiver, not from
			// data, and are passed on as given; pushEvent then stays true for the result.
			final String message = C2DMBaseReceiver.lastMessage;
			final boolean alert = C2DMBaseReceiver.noAlertDialog;
			final boolean sound = C2DMBaseReceiver.noSound;
			
		    this.pushEvent = true;
		    this.application.showPushMessage(message, alert, sound, this);
		    
		}
		
	}
	
	private void eventsDefinition() {
		
		EditText tempEditText = (EditText) findViewById(R.id.StreetEditText);
	    tempEditText.addTextChangedListener(new TextWatcher() {           
	    	  public void afterTextChanged(Editable arg0) {
	    		  
	    		  // Three or more characters start a search, so typing the third letter sends the
	    		  // first request; two or fewer clear the list locally without a request.
	    		  if (arg0.toString().length() > 2) {
	    			  HttpManager httpManager = HttpManager.getInstance(); 
				      httpManager.searchStreetName(arg0.toString(), httpHandler, getCountry());
	    		  } else {
	    			  streets.clear();
	    			  adapter.notifyDataSetChanged();
	    		  }
	    	  } 
	    	  public void beforeTextChanged(CharSequence s, int start, int count, int after){}
	    	  public void onTextChanged(CharSequence s, int start, int before, int count){}
	    });
	}
	
	private void setPushListener() {
		
		Intent notificationIntent = new Intent(this, StreetActivity.class); 
		// Stored in a static field of the receiver; when sent, it delivers PUSH_EVENT back to this
		// activity's onActivityResult.
		C2DMBaseReceiver.pi = createPendingResult(PUSH_EVENT, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				
	}

	private void removePushListener() {
		
		C2DMBaseReceiver.pi = null;
		
	}
	

	/**
	 * Created on the main thread, so search replies posted here are handled where the list and
	 * adapter can be touched.
	 */
	private Handler httpHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	    	
	        switch (msg.arg1) {
	        	// street name search response
	        	case HttpManager.SEARCH_STREET_NAME:
	        		// Only a reply with arg2 of 0 is parsed; the stream in obj is read and closed
	        		// by the parse.
	        		if (msg.arg2 == 0 && parseSearchStreetNameResult((InputStream) msg.obj)) {
	        			EditText tempEditText = (EditText) findViewById(R.id.StreetEditText);
	        			// If the text was cut to two characters or fewer while the request was
	        			// out, the late reply is dropped so the list matches the cleared field.
	        			if (tempEditText.getText().toString().length() <= 2)
	        				streets.clear();
	        			adapter.notifyDataSetChanged();
	        		}
	    			
	    		break;
	        }
	    } 
	};
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		// The coordinate lookup goes to the network, so it runs off the main thread. If it throws,
		// the error is printed and the screen stays open with no result set.
		final Street street = streets.get(position);
		new Thread(new Runnable() {
			public void run() {
				try {
					
					getCoordinatesFromStreet(street);
					
					runOnUiThread(new Runnable() {
						public void run() {
							// Runs on the main thread because it sets the result and finishes; lat
							// and lon are ints in microdegrees.
							Intent resultIntent = new Intent();
							resultIntent.putExtra("address", street.getAddress());
							resultIntent.putExtra("lat", street.getLatitude());
							resultIntent.putExtra("lon", street.getLongitude());
							resultIntent.putExtra("pushEvent", pushEvent);
							
							StreetActivity.this.openingActivity = true;
							setResult(Activity.RESULT_OK, resultIntent);
							finish();
						}
					});
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
			
	}
	
	/**
	 * Returns true only for status "OK", after replacing streets with the predictions' description
	 * and reference. A JSON error mid-loop returns false with streets cleared or partly filled, and
	 * tells the list so.
	 */
	private boolean parseSearchStreetNameResult(InputStream inputStream) {
		
		boolean correct = false;
		try {
			String result = this.StreamToString(inputStream);
			JSONObject json = new JSONObject(result); 

			String status = json.getString("status");

			// Any other status returns false and leaves the previous predictions in the list.
			if (status != null && status.compareTo("OK") == 0) {
				
				JSONArray results = json.getJSONArray("predictions");

				Street street;
				String address;
				String reference;
	
				streets.clear();
				
				for (int i = 0; i < results.length(); i++) {
	
					JSONObject temp = results.getJSONObject(i);
					street = new Street();					
					// getString throws if a prediction lacks description or reference, which ends
					// the loop in the catch below.
					address = temp.getString("description");
					street.setAddress(address);
					reference = temp.getString("reference");
					street.setReference(reference);
					
					streets.add(street);		
				}
				correct = true;
			}
			
		} catch (Exception e) {
			adapter.notifyDataSetChanged();
			e.printStackTrace();
	    }
		
		return correct;
		
	}

	
	private String StreamToString(InputStream is) {
		
		// Stays null only if building the reader throws; a read error part-way returns the lines
		// read so far.
		String contents = null;
		try {
			 
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
	
			try {
		
	
				while ((line = reader.readLine()) != null) {
					// Every line, including the last, gets a newline, so lines a and b become a,
					// newline, b, newline.
					sb.append(line + "\n"); 
				}       
				
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					// The stream is closed whether or not reading succeeded.
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	
			contents = sb.toString();
	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return contents;
	
	}
	
	private String getCountry () {
		 
		 TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		 // ISO country code of the SIM provider, passed as the country argument of the street
		 // search.
		 return tm.getSimCountryIso();
		 
	 }
	

	private void getCoordinatesFromStreet(Street street) throws Exception {
		
		// A new client per lookup; its connection manager is shut down once the body has been
		// read.
		HttpClient client = new DefaultHttpClient();
		// The query carries the street's reference and the device language.
		String getURL = URL_GOOGLE_PLACES + street.getReference() + "&types=geocode&language=" + Locale.getDefault().getLanguage() + "&sensor=false&key=" + "YOUR_GOOGLE_PLACES_API_KEY";
		
		HttpGet get = new HttpGet(getURL);
		HttpResponse responseGet = client.execute(get);  
		
		String placeInfo = this.StreamToString(responseGet.getEntity().getContent()); 
		// Shutdown comes after StreamToString has read and closed the body, since it releases the
		// connection the stream reads from.
		client.getConnectionManager().shutdown();
 
		JSONObject json = new JSONObject(placeInfo); 
		
		// Expects result, then geometry, then location; a missing level throws, which ends in the
		// catch in onListItemClick with no result set.
		JSONObject locationPlace = json.getJSONObject("result").getJSONObject("geometry").getJSONObject("location");
		
		// coordinates are stored as microdegrees
		street.setLatitude((int) (locationPlace.getDouble("lat") * 1E6));
		// The casts truncate toward zero, e.g. 40.5 becomes 40500000 and 1.0000005 becomes
		// 1000000.
		street.setLongitude((int) (locationPlace.getDouble("lng") * 1E6));
		
	}
	
}
