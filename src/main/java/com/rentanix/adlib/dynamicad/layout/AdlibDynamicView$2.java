package com.rentanix.adlib.dynamicad.layout;

import android.os.Message;
import android.view.View;

import com.rentanix.adlib.platform.AdlibPlatform;

public final class AdlibDynamicView$2
  implements View.OnClickListener
{
  final AdlibDynamicView dynamicView;

  public AdlibDynamicView$2(AdlibDynamicView dynamicView)
  {
    this.dynamicView = dynamicView;
  }

  @Override
  public final void onClick(View paramView)
  {
    // what=2 is sent only when handleClick returns true and a handler is set. No clicked flag
    // limits repeats on this path.
    if ((AdlibPlatform.getInstance().handleClick(this.dynamicView.context, this.dynamicView.adData.clickUrl, this.dynamicView.adId, 1, 2, 1)) && (
      this.dynamicView.handler != null))
      this.dynamicView.handler.sendMessage(Message.obtain(this.dynamicView.handler, 2));
  }
}
