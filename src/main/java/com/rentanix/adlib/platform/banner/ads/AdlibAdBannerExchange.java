/*
 * The page's first finish cancels the source's pending handler messages, sends the impression URL
 * of the ad cached under the key, and reports the type to the banner with handleAdType(4). Every
 * navigation the page attempts is blocked and routed through openClickUrl, and only a successful
 * open is reported to the banner as an action. fail cancels the same handler and passes control to
 * the banner's next source.
 */
package com.rentanix.adlib.platform.banner.ads;

import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.rentanix.adlib.ads.AdInfo;
import com.rentanix.adlib.exad.ExchangeAdCache;
import com.rentanix.adlib.exad.view.NonLeakingWebView;
import com.rentanix.adlib.platform.AdlibPlatform;
import com.rentanix.adlib.platform.banner.AdlibAdBanner;
import com.rentanix.adlib.util.HttpRequestTask;

import java.lang.ref.WeakReference;

/**
 * The exchange source of the banner: holds the ad's HTML in a web view. The ad counts as shown
 * once the page has finished loading; a navigation from the page is a click.
 */
public class AdlibAdBannerExchange extends FrameLayout {

	/** Reports the loaded page as the shown ad and turns navigations into clicks. */
	public class AdWebViewClient extends WebViewClient {
		/**
		 * onPageFinished can fire more than once for one page, e.g. after redirects; this flag
		 * limits the work to the first call.
		 */
		private boolean finished = false;

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (finished) {
				return;
			}
			finished = true;
			if (handler != null) {
				// Cancels the pending messages so the fail timer cannot fire after the ad has
				// shown.
				handler.removeCallbacksAndMessages(null);
			}
			sendImpression();
			parent.handleAdType(4);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (AdlibPlatform.getInstance().openClickUrl(context, url, adlibKey, 1, 1, 1)) {
				parent.notifyAdAction();
			}
			// Always true, so the web view itself never navigates away from the ad.
			return true;
		}
	}

	public Context context;
	public Handler handler = null;
	public boolean hasBgColor = false;
	public int adWidth = 0;
	public int adHeight = 0;
	/**
	 * Weak, so this source does not keep the web view alive; the lifecycle calls skip it once it
	 * is collected.
	 */
	public WeakReference<NonLeakingWebView> webView = null;

	private final AdlibAdBanner parent;
	private final String adlibKey;

	public AdlibAdBannerExchange(AdlibAdBanner parent, Context context, String adlibKey) {
		this(parent, context, adlibKey, 0, 0);
	}

	public AdlibAdBannerExchange(AdlibAdBanner parent, Context context, String adlibKey, int width, int height) {
		super(context);
		this.parent = parent;
		this.context = context;
		this.adlibKey = adlibKey;
		this.adWidth = width;
		this.adHeight = height;
	}

	/** Reports the shown ad to its impression URL, once per loaded page. */
	private void sendImpression() {
		try {
			// A null key is replaced by an empty one for the cache lookup; any failure reading the
			// cached ad is swallowed and no impression is sent.
			String url = new AdInfo(ExchangeAdCache.getInstance().get(adlibKey == null ? "" : adlibKey)).impressionUrl;
			if (url != null && !url.equals("")) {
				new HttpRequestTask(null).enqueue(url, null, HttpRequestTask.HttpMethod.GET);
			}
		} catch (Exception e) {
		}
	}

	/** Gives up this source: the fail timer is cancelled and the banner tries its next source. */
	public void fail() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		parent.tryNextAd();
	}

	public void onPause() {
		if (webView != null && webView.get() != null) {
			webView.get().onPause();
		}
	}

	public void onResume() {
		if (webView != null && webView.get() != null) {
			webView.get().onResume();
		}
	}
}
