/*
 * Shows each Street in the list as one row holding only its address, reading the same list object
 * the activity fills and clears.
 */
package com.evvatia.passenger;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evvatia.passenger.model.Street;

import java.util.ArrayList;

public class StreetListViewAdapter extends ArrayAdapter<Street> {

	private ArrayList<Street> streets;
	private LayoutInflater mInflater;
	
	public StreetListViewAdapter(Context context, int textViewResourceId, ArrayList<Street> streets) {
		
		super(context, textViewResourceId, streets);
		this.streets = streets;
		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view;
		
		if (mInflater == null) {
	        
			mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
		}
		
	    Street street = streets.get(position);
		
		if (street != null) {
			
			// Each non-null item gets a newly inflated row and convertView is not reused; a null
			// item returns convertView as given.
			view = mInflater.inflate(R.layout.street, null);
			
			TextView address = (TextView) view.findViewById(R.id.AddressTextView);
			
			if (address != null)
				address.setText(street.getAddress());
			
		} else {
			view = convertView;
		}

		return view;

	}			 
	
}
