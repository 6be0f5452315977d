/*
 * Banner manager that hands its setup to the shared AdlibPlatform and relays platform messages to
 * the caller's Handler. initPlatforms binds the platform with an internal Handler. Message code 3
 * makes it bind again with the caller's handler and listener, and every other code is copied and
 * forwarded to that handler if one is set. The query and start hooks do nothing here. Lifecycle
 * methods lock on the instance: onResume stores the context, and onDestroy clears the context and
 * handler and unregisters the manager.
 */
package com.rentanix.adlib;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.platform.AdlibPlatform;
import com.rentanix.adlib.util.LogUtil;

import sdk.ads.listener.AdListener;

public final class BannerAdManager extends AdlibManagerCore {
  private Handler handler;

  private AdListener listener;

  /**
   * With no handler, platform messages other than code 3 are dropped.
   */
  public BannerAdManager(final String adlibKey) {
    this.adlibKey = adlibKey;
  }

  public BannerAdManager(final String adlibKey, final Handler h, final AdListener l) {
    this.adlibKey = adlibKey;
    this.handler = h;
    this.listener = l;
  }

  @Override
  protected final void queryAds() {
  }

  @Override
  protected final void initPlatforms(final Context context) {

    final Handler h = new Handler() {
      @Override
      public final void handleMessage(final Message msg) {
        switch (msg.what) {
          case 3:
            // binds the platform again, this time with the caller's handler
            AdlibPlatform.getInstance().bindManager(context, BannerAdManager.this.adlibKey, BannerAdManager.this, BannerAdManager.this.handler,
                        BannerAdManager.this.listener);
            break;
          default:

            if (BannerAdManager.this.handler != null) {
              // Message.obtain(msg) copies the message because the looper recycles the received
              // one after handleMessage returns.
              final Message msg2 = Message.obtain(msg);
              BannerAdManager.this.handler.sendMessage(msg2);
            }
            break;
        }
      }
    };

    AdlibPlatform.getInstance().bindManager(context, adlibKey, this, h, listener);
  }

  @Override
  protected final void queryBannerAds() {
  }

  @Override
  protected final void startAds() {
  }

  @Override
  public final void onDestroy(final Context context) {
    synchronized (this) {
      try {
        this.context = null;
        // Once the handler is null, later forwarded messages are dropped.
        this.handler = null;

        AdlibPlatform.getInstance().unregisterManager(this);
      } catch (Exception e) {
        LogUtil.getInstance().error(this.getClass(), e);
      }
    }
  }

  @Override
  public final void onPause(final Context context) {
    synchronized (this) {
    }
  }

  @Override
  public final void onResume(final Context context) {
    synchronized (this) {
      try {
        this.ensureSurfaceView();
        this.context = context;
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
        this.context = context;
      } catch (Exception e) {
        LogUtil.getInstance().error(this.getClass(), e);
      }
    }
  }

  @Override
  public final void setAdlibKey(String value) {
    this.adlibKey = value;
  }
}
