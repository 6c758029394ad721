package com.evvatia.passenger;

import android.app.Activity;

public class ProfilePassengerViewEditActivity extends Activity {
}
