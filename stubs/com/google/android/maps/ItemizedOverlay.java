// Stand-in for the Google Maps v1 add-on's ItemizedOverlay, which no registry serves: draws its
// items' markers and hit-tests a tap against them, calling onTap(index) for the item hit.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private static final int MIN_HIT = 24;

	private final Drawable defaultMarker;
	private List<Item> items = new ArrayList<Item>();
	private int lastFocusedIndex = -1;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = Math.max(marker.getIntrinsicWidth(), 0), h = Math.max(marker.getIntrinsicHeight(), 0);
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		List<Item> populated = new ArrayList<Item>();
		for (int i = 0; i < size(); i++)
			populated.add(createItem(i));
		items = populated;
	}

	public final Item getItem(int position) {
		return items.get(position);
	}

	protected void setLastFocusedIndex(int index) {
		lastFocusedIndex = index;
	}

	public int getLatSpanE6() {
		return span(true);
	}

	public int getLonSpanE6() {
		return span(false);
	}

	private int span(boolean latitude) {
		int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
		for (Item item : items) {
			int value = latitude ? item.getPoint().getLatitudeE6() : item.getPoint().getLongitudeE6();
			min = Math.min(min, value);
			max = Math.max(max, value);
		}
		return items.isEmpty() ? 0 : max - min;
	}

	protected boolean onTap(int index) {
		return false;
	}

	private Drawable markerOf(Item item) {
		Drawable marker = item.getMarker(0);
		return marker != null ? marker : defaultMarker;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Point tap = mapView.toPixels(p);
		for (int i = items.size() - 1; i >= 0; i--) {
			Point at = mapView.toPixels(items.get(i).getPoint());
			Rect bounds = new Rect(markerOf(items.get(i)).getBounds());
			if (bounds.width() < MIN_HIT)
				bounds.inset((bounds.width() - MIN_HIT) / 2, 0);
			if (bounds.height() < MIN_HIT)
				bounds.top = bounds.bottom - MIN_HIT;
			if (bounds.contains(tap.x - at.x, tap.y - at.y)) {
				lastFocusedIndex = i;
				return onTap(i);
			}
		}
		return false;
	}

	/**
	 * The shadow flag is ignored in this stub, so markers are drawn the same in both passes. The
	 * real overlay draws skewed marker shadows when the flag is true.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Items are drawn in list order here. The real overlay draws them in latitude order,
		// through getIndexToDraw.
		for (Item item : items) {
			Point at = mapView.toPixels(item.getPoint());
			canvas.save();
			canvas.translate(at.x, at.y);
			markerOf(item).draw(canvas);
			canvas.restore();
		}
	}
}
