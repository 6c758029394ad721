package com.evvatia.passenger.model;

/**
 * A destination of shared services within a city.
 */
public class Destination {
	private String id;
	private String name;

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
}
