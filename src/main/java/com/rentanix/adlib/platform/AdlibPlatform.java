/*
 * Holds one process-wide instance that every ad manager and banner source reaches through
 * getInstance. A manager joins the managed list through init or bindManager; gateway replies and
 * posted tasks check isManaged first, so a manager removed by unregisterManager stops receiving
 * them. Requests to the gateway and the click server carry the device ids from appendDeviceParams,
 * and AdlibUrls derives every server address from gatewayUrl. The settings, the banner order and
 * the engine length change only through applyConfig, and stored values live in one private
 * preferences file.
 */
package com.rentanix.adlib.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.rentanix.adlib.AdlibManager;
import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.UdidStore;
import com.rentanix.adlib.dlg.DialogAdManager;
import com.rentanix.adlib.exad.ExchangeAdCache;
import com.rentanix.adlib.util.HttpRequestTask;
import com.rentanix.adlib.util.LogUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import sdk.ads.listener.AdListener;

/**
 * The shared state of the library: the managers in use and their handlers, the config from the
 * gateway (per key through init, key-independent through ConfigRequestTask), stored values, and
 * the helpers for display, clicks, images and views.
 */
public final class AdlibPlatform {

	/** Key-independent settings from the gateway. */
	public static final class Settings {
		/**
		 * Defaults hold until applyConfig reads a settings object; the fields are package-private,
		 * so only code in this package writes them.
		 */
		int adPercent = 100;
		int intersDelaySeconds = 60;
		int intersIntervalSeconds = 60;
		int intersRecentSeconds = 0;
		boolean interstitialDisplayEnabled = false;

		/** Chance in percent that a house interstitial ("7") is tried. */
		public int getAdPercent() {
			return adPercent;
		}

		public int getIntersDelaySeconds() {
			return intersDelaySeconds;
		}

		/** Preload timer period, always > 0. */
		public int getIntersIntervalSeconds() {
			return intersIntervalSeconds;
		}

		public int getIntersRecentSeconds() {
			return intersRecentSeconds;
		}

		/** When set, start and exit interstitials show at most once a day. */
		public boolean isInterstitialDisplayEnabled() {
			return interstitialDisplayEnabled;
		}
	}

	/** What the gateway says about the 3D engine download. */
	public static final class EngineInfo {
		/**
		 * Stays 0 until a config carries a top-level engine_length.
		 */
		long engineLength = 0;

		public long getEngineLength() {
			return engineLength;
		}
	}

	public final class DownloadCount {
		/**
		 * Read per URL by getDownloadCount through downloadCounts; a URL without an entry counts
		 * as 0.
		 */
		public int count = 0;
	}

	/** Handed to the dialog manager so its dialogs reach the manager that owns the screen. */
	public final class PlatformDialogCallback {
		public final AdlibManager manager;
		public final Context context;

		public PlatformDialogCallback(AdlibManager manager, Context context) {
			this.manager = manager;
			this.context = context;
		}
	}

	/** The "@start" counterpart of the exit flow: the start dialog, then the start interstitial. */
	public final class PlatformStartDialogTask implements Runnable {
		private final Context context;
		private final AdlibManager manager;

		public PlatformStartDialogTask(Context context, AdlibManager manager) {
			this.context = context;
			this.manager = manager;
		}

		@Override
		public void run() {
			// A manager unregistered between posting and running this task is skipped entirely.
			if (!isManaged(manager)) {
				return;
			}
			// Each step has its own try, so a failure showing the dialog still lets the
			// interstitial be tried.
			try {
				manager.showDialogAd(context, "@start");
			} catch (Exception e) {
			}
			try {
				// The interstitial is requested only when the dialog manager reports a "@start"
				// dialog available.
				if (DialogAdManager.getInstance().isDialogAvailable("@start")) {
					manager.showInterstitial("@start");
				}
			} catch (Exception e) {
			}
		}
	}

	private static final String PREFS = "adlib_platform";

	private static AdlibPlatform instance = null;

	public final Settings settings = new Settings();
	public final EngineInfo engineInfo = new EngineInfo();

	public AdlibManagerCore manager = null;
	public boolean hasManager = false;
	public boolean initialized = false;
	public boolean autoStart = true;
	public String gatewayUrl = AdlibUrls.CONFIG_URL;
	public boolean gaidGathering = true;
	/**
	 * Volatile because GaidFetchTask writes it from its own thread while request building reads it
	 * on others.
	 */
	public volatile String advertisingId = null;
	public String userAgent = null;
	public String carrierName = null;
	public Map<String, DownloadCount> downloadCounts = new Hashtable<String, DownloadCount>();

	private final ArrayList<AdlibManagerCore> managers = new ArrayList<AdlibManagerCore>();
	/**
	 * Hashtable is synchronized per call and throws on a null key or value, which is why
	 * getHandler checks for null and registerHandler removes instead of storing null.
	 */
	private final Hashtable<String, Handler> handlers = new Hashtable<String, Handler>();
	private final Hashtable<String, Integer> downloadStates = new Hashtable<String, Integer>();
	/**
	 * Replaced whole by applyConfig and never edited in place; getAdList hands out copies.
	 */
	private ArrayList<String> adList = new ArrayList<String>();

	/**
	 * Lazily created; synchronized so two threads calling first cannot make two instances.
	 */
	public static synchronized AdlibPlatform getInstance() {
		if (instance == null) {
			instance = new AdlibPlatform();
		}
		return instance;
	}

	public static String getCachePath(Context context) {
		// Under the app's cache directory, so the system may clear it when storage runs low.
		return context.getCacheDir().getAbsolutePath() + "/adlib";
	}

	/** On exit: drops the images and ads held in memory. */
	public static void releaseResources() {
		// The image loader throws when used before its init, hence the isInited check; any other
		// failure is ignored so the exchange cache is still cleared.
		try {
			if (ImageLoader.getInstance().isInited()) {
				ImageLoader.getInstance().clearMemoryCache();
			}
		} catch (Exception e) {
		}
		ExchangeAdCache.getInstance().clear();
	}

	//////////////////////////////////////////////////
	// Config
	//////////////////////////////////////////////////

	/** Registers the manager and asks the gateway for its key's config, which goes to manager.onPlatformEvent. */
	public void init(Context context, String key, final AdlibManager manager) {
		// Registered even when key is null, though then no request is sent.
		registerManager(context, key, manager);
		if (key == null) {
			return;
		}
		// Bound to the main looper so onPlatformEvent runs on the UI thread; only messages with
		// what 2 are forwarded, and only while the manager is still registered.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 2 && isManaged(manager)) {
					manager.onPlatformEvent((String) msg.obj);
				}
			}
		};
		// Parameters go in the order key, pkg, udid, gaid, ua, carrier; each optional one is left
		// out when its value is null.
		Uri.Builder params = new Uri.Builder().appendQueryParameter("key", key);
		if (context != null) {
			params.appendQueryParameter("pkg", context.getPackageName());
		}
		appendDeviceParams(params);
		if (userAgent != null) {
			params.appendQueryParameter("ua", userAgent);
		}
		if (carrierName != null) {
			params.appendQueryParameter("carrier", carrierName);
		}
		new HttpRequestTask(handler).enqueue(gatewayUrl, params, HttpRequestTask.HttpMethod.GET);
	}

	/** Adds the device id and the advertising id to a request. */
	public void appendDeviceParams(Uri.Builder params) {
		// Either id may still be null early on, e.g. before GaidFetchTask finishes, and is then
		// simply omitted.
		String udid = UdidStore.getInstance().udid;
		if (udid != null) {
			params.appendQueryParameter("udid", udid);
		}
		if (advertisingId != null) {
			params.appendQueryParameter("gaid", advertisingId);
		}
	}

	/** Applies the key-independent config: the banner source order, the settings and the engine info. */
	public void applyConfig(JSONObject json) {
		// A missing "ads" keeps the previous order; an empty array empties it.
		JSONArray ads = json.optJSONArray("ads");
		if (ads != null) {
			ArrayList<String> list = new ArrayList<String>();
			for (int i = 0; i < ads.length(); i++) {
				list.add(ads.optString(i));
			}
			adList = list;
		}
		JSONObject s = json.optJSONObject("settings");
		if (s != null) {
			// Each setting missing from the object keeps its current value.
			settings.adPercent = s.optInt("ad_percent", settings.adPercent);
			settings.intersDelaySeconds = s.optInt("inters_delay", settings.intersDelaySeconds);
			int interval = s.optInt("inters_interval", settings.intersIntervalSeconds);
			// A zero or negative interval is ignored so the getter stays above 0 for the preload
			// timer, e.g. inters_interval 0 leaves 60 in place.
			if (interval > 0) {
				settings.intersIntervalSeconds = interval;
			}
			settings.intersRecentSeconds = s.optInt("inters_recent", settings.intersRecentSeconds);
			settings.interstitialDisplayEnabled = s.optBoolean("inters_display", settings.interstitialDisplayEnabled);
		}
		engineInfo.engineLength = json.optLong("engine_length", engineInfo.engineLength);
	}

	/** The banner sources ("10" native, "20" exchange, "30" gapping, "40" rtb) in the gateway's order. */
	public ArrayList<String> getAdList() {
		// A copy, so callers may reorder or trim it without touching the stored order.
		return new ArrayList<String>(adList);
	}

	//////////////////////////////////////////////////
	// Managers and handlers
	//////////////////////////////////////////////////

	public void registerManager(Context context, String key, AdlibManagerCore core) {
		synchronized (managers) {
			// Duplicates are skipped, so registering twice needs only one unregister.
			if (!managers.contains(core)) {
				managers.add(core);
			}
		}
	}

	public void bindManager(Context context, String key, AdlibManagerCore core, Handler handler, AdListener listener) {
		registerManager(context, key, core);
		if (handler != null) {
			// Stored under the core's toString, the same name unregisterManager removes.
			registerHandler(core.toString(), handler);
		}
	}

	public void unregister(AdlibManager manager) {
		unregisterManager(manager);
	}

	public void unregisterManager(AdlibManagerCore core) {
		synchronized (managers) {
			managers.remove(core);
		}
		// Both the plain and the "_preload" names are cleared; a handler registered under any
		// other name outlives the manager.
		handlers.remove(core.toString());
		handlers.remove(core.toString() + "_preload");
		// The current manager field is cleared only when it points at the core being removed.
		if (manager == core) {
			manager = null;
			hasManager = false;
		}
	}

	public boolean isManaged(AdlibManager manager) {
		synchronized (managers) {
			return managers.contains(manager);
		}
	}

	public void registerHandler(String name, Handler handler) {
		if (handler == null) {
			handlers.remove(name);
		} else {
			handlers.put(name, handler);
		}
	}

	public Handler getHandler(String name) {
		// A null name returns null, since the Hashtable would throw on a null key.
		return name == null ? null : handlers.get(name);
	}

	//////////////////////////////////////////////////
	// Stored values
	//////////////////////////////////////////////////

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** The value stored under name for the key, "" when missing. */
	public String getString(Context context, String name, String key) {
		// The stored key is name and key joined by "_", e.g. name "last" and key "abc" give
		// "last_abc"; a null key becomes "null" in the string.
		return prefs(context).getString(name + "_" + key, "");
	}

	public void putString(Context context, String name, String key, String value) {
		// apply writes to disk asynchronously, but getString sees the new value right away.
		prefs(context).edit().putString(name + "_" + key, value).apply();
	}

	public long getLong(Context context, String name, String key) {
		// 0 when nothing is stored under the joined key.
		return prefs(context).getLong(name + "_" + key, 0);
	}

	public void putLong(Context context, String name, String key, long value) {
		prefs(context).edit().putLong(name + "_" + key, value).apply();
	}

	public String getPreference(Context context, String name) {
		// Uses the name unprefixed, unlike getString; GaidFetchTask keeps "gaid" here.
		return prefs(context).getString(name, "");
	}

	public void setPreference(Context context, String name, String value) {
		prefs(context).edit().putString(name, value).apply();
	}

	//////////////////////////////////////////////////
	// Availability and display
	//////////////////////////////////////////////////

	public boolean isContextValid(Context context) {
		// A non-Activity context always counts as valid; an Activity counts only until it starts
		// finishing.
		return context != null && !(context instanceof Activity && ((Activity) context).isFinishing());
	}

	public boolean isNetworkAvailable(Context context) {
		// Any exception, such as a null context or a missing network-state permission, reports no
		// network.
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		} catch (Exception e) {
			return false;
		}
	}

	public boolean isAvailable(Context context) {
		return isContextValid(context) && isNetworkAvailable(context);
	}

	/** A full-screen ad needs a running Activity and the network. */
	public boolean isFullScreenAvailable(Context context) {
		// A non-Activity context such as the application fails here even with a network.
		return context instanceof Activity && isAvailable(context);
	}

	private static DisplayMetrics metrics(Context context) {
		return context.getResources().getDisplayMetrics();
	}

	public int getDisplayWidth(Context context) {
		return metrics(context).widthPixels;
	}

	public int getDisplayHeight(Context context) {
		return metrics(context).heightPixels;
	}

	public int dpToPx(Context context, int dp) {
		// Adds 0.5 before truncating to round, e.g. 10 dp at density 2.75 gives 27.5 + 0.5 = 28
		// px.
		return (int) (dp * metrics(context).density + 0.5f);
	}

	public int pxToDp(Context context, int px) {
		// Same rounding, e.g. 100 px at density 3 gives 33.3 + 0.5, truncated to 33 dp.
		return (int) (px / metrics(context).density + 0.5f);
	}

	//////////////////////////////////////////////////
	// Clicks
	//////////////////////////////////////////////////

	/** The click-tracking address of an ad's target: the click server, which records and redirects. */
	public String buildClickUrl(Context context, String url, String key) {
		// The click server's address comes from the gateway URL; a null key is sent as an empty
		// value, and the target follows the device ids as "url".
		Uri.Builder b = Uri.parse(AdlibUrls.get("click")).buildUpon().appendQueryParameter("key", key == null ? "" : key);
		appendDeviceParams(b);
		return b.appendQueryParameter("url", url).build().toString();
	}

	/** Reports the click to the click server and opens the target in the browser; false when there is none. */
	public boolean openClickUrl(Context context, String url, String id, int action, int inventory, int svc) {
		// Nothing is reported when there is no target.
		if (context == null || url == null || url.equals("")) {
			return false;
		}
		// Extends the click-tracking URL with act, inventory and svc.
		Uri.Builder report = Uri.parse(buildClickUrl(context, url, id)).buildUpon()
				.appendQueryParameter("act", String.valueOf(action))
				.appendQueryParameter("inventory", String.valueOf(inventory))
				.appendQueryParameter("svc", String.valueOf(svc));
		// Sent without a handler, so its result is ignored and the report goes out even if opening
		// the browser fails below.
		new HttpRequestTask(null).enqueue(report.build().toString(), null, HttpRequestTask.HttpMethod.GET);
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK;
			// without it Android throws.
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			// E.g. no installed app can open the URL; logged and returned as false so callers do
			// not count a click.
			LogUtil.getInstance().exception(AdlibPlatform.class, e);
			return false;
		}
	}

	public boolean handleClick(Context context, String url, String id, int action, int inventory, int svc) {
		return openClickUrl(context, url, id, action, inventory, svc);
	}

	public void openAction(Activity activity, String url, String key, int action, int inventory, int svc) {
		openClickUrl(activity, url, key, action, inventory, svc);
	}

	//////////////////////////////////////////////////
	// Images and views
	//////////////////////////////////////////////////

	public void loadImage(String uri, ImageView view) {
		ImageLoader.getInstance().displayImage(uri, view);
	}

	/** Calls back once the image is shown. */
	public void loadImage(String uri, ImageView view, final Handler.Callback callback) {
		// The callback runs only on success; a failed or cancelled load never calls it, and it
		// receives an empty message.
		ImageLoader.getInstance().displayImage(uri, view, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View v, Bitmap loadedImage) {
				callback.handleMessage(Message.obtain());
			}
		});
	}

	public void displayImage(String uri, ImageAware imageAware) {
		ImageLoader.getInstance().displayImage(uri, imageAware);
	}

	public void unregisterImage(ImageView view) {
		// Cancels a pending load so a late image does not land in a reused or released view.
		ImageLoader.getInstance().cancelDisplayTask(view);
	}

	public void detachView(View view) {
		// Removes only from a ViewGroup parent; a view with no parent is left as it is.
		if (view != null && view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	public void releaseView(View view) {
		if (view != null) {
			// Clearing the listener drops the view's reference to its click handler before it
			// leaves its parent.
			view.setOnClickListener(null);
			detachView(view);
		}
	}

	public void releaseImageView(ImageView view) {
		if (view != null) {
			// Cancelled before clearing, otherwise a running load could set the image again.
			unregisterImage(view);
			view.setImageDrawable(null);
		}
	}

	public void releaseWebView(WebView view) {
		if (view != null) {
			// Stopped and detached before destroy, since a WebView must be out of the view
			// hierarchy when destroyed.
			view.stopLoading();
			detachView(view);
			view.destroy();
		}
	}

	//////////////////////////////////////////////////
	// Downloads
	//////////////////////////////////////////////////

	public int getDownloadCount(String url) {
		// 0 for a URL never counted.
		DownloadCount c = downloadCounts.get(url);
		return c == null ? 0 : c.count;
	}

	/** 0 none, 1 running, 2 failed, 3 done. */
	public int getDownloadState(String url) {
		Integer state = downloadStates.get(url);
		return state == null ? 0 : state;
	}

	public void setDownloadState(String url, int state) {
		// Any int is stored as given; only the values listed on getDownloadState carry a meaning.
		downloadStates.put(url, state);
	}
}
