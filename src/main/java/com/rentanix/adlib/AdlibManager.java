/*
 * Connects an Android screen's lifecycle to banner, interstitial, native and dialog ads, building
 * on the request loop and state fields of AdlibManagerCore. Server settings arrive through
 * onPlatformEvent, which stores them as JSON text through AdlibPlatform under "sch" (banner) and
 * "isch" (interstitial). loadSchedule, showBackfill, queryAds and queryBannerAds later read those
 * keys back. Results travel as Handler messages, with what 1 meaning success and -1 meaning
 * failure: each request wraps the caller's handler in a private Handler that turns loader output
 * into these messages. onResume must supply the context before most requests do anything, and
 * onDestroy clears it again. A preloaded interstitial is kept in config, counts as fresh for ten
 * minutes from its "adDate", and is used up by showInterstitial, which launches
 * AdlibDialogActivity.
 */
package com.rentanix.adlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rentanix.adlib.dlg.AdlibDialogAd;
import com.rentanix.adlib.dlg.AdlibDialogAdListener;
import com.rentanix.adlib.dlg.DialogAdEntry;
import com.rentanix.adlib.dlg.DialogAdManager;
import com.rentanix.adlib.gapping.GappingManager;
import com.rentanix.adlib.platform.AdlibPlatform;
import com.rentanix.adlib.platform.dynamic.AdlibDynamicAdLoader;
import com.rentanix.adlib.platform.interstitial.InterstitialAdLoader;
import com.rentanix.adlib.platform.interstitial.InterstitialFallbackRequest;
import com.rentanix.adlib.platform.interstitial.ads.AdlibAdInterstitialExchange;
import com.rentanix.adlib.platform.interstitial.ads.AdlibAdInterstitialNative;
import com.rentanix.adlib.platform.interstitial.match.AdlibIntersMatchParentGapping;
import com.rentanix.adlib.platform.interstitial.match.AdlibIntersMatchParentNativeVideo;
import com.rentanix.adlib.platform.interstitial.match.AdlibIntersMatchParentSmart;
import com.rentanix.adlib.platform.nativeads.AdlibNativeAdListener;
import com.rentanix.adlib.platform.nativeads.AdlibNativeImageAdListener;
import com.rentanix.adlib.platform.nativeads.NativeAdLoader;
import com.rentanix.adlib.report.ReportManager;
import com.rentanix.adlib.unity.AdlibUnityPlugin;
import com.rentanix.adlib.util.LogUtil;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public entry point for the ad library. Fields such as context, adlibKey, active, config,
 * savedIndex and selectedIndex are not declared here and come from AdlibManagerCore, so every
 * method below reads and writes state shared with the core class and with the callbacks it
 * creates.
 */
public class AdlibManager extends AdlibManagerCore {
	/**
	 * 기본 생성자.
	 * AdMaster Key 값을 설정하지 않는다. 
	 * 광고 사용 전 반드시 setAdlibKey() 함수를 통해 Key 값이 설정되어야 한다.
	 * context 는 onResume 에서 전달한다.
	 */
	public AdlibManager() {
		// active stays false until onPlatformEvent sets it, so loadSchedule refuses to run before
		// the first settings event.
		active = false;
	}

	/**
     * 기본 생성자. 
     * AdMaster Key 값을 설정한다. 
     * context 는 onResume 에서 전달한다.
     * @param key AdMaster Key 값
	 */
	public AdlibManager(String key) {
	    active = false;
	    // Only stores the key; unlike setAdlibKey, it does not call initPlatforms.
	    adlibKey = key;
	}
	
	//////////////////////////////////////////////////
    // Banner
	//////////////////////////////////////////////////

    /**
     * 배너 스케줄을 읽어 배너 광고를 순서대로 요청한다.
     * @param sec 배너의 refresh 시간 (초단위)
     * @param handler 메시지를 전달 받을 메인 핸들러
     */
    public void loadDynamicBannerView(int adType, int sec, Handler handler) {
        // Type 1 makes loadSchedule read the banner schedule stored under "sch".
        loadSchedule(1, adType, sec, handler);
	}
    
    /**
     * 스케줄을 거치지 않고 배너 광고를 바로 요청한다. 
     * @param sec 배너의 refresh 시간 (초단위)
     * @param handler 메시지를 전달 받을 메인 핸들러
     */
    public void requestDynamicBannerView(int adType, int sec, Handler handler) {
        // With no context nothing is sent to the handler, so the caller gets no reply at all; the
        // fallback flag is taken from testMode inside startDynamicAd.
        if (context != null)
            startDynamicAd(1, adType, sec, handler);
    }

    //////////////////////////////////////////////////
    // Scheduling
    //////////////////////////////////////////////////
    
    /**
     * loadDynamicBannerView(), loadDynamicIntersView() 실행시 내부적으로 호출된다. 
     * @param type 전면형 광고는 2, 배너형 광고는 1을 전달한다.
     * @param adType ADTYPE
     * @param sec 배너의 refresh 시간 (초단위)
     * @param handler 메시지를 전달 받을 메인 핸들러
     */
    private void loadSchedule(int type, int adType, int sec, Handler handler) {
        int i;

        // Reports "Error Schdule" to the caller when onPlatformEvent has not yet activated the
        // manager or onResume has not yet supplied a context.
        if (!active || context == null) {
            if (null != handler) {
                handler.sendMessage(Message.obtain(handler, -1, "Error Schdule"));
            }
            return;
        }

        // The walk always restarts from the first entry, because tryNextSchedule and its callback
        // read and advance this same shared index.
        savedIndex = 0;

        // The banner schedule is a JSON object holding a "setting" array of objects with an "aid"
        // field; the interstitial schedule under "isch" is a flat array of strings, as
        // onPlatformEvent saves it from "isetting".
        String strSettings = AdlibPlatform.getInstance().getString(context, type == 1 ? "sch" : "isch", adlibKey);

        // When nothing is stored, neither list is cleared, so tryNextSchedule walks whatever
        // entries an earlier load left behind.
        if (strSettings != null) {
            try {
                JSONArray settings = null;
                if (type == 1) {
                    pendingKeys.clear();
                    JSONObject obj = new JSONObject(strSettings);
                    settings = obj.getJSONArray("setting");
                } else if (type == 2) {
                    failedKeys.clear();
                    settings = new JSONArray(strSettings);
                }

                // Only aids "7" and "711" are kept, in their original order; for example the
                // entries "3", "7", "711" become the list "7", "711".
                for (i = 0; i < settings.length(); i++) {
                    settings.getString(i);
                    if (type == 1) {
                    	String aid = settings.getJSONObject(i).get("aid").toString();
                        if (aid != null && (aid.equals("7") || aid.equals("711"))) {
                        	pendingKeys.add(aid);
                        }
                    } else if (type == 2) {
                    	String aid = settings.getString(i);
	                    if (aid != null && (aid.equals("7") || aid.equals("711"))) {
	                        failedKeys.add(settings.getString(i));
	                    }
                    }
                }
            } catch (JSONException e) {
                // A parse error empties the whole list for this type, including entries added
                // before the error, so tryNextSchedule then reports "Error Schdule".
                if (type == 1) {
                    pendingKeys.clear();
                } else if (type == 2) {
                    failedKeys.clear();
                }
            }
        }

        // Runs even when the list is empty, so the error message for an empty schedule always
        // comes from tryNextSchedule.
        tryNextSchedule(type, adType, sec, handler);
    }
    
    /**
     * 스케줄 목록을 순회하면서 광고를 요청한다.
     * @param type 전면형 광고는 2, 배너형 광고는 1을 전달한다.
     * @param adType ADTYPE
     * @param sec 배너의 refresh 시간 (초단위)
     * @param handler 메시지를 전달 받을 메인 핸들러
     */
    private void tryNextSchedule(final int type, final int adType, final int sec, final Handler handler) {
        // Loads one schedule entry per call. The index moves forward before the load starts, so a
        // failure reported to the callback resumes from the next entry, and an entry skipped by
        // the percent roll moves on within the same call.
        int i;
        boolean isInterstitial = (type == 2) ? true : false;
        int size = isInterstitial ? failedKeys.size() : pendingKeys.size();

        // Each pass re-reads savedIndex, so the continue after a skipped "7" entry moves to the
        // following entry without recursion.
        for (i = savedIndex;; i = savedIndex) {
            if (i < 0 || size <= 0) {
                if (null != handler) {
                    handler.sendMessage(Message.obtain(handler, -1, "Error Schdule"));
                }
                return;
            }
            // Every remaining entry was a "7" that lost its roll.
            if (i >= size) {
                if (null != handler) {
                    handler.sendMessage(Message.obtain(handler, -1, "Fail Ad"));
                }
                return;
            }
 
            // Captures the list size at request time; the callback compares it with the advanced
            // index to decide whether another entry remains.
            final int count = size;
            // Created on the calling thread's looper. On success a copy of the message is
            // forwarded, because the message being dispatched is still in use and cannot be queued
            // again. On failure the next entry is tried while entries remain. Example with two
            // entries: the first fails, so savedIndex is 1 and 2 > 1 means retry; the second
            // fails, so savedIndex is 2 and "Fail Ad" is sent.
            Handler schedulerHandler = new Handler() {
                public final void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 1:
                            if (null != handler) {
                                handler.sendMessage(Message.obtain(msg));
                            }
                            break;
                        case -1:
                            if (count > savedIndex) {
                                tryNextSchedule(type, adType, sec, handler);
                            } else {
                                if (null != handler) {
                                    handler.sendMessage(Message.obtain(handler, -1, "Fail Ad"));
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            };

            String adContainerId = null;
            if (isInterstitial) {
            	adContainerId = failedKeys.get(i);
            } else {
            	adContainerId = pendingKeys.get(i);
            }

            // Guards against a null entry, since the lists are filled from server data.
            if (size <= 0 || adContainerId == null) {
                if (null != handler) {
                    handler.sendMessage(Message.obtain(handler, -1, "Error Schdule"));
                }
                return;
            }

            // Advanced before the load so that both the continue path and the failure callback see
            // the next entry.
            savedIndex++;

            if (isInterstitial) {
                // Only interstitial "7" entries are rolled. randomPercent returns 1 to 100, and
                // the entry is skipped when the roll is above getAdPercent; with a percent of 30,
                // rolls 31 to 100 skip it, so it runs about 30% of the time.
                if (adContainerId.equals("7") && randomPercent() > AdlibPlatform.getInstance().settings.getAdPercent()) {
                    continue;
                }
            }

            // A "711" entry loads with fallback true and a "7" entry with false.
            boolean fallback = (adContainerId.equals("711") ? true : false);
            AdlibDynamicAdLoader adsLoader = new AdlibDynamicAdLoader(this.context, this, type, adType, sec);
            adsLoader.fallback = fallback;
            adsLoader.load(schedulerHandler);

            // Only one entry is requested per call; the rest are reached only through the -1
            // branch of schedulerHandler.
            return;
        }
    }
    
    //////////////////////////////////////////////////
    // Interstitial
	//////////////////////////////////////////////////
    
    /**
     * 전면형 광고 (FullMode)를 지정된 플랫폼 순서대로 광고 송출 (롤링) 시작.
     */
    public void loadFullInterstitialAd(Context context) {
        // Restarts the interstitial rotation from the first key. showBackfill must run first
        // because it refills platformKeys from "isch", which showNextFullAd walks.
        selectedIndex = 0;
        // Saved so that rotateAds can later restart the rotation with the same interstitial flag.
        enabled = true;
        verbose = false;
        showBackfill();
        showNextFullAd(true, verbose);
    }
    
    /**
     * 전면형 광고 (FullMode)를 지정된 플랫폼 순서대로 광고 송출 (롤링) 시작.
     * @param handler 광고 결과 메시지를 전달 받을 핸들러
     */
    public void loadFullInterstitialAd(Context context, Handler handler) {
    	selectedIndex = 0;
    	// Results of the rotation go to this handler. It is also registered with AdlibPlatform
    	// under this.toString(), a key that differs from the "_preload" key used by
    	// showInterstitial.
    	backupHandler = handler;
    	enabled = true;
    	verbose = false;
    	AdlibPlatform.getInstance().registerHandler(this.toString(), backupHandler);    	
    	showBackfill();
    	showNextFullAd(true, verbose);
    }
    
    /**
     * 전면형 광고 (FullMode)를 지정된 플랫폼 순서대로 광고 송출 (롤링) 시작.
     */
    public void loadFullInterstitialAd(Context context, boolean verbose) {
        selectedIndex = 0;
        enabled = true;
        this.verbose = verbose;
        showBackfill();
        showNextFullAd(true, verbose);
    }
    
    /**
     * 전면형 광고 (FullMode)를 지정된 플랫폼 순서대로 광고 송출 (롤링) 시작.
     * @param handler 광고 결과 메시지를 전달 받을 핸들러
     */
    public void loadFullInterstitialAd(Context context, boolean verbose, Handler handler) {
    	selectedIndex = 0;
    	backupHandler = handler;
    	enabled = true;
    	this.verbose = verbose;
    	AdlibPlatform.getInstance().registerHandler(this.toString(), backupHandler);    	
    	showBackfill();
    	showNextFullAd(true, verbose);
    }
    
    /**
     * 전면형 광고를 미리 요청하고, 주기적으로 다시 요청하는 타이머를 시작한다.
     */
    public void requestInterstitial() {
    	// Turns on preload mode: isLoadedInterstitial then enforces the ten-minute age limit, and
    	// showInterstitial restarts the timer after showing an ad or when no ad is loaded.
    	loading = true;
    	// The timer's first run is scheduled with zero delay, so a request is considered right
    	// away.
    	startIntersTimer();
    }
    
    /**
     * 오류 메시지와 함께 핸들러를 전달 받아야 하는 경우 사용하면 된다. 
     * @param handler 메시지를 전달 받을 메인 핸들러
     */
    public void requestInterstitial(Handler handler) {
        // Turns off preload mode, so any loaded config counts as ready whatever its age.
        loading = false;
        mainHandler = handler;

        // On success it stores the loaded JSON as config and reports "ADLIBr" with what 1. On
        // failure it clears config, reports -1 and drops mainHandler, so a later
        // showInterstitial() neither registers nor notifies it.
        Handler eventHandler = new Handler() {
            public final void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                    	config = (JSONObject) msg.obj;
                    	if (null != mainHandler) {
                            mainHandler.sendMessage(Message.obtain(mainHandler, 1, "ADLIBr"));
                        }
                        break;
                    case -1:
                    	config = null;
                        if (null != mainHandler) {
                            mainHandler.sendMessage(Message.obtain(mainHandler, -1, "ADLIBr"));
                        }
                    	mainHandler = null;
                        break;
                    default:
                        break;
                }
            }
        };

        // Without a context the request is skipped and mainHandler receives no reply.
        if (context != null)
            (new InterstitialAdLoader(context, this, false)).load(eventHandler);
	}

    /**
     * 네이티브 광고를 요청하는 경우 사용하면 됩니다. 
     * @param type 요청할 콘텐츠 종류
     * @param nativeAdListener AdlibNativeAdListener
     */
    public void loadNativeAd(AdlibConfig.ContentType type, AdlibNativeAdListener nativeAdListener) {
    	// The native loader is created once with the context current at that time and reused until
    	// onDestroy drops it.
    	if(nativeAd == null)
    		nativeAd = new NativeAdLoader(context, this);
    	
        // This overload always turns automatic reloading off, even if an earlier call turned it
        // on.
        nativeAd.autoLoad = false;
    	nativeAd.load(type, nativeAdListener);
    }
    
    /**
     * Returns true only when a context exists, the platform reports itself available, config is
     * loaded, and either preload mode is off or config is at most ten minutes old. A stale config
     * is cleared here as a side effect.
     */
    public boolean isLoadedInterstitial() {
    	boolean result = false;

    	do {
	    	if (context == null) {
	    		result = false;
	    		break;
	    	}
	
	    	if (!AdlibPlatform.getInstance().isAvailable(this.context)) {
	    		result = false;
	    		break;
	    	}
	
	        if (config == null) {
	        	result = false;
	        	break;
	        }
	
	        // Outside preload mode, age does not matter.
	        if (!loading) {
	        	result = true;
	        	break;
	        }

	        long date = 0;
	        result = true;
	        
	        try {
	            // If "adDate" is missing, date stays 0, the age comes out huge, and config is
	            // discarded.
	            date = config.getLong("adDate");
	        } catch (Exception e) {
	        }
	
	        // 1000 * 60 * 10 = 600000 ms. Example: a config loaded 11 minutes ago is 660000 ms
	        // old, more than the limit, so it is dropped and false is returned.
	        if ((new Date()).getTime() - date > 1000 * 60 * 10) {
	        	config = null;
	        	result = false;
	        	break;
	        }
    	} while (false);
        
        return result;
    }
    
    //////////////////////////////////////////////////
    // Native
    //////////////////////////////////////////////////
    
    /**
     * 모든 콘텐츠 종류의 네이티브 광고를 요청하는 경우 사용하면 됩니다. 
     * @param nativeAdListener AdlibNativeAdListener
     */
    public void loadNativeAd(AdlibNativeAdListener nativeAdListener) {
    	// Delegates with ContentType.ALL.
    	loadNativeAd(AdlibConfig.ContentType.ALL, nativeAdListener);
    }
    
    /**
     * 네이티브 광고를 요청하는 경우 사용하면 됩니다. 
     * AutoLoad 여부 값을 설정할 수 있습니다.
     * @param autoLoad 네이티브 광고 자동 로딩을 사용할지 여부
     * @param type 요청할 콘텐츠 종류
     * @param nativeAdListener
     */
    public void loadNativeAd(boolean autoLoad, AdlibConfig.ContentType type, AdlibNativeAdListener nativeAdListener) {
    	if(nativeAd == null)
    		nativeAd = new NativeAdLoader(context, this);
    	
    	// Unlike the other overloads, the caller chooses whether the shared loader keeps loading
    	// on its own.
    	nativeAd.autoLoad = autoLoad;
    	nativeAd.load(type, nativeAdListener);
    }
    
    /**
     * 이미지 네이티브 광고를 요청하는 경우 사용하면 됩니다. 
     * 이미지 광고 전용입니다.
     * @param nativeAdListener
     */
    public void loadNativeAd(AdlibNativeImageAdListener nativeAdListener) {
    	// Image-only path: instead of calling load, it sets the loader's fields directly and
    	// queries for ContentType.IMAGE.
    	if(nativeAd == null)
    		nativeAd = new NativeAdLoader(context, this);

    	nativeAd.autoLoad = false;
    	NativeAdLoader loader = nativeAd;
    	LogUtil.getInstance().logDebug(loader.getClass(), "------------query native inventory-----------");
    	// 이미 조회 중이면 다시 요청하지 않는다.
    	if (!loader.querying) {
    		// Set before the query starts, so a second call made while this flag is true sends no
    		// new request.
    		loader.querying = true;
    		if (loader.manager != null) {
    			// Refreshes the loader's key from its manager, so a key changed through
    			// setAdlibKey is used for this query.
    			loader.adlibKey = loader.manager.getAdlibKey();
    		}
    		loader.request.adlibKey = loader.adlibKey;
    		loader.imageListener = nativeAdListener;
    		// The callback is an inner instance tied to this loader; it and the listener are
    		// stored on the loader and on its request before the query starts.
    		loader.imageCallback = loader.new NativeImageAdCallback();
    		loader.request.callback = loader.imageCallback;
    		try {
    			// A failure while querying is logged and never reaches the caller.
    			loader.request.query(AdlibConfig.ContentType.IMAGE);
    		} catch (Exception e) {
    			LogUtil.getInstance().logWarning(loader.getClass(), e);
    		}
    	}
    }
    
	//////////////////////////////////////////////////
	// Dialog
	//////////////////////////////////////////////////
    
    public final boolean showDialogAd(Context context, String did) {
        // Walks the dialog entries registered for did in order. The first entry that passes the
        // level condition, the shown-count cap, the percent roll and the AdlibConfig permission
        // check is launched, and true is returned. If no entry qualifies, or none are registered,
        // false is returned.
        boolean bResult = false;
        ArrayList<DialogAdEntry> list = DialogAdManager.getInstance().adsByDid.get(did);
        if (list != null) {
        	for (int i = 0; i < list.size(); i++) {
                DialogAdEntry adsEntry = list.get(i);
                String id = adsEntry.id;
                
                // The condition string is matched against the app level by findViewByClass.
                if (!findViewByClass(adsEntry.condition)) {
                    continue;
                }
                
                // The count is read through the context passed in; an entry already shown maxCount
                // times is skipped.
                int shown = DialogAdManager.getShownCount(context, id);
            	if (shown >= adsEntry.maxCount) {
                    continue;
                }
            	
                // Example: with percent 25, the entry passes on rolls 1 to 25.
                if (randomPercent() > adsEntry.percent) {
                    continue;
                }
                
                if (!AdlibConfig.getInstance().isDialogAllowed(adsEntry.id)) {
                    continue;
                }
                
                String dialogId = adsEntry.id;
                // The launch and the count update use the manager's own context, not the
                // parameter. The stored count goes up by one unless it reads -1. With no stored
                // context, nothing launches, but the method still returns true for this entry.
                Context launchContext = this.context;
                if (launchContext != null) {
                	int count = DialogAdManager.getShownCount(launchContext, dialogId);
                	if (count != -1) {
                		DialogAdManager.saveShownCount(launchContext, dialogId, ++count);
                	}
                	Bundle bundle = new Bundle();
	                bundle.putString("type", "dialog");
	                bundle.putString("did", dialogId);
	                Intent intent = new Intent(launchContext, AdlibDialogActivity.class);
	                intent.putExtras(bundle);
                	launchContext.startActivity(intent);
                }
                
                return true;
        	}
        }
        
        return bResult;
	}
    
    /**
     * 광고 다이얼로그용 광고가 10분 이내에 로드되었는지 확인한다.
     * @return true=광고 있음, false=광고 없음
     */
    public boolean isAvailableAdDialog() {
    	// nativeConfig is filled by requestAdDialog. It counts as available when its "adDate" is
    	// at most 600000 ms old; a missing "adDate" reads as 0 and gives false.
    	boolean bResult = false;
        
        if (nativeConfig != null) {
        	long adDate = 0;
            try {
            	adDate = nativeConfig.getLong("adDate");
            } catch (Exception e) {
            }
            
            if ((new Date()).getTime() - adDate <= 600000) {
                bResult = true;
            }
        }
        
        return bResult;
    }
    
	//////////////////////////////////////////////////
	// Interface
	//////////////////////////////////////////////////
	
	public void loadDynamicIntersView(int adType, int sec, Handler handler) {
		// Type 2 makes loadSchedule read the interstitial schedule stored under "isch".
		loadSchedule(2, adType, sec, handler);
	}
	
	public void requestInterstitialView(boolean fullMode, Handler handler) {
		// Passing 0 by 0 rather than 400 by 640 means an exchange ad shows with margins instead of
		// matching its parent.
		loadInterstitialView(fullMode, handler, 0, 0);
	}
	
	public void requestInterstitialView(Handler handler) {
		loadInterstitialView(false, handler, 0, 0);
	}
	
	public void requestDynamicIntersView(int adType, int sec, Handler handler) {
		if (context != null)
			startDynamicAd(2, adType, sec, handler);
	}
	
	public void requestInterstitialFullView(boolean fullMode, Handler handler) {
		// 400 and 640 are exactly the pair loadInterstitialView tests for, to make an adMode 21 ad
		// match its parent.
		loadInterstitialView(fullMode, handler, 400, 640);
    }
	
	//////////////////////////////////////////////////
	// Intersitial Match Parent
	//////////////////////////////////////////////////
	
	/**
     * 전면형 광고를 정해진 화면에 사용자 임의로 삽입할 경우 사용한다.
     */
    public void requestIntersMatchParent(boolean fullMode, Handler handler, int width, int height) {
    	// Picks a match-parent view by adMode: 31, 11 and 21 read "adData" and get their own view,
    	// while any other mode leaves the view null and ends as -1. The view decides validity from
    	// adData; only a valid view gets the caller's handler and is sent as the object of a what
    	// 1 message.
    	Handler eventHandler = new Handler() {
            public void handleMessage(Message msg) {
	            switch (msg.what) {
		            case 1: {
		            	AdlibIntersMatchParent matchView = null;
		            	JSONObject json = (JSONObject) msg.obj;
		            	boolean canShow = false;
		            	
		            	do {
			            	try {
			            		JSONObject ad = null;
			            		int adMode = json.getInt("adMode");
			        	    	if (adMode == 31 || adMode == 11 || adMode == 21) {
			        	    		ad = json.getJSONObject("adData");
			        	    	}
			        	    	
			        	    	switch (adMode) {
			        	    		case 31:
			        	    			matchView = new AdlibIntersMatchParentGapping(context, getAdlibKey());
			        	    			break;
			        	    		case 11:
			        	    			matchView = new AdlibIntersMatchParentNativeVideo(context, getAdlibKey());
			        	    			break;
			        	    		case 21:
			        	    			matchView = new AdlibIntersMatchParentSmart(context, getAdlibKey());
			        	    			break;
		        	    			default:
		    	            	        matchView = null;
			        	    	}
			        	    	
			        	    	if (matchView != null) {
			        	    		canShow = matchView.checkValidation(ad);
			        	    		if (canShow) {
			        	    	    	matchView.setIntersHandler(handler);
			        	    		}
			        	    	}

		            		} catch (Exception e) {
		            			canShow = false;
		            			LogUtil.getInstance().logError(this.getClass(), e);
		            		}
			            	
			            	if (canShow) {
				            	Message eventMsg = Message.obtain(handler, 1, matchView);
								handler.sendMessage(eventMsg);
								
				            } else {
				            	Message eventMsg = Message.obtain(handler, -1);
								handler.sendMessage(eventMsg);
				            }
		            	} while (false);
	                } break;
	                // A loader failure is passed on as a bare -1 with no text.
	                case -1: {
	                	Message eventMsg = Message.obtain(handler, -1);
						handler.sendMessage(eventMsg);
	                } break;
                }
            }
    	};

    	if (context != null) {
    		InterstitialAdLoader loader = new InterstitialAdLoader(context, this, false, fullMode);
    		// The flag is set before load so the loader knows the request is for a match-parent
    		// view; width and height are passed through as given.
    		loader.matchParent = true;
    		loader.load(eventHandler, width, height);
    	}
    }
    
	//////////////////////////////////////////////////
	// Private
	//////////////////////////////////////////////////
	
	/**
     * 전면형 광고 뷰를 요청하고, 결과를 핸들러로 전달한다.
     * @param fullMode trur - 전면 모드 , false - 배너 모드
     * @param handler 메시지를 전달 받을 메인 핸들러
     * @param overrideWidth 가로 사이즈, px
     * @param overrideHeight 세로 사이즈, px
     */
    private void loadInterstitialView(boolean fullMode, Handler handler, int overrideWidth, int overrideHeight) {
        // Turns a loaded JSON config into an interstitial view. Mode 11 builds a native view and
        // mode 21 an exchange view. Mode 31 reads "adData" but has no case in this switch, so it
        // ends as -1, as does any other mode. A view that passes canShow is marked shown and sent
        // as the object of a what 1 message.
        Handler eventHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1: {
                    	AdlibInterstitialView intersView = null;
                    	JSONObject json = (JSONObject) msg.obj;
                    	boolean canShow = false;
                    	do {
	                    	try {
	                    		JSONObject ad = null;
	                    		int adMode = json.getInt("adMode");
	                    		if (adMode == 31 || adMode == 11 || adMode == 21) {
		                    		ad = json.getJSONObject("adData");
	                    		}
	                    		
	                    		switch (adMode) {
	                    			case 11:
	                    				intersView = new AdlibAdInterstitialNative(context, getAdlibKey());
	                    				intersView.showWithMargins(false, false);
	                    				break;
	                    			case 21:
	                    				intersView = new AdlibAdInterstitialExchange(context, getAdlibKey());
	                    				
	                				    // Only the exact 400 by 640 pair from
	                				    // requestInterstitialFullView makes the exchange view
	                				    // match its parent; all other sizes, including 0 by 0,
	                				    // show it with margins.
	                				    if (overrideWidth == 400 && overrideHeight == 640) {
	    	                            	intersView.setMatchParent(true);
	    	                            } else {
	    	                            	intersView.showWithMargins(false, true);
	    	                            }
	                    				break;
                    				default:
		    	            	        intersView = null;
	                    		}
	                    		
	                    		if (intersView != null) {
		                    		canShow = intersView.canShow(ad);
		                    		if (canShow) {
		                    			// onAdShown runs before the caller's handler receives the
		                    			// view.
		                    			intersView.onAdShown();
		                    		}
	                    		}
	                    		
	                		} catch (Exception e) {
	                			canShow = false;
	                			LogUtil.getInstance().logError(this.getClass(), e);
	                		}
	                    	
	                    	if (canShow) {
		                    	Message eventMsg = Message.obtain(handler, 1, intersView);
								handler.sendMessage(eventMsg);
								
		                    } else {
		                    	Message eventMsg = Message.obtain(handler, -1);
								handler.sendMessage(eventMsg);
		                    }
	                	} while (false);
                    } break;
                    case -1: {
	                	Message eventMsg = Message.obtain(handler, -1);
						handler.sendMessage(eventMsg);
                    } break;
                }
            }
        };

        // The third argument is true here, while requestInterstitial and the refresh timer pass
        // false.
        if (context != null)
            (new InterstitialAdLoader(context, this, true, fullMode)).load(eventHandler, overrideWidth, overrideHeight);
	}
	
	/**
	 * Reads the time stored under "showInterstitial_date", which showInterstitial writes. A value
	 * that is zero or negative, or any exception, gives false. Example: shown 30 s ago with a
	 * window of 60000 ms gives true.
	 */
	private boolean isInterstitialRecentlyShown(long recentDelayMillis) {
        boolean result = false;
        try {
            long currentTime = (new Date()).getTime();
            long time = AdlibPlatform.getInstance().getLong(context, "showInterstitial_date", getAdlibKey());
            if (time > 0 && (currentTime - time) < recentDelayMillis) {
                result = true;
            }
        } catch (Exception e) {
        }
        return result;
    }
	
	/**
	 * The first character picks the test: "x" always passes. "<" and ">" read the number from
	 * index 2, so for example "<=5" gives 5 and passes when appLevel is at most 5. "=" reads from
	 * index 1, so "=4" passes only at level 4. Any other first character fails. A number that does
	 * not parse leaves level at -1. An empty string throws when the first character is taken.
	 */
	private static boolean findViewByClass(String conditionString) {
        int level = -1;
        boolean result = true;
        String command = conditionString.substring(0, 1);
        
        if (!command.equals("x")) {
            if (command.equals("<")) { 
                try {
                    level = Integer.parseInt(conditionString.substring(2));
                } catch (Exception e) {
                }

                if (AdlibConfig.getInstance().appLevel > level)
                    result = false;
            } else if (command.equals(">")) {
                try {
                    level = Integer.parseInt(conditionString.substring(2));
                } catch (Exception e) {
                }
                
                if (AdlibConfig.getInstance().appLevel < level)
                    result = false;
            } else if (command.equals("=")) {
                try {
                    level = Integer.parseInt(conditionString.substring(1));
                } catch (Exception e) {
                }

                if (AdlibConfig.getInstance().appLevel != level)
                    result = false;
            } else {
            	result = false;
            }
        }

        return result;
    }
	
	/**
	 * Looks up the class that AdlibConfig names for the platform and its public method
	 * loadInterstitial(Context, Handler, String). A missing class or method is logged and null is
	 * returned.
	 */
	private Method getOrCreateView(String platform) {
        String className = AdlibConfig.getInstance().getClassName(platform);
        Method method = null;

        try {
            Class<?> GetClass = Class.forName(className);
            Class<?>[] params = new Class[3];
            params[0] = Context.class;
            params[1] = Handler.class;
            params[2] = String.class;
            try {
                method = GetClass.getMethod("loadInterstitial", params);
            } catch (NoSuchMethodException e) {
                LogUtil.getInstance().logError(this.getClass(), e);
            }

        } catch (ClassNotFoundException e) {
            LogUtil.getInstance().logError(this.getClass(), e);
        }

        return method;
    }
	
	/**
     * requestDynamicBannerView(), requestDynamicIntersView()에서 호출된다.
     * @param type 1, 2
     * @param adType ADTYPES
     * @param sec 반복 주기 (초단위)
     * @param handler 광고 상태 관련 처리를 위한 핸들러
     */
    private void startDynamicAd(int type, int adType, int sec, Handler handler) {
        if (context != null) {
            AdlibDynamicAdLoader loader = new AdlibDynamicAdLoader(context, this, type, adType, sec);
            // Here fallback follows testMode, whereas schedule entries set it from whether their
            // aid is "711".
            loader.fallback = this.testMode;
            loader.load(handler);
        }
    }
    
	////////////////////////////////////////////////////////////
	//
	////////////////////////////////////////////////////////////

    @Override
    public void onDestroy(Context context) {
        // Runs under the same lock as onPause, onResume and the schedule queries. The timer and
        // the ads container are torn down before the context is cleared, then the native loader's
        // listeners and callbacks are released so nothing refers back to the screen.
        synchronized(this) {
            try {
                cancelIntersTimer();
                destroyAdsContainer();
                // With no context, the request methods become no-ops and any timer tick still
                // pending returns early.
                this.context = null;
				AdlibPlatform.getInstance().unregister(this);
				
				if (nativeAd != null) {
					if (nativeAd.listeners != null) {
						nativeAd.listeners.clear();
						nativeAd.listeners = null;
					}
					nativeAd.imageCallback = null;
					nativeAd.adListener = null;
					nativeAd.imageListener = null;
					nativeAd.querying = false;
					nativeAd = null;
				}
            } catch (Exception e) {
            	LogUtil.getInstance().logError(this.getClass(), e);
            }
        }
    }

    @Override
    public void onPause(Context context) {
        synchronized(this) {
            try {
            	// started being true makes each interstitial timer tick return without requesting,
            	// until onResume resets it.
            	ready = true;
            	started = true;
            	pauseAllViews();
                // Only when the Activity is finishing: the "@exit" dialog is tried first, then the
                // "@exit" interstitial if a dialog is available for that position. If that
                // interstitial does not show, resources are released and GappingManager shows its
                // own ad instead.
                if (context instanceof Activity && ((Activity) context).isFinishing()) {
                	AdlibPlatform platform = AdlibPlatform.getInstance();
                	String did = "@exit";
                	
                	// 앱 종료 다이얼로그
                	try {
            	    	if (platform.isManaged(this)) {
            	    		if (((Activity) context).isFinishing()) {
            	    			boolean ended = showDialogAd(context, did);
            	    			LogUtil.getInstance().logDebug(platform.getClass(), "showEndDialog : " + ended);
            	    		}
            	    	}
            		} catch (Exception e) {
            		}
                	
                	// 앱 종료 전면
                	platform = AdlibPlatform.getInstance();
                	try {
            	    	if (platform.isManaged(this)) {
            	    		if (((Activity) context).isFinishing()) {
            	    			boolean ended = false;
            	    			if (DialogAdManager.getInstance().isDialogAvailable(did)) {
            	    				// showInterstitial can refuse here because of the once-per-day
            	    				// display check or because no fresh ad is loaded; either way
            	    				// ended stays false and the gapping path runs.
            	    				ended = showInterstitial(did);
            	    				LogUtil.getInstance().logDebug(platform.getClass(), "showEndInterstitialAd : " + ended);
            	    			}

                				if (!ended) {
                	    			AdlibPlatform.releaseResources();
                	    			GappingManager.getInstance().show(context, getAdlibKey());
                				}
            	    		}
            	    	}
            		} catch (Exception e) {
            		}
                }
                // Runs on every pause, after any exit handling.
                stopRefresh();
            } catch (Exception e) {
            	LogUtil.getInstance().logError(this.getClass(), e);
            }
        }
    }
    
    @Override
    public void onResume(Context context) {
        synchronized(this) {
            try {
            	// The state reset and the new context must be in place before startAds starts the
            	// refresh thread. An OutOfMemoryError cancels the timer and destroys the container
            	// instead of propagating.
            	ensureSurfaceView();
            	ready = false;
            	started = false;
            	resumeAllViews();
            	this.context = context;
                startAds();
            } catch (OutOfMemoryError e) {
            	e.printStackTrace();
            	try {
	            	cancelIntersTimer();
	                destroyAdsContainer();
            	} catch (Exception e2) {
                	LogUtil.getInstance().logError(this.getClass(), e2);
            	}
            } catch (Exception e) {
            	LogUtil.getInstance().logError(this.getClass(), e);
            }
        }    	
    }

    @Override
    public void onResume(Context context, Handler handler) {
        synchronized(this) {
            try {
            	ensureSurfaceView();
            	ready = false;
            	started = false;
            	// Same as the other onResume, but also keeps the handler that banner events are
            	// sent to.
            	bannerHandler = handler;
            	resumeAllViews();
            	this.context = context;
                startAds();
            } catch (OutOfMemoryError e) {
            	e.printStackTrace();
            	try {
	            	cancelIntersTimer();
	                destroyAdsContainer();
            	} catch (Exception e2) {
                	LogUtil.getInstance().logError(this.getClass(), e2);
            	}
            } catch (Exception e) {
            	LogUtil.getInstance().logError(this.getClass(), e);
            }
        }    	
    }
    
    /**
     * Rebuilds adEntries from every item in the stored "setting" array and resets the request
     * position. adsCountEnabled makes it run once per settings event, because onPlatformEvent sets
     * the flag back to false. A parse error returns with the flag still false, so a later call
     * tries again.
     */
    @Override
    protected final void queryAds() {
        int i;
        
        synchronized (this) {
            if (adsCountEnabled) {
                return;
            }
            
            // load preference
            String strSettings = AdlibPlatform.getInstance().getString(this.context, "sch", adlibKey);
            
            if (strSettings != null) {
                JSONObject obj = null;
                try {
                    obj = new JSONObject(strSettings);
                } catch (JSONException e) {
                    return;
                }

                try {
                    JSONArray settings = obj.getJSONArray("setting");
                    if (settings != null) {
                        entryIndex = 0;
                        nextRequestTime = 0;
                        failCount = 0;
                        adEntries.clear();
                        for (i = 0; i < settings.length(); i++) {
                            JSONObject ad = settings.getJSONObject(i);
                            AdlibManagerCore.AdEntry entry = new AdlibManagerCore.AdEntry();
                            entry.platformCode = ad.get("aid").toString();
                            // "sec" is parsed as a double and truncated, so "30.7" becomes 30.
                            entry.intervalSeconds = (int) Double.parseDouble(ad.get("sec").toString());
                            adEntries.add(entry);
                        }
                    }
                } catch (Exception e) {
                    return;
                }
                
                if (adsContainer != null){
                    // Tells the container how many entries the rotation has.
                    adsContainer.setAdsCount(adEntries.size());
                }
                
                adsCountEnabled = true;
            }
        }
    }
    
    /**
     * Same as queryAds but keeps only the "7" and "711" entries, so the count given to the
     * container covers only those.
     */
    @Override
    protected final void queryBannerAds() {
        
        synchronized (this) {
            if (adsCountEnabled) {
                return;
            }
            
            // load preference
            String strSettings = AdlibPlatform.getInstance().getString(this.context, "sch", adlibKey);
            
            if (strSettings != null) {
                JSONObject obj = null;
                try {
                    obj = new JSONObject(strSettings);
                } catch (JSONException e) {
                    return;
                }

                try {
                    JSONArray settings = obj.getJSONArray("setting");
                    if (settings != null) {
                        entryIndex = 0;
                        nextRequestTime = 0;
                        failCount = 0;
                        adEntries.clear();
                        for (int i = 0; i < settings.length(); i++) {
                            JSONObject ad = settings.getJSONObject(i);
                            String aid = ad.getString("aid");
                            if (aid.equals("7") || aid.equals("711")) {
                            	AdlibManagerCore.AdEntry entry = new AdlibManagerCore.AdEntry();
                            	entry.platformCode = aid;
                            	entry.intervalSeconds = (int) Double.parseDouble(ad.get("sec").toString());
                            	adEntries.add(entry);
                            }
                        }
                    }
                } catch (Exception e) {
                    return;
                }
                
                if (adsContainer != null){
                    adsContainer.setAdsCount(adEntries.size());
                }
                
                adsCountEnabled = true;
            }
        }
    }
    
    @Override
    protected final void startAds() {
        // Starts a refresh thread only when a container exists and no thread is already running.
        if (adsContainer != null && refreshThread == null) {
        	
            try {
	        	// nextRequestTime is reset to 0 unless the current platform is "-100", "7" or
	        	// "711"; a null currentPlatform throws here and is reset by the catch.
	        	if (!currentPlatform.equals("-100")&&!currentPlatform.equals("7")&&!currentPlatform.equals("711")) {
	                nextRequestTime = 0;
	            }
            } catch (Exception e) {
                nextRequestTime = 0;
            }
            
            refreshThread = new AdlibManagerCore.RefreshThread();
            refreshThread.start();
        }
    }

    /**
     * Cancels, purges and drops the timer; the task is dropped even when no timer exists.
     */
    private void cancelIntersTimer() {
    	if (refreshTimer != null) {
    		refreshTimer.cancel();
    		refreshTimer.purge();
    		refreshTimer = null;
    	}
    	refreshTask = null;
    }
    
    /**
     * Because it always cancels first, at most one interstitial timer runs per manager and the
     * null check always passes. The task runs on the Timer's background thread and posts its work
     * to the main looper, so the Handler and loader it creates belong to the main thread.
     */
    private void startIntersTimer() {
        cancelIntersTimer();
        
        if (refreshTimer == null) {
        	// Marks the start of the delay window that each tick measures against.
        	lastRequestTime = (new Date()).getTime();
            refreshTask = new TimerTask() {
                @Override
                public final void run() {
                    if (context == null) {
                        return;
                    }
                    
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            boolean isContinued = false;
                            // A tick goes on during the delay window after the timer started;
                            // after that, only if an interstitial was shown within the same
                            // window. Example: with a 60 s delay, a tick 20 s after start
                            // continues; a tick 90 s after start with the last show 2 minutes ago
                            // stops.
                            long delayMillis = AdlibPlatform.getInstance().settings.getIntersDelaySeconds() * 1000;
                            long currentTime = (new Date()).getTime();
                            
                            if (currentTime < (lastRequestTime + delayMillis)) {
                                isContinued = true;
                            } else {
                                isContinued = isInterstitialRecentlyShown(delayMillis);
                            }

                            LogUtil.getInstance().logInfo(this.getClass(), "[mIntersTask] isPauseInterstitial : " + started + ", isContinued : " + isContinued);
                            
                            // A paused screen or an ended window skips this tick without
                            // cancelling the timer.
                            if (started || !isContinued) {
                                return;
                            }
                            
                            // 로드된 광고가 10분 이내면 다시 요청하지 않는다.
                            if (config != null) {
                                long date = 0;
                                
                                try {
                                    date = config.getLong("adDate");
                                } catch (Exception e) {
                                }
                                
                                currentTime = (new Date()).getTime();
                                // A config at most 600000 ms old is kept and no new request is
                                // made; an older one is cleared and replaced.
                                if ((currentTime - date) > 1000 * 60 * 10) {
                                	config = null;
                                } else {
                                	return;
                                }
                            }
                            
                            // Only success is stored; a failure is ignored and the next tick tries
                            // again.
                            Handler eventHandler = new Handler() {
                                public void handleMessage(Message msg) {
                                    switch (msg.what) {
                                        case 1:
                                        	config = (JSONObject) msg.obj;
                                            break;
                                    }
                                }
                            };

                            if (context != null) {
                                (new InterstitialAdLoader(context, AdlibManager.this, false)).load(eventHandler);
                            }
                        }
                    });
                }
            };
            
            refreshTimer = new Timer();
            defaultRefreshSeconds = AdlibPlatform.getInstance().settings.getIntersIntervalSeconds();
            // First run at zero delay, then repeating every getIntersIntervalSeconds seconds,
            // saved in defaultRefreshSeconds.
            refreshTimer.schedule(refreshTask, 0, defaultRefreshSeconds * 1000);
        }
    }

    @Override
    protected final void initPlatforms(Context context) {
        AdlibPlatform platform = AdlibPlatform.getInstance();
        
        // The dialog callback is installed before AdlibPlatform.init runs, and only for a manager
        // the platform manages.
        if (platform.isManaged(this)) {
	        DialogAdManager.getInstance().callback = platform.new PlatformDialogCallback(this, context);
        }

        AdlibPlatform.getInstance().init(context, adlibKey, this);
        
        // 시작 다이얼로그 호출
        platform = AdlibPlatform.getInstance();
        try {
	    	// If the platform manages this manager, starts automatically, and has an "@start"
	    	// dialog, the start-dialog task is posted 500 ms later on the calling thread's looper;
	    	// any exception is ignored.
	    	if (platform.isManaged(this) && platform.autoStart
	    			&& DialogAdManager.getInstance().isDialogAvailable("@start")) {
	            Handler handler = new Handler();
	            Runnable runnable = platform.new PlatformStartDialogTask(context, this);
	            handler.postDelayed(runnable, 500);
	    	}
		} catch (Exception e) {
		}
        
    	// 전면 노출일 체크해서 IntersRecentSeconds 시간 내에 광고가 노출 되었으면 시작
        if (isInterstitialRecentlyShown((long) (AdlibPlatform.getInstance().settings.getIntersRecentSeconds()
        		* 1000))) {
            startIntersTimer();
        }

    }

    /**
     * Requests the platform at selectedIndex and moves the index past it once a context exists.
     * "7" and "711" go through InterstitialFallbackRequest with fallback false and true; any other
     * code calls loadInterstitial by reflection. The handler forwards results to backupHandler
     * and, on failure, calls this method again for the next key.
     */
    protected final void showNextFullAd(final boolean isInterstitial, final boolean verbose) {
        String platform = null;
        int index;

        do {
            // Past the end of the list, the rotation stops without sending anything.
            if (platformKeys.size() <= 0 || selectedIndex >= platformKeys.size()) {
                return;
            }
            
            index = selectedIndex;
            // Cleared on each attempt; only showBackfill sets it again, and rotateAds acts only
            // when it is set.
            resumed = false;
            platform = platformKeys.get(index);
            
            if (platform.equals("7")) {
                // Same roll as in tryNextSchedule: a "7" key is skipped when the 1 to 100 roll is
                // above getAdPercent.
                if (randomPercent() > AdlibPlatform.getInstance().settings.getAdPercent()) {
                    selectedIndex = index + 1;
                    continue;
                }
            }

            break;

        } while (true);
        
        Method method = null;
        
        if (!platform.equals("7")&&!platform.equals("711")) {
        	method = getOrCreateView(platform);
        }

        Handler handler = new Handler() {
            @Override
            public final void handleMessage(Message msg) {
            	// Every message reaching this handler must carry a String or null as its object.
            	String data = (String) msg.obj;
                switch (msg.what) {
                	case 1: {
                        if (backupHandler != null) {
                        	backupHandler.sendMessage(Message.obtain(backupHandler, 1, data));
                        }
                    } break;
                    case -1: {
                        LogUtil.getInstance().logInfo(this.getClass(), "DID_ERROR : " + data);
                        
                        if (backupHandler != null) {
                        	backupHandler.sendMessage(Message.obtain(backupHandler, -1, data));
                        	
                        	// selectedIndex has already moved past the failed key by the time this
                        	// runs, because messages are delivered after showNextFullAd returns.
                        	// Example with 3 keys: when the third fails, selectedIndex is 3, which
                        	// is not below 3, so INTERSTITIAL_FAILED is sent and the handler
                        	// dropped.
                        	if (selectedIndex >= platformKeys.size()) {
        		                backupHandler.sendEmptyMessage(INTERSTITIAL_FAILED);
        		                backupHandler = null;
                        	}
                        }
                    }
            		// 다시 한번 광고 요청을 시도 한다. 
                    showNextFullAd(isInterstitial, verbose);
                    break;

                    case INTERSTITIAL_CLOSED: {
                        if (backupHandler != null) {
	                        // After a close, the handler is dropped, so later results from the
	                        // rotation are not forwarded.
	                        backupHandler.sendMessage(Message.obtain(backupHandler, INTERSTITIAL_CLOSED, data));
	                        backupHandler = null;
                        }
                    }
                	break;
                }
            }
        };

        if (this.context != null) {
            try {
                if (platform.equals("7")) {
                    InterstitialFallbackRequest request = new InterstitialFallbackRequest(this.context, this, false);
                    request.load(handler, isInterstitial, verbose);
                } else if (platform.equals("711")) {
                    InterstitialFallbackRequest request = new InterstitialFallbackRequest(this.context, this, true);
                    request.load(handler, isInterstitial, verbose);
                } else {
                    method.invoke(this, this.context, handler, getAdlibKey());
                }
            } catch (IllegalArgumentException e) {
                // Both catches report the platform code as the error text, which the -1 branch
                // logs and forwards.
                handler.sendMessage(Message.obtain(handler, -1, platform));
            } catch (Exception e) {
                handler.sendMessage(Message.obtain(handler, -1, platform));
            }
            // Advanced only when a context exists. A failed reflective lookup leaves method null;
            // the resulting exception is caught above and reported as the entry's error, and the
            // index still moves on.
            selectedIndex = index + 1;
        }
    }

    /**
     * Returns 1 to 100 inclusive, using a new Random on each call.
     */
    private static int randomPercent() {
        return (new Random()).nextInt(100) + 1;
    }
    
    /**
     * Runs at most once per setting of resumed. It reloads the keys and continues the rotation
     * from the current selectedIndex, without resetting it.
     */
    private void rotateAds() {
        if (resumed) {
            resumed = false;
            showBackfill();
            showNextFullAd(enabled, verbose);
        }
    }
    
    /**
     * Replaces platformKeys with the strings stored under "isch". When nothing is stored or the
     * value is empty, the old list stays and resumed is set. The list is cleared before parsing,
     * so malformed JSON leaves it empty.
     */
    private void showBackfill() {
        try {
            String strSettings = AdlibPlatform.getInstance().getString(context, "isch",
            		adlibKey);
            if (strSettings != null && !strSettings.equals("")) {
                JSONArray settings;
                platformKeys.clear();
                settings = new JSONArray(strSettings);
                for (int i = 0; i < settings.length(); i++) {
                	platformKeys.add(settings.getString(i));
                }
            } else {
                resumed = true;
            }
        } catch (JSONException e) {
        }
    }
    
    /**
     * An event equal to one of the four adsConfig event names is ignored. Anything else is parsed
     * as a settings object: it is saved with a "now" timestamp, then its "medi_url", "isetting",
     * "inters" and "dlg" parts are applied in turn. Every path after the name check, including
     * failures, ends by setting adsCountEnabled false and active true and calling rotateAds.
     */
    @Override
    public final void onPlatformEvent(String value) {
        // A banner source's success event is not a config.
        if (value.equals(adsConfig.gappingEvent()) || value.equals(adsConfig.rtbEvent())
                || value.equals(adsConfig.nativeEvent()) || value.equals(adsConfig.exchangeEvent())) {
            return;
        }
        JSONObject obj;
        try {
            obj = new JSONObject(value);

            obj.put("now", (new Date()).getTime());
            String dataToSave = obj.toString();
            
            try {
            	String mediUrl = obj.getString("medi_url");
                ReportManager.getInstance().mediaUrl = mediUrl;
            } catch (Exception e) {
                // A config without "medi_url" clears the URL held by ReportManager.
                ReportManager.getInstance().mediaUrl = null;
            }

            // check settings
            new JSONArray(obj.getString("setting"));
            AdlibPlatform.getInstance().putString(this.context, "sch", adlibKey, dataToSave);
        } catch (Exception e) {
            // A bad config still activates the manager, so loadSchedule can run on the schedule
            // stored earlier.
            adsCountEnabled = false;
            active = true;
            rotateAds();
            return;
        }

        try {
        	String arrInterSettings = obj.getString("isetting");
            // A config without "isetting" leaves the stored interstitial schedule unchanged.
            AdlibPlatform.getInstance().putString(this.context, "isch", adlibKey,
            		arrInterSettings);
        } catch (Exception e) {
        }

        try {
        	String inters = obj.getString("inters");
        	DialogAdManager.getInstance().loadInterstitials(inters);
        } catch (Exception e) {
            try {
            	// A missing "inters" loads an empty value, which drops the previous entries if
            	// DialogAdManager replaces them on load; only if that also fails does the method
            	// end early.
            	DialogAdManager.getInstance().loadInterstitials("");
            } catch (Exception ex) {
                adsCountEnabled = false;
                active = true;
                rotateAds();
                return;
            }
        }
        
        try {
            String dlg = obj.getString("dlg");
            if (!dlg.equals("")) {
                
                AdlibConfig.getInstance().dialogUrl = obj.getString("dlg_url");
                
                String oldCampaign = AdlibPlatform.getInstance().getString(this.context, "campaign", adlibKey);
                boolean needCheck = true;
                // If the stored campaign equals "dlg", the dialog is shown right away; otherwise
                // the new campaign is saved through AdlibConfig.
                if (!oldCampaign.equals("")) {
                    if (dlg.equals(oldCampaign)) {
                        needCheck = false;
                    }
                }
                if (needCheck) {
                    AdlibConfig.getInstance().saveDialogCampaign(adlibKey, dlg);
                } else {
                	DialogAdManager.getInstance().showDialog(context, adlibKey, false);
                }
            }
        } catch (Exception e) {
        }
        
        // Clearing the flag makes the next queryAds or queryBannerAds rebuild its entries from the
        // newly saved "sch".
        adsCountEnabled = false;
        active = true;
        rotateAds();
    }
    
    public void showInterstitial(Handler handler) {
        mainHandler = handler;
   
        // Registered under a "_preload" key, separate from the rotation's handler key.
        AdlibPlatform.getInstance().registerHandler(this.toString() + "_preload", mainHandler);
    	
        if (!showInterstitial() && null != mainHandler) {
        	// -1 is sent only for a false result; a successful launch is reported inside
        	// showInterstitial only in preload mode.
        	mainHandler.sendEmptyMessage(-1);
        }
    }

    public boolean showInterstitial() {
        if (mainHandler != null) {
            AdlibPlatform.getInstance().registerHandler(this.toString() + "_preload", mainHandler);
        }
    	// An empty did skips the start and exit display check and still allows the timer to
    	// restart.
    	return showInterstitial("");
    }
    
    /**
     * Shows the preloaded interstitial. The show time is recorded first, even if nothing ends up
     * shown, which affects isInterstitialRecentlyShown. The start and exit positions can be
     * blocked for the day. Without a fresh ad the method returns false. Otherwise config is used
     * up and AdlibDialogActivity is launched with the ad's mode and data.
     */
    public boolean showInterstitial(String did) {
    	boolean result = false;
    	
    	do {
    		int adMode = 0;
            String data = null;
            
            // 전면 노출일 갱신
            AdlibPlatform.getInstance().putLong(this.context, "showInterstitial_date"
            		, getAdlibKey(), (new Date()).getTime());
            
            // 시작, 종료 광고 일 경우 노출 옵션 체크
            if (did != null && (did.equals("@start") || did.equals("@exit"))) {
            	// When the platform's display setting is on, the start and exit positions are
            	// blocked if "inters_display_date" holds 8 characters equal to today's yyyyMMdd.
            	boolean enabled = AdlibPlatform.getInstance().settings.isInterstitialDisplayEnabled();
            	if (enabled) {
            		boolean available = true;
            		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            		String date = AdlibPlatform.getInstance()
            				.getString(this.context, "inters_display_date", getAdlibKey());
            		if (date != null && date.length() == 8) {
            			if (date.equals(sdf.format(new Date()))) {
            				available = false;
            			}
            		}
            		if (!available) {
            			break;
            		}
            	}
            }
            
            if (!isLoadedInterstitial()) {
                // 로드된 광고가 없으면 타이머를 다시 시작한다.
            	if (config == null && did != null && !did.equals("@exit") && loading)
                    startIntersTimer();
            	
            	break;
            }
    
            try {
                adMode = config.getInt("adMode");
                
                // Only these four modes pass "adData" to the activity as JSON text; any other mode
                // sends null data.
                if (adMode == 31 || adMode == 11 || adMode == 41 || adMode == 21) {
                    JSONObject json = config.getJSONObject("adData");
                    data = json.toString();
                }
            } catch (Exception e) {
            }
    
            try {
                if (loading) {
	                if (null != mainHandler){
	                    // In preload mode, success is reported before the activity is launched.
	                    mainHandler.sendMessage(Message.obtain(mainHandler, 1, "ADLIBr"));
	                }
                }
                
                // A launch needs an Activity context; any other context falls through to a false
                // result. config is cleared before the launch so the same ad cannot be shown
                // twice.
                if (context instanceof Activity) {
                	config = null;
            		
                	if (did != null && !did.equals("@exit") && loading)
                    	startIntersTimer();

                	Bundle bundle = new Bundle();
                	bundle.putString("type", "interstitial");
                	bundle.putBoolean("isFull", true);
                	bundle.putString("position", did);
                	bundle.putString("amc", this.toString());
                	bundle.putBoolean("preload", true);
                	bundle.putString("mediaKey", getAdlibKey());
                	bundle.putInt("adMode", adMode);
                	bundle.putString("data", data);

	                final Intent intent = new Intent(context, AdlibDialogActivity.class);
	    	    	intent.putExtras(bundle);
	    	    	
	    	    	// Under a Unity player the launch is posted 100 ms later on the calling
	    	    	// thread's looper instead of running at once.
	    	    	if (AdlibUnityPlugin.instance().isUnityPlayer()) {
	    	    		Handler handler = new Handler();
						Runnable runnable = new Runnable() {
		    	    		@Override
		    	    		public void run() {
			    	    		((Activity) context).startActivity(intent);
		    	    		}
	    	    		};
						handler.postDelayed(runnable, 100);
						
	    	    	} else {
	    	    		((Activity) context).startActivity(intent);
	    	    	}
	    	    	
	    	    	result = true;
	    	    	break;
                }
            } catch (Exception e) {
            }
            
            result = false;
    	} while (false);
        
    	return result;
    }
    
    @Override
    public void setAdlibKey(String adlibKey) {
        // A null key is ignored and an unchanged key does not trigger re-initialization; a new key
        // runs initPlatforms with the current context, which may still be null before onResume.
        if(adlibKey != null) {
            if(this.adlibKey == null || !this.adlibKey.equals(adlibKey)) {
                this.adlibKey = adlibKey;
                initPlatforms(this.context);
            }
        }
    }
    
    /////////////////////////////////////////////
    // AdDialog
    /////////////////////////////////////////////
    
    public void showAdDialog(String title, String message, String buttonText) {
        showAdDialog(title, message, buttonText, null, null);
    }
    
    /**
     * The dialog is created once, with the context current at the first call. In portrait, a
     * nativeConfig at most 600000 ms old supplies the ad, and nativeConfig is consumed either way.
     * In landscape, an empty ad is used and nativeConfig is kept.
     */
    public void showAdDialog(String title, String message, String buttonText, int[] coordinates
    		, AdlibDialogAdListener listener) {
        try {
            if (dialogAd == null) {
                dialogAd = new AdlibDialogAd(context);
            }

            dialogAd.title = title;
            dialogAd.message = message;
            dialogAd.buttonText = buttonText;
            dialogAd.setCancelable(false);
            dialogAd.setCanceledOnTouchOutside(false);
            
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                int adMode = 0;
                Object adData = null;
                long adDate = 0;
                
                try {
                    adMode = nativeConfig.getInt("adMode");
                    adData = nativeConfig.get("adData");
                    adDate = nativeConfig.getLong("adDate");
                } catch (Exception e) {
                }
                
                nativeConfig = null;

                // A missing "adDate" reads as 0, so the ad counts as stale and an empty ad is set.
                if ((new Date()).getTime() - adDate > 600000) {
                    dialogAd.setAd(0, null, null);
                } else {
                    dialogAd.setAd(adMode, adData, this.getAdlibKey());
                }
            } else {
                dialogAd.setAd(0, null, null);
            }

            // Needs five values: x, y, width, height and gravity. A shorter array stops at the
            // first missing index, so for example two values set only posX and posY.
            if (coordinates != null) {
                try {
                    dialogAd.posX = coordinates[0];
                    dialogAd.posY = coordinates[1];
                    dialogAd.width = coordinates[2];
                    dialogAd.height = coordinates[3];
                    dialogAd.gravity = coordinates[4];
                } catch (Exception e) {
                }
            }

            dialogAd.listener = listener;
            // Any exception while building or showing the dialog is ignored.
            dialogAd.show();
            
        } catch (Exception e) {
        }
    }
    
    /**
     * Loads the ad used by showAdDialog. On success it stores it in nativeConfig and sends an
     * empty message 1; on failure it clears nativeConfig and sends -1. The third loader argument
     * is true, as in loadInterstitialView.
     */
    public void requestAdDialog(final Handler handler) {
        Handler eventHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                    	nativeConfig = (JSONObject) msg.obj;
                        if (handler != null) {
                        	handler.sendEmptyMessage(1);
                        }
                        break;
                    case -1:
                    	nativeConfig = null;
                        if (handler != null) {
                        	handler.sendEmptyMessage(-1);
                        }
                    default:
                        break;
                }
            }
        };
        
        if (context != null) {
            (new InterstitialAdLoader(context, this, true)).load(eventHandler);
        }
    }
}
