/*
 * A queue of listeners waiting for native ads, fed by one request at a time. load either serves a
 * preloaded item of the same type or adds the listener to the queue, starting a query if none is
 * running. query clears the preloaded slot, refreshes the key from the manager and sends a Request
 * whose listener wraps the reply in an AdlibNativeItem. NativeAdCallback clears querying and hands
 * the item to the oldest listener. It fetches the next item while autoLoad is on or listeners are
 * still waiting; with nobody waiting, the item is kept as preloaded. An error goes to every
 * waiting listener and empties the queue.
 */
package com.rentanix.adlib.platform.nativeads;

import android.content.Context;

import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.nativead.NativeAdCache;
import com.rentanix.adlib.nativead.NativeAdListener;
import com.rentanix.adlib.platform.PlatformConstants;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The app's native ads: each load hands one AdlibNativeItem to its listener. With autoLoad the
 * next ad is fetched as soon as one is handed out, and the next load gets it at once.
 */
public class NativeAdLoader {

    /** Where a query's result goes. */
    public interface Callback {
        void onReceiveAd(AdlibNativeItem item);

        void onError(int errorCode);
    }

    /** Hands an image query's result to the image listener. */
    public class NativeImageAdCallback implements Callback {
        @Override
        public void onReceiveAd(AdlibNativeItem item) {
            // Shares the querying flag with the main path, so an image result also clears it.
            querying = false;
            if (imageListener != null) {
                imageListener.onReceiveAd(item);
            }
        }

        @Override
        public void onError(int errorCode) {
            querying = false;
            if (imageListener != null) {
                imageListener.onError(errorCode);
            }
        }
    }

    /** Hands a load's result to the first waiting listener, or keeps it for the next load. */
    class NativeAdCallback implements Callback {
        @Override
        public void onReceiveAd(AdlibNativeItem item) {
            querying = false;
            // listeners is public and can be set to null; a result that arrives then is dropped.
            if (listeners == null) {
                return;
            }
            if (listeners.isEmpty()) {
                // Kept for the next load; only one item is held, and a later one replaces it.
                preloaded = item;
                return;
            }
            AdlibNativeAdListener l = listeners.remove(0);
            // With autoLoad false and two listeners waiting, the first gets this item and another
            // query starts for the second; with one waiting, nothing more is fetched.
            if (autoLoad || !listeners.isEmpty()) {
                // The follow-up query uses this item's content type.
                query(item.contentType);
            }
            // The listener is called after the next query has started, so a load it calls from
            // here only joins the queue.
            l.onReceiveAd(item);
        }

        @Override
        public void onError(int errorCode) {
            querying = false;
            if (listeners == null) {
                return;
            }
            // The list is copied and cleared before the calls, so a listener that calls load from
            // onError is queued fresh and starts a new query instead of being cleared with the old
            // ones.
            ArrayList<AdlibNativeAdListener> waiting = new ArrayList<AdlibNativeAdListener>(listeners);
            listeners.clear();
            for (AdlibNativeAdListener l : waiting) {
                l.onError(errorCode);
            }
        }
    }

    /** One ad request to the native ad server for a key. */
    public class Request {
        public String adlibKey;
        public Callback callback;

        /**
         * Captures callback and key on entry, so a later query that replaces them does not
         * redirect this reply.
         */
        public void query(final AdlibConfig.ContentType type) throws Exception {
            final Callback target = callback;
            final String key = adlibKey;
            com.rentanix.adlib.nativead.NativeAdLoader loader = new com.rentanix.adlib.nativead.NativeAdLoader(context);
            loader.adlibKey = key;
            loader.testMode = manager != null && manager.testMode;
            // Test mode forces mode 1; otherwise the platform's native mode is used.
            loader.mode = loader.testMode ? 1 : PlatformConstants.SDK_NATIVE_AD_MODE;
            loader.listener = new NativeAdListener() {
                @Override
                public void onLoadStart() {
                }

                @Override
                public void onError(int errorCode) {
                    target.onError(errorCode);
                }

                @Override
                public void onExtraError(int errorCode) {
                }

                @Override
                public void onAdsLoaded(JSONObject response) {
                    AdlibNativeItem item = new AdlibNativeItem();
                    item.adData = NativeAdCache.parseAd(response);
                    item.contentType = type;
                    item.key = key;
                    target.onReceiveAd(item);
                }

                @Override
                public void onExtraAdsLoaded(JSONObject response) {
                }
            };
            // IMAGE asks with 1; every other content type asks with 2.
            loader.request(type == AdlibConfig.ContentType.IMAGE ? 1 : 2, 1);
        }
    }

    /**
     * When true, handing out an ad always triggers a fetch of the next one.
     */
    public boolean autoLoad = true;
    /**
     * True from query until a callback arrives; while it is set, load only queues listeners.
     */
    public boolean querying = false;
    public AdlibManagerCore manager;
    public String adlibKey;
    public AdlibNativeImageAdListener imageListener;
    public NativeImageAdCallback imageCallback;
    public AdlibNativeAdListener adListener;
    public ArrayList<AdlibNativeAdListener> listeners = new ArrayList<AdlibNativeAdListener>();
    public final Request request = new Request();
    protected final Context context;
    /**
     * Served only to a load of the same content type; each new query discards it.
     */
    private AdlibNativeItem preloaded = null;

    public NativeAdLoader(Context context, AdlibManagerCore manager) {
        this.context = context;
        this.manager = manager;
    }

    /** Gives the listener the next ad of the type: the one fetched ahead, or a new one. */
    public void load(AdlibConfig.ContentType type, AdlibNativeAdListener listener) {
        // Records only the most recent listener; results are delivered through the queue.
        adListener = listener;
        if (listeners == null) {
            listeners = new ArrayList<AdlibNativeAdListener>();
        }
        // On a type mismatch the preloaded item stays until the next query discards it.
        if (preloaded != null && preloaded.contentType == type) {
            AdlibNativeItem item = preloaded;
            preloaded = null;
            // Served synchronously, before load returns.
            listener.onReceiveAd(item);
            if (autoLoad) {
                query(type);
            }
            return;
        }
        // While a query runs, the listener only joins the queue and is served by whatever item
        // that query returns.
        listeners.add(listener);
        if (!querying) {
            query(type);
        }
    }

    private void query(AdlibConfig.ContentType type) {
        querying = true;
        preloaded = null;
        if (manager != null) {
            // The key is refreshed from the manager on every query; without a manager, the
            // adlibKey field is used as it is.
            adlibKey = manager.getAdlibKey();
        }
        request.adlibKey = adlibKey;
        request.callback = new NativeAdCallback();
        try {
            request.query(type);
        } catch (Exception e) {
            // A synchronous failure goes through the same callback as ERROR_NETWORK, which clears
            // querying and fails every waiting listener.
            request.callback.onError(com.rentanix.adlib.nativead.NativeAdLoader.ERROR_NETWORK);
        }
    }
}
