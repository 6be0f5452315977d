/*
 * Connects a Unity game to the Adlib ad SDK through one shared plugin instance, driven by the
 * static entry points that Unity calls. Initialize must come first: it records the activity, then
 * on the UI thread creates the AdlibManager and binds each platform code from the JSON config. The
 * banner, interstitial and lifecycle calls return at once while no activity is stored, and they do
 * nothing until the manager exists. Each of these posts its work with runOnUiThread, so the work
 * runs later, in the order it was posted. Banner calls lay one ad container over the Unity view
 * and HideBanner removes it. Interstitial results come back as Handler messages and are forwarded
 * to Unity with UnitySendMessage.
 */
package com.rentanix.adlib.unity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.rentanix.adlib.AdlibAdViewContainer;
import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.AdlibManager;
import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.util.LogUtil;
import com.unity3d.player.UnityPlayer;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * @category Java API
 *
 */
public class AdlibUnityPlugin {

	/**
	 * Created on the first call to instance() and then reused by every static entry point, so all
	 * state below is shared by all callers.
	 */
	private static AdlibUnityPlugin instance;
	/**
	 * Set by Initialize and never cleared; read only through isUnityPlayer().
	 */
	private static boolean isUnityPlayer = false;

	public static AdlibUnityPlugin instance(){
		if(instance == null) instance = new AdlibUnityPlugin();
		return instance;
	}

	/**
	 * Stays null until Initialize runs; most entry points return early while it is null.
	 */
	private Activity activity;
	/**
	 * Assigned inside the UI-thread runnable posted by Initialize, so it stays null until that
	 * runnable runs.
	 */
	private AdlibManager manager = null;
	/**
	 * Non-null while a banner is shown; the show methods build a new banner only when it is null,
	 * and HideBanner resets it.
	 */
	private AdlibAdViewContainer avc = null;
	/**
	 * Full-screen wrapper that holds the banner; HideBanner detaches it from its parent.
	 */
	private LinearLayout layout = null;
	/**
	 * Name of the Unity object that receives interstitial callbacks; it is read when each message
	 * arrives.
	 */
	private String callbackName = null;
	/**
	 * Size string from the most recent banner that was built.
	 */
	public String bannerSize = "";

	/**
	 * 핸들러이름을 설정합니다. 이곳에서 설정한 핸들러로 콜백이 됩니다. 
	 * (non-javadoc)
	 */
	public static void setCallbackHandlerName(String name){
		AdlibUnityPlugin u = AdlibUnityPlugin.instance();
		// Only stores the name, so it can be set before or after Initialize and still applies to
		// any later callback.
		u.callbackName = name;
	}

	/**
	 * 광고 호출 로그를 설정합니다.<br/>
	 * (non-javadoc)
	 */
	public static void setAdlibTestMode(boolean b) {
		AdlibUnityPlugin u = AdlibUnityPlugin.instance();
		// Ignored if the manager has not yet been created on the UI thread.
		if(u.manager != null) u.manager.setAdlibTestMode(b);
	}

	/**
	 * Adlib SDK 를 초기화 합니다.<br/>
	 * config 는 어드립에서 사용하는 각 매체의 코드를 json 문자열 형태로 저장해 둔 것입니다.<br/>
	 * (non-javadoc)
	 */
	public static void Initialize(final Activity activity, final String adlibKey, final String configJson){

		isUnityPlayer = true;

		AdlibUnityPlugin u = AdlibUnityPlugin.instance();
		u.activity = activity;

		// Manager creation and config binding must run on the UI thread; later calls posted to the
		// same thread run after this work.
		activity.runOnUiThread(new Runnable(){
			public void run(){
				try {
					u.manager = new AdlibManager(adlibKey);
					u.manager.onCreate(activity);

					JSONObject json = new JSONObject();
					// A parse failure here goes to the outer catch and is logged after the manager
					// has already been created, so no platform gets bound.
					json = new JSONObject(configJson);

					Iterator<String> ir = json.keys();
					// Each key is bound as a platform name with its string value; a failure on one
					// entry is swallowed and the loop moves on to the next key.
					while(ir.hasNext()){
						try {
							String key = ir.next();
							String value = json.getString(key);
							AdlibConfig.getInstance().bindPlatform(key, value);
						}catch (Exception e) {};
					}
				}catch (Exception e) {
					// getClass() here names the anonymous Runnable, not the plugin class.
					LogUtil.getInstance().logException(getClass(), e);
				};
			}
		});
	}

	/**
	 * 배너 광고를 화면에 노출합니다.
	 * 기본 부모 윈도우에 붙습니다.
	 * (non-javadoc)
	 */
	public static void ShowBanner(final String size, final boolean test, final boolean fitWidth, final int px){
		// px is in dp and is converted with dpToPx; fitWidth true puts the banner at the top,
		// false puts it at the bottom, and px becomes padding from that edge.
		AdlibUnityPlugin u = AdlibUnityPlugin.instance();

		if(u.activity == null) return;
		final Activity activity = u.activity;

		activity.runOnUiThread(new Runnable(){
			public void run(){
				try {
					// A second show call while a banner exists does nothing, so HideBanner must
					// run before a new size or position can take effect.
					if(u.manager != null && u.avc == null){

						u.layout = new LinearLayout(u.activity);
						u.layout.setBackgroundColor(Color.TRANSPARENT);
						u.layout.setOrientation(LinearLayout.VERTICAL);

						int gravity  = Gravity.CENTER_HORIZONTAL;
						// Example: fitWidth false gives CENTER_HORIZONTAL | BOTTOM, which centers
						// the banner along the bottom edge.
						gravity |= fitWidth ? Gravity.TOP: Gravity.BOTTOM ;

						u.layout.setGravity( gravity );

						if(fitWidth){
							u.layout.setPadding(0, dpToPx(px), 0, 0);
						}else{
							u.layout.setPadding(0, 0, 0, dpToPx(px));
						}
						// Added over the existing content at full size, so the layout's gravity
						// places the banner within the whole screen area.
						u.activity.addContentView(u.layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

						u.avc = new AdlibAdViewContainer(u.activity, test);
						u.bannerSize = size;

						// "BANNER" gets full width by 50 dp; any other string gets a fixed 320 by
						// 50 dp, for example 960 by 150 px at density 3.
						if(size.equals("BANNER")){
							u.avc.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(50)));
						}else{
							u.avc.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(320), dpToPx(50)));
						}
						u.layout.addView(u.avc);
						// The container is bound to the manager only after it is in the view
						// hierarchy.
						u.manager.bindAdsContainer(u.avc);
					}

				} catch (Exception e) {
					LogUtil.getInstance().logException(getClass(), e);
				}

			}
		});
	}

	/**
	 * 좌 우 중 정렬을 지정하는 배너 광고를 화면에 노출합니다.
	 * 기본 부모 윈도우에 붙습니다.
	 * (non-javadoc)
	 */
	public static void ShowBanner(final String size, final boolean test, final boolean fitWidth, final int px, final String lr){
		// lr "LEFT" or "RIGHT" aligns to that side, and any other value centers; a null lr throws
		// before anything is added, and the exception is logged.
		AdlibUnityPlugin u = AdlibUnityPlugin.instance();

		if(u.activity == null) return;
		final Activity activity = u.activity;

		activity.runOnUiThread(new Runnable(){
			public void run(){
				try {
					if(u.manager != null && u.avc == null){

						u.layout = new LinearLayout(u.activity);
						u.layout.setBackgroundColor(Color.TRANSPARENT);
						u.layout.setOrientation(LinearLayout.VERTICAL);

						int gravity = 0;
						if(lr.equals("LEFT")){
							gravity = Gravity.LEFT;
						}else if(lr.equals("RIGHT")){
							gravity = Gravity.RIGHT;
						}else{
							gravity = Gravity.CENTER_HORIZONTAL;
						}
						gravity |= fitWidth ? Gravity.TOP: Gravity.BOTTOM;

						u.layout.setGravity( gravity );

						if(fitWidth){
							u.layout.setPadding(0, dpToPx(px), 0, 0);
						}else{
							u.layout.setPadding(0, 0, 0, dpToPx(px));
						}
						u.activity.addContentView(u.layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

						u.avc = new AdlibAdViewContainer(u.activity, test);
						u.bannerSize = size;

						if(size.equals("BANNER")){
							u.avc.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(50)));
						}else{
							u.avc.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(320), dpToPx(50)));
						}
						u.layout.addView(u.avc);
						u.manager.bindAdsContainer(u.avc);
					}

				} catch (Exception e) {
					LogUtil.getInstance().logException(getClass(), e);
				}

			}
		});
	}

	/**
	 * 배너 광고를 화면에 노출합니다.
	 * 기본 부모 윈도우에 붙습니다.
	 * (non-javadoc)
	 */
	public static void ShowBannerWithPixel(final String size, final boolean test, final boolean fitWidth, final int px){
		// Same as ShowBanner, except px is used as raw pixels for the edge padding; the banner's
		// own size is still converted from dp.
		AdlibUnityPlugin u = AdlibUnityPlugin.instance();

		if(u.activity == null) return;
		final Activity activity = u.activity;

		activity.runOnUiThread(new Runnable(){
			public void run(){
				try {
					if(u.manager != null && u.avc == null){

						u.layout = new LinearLayout(u.activity);
						u.layout.setBackgroundColor(Color.TRANSPARENT);
						u.layout.setOrientation(LinearLayout.VERTICAL);

						int gravity  = Gravity.CENTER_HORIZONTAL;
						gravity |= fitWidth ? Gravity.TOP: Gravity.BOTTOM;

						u.layout.setGravity( gravity );

						if(fitWidth){
							// No dpToPx here, so px 30 gives exactly 30 px of padding on any
							// density.
							u.layout.setPadding(0, px, 0, 0);
						}else{
							u.layout.setPadding(0, 0, 0, px);
						}
						u.activity.addContentView(u.layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

						u.avc = new AdlibAdViewContainer(u.activity, test);
						u.bannerSize = size;

						if(size.equals("BANNER")){
							u.avc.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(50)));
						}else{
							u.avc.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(320), dpToPx(50)));
						}
						u.layout.addView(u.avc);
						u.manager.bindAdsContainer(u.avc);
					}

				} catch (Exception e) {
					LogUtil.getInstance().logException(getClass(), e);
				}

			}
		});
	}

	/**
	 * 좌 우 중 정렬을 지정하는 배너 광고를 화면에 노출합니다.
	 * 기본 부모 윈도우에 붙습니다.
	 * (non-javadoc)
	 */
	public static void ShowBannerWithPixel(final String size, final boolean test, final boolean fitWidth, final int px, final String lr){
		// Pixel-offset version of the aligned banner; alignment follows the same lr rule as the dp
		// version.
		AdlibUnityPlugin u = AdlibUnityPlugin.instance();

		if(u.activity == null) return;
		final Activity activity = u.activity;

		activity.runOnUiThread(new Runnable(){
			public void run(){
				try {
					if(u.manager != null && u.avc == null){

						u.layout = new LinearLayout(u.activity);
						u.layout.setBackgroundColor(Color.TRANSPARENT);
						u.layout.setOrientation(LinearLayout.VERTICAL);

						int gravity = 0;
						if(lr.equals("LEFT")){
							gravity = Gravity.LEFT;
						}else if(lr.equals("RIGHT")){
							gravity = Gravity.RIGHT;
						}else{
							gravity = Gravity.CENTER_HORIZONTAL;
						}
						gravity |= fitWidth ? Gravity.TOP: Gravity.BOTTOM ;

						u.layout.setGravity( gravity );

						if(fitWidth){
							u.layout.setPadding(0, px, 0, 0);
						}else{
							u.layout.setPadding(0, 0, 0, px);
						}
						u.activity.addContentView(u.layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

						u.avc = new AdlibAdViewContainer(u.activity, test);
						u.bannerSize = size;

						if(size.equals("BANNER")){
							u.avc.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(50)));
						}else{
							u.avc.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(320), dpToPx(50)));
						}
						u.layout.addView(u.avc);
						u.manager.bindAdsContainer(u.avc);
					}

				} catch (Exception e) {
					LogUtil.getInstance().logException(getClass(), e);
				}

			}
		});
	}

	/**
	 * 배너 광고를 화면에서 숨깁니다.
	 * (non-javadoc)
	 */
	public static void HideBanner(){
		// Undoes a show call so a new banner can be built; all exceptions are swallowed without
		// logging.
		AdlibUnityPlugin u = AdlibUnityPlugin.instance();

		if(u.activity == null) return;
		final Activity activity = u.activity;

		activity.runOnUiThread(new Runnable(){
			public void run(){
				try {
					if(u.manager != null && u.avc != null){
						android.view.ViewGroup par = (android.view.ViewGroup)u.layout.getParent();
						// layout is cleared only when it had a parent, but avc is always reset so
						// the next show call rebuilds the banner.
						if(par != null){
							par.removeView(u.layout);
							u.layout = null;
						}
						u.manager.destroyAdsContainer();
						u.avc = null;
					}
				} catch (Exception e) {};
			}
		});
	}

	/**
	 * 전면배너 광고를 로드합니다.
	 * (non-javadoc)
	 */
	public static void LoadInterstitialAd(){
		// The Handler is created inside the UI-thread runnable, so it binds to the main looper and
		// messages are handled there.
		AdlibUnityPlugin u = AdlibUnityPlugin.instance();

		if(u.activity == null) return;
		final Activity activity = u.activity;

		activity.runOnUiThread(new Runnable(){
			public void run(){
				try {
					if(u.manager != null){
						u.manager.loadFullInterstitialAd(u.activity, new Handler(){
							public void handleMessage(Message msg) {
								try{
									switch (msg.what) {
									case 1:
										// Codes 1 and -1 carry a String in msg.obj that is passed
										// to Unity; a non-String payload throws and is swallowed
										// by the inner catch.
										UnityPlayer.UnitySendMessage(u.callbackName, "OnReceivedInterstitialAd", (String)msg.obj);
										break;
									case -1:
										UnityPlayer.UnitySendMessage(u.callbackName, "OnFailedInterstitialAd", (String)msg.obj);
										break;
									case AdlibManagerCore.INTERSTITIAL_FAILED:
										// The failed and closed codes send an empty string, and
										// any other code is ignored.
										UnityPlayer.UnitySendMessage(u.callbackName, "OnFailedToReceiveInterstitialAd", "");
										break;
									case AdlibManagerCore.INTERSTITIAL_CLOSED:
										UnityPlayer.UnitySendMessage(u.callbackName, "OnClosedInterstitialAd", "");
										break;
									default:;
									}
								}catch (Exception e){};
							}
						});
					}
				} catch (Exception e) {
					LogUtil.getInstance().logException(getClass(), e);
				}
			}
		});
	}

	/**
	 * 전면배너 광고를 요청합니다.
	 * (non-javadoc)
	 */
	public static void RequestInterstitial(){
		AdlibUnityPlugin u = AdlibUnityPlugin.instance();

		if(u.activity == null) return;
		final Activity activity = u.activity;

		activity.runOnUiThread(new Runnable(){
			public void run(){
				try {
					// Only forwards to the manager; results are delivered through the handler
					// passed to LoadInterstitialAd or ShowInterstitial.
					if(u.manager != null) u.manager.requestInterstitial();
				} catch (Exception e) {
					LogUtil.getInstance().logException(getClass(), e);
				}
			}
		});
	}

	/**
	 * 전면 광고를 노출합니다.
	 * (non-javadoc)
	 */
	public static void ShowInterstitial(){
		// Maps each result code to a PreInterstitial callback on the Unity object, always with an
		// empty payload; codes not listed are dropped.
		AdlibUnityPlugin u = AdlibUnityPlugin.instance();

		if(u.activity == null) return;
		final Activity activity = u.activity;

		activity.runOnUiThread(new Runnable(){
			public void run(){
				try {
					if(u.manager != null){
						u.manager.showInterstitial(new Handler(){
							public void handleMessage(Message msg) {
								try{
									switch (msg.what) {
									case 1:
										UnityPlayer.UnitySendMessage(u.callbackName, "OnReceivedPreInterstitialAd", "");
										break;
									case -1:
										UnityPlayer.UnitySendMessage(u.callbackName, "OnFailedPreInterstitialAd", "");
										break;
									case AdlibManagerCore.INTERSTITIAL_CLOSED:
										UnityPlayer.UnitySendMessage(u.callbackName, "OnClosedPreInterstitialAd", "");
										break;
									case AdlibManagerCore.INTERSTITIAL_SHOWED:
										UnityPlayer.UnitySendMessage(u.callbackName, "OnShowedPreInterstitialAd", "");
										break;
									default:;
									}
								}catch (Exception e){};
							}
						});
					}
				} catch (Exception e) {
					LogUtil.getInstance().logException(getClass(), e);
				}
			}
		});
	}

	/**
	 * Adlib SDK 를 일시 정지합니다.
	 * UnityPlayerActivity 의 onPause() 등과 연계하세요.
	 */
	public static void Pause(){
		// Posted to the UI thread like the other calls, so it runs after any work posted earlier.
		AdlibUnityPlugin u = AdlibUnityPlugin.instance();

		if(u.activity == null) return;
		final Activity activity = u.activity;

		activity.runOnUiThread(new Runnable(){
			public void run(){
				try {
					if(u.manager != null){
						u.manager.onPause(u.activity);
					}
				} catch (Exception e) {
					LogUtil.getInstance().logException(getClass(), e);
				}
			}
		});
	}

	/**
	 * Adlib SDK 를 재기동합니다.
	 * UnityPlayerActivity 의 onResume() 등과 연계하세요.
	 */
	public static void Resume(){
		// Counterpart of Pause; it also does nothing until Initialize has created the manager.
		AdlibUnityPlugin u = AdlibUnityPlugin.instance();

		if(u.activity == null) return;
		final Activity activity = u.activity;

		activity.runOnUiThread(new Runnable(){
			public void run(){
				try {
					if(u.manager != null){
						u.manager.onResume(u.activity);
					}
				} catch (Exception e) {
					LogUtil.getInstance().logException(getClass(), e);
				}
			}
		});
	}

	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncating; for example, 3 dp at density
	 * 1.5 gives 4.5 + 0.5 = 5 px. It needs the stored activity to be non-null.
	 */
	public static int dpToPx(int dp) {
		return (int) (dp * instance().activity.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Internal API
	 * @hide
	 */
	public boolean isUnityPlayer(){
		// True once Initialize has been called in this process.
		return isUnityPlayer;
	}

}
