/*
 * Static helper that reads the path from Context.getPackageCodePath. It keeps no state.
 */
package com.fsn.cauly.Y;

import android.content.Context;

public class PackageUtils {
	/** Path of the installed package file (the APK), whose zip entries hold the assets. */
	public static String getApkPath(Context context) {
		return context.getPackageCodePath();
	}
}
