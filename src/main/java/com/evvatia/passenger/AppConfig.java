package com.evvatia.passenger;

/**
 * Clase estática para almacenar los datos dependientes del servidor que se utiliza
 */
public class AppConfig {

	private static final String servidor = "PRO"; //"PRE" o "PRO" en función del servidor
	
	/**
	 * Devuelve la IP del servidor de operaciones comunes
	 * @return IP del servidor de operaciones comunes
	 */
	public static String getSocketServerIp(){
		if (servidor.equalsIgnoreCase("PRE")){
			return "203.0.113.10";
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
			return "http://203.0.113.10:4502/PushWeb.aspx?operation=register&";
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
		if (servidor.equalsIgnoreCase("PRE")){
			return "http://203.0.113.10:4500/Api.aspx?op=";
		}
		else {
			return "http://api.rideshare.example/Api.aspx?op=";
		}		
	}
}
