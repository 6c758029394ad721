package com.evvatia.passenger;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.evvatia.passenger.model.DataModel;
import com.evvatia.passenger.model.Passenger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

/**
 * Profile of the logged-in passenger. The first page of the flipper shows the stored data and
 * sends the PIN by mail; the second edits the data and the photo and saves them on the server.
 */
public class ProfilePassengerViewEditActivity extends Activity {

	private static final int PUSH_EVENT = 999;
	private static final int SELECT_PICTURE = 1;
	/** Longest side of a photo sent to the server, in pixels. */
	private static final int PHOTO_SIZE = 320;

	private JoinUpApplication application;
	private ProgressDialog pd;
	private ViewFlipper flipper;
	private Handler imageHandler;
	/** Picked photo, sent with the next save; null while none was picked. */
	private Bitmap photo;

	/**
	 * Set just before leaving, so that onPause keeps the socket, location and push listener for
	 * the screen being returned to.
	 */
	private boolean openingActivity = false;
	private boolean pushEvent = false;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.profile_passenger_view_edit_flipper);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title_bar_no_profile);
		setTitle(getString(R.string.ppv_title));

		application = (JoinUpApplication) getApplication();
		flipper = (ViewFlipper) findViewById(R.id.profile_passenger_view_edit_flipper);

		eventsDefinition();
		setPushListener();
		loadPassengerView();

		JoinUpApplication.getGaTracker().set(Fields.SCREEN_NAME, "/android/Perfil");
	}

	@Override
	public void onStart() {
		super.onStart();
		JoinUpApplication.getGaTracker().send(MapBuilder.createAppView().build());
	}

	private void setTitle(String title) {
		TextView tempTextView = (TextView) findViewById(R.id.HeaderTextView);
		tempTextView.setText(title);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back from the edit page returns to the view; back from the view closes the screen.
			if (flipper.getCurrentView().getId() == R.id.profile_passenger_edit) {
				showViewPage();
			} else {
				openingActivity = true;
				Intent resultIntent = new Intent();
				resultIntent.putExtra("pushEvent", pushEvent);
				setResult(RESULT_OK, resultIntent);
				finish();
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	protected void onResume() {
		super.onResume();
		setPushListener();

		if (!openingActivity)
			application.enableLocationAndSocket();

		openingActivity = false;
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (!openingActivity) {
			removePushListener();
			application.disableLocationAndSocket();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PUSH_EVENT) {
			pushEvent = true;
			application.showPushMessage(C2DMBaseReceiver.lastMessage, C2DMBaseReceiver.noAlertDialog,
					C2DMBaseReceiver.noSound, this);
		} else if (requestCode == SELECT_PICTURE && resultCode == RESULT_OK && data != null && data.getData() != null) {
			try {
				InputStream is = getContentResolver().openInputStream(data.getData());
				Bitmap picked = BitmapFactory.decodeStream(is);
				is.close();
				if (picked != null) {
					float scale = Math.min(1f, (float) PHOTO_SIZE / Math.max(picked.getWidth(), picked.getHeight()));
					photo = Bitmap.createScaledBitmap(picked, Math.max(1, Math.round(picked.getWidth() * scale)),
							Math.max(1, Math.round(picked.getHeight() * scale)), true);
					((ImageView) findViewById(R.id.EditPassengerPhotoImageView)).setImageBitmap(photo);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void eventsDefinition() {
		((Button) findViewById(R.id.EditPassengerProfileButton)).setOnClickListener(editListener);
		((Button) findViewById(R.id.PassengerSendPinButton)).setOnClickListener(sendPinListener);
		((Button) findViewById(R.id.SelectPictureButton)).setOnClickListener(selectPictureListener);
		((Button) findViewById(R.id.AcceptEditPassengerProfileButton)).setOnClickListener(acceptListener);

		Spinner genderSpinner = (Spinner) findViewById(R.id.GenderSpinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.genderPassengerArray,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		genderSpinner.setAdapter(adapter);
		// Only a woman can ask to share with women only; position 1 of genderPassengerArray.
		genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				findViewById(R.id.ShareWithWomenRelativeLayout).setVisibility(position == 1 ? View.VISIBLE : View.GONE);
			}

			public void onNothingSelected(AdapterView<?> adapterView) {
				findViewById(R.id.ShareWithWomenRelativeLayout).setVisibility(View.GONE);
			}
		});
	}

	private void setPushListener() {
		Intent notificationIntent = new Intent(this, ProfilePassengerViewEditActivity.class);
		C2DMBaseReceiver.pi = createPendingResult(PUSH_EVENT, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void removePushListener() {
		C2DMBaseReceiver.pi = null;
	}

	/**
	 * Fills the view page from the stored passenger.
	 */
	private void loadPassengerView() {
		Passenger passenger = DataModel.getInstance().getPassenger(this);

		ImageView photoImageView = (ImageView) findViewById(R.id.PassengerPhotoImageView);
		photoImageView.setImageResource(R.drawable.no_foto);
		if (!passenger.getURLPhoto().equals("")) {
			if (imageHandler == null)
				imageHandler = new Handler();
			new GetImageThread(photoImageView, passenger.getURLPhoto(), imageHandler).start();
		}

		((TextView) findViewById(R.id.PassengerNameTextView)).setText(passenger.getName());
		String stars = "";
		for (int i = 0; i < 5; i++) {
			if (passenger.getScore() > i)
				stars += '\u2605';
			else
				stars += '\u2606';
		}
		((TextView) findViewById(R.id.PassengerPuntuationTextView)).setText(stars);
		((TextView) findViewById(R.id.PassengerNumVotesTextView)).setText(passenger.getNumVotes() + " " + getString(R.string.ppv_votes));
		((TextView) findViewById(R.id.PassengerPhoneTextView)).setText(passenger.getPhone());
		((TextView) findViewById(R.id.PassengerEmailTextView)).setText(passenger.getEmail());
		((TextView) findViewById(R.id.PassengerCO2TextView)).setText(passenger.getCo2NotEmitted());
		((TextView) findViewById(R.id.PassengerSavedMoneyTextView)).setText(passenger.getSavedMoney());
		((TextView) findViewById(R.id.PassengerShareWomenTextView)).setText(getString(passenger.getShareWithWomen() ? R.string.yes : R.string.no));
		((TextView) findViewById(R.id.PassengerAdaptedTaxiTextView)).setText(getString(passenger.getAdaptedTaxi() ? R.string.yes : R.string.no));
		// Only women see the women-only choice.
		findViewById(R.id.PassengerShareWomenTableRow).setVisibility(passenger.getSex() ? View.VISIBLE : View.GONE);

		if (!passenger.getNameCompany().equals("")) {
			((TextView) findViewById(R.id.PassengerNameCompanyTextView)).setText(passenger.getNameCompany());
			((TextView) findViewById(R.id.PassengerTypePaymentTextView)).setText(getString(
					passenger.getTypePayment() == Passenger.PASSENGER_TYPE_PAYMENT_IMMEDIATE ? R.string.ppv_typepayment_immediate : R.string.ppv_typepayment_end));
			findViewById(R.id.tl_company_data).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.tl_company_data).setVisibility(View.GONE);
		}

		// The PIN goes by mail, so the row shows only with an e-mail address.
		findViewById(R.id.tr_pin).setVisibility(passenger.getEmail().equals("") ? View.GONE : View.VISIBLE);
	}

	/**
	 * Fills the edit page from the stored passenger.
	 */
	private void loadPassengerEdit() {
		Passenger passenger = DataModel.getInstance().getPassenger(this);
		photo = null;
		((ImageView) findViewById(R.id.EditPassengerPhotoImageView)).setImageDrawable(
				((ImageView) findViewById(R.id.PassengerPhotoImageView)).getDrawable());
		((EditText) findViewById(R.id.PassengerNameEditText)).setText(passenger.getName());
		((EditText) findViewById(R.id.PassengerPhoneEditText)).setText(passenger.getPhone());
		((EditText) findViewById(R.id.PassengerEmailEditText)).setText(passenger.getEmail());
		((Spinner) findViewById(R.id.GenderSpinner)).setSelection(passenger.getSex() ? 1 : 0);
		findViewById(R.id.ShareWithWomenRelativeLayout).setVisibility(passenger.getSex() ? View.VISIBLE : View.GONE);
		((CheckBox) findViewById(R.id.PassengerShareWomenCheckBox)).setChecked(passenger.getShareWithWomen());
		((CheckBox) findViewById(R.id.PassengerAdaptedTaxiCheckBox)).setChecked(passenger.getAdaptedTaxi());
	}

	private void showViewPage() {
		flipper.showPrevious();
		setTitle(getString(R.string.ppv_title));
	}

	/**
	 * Checks stop at the first failure, so only one toast is shown.
	 */
	private boolean validateFields() {
		String name = ((EditText) findViewById(R.id.PassengerNameEditText)).getText().toString().trim();
		String phone = ((EditText) findViewById(R.id.PassengerPhoneEditText)).getText().toString().trim();
		String email = ((EditText) findViewById(R.id.PassengerEmailEditText)).getText().toString().trim();

		if (name.equals("")) {
			showAlert(getString(R.string.ppe_name_error));
			return false;
		}
		if (phone.equals("") || !phone.matches("\\d*")) {
			showAlert(getString(R.string.ppe_phone_error));
			return false;
		}
		if (!email.equals("") && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			showAlert(getString(R.string.ppe_email_error));
			return false;
		}
		return true;
	}

	private View.OnClickListener editListener = new View.OnClickListener() {
		public void onClick(View v) {
			loadPassengerEdit();
			flipper.showNext();
			setTitle(getString(R.string.ppe_title));
			JoinUpApplication.getGaTracker().set(Fields.SCREEN_NAME, "/android/Editar perfil");
		}
	};

	private View.OnClickListener selectPictureListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				// Keeps socket and push listener while the picker is in front; see onPause.
				openingActivity = true;
				startActivityForResult(Intent.createChooser(intent, getString(R.string.ppe_select_photo)), SELECT_PICTURE);
			} catch (Exception e) {
				openingActivity = false;
				e.printStackTrace();
			}
		}
	};

	private View.OnClickListener acceptListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (!validateFields())
				return;
			Passenger passenger = DataModel.getInstance().getPassenger(ProfilePassengerViewEditActivity.this);
			boolean woman = ((Spinner) findViewById(R.id.GenderSpinner)).getSelectedItemPosition() == 1;
			boolean shareWithWomen = woman && ((CheckBox) findViewById(R.id.PassengerShareWomenCheckBox)).isChecked();

			showProcessDialog("", getString(R.string.ppe_saving));
			HttpManager.getInstance().passengerEdit(passenger.getId(),
					((EditText) findViewById(R.id.PassengerPhoneEditText)).getText().toString().trim(),
					((EditText) findViewById(R.id.PassengerNameEditText)).getText().toString().trim(),
					String.valueOf(woman),
					((EditText) findViewById(R.id.PassengerEmailEditText)).getText().toString().trim(),
					String.valueOf(((CheckBox) findViewById(R.id.PassengerAdaptedTaxiCheckBox)).isChecked()),
					String.valueOf(shareWithWomen), String.valueOf(photo != null), photo, httpHandler);
		}
	};

	private View.OnClickListener sendPinListener = new View.OnClickListener() {
		public void onClick(View v) {
			showProcessDialog("", getString(R.string.ppe_sending));
			HttpManager.getInstance().passengerSendPinToMail(
					DataModel.getInstance().getPassenger(ProfilePassengerViewEditActivity.this).getId(), httpHandler);
		}
	};

	/**
	 * arg1 selects the request: PASSENGER_EDIT or SEND_PIN_TO_MAIL. arg2 is 0 when obj holds the
	 * response stream and -1 when there was no connection.
	 */
	private Handler httpHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dismissProcessDialog();
			switch (msg.arg1) {
			case HttpManager.PASSENGER_EDIT:
				if (msg.arg2 == -1)
					showAlert(getString(R.string.no_connection));
				else if (msg.arg2 != 0)
					showAlert(getString(R.string.ppe_saving_error));
				else if (parseEditResult(StreamToString((InputStream) msg.obj))) {
					loadPassengerView();
					showViewPage();
				}
				break;
			case HttpManager.SEND_PIN_TO_MAIL:
				if (msg.arg2 == -1)
					showAlert(getString(R.string.no_connection));
				else if (msg.arg2 == 0 && parseResult(StreamToString((InputStream) msg.obj)))
					showAlert(getString(R.string.ppv_sending_mail_ok));
				else
					showAlert(getString(R.string.ppv_sending_mail_error));
				break;
			}
		}
	};

	/**
	 * On success the edited data, and the photo address the server gives, are stored.
	 */
	private boolean parseEditResult(String result) {
		try {
			JSONObject json = new JSONObject(result);
			if (!json.getBoolean("Result")) {
				int id = getResources().getIdentifier(json.getString("ResultCode"), "string", getPackageName());
				showAlert(getString(id));
				return false;
			}
			Passenger passenger = DataModel.getInstance().getPassenger(this);
			passenger.setName(((EditText) findViewById(R.id.PassengerNameEditText)).getText().toString().trim());
			passenger.setPhone(((EditText) findViewById(R.id.PassengerPhoneEditText)).getText().toString().trim());
			passenger.setEmail(((EditText) findViewById(R.id.PassengerEmailEditText)).getText().toString().trim());
			passenger.setSex(((Spinner) findViewById(R.id.GenderSpinner)).getSelectedItemPosition() == 1);
			passenger.setShareWithWomen(passenger.getSex() && ((CheckBox) findViewById(R.id.PassengerShareWomenCheckBox)).isChecked());
			passenger.setAdaptedTaxi(((CheckBox) findViewById(R.id.PassengerAdaptedTaxiCheckBox)).isChecked());
			JSONObject jsonPassenger = json.optJSONObject("Passenger");
			if (jsonPassenger != null)
				passenger.setURLPhoto(jsonPassenger.getString("URLPassengerPhoto"));
			DataModel.getInstance().setPassenger(this, passenger);
			return true;
		} catch (Exception e) {
			showAlert(getString(R.string.ppe_saving_error));
			e.printStackTrace();
			return false;
		}
	}

	private boolean parseResult(String result) {
		try {
			return new JSONObject(result).getBoolean("Result");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private String StreamToString(InputStream inputStream) {
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			String line;
			while ((line = rd.readLine()) != null)
				sb.append(line + "\n");
			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	private void showAlert(String message) {
		Toast msg = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
		msg.show();
	}

	private void showProcessDialog(String title, String message) {
		try {
			if (pd == null) {
				pd = new ProgressDialog(ProfilePassengerViewEditActivity.this);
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
}
