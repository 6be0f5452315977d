/*
 * One activity shows either an interstitial ad or a dialog page, chosen by the intent's "type"
 * extra; any other type finishes at once. For an interstitial, onCreate looks up the handler and
 * builds the ad view for the mode. It then wraps the view in a dimmed frame with a close button,
 * marks the ad shown and sends the shown message. The closed flag makes hide() run at most once,
 * whether the user taps close, presses back or the activity is destroyed. So the handler gets at
 * most one closed message.
 */
package com.rentanix.adlib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.rentanix.adlib.dlg.DialogAdManager;
import com.rentanix.adlib.exad.view.NonLeakingWebView;
import com.rentanix.adlib.platform.AdlibPlatform;
import com.rentanix.adlib.platform.interstitial.ads.AdlibAdInterstitialExchange;
import com.rentanix.adlib.platform.interstitial.ads.AdlibAdInterstitialNative;
import com.rentanix.adlib.platform.interstitial.match.AdlibIntersMatchParentGapping;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * The full-screen ad. type "interstitial": shows "data" by "adMode" (11 native, 21 exchange, 31 gapping) with a close
 * button. Shown (8528) and closed (8527) go to the handler registered for the manager: "amc", with
 * "_preload" appended for a preloaded ad. For the "@start" and "@exit" positions the day of the
 * show is stored as inters_display_date of "mediaKey", which AdlibManager reads to allow one such
 * show a day. An ad that cannot be shown sends -1 and closes the screen. type "dialog": see showDialog.
 */
public class AdlibDialogActivity extends Activity {
	/**
	 * Null when no handler is registered under the name; send() then does nothing.
	 */
	private Handler handler = null;
	private AdlibInterstitialView adView = null;
	private AdlibIntersMatchParent matchView = null;
	/**
	 * Set before every early finish(), so onDestroy does not run hide() for a screen that never
	 * showed an ad.
	 */
	private boolean closed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// A dialog screen leaves handler, adView and matchView null. A later hide() from close or
		// onDestroy therefore only sets closed.
		if (extras != null && "dialog".equals(extras.getString("type"))) {
			showDialog(extras);
			return;
		}
		if (extras == null || !"interstitial".equals(extras.getString("type"))) {
			closed = true;
			finish();
			return;
		}
		String amc = extras.getString("amc");
		// For example, amc "main" with preload true looks up "main_preload", so a preloaded ad
		// reports to its own handler.
		handler = AdlibPlatform.getInstance().getHandler(extras.getBoolean("preload") ? amc + "_preload" : amc);

		// Must come after the handler lookup, because mode 31 hands the handler to the match view.
		// As a side effect, this sets adView or matchView.
		View view = createAdView(extras);
		if (view == null) {
			closed = true;
			// -1 tells the handler that nothing was shown. closed is set first, so onDestroy sends
			// no closed message as well.
			send(-1);
			finish();
			return;
		}
		FrameLayout root = new FrameLayout(this);
		// An alpha of 0xCC is 204 of 255, so the black behind the ad is about 80% opaque.
		root.setBackgroundColor(0xCC000000);
		ViewGroup.LayoutParams size = view.getLayoutParams();
		// The ad keeps its own layout size if it set one, and otherwise fills the frame; either
		// way it is centred.
		root.addView(view, new FrameLayout.LayoutParams(size == null ? ViewGroup.LayoutParams.MATCH_PARENT : size.width,
				size == null ? ViewGroup.LayoutParams.MATCH_PARENT : size.height, Gravity.CENTER));
		setContentWithClose(root);

		// Exactly one of adView and matchView is set whenever createAdView returned a view.
		if (adView != null) {
			adView.onAdShown();
		} else {
			matchView.show();
		}
		String position = extras.getString("position");
		if ("@start".equals(position) || "@exit".equals(position)) {
			// The day is written as year, month and day digits in the default time zone, so two
			// days compare as plain strings.
			AdlibPlatform.getInstance().putString(this, "inters_display_date", extras.getString("mediaKey"),
					new SimpleDateFormat("yyyyMMdd").format(new Date()));
		}
		send(AdlibManagerCore.INTERSTITIAL_SHOWED);
	}

	/**
	 * type "dialog": the page of the dialog "did" from the dialog server, or the campaign page
	 * "url", with a close button. A link in it opens as a click and closes the dialog.
	 */
	private void showDialog(Bundle extras) {
		final String did = extras.getString("did");
		String url = extras.getString("url");
		// A given url takes precedence over the dialog server's page for did.
		if (url == null) {
			url = DialogAdManager.getInstance().getDialogUrl(did);
		}
		NonLeakingWebView webView = new NonLeakingWebView(this);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String link) {
				// Every link navigation counts as a click and closes the dialog. Returning true
				// keeps the web view from loading the link itself.
				AdlibPlatform.getInstance().handleClick(AdlibDialogActivity.this, link, did, 1, 2, 1);
				finish();
				return true;
			}
		});
		webView.loadUrl(url);
		FrameLayout root = new FrameLayout(this);
		root.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentWithClose(root);
	}

	/** Shows root with a close button at its top right. */
	private void setContentWithClose(FrameLayout root) {
		Button close = new Button(this);
		close.setText("Close");
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		// Added last, so it is drawn above the ad or page.
		root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.RIGHT));
		setContentView(root);
	}

	/** The view for the ad, null when the mode has none or the data does not make an ad. */
	private View createAdView(Bundle extras) {
		String key = extras.getString("mediaKey");
		JSONObject data;
		try {
			// Missing or malformed data gives null, which onCreate treats as an ad that cannot be
			// shown.
			data = new JSONObject(extras.getString("data"));
		} catch (Exception e) {
			return null;
		}
		switch (extras.getInt("adMode")) {
		case 11:
			adView = new AdlibAdInterstitialNative(this, key);
			break;
		case 21:
			adView = new AdlibAdInterstitialExchange(this, key);
			break;
		case 31:
			matchView = new AdlibIntersMatchParentGapping(this, key);
			// The gapping view validates the data itself and reports through the same handler. It
			// returns here, so it skips the isFull and canShow steps below.
			if (!matchView.checkValidation(data)) {
				return null;
			}
			matchView.setDialog(true);
			matchView.setIntersHandler(handler);
			return matchView;
		default:
			return null;
		}
		// isFull makes the ad fill the frame; otherwise the ad is shown with margins.
		if (extras.getBoolean("isFull")) {
			adView.setMatchParent(true);
		} else {
			adView.showWithMargins(true, false);
		}
		// canShow decides on the parsed data. When it is false, onCreate gets null and closes the
		// screen with -1.
		return adView.canShow(data) ? adView : null;
	}

	private void send(int what) {
		if (handler != null) {
			handler.sendMessage(Message.obtain(handler, what));
		}
	}

	private void hide() {
		// closed is set first, so a second close or a later onDestroy does not repeat the hide or
		// the closed message.
		closed = true;
		if (adView != null) {
			adView.onAdHidden();
		}
		if (matchView != null) {
			matchView.stop();
		}
		send(AdlibManagerCore.INTERSTITIAL_CLOSED);
	}

	private void close() {
		// The back key and the close button both come here; the guard makes a second tap do
		// nothing.
		if (!closed) {
			hide();
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		close();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only the gapping view is paused and resumed along with the activity.
		if (matchView != null) {
			matchView.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (matchView != null) {
			matchView.onResume();
		}
	}

	@Override
	protected void onDestroy() {
		// Covers the activity ending without close(), for example when the system finishes it; the
		// handler still gets the closed message once.
		if (!closed) {
			hide();
		}
		if (matchView != null) {
			// Destroyed after hide() has stopped it.
			matchView.onDestroy();
		}
		super.onDestroy();
	}
}
