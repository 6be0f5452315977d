/*
 * Text view whose type tells AdlibNativeLayout where to show an ad's title; taps click through
 * only for image ads.
 */
package com.rentanix.adlib.nativead.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class Title extends TextView {

	public Title(Context context) {
		super(context);
	}

	public Title(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public Title(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
