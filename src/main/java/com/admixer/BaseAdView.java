/*
 * Runs ad loading for a view. It picks one adapter at a time from the dispatch context held by the
 * shared manager, creates each by reflection, drops those that cannot serve the current mode, and
 * hands the first one left to the subclass's loadAdapter. Results come back through the listener
 * callbacks: success makes the loading adapter current and sends an impression log, while failure
 * queues the adapter and loops back into selection. One Handler runs every timeout, reload,
 * rolling retry and interstitial or half deadline on the thread that created the view. startLoad
 * and stopLoad bracket a load, and isLoaded stops either from running twice in a row.
 */
package com.admixer;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import com.admixer.AdInfo.HalfAdType;
import com.admixer.AdInfo.InterstitialAdType;
import com.admixer.Logger.LogLevel;

/**
 * Subclasses supply the hooks that place an adapter's view, close the previous adapter and deliver
 * the received, clicked and failed events.
 */
abstract class BaseAdView extends RelativeLayout implements AdAdapter.AdAdapterListener, ServerConfigLoader.ServerConfigListener {

	/**
	 * Message codes for the single handler; processHandlerMessage dispatches on them.
	 */
	static final int MSG_TYPE_LOAD_TIMEOUT = 1;
	static final int MSG_TYPE_RELOAD = 2;
	static final int MSG_TYPE_DELAYED_LOAD = 3;
	static final int MSG_TYPE_ROLLING = 4;
	static final int MSG_TYPE_DELAYED_STOP = 5;
	static final int MSG_TYPE_INTERSTITIAL_TIMEOUT = 6;
	static final int MSG_TYPE_HALF_TIMEOUT = 7;
	
	/**
	 * Both intervals are in milliseconds: 7000 ms before a loading adapter is treated as failed,
	 * and 7000 ms between selection passes once every adapter has been tried.
	 */
	static final long DEFAULT_LOADING_TIMEOUT_INTERVAL = 7000;
	static final long DEFAULT_ROLLING_INTERVAL = 7000;
	
	boolean isBanner = false;
	AdInfo adInfo;
	long startLoadTime = 0;
	/**
	 * Set once a final success or failure has been reported for the slot; a reload message only
	 * counts as a timeout while this is still false.
	 */
	boolean isResultFired = false;
	/**
	 * Reset in startLoad. loadModule compares elapsed time against it, and the deadline messages
	 * move it back in time so that this comparison trips.
	 */
	long slotLoadingTime = 0;
	boolean isCloseAd;
	boolean isAttached;
	boolean loadOnly = false;
	/**
	 * Once set, onAdReceived ignores late successes until the next startLoad clears it.
	 */
	boolean isInterstitialFailed = false;
	boolean isHalfFailed = false;

	boolean isPaused;
	
	/**
	 * Caller options per adapter name. loadModule merges them into the server config only for keys
	 * the server config lacks, so server values take precedence.
	 */
	HashMap<String, JSONObject> adapterOptions = new HashMap<String, JSONObject>();

	boolean configLoaded;
	
	/**
	 * Static, so it is shared by every view. When the manager's config serial moves past it,
	 * loadModule first flushes any pending failures as an impression log.
	 */
	static int applyConfigSerial = -1;

	int retyCount;
	boolean isTriedAll;
	boolean isReloadTimeout;

	/**
	 * Zero means the first selection pass of the slot. sendImpressionLog sets slot_req=1 only
	 * then, and each rolling retry increments it.
	 */
	int retryCountInSlot = 0;

	AdAdapter currentAdapter;

	AdAdapter loadingAdapter;
	Activity baseActivity;
	boolean isLoaded;
	/**
	 * Adapters that failed since the last impression log. sendImpressionLog drains it, and
	 * startLoad and stopLoad clear it.
	 */
	ArrayList<AdAdapter> failedAdapter = new ArrayList<AdAdapter>();

	/**
	 * Created without a Looper, so messages run on the thread that built the view; every timer in
	 * this class is a delayed message on it.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			processHandlerMessage(msg);
		}
	};
	public String getCurrentAdapterName() {
		return (currentAdapter == null)? null : currentAdapter.getAdapterName();
	}

	public String getLoadingAdapterName() {
		return (loadingAdapter == null)? null : loadingAdapter.getAdapterName();
	}

	protected abstract void initAdControl();
	
	public BaseAdView(Context context) {
		super(context);
	}

	public BaseAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Hides the adapter's view and detaches it from removeView, except when the adapter is named
	 * "man" and loadResult() is false, in which case the view stays. The listener is cleared
	 * before closeAdapter so that no callbacks arrive afterwards.
	 */
	protected void closeAdapter(AdAdapter adapter, ViewGroup removeView) {
		if(adapter != null) {
			View rv = adapter.getView();
			if (rv != null) {
				boolean removeAll = true;
				if((adapter.getAdapterName() == "man")) {
					if((adapter.getAdapterName() == "man") && (!adapter.loadResult())) {
						removeAll = false;
					}
				}
				if(removeAll) {
					rv.setVisibility(GONE);
					if(removeView != null) {
						removeView.removeView(rv);
					}
				}
				
			}
			adapter.setAdAdapterListener(null);
			adapter.closeAdapter();
		}
	}
	
	protected abstract boolean loadAdapter(AdAdapter adapter, Activity activity);
	
	protected abstract void closeLastAdapter();
	
	protected abstract void fireOnAdReceived(String adapterName);
	protected abstract void fireOnAdClicked(String adapterName);
	protected abstract void fireOnAdFailedToReceive(int errorCode, String errorMsg);
	
	/**
	 * Returns the adapter that started loading, or null when the slot ended in failure or a
	 * rolling retry was scheduled. Rejected candidates are closed and selection continues in the
	 * loop below.
	 */
	protected AdAdapter loadModule() {
		// If the previous attempt never became current, it failed and must be closed before
		// another adapter is created.
		if(loadingAdapter != currentAdapter) {
			// last adapter failed
			closeLastAdapter();
		}

		AdMixerManager adManager = AdMixerManager.getInstance();
		
		String s = getAdShapeId();
		Object ctx = adManager.getAdContext(s);
		
		// Without a dispatch context there is nothing to select from, so the failure is reported
		// and logged at once.
		if(ctx==null) {
			handleAdLoadFailed(-2147483645, "Has no available adapters.(No Dispatcher Info)");
			
			sendImpressionLog(null);
			
			return null;
		}
		// Interstitial deadline check. A timeout of 0 or less in adInfo falls back to the
		// manager's value. For example, with a 5000 ms timeout and 6000 ms elapsed, the slot is
		// marked as timed out, and it fails here only if every adapter has already been tried.
		if(s.equals(Common.AD_SHAPE_ID_INTERSTITIAL)) {
			long diff = System.currentTimeMillis() - slotLoadingTime;
			long tmpInterstitialTime = adInfo.getInterstitialTimeout();
			if(tmpInterstitialTime <= 0) {
				tmpInterstitialTime = AdMixerManager.getInstance().getInterstitialTimeout();
			}
			
			Logger.writeLog(LogLevel.Info, "Interstitial Time difftime : " + String.valueOf(diff) + " & timeout : " + String.valueOf(tmpInterstitialTime));
			if(diff > tmpInterstitialTime) {
				isReloadTimeout = true;
				Logger.writeLog(LogLevel.Debug, "Reload timeout");
				if(isTriedAll) {
					handleAdLoadFailed(-2147483645, "Has no available adapters.");
					
					sendImpressionLog(null);
					return null;
				}
			}
		}
		if(s.equals(Common.AD_SHAPE_ID_HALF)) {
			long diff = System.currentTimeMillis() - slotLoadingTime;
			long tmpHalfTime = adInfo.getHalfTimeout();
			if(tmpHalfTime <= 0) {
				tmpHalfTime = AdMixerManager.getInstance().getHalfTimeout();
			}
			
			Logger.writeLog(LogLevel.Info, "Half Time difftime : " + String.valueOf(diff) + " & timeout : " + String.valueOf(tmpHalfTime));
			if(diff > tmpHalfTime) {
				isReloadTimeout = true;
				Logger.writeLog(LogLevel.Debug, "Reload timeout");
				if(isTriedAll) {
					handleAdLoadFailed(-2147483645, "Has no available adapters.");
					
					sendImpressionLog(null);
					return null;
				}
			}
		}
		// Leaves only through a return. Each continue or caught exception moves on to the next
		// adapter the manager selects.
		while(true) {
			int tmpSerial = AdMixerManager.getInstance().getApplyServerConfigSerial();
			if(tmpSerial != applyConfigSerial) {
				if(failedAdapter.size() > 0) {
					sendImpressionLog(null);
				}
				applyConfigSerial = tmpSerial;
			}
			
			String adapterName = AdMixerManager.getInstance().selectAdapter(getContext(), ctx);
			// A null name means the selection pass is exhausted.
			if (adapterName == null) {
				isTriedAll = true;
				Logger.writeLog(LogLevel.Debug, "All adapters tried (2)");
				
				boolean failed = false;
				if(s.equals(Common.AD_SHAPE_ID_INTERSTITIAL)) {
					// A maxRetryCountInSlot of -1 means unlimited. With a maximum of 2 and
					// retryCountInSlot at 2, the interstitial or half slot fails.
					if ((adInfo.maxRetryCountInSlot != -1) && (retryCountInSlot >= adInfo.maxRetryCountInSlot)) {
						failed = true;
					}
				}
				if(s.equals(Common.AD_SHAPE_ID_HALF)) {
					if ((adInfo.maxRetryCountInSlot != -1) && (retryCountInSlot >= adInfo.maxRetryCountInSlot)) {
						failed = true;
					}
				}
				// With no timeout and no exhausted limit, another pass is scheduled after
				// DEFAULT_ROLLING_INTERVAL with a new ad serial. If the limit is reached for other
				// shapes, neither branch runs, and null is returned without a callback.
				if (isReloadTimeout || failed) {
					handleAdLoadFailed(-2147483645, "Has no available adapters.");
					
					sendImpressionLog(null);
				} else if ((adInfo.maxRetryCountInSlot == -1) || (retryCountInSlot < adInfo.maxRetryCountInSlot)) {
					sendImpressionLog(null);
					
					retryCountInSlot++;
					
					adManager.increaseAdSerial(ctx);
					Message m = handler.obtainMessage(MSG_TYPE_ROLLING);
					handler.sendMessageDelayed(m, DEFAULT_ROLLING_INTERVAL);
				}
				return null;
			}
			Logger.writeLog(LogLevel.Debug, "Selected Adapter : " + adapterName);
	
			JSONObject json = AdMixerManager.getInstance().getAdConfig(ctx, adapterName);
			String adapterClassName = adManager.getAdapterClassName(adapterName);
	
			try {
				// The adapter class named by the manager must have a public no-argument
				// constructor. Any throwable, including a failure in the steps below, is recorded
				// as an adapter load failure for that name.
				Class<?> newAdapter = Class.forName(adapterClassName);

				Constructor<?> con = newAdapter.getConstructor();
				AdAdapter adapter = (AdAdapter) con.newInstance();
				loadingAdapter = adapter;

				// Caller options fill only keys that are missing from the server JSON.
				JSONObject cOption = adapterOptions.get(adapterName);
				if(cOption != null) {
					Iterator<String> iters = cOption.keys();
					while(iters.hasNext()) {
						String key = iters.next();
						String value = cOption.getString(key);
						if(json.has(key) == false) {
							json.put(key, value);
						}
					}
				}
				if(json.has("app_code") == false && adManager.defAppCodeMap.containsKey(adapterName)) {
					json.put("app_code", adManager.defAppCodeMap.get(adapterName));
				}
				
				adapter.initAdapter(getContext(), json, adInfo);
				adapter.setLoadOnly(loadOnly);
				
				// Capability filters: load-only, close-ad, popup interstitial, half and popup
				// half. A candidate that fails any of them is closed and skipped.
				if(loadOnly) {
					if(adapter.canLoadOnly(isBanner) == false) {
						closeLastAdapter();
						continue;
					}
				}
				if(isCloseAd) {
					if(adapter.canCloseAd(isCloseAd) == false) {
						closeLastAdapter();
						continue;
					}
				}
				if(s.equals(Common.AD_SHAPE_ID_INTERSTITIAL)) {
					if(adInfo.interstitialAdType.equals(InterstitialAdType.Popup)) {
						if(adapter.canPopupAd(isBanner) == false){
							Logger.writeLog(LogLevel.Debug, "Can't use Popup Interstitial : " +adapter);
							closeLastAdapter();
							continue;
						}
					}
				}
				if(s.equals(Common.AD_SHAPE_ID_HALF)) {
					if(adapter.canHalfAd() == false) {
						Logger.writeLog(LogLevel.Debug, "Can't use HalfAd : " +adapter);
						closeLastAdapter();
						continue;
					}
				}
				if(s.equals(Common.AD_SHAPE_ID_HALF)) {
					if(adInfo.halfAdType.equals(HalfAdType.Popup)) {
						if(adapter.canPopupAd(isBanner) == false){
							Logger.writeLog(LogLevel.Debug, "Can't use Popup HalfAd : " +adapter);
							closeLastAdapter();
							continue;
						}
					}
				}
				
				adapter.setAdAdapterListener(this);
				
				// The subclass may refuse the adapter, for example when it cannot attach the view.
				// The refused adapter is treated like a failed capability check.
				if (loadAdapter(adapter, baseActivity) == false) {
					closeLastAdapter();
					continue;
				}
				
				// The "admixerrtb_ncpi" adapter is rejected when the stored local_version is below
				// 0.615. The default of "0" parses to 0, so it is also rejected when nothing is
				// stored.
				SharedPreferences pref = PrefUtil.getPref(getContext(), "HouseAd");
				String lHouseversion = pref.getString("local_version", "0");
				
				if((loadingAdapter.getAdapterName() == "admixerrtb_ncpi") && (Float.parseFloat(lHouseversion) < 0.615)) {
					closeLastAdapter();
					continue;
				}
				
				// Start of the load-time measurement that success and failure callbacks report.
				startLoadTime = System.currentTimeMillis();

				return loadingAdapter;
			} catch (Throwable e) {
				e.printStackTrace();

				adManager.updateLoadResult(getContext(), -2147483646, "Adapter Load Fail!!",
						0, ctx, adapterName);
			}
		}
	}

	/**
	 * Stops both deadline timers and flags the shape's failure so that a late onAdReceived is
	 * ignored. It then notifies the subclass and marks the result as fired.
	 */
	protected void handleAdLoadFailed(int errorCode, String errorMsg) {
		stopInterstitialTimer();
		stopHalfTimer();
		
		String s = getAdShapeId();
		if(s.equals(Common.AD_SHAPE_ID_INTERSTITIAL)) {
			isInterstitialFailed = true;
		}
		if(s.equals(Common.AD_SHAPE_ID_HALF)) {
			isHalfFailed = true;
		}
		fireOnAdFailedToReceive(errorCode, errorMsg);
		
		isResultFired = true;
	}

	/**
	 * The guards run in order: a banner must be attached unless it is a close ad, the view must
	 * not be paused or already loading, and adInfo must be set. Only after all of them pass is
	 * per-slot state reset.
	 */
	protected void startLoad(boolean loadOnly) {
		this.loadOnly = loadOnly;
		if(isBanner && (!isAttached && !isCloseAd)) {
			return;
		}
		
		if (isPaused) {
			Logger.writeLog(LogLevel.Info, "AdView Paused");
			return;
		}

		if (isLoaded) {
			return;
		}

		if(adInfo == null) {
			Logger.writeLog(LogLevel.Warn, "AdInfo not set");
			return;
		}
		isInterstitialFailed = false;
		isHalfFailed = false;
		
		isLoaded = true;
		isTriedAll = false;
		isReloadTimeout = false;

		isResultFired = false;

		// Registered before any download so that onServerConfigReady or onServerConfigFailed can
		// drive the first selection.
		ServerConfigLoader.getInstance().addServerConfigListener(this);
		slotLoadingTime = System.currentTimeMillis();

		retryCountInSlot = 0;
		
		initAdControl();
		
		failedAdapter.clear();
		
		AdMixerManager adManager = AdMixerManager.getInstance();
		String tmpAdShapeId = getAdShapeId();
		Object ctx = adManager.getAdContext(tmpAdShapeId);
		if(ctx != null) {
			adManager.increaseAdSerial(ctx);
		}
		
		// If config was loaded once, selection starts directly. Otherwise either a download starts
		// and its listener callback calls loadModule later, or a current config triggers
		// onServerConfigReady synchronously.
		if (configLoaded) {
			loadModule();
		} else {
			ServerConfigLoader.getInstance().init(getContext());

			if (ServerConfigLoader.getInstance().needDownloadServerConfig()) {
				configLoaded = false;
				ServerConfigLoader.getInstance().startDownload(adInfo.axKey, true, adInfo.getThreadPriority());
			} else {
				onServerConfigReady();
			}
		}
		
		// The slot deadline is scheduled only for the interstitial shape and only when the
		// resolved timeout is positive; the half block below does the same for its shape.
		long tmpInterstitialTime = adInfo.getInterstitialTimeout();
		if(tmpInterstitialTime <= 0) {
			tmpInterstitialTime = AdMixerManager.getInstance().getInterstitialTimeout();
		}
		if(tmpAdShapeId.equals(Common.AD_SHAPE_ID_INTERSTITIAL)) {
			if(tmpInterstitialTime > 0) {
				Message m = handler.obtainMessage(MSG_TYPE_INTERSTITIAL_TIMEOUT);
				handler.sendMessageDelayed(m, tmpInterstitialTime);
				Logger.writeLog(LogLevel.Debug, "Interstitial Timer Started : " + tmpInterstitialTime);
			}
		}
		
		long tmpHalfTime = adInfo.getHalfTimeout();
		if(tmpHalfTime <= 0) {
			tmpHalfTime = AdMixerManager.getInstance().getHalfTimeout();
		}
		if(tmpAdShapeId.equals(Common.AD_SHAPE_ID_HALF)) {
			if(tmpHalfTime > 0) {
				Message m = handler.obtainMessage(MSG_TYPE_HALF_TIMEOUT);
				handler.sendMessageDelayed(m, tmpHalfTime);
				Logger.writeLog(LogLevel.Debug, "Half Timer Started : " + tmpHalfTime);
			}
		}
		
		Logger.writeLog(LogLevel.Info, "AdView Started");
	}

	/**
	 * Removes the pending interstitial deadline only when this view's shape id is the interstitial
	 * constant.
	 */
	void stopInterstitialTimer() {
		String s = getAdShapeId();
		if(s == Common.AD_SHAPE_ID_INTERSTITIAL) {
			handler.removeMessages(MSG_TYPE_INTERSTITIAL_TIMEOUT);
			Logger.writeLog(LogLevel.Debug, "Interstitial Timer Stopped");
		}
	}
	
	void stopHalfTimer() {
		String s = getAdShapeId();
		if(s == Common.AD_SHAPE_ID_HALF) {
			handler.removeMessages(MSG_TYPE_HALF_TIMEOUT);
			Logger.writeLog(LogLevel.Debug, "Half Timer Stopped");
		}
	}

	/**
	 * Ends the current load: it unregisters from config events and cancels every pending timer and
	 * rolling retry. Adapters themselves are not closed here.
	 */
	protected void stopLoad(boolean force) {
		if (!isLoaded)
			return;

		isLoaded = false;
		ServerConfigLoader.getInstance().removeServerConfigListener(this);

		stopLoadTimeoutTimer();
		stopReloadTimer();
		stopInterstitialTimer();
		stopHalfTimer();
		
		handler.removeMessages(MSG_TYPE_ROLLING);
		failedAdapter.clear();

		Logger.writeLog(LogLevel.Info, "AdView Stopped");
	}

	/**
	 * Cancels first so that at most one load timeout is pending.
	 */
	protected void startLoadTimeoutTimer() {
		stopLoadTimeoutTimer();
		Message msg = handler.obtainMessage(MSG_TYPE_LOAD_TIMEOUT);
		handler.sendMessageDelayed(msg, DEFAULT_LOADING_TIMEOUT_INTERVAL);
	}

	/**
	 * A delay of 0 only cancels the reload and schedules nothing.
	 */
	protected void startReloadTimer(long delay) {
		stopReloadTimer();

		Logger.writeLog(LogLevel.Debug, "Reload Timer Delay : " + delay);
		if (delay != 0) {
			Message msg = handler.obtainMessage(MSG_TYPE_RELOAD);
			handler.sendMessageDelayed(msg, delay);
		}
	}

	protected void stopReloadTimer() {
		handler.removeMessages(MSG_TYPE_RELOAD);
	}
	
	protected void stopLoadTimeoutTimer() {
		handler.removeMessages(MSG_TYPE_LOAD_TIMEOUT);
	}

	protected void processHandlerMessage(Message msg) {
		switch (msg.what) {
		case MSG_TYPE_LOAD_TIMEOUT:
			handleLoadTimeout();
			break;
		case MSG_TYPE_RELOAD:
			// If no result has been reported yet and every adapter was tried, the failure is
			// reported and the reload continues. If untried adapters remain, only the timeout flag
			// is set and the reload is skipped, leaving loadModule's timeout check to end the
			// slot.
			if (!isResultFired) {
				isReloadTimeout = true;
				if (isTriedAll) {
					Logger.writeLog(LogLevel.Debug, "Reload timeout(all tried)");
					
					handleAdLoadFailed(-2147483645, "All adapters failed");
					
					sendImpressionLog(null);
				}
				else {
					Logger.writeLog(LogLevel.Debug, "Reload timeout(not all tried)");
					break;
				}
			}
			// While the screen is locked or there is no connection, the reload is retried every
			// 500 ms instead of restarting.
			boolean locked = ((KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
			if(locked || (NetUtil.isInternetConnected(getContext()) == false)) {
				startReloadTimer(500);
			} else {
				Logger.writeLog(LogLevel.Debug, "Reloading..." + this.toString());
				
				// The reloading flag brackets a full stop and restart with the same loadOnly mode.
				ServerConfigLoader.getInstance().setAdViewReloading(true);
				
				stopLoad(false);
				startLoad(loadOnly);
				
				ServerConfigLoader.getInstance().setAdViewReloading(false);
			}
			break;
		case MSG_TYPE_ROLLING:
			loadModule();
			break;

			
		case MSG_TYPE_INTERSTITIAL_TIMEOUT:
			Logger.writeLog(LogLevel.Debug, "Interstitial Timer Timeout");
			
			long tm = adInfo.getInterstitialTimeout();
			if(tm <= 0) {
				tm = AdMixerManager.getInstance().getInterstitialTimeout();
			}
			// Moves slotLoadingTime back so that loadModule sees elapsed time just over the
			// timeout. With tm = 10000, diff becomes 10001 > 10000, and with isTriedAll set the
			// slot fails.
			slotLoadingTime = System.currentTimeMillis() - (tm + 1);
			
			isTriedAll = true;
			loadModule();
			break;

		case MSG_TYPE_HALF_TIMEOUT:
			Logger.writeLog(LogLevel.Debug, "Half Timer Timeout");
			
			long tmHalf = adInfo.getHalfTimeout();
			if(tmHalf <= 0) {
				tmHalf = AdMixerManager.getInstance().getHalfTimeout();
			}
			slotLoadingTime = System.currentTimeMillis() - (tmHalf + 1);
			
			isTriedAll = true;
			loadModule();
			break;
		}
	}

	/**
	 * Acts only while the loading adapter has not fired any event, and sends the timeout through
	 * the normal failure path so that the next adapter is tried.
	 */
	protected void handleLoadTimeout() {
		if (loadingAdapter != null && !loadingAdapter.checkEventFire()) {
			if (loadingAdapter != null) {
				
				String s = getAdShapeId();
				if(s.equals(Common.AD_SHAPE_ID_INTERSTITIAL)) {
					isInterstitialFailed = true;
				}
				if(s.equals(Common.AD_SHAPE_ID_HALF)) {
					isHalfFailed = true;
				}
				if(loadingAdapter.getAdapterName() == "admixerrtb") {
					loadingAdapter.getAdRequestTime();
				}
				
				onAdReceiveAdFailed(loadingAdapter.getAdapterName(), -2147483647, "Load Timeout");
			}
		}
	}

	protected String getAdShapeId() {
		return "0";
	}

	protected String getAdShape() {
		return "";
	}

	/**
	 * Ignored when nothing is loading or the interstitial or half slot has already failed.
	 * Otherwise all timers stop, the load time is recorded, and the loading adapter becomes
	 * current.
	 */
	@Override
	public void onAdReceived(String adapterName) {
		if(loadingAdapter != null && !isInterstitialFailed && !isHalfFailed) {
			try {
				stopLoadTimeoutTimer();
				stopInterstitialTimer();
				stopHalfTimer();

				Logger.writeLog(LogLevel.Debug, "AdReceived : " + adapterName);

				int loadTime = (int) (System.currentTimeMillis() - startLoadTime);

				String s = getAdShapeId();

				Object ctx = AdMixerManager.getInstance().getAdContext(s);
				AdMixerManager.getInstance().updateLoadResult(getContext(), 0, null, loadTime, ctx, loadingAdapter.getAdapterName());

				currentAdapter = loadingAdapter;
				
				loadingAdapter = null;

				isResultFired = true;

				// Close ads send no impression here. A banner or a full load logs the current
				// adapter as the success. A non-banner load-only success logs with null, so
				// adnet_succ stays empty.
				if(!isCloseAd) {
					if(isBanner || (loadOnly == false)) {
						sendImpressionLog(currentAdapter);
					} else {
						if(!isBanner && loadOnly) {
							sendImpressionLog(null);
						}
					}
				}
				
				fireOnAdReceived(adapterName);
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Stale callbacks with nothing loading are ignored. In close-ad mode the failure is reported
	 * at once and no other adapter is tried; otherwise the adapter is queued for the failure log
	 * and selection continues.
	 */
	@Override
	public void onAdReceiveAdFailed(String adapterName, int errorCode, String errorMsg) {
		if (loadingAdapter == null) {
			Logger.writeLog(LogLevel.Debug, "No Loading Adapter : " + adapterName);
			return;
		}
		try {
			stopLoadTimeoutTimer();
			if(!isCloseAd) {
				failedAdapter.add(loadingAdapter);
			}
			int loadTime = (int) (System.currentTimeMillis() - startLoadTime);
			String msg = adapterName + "(" + errorMsg + ")";
			Logger.writeLog(LogLevel.Debug, "FailedToReceiveAd : " + msg);
			if(isCloseAd) {
				currentAdapter = loadingAdapter;
				loadingAdapter = null;
				fireOnAdFailedToReceive(errorCode, errorMsg);
			}
			
			AdMixerManager adManager = AdMixerManager.getInstance();
			String s = getAdShapeId();
			Object ctx = adManager.getAdContext(s);

			AdMixerManager.getInstance().setLastErrorMsg(msg);

			// The load-timeout code is passed through unchanged, and every other error code is
			// recorded as the generic adapter failure code.
			if(errorCode == -2147483647) {
				AdMixerManager.getInstance().updateLoadResult(getContext(), -2147483647, errorMsg, loadTime, ctx, adapterName);
			} else {
				AdMixerManager.getInstance().updateLoadResult(getContext(), -2147483646, errorMsg, loadTime, ctx, adapterName);
			}
		} catch (Throwable e) {
			
		}
		
		if(!isCloseAd) {
			loadModule();
		}
	}
	
	/**
	 * Builds and sends one impression request. slot_req is 1 only on the first pass, except for a
	 * non-banner load-only success. Queued failures are comma-joined, and when slot_req is 0 the
	 * "admixerrtb" and "admixerrtb_ncpi" entries are left out: [a, admixerrtb, b] gives "a,b". The
	 * queue is cleared in either case.
	 */
	void sendImpressionLog(AdAdapter currentAdapter) {
		try {
			boolean sendReq = false;
			if (retryCountInSlot == 0) {
				sendReq = true;
			}

			if ((!isBanner) && (loadOnly) && (currentAdapter != null)) {
				sendReq = false;
			}
			
			StringBuilder b = new StringBuilder(Common.SERVER_LOG_URL);
			b.append("?app_key=" + adInfo.axKey);
			b.append("&model=" + Common.getDeviceModel());
			b.append("&sdk_version=" + Common.SDK_VERSION);
			b.append("&os_version=" + Common.getOSVersion());
			b.append("&os=" + Common.PLATFORM);
			b.append("&network=" + Common.getNetworkType(getContext()));
			b.append("&log_type=imp");
			b.append("&ads_type=" + getAdShape());
			b.append("&slot_req=" + (sendReq ? 1 : 0));
			
			String failed = "";
			String reqTime = null;
			if(failedAdapter.size() > 0) {
				final int size = failedAdapter.size();
				int failedCount = 0;
				for(int i = 0; i < size; i++) {
					AdAdapter ad = failedAdapter.get(i);
					String adName = ad.getAdapterName();
					if("admixerrtb".equals(adName) || "admixerrtb_ncpi".equals(adName)) {
						if(sendReq == false) {
							continue;
						}
						if("admixerrtb".equals(adName)) {
							reqTime = ad.getAdRequestTime();
						}
					}
					
					if(failedCount > 0) {
						failed += ",";
					}
					failed += adName;
					failedCount++;
				}
				failedAdapter.clear();
			}
			// Nothing is sent when there is no slot request, no listed failure and no success.
			if(sendReq == false && failed.length() == 0 && (currentAdapter == null)) {
				return;
			}
			b.append("&adnet_fail=" + failed);
			
			String succ = "";
			String dspName = null;
			if(currentAdapter != null) {
				succ = currentAdapter.getAdapterName();
				if("admixerrtb".equals(succ)) {
					// The request time of a successful "admixerrtb" is sampled: a Random seeded
					// with the current time must return 1 from nextInt(1000), about one time in a
					// thousand.
					Random ran = new Random(System.currentTimeMillis());
					if(ran.nextInt(1000) == 1) {
						reqTime = currentAdapter.getAdRequestTime();
					}
				}
				
				if("admixerrtb".equals(succ) || "admixerrtb_ncpi".equals(succ)) {
					JSONObject json = currentAdapter.getAdData();
					if((json != null) && json.has("ssp_adnet")) {
						dspName = json.getString("ssp_adnet");
					}
				}
			}
			b.append("&adnet_succ=" + succ);
			if(dspName != null) {
				b.append("&dsp_name=" + dspName);
			}
			if(reqTime != null) {
				b.append("&req_time=" + reqTime);
			}
			String adId = Common.getAndroidAdId(getContext());
			if (adId != null) {
				b.append("&udid=" + adId);
			}
			b.append("&lang=" + Locale.getDefault().getLanguage());
			
			if(isCloseAd) {
				b.append("&close_ad=1");
			}
			
			JSONCommand cmd = new JSONCommand(getContext(), b.toString());
			cmd.setThreadPriority(adInfo.getThreadPriority());
			// The request is executed as a JSONCommand with adInfo's thread priority. Every
			// throwable is swallowed so that logging never interrupts loading.
			cmd.execute();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same fields as the impression log, but with log_type=click, slot_req=0, an empty failure
	 * list, and no req_time or close_ad.
	 */
	void sendClickLog() {
		try {
			StringBuilder b = new StringBuilder(Common.SERVER_LOG_URL);
			b.append("?app_key=" + adInfo.axKey);

			b.append("&model=" + Common.getDeviceModel());
			b.append("&sdk_version=" + Common.SDK_VERSION);
			b.append("&os_version=" + Common.getOSVersion());
			b.append("&os=" + Common.PLATFORM);
			b.append("&network=" + Common.getNetworkType(getContext()));

			b.append("&log_type=click");
			b.append("&ads_type=" + getAdShape());
			b.append("&slot_req=0");
			b.append("&adnet_fail=");
			String succ = "";
			String dspName = null;
			if(currentAdapter != null) {
				succ = currentAdapter.getAdapterName();
				if("admixerrtb".equals(succ) || "admixerrtb_ncpi".equals(succ)) {
					JSONObject json = currentAdapter.getAdData();
					if((json != null) && json.has("ssp_adnet")) {
						dspName = json.getString("ssp_adnet");
					}
				}
			}
			b.append("&adnet_succ=" + succ);
			if(dspName != null) {
				b.append("&dsp_name=" + dspName);
			}
			
			String adId = Common.getAndroidAdId(getContext());
			if (adId != null) {
				b.append("&udid=" + adId);
			}
			
			b.append("&lang=" + Locale.getDefault().getLanguage());

			JSONCommand cmd = new JSONCommand(getContext(), b.toString());
			cmd.setThreadPriority(adInfo.getThreadPriority());
			cmd.execute();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Must be called before startLoad can proceed, since startLoad returns early while adInfo is
	 * null. On API levels above 10, the activity window is set to hardware-accelerated. A banner
	 * then tries to start, which still requires the view to be attached.
	 */
	public void setAdInfo(AdInfo info, Activity context) {
		this.adInfo = info;
		this.baseActivity = context;
		ServerConfigLoader.getInstance().init(context);
		if(Build.VERSION.SDK_INT > 10) {
			this.baseActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		
		if(isBanner) {
			startLoad(loadOnly);
		}
	}

	/**
	 * Creates the adapter's option object on first use, and later calls overwrite the same key.
	 * Options take effect only at the next selection, and only for keys the server config lacks.
	 */
	public void setAdapterOption(String adapterName, String option, Boolean value) {
		JSONObject json = null;
		if(adapterOptions.containsKey(adapterName) == true) {
			json = adapterOptions.get(adapterName);
		} else {
			json = new JSONObject();
			adapterOptions.put(adapterName, json);
		}
		try {
			json.put(option, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void setAdapterOption(String adapterName, String option, String value) {
		JSONObject json = null;
		if(adapterOptions.containsKey(adapterName) == true) {
			json = adapterOptions.get(adapterName);
		} else {
			json = new JSONObject();
			adapterOptions.put(adapterName, json);
		}
		try {
			json.put(option, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Also stores cornStartTime under a key equal to value: option "x", value "y" and 5 give
	 * {"x":"y","y":5}.
	 */
	public void setAdapterOption(String adapterName, String option, String value, int cornStartTime) {
		JSONObject json = null;
		if(adapterOptions.containsKey(adapterName) == true) {
			json = adapterOptions.get(adapterName);
		} else {
			json = new JSONObject();
			adapterOptions.put(adapterName, json);
		}
		try {
			json.put(option, value);
			json.put(value, cornStartTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setAdapterOption(String adapterName, String option, String value, String cornStartTime) {
		JSONObject json = null;
		if(adapterOptions.containsKey(adapterName) == true) {
			json = adapterOptions.get(adapterName);
		} else {
			json = new JSONObject();
			adapterOptions.put(adapterName, json);
		}
		try {
			json.put(option, value);
			json.put(value, cornStartTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Banners follow window attachment: detaching stops loading, and attaching starts it again.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(isBanner) {
			isAttached = false;
			stopLoad(true);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		if(isBanner) {
			isAttached = true;
			startLoad(loadOnly);
		}
	}

	/**
	 * Click callbacks send a click log; the other adapter callbacks below only write to the log.
	 */
	@Override
	public void onInterstitialAdClick(String adName) {
		Logger.writeLog(LogLevel.Debug, "InterstitialAdClick : " + adName);
		sendClickLog();
	}

	@Override
	public void onLeftClicked(String adName) {
		Logger.writeLog(LogLevel.Debug, "onLeftClicked : " + adName);
	}

	@Override
	public void onRightClicked(String adName) {
		Logger.writeLog(LogLevel.Debug, "onRightClicked : " + adName);
	}

	@Override
	public void onShowedCloseAd(String adName, boolean isPlay) {
		Logger.writeLog(LogLevel.Debug, "onShowedCloseAd : " + adName);
	}

	@Override
	public void onLeaveCloseAd(String adName) {
		Logger.writeLog(LogLevel.Debug, "onLeaveCloseAd : " + adName);
	}

	@Override
	public void onInterstitialAdClosed(String adName) {
		Logger.writeLog(LogLevel.Debug, "InterstitialAdClosed : " + adName);

	}
	
	@Override
	public void onInterstitialAdShown(String adName) {
		Logger.writeLog(LogLevel.Debug, "onInterstitialAdShown : " + adName);
	}

	@Override
	public void onHalfAdClick(String adName) {
		Logger.writeLog(LogLevel.Debug, "HalfAdClick : " + adName);
		sendClickLog();
	}

	@Override
	public void onHalfAdClosed(String adName) {
		Logger.writeLog(LogLevel.Debug, "HalfAdClosed : " + adName);
	}

	@Override
	public void onHalfAdShown(String adName) {
		Logger.writeLog(LogLevel.Debug, "onHalfAdShown : " + adName);
	}
	
	/**
	 * Only the first ready signal starts selection. configLoaded is never cleared, so later
	 * signals and restarts skip the download check.
	 */
	@Override
	public void onServerConfigReady() {
		if (!configLoaded) {
			configLoaded = true;
			
			loadModule();
		}
	}

	/**
	 * A config failure is reported only while no config has ever been loaded.
	 */
	@Override
	public void onServerConfigFailed() {
		if(!configLoaded) {
			handleAdLoadFailed(-2147483643, "Failed to load server config.");
		}
	}

}
