/*
 * Callbacks MotionMonitor makes from sensor events: a shake, heading in degrees, and the tilt
 * vector.
 */
package com.fsn.cauly.blackdragoncore.devicemonitor;

public interface MotionListener {
	void onShake();

	void onHeadingChanged(int heading);

	void onTiltChanged(float[] tilt);
}
