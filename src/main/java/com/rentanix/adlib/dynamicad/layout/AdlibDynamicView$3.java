package com.rentanix.adlib.dynamicad.layout;

import android.graphics.Bitmap;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rentanix.adlib.platform.AdlibPlatform;
import com.rentanix.adlib.util.LogUtil;

public final class AdlibDynamicView$3 extends WebChromeClient
{
  final AdlibDynamicView dynamicView;

  public AdlibDynamicView$3(AdlibDynamicView dynamicView)
  {
    super();
    this.dynamicView = dynamicView;
  }

  @Override
  public final boolean onCreateWindow(WebView paramWebView, boolean paramBoolean1, boolean paramBoolean2, Message paramMessage)
  {
    // A separate WebView receives the new window so its first URL can be taken as a click. It is
    // not added to any layout here.
    WebView localWebView = new WebView(this.dynamicView.getContext());
    localWebView.setWebViewClient(new WebViewClient()
    {
      @Override
      public final void onPageStarted(WebView paramWebView, String paramString, Bitmap paramBitmap)
      {
        LogUtil.getInstance().debug(getClass(), "onPageStarted - url:" + paramString);
        try
        {
          // Loading stops at the first page start, the URL goes to handleClick and the window's
          // WebView is released. clicked limits the handler message to once.
          if (paramWebView != null) paramWebView.stopLoading();
          AdlibPlatform.getInstance().handleClick(dynamicView.context, paramString, dynamicView.adId, 1, 2, 1);
          if (dynamicView.handler != null && !dynamicView.clicked)
          {
            dynamicView.clicked = true;
            dynamicView.handler.sendMessage(Message.obtain(dynamicView.handler, 2));
          }
          AdlibPlatform.getInstance().releaseWebView(paramWebView);
        }
        catch (Exception localException)
        {
        }
      }
    });
    ((WebView.WebViewTransport)paramMessage.obj).setWebView(localWebView);
    // Sending the transport message completes the window creation. Returning true tells WebView a
    // window was supplied.
    paramMessage.sendToTarget();
    return true;
  }
}
