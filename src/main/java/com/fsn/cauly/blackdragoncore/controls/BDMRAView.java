/*
 * Calls from other threads reach the view through handler. Each message code maps a creative
 * request to a UI-thread step that ends with the matching bridge confirmation. Scripts wait in
 * pendingScripts until onPageFinished marks the page loaded. bridge.initializeView succeeds once,
 * at page load or at the first size change after it. The size moves between DEFAULT, RESIZED and
 * expanded. leaveDefault saves the original box and layout size the first time the view leaves
 * DEFAULT, and close goes back one step.
 */
package com.fsn.cauly.blackdragoncore.controls;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fsn.cauly.Y.ViewLayout;
import com.fsn.cauly.blackdragoncore.webbridge.OrmmaBridge;

import java.util.ArrayList;

/**
 * A WebView that shows an HTML ad creative and drives its ORMMA bridge: it registers the bridge and its scripts
 * before the creative loads, sends the first state once the page has loaded, and carries out on the UI thread what
 * the creative asks for (handler messages 100-108), confirming each to the creative. Sizes given to and reported by
 * the creative are in density-independent pixels. Give it an Activity context.
 */
public class BDMRAView extends WebView {
	/** What the view tells its owner. */
	public interface Listener {
		void onAction(ViewAction action, String url);

		void onLoadingCompleted();
	}

	/** A box (position and size) in the creative's units. */
	public static class Dimension implements Parcelable {
		public int x;
		public int y;
		public int width;
		public int height;

		public Dimension() {
		}

		Dimension(int x, int y, int width, int height) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(x);
			dest.writeInt(y);
			dest.writeInt(width);
			dest.writeInt(height);
		}
	}

	/** Properties the creative sends with expand and play; the view acts on none of them. */
	abstract static class Properties implements Parcelable {
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
		}
	}

	public static class ExpandProperties extends Properties {
	}

	public static class PlayerProperties extends Properties {
	}

	/**
	 * Bound to the main looper so requests posted from any thread touch the view on the UI thread.
	 * Each message's Bundle carries its arguments under the keys read below.
	 */
	public Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			switch (msg.what) {
			// The script goes back through evaluate, so it is queued if the page hasn't loaded
			// yet.
			case 100:
				evaluate(data.getString("script"));
				break;
			case 101:
				if (listener != null)
					listener.onLoadingCompleted();
				break;
			case 102:
				setVisibility(View.VISIBLE);
				bridge.confirmShow();
				break;
			case 103:
				setVisibility(View.INVISIBLE);
				bridge.confirmHide();
				break;
			case 104:
				close();
				break;
			case 105:
				resize(data.getInt("width"), data.getInt("height"));
				break;
			// Needs a Dimension under "dimension". The url may be absent.
			case 106:
				expand((Dimension) data.getParcelable("dimension"),
						data.getString("url"));
				break;
			case 107:
				play(data.getString("url"), "audio/*");
				break;
			case 108:
				play(data.getString("url"), "video/*");
				break;
			}
		}
	};

	private final OrmmaBridge bridge;
	/**
	 * Only handed to bridge.initializeView, and it holds no state of its own.
	 */
	private final ViewLayout layout = new ViewLayout();
	private final ArrayList<String> pendingScripts = new ArrayList<String>();
	private Listener listener;
	/**
	 * Set by runPendingTask after each page load and cleared when expand loads a new URL, so
	 * scripts also wait for that page.
	 */
	private boolean pageLoaded = false;
	/**
	 * Keeps initializeView to one successful call. A false result lets the next page load or size
	 * change try again.
	 */
	private boolean viewInitialized = false;
	private boolean keyboardShown = false;
	/**
	 * close tests this first, so an expand made from the resized state closes back to the resized
	 * size.
	 */
	private boolean expanded = false;
	private ViewSizeType sizeType = ViewSizeType.DEFAULT;
	// the default box and layout size, kept while the view is resized or expanded
	private Dimension defaultDim;
	/**
	 * Layout params from before leaving DEFAULT, which may be MATCH_PARENT or WRAP_CONTENT. close
	 * restores them.
	 */
	private int defaultWidth;
	private int defaultHeight;
	private int resizedWidth;
	private int resizedHeight;

	public BDMRAView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Queued scripts run before initializeView, so the page already has them when the
				// first state is sent.
				runPendingTask();
				if (!viewInitialized)
					viewInitialized = bridge.initializeView(layout);
			}
		});
		getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						checkKeyboard();
					}
				});
		// The bridge is created after the listeners are set. onVisibilityChanged can run during
		// super(), while bridge is still null, hence its null test.
		bridge = new OrmmaBridge(this, context);
		bridge.initializeBridge(false);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/** Runs the script in the page, from any thread; scripts given before the page has loaded wait for it. */
	public void evaluate(final String js) {
		if (js == null)
			return;
		// Off the main thread the call reposts itself, so pageLoaded and pendingScripts are only
		// touched on the UI thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					evaluate(js);
				}
			});
		} else if (pageLoaded) {
			evaluateJavascript(js, null);
		} else {
			pendingScripts.add(js);
		}
	}

	/** Runs the scripts kept while the page was loading. */
	public void runPendingTask() {
		pageLoaded = true;
		// Scripts run in the order they were queued, and their results are discarded.
		for (String script : pendingScripts)
			evaluateJavascript(script, null);
		pendingScripts.clear();
	}

	public void fireAction(final ViewAction action, final String url) {
		// Posted so the listener always runs on the main thread, whatever thread calls fireAction.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onAction(action, url);
			}
		});
	}

	/** The view's box: its place on the screen and the size its layout gives it. */
	public Dimension getViewDimension() {
		int[] location = new int[2];
		getLocationOnScreen(location);
		ViewGroup.LayoutParams params = getLayoutParams();
		// A fixed width in the layout params wins over the measured width, so a size set by
		// setSize is reported before layout applies it. MATCH_PARENT and WRAP_CONTENT are negative
		// and fall back to getWidth. Example: density 2 with params of 640x100 gives 320x50.
		int width = params != null && params.width >= 0 ? params.width
				: getWidth();
		int height = params != null && params.height >= 0 ? params.height
				: getHeight();
		return new Dimension(toDp(location[0]), toDp(location[1]),
				toDp(width), toDp(height));
	}

	public Dimension getDimension(ViewSizeType type) {
		switch (type) {
		case MAX_SCREEN:
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			return new Dimension(0, 0, toDp(metrics.widthPixels),
					toDp(metrics.heightPixels));
		case MAX_SIZE:
			// The activity content area. Before it is laid out its width is 0, and the whole
			// screen is used instead.
			View content = getRootView().findViewById(android.R.id.content);
			if (content == null || content.getWidth() == 0)
				return getDimension(ViewSizeType.MAX_SCREEN);
			return new Dimension(0, 0, toDp(content.getWidth()),
					toDp(content.getHeight()));
		case DEFAULT:
			// While resized or expanded, DEFAULT reports the box saved by leaveDefault rather than
			// the current box.
			return defaultDim != null ? defaultDim : getViewDimension();
		default:
			return getViewDimension();
		}
	}

	private void resize(int width, int height) {
		// Runs first so that the box saved is the one from before any change of size.
		leaveDefault();
		expanded = false;
		sizeType = ViewSizeType.RESIZED;
		// The creative gives dp. At density 2.0, 320x50 becomes 640x100 px. The size is kept so a
		// close from expanded can restore it.
		resizedWidth = toPx(width);
		resizedHeight = toPx(height);
		setSize(resizedWidth, resizedHeight);
		bridge.confirmResize();
	}

	private void expand(Dimension dim, String url) {
		leaveDefault();
		expanded = true;
		setSize(toPx(dim.width), toPx(dim.height));
		// With a URL, the expanded view loads a new page. pageLoaded is cleared so scripts queue
		// again, and the bridge is set up afresh for that page.
		if (url != null && url.length() > 0) {
			pageLoaded = false;
			bridge.initializeBridge(false);
			loadUrl(url);
		}
		bridge.confirmExpand();
	}

	// back from expanded to the size before it, or from resized to the default size
	private void close() {
		// Example: from DEFAULT, a resize, then an expand, then a close clears expanded and
		// restores the resized size. A second close returns to DEFAULT and the saved size.
		if (expanded)
			expanded = false;
		else
			sizeType = ViewSizeType.DEFAULT;
		if (sizeType == ViewSizeType.RESIZED) {
			setSize(resizedWidth, resizedHeight);
		} else if (defaultDim != null) {
			setSize(defaultWidth, defaultHeight);
			// Cleared so the next leaveDefault saves the box afresh and getDimension(DEFAULT)
			// measures the view again.
			defaultDim = null;
		}
		bridge.confirmClose(sizeType);
	}

	private void leaveDefault() {
		// Only the first step away from DEFAULT saves the box. A resize followed by an expand
		// therefore keeps the original size, not the resized one.
		if (defaultDim == null) {
			defaultDim = getViewDimension();
			ViewGroup.LayoutParams params = getLayoutParams();
			// Without layout params, WRAP_CONTENT is assumed, and that is what close restores.
			defaultWidth = params != null ? params.width
					: ViewGroup.LayoutParams.WRAP_CONTENT;
			defaultHeight = params != null ? params.height
					: ViewGroup.LayoutParams.WRAP_CONTENT;
		}
	}

	private void setSize(int width, int height) {
		ViewGroup.LayoutParams params = getLayoutParams();
		// A view that isn't attached may have no params, so new ones are made. setLayoutParams
		// then requests a layout.
		if (params == null)
			params = new ViewGroup.LayoutParams(width, height);
		params.width = width;
		params.height = height;
		setLayoutParams(params);
	}

	private void play(String url, String type) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(url), type);
		try {
			// Starts a viewer for the media. When none is installed, the error is printed and
			// nothing else happens.
			getContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	// the soft keyboard is taken to show when it covers more than a quarter of the window
	private void checkKeyboard() {
		View root = getRootView();
		Rect visible = new Rect();
		getWindowVisibleDisplayFrame(visible);
		// Example: with a root 2000 px tall and a visible frame of 1200 px, 800 px are hidden.
		// That is more than 500, so the keyboard counts as shown.
		boolean shown = root.getHeight() - visible.height() > root.getHeight() / 4;
		// Only changes are sent, so the bridge hears each transition once.
		if (shown != keyboardShown) {
			keyboardShown = shown;
			bridge.onKeyboardChange(shown);
		}
	}

	private int toDp(int px) {
		// Rounded to the nearest whole dp, so at density 1.5 a width of 100 px reads as 67 dp.
		return Math.round(px / getResources().getDisplayMetrics().density);
	}

	private int toPx(int dp) {
		return Math.round(dp * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		// Before initialization, a size change after the page has loaded retries initializeView.
		// Afterwards the change is reported as a screen change, except while resized or expanded,
		// when defaultDim is set.
		if (!viewInitialized && pageLoaded)
			viewInitialized = bridge.initializeView(layout);
		else if (viewInitialized && defaultDim == null)
			bridge.confirmScreenChange();
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (viewInitialized)
			bridge.confirmScreenChange();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if (bridge != null)
			bridge.onVisibilityChanged(visibility);
	}

	@Override
	protected void onDetachedFromWindow() {
		// The bridge's monitors are stopped before the view leaves the window.
		bridge.stopAllMonitors();
		super.onDetachedFromWindow();
	}
}
