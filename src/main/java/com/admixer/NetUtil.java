/*
 * Checks device connectivity through the system ConnectivityManager, either for one given network
 * type (mobile, via is3GConnected) or for whichever network is currently active.
 */
package com.admixer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class NetUtil {
	public static boolean isNetworkConnected(Context context, int networktype){
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo =manager.getNetworkInfo(networktype);
		// A null NetworkInfo yields false; a network that is still connecting already counts as
		// connected here.
		return netInfo == null ? false : netInfo.isConnectedOrConnecting();
	}
	
	public static boolean is3GConnected(Context context){
		return isNetworkConnected(context, ConnectivityManager.TYPE_MOBILE);
	}
	
	public static boolean isInternetConnected(Context context) {
		ConnectivityManager con = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (con == null) {
			Logger.writeLog(Logger.LogLevel.Error, "ConnectivityManager Not Provieded");
			return false;
		}
		NetworkInfo info = null;
		// If reading the active network throws, the error is logged and info stays null, so the
		// method reports no connection.
		try {
			info = con.getActiveNetworkInfo();
		} catch (Exception e) {
			Logger.writeLog(Logger.LogLevel.Error, "Need android.permission.ACCESS_NETWORK_STATE Permission");
		}

		// Unlike isNetworkConnected, a network that is only connecting returns false here.
		return info == null ? false : info.isConnected();
	}
}
