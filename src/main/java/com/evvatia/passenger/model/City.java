package com.evvatia.passenger.model;

import java.util.ArrayList;

/**
 * A city with shared-service destinations: centre (E6) and radius in metres. Cities sort by name.
 */
public class City implements Comparable<City> {
	private String id;
	private String name;
	private int latitude;
	private int longitude;
	private int radius;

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

	public int getRadius() {
		return radius;
	}

	public void setRadius(int radius) {
		this.radius = radius;
	}
	private ArrayList<Destination> destinations = new ArrayList<Destination>();

	public ArrayList<Destination> getDestinations() {
		return destinations;
	}

	public void addDestination(Destination destination) {
		destinations.add(destination);
	}

	public void removeDestinations() {
		destinations.clear();
	}

	@Override
	public int compareTo(City another) {
		return name.compareTo(another.name);
	}
}
