package com.evvatia.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StreetTest {

	@Test
	public void typedStreetIsFoundPickedAndTheMapMovesThere() throws Exception {
		StandIns.server();
		// Location is switched on directly, without openMap, so nothing here waits for the first
		// street.
		StandIns.enableLocation(true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.ChangeButton).performClick();
		Intent search = shadowOf(main).getNextStartedActivity();
		assertEquals(StreetActivity.class.getName(), search.getComponent().getClassName());

		StreetActivity streets = Robolectric.buildActivity(StreetActivity.class, search).setup().get();
		EditText text = streets.findViewById(R.id.StreetEditText);
		ListView list = streets.getListView();
		text.setText("carrer");
		assertTrue(StandIns.idleUntil(() -> list.getAdapter().getCount() == 3, 5000));
		text.setText("ca");
		// Two letters empty the list at once, with no idling, so a short query is cleared without
		// waiting for the server.
		assertEquals(0, list.getAdapter().getCount());

		text.setText("gràc");
		assertTrue(StandIns.idleUntil(() -> list.getAdapter().getCount() == 1, 5000));
		// populateItems builds the row views, so getChildAt(0) returns a real row.
		shadowOf(list).populateItems();
		assertEquals("Passeig de Gràcia, Barcelona", ((TextView) list.getChildAt(0)).getText().toString());
		shadowOf(list).performItemClick(0);
		assertTrue(StandIns.idleUntil(streets::isFinishing, 5000));
		ShadowActivity shadow = shadowOf(streets);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		Intent picked = shadow.getResultIntent();
		// The expected values use the same multiply-and-truncate, about 41391700 and 2164900
		// micro-degrees.
		assertEquals((int) (41.3917 * 1E6), picked.getIntExtra("lat", -1));
		assertEquals((int) (2.1649 * 1E6), picked.getIntExtra("lon", -1));

		// The result is delivered by hand, because separately built activities don't pass it on.
		shadowOf(main).receiveResult(search, Activity.RESULT_OK, picked);
		TextView street = main.findViewById(R.id.StreetTextView);
		assertTrue(StandIns.idleUntil(() -> street.getText().toString().startsWith("Passeig de Gràcia"), 5000));
		// GeoPoint equality compares both E6 values, so the centre must match the picked point
		// exactly.
		assertEquals(new GeoPoint(picked.getIntExtra("lat", -1), picked.getIntExtra("lon", -1)),
				((MapView) main.findViewById(R.id.mapview)).getMapCenter());
	}
}
