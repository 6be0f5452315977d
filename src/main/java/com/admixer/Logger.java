/*
 * Static logging gate that writes to the Android log under one tag, filtering each message by the
 * configured level.
 */
package com.admixer;

import android.util.Log;

public class Logger {
	public enum LogLevel {
		None, Error, Warn, Info, Debug, Verbose
	};

	static final String TAG = "AdMixer";
	static LogLevel logLevel = LogLevel.Warn;

	public static LogLevel getLogLevel() {
		return logLevel;
	}

	public static void setLogLevel(LogLevel logLevel) {
		Logger.logLevel = logLevel;
	}

	public static void writeLog(LogLevel level, String msg) {
		// A message passes when its level is at or below the configured one; with the default
		// Warn, Error and Warn are written and Info is dropped.
		if (logLevel.ordinal() >= level.ordinal()) {
			switch (level) {
			case Error:
				Log.e(TAG, msg);
				break;
			case Warn:
				Log.w(TAG, msg);
				break;
			case Info:
				Log.i(TAG, msg);
				break;
			case Debug:
				Log.d(TAG, msg);
				break;
			case Verbose:
				Log.v(TAG, msg);
				break;
			default:
				Log.d(TAG, msg);
				break;
			}
		}
	}
}
