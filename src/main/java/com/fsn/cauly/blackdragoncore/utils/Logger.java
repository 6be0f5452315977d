/*
 * Writes messages to the system log under one fixed tag, at the level's priority.
 */
package com.fsn.cauly.blackdragoncore.utils;

import android.util.Log;

public class Logger {
	static final String TAG = "blackdragoncore";

	public static void log(LogLevel level, String msg) {
		Log.println(level.priority, TAG, msg);
	}
}
