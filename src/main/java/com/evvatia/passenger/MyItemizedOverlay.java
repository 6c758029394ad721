/*
 * Keeps a list of map markers for an ItemizedOverlay and reports taps to a listener. Every change
 * to the list resets the focused index and calls populate, which makes the base class re-read size
 * and createItem. Taps reach the listener only after setOnTap(true).
 */
package com.evvatia.passenger;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class MyItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	
	private boolean doOnTap = false;
	private OnMyItemizedOverlayListener eventListener = null;

	public MyItemizedOverlay(Drawable defaultMarker, Context context) {
		super(boundCenterBottom(defaultMarker));
		populate();
	}
	
	public static interface OnMyItemizedOverlayListener {  
		public abstract void onItemTapEvent (int index);  
	}  
	
	public void setOnMyItemizedOverlayListener(OnMyItemizedOverlayListener eventListener) {  
		this.eventListener = eventListener;  
	} 
	
	public int size() {
		return mOverlays.size();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	protected boolean onTap(int index) {
		if(doOnTap)
			try {
				if (eventListener != null)
					eventListener.onItemTapEvent(index);
			} catch (Exception e) {
				e.printStackTrace();
			}
		// Returns true even when taps are disabled, so the tap is consumed either way.
		return true;
	}

	public int addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		setLastFocusedIndex(-1);
		populate();
		// Returns the new item's index, which can later be passed to replaceOverlay.
		return (mOverlays.size() - 1);
	}

	public void replaceOverlay(int overlay_position, OverlayItem the_overlay) {
		try {
			// An out-of-range position throws, is printed and leaves the list unchanged, but the
			// overlay is still repopulated.
			mOverlays.set(overlay_position, the_overlay);
		} catch (Exception e) {
			e.printStackTrace();
		}
		setLastFocusedIndex(-1);
		populate();
	}

	public void clear() {
		mOverlays.clear();
		setLastFocusedIndex(-1);
		populate();
	}
	
	public void setOnTap(boolean doOnTap){
		this.doOnTap = doOnTap;
	}

}
