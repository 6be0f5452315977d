/*
 * Turns connectivity broadcasts into a connection-type string for a NetworkListener.
 * ReceiverMonitor registers the receiver while started and not paused, and each broadcast arrives
 * in onBroadcast. onBroadcast reads the current type afresh and does not use the broadcast's
 * contents.
 */
package com.fsn.cauly.blackdragoncore.devicemonitor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Reports the connection type ('offline', 'wifi', 'cell' or 'unknown') while started. */
public class BDNetworkMonitor extends ReceiverMonitor {
	private final NetworkListener listener;

	@SuppressWarnings("deprecation")
	public BDNetworkMonitor(Context context, NetworkListener listener) {
		super(context, ConnectivityManager.CONNECTIVITY_ACTION);
		this.listener = listener;
	}

	@SuppressWarnings("deprecation")
	public String getNetworkType() {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// A missing active network and one that is not connected both count as offline, so the
		// listener always gets a string and never nothing.
		if (info == null || !info.isConnected())
			return "offline";
		switch (info.getType()) {
		case ConnectivityManager.TYPE_WIFI:
			return "wifi";
		case ConnectivityManager.TYPE_MOBILE:
			return "cell";
		// Every other transport type maps to "unknown".
		default:
			return "unknown";
		}
	}

	@Override
	void onBroadcast() {
		// This runs on every broadcast and keeps no last value, so the listener may hear the same
		// type twice in a row.
		listener.onNetworkChanged(getNetworkType());
	}
}
