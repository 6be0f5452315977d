/*
 * Shows one interstitial ad from a JSON object, either as HTML markup in a WebView when drawType
 * is 0 or as an image view for any other value. checkValidation must run first: it parses the
 * object into adData and adds a hidden progress bar, which show() reveals and the page or image
 * callbacks hide again. A tap on the image, a navigation inside the page, or a new window opened
 * by the markup goes to openClickUrl with this slotId and sends message 2 to intersHandler. show()
 * sends -1 instead when no ad was parsed. stop, onDetachedFromWindow and onDestroy all drop the
 * current web or image view through releaseViews.
 */
package com.rentanix.adlib.platform.interstitial.match;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.rentanix.adlib.AdlibIntersMatchParent;
import com.rentanix.adlib.ads.AdInfo;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.rentanix.adlib.exad.view.AdlibExIntersImageView;
import com.rentanix.adlib.exad.view.NonLeakingWebView;
import com.rentanix.adlib.platform.AdlibPlatform;
import com.rentanix.adlib.util.LogUtil;

import org.json.JSONObject;

public class AdlibIntersMatchParentSmart extends AdlibIntersMatchParent {
	/**
	 * Passed to every openClickUrl call so the click is reported against this slot.
	 */
	String slotId = null;
	ProgressBar progressBar = null;
	/**
	 * Markup copied from adData when show() takes the WebView branch.
	 */
	private String htmlData = null;
	AdInfo adData;

	private NonLeakingWebView webView;
	private AdlibExIntersImageView imageView;

	public AdlibIntersMatchParentSmart(Context context, String slotId) {
		super(context);
		this.slotId = slotId;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean checkValidation(Object ad) {
		try {
			adData = new AdInfo((JSONObject) ad);

			// The bar is added here, invisible, so that show() only needs to change its
			// visibility.
			progressBar  = new ProgressBar(getContext());
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			progressBar.setLayoutParams(layoutParams);
			progressBar.setVisibility(INVISIBLE);
			addView(progressBar);

			if(adData != null){
				return true;
			}
		} catch (Exception e) {

		}
		return false;
	}

	@Override
	public void show() {
		// show() without a successful checkValidation reports -1 to the handler and builds no
		// view.
		if(adData == null){
			if(intersHandler != null){
				intersHandler.sendEmptyMessage(-1);
			}

		}else{
			if(progressBar != null){
				progressBar.setVisibility(View.VISIBLE);
			}
            // 일반 서버 광고
            //====================================================================================================================================================
			if(adData.drawType == 0){
				htmlData = adData.adMarkup;

				webView = new NonLeakingWebView(getContext());
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				params.gravity = Gravity.CENTER;
				webView.setLayoutParams(params);
				webView.setBackgroundColor(Color.BLACK);

				// setLayerType exists from API 11; the software layer applies to this view only.
				if (Build.VERSION.SDK_INT >= 11)    webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
				webView.setVerticalScrollBarEnabled(false);
				webView.setHorizontalScrollBarEnabled(false);
				webView.getSettings().setLoadWithOverviewMode(true);
				webView.getSettings().setUseWideViewPort(true);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setSupportMultipleWindows(true);
				webView.getSettings().setDefaultTextEncodingName("utf-8");

				if (Build.VERSION.SDK_INT <= 16)
					webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
				// setAllowUniversalAccessFromFileURLs exists from API 16; on API 16 both guarded
				// calls run.
				if (Build.VERSION.SDK_INT >= 16)
					webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
				webView.setWebViewClient(new SmartWebViewClient());
				// With multiple windows enabled, window.open or target=_blank from the markup
				// arrives here. A throwaway WebView catches the first URL, stops it, sends it to
				// openClickUrl as a click instead of rendering it, and is released.
				webView.setWebChromeClient(new WebChromeClient() {
					@Override
					public final boolean onCreateWindow(WebView view, boolean isDialog, boolean userGesture, Message resultMsg) {
						WebView newWebView = new WebView(getContext());
						newWebView.setWebViewClient(new WebViewClient() {
							@Override
							public final void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
								LogUtil.getInstance().debug(getClass(), "onPageStarted - url:" + url);
								try {
									if(view != null){
										view.stopLoading();
									}
									AdlibPlatform.getInstance().openClickUrl(getContext(), url, slotId, 1, 2,1);
									if(intersHandler != null){
										intersHandler.sendEmptyMessage(2);
									}
									AdlibPlatform.getInstance().releaseWebView(view);
								} catch(Exception e) {}
							}
						});
						// The new WebView goes back through the transport in resultMsg, and
						// sendToTarget completes the hand-off; returning true reports that a
						// window was created.
						WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
						transport.setWebView(newWebView);
						resultMsg.sendToTarget();
						return true;
					}
					@Override
					public final void onProgressChanged(WebView view, int newProgress) {
						// The bar is hidden at 100 percent here and also in onPageFinished,
						// whichever comes first.
						if(newProgress == 100){
							if(progressBar != null){
								progressBar.setVisibility(View.GONE);
							}
						}
						super.onProgressChanged(view, newProgress);
					}
				});
				// The markup is loaded as data with an empty base URL rather than fetched from a
				// URL.
				webView.loadDataWithBaseURL("", htmlData, "text/html", "utf-8", null);
				addView(webView);

			} else{ // native
				imageView = new AdlibExIntersImageView(getContext(), adData);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				params.gravity = Gravity.CENTER;
				imageView.setLayoutParams(params);
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setBackgroundColor(Color.BLACK);
				// The view starts black; a bgColor that Color.parseColor rejects throws, the
				// exception is caught, and black stays.
				if (adData.bgColor != null) {
					try {
						imageView.setBackgroundColor(Color.parseColor(adData.bgColor));
					} catch (Exception e) {
					}
				}
				imageView.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						String url = adData.clickUrl;
						// A null or empty click URL makes the tap do nothing.
						if (adData != null && url != null && !url.equals("")) {
							AdlibPlatform.getInstance().openClickUrl(getContext(), url, slotId, 1, 2,1);
							if(intersHandler != null){
								intersHandler.sendEmptyMessage(2);
							}
						}
					}
				});
				// Only a completed load hides the progress bar; a failed load is only logged.
				imageView.loadImage(new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) { }
					@Override
					public void onLoadingCancelled(String imageUri, View view) { }
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
						if(progressBar != null){
							progressBar.setVisibility(View.GONE);
						}
					}
					@Override
					public void onLoadingFailed(String imagUri, View view, FailReason failReason) {
						LogUtil.getInstance().debug(getClass(), "onLoadingFailed - imagUri : " + imagUri + ", failReason : " + failReason.getType());
					}
				});
				addView(imageView);
			}
            //====================================================================================================================================================
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void stop() {
		// adData is kept, so a later show() can build the views again.
		releaseViews();
		if(progressBar != null){
			progressBar.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onDestroy() {
		releaseViews();
		// Only destroy also hands the progress bar to the platform for release.
		AdlibPlatform.getInstance().releaseView(progressBar);
		super.onDestroy();
	}

	@Override
	protected void onDetachedFromWindow() {
		releaseViews();
		if(progressBar != null){
			progressBar.setVisibility(View.GONE);
		}
		super.onDetachedFromWindow();
	}

	/**
	 * Each field is nulled after release, so the repeated calls from stop, onDetachedFromWindow
	 * and onDestroy release each view once; exceptions are swallowed.
	 */
	private void releaseViews(){
		try {
            if (webView != null) {
                webView.stopLoading();
                AdlibPlatform.getInstance().releaseWebView(webView);
                webView = null;
            }

            if (imageView != null) {
                AdlibPlatform.getInstance().releaseImageView(imageView);
                AdlibPlatform.getInstance().releaseView(imageView);
                imageView = null;
            }
		} catch (Exception e) {
		}
	}
	
	/**
	 * Intercepts every navigation from the loaded markup, so the ad page itself stays on screen
	 * while the target URL is sent on as a click.
	 */
	final class SmartWebViewClient extends WebViewClient {
		@Override
		public final void onPageFinished(WebView webview, String url) {
			LogUtil.getInstance().debug(getClass(), "[onPageFinished] url:" + url);
			if(progressBar != null){
				progressBar.setVisibility(View.GONE);
			}
		}
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			LogUtil.getInstance().info(getClass(), "[shouldOverrideUrlLoading] url:" + url);
			try {
				if(view != null){
					view.stopLoading();
				}
				AdlibPlatform.getInstance().openClickUrl(getContext(), url, slotId, 1, 2,1);
				if(intersHandler != null){
					intersHandler.sendEmptyMessage(2);
				}
			} catch(Exception e) {}
			// Returning true tells the WebView not to load the URL itself.
			return true;
		}
	}

}
