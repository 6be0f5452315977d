/*
 * canShow parses the ad with AdInfo and builds a single content view. Markup goes into a
 * JavaScript-enabled NonLeakingWebView; otherwise the image goes into an AdlibExIntersImageView.
 * canShow then sizes the container and adds the content. onAdShown fires the impression URL, and
 * onAdHidden hands the content to AdlibPlatform for release. Both work only on the adInfo and
 * content that a successful canShow left behind.
 */
package com.rentanix.adlib.platform.interstitial.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.rentanix.adlib.AdlibInterstitialView;
import com.rentanix.adlib.ads.AdInfo;
import com.rentanix.adlib.exad.view.AdlibExIntersImageView;
import com.rentanix.adlib.exad.view.NonLeakingWebView;
import com.rentanix.adlib.platform.AdlibPlatform;
import com.rentanix.adlib.util.HttpRequestTask;

import org.json.JSONObject;

/**
 * Interstitial view of an exchange ad (adMode 21, AdInfo's shape): the HTML markup in a web view
 * (drawtype 0) or the image. A tap, or a navigation inside the markup, opens the click URL and
 * goes to adClickListener.
 */
public class AdlibAdInterstitialExchange extends AdlibInterstitialView {
	/**
	 * Passed to openClickUrl with each click so the click is tied to this key.
	 */
	protected final String adlibKey;
	private AdInfo adInfo = null;
	private View content = null;

	public AdlibAdInterstitialExchange(Context context, String adlibKey) {
		super(context);
		this.adlibKey = adlibKey;
	}

	@Override
	public boolean canShow(Object adData) {
		try {
			adInfo = new AdInfo((JSONObject) adData);
		} catch (Exception e) {
			return false;
		}
		// Markup wins only when drawType is 0; a drawType of 0 without markup falls through to the
		// image branch.
		if (adInfo.drawType == 0 && adInfo.adMarkup != null) {
			NonLeakingWebView webView = new NonLeakingWebView(context);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Every navigation counts as a click, and returning true stops the web view,
					// so it never leaves the ad's markup.
					onAdClicked(url);
					return true;
				}
			});
			webView.loadDataWithBaseURL("", adInfo.adMarkup, "text/html", "utf-8", null);
			content = webView;
		} else if (adInfo.imageUrl != null) {
			AdlibExIntersImageView imageView = new AdlibExIntersImageView(context, adInfo);
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onAdClicked(adInfo.clickUrl);
				}
			});
			// Starts the image load right away, so the image can be ready by the time the view is
			// shown.
			imageView.loadImage(null);
			content = imageView;
		} else {
			return false;
		}
		// Black first, then bgColor if it parses; an unparsable value such as "#zz" keeps the
		// black.
		setBackgroundColor(Color.BLACK);
		if (adInfo.bgColor != null) {
			try {
				setBackgroundColor(Color.parseColor(adInfo.bgColor));
			} catch (Exception e) {
			}
		}
		// displayMode 6 is match-parent; the other modes computed the size in px.
		if (displayMode != 6 && pixelWidth > 0 && pixelHeight > 0) {
			setLayoutParams(new ViewGroup.LayoutParams(pixelWidth, pixelHeight));
		}
		addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		return true;
	}

	/**
	 * A null or empty URL is ignored completely, so adClickListener hears only about clicks that
	 * opened something.
	 */
	private void onAdClicked(String url) {
		if (url == null || url.equals("")) {
			return;
		}
		AdlibPlatform.getInstance().openClickUrl(context, url, adlibKey, 1, 2, 1);
		if (adClickListener != null) {
			adClickListener.onClick(this);
		}
	}

	@Override
	public void onAdShown() {
		// Fire-and-forget request with a null handler; its result is never checked.
		if (adInfo != null && adInfo.impressionUrl != null && !adInfo.impressionUrl.equals("")) {
			new HttpRequestTask(null).enqueue(adInfo.impressionUrl, null, HttpRequestTask.HttpMethod.GET);
		}
	}

	@Override
	public void onAdHidden() {
		// Each content type is released its own way; an image view is also released as a plain
		// view.
		if (content instanceof WebView) {
			AdlibPlatform.getInstance().releaseWebView((WebView) content);
		} else if (content instanceof AdlibExIntersImageView) {
			AdlibPlatform.getInstance().releaseImageView((AdlibExIntersImageView) content);
			AdlibPlatform.getInstance().releaseView(content);
		}
		// Cleared so that a second onAdHidden call releases nothing.
		content = null;
	}
}
