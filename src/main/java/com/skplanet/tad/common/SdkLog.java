/*
 * Forwards policy-processing log calls to AdLog at matching priorities, so AdLog's level filters
 * them too. notice is logged as info.
 */
package com.skplanet.tad.common;

/**
 * 정책 처리 로그. AdLog로 전달한다.
 */
public class SdkLog {

	public static void verbose(String msg) {
		AdLog.verbose(msg);
	}

	public static void debug(String msg) {
		AdLog.debug(msg);
	}

	public static void info(String msg) {
		AdLog.info(msg);
	}

	public static void notice(String msg) {
		AdLog.info(msg);
	}

	public static void warn(String msg) {
		AdLog.warn(msg);
	}

	public static void error(String msg, Throwable t) {
		AdLog.error(msg, t);
	}
}
