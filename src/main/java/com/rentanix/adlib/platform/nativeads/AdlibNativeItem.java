/*
 * Wraps one parsed native ad. Its getters return the ad's text and URL fields, or null when no ad
 * data is set, and registerViewForImpression sends the ad's impression request once it is cached
 * as sent.
 */
package com.rentanix.adlib.platform.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.nativead.aditem.AdlibNativeBannerI;
import com.rentanix.adlib.nativead.aditem.AdlibNativeCommon;
import com.rentanix.adlib.nativead.NativeAdCache;
import com.rentanix.adlib.util.HttpRequestTask;

public class AdlibNativeItem {
    public AdlibNativeCommon adData;
    AdlibConfig.ContentType contentType;
    public String key;

    public AdlibConfig.ContentType getContentType() { return contentType; }

    public String getTitle(){
        return (adData != null) ? adData.title : null;
    }

    public String getSubTitle(){
        return (adData != null) ? adData.subtitle : null;
    }

    public String getDescription(){
        return (adData != null) ? adData.description : null;
    }

    public String getIconUrl(){
        return (adData != null) ? adData.iconUrl : null;
    }

    public String getMainContentUrl(){
        // Only AdlibNativeBannerI data has a main image URL; every other type returns null.
        if(adData != null && adData instanceof AdlibNativeBannerI){
            return ((AdlibNativeBannerI)adData).imageUrl;
        }
        return null;
    }

    public String getBannerUrl(){
        return (adData != null) ? adData.bannerUrl : null;
    }

    public String getBtnText(){
        return (adData != null) ? adData.buttonText : null;
    }

    public String getClickUrl(){
        return (adData != null) ? adData.clickUrl : null;
    }

    /**
     * Unlike the getters, this needs adData set. The GET is sent only while NativeAdCache has no
     * entry for the impression URL, and the entry is stored only when the task posts what == 2, so
     * a request that never reports success leaves the URL unmarked and a later call sends it
     * again. The no-argument Handler binds to the calling thread's Looper, so this must run on a
     * thread that has one.
     */
    public void registerViewForImpression(Context context) {
        if(!NativeAdCache.getInstance().contains(adData.impressionUrl)){
            Handler handler = new  Handler(){
                @Override
                public void handleMessage(Message msg){
                    if(msg.what == 2){
                        NativeAdCache.getInstance().put(adData.impressionUrl, "ok");
                    }
                }
            };
            new HttpRequestTask(handler).enqueue(adData.impressionUrl, null, HttpRequestTask.HttpMethod.GET);
        }
    }
}
