/*
 * Runs a rotating banner-ad cycle. A background RefreshThread ticks once a second: it asks the
 * subclass to query ad settings, then calls rotateAds. Once an entry's time has come, rotateAds
 * posts that entry's platform key to messageHandler. messageHandler resolves the key to a sub
 * view, gives it a callback Handler and calls query. The callback forwards success, error and
 * click codes to adsHandler and, on success, swaps the view into the bound AdlibAdViewContainer.
 * When every entry has failed in a row, the cycle raises BANNER_FAILED, delays the next request
 * and shows a backfill view. A container must be bound through bindAdsContainer or setAdsContainer
 * before rotation does anything, and destroyAdsContainer tears the cycle down.
 */
package com.rentanix.adlib;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.rentanix.adlib.dlg.AdlibDialogAd;
import com.rentanix.adlib.dlg.DialogAdManager;
import com.rentanix.adlib.platform.AdlibPlatform;
import com.rentanix.adlib.platform.AdlibUrls;
import com.rentanix.adlib.platform.AdsConfig;
import com.rentanix.adlib.platform.GaidFetchTask;
import com.rentanix.adlib.platform.banner.AdlibAdBanner;
import com.rentanix.adlib.platform.nativeads.NativeAdLoader;
import com.rentanix.adlib.util.LogUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.UUID;

/**
 * Subclasses supply startAds, queryAds, queryBannerAds, initPlatforms, the key setter and the
 * lifecycle methods. This core holds the rotation state that those methods and the handlers below
 * read and write.
 */
public abstract class AdlibManagerCore {

    /**
     * Codes sent as Message.what to adsHandler and bannerHandler. Sub-view callbacks reuse
     * DID_ERROR and DID_CLICK and also send the raw values 0 and 1, which messageHandler handles
     * as separate cases.
     */
    public static final int DID_SUCCEED = 1;
    public static final int DID_ERROR = -1;
    public static final int DID_CLICK = 2;
    public static final int BANNER_FAILED = -2;
    public static final int INTERSTITIAL_FAILED = 8526;
    public static final int INTERSTITIAL_CLOSED = 8527;
    public static final int INTERSTITIAL_SHOWED = 8528;

    public enum AdlibAnimationType {
        NONE,
        SLIDE_LEFT_TO_RIGHT,
        SLIDE_RIGHT_TO_LEFT,
        ROTATE
    }

    /**
     * Static, so every manager instance in the process shares one count of consecutive failed
     * requests. It resets to zero after any success, or once it reaches the number of entries.
     */
    public static int failCount = 0;

    protected Context context = null;
    protected String adlibKey = null;
    /**
     * animation type.
     */
    public AdlibAnimationType animationType = AdlibAnimationType.NONE;
    /**
     * Test mode flag
     */
    public boolean testMode = false;

    //region protected variable
    protected Handler mainHandler = null;
    protected Handler backupHandler = null;
    protected boolean loading = false;
    /**
     * Key of the platform whose view currently counts as shown. rotateAds and messageHandler skip
     * a key equal to it, except "7" and "711", which are requested again on every turn.
     * destroyAdsContainer resets it to "-100".
     */
    protected String currentPlatform = "-100";
    /**
     * Key most recently passed to query. Callback cases 0 and 1 are ignored when their key differs
     * from it, so a late result from an earlier platform cannot take over the container.
     */
    protected String requestedPlatform = "-100";
    protected AdlibAdViewContainer adsContainer = null;
    /**
     * When non-zero, scheduleNextRefresh uses this instead of the entry interval; for example, 30
     * puts the next request 30000 ms after a success.
     */
    protected int refreshSeconds = 0;

    protected RefreshThread refreshThread;

    /**
     * Index of the adEntries element that rotateAds will use next. It wraps to 0 after the last
     * element, and it is set back to 0 after each success when fifo is on.
     */
    protected int entryIndex = 0;
    /**
     * Epoch milliseconds before which rotateAds does nothing; 0 means the next tick rotates at
     * once.
     */
    protected long nextRequestTime = 0;
    /**
     * Interval in milliseconds of the entry most recently rotated. scheduleNextRefresh falls back
     * to it when refreshSeconds is 0.
     */
    protected long intervalMillis = 0;
    /**
     * Wait after every entry has failed in a row; setBannerFailDelayTime keeps it at 1 or more.
     */
    protected long failDelaySeconds = 10;
    protected View backfillView = null;
    protected boolean adsCountEnabled = false;

    /**
     * Rotation order read by rotateAds. Its size is also the failure threshold: with 3 entries,
     * the third consecutive failure raises BANNER_FAILED.
     */
    protected ArrayList<AdEntry> adEntries = new ArrayList<AdEntry>();
    protected ArrayList<String> platformKeys = new ArrayList<String>();

    protected int selectedIndex = -1;

    protected ArrayList<String> pendingKeys = new ArrayList<String>();
    protected ArrayList<String> failedKeys = new ArrayList<String>();

    protected int savedIndex = -1;

    protected boolean active = false;

    /**
     * Every sub view created, used by pause, resume and destroy. subViewMap caches only the keyed
     * built-in views, while reflected views are found again by class name.
     */
    protected ArrayList<SubAdlibAdViewCore> subViews = new ArrayList<SubAdlibAdViewCore>();
    protected Hashtable<String, SubAdlibAdViewCore> subViewMap = new Hashtable<String, SubAdlibAdViewCore>();
    protected Handler bannerHandler = null;
    protected Handler adsHandler = null;
    protected boolean enabled = true;
    protected boolean verbose = false;
    protected boolean started = false;
    protected int defaultRefreshSeconds = 600;
    protected org.json.JSONObject config = null;
    protected java.util.Timer refreshTimer = null;
    protected java.util.TimerTask refreshTask = null;
    protected long lastRequestTime = 0;
    protected org.json.JSONObject nativeConfig = null;
    /**
     * When both values are non-zero, RefreshThread calls queryBannerAds instead of queryAds, and
     * messageHandler builds sized views.
     */
    protected int bannerWidth = 0;
    protected int bannerHeight = 0;
    /**
     * When false, refresh stops after a success or after one full pass through adEntries.
     */
    protected boolean bannerRefresh = true;
    /**
     * When true, each success restarts rotation from the first entry.
     */
    protected boolean fifo = false;
    protected String pendingUrl = null;
    protected AdlibDialogAd dialogAd = null;
    protected NativeAdLoader nativeAd = null;
    protected boolean resumed = false;
    protected boolean ready = false;
    public AdsConfig adsConfig = new AdsConfig();

    protected boolean autoLoad = true;
    //endregion

    protected abstract void startAds();

    /**
     * Returns the cached view for the key or builds a sized one. "7" and "711" build an
     * AdlibAdBanner whose last argument differs, and "-1" builds an empty view whose query does
     * nothing. For any other key v stays null, nothing is cached and null is returned, which
     * messageHandler treats as an empty view.
     */
    private SubAdlibAdViewCore getSizedView(String platformKey, int w, int h) {
        SubAdlibAdViewCore v = null;

        if(subViewMap.containsKey(platformKey)) {
            v = subViewMap.get(platformKey);

        } else {
            try {
                if(platformKey.equals("7")) {
                    v = new AdlibAdBanner(context, this, w, h, false);
                }
                if(platformKey.equals("711")) {
                    v = new AdlibAdBanner(context, this, w, h, true);
                }
                else if(platformKey.equals("-1")) {
                    v = new SubAdlibAdViewCore(context) {

                        @Override
                        public void query() {

                        }
                    };
                }

                subViewMap.put(platformKey, v);
                subViews.add(v);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return v;
    }

    /**
     * Reuses the first existing sub view whose runtime class has this exact name. Otherwise it
     * instantiates the class through a public constructor taking only a Context. Any reflection
     * failure is printed and null is returned. Views made here go into subViews but not
     * subViewMap.
     */
    private SubAdlibAdViewCore findViewByClass(String className) {
        int num = subViews.size();
        for(int i = 0; i < num; i++) {
            SubAdlibAdViewCore iView = subViews.get(i);
            if(iView.getClass().getName().equals(className)) {
                return iView;
            }
        }

        SubAdlibAdViewCore view = null;
        try {
            Class c = Class.forName(className);
            view = (SubAdlibAdViewCore)c.getConstructor(Context.class).newInstance(context);
            subViews.add(view);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return view;
    }


    /**
     * Same key rules and caching as getSizedView, but uses the AdlibAdBanner constructors without
     * a width and height.
     */
    private SubAdlibAdViewCore getOrCreateView(String platformKey) {
        SubAdlibAdViewCore v = null;

        if(subViewMap.containsKey(platformKey)) {
            v = subViewMap.get(platformKey);

        } else {
            try {
                if(platformKey.equals("7")) {
                    v = new AdlibAdBanner(context, this, false);
                }
                if(platformKey.equals("711")) {
                    v = new AdlibAdBanner(context, this, true);
                }
                else if(platformKey.equals("-1")) {
                    v = new SubAdlibAdViewCore(context) {

                        @Override
                        public void query() {

                        }
                    };
                }

                subViewMap.put(platformKey, v);
                subViews.add(v);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return v;
    }

    /**
     * Requests an ad from the platform whose key is the message's what.
     */
    private android.os.Handler messageHandler = new android.os.Handler() {
        // Runs on the thread whose Looper was current when the manager was constructed, so view
        // work triggered by rotateAds from RefreshThread happens there. msg.what carries the
        // platform key as an int; for example, a key "7" arrives as what 7 and becomes "7" again
        // below.
        @Override
        public void handleMessage(final android.os.Message msg) {
            try {
                final String platformKey = Integer.toString(msg.what);

                // A platform that is already shown is not queried again, except "7" and "711".
                if(platformKey.equals(currentPlatform) && !platformKey.equals("7") && !platformKey.equals("711")) {
                    return;
                }

                String className = AdlibConfig.getInstance().getPlatformClass(platformKey);

                // An empty class name means AdlibConfig has no platform for the key. This counts
                // as a failed request, just like a sub view that reports an error.
                if (className.equals("")) {
                    if (adsHandler != null)
                        adsHandler.sendMessage(Message.obtain(adsHandler, DID_ERROR, "[SubAdlibAdView BindPlatform Error] " + AdlibConfig.getInstance()
                                .getPlatformName(platformKey)));
                    // Escalation rule shared by all three failure paths. With 3 entries and
                    // failDelaySeconds 10, the third failure in a row sends BANNER_FAILED, zeroes
                    // the count, blocks rotation for 10000 ms and shows the backfill. Earlier
                    // failures call advance, which tries the next entry immediately.
                    failCount++;
                    if (failCount >= adEntries.size()) {
                        if (adsHandler != null)
                            adsHandler.sendEmptyMessage(BANNER_FAILED);
                        failCount = 0;
                        long now = (new Date()).getTime();
                        nextRequestTime = now + failDelaySeconds * 1000;

                        showBackfill();
                    } else {
                        advance();
                    }
                    return;
                }


                SubAdlibAdViewCore iView;
                // Keys "7", "77", "-1" and "711" are built in and come from the keyed caches.
                // Every other key is created by reflection from the configured class name.
                if (platformKey.equals("7") || platformKey.equals("77") || platformKey.equals("-1") || platformKey.equals("711")) {
                    if(bannerWidth != 0 && bannerHeight != 0) {
                        iView = getSizedView(platformKey, bannerWidth, bannerHeight);
                    } else {
                        iView = getOrCreateView(platformKey);
                    }
                } else {
                    iView = findViewByClass(className);
                }

                // A view that could not be built counts as a failure under the same escalation as
                // above.
                if (iView == null) {
                    if (adsHandler != null)
                        adsHandler.sendMessage(Message.obtain(adsHandler, DID_ERROR, "[SubAdlibAdView Empty] " + AdlibConfig.getInstance()
                                .getPlatformName(platformKey)));

                    failCount++;
                    if (failCount >= adEntries.size()) {
                        if (adsHandler != null)
                            adsHandler.sendEmptyMessage(BANNER_FAILED);
                        failCount = 0;
                        long now = (new Date()).getTime();
                        nextRequestTime = now + failDelaySeconds * 1000;

                        showBackfill();
                    } else {
                        advance();
                    }
                    return;
                }

                iView.setAdlibKey(getAdlibKey());
                iView.setPlatformName(AdlibConfig.getInstance().getPlatformName(platformKey));
                try {
                    if (iView != null) {
                        // The callback captures platformKey and iView, so each query's results are
                        // tied to the key it was made for. Any earlier callback on the same cached
                        // view is replaced.
                        iView.setHandler(new Handler() {
                            @Override
                            public void handleMessage(final Message msg) {
                                switch (msg.what) {
                                    case DID_ERROR:
                                        try {
                                            // The failed view is hidden and cleared only if it is
                                            // not the one currently on screen, so a failed retry
                                            // of the shown platform leaves its old ad visible.
                                            if (!adsContainer.shownPlatform.equals(platformKey)) {
                                                iView.setVisibility(View.GONE);
                                                iView.clearAdView();
                                            }
                                            // Key "7" also notifies bannerHandler and reports
                                            // itself to adsHandler under the name "ADLIB". All
                                            // other keys report their configured platform name.
                                            if (platformKey.equals("7")) {
                                                if (bannerHandler != null)
                                                    bannerHandler.sendEmptyMessage(DID_ERROR);
                                                if (adsHandler != null)
                                                    adsHandler.sendMessage(Message.obtain(adsHandler, DID_ERROR, "ADLIB"));
                                            } else {
                                                if (adsHandler != null)
                                                    adsHandler.sendMessage(Message.obtain(adsHandler, DID_ERROR, AdlibConfig.getInstance()
                                                            .getPlatformName(platformKey)));
                                            }

                                            failCount++;
                                            if (failCount >= adEntries.size()) {
                                                if (adsHandler != null)
                                                    adsHandler.sendEmptyMessage(BANNER_FAILED);
                                                failCount = 0;
                                                long now = (new Date()).getTime();
                                                nextRequestTime = now + failDelaySeconds * 1000;
                                                showBackfill();
                                            } else {
                                                advance();
                                            }
                                        } catch (Exception e) {
                                            // If the error handling itself throws (for example,
                                            // before a container is bound), rotation still moves
                                            // on to the next entry.
                                            advance();
                                        }
                                        break;

                                    case 0:
                                        try {
                                            // Only the result of the latest request counts; a
                                            // result from a key that is no longer requested is
                                            // dropped.
                                            if (platformKey.equals(requestedPlatform)) {
                                                // A repeat success from the platform already shown
                                                // needs no view swap. It only reports, reschedules
                                                // for "7", and resets the failure count.
                                                if (currentPlatform.equals(platformKey)) {    //retry. already succeed
                                                    if (currentPlatform.equals("7")) {
                                                        if (bannerHandler != null)
                                                            bannerHandler.sendEmptyMessage(1);
                                                        if (adsHandler != null)
                                                            adsHandler.sendMessage(Message.obtain(adsHandler, DID_SUCCEED, "ADLIB"));
                                                        // Pushes nextRequestTime out by refreshSeconds or
                                                        // the entry interval, replacing the time rotateAds
                                                        // set.
                                                        scheduleNextRefresh();
                                                    }else if(currentPlatform.equals("711") && adsHandler != null) {
                                                        adsHandler.sendMessage(Message.obtain(adsHandler, DID_SUCCEED, AdlibConfig.getInstance()
                                                                .getPlatformName(platformKey)));
                                                    }


                                                    failCount = 0;
                                                    if (!bannerRefresh)
                                                        stopRefresh();
                                                    if (fifo) {
                                                        entryIndex = 0;
                                                    }
                                                    return;
                                                } else {
                                                    if (platformKey.equals("7")) {
                                                        if (bannerHandler != null)
                                                            bannerHandler.sendEmptyMessage(DID_SUCCEED);
                                                        if (adsHandler != null)
                                                            adsHandler.sendMessage(Message.obtain(adsHandler, DID_SUCCEED, "ADLIB"));
                                                        scheduleNextRefresh();
                                                    } else {
                                                        if (adsHandler != null)
                                                            adsHandler.sendMessage(Message.obtain(adsHandler, DID_SUCCEED, AdlibConfig.getInstance()
                                                                    .getPlatformName(platformKey)));
                                                    }
                                                    // From here on this platform is the current one, so
                                                    // later rotations skip it unless it is "7" or "711".
                                                    currentPlatform = platformKey;

                                                    failCount = 0;
                                                    // Show this view in the container and hide the others
                                                    AdlibAdViewContainer container = adsContainer;
                                                    // Swap step. The view is added to the container only
                                                    // once, guarded by adReady. Every other listed view
                                                    // is hidden and cleared, and adViews ends up holding
                                                    // just this view.
                                                    if (!container.shownPlatform.equals(platformKey)) {
                                                        container.shownPlatform = platformKey;
                                                        if (!iView.adReady) {
                                                            if (container.vAlign != null && !container.vAlign.equals("")) {
                                                                iView.setVAlign(container.vAlign);
                                                            }
                                                            container.addView(iView);
                                                            iView.adReady = true;
                                                        }
                                                        int num = container.adViews.size();
                                                        if (num > 0) {
                                                            for (int i = 0; i < num; i++) {
                                                                SubAdlibAdViewCore oldView = container.adViews.get(i);
                                                                if (oldView != null && iView != oldView) {
                                                                    oldView.setVisibility(View.GONE);
                                                                    oldView.clearAdView();
                                                                }
                                                            }
                                                        }
                                                        container.adViews.clear();
                                                        container.adViews.add(iView);
                                                    }
                                                    // A successful ad takes the place of the backfill,
                                                    // if one was shown.
                                                    if (backfillView != null) {
                                                        adsContainer.removeView(backfillView);
                                                    }

                                                    // With bannerRefresh off, the first success ends the
                                                    // refresh cycle.
                                                    if (!bannerRefresh)
                                                        stopRefresh();
                                                    if (fifo) {
                                                        entryIndex = 0;
                                                    }
                                                }

                                            }

                                        } catch (Exception e) {

                                        }
                                        break;

                                    case 1:
                                        try {
                                            // For a requested platform that is not yet current,
                                            // the view is added hidden if needed. The last view in
                                            // adViews is brought to front, and then the new view
                                            // is made visible, so the listed view stays on top
                                            // until case 0 swaps them.
                                            if (platformKey.equals(requestedPlatform) && !currentPlatform.equals(platformKey)) {
                                                AdlibAdViewContainer container = adsContainer;
                                                if (!container.shownPlatform.equals(platformKey)) {
                                                    iView.setVisibility(View.GONE);
                                                    if (!iView.adReady) {
                                                        if (container.vAlign != null && !container.vAlign.equals("")) {
                                                            iView.setVAlign(container.vAlign);
                                                        }
                                                        container.addView(iView);
                                                        iView.adReady = true;
                                                    }
                                                    int num = container.adViews.size();
                                                    if (num > 0) {
                                                        container.bringChildToFront(container.adViews.get(num - 1));
                                                    }
                                                    iView.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        } catch (Exception e) {
                                        }
                                        break;

                                    // Click events are forwarded only; rotation state is not
                                    // touched.
                                    case DID_CLICK:
                                        try {
                                            if (platformKey.equals("7")) {
                                                if (adsHandler != null)
                                                    adsHandler.sendMessage(Message.obtain(adsHandler, DID_CLICK, "ADLIB"));
                                            } else {
                                                if (adsHandler != null)
                                                    adsHandler.sendMessage(Message.obtain(adsHandler, DID_CLICK, AdlibConfig.getInstance()
                                                            .getPlatformName(platformKey)));
                                            }
                                        } catch (Exception e) {
                                        }
                                        break;

                                    default:
                                        break;
                                }
                            }
                        });
                        // requestedPlatform must be set before query, because a view may call back
                        // during query and cases 0 and 1 compare against it.
                        requestedPlatform = platformKey;
                        iView.query();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
            }
        }
    };

    /**
     * Synchronized, so ticks from RefreshThread and advance calls from messageHandler's thread
     * cannot both step entryIndex at the same moment. It does work only once now reaches
     * nextRequestTime.
     */
    private synchronized void rotateAds() {
        final long now = (new Date()).getTime();

        if (now >= nextRequestTime) {
            final int currentIndex = entryIndex;

            if(!AdlibPlatform.getInstance().isNetworkAvailable(context)) {
                // Three consecutive offline ticks stop the refresh thread (see RefreshThread);
                // meanwhile it retries every 5000 ms and shows the backfill view on the thread
                // that created messageHandler, where the container's views are added.
                networkErrorCount++;
                // Offline ticks retry after 5000 ms and are counted toward the three-tick stop in
                // RefreshThread.
                nextRequestTime = now + 5000;
                if (adsHandler != null)
                    adsHandler.sendMessage(Message.obtain(adsHandler, DID_ERROR, "Network Error"));
                messageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showBackfill();
                    }
                });
            } else if (adEntries.size() <= currentIndex) {
                // An empty adEntries list, or an index past its end, just waits 5000 ms. The
                // network counter is reset because the network was available.
                networkErrorCount = 0;
                nextRequestTime = now + 5000;

            } else if (adEntries.size() > currentIndex) {
                networkErrorCount = 0;
                final AdEntry curEntry = adEntries.get(currentIndex);
                // Example: entries A(30 s) and B(60 s) with entryIndex 1. B is used, entryIndex
                // wraps to 0 because 2 is not less than the size, and the next request is due now
                // + 60000 ms.
                intervalMillis = curEntry.intervalSeconds * 1000;

                final int nextIndex = currentIndex + 1;

                if (adEntries.size() > nextIndex) {
                    entryIndex = nextIndex;
                } else {
                    entryIndex = 0;
                }

                nextRequestTime = now + intervalMillis;

                final String platformKey = curEntry.platformCode;

                // The key is posted as a message code, so platformCode must parse as an int. A
                // parse failure is caught by RefreshThread's handler for runtime exceptions.
                if ((!platformKey.equals(currentPlatform) || platformKey.equals("7") || platformKey.equals("711")) && context != null) {
                    messageHandler.sendEmptyMessage(Integer.parseInt(platformKey));
                }

                // With bannerRefresh off, refresh stops once the index has wrapped, which is after
                // one full pass.
                if (!bannerRefresh && entryIndex == 0) {
                    stopRefresh();
                }

            } else {
                entryIndex = 0;
            }
        }
    }

    /**
     * Adds the backfill view only when no sub view in the container is visible and no child
     * already carries the "adlibBackfill" tag, so it is never added twice.
     */
    private void showBackfill() {
        if(adsContainer != null) {
            int count = adsContainer.getChildCount();
            for(int i = 0; i < count; i ++) {
                View childView = adsContainer.getChildAt(i);
                String tag = (String) childView.getTag();

                // Child tags are cast to String, so the container's children are expected to carry
                // String tags or none.
                if ((childView instanceof SubAdlibAdViewCore && childView != null && childView.getVisibility() == View.VISIBLE) || (tag != null && tag.equals("adlibBackfill"))) {
                    return;
                }
            }

            if (backfillView != null) {
                adsContainer.addView(backfillView);
            }
        }
    }

    protected abstract void queryAds();

    /**
     * Loop driven by stopRefresh's interrupt. Each tick refreshes ad settings through the
     * subclass, then rotates if a container is bound, then sleeps 1000 ms.
     */
    public final class RefreshThread extends Thread {
        RefreshThread() { }

        @Override
        public void run() {
            try {
                // Waits 500 ms before the first tick.
                Thread.sleep(500);
                while (!isInterrupted()) {
                    try {
                        // Three offline ticks in a row end the thread. Refresh then stays stopped
                        // until something starts it again.
                        if (networkErrorCount >= 3) {
                            networkErrorCount = 0;
                            interrupt();
                            break;
                        } else {
                            // A sized binding (bindAdsContainer or setAdsContainer with width and
                            // height) selects the banner query.
                            if(bannerWidth != 0 && bannerHeight != 0) {
                                queryBannerAds();
                            } else {
                                queryAds();
                            }
                        }

                        if(adsContainer != null)
                            rotateAds();

                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        this.interrupt();
                        break;
                    } catch (RuntimeException e) {
                        // A failed tick (a platform code that is no number) leaves the loop running.
                        Thread.sleep(1000);
                    }
                }
            } catch(InterruptedException e) {
                this.interrupt();
            } catch (Exception e) {
                this.interrupt();
            }
        }
    }

    protected abstract void queryBannerAds();

    /**
     * One rotation slot: the platform key to request and how many seconds it stays before the next
     * rotation.
     */
    public final class AdEntry {
        public String platformCode = "";
        public int intervalSeconds = 0;

        protected AdEntry() {

        }

    }

    /**
     * Binds a container without starting ads, unlike bindAdsContainer. A null view leaves the
     * current binding unchanged.
     */
    public final void attachContainer(final AdlibAdViewContainer view) {
        if (view != null) {
            ensureSurfaceView();
            adsContainer = view;
        }
    }

    /**
     * Unsized binding; it clears any width and height so unsized views and queryAds are used.
     */
    public void bindAdsContainer(final AdlibAdViewContainer view) {
        if (view != null) {
            bannerWidth = 0;
            bannerHeight = 0;
            // When a container is already bound, only the refresh cycle restarts. The thread is
            // stopped, nextRequestTime is cleared so the first rotation fires at once, and
            // startAds runs again with the container already bound.
            if(adsContainer != null) {
                //region refresh old containers
                stopRefresh();
                nextRequestTime = 0;
                startAds();
                //endregion
            } else {
                ensureSurfaceView();
                adsContainer = view;
                // When counting is enabled, the container is told how many entries will rotate.
                if(adsCountEnabled) {
                    adsContainer.setAdsCount(adEntries.size());
                }
                startAds();
            }

        }
    }

    /**
     * Sized binding. Both width and height must be non-zero for the sized path to be used.
     */
    public void bindAdsContainer(final AdlibAdViewContainer view, final int width, final int height) {
        if (view != null) {
            bannerWidth = width;
            bannerHeight = height;
            if(adsContainer != null) {
                //region refresh old containers
                stopRefresh();
                nextRequestTime = 0;
                startAds();
                //endregion
            } else {
                ensureSurfaceView();
                adsContainer = view;
                if(adsCountEnabled) {
                    adsContainer.setAdsCount(adEntries.size());
                }
                startAds();
            }

        }
    }

    /**
     * Makes sure the Activity's content root has a SurfaceView among its direct children. If none
     * is found, it adds a zero-size, GONE one. If context is not an Activity, the cast fails and
     * the exception is only logged.
     */
    protected final void ensureSurfaceView()
    {
        try
        {
            ViewGroup rootView = (ViewGroup)((Activity)context).findViewById(android.R.id.content);

            if(rootView != null)
            {
                LogUtil.getInstance().logInfo(rootView, "rootView");

                boolean surfaceFound = false;
                for(int x = 0; x < rootView.getChildCount(); x++)
                {
                    View childView = rootView.getChildAt(x);
                    if(childView instanceof SurfaceView)
                    {
                        surfaceFound = true;
                        break;
                    }
                }

                if(surfaceFound == false)
                {
                    SurfaceView surView = new SurfaceView(context);
                    surView.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
                    surView.setVisibility(View.GONE);
                    rootView.addView(surView);
                }
            }
        }
        catch (Exception e)
        {
            LogUtil.getInstance().logDebug(this.getClass(), e);
        }
    }

    /**
     * destroying edge adlib adview
     */
    public void destroyAdsContainer() {
        // Stops refresh, detaches the container from its parent, clears each listed ad and empties
        // the container.
        if (adsContainer != null) {
            stopRefresh();

            ViewGroup parent = (ViewGroup) adsContainer.getParent();

            if (parent != null) {
                parent.removeView(adsContainer);
            }
            int num = adsContainer.adViews.size();
            if (num > 0) {
                for (int i = 0; i < num; i++) {
                    adsContainer.adViews.get(i).clearAdView();
                }
            }
            adsContainer.removeAllViews();
            adsContainer.adViews.clear();

            adsContainer = null;
        }


        // Every sub view is removed from its parent if it was added, marked as not added, and
        // destroyed. Both caches are then emptied so the next request builds fresh views.
        int num = subViews.size();
        for(int i = 0; i < num; i++) {
            SubAdlibAdViewCore iView = subViews.get(i);
            if(iView.adReady) {
                ViewGroup parent = (ViewGroup) iView.getParent();
                if (parent != null) {
                    parent.removeView(iView);
                }
                iView.adReady = false;

            }
            iView.onDestroy();
        }
        subViews.clear();
        subViewMap.clear();

        // Resetting the keys and schedule means the next binding starts rotation from the first
        // entry and will request any platform again.
        currentPlatform = "-100";
        requestedPlatform = "-100";
        entryIndex = 0;
        nextRequestTime = 0;
        intervalMillis = 0;

    }

    /**
     * Counts offline ticks in a row. rotateAds increments or resets it, and RefreshThread stops at
     * 3.
     */
    private int networkErrorCount = 0;

    /**
     * adlibrary adviewrotate thread stop!
     */
    public final void stopRefresh() {
        try {
            // While "7" or "711" is shown, the time set by scheduleNextRefresh is kept. Otherwise
            // rotation is due as soon as refresh restarts.
            if(!currentPlatform.equals("7") && !currentPlatform.equals("711")) {
                nextRequestTime = 0;
            }
        } catch (Exception e) {
            nextRequestTime = 0;
        }

        // Interrupting ends RefreshThread's loop. Dropping the reference lets a later startAds
        // create a new thread.
        if (refreshThread != null) {
            refreshThread.interrupt();
            refreshThread = null;
        }

    }

    /**
     * Takes effect at the next success or completed pass; it does not stop a running cycle by
     * itself.
     */
    public void enableBannerRefresh(final boolean enable) {
        bannerRefresh = enable;
    }

    public final void pauseAllViews() {
        int num = subViews.size();

        for(int i = 0; i < num; i++) {
            SubAdlibAdViewCore iView = subViews.get(i);
            iView.onPause();
        }
    }

    public final void resumeAllViews() {
        int num = subViews.size();

        for(int i = 0; i < num; i++) {
            SubAdlibAdViewCore iView = subViews.get(i);
            iView.onResume();
        }
    }

    public String getAdlibKey() {
        return adlibKey;
    }

    /**
     * Forces an immediate rotation to the next entry, bypassing the current wait.
     */
    public final  void advance() {
        nextRequestTime = 0;
        rotateAds();
    }

    /**
     * Example: refreshSeconds 0 with the last entry interval 60000 ms gives now + 60000;
     * refreshSeconds 20 gives now + 20000.
     */
    public final void scheduleNextRefresh() {
        long now = (new Date()).getTime();

        if(refreshSeconds != 0) {
            nextRequestTime = now + refreshSeconds * 1000;
        } else {
            nextRequestTime = now + intervalMillis;
        }
    }

    public final void clearNextRequestTime() {
        nextRequestTime = 0;
    }

    public final boolean isReady() {
        return ready;
    }

    public void setAdlibTestMode(boolean enable) {
        testMode = enable;
    }

    /**
     * Synchronized with setAdsContainer. Process-wide setup runs only for the first manager
     * registered with AdlibPlatform. Every call updates the context and restores the saved GAID,
     * then initializes platforms when a key is already set.
     */
    public void onCreate(final Context context) {
        synchronized (this) {
            try {
                this.context = context;
                AdlibConfig.getInstance().context = context;
                AdlibPlatform platform = AdlibPlatform.getInstance();
                // autoLoad is captured here and later passed to AdlibConfig.initialize.
                boolean autoLoadEnabled = autoLoad;

                // A GAID stored earlier is restored immediately, before any new fetch completes.
                String savedGaid = platform.getPreference(context, "gaid");
                if (savedGaid != null && !savedGaid.equals("")) {
                    platform.advertisingId = savedGaid;
                }

                if (platform.manager == null) {
                    platform.manager = this;
                    platform.hasManager = true;

                    // Gateway URL and GAID gathering may be overridden in the manifest meta-data
                    if (context != null) {
                        try {
                            // 128 is PackageManager.GET_META_DATA. If the bundle is null, the
                            // calls below throw and are swallowed, so the gateway URL and
                            // gathering flag keep their current values.
                            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), 128).metaData;
                            try {
                                platform.gatewayUrl = metaData.getString("ADLIB_GW_URL", AdlibUrls.CONFIG_URL);
                                LogUtil.getInstance().logInfo(platform.getClass(), "ADLIB_GW_URL : " + platform.gatewayUrl);
                            } catch (NoSuchMethodError e) {
                            } catch (Exception e) {
                            }
                            try {
                                platform.gaidGathering = metaData.getBoolean("ADLIB_GAID_GATHERING", true);
                                LogUtil.getInstance().logInfo(platform.getClass(), "ADLIB_GAID_GATHERING : " + platform.gaidGathering);
                            } catch (NoSuchMethodError e) {
                            } catch (Exception e) {
                            }
                        } catch (Exception e) {
                        }
                    }

                    DialogAdManager.getInstance().init();

                    // The flag is set first, so the UDID, GAID, config and AdlibConfig setup run
                    // at most once per platform instance.
                    if (!AdlibPlatform.getInstance().initialized) {
                        AdlibPlatform sharedPlatform = AdlibPlatform.getInstance();
                        sharedPlatform.initialized = true;

                        // Restore the device UDID from storage, or create a new one
                        UdidStore udidStore = UdidStore.getInstance();
                        boolean udidRestored = false;
                        // UDID lookup order: the uuid.dat file in the storage path, which is
                        // accepted only at 32 characters; then the "randomUUID" preference; then a
                        // new random UUID passed through UdidStore.md5 and saved to the
                        // preference.
                        if (udidStore.udid == null) {
                            String storagePath = AdlibConfig.getInstance().getStoragePath();
                            if (storagePath != null) {
                                try {
                                    String savedUdid = AdlibConfig.readFile(storagePath + "/uuid.dat");
                                    LogUtil.getInstance().logDebug(null, "opendUdidValue : " + savedUdid);
                                    if (savedUdid.length() == 32) {
                                        udidStore.udid = savedUdid;
                                        udidRestored = true;
                                    }
                                } catch (Exception e) {
                                }
                            }
                            if (!udidRestored) {
                                udidStore.udid = AdlibPlatform.getInstance().getPreference(context, "randomUUID");
                                if (udidStore.udid == null || udidStore.udid.equals("")) {
                                    String newUuid = UUID.randomUUID().toString();
                                    udidStore.udid = UdidStore.md5(newUuid);
                                    LogUtil.getInstance().logDebug(null, "randomUUIDNew : " + newUuid);
                                    LogUtil.getInstance().logDebug(null, "randomUUIDNew Md5 : " + udidStore.udid);
                                    AdlibPlatform.getInstance().setPreference(context, "randomUUID", udidStore.udid);
                                }
                                // A UDID that did not come from the file is written back to
                                // uuid.dat so the next start finds it there.
                                if (storagePath != null) {
                                    AdlibConfig.writeFile(storagePath + "/uuid.dat", udidStore.udid);
                                }
                            }
                        }
                        if (!udidRestored) {
                            LogUtil.getInstance().logDebug(null, "randomUUID : " + udidStore.udid);
                        }

                        // With gathering on, the GAID is fetched asynchronously. With it off, the
                        // UDID itself is used as the advertising ID.
                        if (sharedPlatform.gaidGathering) {
                            String udid = UdidStore.getInstance().udid;
                            LogUtil.getInstance().logDebug(sharedPlatform.getClass(), udid);
                            new GaidFetchTask(sharedPlatform, context).execute();
                        } else {
                            sharedPlatform.advertisingId = UdidStore.getInstance().udid;
                        }

                        AdlibConfig adlibConfig = AdlibConfig.getInstance();
                        // The remote config request runs on its own thread, so onCreate does not
                        // wait for the network.
                        new Thread(new ConfigRequestTask(adlibConfig, context)).start();
                        AdlibConfig.getInstance().initialize(context, autoLoadEnabled);
                    }

                    try {
                        // The user agent is read once. API 17 and above use the static WebSettings
                        // call; older versions create and destroy a temporary WebView.
                        if (context != null && platform.userAgent == null) {
                            if (Build.VERSION.SDK_INT >= 17) {
                                platform.userAgent = WebSettings.getDefaultUserAgent(context);
                            } else {
                                WebView webView = new WebView(context);
                                platform.userAgent = webView.getSettings().getUserAgentString();
                                webView.destroy();
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.getInstance().logInfo(platform.getClass(), e);
                    }

                    try {
                        // ImageLoader is global, so it is configured only if no one has
                        // initialized it yet.
                        if (context != null && !ImageLoader.getInstance().isInited()) {
                            File cacheDir;
                            try {
                                // The disk cache goes under the platform cache path + "/image". If
                                // that directory cannot be created, or the path throws, the
                                // library's cache directory is used instead.
                                cacheDir = new File(AdlibPlatform.getCachePath(context) + "/image");
                                if (!cacheDir.exists()) {
                                    cacheDir.mkdirs();
                                }
                                if (!cacheDir.exists()) {
                                    cacheDir = StorageUtils.getCacheDirectory(context, true);
                                }
                            } catch (Exception e) {
                                cacheDir = StorageUtils.getCacheDirectory(context, true);
                            }
                            DisplayImageOptions options = new DisplayImageOptions.Builder()
                                    .cacheInMemory(true)
                                    .cacheOnDisk(true)
                                    .build();
                            ImageLoaderConfiguration imageConfig = new ImageLoaderConfiguration.Builder(context)
                                    .defaultDisplayImageOptions(options)
                                    .diskCache(new UnlimitedDiskCache(cacheDir))
                                    .build();
                            ImageLoader.getInstance().init(imageConfig);
                        }
                    } catch (Exception e) {
                        LogUtil.getInstance().logInfo(platform.getClass(), e);
                    }

                    try {
                        // Only the carrier name is stored; the country codes are just logged.
                        // Failures such as a missing telephony service are ignored.
                        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        platform.carrierName = telephony.getNetworkOperatorName();
                        LogUtil.getInstance().logDebug(platform.getClass(), "getNETWORKCountryIso:" + telephony.getNetworkCountryIso());
                        LogUtil.getInstance().logDebug(platform.getClass(), "getSimCountryIso:" + telephony.getSimCountryIso());
                    } catch (Exception e) {
                    }
                }

                // Platform setup needs the key, so it runs here only when the key was set before
                // onCreate.
                if (adlibKey != null) {
                    initPlatforms(context);
                }
            } catch (Exception e) {
                LogUtil.getInstance().logDebug(this.getClass(), e);
            }
        }
    }

    protected abstract void initPlatforms(Context context);


    public abstract void onResume(final Context context, final Handler handler);

    public abstract void onResume(final Context context);

    public abstract void onPause(final Context context);

    public abstract void onDestroy(final Context context);

    public void setAdsHandler(Handler handler) {
        this.adsHandler = handler;
    }

    /**
     * Same restart-or-bind rules as bindAdsContainer, but it looks the container up by view id. It
     * does nothing before onCreate has set a context, and it binds and starts only when the
     * context is an Activity.
     */
    public void setAdsContainer(final int containId) {
        synchronized (this) {
            if (context == null) return;
            bannerWidth = 0;
            bannerHeight = 0;
            if(adsContainer != null) {
                //region refresh old containers
                stopRefresh();
                nextRequestTime = 0;
                startAds();
                //endregion
            } else {
                ensureSurfaceView();
                if(context instanceof android.app.Activity) {
                    adsContainer = (AdlibAdViewContainer) ((android.app.Activity)context).findViewById(containId);
                    if(adsCountEnabled) {
                        adsContainer.setAdsCount(adEntries.size());
                    }
                    startAds();
                }
            }
        }
    }

    /**
     * Sized variant of the id lookup. Both width and height must be non-zero for the sized path to
     * be used.
     */
    public void setAdsContainer(final int containId, final int width, final int height) {
        synchronized (this) {
            if (context == null) return;
            bannerWidth = width;
            bannerHeight = height;
            if(adsContainer != null) {
                //region refresh old containers
                stopRefresh();
                nextRequestTime = 0;
                startAds();
                //endregion
            } else {
                ensureSurfaceView();
                if(context instanceof android.app.Activity) {
                    adsContainer = (AdlibAdViewContainer) ((android.app.Activity)context).findViewById(containId);
                    if(adsCountEnabled) {
                        adsContainer.setAdsCount(adEntries.size());
                    }
                    startAds();
                }
            }
        }
    }

    public final void setRefreshSeconds(int seconds) {
        refreshSeconds = seconds;
    }

    public final void setAutoLoad(boolean enable) {
        autoLoad = enable;
    }

    /**
     * The "adlibBackfill" tag is how showBackfill recognizes a backfill that is already added. A
     * null view disables the backfill.
     */
    public void setBannerBackfillView(View view) {
        backfillView = view;
        if(backfillView != null) {
            backfillView.setTag("adlibBackfill");
        }
    }

    /**
     * Values below 1 are raised to 1; for example, 0 becomes a 1000 ms wait after all entries
     * fail.
     */
    public void setBannerFailDelayTime(long seconds) {
        if(seconds < 1) {
            seconds = 1;
        }

        failDelaySeconds = seconds;
    }

    /**
     * With the flag set, each success returns rotation to the first entry instead of continuing in
     * order.
     */
    public void setFIFO(boolean flag) {
        this.fifo = flag;
    }

    public abstract void setAdlibKey(final String key);

    /**
     * Empty hook for platform events; subclasses may override it.
     */
    public void onPlatformEvent(String eventName) {

    }

}
