/*
 * Stand-in for the Unity engine's player class, which a Unity game hands the library at run time:
 * only UnitySendMessage, which records each message for the tests to read.
 */
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
	/** Each message as "gameObject|method|message", oldest first. */
	public static final List<String> sent = new CopyOnWriteArrayList<String>();

	/**
	 * This stub only records the message, while Unity's UnitySendMessage calls the named method on
	 * the named GameObject.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		sent.add(gameObject + "|" + method + "|" + message);
	}
}
