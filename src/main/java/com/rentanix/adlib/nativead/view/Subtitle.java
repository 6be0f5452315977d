/*
 * Text view whose type tells AdlibNativeLayout where to show an ad's subtitle; taps click through
 * only for image ads.
 */
package com.rentanix.adlib.nativead.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class Subtitle extends TextView {

	public Subtitle(Context context) {
		super(context);
	}

	public Subtitle(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public Subtitle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
