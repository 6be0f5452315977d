/*
 * Button whose type tells AdlibNativeLayout where to show an ad's button text; a tap clicks
 * through for image and video ads alike.
 */
package com.rentanix.adlib.nativead.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class GoButton extends Button {

	public GoButton(Context context) {
		super(context);
	}

	public GoButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GoButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
