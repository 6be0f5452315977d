/*
 * Stand-in for the com.fsn.cauly SDK: one ad request, answered on the main thread as the network
 * stand-in (com.admixer.stub.AdNetworks) says for the app code. Cancelled requests stay silent.
 */
package com.fsn.cauly;

import android.os.Handler;
import android.os.Looper;

import com.admixer.stub.AdNetworks;

abstract class CaulyRequest implements Runnable {
	static final int ERROR_UNKNOWN_APP_CODE = 400;

	private final String appCode;
	private boolean cancelled;

	CaulyRequest(CaulyAdInfo info) {
		appCode = info == null ? null : info.appCode;
		new Handler(Looper.getMainLooper()).post(this);
	}

	void cancel() {
		cancelled = true;
	}

	@Override
	public void run() {
		String answer = AdNetworks.answer("cauly", appCode);
		if (cancelled || AdNetworks.NO_ANSWER.equals(answer))
			return;
		if (answer == null)
			failed(ERROR_UNKNOWN_APP_CODE, "unknown app code " + appCode);
		else
			received(AdNetworks.FILL.equals(answer));
	}

	abstract void received(boolean chargeable);

	abstract void failed(int errorCode, String errorMsg);
}
