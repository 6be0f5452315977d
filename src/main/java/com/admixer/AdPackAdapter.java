/*
 * Loads ads from a separately downloaded module and drives banners, interstitials and half ads
 * through reflection. A load call records the activity, the parent layout and the ad shape, then
 * starts an ad-ID command. When that command completes, a module-load command starts; when the
 * module load completes, the returned proxy is stored and the matching ad object is created. Every
 * later exchange goes through sendCommand, which calls the ad object's own sendCommand method. The
 * module reports back through the three handle...Event methods, which fire the base adapter's
 * callbacks. Whichever of adView, interstitial and halfAd is non-null decides where each command
 * goes.
 */
package com.admixer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;

/**
 * Registers itself as the result listener on both commands, so onCommandCompleted receives both
 * completions and tells them apart by object identity.
 */
public class AdPackAdapter extends BaseAdAdapter implements Command.OnCommandCompletedListener {

  /**
   * Sent as rtb_type in the load parameters of every ad shape.
   */
  static final int RTB_TYPE = 1;

  /**
   * Set when an interstitial or half ad arrives and cleared by show, so each received ad is
   * displayed at most once.
   */
  boolean hasAd = false;

  /**
   * Default sent as banner_height; initAdapter replaces it with the config's bannerHeight entry
   * when one exists.
   */
  String bannerHeight = "proportional";
  /**
   * Sent as proportion only when it is above zero and bannerHeight is non-null.
   */
  int proportion;

  Activity baseActivity;
  RelativeLayout parentAdView;

  /**
   * Chosen by the load method; onCommandCompleted uses isBanner and adShape to pick which ad
   * object to create once the module is loaded.
   */
  boolean isBanner;
  String adShape;

  /**
   * Banner view created by the module; while it is non-null, sendCommand and getAdData route to it
   * ahead of the other ad objects.
   */
  View adView;

  /**
   * Result of the module-load command; supplies the factory objects and reflective methods used to
   * create ad objects and push URLs.
   */
  AdMixerProxy proxy;


  /**
   * Pending commands are kept so that closeAdapter can cancel them.
   */
  GetAndroidAdIdCommand adIdCommand;
  LoadCoreModuleCommand loadCommand;

  /**
   * APB_ codes go to the banner view, API_ codes to the interstitial and APH_ codes to the half
   * ad. Values overlap across groups (4 means stop for one group and display for the others), so a
   * code's meaning depends on which object sendCommand reaches.
   */
  static final int APB_CMD_SET_LISTENER = 1;
  static final int APB_CMD_SET_PARENT_RECT = 2;
  static final int APB_CMD_SET_LOAD_AD = 3;
  static final int APB_CMD_STOP = 4;
  static final int APB_CMD_GET_AD_DATA = 5;
  static final int APB_CMD_GET_AD_REQUEST_TIME = 6;


  static final int API_CMD_SET_LISTENER = 1;
  static final int API_CMD_SET_LOAD_AD = 2;
  static final int API_CMD_STOP = 3;
  static final int API_CMD_DISPLAY_AD = 4;
  static final int API_CMD_GET_AD_DATA = 5;
  static final int API_CMD_GET_AD_REQUEST_TIME = 6;

  /**
   * Half-ad object from the module; third in sendCommand's routing order.
   */
  Object halfAd;
  static final int APH_CMD_SET_LISTENER = 1;
  static final int APH_CMD_SET_LOAD_AD = 2;
  static final int APH_CMD_STOP = 3;
  static final int APH_CMD_DISPLAY_AD = 4;
  static final int APH_CMD_GET_AD_DATA = 5;
  static final int APH_CMD_GET_AD_REQUEST_TIME = 6;
  /**
   * Interstitial object from the module; second in sendCommand's routing order, after adView.
   */
  Object interstitial;

  /**
   * Passes each configured house-ad URL to the module's factory under a fixed string key, skipping
   * URLs that are null or empty. If any reflective call throws, the method ends silently, so the
   * keys after the failing one are not set.
   */
  void checkServerUrl() {
    try {
      String key ="0";
      if( proxy == null || proxy.setAdObjectMethod == null ) return;

      // impress
      if (Common.HOUSE_AD_IMPRESS_URL != null && Common.HOUSE_AD_IMPRESS_URL.length() > 0) {
        proxy.setAdObjectMethod.invoke(proxy.adViewFactory, key, Common.HOUSE_AD_IMPRESS_URL);
      }
      key ="1";
      // rtb impress
      if (Common.HOUSE_AD_IMPRESS_RTB_URL != null && Common.HOUSE_AD_IMPRESS_RTB_URL.length() > 0) {
       proxy.setAdObjectMethod.invoke(proxy.adViewFactory, key, Common.HOUSE_AD_IMPRESS_RTB_URL);
      }
      // click
      key ="2";
      if (Common.HOUSE_AD_CLICK_URL != null && Common.HOUSE_AD_CLICK_URL.length() > 0) {
        proxy.setAdObjectMethod.invoke(proxy.adViewFactory, key, Common.HOUSE_AD_CLICK_URL);
      }
      key ="4";
      // request
      if (Common.HOUSE_AD_AP_REQUEST_URL != null && Common.HOUSE_AD_AP_REQUEST_URL.length() > 0) {
        proxy.setAdObjectMethod.invoke(proxy.adViewFactory, key, Common.HOUSE_AD_AP_REQUEST_URL);
      }
      key ="8";
      // NCPI
      if (Common.HOUSE_AD_AP_NCPI_REQUEST_URL != null && Common.HOUSE_AD_AP_NCPI_REQUEST_URL.length() > 0) {
        proxy.setAdObjectMethod.invoke(proxy.adViewFactory, key, Common.HOUSE_AD_AP_NCPI_REQUEST_URL);
      }
    } catch (Throwable throwable) {
    } 
  } 

  /**
   * Stops the ad objects in the order banner, interstitial, half ad. sendCommand always targets
   * the first non-null of these, so each field is cleared right after its stop; that lets the next
   * stop command reach the next object.
   */
  @Override
  public void closeAdapter(){
    super.closeAdapter();
    if (adView != null) {
      Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] stop banner");
      sendCommand(APB_CMD_STOP, null, null);
      adView = null;
    }
    if (interstitial != null) {
      Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] stop interstitial");
      sendCommand(API_CMD_STOP, null, null);
      interstitial = null;
    }
    if (halfAd != null) {
      Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] stop halfAd");
      sendCommand(APH_CMD_STOP, null, null);
      halfAd = null;
    }
    // Any module-load or ad-ID command still pending is cancelled and dropped.
    if (loadCommand != null) {
      loadCommand.cancel();
      loadCommand = null;
    }
    if(adIdCommand != null ){
      adIdCommand.cancel();
      adIdCommand = null;
    }
  }

  /**
   * Creates the banner view from the proxy, builds its load parameters, and adds the view, hidden,
   * to the parent layout. Returns false only when the proxy yields no view; the outcome of the
   * load then arrives through handleAdPackBannerEvent.
   */
  boolean createAdView() {
    checkServerUrl();

    // adView is assigned before the parameters are built, so getAdData below already queries this
    // new view through sendCommand.
    adView = proxy.createAdpackView(baseActivity.getApplicationContext());

    if (adView == null) {
      return false;
    }

    JSONObject params = new JSONObject();
    try {
      params.put("app_code", appCode);
      params.put("use_gps_info", adInfo.useRTBGPSInfo);
      // The vertical alignment setting is sent as its enum ordinal, as is the log level below.
      params.put("image_mode", adInfo.rtbVerticalAlign.ordinal());
      params.put("log_level", Logger.getLogLevel().ordinal());
      params.put("ad_data", getAdData());
      params.put("rtb_type", RTB_TYPE);
      if (bannerHeight != null) {
        params.put("banner_height", bannerHeight);
        if (proportion > 0) {
          params.put("proportion", proportion);
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    RelativeLayout.LayoutParams rt = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    rt.addRule(RelativeLayout.CENTER_HORIZONTAL);

    // Kept hidden until the onReceivedAd event makes it visible.
    adView.setVisibility(View.GONE);
    Rect rc = new Rect();
    ((View) parentAdView.getParent()).getGlobalVisibleRect(rc);
    sendCommand(APB_CMD_SET_PARENT_RECT, rc, null);
    parentAdView.addView(adView, rt);

    // The adapter is registered as listener before the load command, so it is already in place
    // when loading starts.
    sendCommand(APB_CMD_SET_LISTENER, this, null);
    sendCommand(APB_CMD_SET_LOAD_AD, params, null);

    return true;
  }

  /**
   * Returns false when the loaded module offers no half-ad factory method or that method yields no
   * object. Otherwise it registers the listener, sends the load command and returns true.
   */
  boolean createHalfAdView() {

    checkServerUrl();

    if( proxy == null || proxy.createAdpackHalfAdMethod == null ) {

      Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] not exist halfAd object in module");
      return false;
    }

    halfAd = proxy.createAdpackHalfAd();

    if( halfAd == null)
      return false;


    JSONObject params = new JSONObject();

    {
      JSONObject option = new JSONObject();

      // popup_option is added only for Popup half ads that have options set. Optional texts and
      // colours are put only when non-null. A JSONException drops popup_option entirely, because
      // the put into params is the last step of the try.
      if( adInfo.getHalfAdType().equals(AdInfo.HalfAdType.Popup) && adInfo.popupHalfAdOption != null )
      {
        try {
          option.put("disable_backKey" , adInfo.popupHalfAdOption.isDisableBackKey);
          option.put("use_right_button" , adInfo.popupHalfAdOption.isUseRightButton);

          if( adInfo.popupHalfAdOption.leftButtonText != null )
          {
            option.put("left_button_text" , adInfo.popupHalfAdOption.leftButtonText);
          }

          if( adInfo.popupHalfAdOption.leftButtonColor != null )
          {
            option.put("left_button_color" , adInfo.popupHalfAdOption.leftButtonColor);
          }

          if( adInfo.popupHalfAdOption.rightButtonText != null )
          {
            option.put("right_button_text" , adInfo.popupHalfAdOption.rightButtonText);
          }

          if( adInfo.popupHalfAdOption.rightButtonColor != null )
          {
            option.put("right_button_color" , adInfo.popupHalfAdOption.rightButtonColor);
          }

          if( adInfo.popupHalfAdOption.buttonFrameColor != null )
          {
            option.put("button_frame_color" , adInfo.popupHalfAdOption.buttonFrameColor);
          }
          params.put("popup_option" , option);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
      // else = default
    }

    try {
      params.put("app_code", appCode);
      params.put("use_gps_info", adInfo.useRTBGPSInfo);

      // The close-button delay comes from the server configuration singleton.
      params.put("close_delay" , ServerConfigLoader.getInstance().RTBCloseButtonDelay);

      params.put("log_level", Logger.getLogLevel().ordinal());
      params.put("ad_data", getAdData());
      params.put("rtb_type", RTB_TYPE);
      params.put("half_ad_type" , adInfo.getHalfAdType().ordinal() );
      params.put("use_background_alpha" , adInfo.isUseBackgroundAlpha );

    } catch (JSONException e) {
      e.printStackTrace();
    }

    sendCommand(APH_CMD_SET_LISTENER, this, null);
    // Unlike the banner, the load command carries the activity as its first argument and the JSON
    // parameters as its second.
    sendCommand(APH_CMD_SET_LOAD_AD, baseActivity, params);

    return true;
  }

  /**
   * Follows the same steps as createHalfAdView, using popupAdOption and interstitial_ad_type. Only
   * a null interstitial makes it return false.
   */
  boolean createInterstitialAdView() {

    checkServerUrl();

    interstitial = proxy.createAdpackInterstitial();

    if( interstitial == null)
      return false;

    JSONObject params = new JSONObject();

    {
      JSONObject option = new JSONObject();

      if( adInfo.getInterstitialAdType().equals(AdInfo.InterstitialAdType.Popup) && adInfo.popupAdOption != null )
      {
        try {
          option.put("disable_backKey" , adInfo.popupAdOption.isDisableBackKey);
          option.put("use_right_button" , adInfo.popupAdOption.isUseRightButton);

          if( adInfo.popupAdOption.leftButtonText != null )
          {
            option.put("left_button_text" , adInfo.popupAdOption.leftButtonText);
          }

          if( adInfo.popupAdOption.leftButtonColor != null )
          {
            option.put("left_button_color" , adInfo.popupAdOption.leftButtonColor);
          }

          if( adInfo.popupAdOption.rightButtonText != null )
          {
            option.put("right_button_text" , adInfo.popupAdOption.rightButtonText);
          }

          if( adInfo.popupAdOption.rightButtonColor != null )
          {
            option.put("right_button_color" , adInfo.popupAdOption.rightButtonColor);
          }

          if( adInfo.popupAdOption.buttonFrameColor != null )
          {
            option.put("button_frame_color" , adInfo.popupAdOption.buttonFrameColor);
          }
          params.put("popup_option" , option);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
      // else = default
    }

    try {
      params.put("app_code", appCode);
      params.put("use_gps_info", adInfo.useRTBGPSInfo);
      params.put("close_delay" , ServerConfigLoader.getInstance().RTBCloseButtonDelay);
      params.put("log_level", Logger.getLogLevel().ordinal());
      params.put("ad_data", getAdData());
      params.put("rtb_type", RTB_TYPE);
      params.put("interstitial_ad_type" , adInfo.getInterstitialAdType().ordinal() );
      params.put("use_background_alpha" , adInfo.isUseBackgroundAlpha );

    } catch (JSONException e) {
      e.printStackTrace();
    }

    sendCommand(API_CMD_SET_LISTENER, this, null);

    sendCommand(API_CMD_SET_LOAD_AD, baseActivity, params);

    return true;
  }

  @Override
  public JSONObject getAdData() {
    JSONObject res = null;
    if (adView != null) {
      res = (JSONObject) sendCommand(APB_CMD_GET_AD_DATA, null, null);
    } else if (interstitial != null) {
      res = (JSONObject) sendCommand(API_CMD_GET_AD_DATA, null, null);
    } else if (halfAd != null) {
      res = (JSONObject) sendCommand(APH_CMD_GET_AD_DATA, null, null);
    }

    return res;
  }

  /**
   * Cached request time; the empty literal marks it as not yet fetched.
   */
  String adRequestTime = "";
  @Override
  public String getAdRequestTime(){

    // 처음 한번은 받아두고 이후에는 그대로 사용한다. (값의 변화를 막기 위해서)
    if(adRequestTime == "") {
      try {
        if (adView != null) {
          adRequestTime = (String) sendCommand(APB_CMD_GET_AD_REQUEST_TIME, null, null);
        } else if (interstitial != null) {
          adRequestTime = (String) sendCommand(API_CMD_GET_AD_REQUEST_TIME, null, null);
        } else if (halfAd != null) {
          adRequestTime = (String) sendCommand(APH_CMD_GET_AD_REQUEST_TIME, null, null);
        }
      } catch (Throwable throwable) {
        throwable.printStackTrace();
        return null;
      }
    }

    return adRequestTime;
  }

  @Override
  public String getAdapterName() {
    return "admixerrtb";
  }

  @Override
  public View getView() {
    return this.adView;
  }

  /**
   * Receives module events by name, with optional int and object payloads. A received ad reveals
   * the hidden view; a failure passes iParam as the error code and oParam as the message. Both
   * outcomes then cache the request time. Clicks are only logged.
   */
  public void handleAdPackBannerEvent(Object sender, String eventName, Integer iParam, Object oParam) {
    Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] handleAdPackBannerEvent - " + ", Event : " + eventName + ", intParam : " + iParam + ", objParam : " + oParam);
    if (eventName.equals("onReceivedAd")) {
      Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] received banner");
      adView.setVisibility(View.VISIBLE);
      fireOnAdReceived();
      getAdRequestTime();
    } else if (eventName.equals("onFailedToReceiveAd")) {
      int errorCode = iParam;
      String errorMessage = (String) oParam;
      Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] banner error : " + errorMessage + "(" + errorCode + ")");
      fireOnAdReceiveAdFailed(errorCode, errorMessage);
      getAdRequestTime();
    } else if (eventName.equals("onClickedAd")) {
      Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] banner clicked");
    }
  }

  /**
   * Event names are compared exactly, so each must match the string the module sends. A received
   * ad sets hasAd and, unless loadOnly, is shown at once; in load-only mode the app calls show
   * later. The other events map one-to-one onto half-ad callbacks.
   */
  public void handleAdPackHalfAdEvent(Object sender, String eventName, Integer iParam, Object oParam) {

    Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] handleAdPackHalfAdEvent - " + ", Event : " + eventName + ", intParam : " + iParam + ", objParam : " + oParam);

    if (eventName.equals("onReceviedAd")) {
      Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] received halfAd");
      hasAd = true;
      fireOnAdReceived();
      getAdRequestTime();

      if (!loadOnly) {
        show();
      }
    } else if (eventName.equals("onFailedToReceiveAd")) {
      int errorCode = iParam;
      String errorMessage = (String) oParam;
      Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] halfAd error : " + errorMessage + "(" + errorCode + ")");
      fireOnAdReceiveAdFailed(errorCode, errorMessage);
      getAdRequestTime();
    } else if (eventName.equals("onDisplayedAd")) {
      Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] halfAd displayed");
      fireOnHalfAdShown();
    } else if (eventName.equals("onClickedAd")) {
      Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] halfAd clicked");
      fireOnHalfAdClick();
    } else if (eventName.equals("onClosedAd")) {
      Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] halfAd closed");
      fireOnHalfAdClosed();
    } else if (eventName.equals("onLeftButtonClicked")) {
      Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] halfAd Left Button clicked");
      fireOnHalfAdLeftClicked();
    } else if (eventName.equals("onRightButtonClicked")) {
      Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] halfAd Right Button clicked");
      fireOnHalfAdRightClicked();
    }
  }

  /**
   * Mirrors the half-ad handler but fires the interstitial callbacks. Left and right button
   * presses go to fireOnLeftClicked and fireOnRightClicked.
   */
  public void handleAdPackInterstitialEvent(Object sender, String eventName, Integer iParam, Object oParam) {

    Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] handleAdPackInterstitialEvent - " + ", Event : " + eventName + ", intParam : " + iParam + ", objParam : " + oParam);

    if (eventName.equals("onReceviedAd")) {
      Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] received interstitial");
      hasAd = true;
      fireOnAdReceived();
      getAdRequestTime();

      if (!loadOnly) {
        show();
      }
    } else if (eventName.equals("onFailedToReceiveAd")) {
      int errorCode = iParam;
      String errorMessage = (String) oParam;
      Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] interstitial error : " + errorMessage + "(" + errorCode + ")");
      fireOnAdReceiveAdFailed(errorCode, errorMessage);
      getAdRequestTime();
    } else if (eventName.equals("onDisplayedAd")) {
      Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] interstitial displayed");
      fireOnInterstitialAdShown();
    } else if (eventName.equals("onClickedAd")) {
      Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] interstitial clicked");
      fireOnInterstitialAdClick();
    } else if (eventName.equals("onClosedAd")) {
      Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] interstitial closed");
      fireOnInterstitialAdClosed();
    } else if (eventName.equals("onLeftButtonClicked")) {
      Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] interstitial Left Button clicked");
      fireOnLeftClicked();
    } else if (eventName.equals("onRightButtonClicked")) {
      Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] interstitial Right Button clicked");
      fireOnRightClicked();
    }

  }

  @Override
  public void initAdapter(Context context, JSONObject adConfig, AdInfo adInfo) {
    super.initAdapter(context, adConfig, adInfo);
    if( adConfig.has("bannerHeight") )
      try {
        this.bannerHeight = adConfig.getString("bannerHeight");
      } catch (JSONException e) {
        e.printStackTrace();
      }
  }

  @Override
  public boolean isSupportInterstitialClose(){
    return true;
  }

  @Override
  public boolean loadAd(Activity baseActivity, RelativeLayout parentAdView) {
    Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] start banner");
    if (appCode == null) {
      return false;
    }

    this.baseActivity = baseActivity;
    this.parentAdView = parentAdView;
    isBanner = true;
    adShape = Common.AD_SHAPE_ID_BANNER;

    adIdCommand = new GetAndroidAdIdCommand( baseActivity , null , false , 0 );
    adIdCommand.setOnCommandResult(this);
    adIdCommand.execute();

    return true;
  }

  @Override
  public boolean loadHalfAd(Activity baseActivity, RelativeLayout parentAdView) {

    Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] start halfAd");

    if (appCode == null) {
      Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] appcode is null");
      return false;
    }

    this.baseActivity = baseActivity;
    this.parentAdView = parentAdView;
    isBanner = false;
    adShape = Common.AD_SHAPE_ID_HALF;

    adIdCommand = new GetAndroidAdIdCommand( baseActivity , null , false , 0 );
    adIdCommand.setOnCommandResult(this);
    adIdCommand.execute();

    return true;

  }

  @Override
  public boolean loadInterstitialAd(Activity baseActivity, RelativeLayout parentAdView) {
    Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] start interstitial");
    if (appCode == null) {
      return false;
    }

    this.baseActivity = baseActivity;
    this.parentAdView = parentAdView;
    isBanner = false;
    adShape = Common.AD_SHAPE_ID_INTERSTITIAL;

    adIdCommand = new GetAndroidAdIdCommand( baseActivity , null , false , 0 );
    adIdCommand.setOnCommandResult(this);
    adIdCommand.execute();

    return true;
  }

  @Override
  public boolean canPopupAd(boolean isBanner)
  {
    // The view passes its isBanner here, so this is true for interstitial and halfAd requests.
    return !isBanner;
  }

  @Override
  public boolean canHalfAd()
  {
     return true;
  }

  @Override
  public boolean canLoadOnly(boolean isBanner)
  {
    // The view passes its isBanner here, so load-only is offered for all but banners.
    return !isBanner;
  }

  @SuppressWarnings("static-access")
  @Override
  public void onCommandCompleted(Command command) {

    if( command == adIdCommand ){

      // The ad-ID error code is only logged; loading continues even when that step failed.
      Logger.writeLog(Logger.LogLevel.Verbose, "[AdPack] GetAdId result : " + command.getErrorCode());

      // With adIdCommand cleared, every later completion falls into the else branch, which handles
      // the module load.
      adIdCommand = null;

      String version = null;
      String minVersion = null;
      String url = null;

      // getString throws on a missing key and skips the keys after it. A missing min_version
      // leaves minVersion and url null, but setModuleInfo is still called with the version.
      try {
        version = this.adConfig.getString("module_version");
        minVersion = this.adConfig.getString("min_version");
        url = this.adConfig.getString("module_url");

      } catch (JSONException e) {
        e.printStackTrace();
      }

      loadCommand = new LoadCoreModuleCommand( baseActivity );

      // Without a module_version entry, the load command runs with no module info set.
      if( version != null ){
        loadCommand.setModuleInfo( version , minVersion , url);
      }

      loadCommand.setOnCommandResult(this);
      loadCommand.execute();


    }else{
      // loadCommand가 종료된 상태
      Logger.writeLog(Logger.LogLevel.Verbose, "[AdPack] download result : " + command.getErrorCode());

      // Only error code 0 counts as success. On success the proxy is stored and the object for the
      // recorded shape is created: banner first, then interstitial or half ad according to
      // adShape.
      if( command.getErrorCode() == 0 ){
        proxy = loadCommand.getResult();

        if( isBanner ) {
          createAdView();
        } else if( adShape.equals(Common.AD_SHAPE_ID_INTERSTITIAL) ){
          createInterstitialAdView();
        }
        else if( adShape.equals(Common.AD_SHAPE_ID_HALF) ){
          createHalfAdView();
        }

      }else{
        // A failed module load is reported straight to the listener, with error code -1.
        listener.onAdReceiveAdFailed("admixerrtb",-1,"admixerrtb Load Failed");
      }
    }
  }

  /**
   * Calls sendCommand(int, Object, Object) by reflection on the first non-null of adView,
   * interstitial and halfAd. Returns that call's result, or null when no object exists or the call
   * throws; errors are printed, not rethrown.
   */
  Object sendCommand(int command, Object objParam1, Object objParam2) {
    Object result = null;


    if (adView != null) {
      Method getMethod = null;

      try {
        getMethod = adView.getClass().getMethod("sendCommand", int.class, Object.class, Object.class);
        result = getMethod.invoke(adView, command, objParam1, objParam2);
      } catch (Throwable t) {
        t.printStackTrace();
      }

    } else if (interstitial != null) {
      Method getMethod = null;

      try {
        getMethod = interstitial.getClass().getMethod("sendCommand", int.class, Object.class, Object.class);
        result = getMethod.invoke(interstitial, command, objParam1, objParam2);
      } catch (Throwable t) {
        t.printStackTrace();
      }
    } else if (halfAd != null) {
      Method getMethod = null;

      try {
        getMethod = halfAd.getClass().getMethod("sendCommand", int.class, Object.class, Object.class);
        result = getMethod.invoke(halfAd, command, objParam1, objParam2);
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
    return result;
  }

  @Override
  public boolean show() {
    try {
      String name = adShape.equals(Common.AD_SHAPE_ID_HALF) ? "halfAd" : "interstitial";
      Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] show "+ name +" called");
      if (!hasAd) {
        Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] has no ad");
        return false;
      }
      // Cleared before the display attempt, so a failed display still uses up the received ad.
      hasAd = false;

      return (Boolean) sendCommand(API_CMD_DISPLAY_AD, null, null);
    } catch (Throwable ex) {
      ex.printStackTrace();
    }
    return false;
  }
}
