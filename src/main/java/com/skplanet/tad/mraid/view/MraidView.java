/*
 * Hosts one MRAID creative in a WebView and tracks its MRAID state. Loading ends on the first
 * onPageFinished, which injects the scripts and moves to DEFAULT. expand and resize move to
 * EXPANDED or RESIZED, and close either returns to DEFAULT or raises onClosed. Every state change
 * is pushed to the page through mraid._setState, the TadController bridge calls in from
 * JavaScript, and listener, screenListener and AdActivity hear about events. destroyView tears
 * down the bridge and the view.
 */
package com.skplanet.tad.mraid.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.skplanet.tad.AdActivity;
import com.skplanet.tad.common.AdLog;
import com.skplanet.tad.common.SdkContext;
import com.skplanet.tad.controller.AdInfo;
import com.skplanet.tad.controller.AdScreenListener;
import com.skplanet.tad.controller.PostEventSender;
import com.skplanet.tad.mraid.controller.TadController;
import com.skplanet.tad.view.InterstitialDialog;

import java.util.Locale;

/**
 * MRAID 크리에이티브를 보여주는 WebView. 페이지가 끝나면 tad_mraid.js와 tad.js를 넣고, TadController를
 * "tadBridge"로 등록한다. 보여지면 노출 이벤트(0)를 한 번 보낸다(확장 뷰는 보내지 않는다).
 */
@SuppressLint({"SetJavaScriptEnabled", "ViewConstructor"})
public class MraidView extends WebView {

	/** Name under which the TadController is registered; tad_mraid.js and tad.js call it. */
	public static final String BRIDGE_NAME = "tadBridge";

	public enum MraidViewType {
		INLINE, INTERSTITIAL, EXPANDED, FLOATING
	}

	public enum MraidState {
		LOADING, DEFAULT, EXPANDED, RESIZED, HIDDEN
	}

	private final MraidViewType viewType;
	private final AdInfo adInfo;
	private final AdScreenListener screenListener;
	private final MraidViewListener listener;
	private final TadController controller;
	private final Handler ui = new Handler(Looper.getMainLooper());

	// Only setState changes this, so the Java field and the page's mraid state always move
	// together.
	private MraidState state = MraidState.LOADING;
	// Remembered so that an expand with no URL can reopen this same page.
	private String loadedUrl;
	// Lets only the first onPageFinished inject the scripts and fire ready. Later page finishes,
	// such as redirects, pass through.
	private boolean loaded = false;
	private boolean impressionSent = false;
	private boolean closed = false;
	private boolean closeTimeReported = false;
	private boolean useCustomClose = false;
	private InterstitialDialog expandDialog;
	private int defaultWidth;
	private int defaultHeight;

	public MraidView(Context context, MraidViewType type, AdInfo adInfo, AdScreenListener screenListener, MraidViewListener listener) {
		super(context);
		this.viewType = type;
		this.adInfo = adInfo;
		this.screenListener = screenListener;
		this.listener = listener;

		setBackgroundColor(Color.TRANSPARENT);
		getSettings().setJavaScriptEnabled(true);
		// The bridge is registered before any page loads, so the creative's scripts can reach it
		// from the start.
		controller = new TadController(this, context);
		addJavascriptInterface(controller, BRIDGE_NAME);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (!loaded && !closed) {
					loaded = true;
					// The order matters: scripts first so mraid exists, then the DEFAULT state,
					// then ready. The creative therefore sees a usable state when its ready
					// handler runs.
					injectScripts();
					setState(MraidState.DEFAULT);
					evaluateJavascript("mraid._fireReady();", null);
					if (MraidView.this.listener != null) {
						MraidView.this.listener.onLoaded(MraidView.this);
					}
				}
			}
		});
	}

	private void injectScripts() {
		SdkContext sdkContext = SdkContext.getInstance(getContext());
		StringBuilder js = new StringBuilder();
		// A script missing from SdkContext is skipped. With both missing, an empty string is
		// evaluated.
		if (sdkContext.getTadMraidJs() != null) {
			js.append(sdkContext.getTadMraidJs()).append('\n');
		}
		if (sdkContext.getTadJs() != null) {
			js.append(sdkContext.getTadJs()).append('\n');
		}
		evaluateJavascript(js.toString(), null);
	}

	private int dpToPx(int dp) {
		// For example, 50 dp at density 2.0 gives 100 px; the cast drops any fraction.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	/** dp sizes; -1 (or any size not above 0) fills the parent. */
	private void setSize(int widthDp, int heightDp) {
		// For example, setSize(320, -1) at density 2.0 gives a view 640 px wide and MATCH_PARENT
		// tall.
		setLayoutParams(new ViewGroup.LayoutParams(widthDp > 0 ? dpToPx(widthDp) : ViewGroup.LayoutParams.MATCH_PARENT,
				heightDp > 0 ? dpToPx(heightDp) : ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private void setState(MraidState newState) {
		state = newState;
		// The page sees the lower-case name, so RESIZED becomes 'resized'. Locale.US keeps the
		// lower-casing the same on every device locale.
		evaluateJavascript("mraid._setState('" + newState.name().toLowerCase(Locale.US) + "');", null);
	}

	private void sendEvent(int code, AdInfo info) {
		// Each event runs on its own new thread, off the caller's thread.
		new Thread(new PostEventSender(getContext(), code, info)).start();
	}

	/** The creative is on screen: sends the impression once (an expanded view none) and tells the creative. */
	private void becomeViewable() {
		// The flag makes the several display callbacks count one impression between them, while
		// the page still hears viewable on every call.
		if (!impressionSent && viewType != MraidViewType.EXPANDED) {
			impressionSent = true;
			sendEvent(0, adInfo);
		}
		evaluateJavascript("mraid._setViewable(true);", null);
	}

	@Override
	public void loadUrl(String url) {
		// Recorded before loading so that expand can fall back to it.
		loadedUrl = url;
		super.loadUrl(url);
	}

	public MraidState getState() {
		return state;
	}

	public MraidViewType getMraidViewType() {
		return viewType;
	}

	public AdInfo getEventParams() {
		return adInfo;
	}

	public void setCreativeSize(int width, int height) {
		setSize(width, height);
	}

	public void setViewSize(int width, int height) {
		setSize(width, height);
	}

	public void setAdSize(int width, int height) {
		setSize(width, height);
	}

	public void setUseCustomClose(boolean useCustomClose) {
		this.useCustomClose = useCustomClose;
	}

	public void onDisplayed() {
		becomeViewable();
	}

	public void onShown() {
		becomeViewable();
	}

	public void notifyLoaded() {
		becomeViewable();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (listener != null) {
			listener.onTouched(this);
		}
		return super.onTouchEvent(event);
	}

	/** Opens the expanded view in a dialog: the given url, or this creative's page when it is empty. */
	public void expand(String url) {
		// Only an inline or floating creative in DEFAULT can expand. A second expand while
		// EXPANDED, or one from an interstitial, does nothing.
		if (state != MraidState.DEFAULT || (viewType != MraidViewType.INLINE && viewType != MraidViewType.FLOATING)) {
			return;
		}
		expandDialog = new InterstitialDialog(getContext(), TextUtils.isEmpty(url) ? loadedUrl : url, adInfo, useCustomClose, false, false,
				MraidViewType.EXPANDED, screenListener);
		expandDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// A dialog dismissed from its own detach reports twice; the first one counts.
				if (state != MraidState.EXPANDED) {
					return;
				}
				// Dropping the dialog and restoring DEFAULT lets the creative expand again.
				expandDialog = null;
				setState(MraidState.DEFAULT);
				listener.onExpandClosed(MraidView.this);
			}
		});
		// The state is set to EXPANDED before show, so the dismiss listener's state check passes
		// when the dialog later closes.
		setState(MraidState.EXPANDED);
		expandDialog.show();
		listener.onExpanded(this);
	}

	/** Resizes in place to width x height dp until the creative closes. */
	public void resize(int width, int height) {
		// Resizing is allowed again while RESIZED. A view with no layout params yet is left alone.
		if (state != MraidState.DEFAULT && state != MraidState.RESIZED || getLayoutParams() == null) {
			return;
		}
		ViewGroup.LayoutParams params = getLayoutParams();
		// The size is saved only on the first resize. After 300x250 and then 320x480, close still
		// restores the size from before 300x250.
		if (state == MraidState.DEFAULT) {
			defaultWidth = params.width;
			defaultHeight = params.height;
		}
		params.width = dpToPx(width);
		params.height = dpToPx(height);
		// Setting the params back on the view makes it lay out again at the new size.
		setLayoutParams(params);
		setState(MraidState.RESIZED);
		listener.onResized(this);
	}

	/** The creative's close: undoes an expand or resize, or else closes the view. */
	public void close() {
		if (state == MraidState.EXPANDED) {
			if (expandDialog != null) {
				// Dismissing fires the dismiss listener set in expand, which restores DEFAULT and
				// reports onExpandClosed.
				expandDialog.dismiss();
			}
		} else if (state == MraidState.RESIZED) {
			ViewGroup.LayoutParams params = getLayoutParams();
			params.width = defaultWidth;
			params.height = defaultHeight;
			setLayoutParams(params);
			setState(MraidState.DEFAULT);
			listener.onResizeClosed(this);
		} else {
			// From DEFAULT, LOADING or HIDDEN, the whole view closes.
			closeView();
		}
	}

	/** Raises onClosed once. */
	public void closeView() {
		if (!closed) {
			// Once set, this flag also stops onPageFinished from starting a view that was closed
			// before it finished loading.
			closed = true;
			if (listener != null) {
				listener.onClosed(this);
			}
		}
	}

	public void prepareClose() {
		// Tells the page it is hidden and no longer viewable while the WebView is still alive to
		// run the script.
		setState(MraidState.HIDDEN);
		evaluateJavascript("mraid._setViewable(false);", null);
	}

	public void finishClose() {
		// Stops loading and turns JavaScript off, so the page can run no further scripts.
		stopLoading();
		getSettings().setJavaScriptEnabled(false);
	}

	/** Sends how long an expanded view was open, once: 10000 + s (X button) or 20000 + s (dismissed). */
	public void reportCloseTime(int code) {
		if (!closeTimeReported) {
			closeTimeReported = true;
			sendEvent(code, adInfo);
		}
	}

	/** Adds an "X" button to the top right of the container. */
	public void addCloseButton(FrameLayout container, View.OnClickListener clickListener) {
		TextView button = new TextView(getContext());
		button.setText("X");
		button.setTextColor(Color.WHITE);
		button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		button.setGravity(Gravity.CENTER);
		button.setBackgroundColor(0xB0000000);
		button.setOnClickListener(clickListener);
		// The button is a 36 dp square, converted to pixels for this screen.
		int size = dpToPx(36);
		container.addView(button, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT));
	}

	private Message screenMessage(final int what) {
		// The Message carries a Runnable as its callback, so when it is dispatched to ui the
		// Runnable runs on the main thread. what 0 means present, 1 means dismiss, and any other
		// value means leave application.
		return Message.obtain(ui, new Runnable() {
			@Override
			public void run() {
				// Without a screen listener the event is dropped.
				if (screenListener == null) {
					return;
				}
				if (what == 0) {
					screenListener.onPresentScreen();
				} else if (what == 1) {
					screenListener.onDismissScreen();
				} else {
					screenListener.onLeaveApplication();
				}
			}
		});
	}

	private void registerScreenMessages() {
		// Registered again before every landing, so the messages point at this view's screen
		// listener.
		AdActivity.setOnPresentScreen(screenMessage(0));
		AdActivity.setOnDismissScreen(screenMessage(1));
		AdActivity.setOnLeaveApplication(screenMessage(2));
	}

	/** Opens a landing URL (or intent: URI) through AdActivity with the preferred browsers. */
	public void openLanding(final String url) {
		ui.post(new Runnable() {
			@Override
			public void run() {
				registerScreenMessages();
				// With a null adInfo, no preferred browser list is passed.
				AdActivity.openUri(getContext(), url, adInfo != null ? adInfo.preferredBrowsers : null);
			}
		});
	}

	/** Starts AdActivity for a video or calendar request; its screen callbacks reach the screen listener. */
	public void startLanding(final Intent intent) {
		ui.post(new Runnable() {
			@Override
			public void run() {
				registerScreenMessages();
				getContext().startActivity(intent);
			}
		});
	}

	public void sendEventCode(int code) {
		sendEvent(code, adInfo);
	}

	public void sendEventCodeWithProducts(int code, String products) {
		try {
			// The copy keeps the products on this one event and leaves the shared adInfo
			// unchanged. If the copy fails, the error is logged and no event is sent.
			AdInfo info = adInfo.copy();
			info.products = products;
			sendEvent(code, info);
		} catch (CloneNotSupportedException e) {
			AdLog.error("MraidView.sendEventCodeWithProducts()", e);
		}
	}

	public void redirectEventCode(int code, String url) {
		// The event is sent before the landing opens.
		sendEventCode(code);
		openLanding(url);
	}

	public void redirectEventCodeWithProducts(int code, String products, String url) {
		sendEventCodeWithProducts(code, products);
		openLanding(url);
	}

	public void releaseContent() {
		stopLoading();
	}

	public void clear() {
		releaseContent();
	}

	public void destroyView() {
		// Teardown order: dismiss the expanded dialog, stop the controller's listeners, unhook the
		// bridge and detach from the parent. This leaves nothing attached when destroy runs last.
		if (expandDialog != null) {
			expandDialog.dismiss();
		}
		controller.stopAllListeners();
		removeJavascriptInterface(BRIDGE_NAME);
		if (getParent() instanceof ViewGroup) {
			((ViewGroup) getParent()).removeView(this);
		}
		destroy();
	}

	public void release() {
		destroyView();
	}
}
