/*
 * Data for one taxi service request: pick-up time and place, destination, type, state, assigned
 * taxi and the passengers on it, with int codes defined as constants. compareTo orders instances
 * by pick-up time, and DataModel.getServices relies on that ordering when it sorts its list. Codes
 * and coordinates start at -1, taxi at null and the destination address empty until setters fill
 * them.
 */
package com.evvatia.passenger.model;

import java.util.ArrayList;
import java.util.Calendar;

public class Service implements Comparable<Service>{

	/**
	 * Codes for type. state takes one of the SERVICE_STATE_* codes, 0 through 7, and holds -1
	 * until set.
	 */
	public static int SERVICE_TYPE_INDIVIDUAL = 0;
	public static int SERVICE_TYPE_SHARED = 1;
	public static int SERVICE_STATE_PENDING_PASSENGERS = 0;
	public static int SERVICE_STATE_PENDING = 1;
	public static int SERVICE_STATE_ACCEPTED = 2;
	public static int SERVICE_STATE_ONGOING = 3;
	public static int SERVICE_STATE_PICKUP = 4;
	public static int SERVICE_STATE_FINISHED = 5;
	public static int SERVICE_STATE_CANCELLED = 6;
	public static int SERVICE_STATE_DISMISS = 7;

	/**
	 * Codes for usePassenger, an int field that starts at 0, the same as SERVICE_USE_PERSONAL.
	 */
	public static int SERVICE_USE_PERSONAL = 0;
	public static int SERVICE_USE_COMPANY = 1;

    private String codeComplaint;
	private String id;
	/**
	 * Defaults to the moment of construction, so a service whose time is never set sorts by when
	 * the object was created.
	 */
	private Calendar dateTimePickUp = Calendar.getInstance();
	private String pickUpAddress;
	/**
	 * Coordinates are held as ints and start at -1.
	 */
	private int pickUpLat = -1;
	private int pickUpLon = -1;
	private int type = -1;
	private int state = -1;
	private boolean shareWithWomen = false;
	private boolean immediate = false;
	private Taxi taxi = null;
	private String destinationAddress = "";
	private int destinationLat = -1;
	private int destinationLon = -1;
	/**
	 * Created in the constructor, so a new service always starts with an empty list; addPassenger
	 * recreates it only if it has been nulled.
	 */
	private ArrayList<Passenger> passengers = null;
    private int usePassenger;

	public Service() {
		passengers = new ArrayList<Passenger>();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Calendar getDateTimePickUp() {
		return dateTimePickUp;
	}

	public void setDateTimePickUp(Calendar dateTimePickUp) {
		this.dateTimePickUp = dateTimePickUp;
	}

	public String getPickUpAddress() {
		return pickUpAddress;
	}

	public void setPickUpAddress(String pickUpAddress) {
		this.pickUpAddress = pickUpAddress;
	}

	public int getPickUpLat() {
		return pickUpLat;
	}

	public void setPickUpLat(int pickUpLat) {
		this.pickUpLat = pickUpLat;
	}

	public int getPickUpLon() {
		return pickUpLon;
	}

	public void setPickUpLon(int pickUpLon) {
		this.pickUpLon = pickUpLon;
	}

	public String getDestinationAddress() {
		return destinationAddress;
	}

	public void setDestinationAddress(String destinationAddress) {
		this.destinationAddress = destinationAddress;
	}

	public int getDestinationLat() {
		return destinationLat;
	}

	public void setDestinationLat(int destinationLat) {
		this.destinationLat = destinationLat;
	}

	public int getDestinationLon() {
		return destinationLon;
	}

	public void setDestinationLon(int destinationLon) {
		this.destinationLon = destinationLon;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public boolean getShareWithWomen() {
		return shareWithWomen;
	}

	public void setShareWithWomen(boolean shareWithWomen) {
		this.shareWithWomen = shareWithWomen;
	}

	public boolean getImmediate() {
		return immediate;
	}

	public void setImmediate(boolean immediate) {
		this.immediate = immediate;
	}

	public Taxi getTaxi() {
		return taxi;
	}

	public void setTaxi(Taxi taxi) {
		this.taxi = taxi;
	}

	/**
	 * Returns the live list, so additions through it bypass addPassenger's null check.
	 */
	public ArrayList<Passenger> getPassengers() {
		return passengers;
	}

	public void addPassenger(Passenger passenger){
		if (passengers == null) {
			passengers = new ArrayList<Passenger>();
		}
		passengers.add(passenger);
	}

	// Orders services by pick-up time, earliest first
	@Override
	public int compareTo(Service another) {
		// Example: if this service picks up at 10:00 and the other at 9:00, cal.before is true and
		// 1 is returned, placing this one after the other. Equal times return 0, and
		// Collections.sort, being stable, keeps such services in their insertion order.
		Calendar cal = another.getDateTimePickUp();
		if (cal.before(dateTimePickUp)){
			return 1;
		}else if (cal.after(dateTimePickUp)){
			return -1;
		}else{
			return 0;
		}
	}

    public int getUsePassenger(){
        return usePassenger;
    }

    public void setUsePassenger(int usePassenger){
        this.usePassenger = usePassenger;
    }

    /**
     * Plain accessor pair; codeComplaint starts null and nothing in this class sets it besides
     * setCodeComplaint.
     */
    public String getCodeComplaint(){
        return codeComplaint;
    }

    public void setCodeComplaint(String codeComplaint){
        this.codeComplaint = codeComplaint;
    }

}
