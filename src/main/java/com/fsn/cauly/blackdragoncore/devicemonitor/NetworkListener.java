/*
 * Receives the connection-type string that BDNetworkMonitor reports on each connectivity
 * broadcast.
 */
package com.fsn.cauly.blackdragoncore.devicemonitor;

public interface NetworkListener {
	void onNetworkChanged(String networkType);
}
