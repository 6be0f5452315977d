/*
 * Overrides only destroy, which detaches the view from any ViewGroup parent before WebView's own
 * destroy runs.
 */
package com.rentanix.adlib.exad.view;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * A WebView that leaves its parent before it is destroyed, so no window keeps a destroyed view.
 */
public class NonLeakingWebView extends WebView {

	public NonLeakingWebView(Context context) {
		super(context);
	}

	@Override
	public void destroy() {
		// A parent can be a ViewParent that is not a ViewGroup, hence the check.
		if (getParent() instanceof ViewGroup) {
			((ViewGroup) getParent()).removeView(this);
		}
		super.destroy();
	}
}
