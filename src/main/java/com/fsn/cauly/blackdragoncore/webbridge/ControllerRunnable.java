/*
 * Runnable that, when run, has the given controller's view run its pending task.
 */
package com.fsn.cauly.blackdragoncore.webbridge;

class ControllerRunnable implements Runnable {

	final MraidBridgeController controller;

	ControllerRunnable(MraidBridgeController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		controller.view.runPendingTask();
	}
}
