/*
 * Sends every network request of the passenger app, each on its own new thread, and reports the
 * outcome to the caller through an Android Handler message. Most methods build a GET or POST URL
 * against the configured server endpoint, and three query the Google Maps geocoding, place
 * autocomplete and directions web services instead. Every call follows the same path: obtain a
 * Message from the caller's handler, tag it in arg1 with an operation constant, run the request
 * with a fresh DefaultHttpClient, put the response body stream in obj, set arg2 to 0, -1 or -2,
 * and send it. Requests share no state apart from the single instance, so concurrent calls may
 * finish in any order, and the arg1 tag is what tells their replies apart.
 */
package com.evvatia.passenger;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.maps.GeoPoint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Carries no request state of its own; every public method captures its arguments as final locals
 * for a worker thread and returns at once, before any network work has started.
 */
public class HttpManager 
{
	/**
	 * Singleton that centralizes all communication using http with the server
	 */
	static private HttpManager instance = null;
	
	/**
	 * Protected, so code outside this package and its subclasses cannot construct it and has to go
	 * through getInstance; it does no setup.
	 */
	protected HttpManager()
	{
		
	}
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	static public HttpManager getInstance()
	{
		// The object is built only when something first asks for it, not when the class loads.
		if (instance == null)
			instance = new HttpManager();
		return instance;

		
	}
	
	/*
	 * The handler receives the following fields
	 * 
	 * arg1: integer identifying the operation to be performed.
	 * arg2: 0 = ok
	 * 		 -1 = IOException error  
	 *		 -2 = Exception
	 * obj : response as an InputStream
	 */
	
	public static final int PASSENGER_REGISTER= 1;
	/**
	 * These tags are copied into Message.arg1 so that one handler serving several requests can
	 * tell which reply arrived. The values run from 0 to 17 with no repeats, and they must stay
	 * unique, because two operations sharing a number could not be told apart.
	 */
	public static final int PASSENGER_LOGIN=2;
	public static final int PASSENGER_EDIT=3;
	public static final int NEW_INDIVIDUAL_SERVICE=4;
	public static final int SERVICE_VOTE=5;
	public static final int SERVICE_CANCEL=6;
	/**
	 * Zero is a real tag here, so a handler cannot use arg1 == 0 to mean that no operation was
	 * set.
	 */
	public static final int GET_OVERALL_CO2=0;
	public static final int GET_DESTINATIONS_WITH_CITY=7;
	public static final int SEARCH_CANDIDATES=8;
	public static final int GET_ETA=14;
	public static final int IS_SERVICE_PENDING=11;
	public static final int VALIDATE_PASSENGER = 16;
	
	/**
	 * Tags for creating, listing and joining shared rides. SEARCH_SHARED_SERVICES (15) is used by
	 * getAllSharedServices, while SEARCH_CANDIDATES (8) belongs to searchCandidates.
	 */
	public static final int NEW_SHARED_SERVICE=9;
	public static final int SEARCH_SHARED_SERVICES=15;
	public static final int JOIN_SHARED_SERVICE=10;	
	
	public static final int SEND_PIN_TO_MAIL = 17;
	
	/**
	 * Tags for the two Google lookups: reverse geocoding of a map point and autocomplete of typed
	 * street text.
	 */
	public static final int SEARCH_STREET=12;
	public static final int SEARCH_STREET_NAME=13;
	

	
	/**
	 * Built once when the class is initialised, so AppConfig.getGoogleApisEndpoint() is read a
	 * single time and later changes to it do not reach these URLs. Each URL ends in '?', so query
	 * parameters can be appended directly.
	 */
	private static final String GOOGLE_GEOCODE_ENDPOINT=AppConfig.getGoogleApisEndpoint() + "/maps/api/geocode/json?"; 	
	private static final String GOOGLE_AUTOCOMPLETE=AppConfig.getGoogleApisEndpoint() + "/maps/api/place/autocomplete/json?";
	
	private static final String GOOGLE_DIRECTIONS_ENDPOINT=AppConfig.getGoogleApisEndpoint() + "/maps/api/directions/json?";
	/**
	 * Both fragments start with '&', so they must be appended after at least one parameter that
	 * follows an endpoint's '?'.
	 */
	private static final String GOOGLE_SENSOR="&sensor=false";
	private static final String GOOGLE_REGION="&region=es";
	
	
	
	/***************************** Face Login/Register ************************************************/
	
	public void passengerRegister(final String phone, final String name, final String mail, final String knownBy, final String license, final boolean sms, final String locale, final Handler httpHandler)
	{
		// A new thread per call keeps the blocking network I/O off the caller's thread; the method
		// returns immediately, and the result only arrives later as a handler message.
		new Thread( new Runnable()
		{

			public void run() 
			{
				// The message is bound to the caller's handler, so the sendMessage at the end
				// delivers it on the thread that handler's looper runs, not on this worker. obj
				// starts null so that on any failure the handler sees no stream, only the code in
				// arg2.
				Message msg= httpHandler.obtainMessage();
				msg.obj=null;
				msg.arg1=PASSENGER_REGISTER;				
				
				try 
				{
					
					DefaultHttpClient httpclient = new DefaultHttpClient();

					// Prepare a request object
					Log.v("WW", "Register " + AppConfig.getUrlEndpoint() + "NewPassenger&Phone=" + phone + "&Name="	+ URLEncoder.encode(name,"UTF-8") + "&Email=" + URLEncoder.encode(mail,	"UTF-8") + "&YouMetUsBy=" + knownBy + "&License=" + license // YouMetUs
							+ "&Sms=" + String.valueOf(sms) + "&Locale=" + locale);
					// Only name and mail go through URLEncoder; phone, knownBy, license and locale
					// are appended as given, and the boolean becomes "true" or "false". For
					// example, the name "Ana María" is sent as "Ana+Mar%C3%ADa".
					HttpGet httpget = new HttpGet(AppConfig.getUrlEndpoint() + "NewPassenger&Phone=" + phone + "&Name="	+ URLEncoder.encode(name,"UTF-8") + "&Email=" + URLEncoder.encode(mail,	"UTF-8") + "&YouMetUsBy=" + knownBy + "&License=" + license // YouMetUs
							+ "&Sms=" + String.valueOf(sms) + "&Locale=" + locale);

					// execute blocks this worker until the response arrives; an unreachable server
					// or a broken connection surfaces as an IOException.
					HttpResponse response = httpclient.execute(httpget);

					// Any HTTP status counts as success as long as a body exists: arg2 is 0 even
					// for an error response, so the handler has to judge the body itself.
					HttpEntity entityGet = response.getEntity();
					if (entityGet != null) {
						// The stream is response content that the handler reads after this thread
						// has ended; reading and closing it is the handler's job.
						msg.obj=entityGet.getContent();
						msg.arg2=0;
					}
					else
						msg.arg2=-2;					
					
				} catch (IOException e) {
					// Network and I/O failures map to -1, including an
					// UnsupportedEncodingException from URLEncoder, which is a subclass of
					// IOException.
					msg.arg2=-1;
					e.printStackTrace();
				} catch (Exception e) {
					// Any other failure maps to -2, the same code used when no body is returned. A
					// NullPointerException from passing a null string to URLEncoder is one
					// example.
					msg.arg2=-2;
					e.printStackTrace();
				}	
				// Placed after the try block, so it runs exactly once on every path and the
				// handler always gets one reply per call.
				httpHandler.sendMessage(msg);
			}		
		}).start();
   


	}

	/**
	 * Logs in an existing passenger by id and passes the locale; it follows the same thread,
	 * message and error-code pattern as passengerRegister, with PASSENGER_LOGIN in arg1. The id
	 * and locale are appended without encoding.
	 */
	public void passengerLogin(final String idPassenger,  final String locale, final Handler httpHandler)
	{
		new Thread( new Runnable()
		{

			public void run() {
				Message msg= httpHandler.obtainMessage();
				msg.obj=null;
				msg.arg1=PASSENGER_LOGIN;				
				
				try {
					
					DefaultHttpClient httpclient = new DefaultHttpClient();

					// Prepare a request object
					Log.v("WW", "Login " +AppConfig.getUrlEndpoint() + "LoginPassenger&IdPassenger=" + idPassenger+ "&Locale=" + locale);
					HttpGet httpget = new HttpGet(AppConfig.getUrlEndpoint() + "LoginPassenger&IdPassenger=" + idPassenger+ "&Locale=" + locale);

					HttpResponse response = httpclient.execute(httpget);

					HttpEntity entityGet = response.getEntity();
					if (entityGet != null) {
						msg.obj=entityGet.getContent();
						msg.arg2=0;
					}
					else
						msg.arg2=-2;					
					
				} catch (IOException e) {
					msg.arg2=-1;
					e.printStackTrace();
				} catch (Exception e) {
					msg.arg2=-2;
					e.printStackTrace();
				}	
				httpHandler.sendMessage(msg);
			}		
		}).start();		
		

		
	}
	/**
	 * Sends profile changes as a POST whose fields all travel in the URL query. A request body is
	 * attached only when a photo is uploaded; otherwise the POST carries no entity.
	 */
	public void passengerEdit(final String idPassenger, final String phone, final String name, final String sex, final String email, final String adaptedTaxi, 
	final String shareWithWomen, final String uploadPhoto, final Bitmap photo,	 final Handler httpHandler)
	{
		new Thread( new Runnable()
		{

			public void run() {
				Message msg= httpHandler.obtainMessage();
				msg.obj=null;
				msg.arg1=PASSENGER_EDIT;				
				
				try 
				{
					
					DefaultHttpClient httpclient = new DefaultHttpClient();

					// Prepare a request object	
					
					HttpPost httpPost = new HttpPost(AppConfig.getUrlEndpoint() + "EditPassenger" + 
							 "&IdPassenger=" + idPassenger +  // PassengerID
							 "&Phone=" + phone + 
							 "&Name=" + URLEncoder.encode(name,"UTF-8") +  // Name
							 "&Sex=" + sex   + // Sex
							 "&Email=" + URLEncoder.encode(email,"UTF-8") + // Email
							 "&AdaptedTaxi=" + adaptedTaxi + // AdaptedTaxi
							 "&ShareWithWomen=" + shareWithWomen + // ShareWithWomen
							 "&UploadPhoto=" + uploadPhoto); // Photo flag; when true the JPEG is sent as the body
						

					
					// Boolean.valueOf yields true only for the text "true" in any letter case.
					// "1", "yes" or null all skip the upload, while the flag itself is still sent
					// to the server as written.
					if (Boolean.valueOf(uploadPhoto))
					{
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// Quality 100 is the highest JPEG setting, and the whole image is encoded
						// into memory so its exact size is known before sending. A null photo at
						// this point ends as a NullPointerException and arg2 -2.
						photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
						InputStream is = new ByteArrayInputStream(baos.toByteArray());

						// Passing baos.size() as the length gives the request an exact
						// Content-Length. Together with setChunked(false) below, this sends the
						// body in one piece rather than with chunked transfer encoding.
						InputStreamEntity reqEntity = new InputStreamEntity(is, baos.size());
				        		            
				        reqEntity.setContentType("image/JPEG");
				        reqEntity.setChunked(false);
				        httpPost.setEntity(reqEntity);
					}

					
					// The POST is executed whether or not an entity was attached; response
					// handling then mirrors the GET methods.
					HttpResponse response = httpclient.execute(httpPost);

					HttpEntity entityPost = response.getEntity();
					if (entityPost != null) {
						msg.obj=entityPost.getContent();
						msg.arg2=0;
					}
					else
						msg.arg2=-2;
					
										
				} catch (IOException e) {
					msg.arg2=-1;
					e.printStackTrace();
				} catch (Exception e) {
					msg.arg2=-2;
					e.printStackTrace();
				}	
				httpHandler.sendMessage(msg);
			}		
		}).start();
			

	}
	
	/********* Service gathering ****************/

	public void newIndividualService(final String idPassenger, final String pickUpAddress, final String pickUpLat, final String pickUpLon, final String dateTimePickUp, final String creditCard, 
			final String immediate, final String usePassenger, final String codeComplaint, final Handler httpHandler)
	{
				
		// Requests a single-passenger ride from a pick-up address and point at a given date-time.
		// The address, date-time and complaint code are URL-encoded in the request; the
		// coordinates, card and flags are appended as given.
		new Thread( new Runnable()
		{

			public void run() {
				Message msg= httpHandler.obtainMessage();
				msg.obj=null;
				msg.arg1=NEW_INDIVIDUAL_SERVICE;				
				
				try {
					
					DefaultHttpClient httpclient = new DefaultHttpClient();

	               
	                
					// The log copy is built separately from the request URL and shows "***" in
					// place of the card. It also prints the complaint code unencoded, so the
					// logged text differs from what is actually sent.
					Log.v("WW",AppConfig.getUrlEndpoint() + "NewIndividualService" + 
							 "&IdPassenger=" + idPassenger +  // PassengerID
							 "&PickUpAddress=" + URLEncoder.encode(pickUpAddress,"UTF-8") +   // Pick-up address
							 "&PickUpLat=" + pickUpLat +  // Latitude of Origin
							 "&PickUpLon=" + pickUpLon + // Longitude of Origin
							 "&DateTimePickUp=" + URLEncoder.encode(dateTimePickUp,"UTF-8") + // DateTimePickUp
							 "&CreditCard=***" + // CreditCard
							 "&immediate=" + immediate + // Immediate
							 "&UsePassenger="+ usePassenger +
							 "&CodeComplaint="+codeComplaint);
            		
		            
					// Prepare a request object
					HttpGet httpget = new HttpGet(AppConfig.getUrlEndpoint() + "NewIndividualService" + 
							 "&IdPassenger=" + idPassenger +  // PassengerID
							 "&PickUpAddress=" + URLEncoder.encode(pickUpAddress,"UTF-8") + // Pick-up address
							 "&PickUpLat=" + pickUpLat +  // Latitude of Origin
							 "&PickUpLon=" + pickUpLon + // Longitude of Origin
							 "&DateTimePickUp=" + URLEncoder.encode(dateTimePickUp,"UTF-8") + // DateTimePickUp
							 "&CreditCard=" + creditCard + // CreditCard
							 "&immediate=" + immediate + // Immediate
							 "&UsePassenger="+ usePassenger +
							 "&CodeComplaint="+URLEncoder.encode(codeComplaint,"UTF-8"));


					// The reply is tagged NEW_INDIVIDUAL_SERVICE and carries the body stream, or
					// only an error code.
					HttpResponse response = httpclient.execute(httpget);

					HttpEntity entityGet = response.getEntity();
					if (entityGet != null) {
						msg.obj=entityGet.getContent();
						msg.arg2=0;
					}
					else
						msg.arg2=-2;					
					
				} catch (IOException e) {
					msg.arg2=-1;
					e.printStackTrace();
				} catch (Exception e) {
					msg.arg2=-2;
					e.printStackTrace();
				}	
				httpHandler.sendMessage(msg);
			}		
		}).start();
   



	}

	
	/******************************* Service Ops ***********************************/
	
	public void serviceVote(final String idService, final String idPassenger, final boolean doVote, final String idTaxi, final boolean voteTaxi, 
			final String idPassenger0, final boolean votePassenger0, final String idPassenger1, final boolean votePassenger1, 
			final Handler httpHandler)
	{
		
		// Submits the passenger's ratings after a ride: whether to vote at all, a taxi vote, and
		// votes for up to two fellow passengers identified by idPassenger0 and idPassenger1.
		// Booleans are sent as "true" or "false". Ids are concatenated unencoded, so a null id
		// becomes the literal text "null".
		new Thread( new Runnable()
		{

			public void run() {
				Message msg= httpHandler.obtainMessage();
				msg.obj=null;
				msg.arg1=SERVICE_VOTE;				
				
				try {
					
					DefaultHttpClient httpclient = new DefaultHttpClient();
					
					// Prepare a request object
					Log.v("WW",AppConfig.getUrlEndpoint() + "PassengerVote" + 
							 "&IdService=" + idService +  // Service ID
							 "&IdPassenger=" + idPassenger +  // PassengerID
							 "&DoVote=" +  String.valueOf(doVote) +
							 "&IdTaxi=" + idTaxi +  // Taxi ID 
							 "&VoteTaxi=" + String.valueOf(voteTaxi) +  // Taxi vote
							 "&IdPassenger0=" + idPassenger0 +  // idPassenger0 ID
							 "&VotePassenger0=" + votePassenger0 +  // idPassenger0 vote
							 "&IdPassenger1=" + idPassenger1 +  // idPassenger1 ID
							 "&VotePassenger1=" + votePassenger1);  // idPassenger1 vote
 		
					// The same query is assembled twice, once for the log and once for the
					// request, so a parameter added to one has to be added to the other to keep
					// the log accurate.
					HttpGet httpget = new HttpGet(AppConfig.getUrlEndpoint() + "PassengerVote" + 
							 "&IdService=" + idService +  // Service ID
							 "&IdPassenger=" + idPassenger +  // PassengerID
							 "&DoVote=" +  String.valueOf(doVote) +
							 "&IdTaxi=" + idTaxi +  // Taxi ID 
							 "&VoteTaxi=" + String.valueOf(voteTaxi) +  // Taxi vote
							 "&IdPassenger0=" + idPassenger0 +  // idPassenger0 ID
							 "&VotePassenger0=" + votePassenger0 +  // idPassenger0 vote
							 "&IdPassenger1=" + idPassenger1 +  // idPassenger1 ID
							 "&VotePassenger1=" + votePassenger1);  // idPassenger1 vote

					HttpResponse response = httpclient.execute(httpget);

					HttpEntity entityGet = response.getEntity();
					if (entityGet != null) {
						msg.obj=entityGet.getContent();
						msg.arg2=0;
					}
					else
						msg.arg2=-2;					
					
				} catch (IOException e) {
					msg.arg2=-1;
					e.printStackTrace();
				} catch (Exception e) {
					msg.arg2=-2;
					e.printStackTrace();
				}	
				httpHandler.sendMessage(msg);
			}		
		}).start();


	}

	/**
	 * Cancels a service on behalf of a passenger with a reason; all three values, the reason
	 * included, are appended to the URL without encoding.
	 */
	public void serviceCancel(final String idService, final String idPassenger, final String cancelReason,  final Handler httpHandler)
	{
		
		new Thread( new Runnable()
		{

			public void run() {
				Message msg= httpHandler.obtainMessage();
				msg.obj=null;
				msg.arg1=SERVICE_CANCEL;				
				
				try {
					
					DefaultHttpClient httpclient = new DefaultHttpClient();
					
					// Prepare a request object
					Log.v("WW",AppConfig.getUrlEndpoint() + "CancelService" + 
							 "&IdService=" + idService +  // Service ID
							 "&IdPassenger=" + idPassenger +  // PassengerID
							 "&CancelReason=" +  cancelReason);  // Reason
 		
					HttpGet httpget = new HttpGet(AppConfig.getUrlEndpoint() + "CancelService" + 
							 "&IdService=" + idService +  // Service ID
							 "&IdPassenger=" + idPassenger +  // PassengerID
							 "&CancelReason=" +  cancelReason);  // Reason
					

					HttpResponse response = httpclient.execute(httpget);

					HttpEntity entityGet = response.getEntity();
					if (entityGet != null) {
						msg.obj=entityGet.getContent();
						msg.arg2=0;
					}
					else
						msg.arg2=-2;					
					
				} catch (IOException e) {
					msg.arg2=-1;
					e.printStackTrace();
				} catch (Exception e) {
					msg.arg2=-2;
					e.printStackTrace();
				}	
				httpHandler.sendMessage(msg);
			}		
		}).start();

	}	
	

	
	
	
	/*************************** Queries used by the app **************************/

	public void getOverallCO2(final String locale, final Handler httpHandler)
	{
		// Fetches the overall CO2 figure for the given locale. The reply carries tag 0,
		// GET_OVERALL_CO2, and only the locale is sent.
		new Thread( new Runnable()
		{

			public void run() {
				Message msg= httpHandler.obtainMessage();
				msg.obj=null;
				msg.arg1=GET_OVERALL_CO2;				
				
				try {
					
					DefaultHttpClient httpclient = new DefaultHttpClient();

					// Prepare a request object
					Log.v("WW",AppConfig.getUrlEndpoint() + "OverallCO2" + "&Locale=" + locale);
					HttpGet httpget = new HttpGet(AppConfig.getUrlEndpoint() + "OverallCO2" + "&Locale=" + locale);
					

					HttpResponse response = httpclient.execute(httpget);

					HttpEntity entityGet = response.getEntity();
					if (entityGet != null) {
						msg.obj=entityGet.getContent();
						msg.arg2=0;
					}
					else
						msg.arg2=-2;					
					
				} catch (IOException e) {
					msg.arg2=-1;
					e.printStackTrace();
				} catch (Exception e) {
					msg.arg2=-2;
					e.printStackTrace();
				}	
				httpHandler.sendMessage(msg);
			}		
		}).start();



	}
	
	/**
	 * Sends no request parameters; it asks the server for its destinations together with their
	 * city, and the handler receives the raw body.
	 */
	public void getDestinationsWithCity(final Handler httpHandler)
	{
			
		new Thread( new Runnable()
		{

			public void run() {
				Message msg= httpHandler.obtainMessage();
				msg.obj=null;
				msg.arg1=GET_DESTINATIONS_WITH_CITY;				
				
				try {
					
					DefaultHttpClient httpclient = new DefaultHttpClient();

					// Prepare a request object
					Log.v("WW",AppConfig.getUrlEndpoint() + "GetDestinationsWithCity");
					HttpGet httpget = new HttpGet(AppConfig.getUrlEndpoint() + "GetDestinationsWithCity");
					

					HttpResponse response = httpclient.execute(httpget);

					HttpEntity entityGet = response.getEntity();
					if (entityGet != null) {
						msg.obj=entityGet.getContent();
						msg.arg2=0;
					}
					else
						msg.arg2=-2;					
					
				} catch (IOException e) {
					msg.arg2=-1;
					e.printStackTrace();
				} catch (Exception e) {
					msg.arg2=-2;
					e.printStackTrace();
				}	
				httpHandler.sendMessage(msg);
			}		
		}).start();
		


	}

	/**
	 * Looks for shared rides a passenger could join. It sends the pick-up point, destination id,
	 * date-time, party size, luggage counts, share-with-women preference, passenger id and card,
	 * and only the date-time is URL-encoded.
	 */
	public void searchCandidates(final String idPassenger, final String pickUpLat, final String pickUpLon, final String idDestination, final String dateTimePickUp, final String numPassengers, 
			final String smallCases, final String largeCases, final String shareWithWomen, final String creditCard, final Handler httpHandler)
	{
				
		new Thread( new Runnable()
		{

			public void run() {
				Message msg= httpHandler.obtainMessage();
				msg.obj=null;
				msg.arg1=SEARCH_CANDIDATES;				
				
				try {
					
					DefaultHttpClient httpclient = new DefaultHttpClient();

	               
	                
					// As in the other booking calls, the card is replaced by "***" in the log but
					// sent in full in the request below.
					Log.v("WW",AppConfig.getUrlEndpoint() + "QuerySharedServices" + 
							 "&PickUpLat=" + pickUpLat +  // Latitude of Origin
							 "&PickUpLon=" + pickUpLon + // Longitude of Origin
							 "&IdDestination=" + idDestination +  // DestinationID
							 "&DateTimePickUp=" + URLEncoder.encode(dateTimePickUp,"UTF-8") + // DateTimePickUp
							 "&NumPassengers=" + numPassengers + // Number of Passengers
							 "&SmallCases=" + smallCases + // Small Cases
							 "&LargeCases=" + largeCases + // Large Cases
							 "&ShareWithWomen=" + shareWithWomen + // Share With Women
							 "&IdPassenger=" + idPassenger +
							 "&CreditCard=***" );
	            		
		            
					// Prepare a request object
					HttpGet httpget = new HttpGet(AppConfig.getUrlEndpoint() + "QuerySharedServices" + 
							 "&PickUpLat=" + pickUpLat +  // Latitude of Origin
							 "&PickUpLon=" + pickUpLon + // Longitude of Origin
							 "&IdDestination=" + idDestination +  // DestinationID
							 "&DateTimePickUp=" + URLEncoder.encode(dateTimePickUp,"UTF-8") + // DateTimePickUp
							 "&NumPassengers=" + numPassengers + // Number of Passengers
							 "&SmallCases=" + smallCases + // Small Cases
							 "&LargeCases=" + largeCases + // Large Cases
							 "&ShareWithWomen=" + shareWithWomen + // Share With Women
							 "&IdPassenger=" + idPassenger +
							 "&CreditCard=" + creditCard );

					HttpResponse response = httpclient.execute(httpget);

					HttpEntity entityGet = response.getEntity();
					if (entityGet != null) {
						msg.obj=entityGet.getContent();
						msg.arg2=0;
					}
					else
						msg.arg2=-2;					
					
				} catch (IOException e) {
					msg.arg2=-1;
					e.printStackTrace();
				} catch (Exception e) {
					msg.arg2=-2;
					e.printStackTrace();
				}	
				httpHandler.sendMessage(msg);
			}		
		}).start();


	}

	/*************************** Shared services **************************/

	public void getAllSharedServices(final String pickUpLat, final String pickUpLon, final String idDestination, final String dateTimePickUp,  final Handler httpHandler)
	{
		// Lists all shared services from a pick-up point to a destination at a date-time, without
		// the passenger, party or payment fields that searchCandidates sends. The reply is tagged
		// SEARCH_SHARED_SERVICES.
		new Thread( new Runnable()
		{

			public void run() {
				Message msg= httpHandler.obtainMessage();
				msg.obj=null;
				msg.arg1=SEARCH_SHARED_SERVICES;				
				
				try {
					
					DefaultHttpClient httpclient = new DefaultHttpClient();

					// Prepare a request object
					Log.v("WW",AppConfig.getUrlEndpoint() + "GetSharedServices" +									
							 "&PickUpLat=" + pickUpLat +  // Latitude of Origin
							 "&PickUpLon=" + pickUpLon + // Longitude of Origin
							 "&IdDestination=" + idDestination +  // DestinationID
							 "&DateTimePickUp=" + URLEncoder.encode(dateTimePickUp,"UTF-8"));
		            		
					HttpGet httpget = new HttpGet(AppConfig.getUrlEndpoint() + "GetSharedServices" +
							 "&PickUpLat=" + pickUpLat +  // Latitude of Origin
							 "&PickUpLon=" + pickUpLon + // Longitude of Origin
							 "&IdDestination=" + idDestination +  // DestinationID
							 "&DateTimePickUp=" + URLEncoder.encode(dateTimePickUp,"UTF-8"));

					HttpResponse response = httpclient.execute(httpget);

					HttpEntity entityGet = response.getEntity();
					if (entityGet != null) {
						msg.obj=entityGet.getContent();
						msg.arg2=0;
					}
					else
						msg.arg2=-2;					
					
				} catch (IOException e) {
					msg.arg2=-1;
					e.printStackTrace();
				} catch (Exception e) {
					msg.arg2=-2;
					e.printStackTrace();
				}	
				httpHandler.sendMessage(msg);
			}		
		}).start();

		
	}
	
	/**
	 * Creates a new shared ride. It sends the same fields as searchCandidates plus the pick-up
	 * address, use-passenger flag and complaint code, and URL-encodes the address, date-time and
	 * complaint code.
	 */
	public void newSharedService(final String idPassenger, final String pickUpAddress, final String pickUpLat, final String pickUpLon, final String idDestination, final String dateTimePickUp,
			 final String numPassengers, final String smallCases, final String largeCases, final String shareWithWomen, final String creditCard, 
			final String usePassenger, final String codeComplaint, final Handler httpHandler)
	{
		new Thread( new Runnable()
		{

			public void run() 
			{
				Message msg= httpHandler.obtainMessage();
				msg.obj=null;
				msg.arg1=NEW_SHARED_SERVICE;				
				
				try 
				{
					DefaultHttpClient httpclient = new DefaultHttpClient();

					// Logged at debug level rather than the verbose level the other methods use,
					// with the card masked. The complaint code appears here unencoded but is
					// encoded in the request below.
					Log.d("WW", AppConfig.getUrlEndpoint() + "NewSharedService" + "&IdPassenger=" + idPassenger + "&PickUpAddress="	+ URLEncoder.encode(pickUpAddress,"UTF-8") + "&PickUpLat=" + pickUpLat + "&PickUpLon=" + pickUpLon + "&IdDestination=" + idDestination + "&DateTimePickUp=" + URLEncoder.encode(dateTimePickUp,	"UTF-8") + "&NumPassengers=" + numPassengers + // Number of Passengers
									// selected
									"&SmallCases=" + smallCases + // Small Cases
									"&LargeCases=" + largeCases + // Large Cases
									"&ShareWithWomen=" + shareWithWomen + "&CreditCard="
									+ "***" + 
									"&UsePassenger="	+ usePassenger + "&CodeComplaint=" + codeComplaint);

					// Prepare a request object
					HttpGet httpget = new HttpGet(AppConfig.getUrlEndpoint() + "NewSharedService" + "&IdPassenger=" + idPassenger + "&PickUpAddress="	+ URLEncoder.encode(pickUpAddress,"UTF-8") + "&PickUpLat=" + pickUpLat + "&PickUpLon=" + pickUpLon + "&IdDestination=" + idDestination + "&DateTimePickUp=" + URLEncoder.encode(dateTimePickUp,	"UTF-8") + "&NumPassengers=" + numPassengers + // Number of Passengers
									// selected
									"&SmallCases=" + smallCases + // Small Cases
									"&LargeCases=" + largeCases + // Large Cases
									"&ShareWithWomen=" + shareWithWomen + "&CreditCard="
									+ creditCard + 
									"&UsePassenger="	+ usePassenger + "&CodeComplaint=" + URLEncoder.encode(codeComplaint,"UTF-8"));


					// Blocking call on the worker thread; the reply is tagged NEW_SHARED_SERVICE.
					HttpResponse response = httpclient.execute(httpget);

					HttpEntity entityGet = response.getEntity();
					if (entityGet != null) {
						msg.obj=entityGet.getContent();
						msg.arg2=0;
					}
					else
						msg.arg2=-2;					
					
				} catch (IOException e) {
					msg.arg2=-1;
					e.printStackTrace();
				} catch (Exception e) {
					msg.arg2=-2;
					e.printStackTrace();
				}	
				httpHandler.sendMessage(msg);
			}		
		}).start();
		
	}

	
	/**
	 * Adds this passenger's party to an existing shared service by id. It sends the party size,
	 * luggage counts, card, use-passenger flag and a URL-encoded complaint code.
	 */
	public void joinSharedService(final String idPassenger, final String idService, 
			 final String numPassengers, final String smallCases, final String largeCases, final String creditCard, 
		 final String usePassenger, final String codeComplaint, final Handler httpHandler)
		{
			new Thread( new Runnable()
			{

				public void run() 
				{
					Message msg= httpHandler.obtainMessage();
					msg.obj=null;
					msg.arg1=JOIN_SHARED_SERVICE;				
					
					try 
					{
						DefaultHttpClient httpclient = new DefaultHttpClient();

						Log.v("WW", AppConfig.getUrlEndpoint() + "JoinSharedService" + "&IdPassenger=" + idPassenger + 
								 "&IdService=" + idService + 
								 "&NumPassengers=" + numPassengers +  
								 "&SmallCases=" + smallCases + 
								 "&LargeCases=" + largeCases +
								 "&CreditCard=***" +  
								 "&UsePassenger="	+ usePassenger 
								 + "&CodeComplaint=" + codeComplaint);

						// Prepare a request object
						HttpGet httpget = new HttpGet(AppConfig.getUrlEndpoint() + "JoinSharedService" + "&IdPassenger=" + idPassenger + 
								 "&IdService=" + idService + 
								 "&NumPassengers=" + numPassengers +  
								 "&SmallCases=" + smallCases + 
								 "&LargeCases=" + largeCases +
								 "&CreditCard=" + creditCard +  
								 "&UsePassenger="	+ usePassenger 
								 + "&CodeComplaint=" + URLEncoder.encode(codeComplaint,"UTF-8"));


						HttpResponse response = httpclient.execute(httpget);

						HttpEntity entityGet = response.getEntity();
						if (entityGet != null) {
							msg.obj=entityGet.getContent();
							msg.arg2=0;
						}
						else
							msg.arg2=-2;					
						
					} catch (IOException e) {
						msg.arg2=-1;
						e.printStackTrace();
					} catch (Exception e) {
						msg.arg2=-2;
						e.printStackTrace();
					}	
					httpHandler.sendMessage(msg);
				}		
			}).start();

		}
	
	
	
	/********** OTHER **************/

	public void getIsServicePending(final String idService, final Handler httpHandler)
	{
		
		// Asks whether the given service is still pending. Each call starts its own thread and its
		// own client, so repeated checks open separate connections.
		new Thread( new Runnable()
		{

			public void run() {
				Message msg= httpHandler.obtainMessage();
				msg.obj=null;
				msg.arg1=IS_SERVICE_PENDING;				
				
				try {
					
					DefaultHttpClient httpclient = new DefaultHttpClient();

					// Prepare a request object
					Log.v("WW",AppConfig.getUrlEndpoint() + "IsServicePending" + "&IdService=" + idService);
					HttpGet httpget = new HttpGet(AppConfig.getUrlEndpoint() + "IsServicePending" + "&IdService=" + idService);

					HttpResponse response = httpclient.execute(httpget);

					HttpEntity entityGet = response.getEntity();
					if (entityGet != null) {
						msg.obj=entityGet.getContent();
						msg.arg2=0;
					}
					else
						msg.arg2=-2;					
					
				} catch (IOException e) {
					msg.arg2=-1;
					e.printStackTrace();
				} catch (Exception e) {
					msg.arg2=-2;
					e.printStackTrace();
				}	
				httpHandler.sendMessage(msg);
			}		
		}).start();
		



	}
	
	/**
	 * Reverse-geocodes a map point into an address through the Google geocoding service; the
	 * configured server is not involved.
	 */
	public void searchStreet(final GeoPoint point, final Handler httpHandler)
	{
	    new Thread(new Runnable()
	    {
            public void run()
            {
                Message msg = httpHandler.obtainMessage();
                msg.obj = null;
                msg.arg1 = SEARCH_STREET;
                
                
                try
                {
                    DefaultHttpClient httpclient = new DefaultHttpClient();

                    // Reverse geocoding request for the street at the given point
                
                    DecimalFormat dec= new DecimalFormat("#.######");
                    // GeoPoint stores microdegrees, so dividing by 1000000.0 gives degrees, and
                    // the pattern keeps at most six decimals with no trailing zeros. For example,
                    // 40416775 becomes "40.416775", 40400000 becomes "40.4" and -3703790 becomes
                    // "-3.70379". In locales that use a comma as the decimal separator the
                    // formatter yields "40,416775", and replace turns it back into a dot.
                    String parametersURL="latlng=" + URLEncoder.encode( dec.format(point.getLatitudeE6()/1000000.0).replace(',','.') ,"UTF-8") + "," + URLEncoder.encode( dec.format(point.getLongitudeE6()/1000000.0).replace(',','.') ,"UTF-8");
                   
                     // The result language is fixed to Spanish whatever the device locale, unlike
                     // searchStreetName.
                     String getURL=GOOGLE_GEOCODE_ENDPOINT + parametersURL + GOOGLE_SENSOR + "&language=es";
                     
                     HttpGet httpget = new HttpGet(getURL);
 
                	HttpResponse response = httpclient.execute(httpget);                      
  
                    HttpEntity entityGet = response.getEntity();
                    if (entityGet != null) 
                    {
                        msg.obj = entityGet.getContent();
                        msg.arg2 = 0;
                    }
                    else 
                        msg.arg2 = -2;                    
                }
                catch (IOException e)
                {
                    msg.arg2 = -1;
                    e.printStackTrace();
                }
                catch (Exception e)
                {
                    msg.arg2 = -2;
                    e.printStackTrace();
                }
               
                 
                httpHandler.sendMessage(msg);
            }
	    }).start();
	}
	
	/**
	 * Requests place-autocomplete suggestions for partly typed street text, limited to
	 * geocode-type results in one fixed country and worded in the device language.
	 */
	public void searchStreetName(final String name, final Handler httpHandler, final String country)
	{
        new Thread(new Runnable()
        {
            public void run()
            {
                Message msg = httpHandler.obtainMessage();
                msg.obj = null;
                msg.arg1 = SEARCH_STREET_NAME;
                
                
                try
                {
                    DefaultHttpClient httpclient = new DefaultHttpClient();

                    // The typed text is fully URL-encoded: spaces become '+' and accented letters
                    // become UTF-8 percent escapes, so "Gran Vía" is sent as "Gran+V%C3%ADa".
                    String parametersURL="input=" + URLEncoder.encode(name,"UTF-8"); 
                    
                    // Locale.getDefault().getLanguage() supplies a language code such as "es" or
                    // "en". It is read at request time, so a locale change applies to the next
                    // search.
                    String getURL=GOOGLE_AUTOCOMPLETE + parametersURL + "&types=geocode&language=" + Locale.getDefault().getLanguage() + GOOGLE_SENSOR + "&components=country:es" + "&key=YOUR_GOOGLE_API_KEY";
                    
                    HttpGet httpget = new HttpGet(getURL);
 
                    HttpResponse response = httpclient.execute(httpget); 
                    
                    HttpEntity entityGet = response.getEntity();
                    if (entityGet != null)
                    {
                        msg.obj = entityGet.getContent();
                        msg.arg2 = 0;
                    }
                    else 
                        msg.arg2 = -2;
                      
                }
                catch (IOException e)
                {
                    msg.arg2 = -1;
                    e.printStackTrace();
                }
                catch (Exception e)
                {
                    msg.arg2 = -2;
                    e.printStackTrace();
                }
                 
                httpHandler.sendMessage(msg);
            }
        }).start();
	}
	
	/**
	 * Asks the Google directions service for a route between two map points. The handler receives
	 * the raw JSON body and has to extract the travel time from it.
	 */
	public void getETA(final GeoPoint origin, final GeoPoint destination, final Handler httpHandler)
	{
		new Thread(new Runnable()
        {
            public void run()
            {
                Message msg = httpHandler.obtainMessage();
                msg.obj = null;
                msg.arg1 = GET_ETA;
                
                
               
                try
                {
                    DefaultHttpClient httpclient = new DefaultHttpClient();

                    DecimalFormat dec= new DecimalFormat("#.######");
                    
                    // Each point becomes "lat,lng" using the same microdegree conversion as
                    // searchStreet, here dividing by 1E6. For example, an origin of (40416775,
                    // -3703790) yields "origin=40.416775,-3.70379".
                    String parametersURL="origin=" + URLEncoder.encode( dec.format(origin.getLatitudeE6()/1E6).replace(',','.') ,"UTF-8") + "," + URLEncoder.encode( dec.format(origin.getLongitudeE6()/1E6).replace(',','.') ,"UTF-8")
                    + "&destination="+URLEncoder.encode( dec.format(destination.getLatitudeE6()/1E6).replace(',','.') ,"UTF-8") + "," + URLEncoder.encode( dec.format(destination.getLongitudeE6()/1E6).replace(',','.') ,"UTF-8");
                    
                    // The region and sensor fragments go last because both begin with '&' and need
                    // the origin and destination parameters ahead of them.
                    String getURL=GOOGLE_DIRECTIONS_ENDPOINT + parametersURL + GOOGLE_REGION + GOOGLE_SENSOR; 
                    
                    HttpGet httpget = new HttpGet(getURL);
 
                    HttpResponse response = httpclient.execute(httpget); 
                    
                    HttpEntity entityGet = response.getEntity();
                    if (entityGet != null)
                    {
                        msg.obj = entityGet.getContent();
                        msg.arg2 = 0;
                    }
                    else 
                        msg.arg2 = -2;
                      
                }
                catch (IOException e)
                {
                    msg.arg2 = -1;
                    e.printStackTrace();
                }
                catch (Exception e)
                {
                    msg.arg2 = -2;
                    e.printStackTrace();
                }
                 
                httpHandler.sendMessage(msg);
            }
        }).start();
	}

	/**
	 * Confirms a passenger's account with a token; the reply is tagged VALIDATE_PASSENGER.
	 */
	public void validatePassenger(final String idPassenger, final String token,  final Handler httpHandler)
	{
		new Thread( new Runnable()
		{

			public void run() {
				Message msg= httpHandler.obtainMessage();
				msg.obj=null;
				msg.arg1=VALIDATE_PASSENGER;				
				
				try {
					
					DefaultHttpClient httpclient = new DefaultHttpClient();

					// Prepare a request object; the token is kept out of the log
					Log.v("WW",AppConfig.getUrlEndpoint() + "ValidatePassenger&IdPassenger=" + idPassenger + "&Token=***");
					// The id and token are appended unencoded, so their characters go into the
					// query exactly as given.
					HttpGet httpget = new HttpGet(AppConfig.getUrlEndpoint() + "ValidatePassenger&IdPassenger=" + idPassenger + "&Token=" + token);

					HttpResponse response = httpclient.execute(httpget);

					HttpEntity entityGet = response.getEntity();
					if (entityGet != null) {
						msg.obj=entityGet.getContent();
						msg.arg2=0;
					}
					else
						msg.arg2=-2;					
					
				} catch (IOException e) {
					msg.arg2=-1;
					e.printStackTrace();
				} catch (Exception e) {
					msg.arg2=-2;
					e.printStackTrace();
				}	
				httpHandler.sendMessage(msg);
			}		
		}).start();		
		
		
	}

	/**
	 * Asks the server to e-mail the passenger's PIN. Only the passenger id is sent, and the reply
	 * follows the usual arg1/arg2/obj protocol with SEND_PIN_TO_MAIL in arg1.
	 */
	public void passengerSendPinToMail(final String idPassenger, final Handler httpHandler)
	{
		new Thread( new Runnable()
		{

			public void run() {
				Message msg= httpHandler.obtainMessage();
				msg.obj=null;
				msg.arg1=SEND_PIN_TO_MAIL;				
				
				try {
					
					DefaultHttpClient httpclient = new DefaultHttpClient();

					// Prepare a request object
					Log.v("WW",AppConfig.getUrlEndpoint() + "RequestPinPassenger&IdPassenger=" + idPassenger);
					HttpGet httpget = new HttpGet(AppConfig.getUrlEndpoint() + "RequestPinPassenger&IdPassenger=" + idPassenger);

					HttpResponse response = httpclient.execute(httpget);

					HttpEntity entityGet = response.getEntity();
					if (entityGet != null) {
						// As everywhere in this class, a present body means arg2 0 regardless of
						// the HTTP status.
						msg.obj=entityGet.getContent();
						msg.arg2=0;
					}
					else
						msg.arg2=-2;					
					
				} catch (IOException e) {
					msg.arg2=-1;
					e.printStackTrace();
				} catch (Exception e) {
					msg.arg2=-2;
					e.printStackTrace();
				}	
				httpHandler.sendMessage(msg);
			}		
		}).start();		
		
	}
	
}
