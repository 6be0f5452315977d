/*
 * Schedules a one-shot callback on the handler it inherits. execute posts a message tagged with
 * this command's message id, after delayTime ms when that is positive and at once otherwise. The
 * matching message calls Fire, and cancel removes the message while it is still pending.
 */
package com.admixer;

import android.os.Message;

class DelayedCommand extends BaseCommand {

	int delayTime;
	public DelayedCommand(int delay) {
		delayTime = delay;
	}

	int delayMessageId;
	
	@Override
	public void execute() {
		// ----------------------------
		delayMessageId = this.getMessageId();

		if( delayTime > 0)
			handler.sendMessageDelayed(handler.obtainMessage(delayMessageId, this) , delayTime);
		else 
			handler.sendMessage(handler.obtainMessage(delayMessageId, this) );
		
	}
	
	@Override
	public void handleMessage(Message msg) {
		if(msg.what == delayMessageId) {
			Fire();
		}
		else {
			super.handleMessage(msg);
		}
	}
	
	@Override
	public void cancel() {
		this.handler.removeMessages(delayMessageId);
	}
	
	
}
