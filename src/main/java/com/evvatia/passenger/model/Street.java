package com.evvatia.passenger.model;

/**
 * A street found by the search: its address, the place reference to ask its coordinates with,
 * and those coordinates (E6).
 */
public class Street {
	private String address;
	private String reference;
	private int latitude;
	private int longitude;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public int getLatitude() {
		return latitude;
	}

	public void setLatitude(int latitude) {
		this.latitude = latitude;
	}

	public int getLongitude() {
		return longitude;
	}

	public void setLongitude(int longitude) {
		this.longitude = longitude;
	}
}
