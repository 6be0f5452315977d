/*
 * A singleton logger that writes to android.util.Log under a configurable tag and stays silent by
 * default. Two separate switches control it: enabled gates i, debug, error, exception and
 * dumpViewTree, and debugMode gates the debugMode methods. setUser turns both on only when the MD5
 * of the given name matches a fixed hash. The logInfo, logDebug, log and similar overloads only
 * forward to these core methods. Each method catches its own failures and logs them under the bare
 * tag.
 */
package com.rentanix.adlib.util;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LogUtil {

	private static LogUtil instance = null;

	private String tag = "ADLIB_SDK";

	/**
	 * False by default, so every method gated by it stays silent until setUser matches.
	 */
	private boolean enabled = false;

	/**
	 * Independent of enabled: setDebug can turn it on without enabling the other methods.
	 */
	private boolean debugMode = false;

	// 로그에 클래스명 포함여부
	private boolean displayClassName = false;

	public static LogUtil getInstance() {
		if (instance == null) {
			instance = new LogUtil();
			return instance;
		} else {
			return instance;
		}
	}

	public void setTagName(String tag) {
		this.tag = tag;
	}

	public void setDisplayClassName(boolean displayClassName) {
		this.displayClassName = displayClassName;
	}

	/**
	 * 디버그 모드 설정
	 */
	public void setDebug(boolean debug) {
		this.debugMode = debug;
	}

	/**
	 * A matching name sets both flags; any other name clears enabled but leaves debugMode as it
	 * was, and a null name throws inside md5, which also clears enabled.
	 */
	public void setUser(String name) {

		try {

			String currentId = md5(name);

			if (currentId.equals("39CBF70D78B17A3619E7028066B294C8")) {
				enabled = true;
				debugMode = true;
			} else {
				enabled = false;
			}

		} catch (Exception ignored) {
			enabled = false;
		}

	}

	/**
	 * 인포 로그 출력
	 */
	public final void i(Class<?> ownerclass, String message) {

		if (!enabled)
			return;

		try {
			// With displayClassName set and a class given, the tag includes the class name, for
			// example ADLIB_SDK<com.x.Foo>; otherwise the suffix _4.505 is added to the tag.
			if (displayClassName && ownerclass != null)
				Log.i(tag + "<" + ownerclass.getName() + ">", message);
			else
				Log.i(tag + "_4.505", message);
		} catch (Exception e) {
			Log.e(tag, "error : " + e.getMessage());
		}

	}

	/**
	 * 디버그 로그 출력
	 */
	public final void debug(Class<?> ownerclass, String message) {

		if (!enabled)
			return;

		try {
			if (displayClassName && ownerclass != null)
				Log.d(tag + "<" + ownerclass.getName() + ">", message);
			else
				Log.d(tag + "_4.505", message);
		} catch (Exception e) {
			Log.e(tag, "error : " + e.getMessage());
		}

	}

	/**
	 * 에러 로그 출력
	 */
	public final void error(Class<?> ownerclass, String message) {

		if (!enabled)
			return;

		try {
			if (displayClassName && ownerclass != null)
				Log.e(tag + "<" + ownerclass.getName() + ">", message);
			else
				Log.e(tag + "_4.505", message);
		} catch (Exception e) {
			Log.e(tag, "error : " + e.getMessage());
		}

	}

	/**
	 * 예외처리 로그 출력
	 */
	public final void exception(Class<?> ownerclass, Exception e) {

		if (!enabled)
			return;

		try {
			// The class-name branch logs only toString and the message, while the other branch
			// adds the full stack trace.
			if (displayClassName && ownerclass != null)
				Log.e(tag + "<" + ownerclass.getName() + ">", "e:" + e.toString() + ", msg:" + e.getMessage());
			else
				Log.e(tag + "_4.505", "e:" + e.toString() + "\n" + stackTraceToString(e.getStackTrace()));
		} catch (Exception ee) {
			Log.e(tag, "error : " + ee.getMessage());
		}

	}

	public final void logInfo(Class<?> ownerclass, String message) { i(ownerclass, message); }

	public final void logInfo(Class<?> ownerclass, Exception e) { exception(ownerclass, e); }

	public final void logInfo(ViewGroup vg, String baseMsg) { dumpViewTree(vg, baseMsg); }

	public final void info(Class<?> ownerclass, String message) { i(ownerclass, message); }

	public final void logDebug(Class<?> ownerclass, String message) { debug(ownerclass, message); }

	public final void logDebug(Class<?> ownerclass, Exception e) { exception(ownerclass, e); }

	public final void log(Class<?> ownerclass, String message) { debug(ownerclass, message); }

	public final void log(Class<?> ownerclass, Exception e) { exception(ownerclass, e); }

	public final void error(Class<?> ownerclass, Exception e) { exception(ownerclass, e); }

	public final void logError(Class<?> ownerclass, Exception e) { exception(ownerclass, e); }

	public final void logWarning(Class<?> ownerclass, Exception e) { exception(ownerclass, e); }

	public final void logException(Class<?> ownerclass, Exception e) { exception(ownerclass, e); }

	/**
	 * Exception Stack 정보를 텍스트 형태로 변환
	 */
	private static String stackTraceToString(StackTraceElement[] elements) {

		if (elements != null) {
			StringBuilder sb = new StringBuilder();
			for (StackTraceElement element : elements) {
				sb.append(element.toString()).append("\n");
			}
			return sb.toString();
		} else {
			return "";
		}

	}

	/**
	 * 디버그 로그 출력
	 */
	public final void debugModeLog(Class<?> ownerclass, String message) {

		// Gated by debugMode rather than enabled, so this logs even when enabled is false.
		if (!debugMode)
			return;

		try {
			if (displayClassName && ownerclass != null)
				Log.d(tag + "<" + ownerclass.getName() + ">", message);
			else
				Log.d(tag + "_4.505", message);
		} catch (Exception e) {
			Log.e(tag, "error : " + e.getMessage());
		}

	}

	/**
	 * 에러 로그 출력
	 */
	public final void debugModeError(Class<?> ownerclass, String message) {

		if (!debugMode)
			return;

		try {
			if (displayClassName && ownerclass != null)
				Log.e(tag + "<" + ownerclass.getName() + ">", message);
			else
				Log.e(tag + "_4.505", message);
		} catch (Exception e) {
			Log.e(tag, "error : " + e.getMessage());
		}

	}

	/**
	 * 예외처리 로그 출력
	 */
	public final void debugModeException(Class<?> ownerclass, Exception e) {

		if (!debugMode)
			return;

		try {
			if (displayClassName && ownerclass != null)
				Log.e(tag + "<" + ownerclass.getName() + ">", "e:" + e.toString() + ", msg:" + e.getMessage());
			else
				Log.e(tag + "_4.505", "e:" + e.toString() + "\n" + stackTraceToString(e.getStackTrace()));
		} catch (Exception ee) {
			Log.e(tag, "error : " + ee.getMessage());
		}

	}

	/**
	 * 뷰트리 출력
	 */
	public final void dumpViewTree(ViewGroup vg, String baseMsg) {

		if (!enabled)
			return;

		try {

			// Walks the tree depth first at verbose level; each line repeats its parent's message
			// as a prefix and shows the child index against the last index, for example [0/2] for
			// the first of three children.
			for (int i=0; i<vg.getChildCount(); i++) {

				View v = vg.getChildAt(i);
				String msg = baseMsg + " | [" + i + "/" + (vg.getChildCount() - 1) + "] " + v.getClass().getSimpleName() + " " + v.getId();
				Log.v(tag, msg);
				if (v instanceof ViewGroup) {
					dumpViewTree((ViewGroup)v, msg);
				}

			}

		} catch (Exception e) {
			Log.e(tag, "error : " + e.getMessage());
		}

	}

	private static String md5(final String s) {

		final String MD5 = "MD5";
		String hash = "";

		try {

			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
			digest.update(s.getBytes(), 0, s.length());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking gives 0 to 255, and padding values up to 0x0f yields two hex digits per
				// byte, so 0x0a becomes 0a and the digest becomes 32 characters, uppercased
				// afterwards.
				int value = messageDigest[i] & 0xff;
				if(value <= 0x0f) {
					hexString.append("0");
				}
				hexString.append(Integer.toHexString(value));
			}

			hash = hexString.toString();
			hash = hash.toUpperCase();

		} catch(NoSuchAlgorithmException e) {
		}

		// Returns the empty string if MD5 is not available.
		return hash;
	}

}
