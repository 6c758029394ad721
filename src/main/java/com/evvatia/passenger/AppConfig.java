/*
 * Chooses the server endpoints the app talks to from JVM system properties. The target environment
 * is read once when the class loads. Every getter compares it with PRE, ignoring case, so any
 * other value, including a misspelled one, falls through to the production hosts. PRE endpoints
 * combine one overridable host IP with fixed ports, while the Google APIs base does not depend on
 * the environment.
 */
package com.evvatia.passenger;

/**
 * Clase estática para almacenar los datos dependientes del servidor que se utiliza
 */
public class AppConfig {

	/**
	 * Read only once, at class initialisation, so changing the property later has no effect on
	 * this process.
	 */
	private static final String servidor = System.getProperty("joinup.servidor", "PRO"); //"PRE" o "PRO" en función del servidor
	
	/**
	 * Devuelve la IP del servidor de operaciones comunes
	 * @return IP del servidor de operaciones comunes
	 */
	public static String getSocketServerIp(){
		if (servidor.equalsIgnoreCase("PRE")){
			return getPreIp();
		}
		else {
			return "rt.rideshare.example";
		}
	}
	
	/**
	 * Devuelve la url del servidor de PUSH
	 * @return url del servidor de PUSH
	 */
	public static String getPushServerEndpoint(){
		if (servidor.equalsIgnoreCase("PRE")){
			return "http://" + getPreIp() + ":4502/PushWeb.aspx?operation=register&";
		}
		else {
			return "http://passenger.push.rideshare.example/PushWeb.aspx?operation=register&";
		}
	}
	
	/**
	 * Devuelve la url del servidor de operaciones CRUD
	 * @return url del servidor de operaciones CRUD
	 */
	public static String getUrlEndpoint(){
		// Returned URLs end in op= so callers append the operation name directly.
		if (servidor.equalsIgnoreCase("PRE")){
			return "http://" + getPreIp() + ":4500/Api.aspx?op=";
		}
		else {
			return "http://api.rideshare.example/Api.aspx?op=";
		}		
	}

	/**
	 * Devuelve la IP del servidor PRE
	 * @return IP del servidor PRE
	 */
	private static String getPreIp(){
		return System.getProperty("joinup.ip", "203.0.113.10");
	}

	/**
	 * Devuelve la url de los servicios web de Google
	 * @return url de los servicios web de Google
	 */
	public static String getGoogleApisEndpoint(){
		return System.getProperty("joinup.googleapis", "https://maps.googleapis.com");
	}
}
