/*
 * Data holder for one passenger's profile and trip preferences, filled through setters and read
 * through getters. DataModel writes most of these fields to SharedPreferences and rebuilds them on
 * load. Integer counts start at -1 and flags at false. nameCompany starts as an empty string,
 * while the other strings stay null until set.
 */
package com.evvatia.passenger.model;

public class Passenger {
	private String id;
	private String name;
	private String URLPhoto;
	private String co2NotEmitted;
	private String savedMoney;
	/**
	 * score and numVotes start at -1 here, but DataModel.getPassenger reads a missing stored value
	 * as 0 instead.
	 */
	private int score = -1;
	private int numVotes = -1;
	private String email;
	private String phone;
	private boolean sex = false;
	private boolean shareWithWomen = false;
	private boolean adaptedTaxi = false;
	private boolean advised = false;
	/**
	 * DataModel does not persist these three counts or usePassenger, so a reloaded passenger has
	 * -1, -1, -1 and 0 for them.
	 */
	private int numPassengers = -1;
	private int numSmallCases = -1;
	private int numLargeCases = -1;
	private boolean validated = false;
	private boolean consultValidated = false;
	private int idCompany;
	private int usePassenger;
	/**
	 * Starts as an empty string rather than null, unlike the other String fields.
	 */
	private String nameCompany = new String();
	/**
	 * Holds one of the PASSENGER_TYPE_PAYMENT_* codes. An unset field is 0, the same as
	 * PASSENGER_TYPE_PAYMENT_END_MONTH, so a new passenger counts as end-of-month payment.
	 */
	private int typePayment;

	/**
	 * Codes stored in typePayment and persisted as an int by DataModel.
	 */
	public static int PASSENGER_TYPE_PAYMENT_END_MONTH = 0;
	public static int PASSENGER_TYPE_PAYMENT_IMMEDIATE = 1;


    public int getUsePassenger(){
        return usePassenger;
    }

    public void setUsePassenger(int usePassenger){
        this.usePassenger = usePassenger;
    }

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
	public String getURLPhoto() {
		return URLPhoto;
	}
	/**
	 * Assigns the URLPhoto field directly; the parameter name differs from it only in case.
	 */
	public void setURLPhoto(String uRLPhoto) {
		URLPhoto = uRLPhoto;
	}
	public String getCo2NotEmitted() {
		return co2NotEmitted;
	}
	public void setCo2NotEmitted(String co2NotEmitted) {
		this.co2NotEmitted = co2NotEmitted;
	}
	public String getSavedMoney() {
		return savedMoney;
	}
	public void setSavedMoney(String savedMoney) {
		this.savedMoney = savedMoney;
	}
	public int getScore() {
		return score;
	}
	public void setScore(int score) {
		this.score = score;
	}
	public int getNumVotes() {
		return numVotes;
	}
	public void setNumVotes(int numVotes) {
		this.numVotes = numVotes;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public boolean getSex() {
		return sex;
	}
	public void setSex(boolean sex) {
		this.sex = sex;
	}
	public boolean getShareWithWomen() {
		return shareWithWomen;
	}
	public void setShareWithWomen(boolean shareWithWomen) {
		this.shareWithWomen = shareWithWomen;
	}
	public boolean getAdaptedTaxi() {
		return adaptedTaxi;
	}
	public void setAdaptedTaxi(boolean adaptedTaxi) {
		this.adaptedTaxi = adaptedTaxi;
	}
	public boolean getAdvised() {
		return advised;
	}
	public void setAdvised(boolean advised) {
		this.advised = advised;
	}
	public int getNumPassengers() {
		return numPassengers;
	}
	public void setNumPassengers(int numPassengers) {
		this.numPassengers = numPassengers;
	}
	public int getNumSmallCases() {
		return numSmallCases;
	}
	public void setNumSmallCases(int numSmallCases) {
		this.numSmallCases = numSmallCases;
	}
	public int getNumLargeCases() {
		return numLargeCases;
	}
	public void setNumLargeCases(int numLargeCases) {
		this.numLargeCases = numLargeCases;
	}
	public boolean getConsultValidated() {
		return consultValidated;
	}
	public void setConsultValidated(boolean consultValidated) {
		this.consultValidated = consultValidated;
	}
	public boolean getValidated() {
		return validated;
	}
	public void setValidated(boolean validated) {
		this.validated = validated;
	}

	public String getNameCompany(){
		return nameCompany;
	}

	public void setNameCompany(String name){
		nameCompany = name;
	}

	public int getTypePayment(){
		return typePayment;
	}

	public void setTypePayment(int tp){
		typePayment = tp;
	}

	public int getIdCompany(){
		return idCompany;
	}

	public void setIdCompany(int id){
		idCompany = id;
	}


}
