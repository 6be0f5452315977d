/*
 * Routes all SDK logging through one filter. Each public method picks an android.util.Log
 * priority, and print drops the message unless it reaches the static level. setLevel, or either of
 * its two aliases, therefore changes output for the whole process.
 */
package com.skplanet.tad.common;

import android.util.Log;

/**
 * SDK 로그 출력. android.util.Log 위에 한 개의 출력 레벨(Log 우선순위 값)을 둔다.
 */
public class AdLog {

	private static final String TAG = "TAD";

	/** Messages below this android.util.Log priority are dropped. */
	private static int level = Log.INFO;

	public static void setLevel(int logLevel) {
		level = logLevel;
	}

	public static void setLogLevel(int logLevel) {
		setLevel(logLevel);
	}

	public static void setDebugLevel(int logLevel) {
		setLevel(logLevel);
	}

	private static void print(int priority, String tag, String msg, Throwable t) {
		// At the default INFO level, debug, verbose and http calls are dropped, while info, warn,
		// error and exception calls are printed.
		if (priority >= level) {
			// String.valueOf turns a null message into "null". When a throwable is given, its
			// stack trace follows on the next line.
			Log.println(priority, tag, t == null ? String.valueOf(msg) : msg + "\n" + Log.getStackTraceString(t));
		}
	}

	public static void verbose(String msg) {
		print(Log.VERBOSE, TAG, msg, null);
	}

	public static void debug(String msg) {
		print(Log.DEBUG, TAG, msg, null);
	}

	public static void debug(String msg, Object value) {
		if (value instanceof Throwable) {
			print(Log.DEBUG, TAG, msg, (Throwable) value);
		} else {
			print(Log.DEBUG, TAG, msg + value, null);
		}
	}

	public static void info(String msg) {
		print(Log.INFO, TAG, msg, null);
	}

	public static void warn(String msg) {
		print(Log.WARN, TAG, msg, null);
	}

	public static void error(String msg) {
		print(Log.ERROR, TAG, msg, null);
	}

	public static void error(String msg, Throwable t) {
		print(Log.ERROR, TAG, msg, t);
	}

	public static void exception(String msg, Throwable t) {
		// This is logged at WARN rather than ERROR, so it still prints when the level is raised to
		// WARN but not when it is raised to ERROR.
		print(Log.WARN, TAG, msg, t);
	}

	public static void logError(String msg, Throwable t) {
		error(msg, t);
	}

	public static void log(String msg) {
		debug(msg);
	}

	public static void logTagged(String tag, String msg) {
		// The given tag only prefixes the message text; the Log tag stays TAG.
		print(Log.DEBUG, TAG, tag + " " + msg, null);
	}

	public static void http(String url, String body) {
		print(Log.VERBOSE, TAG, "[HTTP] " + url + " : " + body, null);
	}
}
