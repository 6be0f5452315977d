/*
 * Registers one BroadcastReceiver for a single action while the monitor is both started and not
 * paused, and forwards each broadcast to the subclass's onBroadcast. update() reconciles the
 * started, paused and registered flags.
 */
package com.fsn.cauly.blackdragoncore.devicemonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/** A monitor fed by a system broadcast: start() registers and remembers, stop() unregisters and forgets. */
abstract class ReceiverMonitor extends PausableMonitor {
	final Context context;
	private final String action;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onBroadcast();
		}
	};
	private boolean started = false;
	/**
	 * Tracks the real registration, so update never registers twice. It also never unregisters a
	 * receiver that is not registered, which Context.unregisterReceiver rejects with an exception.
	 */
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

	@Override
	void update() {
		// For example, a monitor that is started and paused gives false, so a registered receiver
		// is removed; resume then registers it again.
		boolean wanted = started && !paused;
		if (wanted && !registered)
			context.registerReceiver(receiver, new IntentFilter(action));
		else if (!wanted && registered)
			context.unregisterReceiver(receiver);
		registered = wanted;
	}

	abstract void onBroadcast();
}
