/*
 * Provides a banner view that holds one AdlibAdViewContainer and lets an InterstitialAdManager
 * fill it. Every constructor ends in initAd, which creates the manager, adds the container at full
 * width and attaches it to the manager. The host calls startAd and stopAd to resume and pause
 * loading, and destroyAd to release the manager. Callbacks reach the AdlibAdListener through a
 * Handler built in startAd.
 */
package com.rentanix.adlib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class AdlibAdView extends LinearLayout {

	InterstitialAdManager adCore;
	Context context;
    AdlibAdViewContainer container;
    AdlibAdListener adListener = null;

    
    public enum AdlibAnimationType {
        NONE,
        SLIDE_LEFT_TO_RIGHT,
        SLIDE_RIGHT_TO_LEFT,
        ROTATE
    }

    /**
     * 생성자.
     *
     * @param context 현재 화면정보
     */
    public AdlibAdView(Context context) {
        // Without a key the view starts with an empty one, as a layout without adlibApiKey does.
        super(context);

        initAd(context, "");
    }

    /**
     * 생성자.
     *
     * @param context 현재 화면정보
     * @param attrs 속성
     */
    public AdlibAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
                
        try{
        	
        	// The key is read from a non-namespaced adlibApiKey attribute in the layout XML. A
        	// missing or empty value throws into the catch, which starts the view with an empty
        	// key.
        	String adlibkey = attrs.getAttributeValue(null, "adlibApiKey");
        	if(adlibkey == null || adlibkey.equals("")){
        		throw new Exception();
        	}
        	
            initAd(context, adlibkey);
		
		}catch(Exception e){
			// This catch also runs if initAd with the real key throws; in that case initAd is
			// called a second time, with an empty key.
			initAd(context, "");
		}
    }

    /**
     * 생성자.
     *
     * @param context 현재 화면정보
     * @param key 광고 키
     */
    public AdlibAdView(Context context, String key) {
        super(context);

        initAd(context, key);
    }
    
    private void initAd(Context context, String key) {
        
    	this.context = context;
        this.adCore = new InterstitialAdManager(key);

        this.adCore.onCreate(context);

        // The container is created with position top. MATCH_PARENT width and WRAP_CONTENT height
        // let the ad content set the banner's height.
        this.container = new AdlibAdViewContainer(context, false);
        
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.container.setLayoutParams(lp);
        this.addView(this.container);
        
        this.adCore.attachContainer(this.container);
        
    }
    
    /**
     * 광고 중단.
     */
    public void destroyAd() {

        this.adCore.onDestroy(this.context);
    }
    
    /**
     * 리스너 인터페이스 구현.
     *
     * @param adlibAdListener 리스너 인터페이스
     */
    public void setAdlibAdListener(AdlibAdListener adlibAdListener) {
        
    	this.adListener = adlibAdListener;
    }

    /**
     * 애니메이션 타입 설정.
     *
     * @param animationType 애니메이션 타입
     */
    public void setAdlibAnimationType(AdlibAnimationType animationType) {

        // Each view-level value maps to the AdlibManagerCore value of the same name. A null
        // argument matches no branch and leaves the current type unchanged.
        if (animationType == AdlibAnimationType.NONE) {
            
        	this.adCore.animationType = AdlibManagerCore.AdlibAnimationType.NONE;
        	
        } else if (animationType == AdlibAnimationType.SLIDE_LEFT_TO_RIGHT) {

        	this.adCore.animationType = AdlibManagerCore.AdlibAnimationType.SLIDE_LEFT_TO_RIGHT;

        } else if (animationType == AdlibAnimationType.SLIDE_RIGHT_TO_LEFT) {

        	this.adCore.animationType = AdlibManagerCore.AdlibAnimationType.SLIDE_RIGHT_TO_LEFT;

        } else if (animationType == AdlibAnimationType.ROTATE) {

        	this.adCore.animationType = AdlibManagerCore.AdlibAnimationType.ROTATE;
        }
    }

    public void setAdlibTestMode(boolean testMode){
    	this.adCore.setAdlibTestMode(testMode);
    }
    
    /**
     * 광고 시작.
     */
    public void startAd() {
        
    	// The listener is checked only here. With none set, no Handler is passed, so a listener
    	// added after startAd gets no callbacks until startAd is called again.
    	if(this.adListener == null){
            this.adCore.onResume(this.context);
    	}else{
        @SuppressLint("HandlerLeak")
    	final Handler handler = new Handler(){
        	@Override
            public final void handleMessage(Message msg) {
               
    			try {
    				switch (msg.what) {
    				// msg.what -1 reports a failed load and 1 a received ad; other values are
    				// ignored.
    				case -1:
    					if (adListener != null) {
    						adListener.onFailedToReceiveAd();
    					}
    					break;
    				case 1:
    					if (adListener != null) {
    						adListener.onReceiveAd();
    					}
    					break;
    						
    				}
    			} catch (Exception e) {
    			}
            }
    	};
		
        this.adCore.onResume(this.context, handler);
    	}
    }

    public void stopAd() {
            
        this.adCore.onPause(context);
    }

}
