package com.rentanix.adlib.dynamicad.layout;

import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.rentanix.adlib.util.LogUtil;

/**
 * Image load callbacks. Only a non-null bitmap marks the view loaded. Every other outcome releases
 * the view.
 */
public final class AdlibDynamicView$1
  implements ImageLoadingListener
{
  final AdlibDynamicView dynamicView;

  public AdlibDynamicView$1(AdlibDynamicView dynamicView)
  {
    this.dynamicView = dynamicView;
  }

  @Override
  public final void onLoadingStarted(String imageUri, View view)
  {
  }

  @Override
  public final void onLoadingCancelled(String paramString, View view)
  {
    LogUtil.getInstance().debug(getClass(), "onLoadingCancelled - imagUri : " + paramString);
  }

  @Override
  public final void onLoadingComplete(String paramString, View paramView, Bitmap paramBitmap)
  {
    LogUtil.getInstance().debug(getClass(), "onLoadingComplete - imagUri : " + paramString + ", loadedImage : " + paramBitmap);
    // A null bitmap is treated like a failure, so no what=1 message is sent.
    if (paramBitmap != null)
    {
      this.dynamicView.loaded = true;
      if (this.dynamicView.handler != null)
        this.dynamicView.handler.sendMessage(Message.obtain(this.dynamicView.handler, 1, this.dynamicView));
    }
    else
    {
      this.dynamicView.release();
    }
  }

  @Override
  public final void onLoadingFailed(String paramString, View view, FailReason paramFailReason)
  {
    LogUtil.getInstance().debug(getClass(), "onLoadingFailed - imagUri : " + paramString + ", failReason : " + paramFailReason.getType());
    // Releasing clears the child views. The handler gets no message for a failed load.
    this.dynamicView.release();
  }
}
