/*
 * Holds app-wide state in one lazily created instance: the login mode, a locale string, lists of
 * services and cities, and a timestamp for destinations. It also saves the logged passenger's
 * profile to private SharedPreferences and reads it back. Callers reach the state through
 * getInstance. initialize drops the instance, so the next getInstance starts with empty lists and
 * UNLOGGED mode. The saved passenger lives in preferences rather than in the instance, so it
 * survives initialize and is rebuilt field by field in getPassenger.
 */
package com.evvatia.passenger.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class DataModel {
	
	/**
	 * Values for applicationMode; a new instance starts at UNLOGGED.
	 */
	public static final int UNLOGGED = 0;
	public static final int PASSENGER_LOGGED = 1;
	public static final int TAXI_LOGGED = 2;
	
	/**
	 * Name of the SharedPreferences file. Each key below names one entry for a Passenger field,
	 * and setPassenger and getPassenger must use the same key and value type for every field, or
	 * the read returns the default.
	 */
	private static String KEY = "com.evvatia.passenger.login";
	private static String PASSENGER_ID = "passengerId";
	private static String PASSENGER_NAME = "passengerName";
	private static String PASSENGER_PHOTO_URL = "URLPassengerPhoto";
	private static String PASSENGER_CO2 = "passengerCO2";
	private static String PASSENGER_MONEY = "passengerMoney";
	private static String PASSENGER_SCORE= "passengerScore";
	private static String PASSENGER_NUM_VOTES = "passengerNumVotes";
	private static String PASSENGER_EMAIL = "passengerEmail";
	private static String PASSENGER_PHONE = "passengerPhone";
	private static String PASSENGER_SEX = "passengerSex";
	private static String PASSENGER_SHARE_WOMEN = "passengerShareWomen";
	private static String PASSENGER_ADAPTED_TAXI= "passengerAdaptedTaxi";
	private static String PASSENGER_ADVISED = "passengerAdvised";
	private static String PASSENGER_CONSULT_VALIDATED = "passengerConsultValidated";
	private static String PASSENGER_VALIDATED = "passengerValidated";
	private static String PASSENGER_ID_COMPANY = "passengerIdCompany";
	private static String PASSENGER_NAME_COMPANY = "passengerNameCompany";
	private static String PASSENGER_TYPE_PAYMENT = "passengerTypePayment";
	
	/**
	 * Shared instance, built on the first getInstance call and dropped by initialize.
	 */
	private static DataModel instance = null;
	
	private int applicationMode = UNLOGGED;
	private String locale;
	private ArrayList<Service> services = new ArrayList<Service>();
	private ArrayList<City> cities = new ArrayList<City>();
	private Calendar destinationsLastUpdate;

	
	/**
	 * Only nulls the reference. Code still holding the old instance keeps using it, while later
	 * getInstance calls get a fresh one with empty services and cities.
	 */
	public static void initialize() {
		instance = null;
	}

	public static DataModel getInstance() {
		if (instance == null){
			instance = new DataModel();
		}
		return instance;
	}
	
	protected DataModel() {
	}
	
	public int getApplicationMode() {
		return applicationMode;
	}

	public void setApplicationMode(int applicationMode) {
		this.applicationMode = applicationMode;
	}
	
	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getLocale() {
		return this.locale;
	}

	public void addService(Service service){
		services.add(service);
	}
	
	/**
	 * Sorts the stored list in place by pick-up time, using Service.compareTo, and returns that
	 * same list, so changes the caller makes to it change the model.
	 */
	public ArrayList<Service> getServices(){
		Collections.sort(services);
		return services;
	}
	
	public void removeServices(){
		services.clear();
	}
	
	public void addCity(City city){
		cities.add(city);
	}
	
	/**
	 * Sorts in place by City's own ordering and returns the live list.
	 */
	public ArrayList<City> getCities(){
		Collections.sort(cities);
		return cities;
	}
	
	/**
	 * Clears each city's destinations before emptying the list, so City objects still referenced
	 * elsewhere also lose their destinations.
	 */
	public void removeCities(){
		for (int i = 0; i < cities.size(); i++) {
			City city = cities.get(i);
			city.removeDestinations();
		}
		cities.clear();
	}

	/**
	 * Keeps the given Calendar reference as is, so later changes the caller makes to that object
	 * show up here.
	 */
	public void setDestinationsWithCityLastUpdate(Calendar date){
		destinationsLastUpdate = date;
	}
	
	public Calendar getDestinationsWithCityLastUpdate(){
		return destinationsLastUpdate;
	}
	
	/**
	 * Writes each persisted field under its key through one editor and saves with commit, which
	 * writes synchronously. numPassengers, numSmallCases, numLargeCases and usePassenger are not
	 * written, so they do not survive a save and load.
	 */
	public void setPassenger(Context context, Passenger passenger){
		SharedPreferences settings = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString(PASSENGER_ID, passenger.getId());
		editor.putString(PASSENGER_NAME, passenger.getName());
		editor.putString(PASSENGER_PHOTO_URL, passenger.getURLPhoto());
		editor.putString(PASSENGER_CO2, passenger.getCo2NotEmitted());
		editor.putString(PASSENGER_MONEY, passenger.getSavedMoney());
		editor.putInt(PASSENGER_SCORE, passenger.getScore());
		editor.putInt(PASSENGER_NUM_VOTES, passenger.getNumVotes());
		editor.putString(PASSENGER_EMAIL, passenger.getEmail());
		editor.putString(PASSENGER_PHONE, passenger.getPhone());
		editor.putBoolean(PASSENGER_SEX, passenger.getSex());
		editor.putBoolean(PASSENGER_SHARE_WOMEN, passenger.getShareWithWomen());
		editor.putBoolean(PASSENGER_ADAPTED_TAXI, passenger.getAdaptedTaxi());
		editor.putBoolean(PASSENGER_ADVISED, passenger.getAdvised());
		editor.putBoolean(PASSENGER_CONSULT_VALIDATED,passenger.getConsultValidated() );
		editor.putBoolean(PASSENGER_VALIDATED, passenger.getValidated());
		editor.putInt(PASSENGER_ID_COMPANY, passenger.getIdCompany());
		editor.putString(PASSENGER_NAME_COMPANY, passenger.getNameCompany());
		editor.putInt(PASSENGER_TYPE_PAYMENT, passenger.getTypePayment());

		editor.commit();
	}
	
	/**
	 * Rebuilds a Passenger from the stored entries; passenger stays null unless the stored id
	 * passes the check below. Missing entries fall back to empty strings, false and 0. A score
	 * saved as -1 reads back as -1, but a score that was never saved reads as 0, not as
	 * Passenger's own -1 default.
	 */
	public Passenger getPassenger(Context context){
		SharedPreferences settings = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		
		Passenger passenger = null;
		
		String id = settings.getString(PASSENGER_ID, "");
		if (id != ""){
			passenger = new Passenger();
			passenger.setId(id);
			passenger.setName(settings.getString(PASSENGER_NAME, ""));
			passenger.setURLPhoto(settings.getString(PASSENGER_PHOTO_URL, ""));
			passenger.setCo2NotEmitted(settings.getString(PASSENGER_CO2, ""));
			passenger.setSavedMoney(settings.getString(PASSENGER_MONEY, ""));
			passenger.setScore(settings.getInt(PASSENGER_SCORE, 0));
			passenger.setNumVotes(settings.getInt(PASSENGER_NUM_VOTES, 0));
			passenger.setEmail(settings.getString(PASSENGER_EMAIL, ""));
			passenger.setPhone(settings.getString(PASSENGER_PHONE, ""));
			passenger.setSex(settings.getBoolean(PASSENGER_SEX, false));
			passenger.setShareWithWomen(settings.getBoolean(PASSENGER_SHARE_WOMEN, false));
			passenger.setAdaptedTaxi(settings.getBoolean(PASSENGER_ADAPTED_TAXI, false));
			passenger.setAdvised(settings.getBoolean(PASSENGER_ADVISED, false));
			passenger.setConsultValidated(settings.getBoolean(PASSENGER_CONSULT_VALIDATED, false));
			passenger.setValidated(settings.getBoolean(PASSENGER_VALIDATED, false));
			passenger.setIdCompany(settings.getInt(PASSENGER_ID_COMPANY, 0));
			passenger.setNameCompany(settings.getString(PASSENGER_NAME_COMPANY, ""));
			passenger.setTypePayment(settings.getInt(PASSENGER_TYPE_PAYMENT, 0));


		}
		
		return passenger;
	}
}
