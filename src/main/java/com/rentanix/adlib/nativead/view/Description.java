/*
 * Text view whose type tells AdlibNativeLayout where to show an ad's description; taps click
 * through only for image ads.
 */
package com.rentanix.adlib.nativead.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class Description extends TextView {

	public Description(Context context) {
		super(context);
	}

	public Description(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
