/*
 * Turns configuration-change broadcasts into display rotation in degrees for an
 * OrientationListener. It reports only when the degrees differ from the last value it reported.
 */
package com.fsn.cauly.blackdragoncore.devicemonitor;

import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

/** Reports the display's rotation in degrees (0, 90, 180, 270) when it changes while started. */
public class BDOrientationMonitor extends ReceiverMonitor {
	private final OrientationListener listener;
	/**
	 * -1 is never a rotation, so the first broadcast always reports. The value survives stop() and
	 * pause(), so a restart at the same rotation reports nothing.
	 */
	private int lastOrientation = -1;

	public BDOrientationMonitor(Context context, OrientationListener listener) {
		super(context, Intent.ACTION_CONFIGURATION_CHANGED);
		this.listener = listener;
	}

	public int getOrientation() {
		WindowManager manager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		// getRotation gives 0 to 3, so multiplying by 90 yields 0, 90, 180 or 270. For example, a
		// rotation of 3 gives 270.
		return manager.getDefaultDisplay().getRotation() * 90;
	}

	@Override
	void onBroadcast() {
		int orientation = getOrientation();
		// Configuration changes also happen for reasons other than rotation, so unchanged degrees
		// are filtered out here.
		if (orientation != lastOrientation) {
			lastOrientation = orientation;
			listener.onOrientationChanged(orientation);
		}
	}
}
