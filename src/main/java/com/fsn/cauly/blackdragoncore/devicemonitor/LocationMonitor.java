/*
 * Answers whether the app holds a location permission and whether a GPS or network provider is
 * switched on. It registers nothing, so it holds no state beyond the context.
 */
package com.fsn.cauly.blackdragoncore.devicemonitor;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Process;

/** Tells whether location may be used; nothing starts it, so stop, pause and resume have nothing to do. */
public class LocationMonitor {
	private final Context context;

	public LocationMonitor(Context context) {
		this.context = context;
	}

	public boolean hasPermission() {
		// Either the fine or the coarse permission is enough.
		return granted(Manifest.permission.ACCESS_FINE_LOCATION)
				|| granted(Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	public boolean isEnabled() {
		// Because of this check, isEnabled is false whenever hasPermission is false, and the
		// providers are not queried.
		if (!hasPermission())
			return false;
		LocationManager manager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	private boolean granted(String permission) {
		// Passing this process's own pid and uid checks what the app itself holds, not what a
		// caller holds.
		return context.checkPermission(permission, Process.myPid(),
				Process.myUid()) == PackageManager.PERMISSION_GRANTED;
	}

	public void stop() {
	}

	public void pause() {
	}

	public void resume() {
	}
}
