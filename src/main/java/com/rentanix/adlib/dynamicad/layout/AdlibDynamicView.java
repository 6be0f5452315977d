/*
 * A frame layout that shows one dynamic ad, either HTML markup in a web view or an image, and
 * reports to the handler given to setHandler. setAd drops any previous content through release()
 * and builds the new child; a finished page or a loaded bitmap sets loaded and sends what=1 with
 * this view, while a click sends what=2. Web clicks, from in-page navigation and from new windows
 * alike, go to AdlibPlatform.handleClick instead of being shown, and the clicked flag limits their
 * what=2 message to one. Each attach to a window fires the ad's impression URL.
 */
package com.rentanix.adlib.dynamicad.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.rentanix.adlib.ads.AdInfo;
import com.rentanix.adlib.exad.view.NonLeakingWebView;
import com.rentanix.adlib.platform.AdlibPlatform;
import com.rentanix.adlib.util.HttpRequestTask;
import com.rentanix.adlib.util.LogUtil;

public class AdlibDynamicView extends FrameLayout {
	
	/**
	 * Only the two-argument constructor sets this; it builds the child views and is passed to
	 * handleClick.
	 */
	public Context context = null;
	
	public AdInfo adData = null;
	
	/**
	 * Passed with every click to AdlibPlatform.handleClick.
	 */
	String adId = null;
	
	/**
	 * Receives what=1 (obj is this view) when content has loaded and what=2 on a click; when null,
	 * nothing is sent.
	 */
	Handler handler = null;
	
	/**
	 * Set on a finished page or a non-null bitmap; release() does not reset it.
	 */
	public boolean loaded = false;
	
	public ImageView imageView = null;
	
	public NonLeakingWebView webView = null;
	
	/**
	 * Only cleared here, in release(), which first removes all its callbacks and messages.
	 */
	Handler delayHandler = null;
	
	/**
	 * Set on the first web click so later web clicks still reach handleClick but send no second
	 * what=2; image clicks do not check it.
	 */
	boolean clicked = false;
	
	public AdlibDynamicView(Context context) { 
		super(context);
	}
	
	public AdlibDynamicView(Context context, String adId) { 
		super(context);
		this.context = context;
		this.adId = adId;
	}
	
	/**
	 * Cancels pending work, releases the image and web views and clears the layout.
	 */
	void release() {
		if (delayHandler != null) {
			delayHandler.removeCallbacksAndMessages(null);
			delayHandler = null;
		}
		
		// Platform release calls are wrapped so a failure still lets the references below be
		// dropped and the children removed.
		try {
			if (imageView != null) {
				AdlibPlatform.getInstance().releaseImageView(imageView);
				AdlibPlatform.getInstance().releaseView(imageView);
			}
			if (webView != null) {
				webView.stopLoading();
				AdlibPlatform.getInstance().releaseWebView(webView);
			}
		} catch(Exception e) {
		}
		
		if (imageView != null) {
			imageView.clearFocus();
			imageView = null;
		}
		if (webView != null) {
			webView.clearFocus();
			webView = null;
		}
		// Leaves the layout empty so setAd can add a fresh child.
		AdlibDynamicView.this.removeAllViews();
	}
	
	public String getBgColor() {
		return adData != null ? adData.bgColor : null;
	}
	
	@Override
	protected void onAttachedToWindow() {
		try {
			// Runs on every attach, so a view that is detached and attached again sends the
			// impression again.
			if (adData != null && adData.impressionUrl != null) {
				HttpRequestTask httpRequestTask = new HttpRequestTask();
				httpRequestTask.enqueue(adData.impressionUrl, null, HttpRequestTask.HttpMethod.GET);
			}
		} catch(Exception e) {
			
		}
		super.onAttachedToWindow();
	}
	
	/**
	 * Builds the ad's view: the markup in a web view (drawtype 0), else the image. The handler
	 * gets what=1 once it has loaded.
	 */
	public void setAd(AdInfo info) {
		// release() runs first so an earlier web or image view, and any delayed work, is gone
		// before the new child is added.
		release();
		adData = info;
		if (info.drawType == 0) {
			webView = new NonLeakingWebView(context);
			webView.getSettings().setJavaScriptEnabled(true);
			// Needed for NewWindowChromeClient.onCreateWindow to be called when the markup opens a
			// new window.
			webView.getSettings().setSupportMultipleWindows(true);
			webView.setWebViewClient(new DynamicWebViewClient());
			webView.setWebChromeClient(new NewWindowChromeClient(this));
			webView.loadDataWithBaseURL("", info.adMarkup, "text/html", "utf-8", null);
			addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		} else {
			imageView = new ImageView(context);
			imageView.setOnClickListener(new ImageClickListener(this));
			addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			// The result arrives in ImageLoadListener, which either sends what=1 or releases the
			// view.
			ImageLoader.getInstance().displayImage(info.imageUrl, imageView, new ImageLoadListener(this));
		}
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	public final class DynamicWebViewClient extends WebViewClient {
		
		private DynamicWebViewClient() {
		}
		
		@Override
		public final void onPageFinished(WebView view, String url) {
			
			LogUtil.getInstance().debug(getClass(), "[onPageFinished] url:" + url);
			
			loaded = true;
			// obj carries this view so the handler can tell which ad finished.
			if (handler != null) handler.sendMessage(Message.obtain(handler, 1, AdlibDynamicView.this));
		}
		
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			LogUtil.getInstance().i(getClass(), "[shouldOverrideUrlLoading] url:" + url);
			
			try {
				if (view != null) view.stopLoading();
				// Returning true below keeps the ad's web view on its markup; the URL is only
				// passed to handleClick.
				AdlibPlatform.getInstance().handleClick(context, url, adId, 1, 2, 1);
				if (handler != null && !clicked) {
					clicked = true;
					handler.sendMessage(Message.obtain(handler, 2));
				}
			} catch (Exception e) {
			}
			
			return true;
		}
		
	}
	
	public static final class ImageLoadListener
		implements ImageLoadingListener
	{
		final AdlibDynamicView dynamicView;

		public ImageLoadListener(AdlibDynamicView dynamicView)
		{
			this.dynamicView = dynamicView;
		}

		@Override
		public final void onLoadingStarted(String imageUri, View view)
		{
		}

		@Override
		public final void onLoadingCancelled(String imageUri, View view)
		{
			LogUtil.getInstance().debug(getClass(), "onLoadingCancelled - imagUri : " + imageUri);
		}

		@Override
		public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
		{
			LogUtil.getInstance().debug(getClass(), "onLoadingComplete - imagUri : " + imageUri + ", loadedImage : " + loadedImage);
			if (loadedImage != null)
			{
				this.dynamicView.loaded = true;
				if (this.dynamicView.handler != null)
					this.dynamicView.handler.sendMessage(Message.obtain(this.dynamicView.handler, 1, this.dynamicView));
			}
			else
			{
				// A null bitmap counts as a failure: the view is cleared and the handler gets no
				// message.
				this.dynamicView.release();
			}
		}

		@Override
		public final void onLoadingFailed(String imageUri, View view, FailReason failReason)
		{
			LogUtil.getInstance().debug(getClass(), "onLoadingFailed - imagUri : " + imageUri + ", failReason : " + failReason.getType());
			// Failure sends nothing to the handler; the view is just left empty.
			this.dynamicView.release();
		}
	}
	
	public static final class ImageClickListener
		implements View.OnClickListener
	{
		final AdlibDynamicView dynamicView;

		public ImageClickListener(AdlibDynamicView dynamicView)
		{
			this.dynamicView = dynamicView;
		}

		@Override
		public final void onClick(View view)
		{
			// Unlike web clicks this ignores clicked, so each click for which handleClick returns
			// true sends another what=2 message.
			if ((AdlibPlatform.getInstance().handleClick(this.dynamicView.context, this.dynamicView.adData.clickUrl, this.dynamicView.adId, 1, 2, 1)) && (
				this.dynamicView.handler != null))
				this.dynamicView.handler.sendMessage(Message.obtain(this.dynamicView.handler, 2));
		}
	}
	
	public static final class NewWindowChromeClient extends WebChromeClient
	{
		final AdlibDynamicView dynamicView;

		public NewWindowChromeClient(AdlibDynamicView dynamicView)
		{
			super();
			this.dynamicView = dynamicView;
		}

		@Override
		public final boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
		{
			// This WebView only catches the new window's first URL and is not added to any layout
			// here.
			WebView windowView = new WebView(this.dynamicView.getContext());
			windowView.setWebViewClient(new WebViewClient()
			{
				@Override
				public final void onPageStarted(WebView view, String url, Bitmap favicon)
				{
					LogUtil.getInstance().debug(getClass(), "onPageStarted - url:" + url);
					try
					{
						// Loading stops at the first page start, the URL goes to handleClick and the window's
						// WebView is released. clicked limits the handler message to once.
						if (view != null) view.stopLoading();
						AdlibPlatform.getInstance().handleClick(dynamicView.context, url, dynamicView.adId, 1, 2, 1);
						if (dynamicView.handler != null && !dynamicView.clicked)
						{
							dynamicView.clicked = true;
							dynamicView.handler.sendMessage(Message.obtain(dynamicView.handler, 2));
						}
						AdlibPlatform.getInstance().releaseWebView(view);
					}
					catch (Exception e)
					{
					}
				}
			});
			((WebView.WebViewTransport)resultMsg.obj).setWebView(windowView);
			// Handing the WebView through the transport and sending the message completes the
			// window request; returning true tells the web view a window was made.
			resultMsg.sendToTarget();
			return true;
		}
	}
	
}
