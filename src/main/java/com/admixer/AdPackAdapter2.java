/*
 * Bridges the mediation framework to an ad module that is loaded at run time and reached only
 * through reflection. A load call stores the activity, parent layout and ad shape, then runs an
 * advertising-ID command. When that command completes, whatever its error code, onCommandCompleted
 * starts a core-module download. On success it creates a banner view, interstitial or half ad from
 * the returned proxy. Every exchange with the created object goes through sendCommand as an
 * integer ID plus two parameters, and the object reports back through the three handle...Event
 * methods.
 */
package com.admixer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class AdPackAdapter2 extends BaseAdAdapter implements Command.OnCommandCompletedListener {

	/**
	 * Sent as "rtb_type" in every request built by the three create methods.
	 */
	static final int RTB_TYPE = 2; 
	AdMixerProxy proxy = null;
	/**
	 * Default banner height mode, replaced by the "bannerHeight" config key in initAdapter and
	 * forwarded as "banner_height".
	 */
	String bannerHeight = "proportional";
    /**
     * Only sent as "proportion" when positive; as an int field it starts at 0, so without another
     * assignment the key is left out.
     */
    int proportion;
	/**
	 * Banner view from the module; while non-null, sendCommand routes every command to it ahead of
	 * interstitial and halfAd.
	 */
	View adView;
	Object interstitial;
	Object halfAd;
	RelativeLayout parentAdView;
	/**
	 * Checked before adShape in onCommandCompleted, so a banner load never reaches the shape
	 * comparisons.
	 */
	boolean isBanner;
	String adShape;
	/**
	 * In-flight commands are kept so closeAdapter can cancel them; adIdCommand is also cleared
	 * once it completes.
	 */
	LoadCoreModuleCommand loadCommand;
	GetAndroidAdIdCommand adIdCommand;
	/**
	 * Set when an interstitial or half ad arrives and cleared by show, so each received ad passes
	 * show at most once.
	 */
	boolean hasAd = false;
	Activity baseActivity;
	
	/**
	 * Interstitial-path IDs; their values match the APH_ set one for one (1 to 6), so API_ IDs
	 * reach interstitial and half ad objects with the same meaning.
	 */
	static final int API_CMD_SET_LISTENER = 1;
	static final int API_CMD_SET_LOAD_AD = 2;
	static final int API_CMD_STOP = 3;
	static final int API_CMD_DISPLAY_AD = 4;
	static final int API_CMD_GET_AD_DATA = 5;
	static final int API_CMD_GET_AD_REQUEST_TIME = 6;
	
	// commands sent to the ad pack banner view
	static final int APB_CMD_SET_LISTENER = 1;
	/**
	 * The banner set inserts SET_PARENT_RECT at 2, so from LOAD_AD on its IDs are one higher than
	 * the interstitial IDs; a banner stop is 4, not 3.
	 */
	static final int APB_CMD_SET_PARENT_RECT = 2;
	static final int APB_CMD_SET_LOAD_AD = 3;
	static final int APB_CMD_STOP = 4;
	static final int APB_CMD_GET_AD_DATA = 5;
	static final int APB_CMD_GET_AD_REQUEST_TIME = 6;

	// commands sent to the ad pack interstitial / half ad object
	static final int APH_CMD_SET_LISTENER = 1;
	static final int APH_CMD_SET_LOAD_AD = 2;
	static final int APH_CMD_STOP = 3;
	static final int APH_CMD_DISPLAY_AD = 4;
	static final int APH_CMD_GET_AD_DATA = 5;
	static final int APH_CMD_GET_AD_REQUEST_TIME = 6;
	
	@Override
	public String getAdapterName() {
		// The same name is used as the adapter label in the failure callback of
		// onCommandCompleted.
		return "admixerrtb_ncpi";
	}

	@Override
	public boolean isSupportInterstitialClose() {
		return true;
	}
	
	@Override
	public void initAdapter(Context context, JSONObject jsonObject, AdInfo adInfo) {
		// Base setup runs first; after it, only the optional banner height is read here.
		super.initAdapter(context, jsonObject, adInfo);
		
        if(jsonObject.has("bannerHeight")) {
            try {
                // If the value can't be read as a string, the exception is printed and the
                // "proportional" default stays.
                bannerHeight = jsonObject.getString("bannerHeight");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
	}
	
	@Override
	public boolean loadAd(Activity baseActivity, RelativeLayout parentAdView) {
		Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] start banner");
		
		// Without an app code nothing starts and false is returned; true only means loading began,
		// since the ad arrives later through callbacks.
		if(appCode == null) return false;
		this.baseActivity = baseActivity;
		this.parentAdView = parentAdView;
		isBanner = true;
		adShape = Common.AD_SHAPE_ID_BANNER;
	
        // The ad ID lookup comes first; its completion in onCommandCompleted starts the module
        // download, so no ad request goes out before it.
        adIdCommand = new GetAndroidAdIdCommand(baseActivity, null, false, 0);
        adIdCommand.setOnCommandResult(this);
        adIdCommand.execute();

		return true;
	}
	
    @Override
    public boolean loadInterstitialAd(Activity baseActivity, RelativeLayout parentAdView){
        Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] start interstitial");
        
        if(appCode == null) return false;
        this.baseActivity = baseActivity;
        this.parentAdView = parentAdView;
        isBanner = false;
        // adShape, not isBanner, separates interstitial from half ad later, in onCommandCompleted
        // and show.
        adShape = Common.AD_SHAPE_ID_INTERSTITIAL;
    
        adIdCommand = new GetAndroidAdIdCommand(baseActivity, null, false, 0);
        adIdCommand.setOnCommandResult(this);
        adIdCommand.execute();

        return true;
    }
   
    @Override
    public boolean canPopupAd(boolean isBanner) {
        // Popup and load-only modes are offered only for non-banner shapes.
        return !isBanner;
    }

    @Override
    public boolean canLoadOnly(boolean isBanner) {
        return !isBanner;
    }
    
    @Override
    public boolean canHalfAd() {
        return true;
    }

	@Override
	public boolean loadHalfAd(Activity baseActivity, RelativeLayout parentAdView) {
		Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] start halfAd");
		
		if(appCode == null) return false;
		this.baseActivity = baseActivity;
		this.parentAdView = parentAdView;
		isBanner = false;
		adShape = Common.AD_SHAPE_ID_HALF;
	
        adIdCommand = new GetAndroidAdIdCommand(baseActivity, null, false, 0);
        adIdCommand.setOnCommandResult(this);
        adIdCommand.execute();

		return true;
	}
	@Override
	public boolean show() {
	    try{
	        String adTypeString = "interstitial";
	        // Only the log text depends on shape; both interstitial and half ad get the same
	        // display ID. A null adShape, as before any load, throws here and the catch returns
	        // false.
	        if(adShape.equals(Common.AD_SHAPE_ID_HALF))
	            adTypeString = "halfAd";
	        
	        Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] show " + adTypeString + " called");
    		if(hasAd == false){
    		    Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] has no ad");
    			return false;
    		}
    		// Cleared before displaying, so a repeat call without a new receive event returns
    		// false. If the module returns null, the Boolean unboxing throws into the catch and
    		// false is returned.
    		hasAd = false;
            return (Boolean) sendCommand(API_CMD_DISPLAY_AD, null, null);
	    }catch(Throwable ex){
	        ex.printStackTrace();
	    }
		return false;
	}

	@Override
	public View getView() {
		return adView;
	}
	
	@Override
	public void closeAdapter() {
		// Base teardown runs before the module objects are stopped.
		super.closeAdapter();

		// Each object gets its own stop ID before being dropped; sendCommand picks the first
		// non-null handle, so nulling adView lets the next stop reach the interstitial or half ad.
		if(adView != null) {
			Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] stop banner");
			sendCommand(APB_CMD_STOP, null, null);
			adView = null;
		}
		
		if(interstitial != null){
		    Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] stop interstitial");
		    sendCommand(API_CMD_STOP, null, null);
		    interstitial = null;
		}
		
		if(halfAd != null){
			Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] stop halfAd");
			sendCommand(API_CMD_STOP, null, null);
			halfAd = null;
		}
				
		// In-flight commands are cancelled and their references dropped.
		if(loadCommand != null) {
			loadCommand.cancel();
			loadCommand = null;
		}
		
        if(adIdCommand != null) {
            adIdCommand.cancel();
            adIdCommand = null;
        }
    }

	/**
	 * Hands each non-empty house-ad URL from Common to the module factory through its reflective
	 * setter, each under its own string key. Null or empty URLs are skipped, and any reflection
	 * failure is swallowed, so ad creation goes on.
	 */
	void checkServerUrl() {
		try{
			if(proxy != null && proxy.setAdObjectMethod != null){
				if(Common.HOUSE_AD_IMPRESS_URL != null && Common.HOUSE_AD_IMPRESS_URL.length() > 0) 
				    proxy.setAdObjectMethod.invoke(proxy.adViewFactory, "0" , Common.HOUSE_AD_IMPRESS_URL);
				if(Common.HOUSE_AD_IMPRESS_RTB_URL != null && Common.HOUSE_AD_IMPRESS_RTB_URL.length() > 0) 
				    proxy.setAdObjectMethod.invoke(proxy.adViewFactory, "1", Common.HOUSE_AD_IMPRESS_RTB_URL);
				if(Common.HOUSE_AD_CLICK_URL != null && Common.HOUSE_AD_CLICK_URL.length() > 0) 
				    proxy.setAdObjectMethod.invoke(proxy.adViewFactory, "2", Common.HOUSE_AD_CLICK_URL);
				if(Common.HOUSE_AD_AP_REQUEST_URL != null && Common.HOUSE_AD_AP_REQUEST_URL.length() > 0) 
				    proxy.setAdObjectMethod.invoke(proxy.adViewFactory, "4" , Common.HOUSE_AD_AP_REQUEST_URL);
				if(Common.HOUSE_AD_AP_NCPI_REQUEST_URL != null && Common.HOUSE_AD_AP_NCPI_REQUEST_URL.length() > 0)
				    proxy.setAdObjectMethod.invoke(proxy.adViewFactory, "8" , Common.HOUSE_AD_AP_NCPI_REQUEST_URL);
			}
		} catch(Throwable e) { }
	}
	
	@Override
	public void onCommandCompleted(Command command) {
		// Two commands report here: the ad ID lookup, matched by identity, and otherwise the
		// core-module download. The lookup's error code is only logged, so a failed lookup still
		// leads to the download.
		if(command == adIdCommand) {
			Logger.writeLog(Logger.LogLevel.Verbose, "[AdPack_NCPI] GetAdId result : " + command.getErrorCode());
		    adIdCommand = null;
		    loadCommand = new LoadCoreModuleCommand(baseActivity);
		    loadCommand.setOnCommandResult(this);
		    loadCommand.execute();
		}
		else{
		    Logger.writeLog(Logger.LogLevel.Verbose, "[AdPack_NCPI] download result : " + command.getErrorCode());
    		// Error code 0 means the module loaded; its proxy is kept for checkServerUrl and the
    		// create methods. Any other code reports failure to the listener with code -1.
    		if(command.getErrorCode() == 0) {
    			this.proxy = loadCommand.getResult();
    			if(isBanner) {
    				createAdView();
    			}
    			else if(adShape.equals(Common.AD_SHAPE_ID_INTERSTITIAL)) {
    			    createInterstitialAdView();
    			}
    			else if(adShape.equals(Common.AD_SHAPE_ID_HALF)) {
    				createHalfAdView();
    			}
    		} else {
    			listener.onAdReceiveAdFailed("admixerrtb_ncpi", -1, "admixerrtb_ncpi Load Failed");
    		}
		}
	}
	/**
	 * Calls the object's public sendCommand(int, Object, Object) by reflection, trying adView,
	 * then interstitial, then halfAd, and only the first non-null one. It returns null when none
	 * is set or the call throws; the error is printed, not passed on, so callers get null.
	 */
	Object sendCommand(int commandID, Object param1, Object param2){
	    Object returnObject = null;
	    if(adView != null){
    		try {
    			java.lang.reflect.Method mdSendCommand = adView.getClass().getMethod("sendCommand", new Class<?>[]{int.class, Object.class, Object.class});
    			returnObject = mdSendCommand.invoke(adView, commandID, param1, param2);
    		} catch (Throwable e) {
    			e.printStackTrace();
    		}
	    }
	    else if(interstitial != null){
	        try {
	            java.lang.reflect.Method mdSendCommand = interstitial.getClass().getMethod("sendCommand", new Class<?>[]{int.class, Object.class, Object.class});
	            returnObject = mdSendCommand.invoke(interstitial, commandID, param1, param2);
	        } catch (Throwable e) {
	            e.printStackTrace();
	        }
	    }
	    else if(halfAd != null){
	        try {
	            java.lang.reflect.Method mdSendCommand = halfAd.getClass().getMethod("sendCommand", new Class<?>[]{int.class, Object.class, Object.class});
	            returnObject = mdSendCommand.invoke(halfAd, commandID, param1, param2);
	        } catch (Throwable e) {
	            e.printStackTrace();
	        }
	    }
	    return returnObject;
	}

    boolean createAdView() {
    	// Server URLs are pushed to the factory before the view is created.
    	checkServerUrl();

        adView = proxy.createAdpackView(baseActivity.getApplicationContext());
        if(adView == null)
            return false;
        
        JSONObject mediationInfo = new JSONObject();
        try {
            mediationInfo.put("app_code", appCode);
            mediationInfo.put("use_gps_info", adInfo.useRTBGPSInfo);
            mediationInfo.put("image_mode", adInfo.rtbVerticalAlign.ordinal());
            mediationInfo.put("log_level", Logger.getLogLevel().ordinal());
            // adView is already set at this point, so getAdData asks the new view for its ad data;
            // ID 5 means get-ad-data in both command sets.
            mediationInfo.put("ad_data", getAdData());
            mediationInfo.put("rtb_type", RTB_TYPE);

            if(bannerHeight != null) {
                mediationInfo.put("banner_height", bannerHeight);
                if( proportion > 0 )
                    mediationInfo.put("proportion", proportion);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Hidden until the banner's onReceivedAd event makes it visible.
        adView.setVisibility(View.GONE);

        // Visible rect of the parent's parent in window coordinates; parentAdView must already
        // have a View parent, or the cast or call throws.
        Rect r = new Rect();
        ((View)parentAdView.getParent()).getGlobalVisibleRect(r);

        // The rect is sent before the view joins the layout, and the listener is set before the
        // load request, so the module has this adapter as listener before loading starts.
        sendCommand(APB_CMD_SET_PARENT_RECT, r, null);
        parentAdView.addView(adView, rlp);
        sendCommand(APB_CMD_SET_LISTENER, this, null);
        sendCommand(APB_CMD_SET_LOAD_AD, mediationInfo, null);

        return true;
    }
    
    boolean createInterstitialAdView() {
    	checkServerUrl();
    	interstitial = proxy.createAdpackInterstitial();
    	if(interstitial == null){
    	    return false;
    	}else{
    		JSONObject mediationInfo = new JSONObject();
    		JSONObject popupOptionJSONObject = new JSONObject();
            // Popup options go out only for the Popup interstitial type with options present; null
            // text and colour fields are left out rather than sent as null.
            if(adInfo.getInterstitialAdType().equals(AdInfo.InterstitialAdType.Popup) && adInfo.popupAdOption != null) {
                try{
                    popupOptionJSONObject.put("disable_backKey", adInfo.popupAdOption.isDisableBackKey);
                    popupOptionJSONObject.put("use_right_button", adInfo.popupAdOption.isUseRightButton);
                    if(adInfo.popupAdOption.leftButtonText != null)
                        popupOptionJSONObject.put("left_button_text", adInfo.popupAdOption.leftButtonText);
                    if(adInfo.popupAdOption.leftButtonColor != null)
                        popupOptionJSONObject.put("left_button_color", adInfo.popupAdOption.leftButtonColor);
                    if(adInfo.popupAdOption.rightButtonText != null)
                        popupOptionJSONObject.put("right_button_text", adInfo.popupAdOption.rightButtonText);
                    if(adInfo.popupAdOption.rightButtonColor != null)
                        popupOptionJSONObject.put("right_button_color", adInfo.popupAdOption.rightButtonColor);
                    if(adInfo.popupAdOption.buttonFrameColor != null)
                        popupOptionJSONObject.put("button_frame_color", adInfo.popupAdOption.buttonFrameColor);
                    mediationInfo.put("popup_option", popupOptionJSONObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
    		
            try {
            	mediationInfo.put("app_code", appCode);
            	mediationInfo.put("use_gps_info", adInfo.useRTBGPSInfo);
                // Close-button delay comes from the shared server config, not from adInfo.
                mediationInfo.put("close_delay", ServerConfigLoader.getInstance().RTBCloseButtonDelay);
                mediationInfo.put("log_level", Logger.getLogLevel().ordinal());
                mediationInfo.put("ad_data", getAdData());
                mediationInfo.put("rtb_type", RTB_TYPE);

                // Enum ordinals are sent, so the module's reading depends on the declared order of
                // InterstitialAdType.
                mediationInfo.put("interstitial_ad_type", adInfo.getInterstitialAdType().ordinal());
                mediationInfo.put("use_background_alpha", adInfo.isUseBackgroundAlpha);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            sendCommand(APH_CMD_SET_LISTENER, this, null);
            // Unlike the banner, the load command takes the activity as first parameter and the
            // request as second.
            sendCommand(APH_CMD_SET_LOAD_AD, baseActivity, mediationInfo);
    	}
    	return true;
    }
    
	boolean createHalfAdView() {
	    checkServerUrl();
		// The half ad factory method is optional in the module proxy; when it is absent, loading
		// stops with false after a log line.
		if(proxy != null && proxy.createAdpackHalfAdMethod != null){
		    halfAd = proxy.createAdpackHalfAd();
		    if(halfAd == null){
		        return false;
		    }
	    }else{
			Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] not exist halfAd object in module");
	        return false;
	    }		
		JSONObject mediationInfo = new JSONObject();
		JSONObject popupOptionJSONObject = new JSONObject();
		// Same rules as the interstitial popup options, but read from popupHalfAdOption and gated
		// on HalfAdType.Popup.
		if(adInfo.getHalfAdType().equals(AdInfo.HalfAdType.Popup) && adInfo.popupHalfAdOption != null) {
			try{
				popupOptionJSONObject.put("disable_backKey", adInfo.popupHalfAdOption.isDisableBackKey);
				popupOptionJSONObject.put("use_right_button", adInfo.popupHalfAdOption.isUseRightButton);
				if(adInfo.popupHalfAdOption.leftButtonText != null)
					popupOptionJSONObject.put("left_button_text", adInfo.popupHalfAdOption.leftButtonText);
				if(adInfo.popupHalfAdOption.leftButtonColor != null)
					popupOptionJSONObject.put("left_button_color", adInfo.popupHalfAdOption.leftButtonColor);
				if(adInfo.popupHalfAdOption.rightButtonText != null)
					popupOptionJSONObject.put("right_button_text", adInfo.popupHalfAdOption.rightButtonText);
				if(adInfo.popupHalfAdOption.rightButtonColor != null)
					popupOptionJSONObject.put("right_button_color", adInfo.popupHalfAdOption.rightButtonColor);
				if(adInfo.popupHalfAdOption.buttonFrameColor != null)
					popupOptionJSONObject.put("button_frame_color", adInfo.popupHalfAdOption.buttonFrameColor);
				mediationInfo.put("popup_option", popupOptionJSONObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		try {
			mediationInfo.put("app_code", appCode);
			mediationInfo.put("use_gps_info", adInfo.useRTBGPSInfo);
			mediationInfo.put("close_delay", ServerConfigLoader.getInstance().RTBCloseButtonDelay);
			mediationInfo.put("log_level", Logger.getLogLevel().ordinal());
			mediationInfo.put("ad_data", getAdData());
			mediationInfo.put("rtb_type", RTB_TYPE);
			// Ordinal of HalfAdType, so the declared enum order matters here too.
			mediationInfo.put("half_ad_type", adInfo.getHalfAdType().ordinal());
			mediationInfo.put("use_background_alpha", adInfo.isUseBackgroundAlpha);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		sendCommand(APH_CMD_SET_LISTENER, this, null);
		sendCommand(APH_CMD_SET_LOAD_AD, baseActivity, mediationInfo);
		return true;
	}
	

	@Override
	public JSONObject getAdData() {
		JSONObject obj = null;
		// Each branch sends the same ID to the object sendCommand would choose anyway; before any
		// ad object exists the result is null.
		if(adView != null){
		    obj = (JSONObject)sendCommand(API_CMD_GET_AD_DATA,  null, null);
		}
		else if(interstitial != null){
		    obj = (JSONObject)sendCommand(API_CMD_GET_AD_DATA,  null, null);
		}
		else if(halfAd != null){
		    obj = (JSONObject)sendCommand(API_CMD_GET_AD_DATA,  null, null);
		}
		return obj;
	}
	
	/**
	 * Events arrive by name with an optional integer and object; a failure event needs a non-null
	 * errorCode and a String message.
	 */
	public void handleAdPackBannerEvent(Object adPackBanner, String eventName, Integer errorCode, Object object) {
		Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] handleAdPackBannerEvent - " 
				+ ", Event : " + eventName + ", intParam : " + errorCode + ", objParam : " + object);
		
		if(eventName.equals("onReceivedAd")) {
			Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] received banner");
			// Reveals the view hidden in createAdView, then notifies the listener.
			adView.setVisibility(View.VISIBLE);
			fireOnAdReceived();
		}
		else if(eventName.equals("onFailedToReceiveAd")) {
			int error = errorCode.intValue();
			String msg = (String)object;
			Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] banner error : "+msg + "(" + error + ")");
			fireOnAdReceiveAdFailed(error, msg);
		}
		else if(eventName.equals("onClickedAd")) {
			// A banner click is only logged; no listener call is made.
			Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] banner clicked");
		}
	}
	
	public void handleAdPackInterstitialEvent(Object sender, String eventName, Integer errorCode, Object object) {
	    
		Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] handleAdPackInterstitialEvent - " 
				+ ", Event : " + eventName + ", intParam : " + errorCode + ", objParam : " + object);
		// Receipt marks the ad ready and notifies; unless load-only mode is set, it is displayed
		// at once through show, which consumes hasAd.
		if(eventName.equals("onReceviedAd")) {
			Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] received interstitial");
			hasAd = true;
			fireOnAdReceived();
			if(!loadOnly)
			    show();
		}
		else if(eventName.equals("onFailedToReceiveAd")) {
			int error = errorCode.intValue();
			String msg = (String)object;
			Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] interstitial error : "+msg + "(" + error + ")");
			fireOnAdReceiveAdFailed(error, msg);
		}
		else if(eventName.equals("onDisplayedAd")) {
            Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] interstitial displayed");
            fireOnInterstitialAdShown();
        }
		else if(eventName.equals("onClickedAd")) {
			Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] interstitial clicked");
			fireOnInterstitialAdClick();
		}
		else if(eventName.equals("onClosedAd")) {
		    Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] interstitial closed");
		    fireOnInterstitialAdClosed();
		}
		else if(eventName.equals("onLeftButtonClicked")){
		    Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] interstitial Left Button clicked");
		    fireOnLeftClicked();
		}
		else if(eventName.equals("onRightButtonClicked")){
            Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] interstitial Right Button clicked");
            fireOnRightClicked();
        }
	}
	
	public void handleAdPackHalfAdEvent(Object sender, String eventName, Integer errorCode, Object object) {
	    
		Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] handleAdPackHalfAdEvent - " 
				+ ", Event : " + eventName + ", intParam : " + errorCode + ", objParam : " + object);
		if(eventName.equals("onReceviedAd")) {
			Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] received halfAd");
			hasAd = true;
			fireOnAdReceived();
			// Unlike the interstitial path, the request time is fetched after both receipt and
			// failure.
			getAdRequestTime();
			if(!loadOnly)
			    show();
		}
		else if(eventName.equals("onFailedToReceiveAd")) {
			int error = errorCode.intValue();
			String msg = (String)object;
			Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] halfAd error : "+msg + "(" + error + ")");
			fireOnAdReceiveAdFailed(error, msg);
			getAdRequestTime();
		}
		else if(eventName.equals("onDisplayedAd")) {
			Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] halfAd displayed");
			fireOnHalfAdShown();
		}
		else if(eventName.equals("onClickedAd")) {
			Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] halfAd clicked");
			fireOnHalfAdClick();
		}
		else if(eventName.equals("onClosedAd")) {
		    Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] halfAd closed");
		    fireOnHalfAdClosed();
		}
		else if(eventName.equals("onLeftButtonClicked")){
		    Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] halfAd Left Button clicked");
		    fireOnHalfAdLeftClicked();
		}
		else if(eventName.equals("onRightButtonClicked")){
			Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] halfAd Right Button clicked");
			fireOnHalfAdRightClicked();
		}
	}
	
}
