/*
 * Keeps one SAID across the apps that use the SDK. A broadcast SAID is adopted when it is older
 * than the local one, and it is then written to preferences, to SaidStorage and to the running
 * SdkContext.
 */
package com.skplanet.tad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.skplanet.tad.common.AdLog;
import com.skplanet.tad.common.SaidStorage;
import com.skplanet.tad.common.SdkContext;
import com.skplanet.tad.common.SdkUtils;
import com.skplanet.tad.content.SaidBundle;

/**
 * 다른 앱이 SdkUtils.sendBroadcastSaid로 알린 SAID를 받는다. 받은 값이 저장된 값보다 오래되었으면 그 값으로 바꾼다.
 */
public class SyrupAdReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SaidBundle received = new SaidBundle();
		received.said = intent.getStringExtra(SdkUtils.EXTRA_SAID);
		// A missing timestamp reads as Long.MAX_VALUE, which can never be below the local value,
		// so an undated broadcast is always ignored.
		received.timestamp = intent.getLongExtra(SdkUtils.EXTRA_TIMESTAMP, Long.MAX_VALUE);
		AdLog.debug("[SYNC] SAID received : ", received.said);

		SaidBundle local = SdkUtils.getSaidBundleFromPreference(context);
		// The older value wins. With nothing stored, the local timestamp is Long.MAX_VALUE, so any
		// dated, non-empty SAID is taken. A stored 1000 is replaced by a received 900 but kept
		// against a received 1100.
		if (!TextUtils.isEmpty(received.said) && received.timestamp < local.timestamp) {
			SdkUtils.writeSaidAndTimestampToPreference(context, received);
			SaidStorage.writeSaid(context, received);
			SdkContext.getInstance(context).said = received.said;
		}
	}
}
