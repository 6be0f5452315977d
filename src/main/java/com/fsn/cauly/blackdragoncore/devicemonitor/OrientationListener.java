/*
 * Receives the display rotation in degrees from BDOrientationMonitor when it changes.
 */
package com.fsn.cauly.blackdragoncore.devicemonitor;

public interface OrientationListener {
	void onOrientationChanged(int orientation);
}
