/*
 * Encodes and decodes the JSON packets exchanged over the real-time socket. Every packet is an
 * object with a "type" string and, except keep-alives, a "parameters" object holding id, latitude
 * and longitude as strings. typeOf classifies a received packet first, then the matching Deco
 * method builds a Taxi. The Code methods build outgoing packets and return an empty string if
 * building fails.
 */
package com.evvatia.passenger;

import android.util.Log;

import com.evvatia.passenger.model.Taxi;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyProtocolCodeDecod {
	
	/**
	 * Sender id used for position packets that carry no logged-in identity.
	 */
	public static final String GENERIC_USER_ID = "-1";
	
	public static final int TAXI_POS = 1;
	public static final int TAXI_POS_IN_SERVICE = 2;
	public static final int USER_POS = 0;
	public static final int UNKNOWN = -1;
	
	public MyProtocolCodeDecod(){
		
	}
	
	/**
	 * Returns UNKNOWN for unparseable JSON, a missing type field or an unrecognised type string.
	 * The comparison is case-sensitive.
	 */
	public int typeOf(String packet) {
		int type = UNKNOWN;
		try {
			JSONObject jsonObject = new JSONObject(packet);
			String typeStr = jsonObject.getString("type");
				if (typeStr.compareTo("UserPos") == 0)
					type = USER_POS;
				else if (typeStr.compareTo("TaxiPos") == 0)
					type = TAXI_POS;
				else if (typeStr.compareTo("TaxiPosInService") == 0)
					type = TAXI_POS_IN_SERVICE;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return type;
	}

	/**
	 * Does not check the type field, so callers classify with typeOf first. For example,
	 * parameters {"id":"7","latitude":"40416775","longitude":"-3703790"} give a Taxi with those
	 * values, while a latitude of "40.41" makes Integer.valueOf throw. That case, a missing
	 * parameters object or non-JSON input all return null.
	 */
	public Taxi DecoTaxiPos(String packet) {
		Taxi taxi = null;
		Log.i("MyProtocolCodeDecoded", "Entra a DecoTaxiPos");
		
		try {
			taxi = new Taxi();
			JSONObject jsonObject = new JSONObject(packet);
			Log.i("MyProtocolCodeDecoded", "JSON: " + jsonObject);
			JSONObject jsonObjectParameters = jsonObject.getJSONObject("parameters");
			taxi.setId(jsonObjectParameters.getString("id"));
			taxi.setLatitude(Integer.valueOf(jsonObjectParameters.getString("latitude")));
			taxi.setLongitude(Integer.valueOf(jsonObjectParameters.getString("longitude")));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return taxi;
	}

	/**
	 * Parses the same fields as DecoTaxiPos without logging, and ignores any users array in the
	 * packet.
	 */
	public Taxi DecoTaxiPosInService(String packet) {
		Taxi taxi = null;
		try {
			taxi = new Taxi();
			JSONObject jsonObject = new JSONObject(packet);
			JSONObject jsonObjectParameters = jsonObject.getJSONObject("parameters");
			taxi.setId(jsonObjectParameters.getString("id"));
			taxi.setLatitude(Integer.valueOf(jsonObjectParameters.getString("latitude")));
			taxi.setLongitude(Integer.valueOf(jsonObjectParameters.getString("longitude")));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return taxi;
	}

	/**
	 * Always returns an empty string and never reads the packet.
	 */
	public String DecoTaxiServiceStateChange(String packet) {
		return "";
	}
	
	/**
	 * Coordinates are taken and sent as strings, which lets onConnect send empty strings to
	 * withhold a position while still identifying the sender.
	 */
	public String CodeUserPos(String id, String Latitude, String Longitude){
		String resultado;
		
		try{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("type", "UserPos");
			JSONObject jsonObjectParameters = new JSONObject();
			jsonObjectParameters.put("id", id);
			jsonObjectParameters.put("latitude", Latitude);
			jsonObjectParameters.put("longitude", Longitude);
			jsonObject.put("parameters", jsonObjectParameters);
			
			resultado = jsonObject.toString();
		} catch (Exception e){
			e.printStackTrace();
			return "";
		}
		
		return resultado;
	}
	
	/**
	 * Produces an object with only the type field and no parameters.
	 */
	public String CodeKeepAlive(){
		String resultado;
		
		try{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("type", "KeepAlive");
			resultado = jsonObject.toString();			
		} catch (Exception e){
			e.printStackTrace();
			return "";
		}
		
		return resultado;
	}
	
	public String CodeTaxiPos(String id, String Latitude, String Longitude){
		String resultado;
		
		try{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("type", "TaxiPos");
			JSONObject jsonObjectParameters = new JSONObject();
			jsonObjectParameters.put("id", id);
			jsonObjectParameters.put("latitude", Latitude);
			jsonObjectParameters.put("longitude", Longitude);
			jsonObject.put("parameters", jsonObjectParameters);
			
			resultado = jsonObject.toString();
		} catch (Exception e){
			e.printStackTrace();
			return "";
		}
		
		return resultado;
	}
	
	/**
	 * Adds a users array with exactly two entries, in the order user1, user2.
	 */
	public String CodeTaxiPosInService (String id, String Latitude, String Longitude, String user1, String user2){
		String resultado;
		
		try{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("type", "TaxiPosInService");
			JSONObject jsonObjectParameters = new JSONObject();
			jsonObjectParameters.put("id", id);
			jsonObjectParameters.put("latitude", Latitude);
			jsonObjectParameters.put("longitude", Longitude);
			
			JSONArray jsonArrayUsers = new JSONArray();
			jsonArrayUsers.put(user1);
			jsonArrayUsers.put(user2);
			
			jsonObjectParameters.put("users", jsonArrayUsers);
			jsonObject.put("parameters", jsonObjectParameters);
			
			resultado = jsonObject.toString();
		} catch (Exception e){
			e.printStackTrace();
			return "";
		}
		
		return resultado;
	}
	
	/**
	 * Same layout as CodeTaxiPosInService, but carries a service id and the from and to states
	 * instead of coordinates.
	 */
	public String CodeTaxiServiceStatChange (String id, String serviceId, String fromState, String toState, String user1, String user2){
		String resultado;
		
		try{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("type", "TaxiServiceStateChange");
			JSONObject jsonObjectParameters = new JSONObject();
			jsonObjectParameters.put("id", id);
			jsonObjectParameters.put("serviceId", serviceId);
			jsonObjectParameters.put("fromState", fromState);
			jsonObjectParameters.put("toState", toState);
			
			JSONArray jsonArrayUsers = new JSONArray();
			jsonArrayUsers.put(user1);
			jsonArrayUsers.put(user2);
			
			jsonObjectParameters.put("users", jsonArrayUsers);
			jsonObject.put("parameters", jsonObjectParameters);
			
			resultado = jsonObject.toString();
		} catch (Exception e){
			e.printStackTrace();
			return "";
		}
		
		return resultado;
	}

}
