/*
 * setAd picks and checks the ad view ahead of show. show rebuilds the whole layout from the public
 * fields each time, sizes the window and then reports the ad as shown. dismiss reports the ad
 * hidden and drops it, so a show after a dismiss carries an ad only if setAd is called again. The
 * public fields are read only at show, so they must be set before it.
 */
package com.rentanix.adlib.dlg;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentanix.adlib.AdlibInterstitialView;
import com.rentanix.adlib.platform.interstitial.ads.AdlibAdInterstitialExchange;
import com.rentanix.adlib.platform.interstitial.ads.AdlibAdInterstitialNative;

/**
 * The app's dialog with an ad (AdlibManager.showAdDialog): the title, the ad loaded by
 * requestAdDialog (mode 11 native, 21 exchange; 0 none), the message and one button that closes
 * it. With a width and height it sits at posX/posY by gravity. The listener gets the button and
 * the ad's click.
 */
public class AdlibDialogAd extends Dialog {
	public String title;
	public String message;
	public String buttonText;
	public int posX;
	public int posY;
	public int width;
	public int height;
	public int gravity;
	public AdlibDialogAdListener listener;

	private AdlibInterstitialView adView = null;

	public AdlibDialogAd(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/** The ad of the next show; a mode without a view, or data that makes no ad, shows none. */
	public void setAd(int mode, Object data, String key) {
		// An ad that is replaced before it is ever shown is still told it is hidden.
		releaseAd();
		if (mode == 11) {
			adView = new AdlibAdInterstitialNative(getContext(), key);
		} else if (mode == 21) {
			adView = new AdlibAdInterstitialExchange(getContext(), key);
		} else {
			return;
		}
		// Room for the title, the message and the button below the ad.
		adView.showWithOffsets(0, 160);
		// The offsets are set before canShow checks the data. A refused ad is dropped without
		// onAdHidden, because it was never kept.
		if (!adView.canShow(data)) {
			adView = null;
			return;
		}
		adView.setAdClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onAdClick();
				}
			}
		});
	}

	@Override
	public void show() {
		Context context = getContext();
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		root.setPadding(24, 24, 24, 24);
		if (title != null) {
			TextView titleView = new TextView(context);
			titleView.setText(title);
			titleView.setTextColor(Color.BLACK);
			titleView.setTypeface(Typeface.DEFAULT_BOLD);
			root.addView(titleView);
		}
		if (adView != null) {
			// A view can have only one parent, so the ad is taken out of the layout an earlier
			// show put it in; otherwise addView would throw.
			if (adView.getParent() != null) {
				((ViewGroup) adView.getParent()).removeView(adView);
			}
			// Keeps the size the ad view set for itself. With no size set, the ad fills the width
			// and wraps its height.
			ViewGroup.LayoutParams size = adView.getLayoutParams();
			root.addView(adView, new LinearLayout.LayoutParams(size == null ? ViewGroup.LayoutParams.MATCH_PARENT : size.width,
					size == null ? ViewGroup.LayoutParams.WRAP_CONTENT : size.height));
		}
		if (message != null) {
			TextView messageView = new TextView(context);
			messageView.setText(message);
			messageView.setTextColor(Color.DKGRAY);
			root.addView(messageView);
		}
		Button button = new Button(context);
		button.setText(buttonText == null || buttonText.equals("") ? "OK" : buttonText);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes, which also releases its ad, before the listener hears of the
				// press.
				dismiss();
				if (listener != null) {
					listener.onButtonClick();
				}
			}
		});
		root.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(root);

		// Unless both width and height are positive, the window keeps the dialog's default size
		// and place, and posX, posY and gravity are ignored.
		if (width > 0 && height > 0) {
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.x = posX;
			params.y = posY;
			params.width = width;
			params.height = height;
			params.gravity = gravity;
			getWindow().setAttributes(params);
		}
		super.show();
		// Reported after super.show, so the ad counts as shown only once the window is up.
		if (adView != null) {
			adView.onAdShown();
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
		releaseAd();
	}

	private void releaseAd() {
		if (adView != null) {
			adView.onAdHidden();
			adView = null;
		}
	}
}
