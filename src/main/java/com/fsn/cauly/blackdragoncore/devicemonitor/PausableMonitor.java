/*
 * Base for monitors that keep their started state apart from a paused flag, so a pause and resume
 * restore exactly what was started.
 */
package com.fsn.cauly.blackdragoncore.devicemonitor;

/** A monitor that a hidden view pauses: pause() drops its registrations and keeps what was started, resume() makes them again. */
abstract class PausableMonitor {
	boolean paused = false;

	public void pause() {
		paused = true;
		update();
	}

	public void resume() {
		paused = false;
		update();
	}

	/** Registers what is started and not paused, and unregisters the rest. */
	abstract void update();
}
