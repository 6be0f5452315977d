/*
 * Shows one banner ad inside this view by trying ad sources in the order given by a list of codes
 * until one delivers. query() resets the position, and loadAdAt() adds a child view for the
 * current code and asks that source's loader for an ad. Each loader's listener either advances
 * through tryNextAd() on error, or fills the child with content, after which handleAdType() keeps
 * only that child, reveals and animates it, and reports success. Two sets of weak references are
 * shared by these steps: one for the child still being requested and one for the child that
 * received an ad, which pause, resume and destroy act on.
 */
package com.rentanix.adlib.platform.banner;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.SubAdlibAdViewCore;
import com.rentanix.adlib.adrra.trid.TriDLoader;
import com.rentanix.adlib.ads.AdInfo;
import com.rentanix.adlib.exad.ExchangeAdCache;
import com.rentanix.adlib.exad.ExchangeAdListener;
import com.rentanix.adlib.exad.ExchangeAdLoader;
import com.rentanix.adlib.exad.view.NonLeakingWebView;
import com.rentanix.adlib.gapping.GappingAdListener;
import com.rentanix.adlib.gapping.GappingAdLoader;
import com.rentanix.adlib.gapping.GappingManager;
import com.rentanix.adlib.gapping.view.AdlibGappingBannerView;
import com.rentanix.adlib.nativead.NativeAdCache;
import com.rentanix.adlib.nativead.NativeAdListener;
import com.rentanix.adlib.nativead.NativeAdLoader;
import com.rentanix.adlib.nativead.aditem.AdlibNativeBannerV;
import com.rentanix.adlib.nativead.aditem.AdlibNativeCommon;
import com.rentanix.adlib.platform.AdlibPlatform;
import com.rentanix.adlib.platform.PlatformConstants;
import com.rentanix.adlib.platform.banner.ads.AdlibAdBannerExchange;
import com.rentanix.adlib.platform.banner.ads.AdlibAdBannerGapping;
import com.rentanix.adlib.platform.banner.ads.AdlibAdBannerNative;
import com.rentanix.adlib.platform.banner.ads.AdlibAdBannerRtb;
import com.rentanix.adlib.rtb.RtbAdCache;
import com.rentanix.adlib.rtb.RtbAdLoader;
import com.rentanix.adlib.unity.AdlibUnityPlugin;
import com.rentanix.adlib.util.HttpRequestTask;
import com.rentanix.adlib.util.LogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

import engine.ads.core.AdlibAdOptions.AdlibAdType;
import trid.gapping.sdk.type.AdlibGappingError;
import engine.ads.core.AdlibAdOptions.AdlibGappingMenuState;

public class AdlibAdBanner extends SubAdlibAdViewCore {
	
	/**
	 * Children whose ad request is still in flight, one per source; the views are kept alive by
	 * being children of this layout after addView(), not by these references.
	 */
	private WeakReference<AdlibAdBannerNative> nativeBanner;
	private WeakReference<AdlibAdBannerExchange> exchangeBanner;
	private WeakReference<AdlibAdBannerGapping> gappingBanner;
	private WeakReference<AdlibAdBannerRtb> rtbBanner;

	/**
	 * When a source's ad arrives, its listener moves the in-flight reference here and nulls the
	 * original, so these point at views that hold a received ad.
	 */
	private WeakReference<AdlibAdBannerNative> pendingNative;
	private WeakReference<AdlibAdBannerExchange> pendingExchange;
	private WeakReference<AdlibAdBannerGapping> pendingGapping;
	private WeakReference<AdlibAdBannerRtb> pendingRtb;

	private Context context;
	private AdlibManagerCore manager;

	private boolean testMode;
    /**
     * Requested ad size in dp; 0 means no size was given, which selects the test-mode or platform
     * source list and a 50 dp row.
     */
    private int width = 0;
    private int height = 0;
	
	private NativeAdLoader nativeLoader;
	private RtbAdLoader rtbLoader;
	private ExchangeAdLoader exchangeLoader;
	private GappingAdLoader gappingLoader;

	/**
	 * Position in adList of the source being tried; reset to 0 by query() and advanced only by
	 * tryNextAd().
	 */
	private int adIndex = 0;
	/**
	 * Source codes as strings, parsed by loadAdAt(): 10 native, 20 exchange, 30 gapping, 40 rtb;
	 * any other code ends the query through failed().
	 */
	private ArrayList<String> adList = new ArrayList<String>();
	
	/**
	 * True from query() until handleAdType() or failed(), so query() calls made while a chain of
	 * sources is running are ignored.
	 */
	private boolean loading = false;
	private String managerKey;
	
	/**
	 * Only calls super: context, manager and loaders stay null, so query() and the load path need
	 * an instance from a constructor that takes a manager.
	 */
	public AdlibAdBanner(Context context) {
		
		super(context);
	}

	public AdlibAdBanner(Context context, AttributeSet attr) {
		
		super(context, attr);
	}

	/**
	 * Stores context, manager and requested size, then builds the source list and loaders; manager
	 * must be non-null because initLoaders() reads its testMode.
	 */
	public AdlibAdBanner(Context context, AdlibManagerCore manager, int w, int h, boolean test)
	{
		super(context);
		
		this.context = context;
		this.manager = manager;
		this.testMode = test;
        this.width = w;
        this.height = h;
		
		initLoaders();
	}
	
	/**
	 * Same as the sized constructor with width and height 0, so buildAdList() falls through to the
	 * test-mode or platform list.
	 */
	public AdlibAdBanner(Context context, AdlibManagerCore manager, boolean test) {
		super(context);
		
		this.context = context;
		this.manager = manager;
		this.testMode = test;
        this.width = 0;
        this.height = 0;
		
		initLoaders();
	}

	/**
	 * Adds an empty child for the source at index and starts that source's request; the child
	 * stays hidden until its loader's listener fills it.
	 */
	private void loadAdAt(int index)
	{
		try
		{
			// Row height in dp is 50 unless both sizes are given, e.g. width 300 and height 250
			// give a 250 dp row, while width 300 and height 0 keep 50.
			int reqHeight = 50;
			if(width > 0 && height > 0) {
				reqHeight = height;
			}
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 
					AdlibPlatform.getInstance().dpToPx(this.context, reqHeight));

			// A non-numeric or null code throws NumberFormatException, which lands in the catch
			// below and fails the whole query.
			switch (Integer.parseInt(adList.get(index))) {
			
				case 20:
	
					// With both sizes nonzero the exchange view and its request carry them;
					// otherwise each uses its size-less form.
					if(width != 0 && height != 0) {
						this.exchangeBanner = new WeakReference<AdlibAdBannerExchange>(new AdlibAdBannerExchange(this, this.context, managerKey, width, height));
					} else {
						this.exchangeBanner = new WeakReference<AdlibAdBannerExchange>(new AdlibAdBannerExchange(this, this.context, managerKey));	
					}
					// get() is null only if the new view was already collected; then the query
					// fails instead of moving to the next source.
					if (this.exchangeBanner.get() != null) {
						this.exchangeBanner.get().setLayoutParams(params);
						// Added invisible so the previous ad stays in view; handleAdType() reveals
						// it once its content is ready.
						this.exchangeBanner.get().setVisibility(View.INVISIBLE);
						this.addView(this.exchangeBanner.get());
						if(width != 0 && height != 0) {
							this.exchangeLoader.request(1, width, height);
						} else {
							this.exchangeLoader.request(1);
						}
					} else {
						failed();
					}
					break;
					
				case 10:
					this.nativeBanner = new WeakReference<AdlibAdBannerNative>(new AdlibAdBannerNative(this, this.context, managerKey));
					if (this.nativeBanner.get() != null) {
						this.nativeBanner.get().setLayoutParams(params);
						this.nativeBanner.get().setVisibility(View.INVISIBLE);
						this.addView(this.nativeBanner.get());
						// The first argument to request() switches with the config flag; the
						// second stays 1.
						if (AdlibConfig.getInstance().useAltNativeType == true)
							this.nativeLoader.request(3, 1);
						else
							this.nativeLoader.request(1, 1);
					} else {
						failed();
					}
					break;
	
				case 30:
					this.gappingBanner = new WeakReference<AdlibAdBannerGapping>(new AdlibAdBannerGapping(this, this.context, managerKey));
					if (this.gappingBanner.get() != null) {
						this.gappingBanner.get().setLayoutParams(params);
						// Unlike the other sources this child is not hidden; its gapping content
						// view is attached only after the ad has loaded.
						this.addView(this.gappingBanner.get());
						this.gappingLoader.request(GappingAdLoader.TYPE_BANNER);
					} else {
						failed();
					}
					break;

				case 40:
					this.rtbBanner = new WeakReference<AdlibAdBannerRtb>(new AdlibAdBannerRtb(this, this.context, managerKey));
					if (this.rtbBanner.get() != null) {
						this.rtbBanner.get().setLayoutParams(params);
						this.rtbBanner.get().setVisibility(View.INVISIBLE);
						this.addView(this.rtbBanner.get());
						this.rtbLoader.request(3, 1);
					} else {
						failed();
					}
					break;
				// An unknown code stops the search here rather than advancing to the next entry.
				default:
					failed();
					break;
			}

		} catch(Exception e) {
			// Any exception while building the child or starting a request fails the whole query,
			// not just this source.
			LogUtil.getInstance().log(this.getClass(), e);
			failed();
		}
	}

	/**
	 * Resets the list position, builds the source list and creates the four loaders with their
	 * listeners; the listeners are what connect a request to display or to tryNextAd().
	 */
	private void initLoaders()
	{		
		this.adIndex = 0;
		buildAdList();

		this.setVerticalScrollBarEnabled(false);
		this.setHorizontalScrollBarEnabled(false);

		this.nativeLoader = new NativeAdLoader(this.context);
		this.nativeLoader.testMode = this.testMode;
		// The manager's test flag forces mode 1, otherwise the mode comes from PlatformConstants;
		// the gapping and rtb loaders follow the same rule, while the exchange loader takes its
		// constant in both cases.
		if (this.manager.testMode)
			this.nativeLoader.mode = 1;
		else
			this.nativeLoader.mode = PlatformConstants.SDK_NATIVE_AD_MODE;
		this.nativeLoader.listener = new NativeAdListener() {
			@Override
			public final void onLoadStart() {}

			@Override
			public final void onError(int errorCode) {
				LogUtil.getInstance().log(this.getClass(), "NB-onError:" + errorCode);
				// nativeBanner can already be null here, e.g. after query() cleared it; the empty
				// catch absorbs that and the chain still advances.
				try{ removeView((View)nativeBanner.get()); } catch (Exception e){}
				tryNextAd();
			}

			@Override
			public final void onExtraError(int i) {
			}

			@Override
			public final void onAdsLoaded(JSONObject response) {
				
				NativeAdCache.getInstance();
				AdlibNativeCommon ad = NativeAdCache.parseAd(response);
				LogUtil.getInstance().log(this.getClass(), "NB-onAdsLoaded:" + ad.toString());
				try {
					// Moving the view to pending first means a later query(), which clears only
					// in-flight references, does not drop the view about to be displayed.
					pendingNative = nativeBanner;
					nativeBanner = null;

					final AdlibAdBannerNative v = pendingNative.get();
					// If the view's context is no longer usable, the view's own fail() is called
					// and this listener stops without trying another source.
					if (!AdlibPlatform.getInstance().isContextValid(v.context)) {
						v.fail();
						return;
					}
					
					v.adItem = ad;
					
					// parseColor throws on a string it cannot read; the catch leaves the default
					// background and does not set hasBgColor.
					if (v.adItem.backgroundColor != null && !v.adItem.backgroundColor.equals("")) {
						try {
							v.setBackgroundColor(Color.parseColor(v.adItem.backgroundColor));
							v.hasBgColor = true;
						} catch (Exception e) {}
					}

					ImageView image = new ImageView(v.context);
					image.setBackgroundColor(Color.TRANSPARENT);
					// Fixed 320 x 50 dp image centered in the child, invisible until
					// handleAdType() makes the child's direct children visible.
					FrameLayout.LayoutParams param =
							new FrameLayout.LayoutParams(
									AdlibPlatform.getInstance().dpToPx(v.context, 320), AdlibPlatform.getInstance().dpToPx(v.context, 50));
					param.gravity = Gravity.CENTER;
					image.setLayoutParams(param);
					image.setVisibility(View.INVISIBLE);
					v.imageView = new WeakReference<ImageView>(image);
					if (v.imageView.get() != null) {
						// A video banner item also copies its video URL and play count onto the
						// view.
						if(v.adItem instanceof AdlibNativeBannerV) {
							v.isVideo = true;
							v.videoUrl = ((AdlibNativeBannerV)v.adItem).videoUrl;
							v.playCount = ((AdlibNativeBannerV)v.adItem).playCount;
						}
						
						v.addView(v.imageView.get());

						v.handler = new Handler();
						v.handler.postDelayed(new Runnable() {
							@Override
							public void run() {
							}
						}, 2000L);
						
						// handleAdType(2) runs from the image loader's callback, so the banner is
						// revealed only once loadImage() signals; the message itself is not
						// inspected.
						AdlibPlatform.getInstance().loadImage(v.adItem.imageUrl, v.imageView.get(), new Handler.Callback() {
							@Override
							public boolean handleMessage(Message msg) {
								handleAdType(2);
								return false;
							}
						});
					}
				} catch (Exception e) {
					// Exceptions here, including a collected view making get() return null, move
					// on to the next source.
					LogUtil.getInstance().log(this.getClass(), e);
					tryNextAd();
				}
			}

			@Override
			public final void onExtraAdsLoaded(JSONObject response) {
			}
		};
		
		this.exchangeLoader = new ExchangeAdLoader(this.context);
		this.exchangeLoader.mode = PlatformConstants.SDK_EXCHANGE_AD_MODE;
		this.exchangeLoader.testMode = this.testMode;
		this.exchangeLoader.listener = new ExchangeAdListener() {
			@Override
			public final void onError(int errorCode) {
				LogUtil.getInstance().log(this.getClass(), "EB-onError:" + errorCode);
				try{ removeView((View)exchangeBanner.get()); } catch (Exception e){}
				tryNextAd();
			}

			@Override
			public final void onAdsLoaded(JSONObject response) {
				
				LogUtil.getInstance().log(this.getClass(), "EB-onAdsLoaded:" + response);
				try {
					pendingExchange = exchangeBanner;
					exchangeBanner = null;

					// The click URL, background color and HTML markup used below all come from
					// this AdInfo.
					AdInfo adInfo = new AdInfo(response);
					
					final AdlibAdBannerExchange v = pendingExchange.get();
					if (!AdlibPlatform.getInstance().isContextValid(v.context)) {
						v.fail();
						return;
					}

					// set click url
					String clickUrl = adInfo.clickUrl;
					if (clickUrl != null && !clickUrl.equals("")) {
						v.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View paramView) {
							}
						});
					}
					
					// set bgColor
					String bgColor = adInfo.bgColor;
					if (bgColor != null && !bgColor.equals("")) {
						try {
							v.setBackgroundColor(Color.parseColor(bgColor));
							v.hasBgColor = true;
						} catch (Exception e) {}
					}

					// set HTML

					String htmlContents = adInfo.adMarkup;
					NonLeakingWebView webview = new NonLeakingWebView(v.context);

					// Page area in dp defaults to 320 x 50 and switches to the view's adWidth x
					// adHeight only when both are positive, e.g. 300 x 250 gives a 300 x 250 dp
					// area.
					int width = 320;
					int height = 50;
					if ( v.adWidth > 0 && v.adHeight > 0 ) {
						width = v.adWidth;
						height = v.adHeight;
					}
					FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
							AdlibPlatform.getInstance().dpToPx(v.context, width),
							AdlibPlatform.getInstance().dpToPx(v.context, height));
					param.gravity = Gravity.CENTER;
					webview.setLayoutParams(param);
					webview.setBackgroundColor(Color.TRANSPARENT);
					if (Build.VERSION.SDK_INT >= 11) {
						// setLayerType exists from API 11; with a software layer the page is drawn
						// without hardware acceleration.
						webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					}
					webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
					webview.setVerticalScrollBarEnabled(false);
					webview.setHorizontalScrollBarEnabled(false);
					webview.getSettings().setLoadWithOverviewMode(true);
					webview.getSettings().setUseWideViewPort(true);
					webview.getSettings().setJavaScriptEnabled(true);
					webview.getSettings().setSupportMultipleWindows(true);
					webview.getSettings().setDefaultTextEncodingName("utf-8");
					// Render priority is set up to API 16 and universal file access turned off
					// from API 16, so API 16 gets both settings.
					if (Build.VERSION.SDK_INT <= 16) {
						webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
					}
					if (Build.VERSION.SDK_INT >= 16) {
						webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
					}
					webview.setWebViewClient(v.new AdWebViewClient());
					// JavaScript alerts are confirmed at once and true is returned, so the page
					// continues without any dialog appearing.
					webview.setWebChromeClient(new WebChromeClient() {
						@Override
						public boolean onJsAlert(WebView view, String url, String message,
												 final android.webkit.JsResult jsResult) {
							jsResult.confirm();
							return true;
						}
					});

					v.webView = new WeakReference<>(webview);
					// Null markup fails the view at once instead of loading an empty page.
					if (v.webView.get() != null && htmlContents != null) {
						v.addView(v.webView.get());
						v.webView.get().setVisibility(View.INVISIBLE);
						// v.fail() is queued on a new handler to run 4000 ms after loading starts,
						// unless that handler's callbacks are removed before then.
						v.handler = new Handler();
						v.handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								v.fail();
							}
						}, 4000L);
						v.webView.get().loadDataWithBaseURL("", htmlContents, "text/html", "utf-8", null);
					} else {
						v.fail();
					}
				} catch (Exception e) {
					LogUtil.getInstance().log(this.getClass(), e);
					tryNextAd();
				}
			}
		};

		this.gappingLoader = new GappingAdLoader(this.context);
		this.gappingLoader.testMode = this.testMode;
		if (this.manager.testMode)
			this.gappingLoader.mode = 1;
		else
			this.gappingLoader.mode = PlatformConstants.SDK_GAPPING_AD_MODE;
		this.gappingLoader.listener = new GappingAdListener() {

			@Override
			public final void onError(int errorCode) {
				LogUtil.getInstance().log(this.getClass(), "GB-onError:" + errorCode);
				try {
					// This handler checks both the reference and its view before removing, then
					// clears the in-flight gapping reference before advancing.
					if (gappingBanner != null) {
						if (gappingBanner.get() != null) {
							removeView((View) gappingBanner.get());
						}
						gappingBanner.clear();
						gappingBanner = null;
					}
				} catch (Exception e) {}
				tryNextAd();
			}

			@Override
			public final void onAdsLoaded(JSONObject response) {
				
				LogUtil.getInstance().log(this.getClass(), "GB-onAdsLoaded:" + response);
				try {
					// drop the banners that were shown before
					try {
						if (pendingExchange != null) {
							if (pendingExchange.get() != null) {
								removeView((View) pendingExchange.get());
							}
							pendingExchange.clear();
							pendingExchange = null;
						}
					} catch (Exception e) {
						LogUtil.getInstance().error(AdlibAdBanner.this.getClass(), "Failed to remove ExchangeAD : " + e);
					}

					try {
						if (pendingNative != null) {
							if (pendingNative.get() != null) {
								removeView((View) pendingNative.get());
							}
							pendingNative.clear();
							pendingNative = null;
						}
					} catch (Exception e) {
						LogUtil.getInstance().error(AdlibAdBanner.this.getClass(), "Failed to remove NativeAD : " + e);
					}

					try {
						if (pendingGapping != null) {
							if (pendingGapping.get() != null) {
								removeView((View) pendingGapping.get());
							}
							pendingGapping.clear();
							pendingGapping = null;
						}
					} catch (Exception e) {
						LogUtil.getInstance().error(AdlibAdBanner.this.getClass(), "Failed to remove GappingAD : " + e);
					}

					try {
						if (pendingRtb != null) {
							if (pendingRtb.get() != null) {
								removeView((View) pendingRtb.get());
							}
							pendingRtb.clear();
							pendingRtb = null;
						}
					} catch (Exception e) {
						LogUtil.getInstance().error(AdlibAdBanner.this.getClass(), "Failed to remove ApplovinAD : " + e);
					}

					// From here the gapping view is pending; failures while reading the response
					// call v.fail() rather than tryNextAd().
					pendingGapping = gappingBanner;
					gappingBanner = null;

					JSONObject adObj;

					final AdlibAdBannerGapping v = pendingGapping.get();
					if (!AdlibPlatform.getInstance().isContextValid(v.context)) {
						v.fail();
						return;
					}

					try {
						adObj = response.getJSONObject("ad");
					} catch (Exception e) {
						LogUtil.getInstance().log(v.getClass(), e);
						v.fail();
						return;
					}

					// Refresh time and count are optional; a missing or non-integer value leaves
					// the view's field unchanged.
					try {
						v.refreshTime = adObj.getInt("cg_time");
					} catch (Exception e) {}
					try {
						v.irCount = adObj.getInt("cg_ircnt");
					} catch (Exception e) {}

					try {
						// imp is required: getString() throws when the key is absent, which
						// reaches the catch that fails the view; rule, view and interaction are
						// optional.
						v.impressionUrl = adObj.getString("imp");

						try {
							v.rule = adObj.getJSONObject("rule");
						} catch (Exception e) {}

						try {
							v.viewUrl = adObj.getString("view");
						} catch (Exception e) {}

						try {
							v.interaction = adObj.getString("interaction");
						} catch (Exception e) {}

						// Without a gapping path in the config the view is failed before the
						// response's package path is read.
						String path = AdlibConfig.getInstance().getGappingPath();
						LogUtil.getInstance().debug(v.getClass(), "b ver >>> 1127");
						LogUtil.getInstance().debug(v.getClass(), "b path >>> " + path);
						if(path == null) {
							v.fail();
							return;
						}

						if(response.getString("pak_path") == null) {
							v.fail();
							return;
						}
						
						v.packagePath = response.getString("pak_path");

						// The gapping view is created once per child and reused if the child
						// already has one.
						if (v.gappingView == null) {
							v.gappingView = new AdlibGappingBannerView(v.context);
							v.gappingView.setTag("GappingView");
							v.gappingView.setGappingLister(v);
						}

						AdlibGappingBannerView gappingView = v.gappingView;
						gappingView.homeDir = path;
						// the 3D loader needs OpenGL ES 2.0 or later
						if (((ActivityManager) gappingView.context.getSystemService(Context.ACTIVITY_SERVICE))
								.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000) {
							// A TriDLoader is created only once per gapping view, and only on
							// devices that pass the version check.
							if (gappingView.context != null && gappingView.triDLoader == null) {
								gappingView.triDLoader = new TriDLoader(gappingView.context, "1127", gappingView.triDListener);
							}
						} else {
							gappingView.notifyError(AdlibGappingError.ERROR_UNSUPPORTED_OPENGL);
						}
						// Menu disabled, content marked as a bottom banner, and content top set
						// from AdlibUnityPlugin's player check.
						v.gappingView.setGappingMenuState(AdlibGappingMenuState.DISABLE);
						v.gappingView.setContentsViewTop(AdlibUnityPlugin.instance().isUnityPlayer());
						v.gappingView.setContentsType(AdlibAdType.BANNER, "BOTTOM");

						// Only a loader reporting ready() leads to display; attaching the view and
						// calling handleAdType(1) are posted to the main looper so the view tree
						// changes on the UI thread.
						if (v.gappingView.triDLoader != null && v.gappingView.triDLoader.ready()) {
							new Handler(Looper.getMainLooper()).post(new Runnable() {

								@Override
								public void run() {
									v.addView(v.gappingView);
									handleAdType(1);
								}
							});
						} else {
							v.fail();
						}

					} catch (Exception e) {
						LogUtil.getInstance().log(v.getClass(), e);
						v.fail();
					}
				} catch (Exception e) {
					LogUtil.getInstance().log(this.getClass(), e);
					tryNextAd();
				}
			}
		};

		this.rtbLoader = new RtbAdLoader(this.context);
		this.rtbLoader.testMode = this.testMode;
		if (this.manager.testMode)
			this.rtbLoader.mode = 1;
		else
			this.rtbLoader.mode = PlatformConstants.SDK_RTB_AD_MODE;
		// The rtb loader reuses the native listener interface, but its response is parsed by
		// RtbAdCache.
		this.rtbLoader.listener = new NativeAdListener() {
			@Override
			public final void onLoadStart() {}

			@Override
			public final void onError(int errorCode) {
				LogUtil.getInstance().log(this.getClass(), "RB-onError:" + errorCode);
				try{ removeView((View)rtbBanner.get()); } catch (Exception e){}
				tryNextAd();
			}

			@Override
			public final void onExtraError(int i) {
			}

			@Override
			public final void onAdsLoaded(JSONObject response) {
				
				RtbAdCache.getInstance();
				AdlibNativeCommon ad = RtbAdCache.parseAd(response);
				LogUtil.getInstance().log(this.getClass(), "RB-onAdsLoaded:" + ad.toString());
				try {
					pendingRtb = rtbBanner;
					rtbBanner = null;

					AdlibAdBannerRtb v = pendingRtb.get();
					if (!AdlibPlatform.getInstance().isContextValid(v.context)) {
						v.fail();
						return;
					}
					
					v.adItem = ad;
					
					// Background is set to white, unlike native and exchange, which take the ad's
					// own color.
					try {
						v.setBackgroundColor(Color.WHITE);
					} catch (Exception e) {}

					// 50 x 50 dp icon at the left, center-cropped and hidden until
					// handleAdType(3), which the icon loader's callback triggers.
					ImageView image = new ImageView(v.context);
					image.setBackgroundColor(Color.TRANSPARENT);
					image.setScaleType(ImageView.ScaleType.CENTER_CROP);
					LinearLayout.LayoutParams param =
							new LinearLayout.LayoutParams(
									AdlibPlatform.getInstance().dpToPx(v.context, 50), 
									AdlibPlatform.getInstance().dpToPx(v.context, 50));
					param.gravity = Gravity.LEFT;
					image.setLayoutParams(param);
					image.setVisibility(View.INVISIBLE);
					v.iconView = new WeakReference<ImageView>(image);
					if (v.iconView.get() != null) {
						
						v.addView(v.iconView.get());

						v.handler = new Handler();
						v.handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								
							}
						}, 2000L);
						
						AdlibPlatform.getInstance().loadImage(v.adItem.iconUrl, v.iconView.get(), new Handler.Callback() {
							@Override
							public boolean handleMessage(Message msg) {
								handleAdType(3);
								return false;
							}
						});
					}
					
					// Text column takes the remaining width through weight 1.0, with 7 dp padding
					// on both sides and content centered vertically.
					LinearLayout ll = new LinearLayout(v.context);
					ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F));
					ll.setOrientation(LinearLayout.VERTICAL);
					int p = AdlibPlatform.getInstance().dpToPx(v.context, 7);
					ll.setPadding(p, 0, AdlibPlatform.getInstance().dpToPx(v.context, 7), 0);
					ll.setGravity(Gravity.CENTER_VERTICAL);
					
					// Title: one line, ellipsized at the end, 13 dp, bold through the paint flag.
					TextView tv_title = new TextView(v.context);
					tv_title.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					tv_title.setSingleLine();
					tv_title.setEllipsize(TextUtils.TruncateAt.END);
					tv_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
					tv_title.setTextColor(0xff3c3e42);
					tv_title.setPaintFlags(tv_title.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
					tv_title.setText(v.adItem.title);
					
					// Subtitle: one line, 8 dp, placed 3 dp below the title.
					TextView tv_subtitle = new TextView(v.context);
					tv_subtitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					tv_subtitle.setPadding(0, AdlibPlatform.getInstance().dpToPx(v.context, 3), 0, 0);
					tv_subtitle.setSingleLine();
					tv_subtitle.setEllipsize(TextUtils.TruncateAt.END);
					tv_subtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
					tv_subtitle.setTextColor(0xff3c3e42);
					tv_subtitle.setText(v.adItem.subtitle);
					
					ll.addView(tv_title);
					ll.addView(tv_subtitle);
					v.addView(ll);
					
					
					// Call-to-action button at most 100 dp wide; clicking it calls v.openClick().
					Button btn_cta = new Button(v.context);
					btn_cta.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
					btn_cta.setMaxWidth(AdlibPlatform.getInstance().dpToPx(v.context, 100));
					btn_cta.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
					btn_cta.setTextColor(0xffffffff);
					btn_cta.setPaintFlags(btn_cta.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
					
					// setBackground exists from API 16; older versions use setBackgroundDrawable.
					if (Build.VERSION.SDK_INT < 16) 
						btn_cta.setBackgroundDrawable(AdlibAdBannerRtb.createButtonBackground());
					else
						btn_cta.setBackground(AdlibAdBannerRtb.createButtonBackground());
					
					btn_cta.setText(v.adItem.buttonText);
					btn_cta.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View button) {
							v.openClick();
						}
					});
					// Children are added as icon, text column, button, which is their order inside
					// v.
					v.addView(btn_cta);
					
				} catch (Exception e) {
					LogUtil.getInstance().log(this.getClass(), e);
					tryNextAd();
				}
			}

			@Override
			public final void onExtraAdsLoaded(JSONObject response) {
			}
		};
	}

	/**
	 * A given size restricts the list to the exchange source, test mode to the native source,
	 * otherwise the platform's list replaces the field. E.g. width 320 and height 50 give ["20"];
	 * width 0 in test mode gives ["10"]. A null or empty platform list logs nothing and makes
	 * query() fail.
	 */
	private void buildAdList() {
		adList.clear();
		if(this.width > 0 && this.height > 0) {
			adList.add("20");
		} else {
			if (this.manager.testMode) {
				adList.add("10");
			} else {
				adList = AdlibPlatform.getInstance().getAdList();
			}	
		}
		if (adList == null || adList.size() == 0)
			return;
		LogUtil.getInstance().debug(this.getClass(), "adlibAdList:" + adList.size());
		for (int i = 0; i < adList.size(); i++) {
			LogUtil.getInstance().debug(this.getClass(), "adlibAdList[" + i + "]:" + adList.get(i));
		}
	}

	/**
	 * Type is 1 gapping, 2 native, 3 rtb, 4 exchange. Clears loading, reports the matching event
	 * to the manager, reveals that source's pending view and calls gotAd(); an unknown type or a
	 * collected view goes straight to gotAd().
	 */
	public final void handleAdType(int type) {
		loading = false;
		if (manager != null) {
			if (type == 1)
				manager.onPlatformEvent(manager.adsConfig.gappingEvent());
			else if (type == 3)
				manager.onPlatformEvent(manager.adsConfig.rtbEvent());
			else if (type == 2)
				manager.onPlatformEvent(manager.adsConfig.nativeEvent());
			else if (type == 4)
				manager.onPlatformEvent(manager.adsConfig.exchangeEvent());
		}
		WeakReference<? extends ViewGroup> pending = type == 1 ? pendingGapping : type == 2 ? pendingNative
				: type == 3 ? pendingRtb : type == 4 ? pendingExchange : null;
		final ViewGroup shown = pending != null ? pending.get() : null;
		if (shown != null) {
			// Only the new ad's view stays, shown with its content.
			for (int i = getChildCount() - 1; i >= 0; i--) {
				if (getChildAt(i) != shown)
					removeViewAt(i);
			}
			shown.setVisibility(View.VISIBLE);
			// Only the direct children are made visible; deeper descendants keep their own
			// visibility.
			for (int i = 0; i < shown.getChildCount(); i++)
				shown.getChildAt(i).setVisibility(View.VISIBLE);
			animateView(shown);
			// The native and rtb sources send their ad's impression once it is shown.
			AdlibNativeCommon item = type == 2 ? ((AdlibAdBannerNative) shown).adItem : type == 3 ? ((AdlibAdBannerRtb) shown).adItem : null;
			// A null or empty impression URL sends nothing; exchange and gapping views send none
			// from here.
			if (item != null && item.impressionUrl != null && !item.impressionUrl.equals(""))
				new HttpRequestTask(null).enqueue(item.impressionUrl, null, HttpRequestTask.HttpMethod.GET);
		}
		gotAd();
	}
	
	/**
	 * Plays the manager's chosen entry animation on the view; no manager or any other type means
	 * no animation.
	 */
	public final void animateView(final View view) {
		if (manager != null) {
			if (manager.animationType == AdlibManagerCore.AdlibAnimationType.SLIDE_LEFT_TO_RIGHT) {
				// Slides in from one parent width to the left to its place over 300 ms; fillAfter
				// keeps the end position. The next branch mirrors it from the right.
				TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1, Animation.RELATIVE_TO_PARENT, 0,
						Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
				ta.setDuration(300);
				ta.setFillAfter(true);
				view.startAnimation(ta);
			} else if (manager.animationType == AdlibManagerCore.AdlibAnimationType.SLIDE_RIGHT_TO_LEFT) {
				TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, 0,
						Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
				ta.setDuration(300);
				ta.setFillAfter(true);
				view.startAnimation(ta);
			} else if (manager.animationType == AdlibManagerCore.AdlibAnimationType.ROTATE) {
				// Scales width 1 to 0 around the center, 200 ms per run; repeat count 2 with
				// reverse gives three runs, 1→0, 0→1, 1→0, 600 ms in all, and fillAfter false
				// returns the view to full width afterwards.
				ScaleAnimation sa = new ScaleAnimation(1f, 0f, 1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				sa.setRepeatCount(2);
				sa.setRepeatMode(Animation.REVERSE);
				sa.setDuration(200);
				sa.setFillAfter(false);
				view.startAnimation(sa);
			}
		}
	}

	public final void tryNextAd() {
		// Posted to the main looper so loadAdAt() runs on the main thread. With three entries,
		// index 0 moves to 1, then 2, and the next call fails the query.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (AdlibAdBanner.this.adIndex < AdlibAdBanner.this.adList.size() - 1) {
					adIndex++;
					AdlibAdBanner.this.loadAdAt(AdlibAdBanner.this.adIndex);
				} else {
					AdlibAdBanner.this.failed();
				}
			}
		});
	}

	public final void refreshManager() {
		if (manager != null) {
			// Clears the manager's next request time; nothing happens without a manager.
			manager.clearNextRequestTime();
		}
	}
	
	@Override
    public void clearAdView()
	{
		// Children are removed before the superclass clears its own state.
		this.removeAllViews();
		super.clearAdView();
	}
	
	@Override
    public void failed()
	{
		// loading is reset so the next query() is not ignored.
		this.loading = false;
		super.failed();
	}

	@Override
	public void onPause() {
		// Only views holding a received ad are paused or resumed; exceptions from them are
		// swallowed.
		try {
			if ( pendingGapping != null && pendingGapping.get() != null )
				pendingGapping.get().onPause();					
			if ( pendingNative != null && pendingNative.get() != null )
				pendingNative.get().onPause();					
			if ( pendingExchange != null && pendingExchange.get() != null )
				pendingExchange.get().onPause();
			if ( pendingRtb != null && pendingRtb.get() != null )
				pendingRtb.get().onPause();
		} catch (Exception e){}
	}
	
	@Override
	public void onResume()
	{
		try {
			if(pendingGapping != null && pendingGapping.get() != null)
				pendingGapping.get().onResume();
			if(pendingNative != null && pendingNative.get() != null)
				pendingNative.get().onResume();
			if(pendingExchange != null && pendingExchange.get() != null)
				pendingExchange.get().onResume();
			if(pendingRtb != null && pendingRtb.get() != null)
				pendingRtb.get().onResume();
		} catch (Exception e){}
	}
	
	@Override
	public void onDestroy()
	{
		try
		{
			// Both reference sets are cleared so no child view is reached through this banner
			// afterwards.
			if(pendingNative != null){
				pendingNative.clear();
				pendingNative = null;
			}
			if(pendingExchange != null){
				pendingExchange.clear();
				pendingExchange = null;
			}
			if(pendingGapping != null){
				pendingGapping.clear();
				pendingGapping = null;
			}
			if(pendingRtb != null){
				pendingRtb.clear();
				pendingRtb = null;
			}
			if(nativeBanner != null){
				nativeBanner.clear();
				nativeBanner = null;
			}
			if(exchangeBanner != null){
				exchangeBanner.clear();
				exchangeBanner = null;
			}
			if(gappingBanner != null){
				gappingBanner.clear();
				gappingBanner = null;
			}
			if(rtbBanner != null){
				rtbBanner.clear();
				rtbBanner = null;
			}
		}
		catch(Exception e){}
		
		try
		{
			// Listeners are detached first so a late response reaches nothing, then each source's
			// shared cache is emptied.
			if (this.gappingLoader != null)
			{
				this.gappingLoader.listener = null;
				GappingManager.getInstance().clear();
			}
			if (this.nativeLoader != null)
			{
				this.nativeLoader.listener = null;
				NativeAdCache.getInstance().clear();
			}
			if (this.exchangeLoader != null)
			{
				this.exchangeLoader.listener = null;
				ExchangeAdCache.getInstance().clear();
			}
			if (this.rtbLoader != null)
			{
				this.rtbLoader.listener = null;
				// The rtb cache's collections are cleared and dropped, and its static instance
				// reference is set to null.
				RtbAdCache rtbCache = RtbAdCache.getInstance();
				if (rtbCache.adItems != null) {
					rtbCache.adItems.clear();
					rtbCache.adItems = null;
				}
				if (rtbCache.adIcons != null) {
					rtbCache.adIcons.clear();
					rtbCache.adIcons = null;
				}
				if (rtbCache.adRequests != null) {
					rtbCache.adRequests.clear();
					rtbCache.adRequests = null;
				}
				if (rtbCache.adImages != null) {
					rtbCache.adImages.clear();
					rtbCache.adImages = null;
				}
				RtbAdCache.instance = null;
			}
		}
		catch(Exception e) {}
	}

	@Override
	public void query()
	{
		LogUtil.getInstance().debug(this.getClass(), "------------query banner-----------");
		// Starts a new search from the first source unless one is already running.
		if (!loading)
		{
			loading = true;
			adIndex = 0;
			
			// With no manager the key from an earlier query stays in use; a null key fails the
			// query before any request.
			if(this.manager != null) managerKey = this.manager.getAdlibKey();

			if(managerKey == null){
				failed();
			}
			else {
				nativeLoader.adlibKey = managerKey;
				exchangeLoader.adlibKey = managerKey;
				gappingLoader.adlibKey = managerKey;
				rtbLoader.adlibKey = managerKey;
				
				// Only in-flight references are dropped; pending views keep showing the last ad
				// until a new one replaces them.
				if(nativeBanner != null) {
					nativeBanner.clear();
					nativeBanner = null;
				}
				if(exchangeBanner != null) {
					exchangeBanner.clear();
					exchangeBanner = null;
				}
				if(gappingBanner != null) {
					gappingBanner.clear();
					gappingBanner = null;
				}
				if(rtbBanner != null) {
					rtbBanner.clear();
					rtbBanner = null;
				}
				
				// The list is rebuilt only when empty, so a list from an earlier call is reused as
				// is.
				if(adList == null || adList.size() == 0) buildAdList();
				
				if (adList != null && adList.size() != 0) {
					// queryAd() runs before the first source is loaded from index 0.
					queryAd();
					loadAdAt(adIndex);
				}
				else {
					failed();
				}
			}
		}
	}
}
