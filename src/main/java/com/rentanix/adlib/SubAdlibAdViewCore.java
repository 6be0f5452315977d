/*
 * Abstract base for ad views that report state to a Handler by message code: 0 from gotAd, 1 from
 * queryAd, 2 from notifyAdAction and -1 from failed. Each sender does nothing while no handler is
 * set, and clearAdView drops the handler so later calls are silent. Subclasses implement query,
 * while the lifecycle and loadInterstitial methods here are empty.
 */
package com.rentanix.adlib;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

public abstract class SubAdlibAdViewCore extends LinearLayout {
	public static void loadInterstitial(Context activity, Handler handler, String name) {
		
	}
	public static void loadInterstitial(Context activity, AdlibManagerCore adlibManagerCore, Long interval, Handler handler, String name) {
	}
	@Deprecated
	public void loadInterstitial(Context context, Handler handler) {
	}

	protected Handler handler;
	protected String vAlign = "top";
	public String platformName;
	public boolean adReady  = false;
	public String adlibKey;

	public SubAdlibAdViewCore(Context context) {
		this(context, null);
	}

	public SubAdlibAdViewCore(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void onCreate() {
	};

	public void setAdlibKey(String k) {
		this.adlibKey = k;
	}

	public String getAdlibKey() {
		return this.adlibKey;
	}

	public void setPlatformName(String platformName) {
		this.platformName = platformName;
	}

	public void onDestroy() {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	/**
	 * Only "bottom" and "center" change gravity; any other value, including the default "top",
	 * leaves gravity as it was. The value must not be null.
	 */
	public void setVAlign(String vAlign) {
		this.vAlign = vAlign;
		if (this.vAlign.equals("bottom")) {
			this.setGravity(Gravity.BOTTOM);
		} else if (this.vAlign.equals("center")) {
			this.setGravity(Gravity.CENTER_VERTICAL);
		}
	}

	public abstract void query();

	public void failed() {
		if (handler != null) {
			// obtain sets the handler as target with the code as what, and sendMessage queues it
			// on that handler's thread.
			Message adMessage = Message.obtain(handler, -1);
			handler.sendMessage(adMessage);
		}
	}

	public void queryAd() {
		if (handler != null) {
			Message adMessage = Message.obtain(handler, 1);
			handler.sendMessage(adMessage);
		}
	}

	public void clearAdView() {
		handler = null;
	}

	public final void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	public final void notifyAdAction() {
		if (handler != null) {
			Message adMessage = Message.obtain(handler, 2);
			handler.sendMessage(adMessage);
		}
	}
	public void gotAd() {
		if (handler != null) {
			Message adMessage = Message.obtain(handler, 0);
			handler.sendMessage(adMessage);
		}
	}

}
