/*
 * Interstitial manager that preloads one ad as a JSON object and later launches
 * AdlibDialogActivity to show it. preload registers the caller's Handler with AdlibPlatform and
 * reuses a stored ad younger than ten minutes. Otherwise it runs an InterstitialAdLoader, whose
 * replies store the ad and notify the caller with code 1 or -1. isLoadedInterstitial and
 * showInterstitial check the same age limit against the ad's adDate field, and showing clears the
 * stored ad so it is shown at most once. Lifecycle methods lock on the instance and pause, resume
 * or tear down the refresh thread and views.
 */
package com.rentanix.adlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.platform.AdlibPlatform;
import com.rentanix.adlib.platform.interstitial.InterstitialAdLoader;
import com.rentanix.adlib.util.LogUtil;

import java.util.Date;

import org.json.JSONObject;

public final class InterstitialAdManager extends AdlibManagerCore {
  /** The preloaded interstitial: adMode, adData, adDate. */
  private JSONObject ad = null;
  /** The handler preload reports to. */
  private Handler callback = null;

  public InterstitialAdManager() {
  }

  public InterstitialAdManager(final String adlibKey) {
    this.adlibKey = adlibKey;
  }

  @Override
  protected final void queryAds() {
    // Acts only while adsCountEnabled is false. It installs a single entry (platform code 7,
    // 20-second interval) and resets the index and next request time so rotation starts at that
    // entry; setting the flag turns later calls into no-ops.
    synchronized (this) {
      if (this.adsCountEnabled == false) {
      AdEntry entry = new AdEntry();
      entry.platformCode = "7";
      entry.intervalSeconds = 20;

      this.entryIndex = 0;
      this.nextRequestTime = 0;
      this.adEntries.clear();
      this.adEntries.add(entry);
      this.adsCountEnabled = true;
      }
    }
  }

  @Override
  protected final void initPlatforms(final Context context) {
    AdlibPlatform.getInstance().registerManager(context, this.adlibKey, this);
  }

  protected final void preload(final Handler h) {
    this.callback = h;
    // The key is this manager's toString() with _preload appended; showInterstitial passes the
    // bare toString() as amc.
    AdlibPlatform.getInstance().registerHandler(this.toString() + "_preload", this.callback);

    if (this.ad != null) {
      long date = 0;
      try {
        // A missing or malformed adDate leaves date at 0, so the age far exceeds 600000 ms and the
        // ad is discarded and reloaded.
        date = this.ad.getLong("adDate");
      } catch (Exception e) {
      }

      Date d = new Date();
      // a preloaded ad stays valid for ten minutes
      if ((d.getTime() - date) <= 600000L) {
        return;
      } else {
        this.ad = null;
      }
    }

    final Handler adListener = new Handler() {
      @Override
      public final void handleMessage(final Message msg) {
        switch (msg.what) {
        case 1:
          // Code 1 carries the ad JSON in obj and is passed to the caller as code 1 with the
          // string ADLIBr; code -1 is passed on as an empty message.
          InterstitialAdManager.this.ad = (JSONObject) msg.obj;
          if (InterstitialAdManager.this.callback != null) {
            Message msg2 = Message.obtain(InterstitialAdManager.this.callback, 1, "ADLIBr");
            InterstitialAdManager.this.callback.sendMessage(msg2);
          }
          break;
        case -1:
          if (InterstitialAdManager.this.callback != null) {
            InterstitialAdManager.this.callback.sendEmptyMessage(-1);
          }
          break;
        default:
          break;
        }
      }
    };

    InterstitialAdLoader p = new InterstitialAdLoader(this.context, this, false);
    p.load(adListener);
  }

  @Override
  protected final void queryBannerAds() {
  }

  @Override
  protected final void startAds() {
    // The null check on refreshThread keeps repeated onResume calls from starting a second thread;
    // nextRequestTime is reset to 0 for the new thread.
    if (this.adsContainer != null && this.refreshThread == null) {
      this.nextRequestTime = 0;
      this.refreshThread = new RefreshThread();
      this.refreshThread.start();
    }
  }

  public final boolean isLoadedInterstitial() {
    // Returns false when there is no context, when the platform reports full screen unavailable,
    // when no ad is stored, or when the ad is older than 600000 ms; only the last case also clears
    // the stored ad.
    if (this.context == null) {
      return false;
    }

    boolean isFullScreenAvailable = AdlibPlatform.getInstance().isFullScreenAvailable(this.context);
    if (!isFullScreenAvailable) {
      return false;
    }

    if (this.ad == null) {
      return false;
    }

    long date = 0;
    try {
      date = this.ad.getLong("adDate");
    } catch (Exception e) {
    }

    Date d = new Date();
    if ((d.getTime() - date) <= 600000L) {
      return true;
    }

    this.ad = null;
    return false;
  }

  @Override
  public final void onDestroy(final Context context) {
    synchronized (this) {
      try {
        // The container is destroyed before the context is cleared, and unregistering removes the
        // manager from the platform.
        this.destroyAdsContainer();
        this.context = null;

        AdlibPlatform.getInstance().unregisterManager(this);
      } catch (Exception e) {
        LogUtil.getInstance().error(InterstitialAdManager.this.getClass(), e);
      }
    }
  }

  @Override
  public final void onPause(final Context context) {
    synchronized (this) {
      try {
        // Refresh is stopped while paused; onResume restarts it through startAds.
        this.pauseAllViews();
        this.stopRefresh();
      } catch (Exception e) {
        LogUtil.getInstance().error(this.getClass(), e);
      }
    }
  }

  @Override
  public final void onResume(final Context context) {
    synchronized (this) {
      try {
        this.ensureSurfaceView();
        this.resumeAllViews();
        this.context = context;
        this.startAds();
      } catch (Exception e) {
        LogUtil.getInstance().error(this.getClass(), e);
      }
    }
  }

  @Override
  public final void onResume(final Context context, final Handler handler) {
    synchronized (this) {
      try {
        this.ensureSurfaceView();
        this.bannerHandler = handler;
        this.resumeAllViews();
        this.context = context;
        this.startAds();
      } catch (Exception e) {
        LogUtil.getInstance().error(this.getClass(), e);
      }
    }
  }

  @Override
  public final void setAdlibKey(String value) {
    this.adlibKey = value;
  }

  public final void showInterstitial() {
    if (this.isLoadedInterstitial() == false) {
      return;
    }

    int adMode = 0;
    String jsonstr = null;
    try {
      adMode = this.ad.getInt("adMode");
      // Only adMode 11, 21 and 31 pass adData as data; other modes or a JSON error leave data
      // null, and a failed getInt leaves adMode at 0.
      if (adMode == 31
        || adMode == 11 || adMode == 21) {
        JSONObject adData = this.ad.getJSONObject("adData");
        jsonstr = adData.toString();
      }
    } catch (Exception e) {
      jsonstr = null;
    }

    try {
      // Returning here, before the ad is cleared, keeps the ad for a later try from an Activity
      // context.
      if (!(this.context instanceof Activity)) {
        return;
      }

      // Cleared before launch so the same preload cannot be shown twice; a later preload must
      // fetch a new ad.
      this.ad = null;

      Bundle bundle = new Bundle();
      bundle.putString("type", "interstitial");
      bundle.putBoolean("isFull", true);
      bundle.putString("amc", this.toString());
      bundle.putBoolean("preload", true);
      bundle.putString("mediaKey", this.getAdlibKey());
      bundle.putInt("adMode", adMode);

      bundle.putString("data", jsonstr);

      // Launch failures are swallowed, and by then the ad has already been cleared.
      Intent it = new Intent(this.context, AdlibDialogActivity.class);
      it.putExtras(bundle);
      ((Activity) this.context).startActivity(it);

    } catch (Exception e) {
    }
  }
}
