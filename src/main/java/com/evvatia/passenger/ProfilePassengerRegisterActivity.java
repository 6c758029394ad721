/*
 * Checks the registration form locally, sends it with HttpManager, and handles both HTTP replies
 * on httpHandler, which parses the JSON, stores the passenger in DataModel and moves from the form
 * to the code dialog and then to a confirmation. While visible, the screen enables the
 * application's location and socket and registers a pending result in C2DMBaseReceiver so push
 * messages come back through onActivityResult. The back key and the confirmation button both
 * finish with RESULT_OK and the pushEvent extra, setting openingActivity first so onPause leaves
 * those services running.
 */
package com.evvatia.passenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evvatia.passenger.model.DataModel;
import com.evvatia.passenger.model.Passenger;
import com.evvatia.passenger.util.Preferencias;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

/**
 * Registration screen. It submits the passenger data, then shows a code validation dialog. The
 * PENDING_ACTIVATE preference reopens that dialog if the activity starts again before validation
 * succeeds.
 */
public class ProfilePassengerRegisterActivity extends Activity
{
	/**
	 * Request code for the pending result given to C2DMBaseReceiver; push notifications come back
	 * through onActivityResult with this code.
	 */
	private final static int PUSH_EVENT = 999;

	private JoinUpApplication application;

	private ProgressDialog pd;
	private Dialog validatePassengerDialog;

	/**
	 * Set just before this activity finishes itself, so onPause keeps the push listener and leaves
	 * location and socket running; onResume clears it.
	 */
	private boolean openingActivity = false;
	/**
	 * Becomes true once a push message was shown here, and is returned to the caller as the
	 * pushEvent extra.
	 */
	private boolean pushEvent = false;

	private View.OnClickListener acceptListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			try
			{
				if (validateFields())
				{
					String phone = ((EditText) findViewById(R.id.RegisterPhoneEditText)).getText().toString();
					// A 9-digit number gets the 34 prefix, e.g. 612345678 becomes 34612345678;
					// other lengths are sent unchanged.
					if (phone.length() == 9)
						phone = "34" + phone; 
					
					String name = ((EditText) findViewById(R.id.RegisterNameEditText)).getText().toString();
					String mail = ((EditText) findViewById(R.id.RegisterMailEditText)).getText().toString();

					// The spinner position itself is sent as knownBy; index 2 is the only choice
					// that requires a license, matching eventsDefinition and validateFields.
					int knownBy = ((Spinner) findViewById(R.id.KnownPassengerSpinner)).getSelectedItemPosition();
					String license = "";
					if (knownBy == 2)
						license = ((EditText) findViewById(R.id.KnownTaxiLicenseEditText)).getText().toString();

					showProcessDialog("", getString(R.string.ppr_registering));

					HttpManager httpManager = HttpManager.getInstance();
					// The reply arrives on httpHandler with arg1 set to PASSENGER_REGISTER.
					httpManager.passengerRegister(phone, name, mail, String.valueOf(knownBy), license, true, DataModel.getInstance().getLocale(), httpHandler);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};

	/**
	 * Closes the screen after the registration-complete dialog, returning RESULT_OK and whether a
	 * push arrived.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			openingActivity = true;

			Intent resultIntent = new Intent();
			resultIntent.putExtra("pushEvent", pushEvent);
			setResult(RESULT_OK, resultIntent);
			finish();
		}
	};

	private View.OnClickListener conditionsListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			try
			{
				AlertDialog.Builder popupBuilder = new AlertDialog.Builder(ProfilePassengerRegisterActivity.this);
				LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
				popupBuilder.setView(inflater.inflate(R.layout.conditions, null));     
				popupBuilder.show();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};

	private View.OnClickListener validateOkListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			try
			{
				showProcessDialog("", getString(R.string.register_validating_passenger));

				// The code field is looked up from the button's parent, so both must share the
				// same parent in the register_dialog_validate layout.
				View parentView = (View) v.getParent();
				String token = ((EditText) parentView.findViewById(R.id.RegisterValidateCodeEditText)).getText().toString();

				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(((EditText) parentView.findViewById(R.id.RegisterValidateCodeEditText)).getWindowToken(), 0);

				// Uses the passenger id stored in DataModel by parsePassengerRegister.
				Passenger passenger = DataModel.getInstance().getPassenger(ProfilePassengerRegisterActivity.this);

				HttpManager httpManager = HttpManager.getInstance();
				httpManager.validatePassenger(passenger.getId(), token, httpHandler);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};

	/**
	 * arg1 selects the request: PASSENGER_REGISTER or VALIDATE_PASSENGER. An arg2 of -1 means no
	 * connection and -2 shows an error. Any other value means obj is the response stream.
	 */
	private Handler httpHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// The progress dialog is closed first for every reply, whatever its outcome.
			dismissProcessDialog();
			switch (msg.arg1)
			{
			case HttpManager.PASSENGER_REGISTER:
				if (msg.arg2 == -1)
				{
					showAlert(getString(R.string.no_connection));
				}
				else if (msg.arg2 == -2)
				{
					showAlert(getString(R.string.ppr_register_error));
				}
				else
				{
					String result = StreamToString((InputStream) msg.obj);
					// On failure parsePassengerRegister has already shown its alert, so nothing
					// more is done here.
					if (parsePassengerRegister(result))
					{
						Preferencias.guardarPrefBoolean(Preferencias.PENDING_ACTIVATE, true, ProfilePassengerRegisterActivity.this);
						validatePassengerDialog();
					}
				}
				break;

			case HttpManager.VALIDATE_PASSENGER:
				dismissProcessDialog();
				if (msg.arg2 == -1)
				{
					dismissProcessDialog();
					showAlert(getString(R.string.no_connection));
				}
				else if (msg.arg2 == -2)
				{
					dismissProcessDialog();
					showAlert(getString(R.string.register_validating_error));
				}
				else
				{
					String result = StreamToString((InputStream) msg.obj);
					if (parsePassengerValidate(result))
					{
						// Only a successful validation closes the non-cancelable code dialog.
						validatePassengerDialog.dismiss();

						// Re-reads the stored passenger and saves it back with the validated flag
						// set.
						Passenger passenger = DataModel.getInstance().getPassenger(ProfilePassengerRegisterActivity.this);
						passenger.setValidated(true);
						DataModel.getInstance().setPassenger(ProfilePassengerRegisterActivity.this, passenger);

						AlertDialog.Builder builder = new AlertDialog.Builder(ProfilePassengerRegisterActivity.this);
						builder.setMessage(getString(R.string.ppr_user_registered)).setPositiveButton(getString(R.string.ppr_accept), dialogClickListener).show();            	

						Preferencias.guardarPrefBoolean(Preferencias.PENDING_ACTIVATE, false, ProfilePassengerRegisterActivity.this);
					}
				}
				break;
			}
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Android requires requestWindowFeature before setContentView, and setFeatureInt for the
		// custom title after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.profile_passenger_register);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title_bar_no_profile);

		setTitle(getString(R.string.ppr_title));
		
		application = (JoinUpApplication) getApplication();

		eventsDefinition();
		setPushListener();
		
		if (Preferencias.leerPrefBoolean(Preferencias.PENDING_ACTIVATE, this))
			validatePassengerDialog();
	}

	/**
	 * Takes a String, so calls with getString results pick this overload over Activity.setTitle
	 * and write to the custom header instead of the window title.
	 */
	private void setTitle(String title)
	{
    	TextView tempTextView = (TextView)findViewById(R.id.HeaderTextView);
    	tempTextView.setText(title);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = true;

		// Back is fully handled here: the result is set and the activity finishes, and returning
		// true stops the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			openingActivity = true;

			Intent resultIntent = new Intent();
			resultIntent.putExtra("pushEvent", pushEvent);
			setResult(RESULT_OK, resultIntent);
			finish();
		}
		else
		{
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		setPushListener();

		// Location and socket are enabled on every resume unless openingActivity is set; the flag
		// is then cleared so the next onPause shuts them down again.
		if (!openingActivity)
			application.enableLocationAndSocket();

		openingActivity = false;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		if (!openingActivity)
		{
			removePushListener();
			application.disableLocationAndSocket();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only push results are handled; the message and its flags are read from
		// C2DMBaseReceiver's static fields, not from data.
		if (requestCode == PUSH_EVENT)
		{
			String message = C2DMBaseReceiver.lastMessage;
			boolean noAlert = C2DMBaseReceiver.noAlertDialog;
			boolean noSound = C2DMBaseReceiver.noSound;
			pushEvent = true;

			application.showPushMessage(message, noAlert, noSound, ProfilePassengerRegisterActivity.this);
		}
	}

	private void eventsDefinition()
	{
		Button tempButton;
		TextView tempTextView;

		tempButton = (Button)findViewById(R.id.AcceptRegisterPassengerProfileButton);
		tempButton.setOnClickListener(acceptListener);

		tempTextView = (TextView)findViewById(R.id.ConditionsTextView);
		tempTextView.setOnClickListener(conditionsListener);

		// Position 2 of knownPassengerArray shows the license fields; acceptListener and
		// validateFields use the same index, so the array order must not change without them.
		Spinner tempSpinner = (Spinner)findViewById(R.id.KnownPassengerSpinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.knownPassengerArray, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		tempSpinner.setAdapter(adapter);
		tempSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
			{
				TextView tempTextView = (TextView) findViewById(R.id.KnownTaxiLicenseTextView);
				EditText tempEditText = (EditText) findViewById(R.id.KnownTaxiLicenseEditText);
				if (position == 2)
				{
					tempTextView.setVisibility(View.VISIBLE);
					tempEditText.setVisibility(View.VISIBLE);
				}
				else
				{
					tempTextView.setVisibility(View.GONE);
					tempEditText.setVisibility(View.GONE);
				}
			}

			public void onNothingSelected(AdapterView<?> adapterView)
			{
				TextView tempTextView = (TextView) findViewById(R.id.KnownTaxiLicenseTextView);
				EditText tempEditText = (EditText) findViewById(R.id.KnownTaxiLicenseEditText);
				tempTextView.setVisibility(View.GONE);
				tempEditText.setVisibility(View.GONE);
			}
		});
	}

	private void setPushListener()
	{
		Intent notificationIntent = new Intent(this, ProfilePassengerRegisterActivity.class);
		// The PendingResult lives in a static field, so the last activity to set it receives push
		// results; FLAG_UPDATE_CURRENT reuses an existing one and updates its extras.
		C2DMBaseReceiver.pi = createPendingResult(PUSH_EVENT, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void removePushListener()
	{
		// After this, pushes no longer come back to this screen.
		C2DMBaseReceiver.pi = null;
	}

	public void validatePassengerDialog()
	{
		// Each call builds a new dialog; the field keeps the latest, which the validation reply
		// dismisses.
		validatePassengerDialog = new Dialog(ProfilePassengerRegisterActivity.this, R.style.myDialogFloating);

		LayoutInflater li =  (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View validatePassengerDialogView = li.inflate(R.layout.register_dialog_validate, null);

		Button tempButton = (Button) validatePassengerDialogView.findViewById(R.id.RegisterValidateButton);
		tempButton.setOnClickListener(validateOkListener);

		// Not cancelable, so back or an outside tap cannot close it before validation succeeds.
		validatePassengerDialog.setCancelable(false);
		validatePassengerDialog.setContentView(validatePassengerDialogView);

		validatePassengerDialog.show();
	}

	/**
	 * Checks run in order and stop at the first failure, so only one toast is shown.
	 */
	private boolean validateFields()
	{
		EditText tempEditText;
		boolean valid = true;

		tempEditText = (EditText) findViewById(R.id.RegisterPhoneEditText);
		// isInteger accepts an empty string, so emptiness is checked separately; any number of
		// digits passes, while '612 345' fails on the space.
		if ((tempEditText.getText().toString().equals("")) || (!isInteger(tempEditText.getText().toString())))
		{
			valid = false;
			showAlert(getString(R.string.ppr_phone_error));
		}

		if (valid)
		{
			tempEditText = (EditText) findViewById(R.id.RegisterNameEditText);
			if (tempEditText.getText().toString().equals(""))
			{
				valid = false;
				showAlert(getString(R.string.ppr_name_error));
			}
		}

		if (valid)
		{
			CheckBox tempCheckBox = (CheckBox) findViewById(R.id.RegisterConditionsCheckBox);
			if (!tempCheckBox.isChecked())
			{
				valid = false;
				showAlert(getString(R.string.ppr_conditions_error));
			}
		}

		if (valid)
		{
			Spinner tempSpinner = (Spinner)findViewById(R.id.KnownPassengerSpinner);
			if (tempSpinner.getSelectedItemPosition() == 2)
			{
				tempEditText = (EditText) findViewById(R.id.KnownTaxiLicenseEditText);
				if ((tempEditText.getText().toString().equals("")) || (!isInteger(tempEditText.getText().toString())))
				{
					valid = false;
					showAlert(getString(R.string.ppr_license_error));
				}
			}
		}

		return valid;
	}

	private boolean parsePassengerRegister(String result)
	{
		// Overwritten by the JSON Result or set to false on any exception, so this initial value
		// is never returned.
		boolean success = true;

		try
		{
			JSONObject json = new JSONObject(result);

			Log.v("PROFILEPASSENGER","parsePassengerRegister " + result);
			success = json.getBoolean("Result");
			if (success)
			{
				// A fresh Passenger replaces the stored one; IdCompany is optional and skipped
				// when null or absent.
				Passenger passenger = new Passenger();
				passenger.setId(String.valueOf(json.getInt("IdPassenger")));
				Log.v("PROFILEPASSENGER","IdCompany " +json.opt("IdCompany"));
				if(!json.isNull("IdCompany"))
					passenger.setIdCompany(json.getInt("IdCompany"));

				passenger.setConsultValidated(true);
				DataModel.getInstance().setPassenger(this, passenger);
			}
			else
			{
				// ResultCode names a string resource; an unknown name gives id 0, getString
				// throws, and the catch shows the generic register error instead.
				int id = getResources().getIdentifier(json.getString("ResultCode"), "string", getPackageName());
				showAlert(getString(id));
			}
		}
		catch (Exception e)
		{
			success = false;
			showAlert(getString(R.string.ppr_register_error));
			e.printStackTrace();
		}

		return success;
	}

	private boolean parsePassengerValidate(String result)
	{
		boolean success = false;

		try
		{
			JSONObject json = new JSONObject(result);
			dismissProcessDialog();
			success = json.getBoolean("Result");
			if (!success)
			{
				// Same ResultCode lookup as registration; an unknown code falls through to the
				// generic validation error.
				int id = getResources().getIdentifier(json.getString("ResultCode"), "string", getPackageName());
				showAlert(getString(id));
			}
		}
		catch (Exception e)
		{
			dismissProcessDialog();
			showAlert(getString(R.string.register_validating_error));
			e.printStackTrace();
		}

		return success;
	}

	public boolean isInteger(String s)
	{
		// Digits only, no sign; the empty string also matches.
		return s.matches("\\d*");
	}

	private String StreamToString(InputStream inputStream)
	{
		BufferedReader rd;
		StringBuilder sb;
		String line;
		String result = null;

		try
		{
			// Each line gets a trailing newline; a read error keeps what was read so far, and null
			// is returned only if the reader cannot be created.
			rd = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			sb = new StringBuilder();

			try
			{
				while ((line = rd.readLine()) != null)
				{
					sb.append(line + "\n");
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					// The caller's stream is closed here whether or not reading succeeded.
					inputStream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}

			result = sb.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return result;
	}

	private void showAlert (String message)
	{
		// Popup
		Toast msg = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		// Centers the toast, with half its default offsets.
		msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
		msg.show();
	}

	private void showProcessDialog(String title, String message)
	{
		try
		{
			// One ProgressDialog is created lazily and reused; being non-cancelable, it stays
			// until dismissProcessDialog.
			if (pd == null)
			{
				pd = new ProgressDialog(ProfilePassengerRegisterActivity.this);
				pd.setIndeterminate(true);
				pd.setCancelable(false);
			}
			pd.setTitle(title);
			pd.setMessage(message);
			pd.show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void dismissProcessDialog()
	{
		// Does nothing before the first showProcessDialog, so every reply path can call it.
		if (pd != null)
			pd.dismiss();
	}
}
