/*
 * Static helpers that read and write string and boolean values in one private SharedPreferences
 * file named by NOMBRE_PREFERENCIAS, with every value held as a string.
 */
package com.evvatia.passenger.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferencias {

    private static final String NOMBRE_PREFERENCIAS ="joinUp";
	public static final String PENDING_ACTIVATE="pendingActivate";
	
	public static String leerPreferencia(String preferencia,Context ctx){
		
		SharedPreferences prefs=ctx.getSharedPreferences(NOMBRE_PREFERENCIAS, Context.MODE_PRIVATE);		
		// A key that was never saved reads as the empty string rather than null.
		String resultado=prefs.getString(preferencia, "");		
		return resultado;		
	}
	
	public static boolean leerPrefBoolean(String preferencia,Context ctx){		
		SharedPreferences prefs=ctx.getSharedPreferences(NOMBRE_PREFERENCIAS, Context.MODE_PRIVATE);		
		String resultado=prefs.getString(preferencia, "");		
		// parseBoolean gives true only for "true" in any letter case, so a missing key (read as
		// "") or any other text yields false.
		return Boolean.parseBoolean(resultado);		
	}

	public static void guardarPreferencia(String preferencia,String valor,Context contexto){
		
		SharedPreferences prefs=contexto.getSharedPreferences(NOMBRE_PREFERENCIAS,Context.MODE_PRIVATE);		
		SharedPreferences.Editor editor=prefs.edit();		
		editor.putString(preferencia, valor);		
		// commit writes synchronously, so the value is stored before this method returns.
		editor.commit();
	}

	// Booleans are stored as strings so they can be read back with leerPrefBoolean
	public static void guardarPrefBoolean(String preferencia,boolean valor,Context contexto){
		// Concatenation yields "true" or "false", the exact text parseBoolean accepts.
		String bool=""+valor;
		SharedPreferences prefs=contexto.getSharedPreferences(NOMBRE_PREFERENCIAS,Context.MODE_PRIVATE);		
		SharedPreferences.Editor editor=prefs.edit();		
		editor.putString(preferencia, bool);		
		editor.commit();		
	}
	
}
