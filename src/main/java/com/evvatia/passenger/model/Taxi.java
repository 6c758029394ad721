package com.evvatia.passenger.model;

/**
 * A taxi: its driver data from the services, and its position (E6) and marker from the socket.
 */
public class Taxi {
	private String id;
	private String name;
	private int score;
	private String URLTaxiPhoto;
	private String sentence;
	private String phone;
	private String license;
	private int numVotes;
	private int latitude;
	private int longitude;
	private boolean paintedPos;
	private int overlayItemIndex = -1;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public String getURLTaxiPhoto() {
		return URLTaxiPhoto;
	}

	public void setURLTaxiPhoto(String URLTaxiPhoto) {
		this.URLTaxiPhoto = URLTaxiPhoto;
	}

	public String getSentence() {
		return sentence;
	}

	public void setSentence(String sentence) {
		this.sentence = sentence;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getLicense() {
		return license;
	}

	public void setLicense(String license) {
		this.license = license;
	}

	public int getNumVotes() {
		return numVotes;
	}

	public void setNumVotes(int numVotes) {
		this.numVotes = numVotes;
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

	public boolean getPaintedPos() {
		return paintedPos;
	}

	public void setPaintedPos(boolean paintedPos) {
		this.paintedPos = paintedPos;
	}

	public int getOverlayItemIndex() {
		return overlayItemIndex;
	}

	public void setOverlayItemIndex(int overlayItemIndex) {
		this.overlayItemIndex = overlayItemIndex;
	}
}
