/*
 * Holds the fixed strings and one number used for LinkedIn, Twitter and Facebook sign-in: consumer
 * credentials, OAuth endpoints and callback addresses, and the names of the shared-preference
 * files and keys where each session is kept.
 */
package com.evvatia.passenger;

public class SocialMediaConstants {
	
	// These are constants that you need from the API Key for the app that you are working with
	public static final String LINKEDIN_CONS_KEY = "YOUR_LINKEDIN_CONSUMER_KEY";
	public static final String LINKEDIN_CONS_SEC = "YOUR_LINKEDIN_CONSUMER_SECRET";

	
	// These are constants that for shared preferences
	public static final String LINKEDIN_PREFS_KEY = "com.evvatia.passenger.linkedin-session";
	/**
	 * Key names under which the LinkedIn token and token secret are stored inside the
	 * LINKEDIN_PREFS_KEY preferences.
	 */
	public static final String LINKEDIN_OAUTH_TOKEN = "LINKEDIN_OAUTH_TOKEN";
	public static final String LINKEDIN_OAUTH_TOKEN_SECRET = "LINKEDIN_OAUTH_TOKEN_SECRET";
	
	/**
	 * Name of the standard OAuth query parameter that carries the verifier on the callback.
	 */
	public static final String LINKEDIN_VERIFIER = "oauth_verifier";
	
	/**
	 * Equals LINKEDIN_OAUTH_CALLBACK_SCHEME, then "://", then LINKEDIN_OAUTH_CALLBACK_HOST, so
	 * changing the scheme or host means changing this URL as well.
	 */
	public static final String LINKEDIN_OAUTH_CALLBACK_URL = "join-up-passenger-x-oauthflow-linkedin://callback";
    public static final String LINKEDIN_OAUTH_CALLBACK_SCHEME = "join-up-passenger-x-oauthflow-linkedin";
    public static final String LINKEDIN_OAUTH_CALLBACK_HOST = "callback";
    
    
    /**
     * TWITTER CONFIGURATION
     */
    
    public static final String TWITTER_REQUEST_URL = "https://api.twitter.com/oauth/request_token";
	/**
	 * With the request-token URL above, these are Twitter's three OAuth 1.0a endpoints, used in
	 * the order request token, authorize, then access token.
	 */
	public static final String TWITTER_ACCESS_URL = "https://api.twitter.com/oauth/access_token";
    public static final String TWITTER_AUTHORIZE_URL = "https://api.twitter.com/oauth/authorize";

	public static final String TWITTER_CONS_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static final String TWITTER_CONS_SEC = "YOUR_TWITTER_CONSUMER_SECRET";
	public static final String TWITTER_OAUTH_TOKEN = "TWITTER_OAUTH_TOKEN";
	public static final String TWITTER_OAUTH_TOKEN_SECRET = "TWITTER_OAUTH_TOKEN_SECRET";
	public static final String TWITTER_CALLBACK = "sharesocial://twitter";
	/**
	 * Built from TWITTER_OAUTH_CALLBACK_SCHEME and TWITTER_OAUTH_CALLBACK_HOST in the same way as
	 * the LinkedIn callback; TWITTER_CALLBACK uses a different scheme.
	 */
	public static final String TWITTER_OAUTH_CALLBACK_URL = "join-up-passenger-x-oauthflow-twitter://callback";
    public static final String TWITTER_OAUTH_CALLBACK_SCHEME = "join-up-passenger-x-oauthflow-twitter";
    public static final String TWITTER_OAUTH_CALLBACK_HOST = "callback";
	
	// These are constants that for shared preferences
	public static final String TWITTER_PREFS_KEY = "com.evvatia.passenger.twitter-session";
	
	/**
     * FACEBOOK CONFIGURATION
     */
    
    public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
    
    public static final String FACEBOOK_PREFS_KEY = "com.evvatia.passenger.facebook-session";
    /**
     * Key names for the Facebook access token and its expiry inside the FACEBOOK_PREFS_KEY
     * preferences.
     */
    public static final String FACEBOOK_TOKEN = "access_token";
    public static final String FACEBOOK_EXPIRES = "expires_in";
    
    public static final int FACEBOOK_REQUEST_CODE = 32665;
}
