/*
 * Builds one list row per Service, filling start time, pickup address, type icon, destination,
 * passenger count, use and state from the item. getView branches on service type: individual
 * services hide destination and passenger count and may show personal or company use, while every
 * other type sums the passenger counts to pick an icon and shows the destination. candidatesMode
 * changes only which strings are used for the passenger count and for the pending-passengers
 * state.
 */
package com.evvatia.passenger;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvatia.passenger.model.Passenger;
import com.evvatia.passenger.model.Service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ServiceListViewAdapter extends ArrayAdapter<Service> {

	private Context context;
	private ArrayList<Service> services;
	private LayoutInflater mInflater;
	/**
	 * Chooses between the passengers and colleagues wording for the count, and between the shared
	 * and plain pending-passengers wording; it is fixed for the adapter's life.
	 */
	private boolean candidatesMode;
	
	public ServiceListViewAdapter(Context context, int textViewResourceId, ArrayList<Service> services, boolean candidatesMode) {
		
		super(context, textViewResourceId, services);
		this.context = context;
		this.services = services;
		this.candidatesMode = candidatesMode;
		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view;
		
		if (mInflater == null) {
	        
			// Looked up on the first call and reused for every later row.
			mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
		}
		
	    Service service = services.get(position);
		
		if (service != null) {
			
			// A new row is inflated for every non-null item and convertView is not reused, so
			// visibility and text color set for one item never carry over to another row.
			view = mInflater.inflate(R.layout.service, null);
			
			TextView startTime = (TextView) view.findViewById(R.id.StartTimeTextView);
			TextView origin = (TextView) view.findViewById(R.id.OriginTextView);
			TextView destination = (TextView) view.findViewById(R.id.DestinationTextView);
			TextView use_passenger = (TextView) view.findViewById(R.id.UsePassengerTextView);
			TextView num_passengers = (TextView) view.findViewById(R.id.NumPassengersTextView);
			TextView state = (TextView) view.findViewById(R.id.StateTextView);
			ImageView imageType = (ImageView) view.findViewById(R.id.TypeOfServiceImageView);
			
			if (startTime != null) {
				// Immediate services show the "now" string; the rest show the pickup time as
				// day/month/year followed by 24-hour time, so nine past five in the afternoon ends
				// in 17:09.
				if(service.getImmediate()) 
					startTime.setText(getContext().getString(R.string.sr_now));
				else {
					Calendar dateTimePickUp = service.getDateTimePickUp();
					SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
					startTime.setText(formatter.format(dateTimePickUp.getTime()));
				}
			}
			
			if (origin != null)
				origin.setText(service.getPickUpAddress());

			if (service.getType() == Service.SERVICE_TYPE_INDIVIDUAL) {
				if (imageType != null)
					imageType.setImageResource(R.drawable.ic_service_detail_standard);
				
				if (destination != null) {
					destination.setVisibility(View.GONE);					
				}
				
				if (num_passengers != null) {
					num_passengers.setVisibility(View.GONE);					
				}
				
				// Use is shown only when the first passenger has a non-empty company name; any use
				// value other than SERVICE_USE_COMPANY is shown as personal use.
				if (use_passenger != null && service.getPassengers() != null && !service.getPassengers().get(0).getNameCompany().equals("")) {
					int use = service.getPassengers().get(0).getUsePassenger();
					
					Log.v("MY SERVICE ADAPTER ","Uso " + service.getPassengers().get(0).getUsePassenger());
					String s_use = context.getString(R.string.sr_use_personal);
					if (use == Service.SERVICE_USE_COMPANY) {
						s_use = context.getString(R.string.sr_use_company);
					}
					use_passenger.setText(s_use);
					use_passenger.setVisibility(View.VISIBLE);					
				}

			} else {
				if (imageType != null) {
					// Sums the seat counts of the passenger entries, e.g. entries of 2 and 1 give
					// 3 and the three-passenger icon, while a total of 0 or above 4 gets the
					// four-passenger icon. The count text is set inside this block, so it is
					// filled only when the type image view exists.
					int numPassengers = 0;
					for (int i = 0; i < service.getPassengers().size(); i++) {
						numPassengers = numPassengers + service.getPassengers().get(i).getNumPassengers();
					}
					
					if (numPassengers == 1)
						imageType.setImageResource(R.drawable.ic_service_detail_shared_1);
					else if (numPassengers == 2)
						imageType.setImageResource(R.drawable.ic_service_detail_shared_2);
					else if (numPassengers == 3)
						imageType.setImageResource(R.drawable.ic_service_detail_shared_3);
					else if (numPassengers == 4)
						imageType.setImageResource(R.drawable.ic_service_detail_shared_4);
					else
						imageType.setImageResource(R.drawable.ic_service_detail_shared_4);
					
					if (num_passengers != null) {
						if (this.candidatesMode)
							num_passengers.setText(getContext().getString(R.string.sr_num_passengers) + " " + numPassengers);						
						else 
							num_passengers.setText(getContext().getString(R.string.sr_num_collegues) + " " + numPassengers);						
					}
			
				}
				
				// An empty destination leaves the layout's own text in place.
				if (destination != null && !"".equals(service.getDestinationAddress())) 
					destination.setText(getContext().getString(R.string.sr_to) + " " + service.getDestinationAddress());

				use_passenger.setVisibility(View.GONE);	
			}
		
				
			if (state != null) {

				// Accepted, ongoing and pickup states also turn the text magenta; other states
				// keep the layout's color, and a state matching none of these constants leaves the
				// text as inflated.
				if (service.getState() == Service.SERVICE_STATE_PENDING_PASSENGERS) {
					if (this.candidatesMode)
						state.setText(getContext().getString(R.string.sr_state_pending_passengers_shared));
					else 
						state.setText(getContext().getString(R.string.sr_state_pending_passengers));
				} else if (service.getState() == Service.SERVICE_STATE_PENDING)
					state.setText(getContext().getString(R.string.sr_state_pending));
				else if (service.getState() == Service.SERVICE_STATE_ACCEPTED) {
					state.setText(getContext().getString(R.string.sr_state_accepted));
					state.setTextColor(getContext().getResources().getColor(R.color.magenta));
				} else if (service.getState() == Service.SERVICE_STATE_ONGOING) {
					state.setText(getContext().getString(R.string.sr_state_ongoing));
					state.setTextColor(getContext().getResources().getColor(R.color.magenta));
				} else if (service.getState() == Service.SERVICE_STATE_PICKUP) {
					state.setText(getContext().getString(R.string.sr_state_pickup));
					state.setTextColor(getContext().getResources().getColor(R.color.magenta));
				} else if (service.getState() == Service.SERVICE_STATE_FINISHED)
					state.setText(getContext().getString(R.string.sr_state_finished));
				else if (service.getState() == Service.SERVICE_STATE_CANCELLED)
					state.setText(getContext().getString(R.string.sr_state_cancelled));
				else if (service.getState() == Service.SERVICE_STATE_DISMISS)
					state.setText(getContext().getString(R.string.sr_state_dismiss));
					
			}

		} else {
			// For a null entry no row is built and the recycled view is returned as given.
			view = convertView;
		}

		return view;

	}			 
}
