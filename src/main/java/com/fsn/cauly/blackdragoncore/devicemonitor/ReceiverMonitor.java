package com.fsn.cauly.blackdragoncore.devicemonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * A monitor fed by a system broadcast. start() registers and remembers, stop() unregisters and forgets, pause()
 * unregisters and keeps the memory, resume() registers again only what was started.
 */
abstract class ReceiverMonitor extends BroadcastReceiver {
	final Context context;
	private final String action;
	private boolean started = false;
	private boolean paused = false;
	private boolean registered = false;

	ReceiverMonitor(Context context, String action) {
		this.context = context;
		this.action = action;
	}

	public void start() {
		started = true;
		update();
	}

	public void stop() {
		started = false;
		update();
	}

	public void pause() {
		paused = true;
		update();
	}

	public void resume() {
		paused = false;
		update();
	}

	private void update() {
		boolean wanted = started && !paused;
		if (wanted && !registered)
			context.registerReceiver(this, new IntentFilter(action));
		else if (!wanted && registered)
			context.unregisterReceiver(this);
		registered = wanted;
	}
}
