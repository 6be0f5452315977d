/*
 * Holds process-wide settings for the SDK: server endpoints, ad shape and package flag codes,
 * default timers, and the device and ad-ID values that are shared through synchronized static
 * accessors. The path helpers build every on-disk location under one base folder in the app's
 * files directory, so the popup config, server config, module files and default ad images all
 * share the admixer root. The device helpers read Build and ConnectivityManager to report the
 * model, OS version, network kind and emulator status. generateRandomCODE produces alphanumeric
 * codes.
 */
package com.admixer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.Date;
import java.util.Random;

class Common {
	public static final boolean   IS_SUPPORT_MULTI_USER				= true	;
	public static final boolean   IS_TEST_SERVER						= false	;
	public static final boolean   DYNAMIC_LOAD_POLICY				= true	;

	/**
	 * These fields are not final, so the endpoints can be reassigned at run time. The two local
	 * config paths below take their file names from the last path segment of SERVER_CONFIG_URL and
	 * POPUP_CONFIG_URL.
	 */
	public static 		 String   SERVER_CONFIG_URL		= "http://dispatch.ads.example:10606/AxDispatch"	;
	public static 		 String   SERVER_LOG_URL		= "http://adn.ads.example/log"					;	

	public static 		 String   POPUP_CONFIG_URL		= "http://custom.ads.example:10616/AxCustomPopup"	;
	public static 		 String   AP_AD_GA_URL			= "http://adn.ads.example/ga"						;
	/**
	 * The house-ad URLs start as null, and code that reads them must handle null until they are
	 * assigned.
	 */
	public static 		 String   HOUSE_AD_IMPRESS_URL		=     null							;	
	public static 		 String   HOUSE_AD_IMPRESS_RTB_URL	=     null							;
	public static 		 String   HOUSE_AD_CLICK_URL		=     null						;	
	public static 		 String   HOUSE_AD_AP_REQUEST_URL	=     null					;
	public static 		 String   HOUSE_AD_AP_NCPI_REQUEST_URL	=     null					;

	public static final String   GA_CODE							= "YOUR_GA_CODE"						;

	// --------------------------------------------------------------------
	public static final String   AD_SHAPE_ID_BANNER					= "1"									;	
	public static final String   AD_SHAPE_ID_INTERSTITIAL			= "2"									;	
	public static final String   AD_SHAPE_ID_HALF					= "3"									;

	public static final String   ADD_PACKAGE_FLAG					= "1"									;	
	public static final String   NEW_PACKAGE_FLAG					= "0"									;
	public static final String   DEL_PACKAGE_FLAG					= "2"									;
	public static		 String[] blockList							= 
			 { 	
				  "com.sec.webbrowserminiapp"
			 }															;
	public static		 String[] exceptPackageList					= { 
																		  "com.admixer.core "
																		  , "com.admixer"
	}															;
	
	public static final    String  SDK_VERSION										= "1.4.2"			;
	
	/**
	 * Each value is a product of 1000, so they read as milliseconds. 300*1000 gives 300000, which
	 * is five minutes, and the interstitial and half timeouts are 20000, which is twenty seconds.
	 */
	public static 			int    DEFAULT_RELOAD_CONFIG_TIME	= 300*1000				;
	public static 			int    DEFAULT_POPUP_CONFIG_TIME		= 1*60*1000				;
	public static 			int	   DEFAULT_INTERSTITIAL_TIMEOUT	= 20*1000				;
	public static 			int	   DEFAULT_HALF_TIMEOUT			= 20*1000				;

	public static 		 String PLATFORM									= "android"				;
	public static 		 String SDK								        = "android"				;

	/**
	 * This is shared ad-identity state. The accessors below are synchronized on the class, so a
	 * value written on one thread is visible to readers on another.
	 */
	static 				   String udid										= null					;
	static 				   boolean adIdLimited								= false					;
	static 				   String  androidAdId								= null					;

	////////////////////////////////////////////////////////////////////////
	public static synchronized void setAdIdLimited(boolean value) {
		adIdLimited = value;
	}
	public static synchronized boolean getAdIdLimited() {
		return adIdLimited;
	}
	public static synchronized void setAndroidAdId(String adId) {
		androidAdId = adId;
	}
	/**
	 * Returns whatever setAndroidAdId last stored, or null if it has not been called yet.
	 */
	public static synchronized String getAndroidAdId(Context context) {
		return androidAdId;
	}
	//////////////////////////////////////////////////////////////////////////
    public static 		String getDeviceModel() {
    	 String 	strDeviceModel = Build.MODEL	;
    	 // Spaces become underscores, so a model reported as "A B 1" is returned as "A_B_1".
    	 strDeviceModel = strDeviceModel.replace(" ", "_");
    	 return strDeviceModel;
    }	
    
    ///////////////////////////////////////////////////////////////////////////
    public static String getLocalPopupConfigPath(Context mainAppContext) {
        // The text after the last '/' of the URL becomes the file name, so the popup config is
        // kept at <files>/admixer/AxCustomPopup.
        return getBasePath(mainAppContext) + "/" + POPUP_CONFIG_URL.substring(POPUP_CONFIG_URL.lastIndexOf('/')+1);
    }
    public static String getLocalServerConfigPath(Context mainAppContext) {
    	return getBasePath(mainAppContext) + "/" + SERVER_CONFIG_URL.substring(SERVER_CONFIG_URL.lastIndexOf('/')+1);
    }
    public static String getModuleFilename(Context mainAppContext, String moduleName) {
    	return getBasePath(mainAppContext) + "/AdModules/" + moduleName + ".dat";
    }
    
    /**
     * This is the root of all SDK files: the app's private files directory plus /admixer. Every
     * path helper here builds on it.
     */
    public static String getBasePath(Context mainAppContext) {

    	return mainAppContext.getFilesDir().getAbsolutePath() + "/admixer";
    }
    public static String getDefAdFilename(Context mainAppContext, String imageUrl) {
    	// Only the part after the last '/' is kept. A URL with no slash gives lastIndexOf -1, so
    	// the whole string is used. For .../img/a.png the result is <base>/AdImage/a.png.
    	final String defAdImageFileName	= imageUrl.substring(imageUrl.lastIndexOf('/')+1); 

    	return getBasePath(mainAppContext) + "/AdImage/" + defAdImageFileName;
    }
    
    public static String getDefAdBasePath(Context mainAppContext) {
    	return getBasePath(mainAppContext)     + "/AdImage";
    }
    public static String getNetworkType(Context context) {
    	// The result stays "permission" only if the lookup throws, because the exception is
    	// swallowed. Otherwise it is "WIFI", "3G" for any mobile connection, or "-" when there is
    	// no active network, when the network is another type, or when it is not connecting.
    	String str = "permission";
	    try {
			final ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo info = manager.getActiveNetworkInfo();
			
			if (info != null) {
				if (info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnectedOrConnecting()) 
				{
					str = "WIFI";
				}
				else if (info.getType() == ConnectivityManager.TYPE_MOBILE && info.isConnectedOrConnecting()) 
				{ 
					str = "3G";
				} 
				else {
					str = "-";
				}
			}
			else {
				str = "-";
			}
	    }
	    catch (Exception e) {
	    	
	    }
	    return str;
    }
    public static String getOSVersion() { 
    	return Build.VERSION.RELEASE; 
    }
    
    public static boolean isEmulator() { 
    	// A device counts as an emulator only when Build.BRAND is exactly "generic".
    	return Build.BRAND.equals("generic"); 
    }

    static String generateRandomCODE(int length)
    {
		StringBuffer _tempCode = new StringBuffer();
		// The generator is seeded from the current time in milliseconds, so calls made within the
		// same millisecond return the same code.
		long seed = (new Date()).getTime();
		Random random = new Random( seed );
		int rand;
		
		// A length of zero or less skips the loop and returns an empty string.
		for(int i=0; i<length; i++)
		{
			// Each of the 62 values maps to one character. Values 0-9 become '0'-'9' by adding 48,
			// 10-35 become 'A'-'Z' via (rand-10)+65, and 36-61 become 'a'-'z' via (rand-36)+97.
			// For example, 12 gives 'C' and 40 gives 'e'.
			rand = random.nextInt(62);
			if(rand < 10)
			{
				_tempCode.append((char)(rand+48));
			}
			else if(10<=rand && rand<36)
			{
				_tempCode.append((char)((rand-10)+65));
			}
			else
			{
				_tempCode.append((char)((rand-36)+97));
			}
		}
		
		return _tempCode.toString();
    }

}
