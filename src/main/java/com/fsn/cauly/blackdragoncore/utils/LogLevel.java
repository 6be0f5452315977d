/*
 * Maps a level to the android.util.Log priority that Logger passes on; only Verbose is defined.
 */
package com.fsn.cauly.blackdragoncore.utils;

import android.util.Log;

public enum LogLevel {
	Verbose(Log.VERBOSE);

	final int priority;

	LogLevel(int priority) {
		this.priority = priority;
	}
}
