/*
 * Polls a condition, idling Robolectric's main looper before every check and sleeping 10 ms
 * between checks, until the condition holds or the wall-clock deadline passes.
 */
package com.adhost.test;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper while background work (threads, the stand-in servers) catches up, for a bounded time. */
public final class Wait {
	private Wait() {
	}

	public static void until(BooleanSupplier condition) {
		until(condition, 10000);
	}

	public static void until(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			// The condition is checked before the deadline, so one that turns true on the last
			// pass still succeeds.
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met in " + timeoutMs + " ms");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
