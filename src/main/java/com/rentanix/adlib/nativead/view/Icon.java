/*
 * Image view whose type tells AdlibNativeLayout where to load an ad's icon, stretched with FIT_XY;
 * taps click through only for image ads.
 */
package com.rentanix.adlib.nativead.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class Icon extends ImageView {

	public Icon(Context context) {
		super(context);
	}

	public Icon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Icon(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
