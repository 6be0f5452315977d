/*
 * Sizes an abstract ad view in dp and in pixels for several display modes, from the screen size,
 * the orientation and a 320x480 dp design shape. Each public sizing method stores a mode number in
 * displayMode, reads the screen metrics, sets a starting viewWidth and viewHeight, and in most
 * cases calls computeViewSize to fit them to the design ratio and fill pixelWidth and pixelHeight.
 * restoreState reruns the sizing for the stored mode, so it relies on the fields an earlier call
 * left behind. Subclasses supply canShow, onAdShown and onAdHidden.
 */
package com.rentanix.adlib;

import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.rentanix.adlib.platform.AdlibPlatform;

public abstract class AdlibInterstitialView extends FrameLayout {
	protected Context context = null;
	protected int viewWidth = 0;
	protected int viewHeight = 0;
	protected int pixelWidth = 0;
	protected int pixelHeight = 0;
	protected int screenWidth = 0;
	protected int screenHeight = 0;
	protected int maxWidth = 0;
	protected int maxHeight = 0;
	/**
	 * Design size in dp gives the 2:3 aspect ratio, and except in mode 3 it is also the upper
	 * limit for the fitted size.
	 */
	protected int designWidth = 320;
	protected int designHeight = 480;
	protected int margin = 20;
	/**
	 * Mode numbers used by restoreState: 0 and 1 are without and with margin, 2 is the saved size,
	 * 3 is offsets, 4 is the parent size, 5 is the full screen and 6 is match parent.
	 */
	protected int displayMode = 0;
	protected int orientation =0;
	protected ViewGroup parentView = null;
	public OnClickListener adClickListener;
	
	protected int savedWidth = 0;
	protected int savedHeight = 0;
	protected boolean initialized = false;
	// offset values
	private int offsetX = 0;
	private int offsetY = 0;
	
	// in landscape, derive the height from the width instead of the width from the height
	private boolean fitWidth = false;

	public AdlibInterstitialView(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * The pixel margin grows with the screen size, so a 1080x1920 px screen gives maxWidth 1000
	 * and maxHeight 1820, and a 600 px wide screen gives maxWidth 575.
	 */
	private void updateScreenMetrics() {
		this.screenWidth = AdlibPlatform.getInstance().getDisplayWidth(context);
		this.screenHeight = AdlibPlatform.getInstance().getDisplayHeight(context);

		Configuration config = context.getResources().getConfiguration();
		orientation = config.orientation;
		
		int marginWidth;
		if(this.screenWidth >= 1000)
			marginWidth = 80;
		else if(this.screenWidth >= 700)
			marginWidth = 50;
		else
			marginWidth = 25;
				
		this.maxWidth = this.screenWidth - marginWidth;
		
		int marginHeight;
		if(this.screenHeight >= 1000)
			marginHeight = 100;
		else if(this.screenHeight >= 700)
			marginHeight = 70;
		else
			marginHeight = 40;
		
		this.maxHeight = this.screenHeight - marginHeight;
	}

	/**
	 * Works in dp on the viewWidth and viewHeight already set by the caller. In portrait outside
	 * mode 3, the height follows from the width: width 300 gives 450, while width 340 gives 510
	 * and is clamped to 320x480. In landscape mode 3 the size is left as it is.
	 */
	private void computeViewSize() {
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (displayMode != 3) {
				this.viewHeight = (int) ((float) this.viewWidth
						/ (float) this.designWidth * (float) this.designHeight);

				if (this.viewHeight > this.designHeight) {
					this.viewHeight = this.designHeight;
					this.viewWidth = this.designWidth;
				}
			} else {
				// Mode 3 fits the design shape inside the box on both sides: for 300x400 the
				// height needed is 450, which is too tall, so the width becomes 400/480*320 = 266.
				float height = (float) viewWidth
						/ (float) this.designWidth
						* (float) this.designHeight;

				if ((int) height > this.viewHeight) {
					this.viewWidth = (int) ((float) viewHeight
							/ (float) this.designHeight
							* (float) this.designWidth);

					if (this.viewWidth > this.designWidth) {
						this.viewWidth = this.designWidth;
					}
				} else {
					this.viewHeight = (int) height;
				}
			}
		} else {
			if (displayMode != 3) {
				if (fitWidth == true) {
					this.viewHeight = (int) ((float) this.viewWidth
							/ (float) this.designWidth * (float) this.designHeight);

					if (this.viewHeight > this.designHeight) {
						this.viewHeight = this.designHeight;
						this.viewWidth = this.designWidth;
					}
				} else {
					// The width follows from the height, so a height of 300 gives a width of 200,
					// capped at 320.
					this.viewWidth = (int) ((float) viewHeight
							/ (float) this.designHeight * (float) this.designWidth);

					if (this.viewWidth > this.designWidth) {
						this.viewWidth = this.designWidth;
					}
				}
			}
		}
		
		// convert dp to pixel
		this.pixelWidth = dpToPx(this.viewWidth);
		this.pixelHeight = dpToPx(this.viewHeight);
	}

	/**
	 * Uses this view's display metrics, while the other conversions go through AdlibPlatform.
	 */
	protected final int dpToPx(int dp) {
	    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}
	
	/**
	 * Fills the whole screen without margins and without fitting to the design ratio, because
	 * maxWidth and maxHeight are overwritten with the raw screen size.
	 */
	public final void resetToScreenSize() {
		this.fitWidth = false;
		displayMode = 5;
		updateScreenMetrics();
		this.maxWidth = this.screenWidth;
		this.maxHeight = this.screenHeight;	
		this.viewWidth = AdlibPlatform.getInstance()
				.pxToDp(context, maxWidth);
		this.viewHeight = AdlibPlatform.getInstance().pxToDp(context,
				maxHeight);
		
		// convert dp to pixel
		this.pixelWidth = dpToPx(this.viewWidth);
		this.pixelHeight = dpToPx(this.viewHeight);
	}
	
	/**
	 * The width is capped at 400 dp in both orientations, and the offsets, given in dp, are
	 * subtracted before fitting; the offsets are kept so that restoreState can repeat the call.
	 */
	public final void showWithOffsets(int dX, int dY) {
		displayMode = 3;
		offsetX = dX;
		offsetY = dY;
		updateScreenMetrics();

		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (AdlibPlatform.getInstance().pxToDp(context,
					maxWidth) > 400)
				savedWidth = 400;
			else
				savedWidth = AdlibPlatform.getInstance().pxToDp(context,
						maxWidth);
		} else { // landscape
			if (AdlibPlatform.getInstance().pxToDp(context,
					maxWidth) > 400)
				savedWidth = 400;
			else
				savedWidth = AdlibPlatform.getInstance().pxToDp(context,
						maxWidth);
		}
		
		// capped width in pixels
		int savedWidthPx = AdlibPlatform.getInstance().dpToPx(context, savedWidth);
		
		// Converts the capped dp width to pixels and back, so rounding in the conversions can
		// shift it slightly.
		viewWidth = AdlibPlatform.getInstance().pxToDp(context,
				savedWidthPx) - offsetX;
		viewHeight = AdlibPlatform.getInstance().pxToDp(context,
				maxHeight) - offsetY;

		computeViewSize();
	}
	
	/**
	 * Changes only the layout params and the mode; the size fields and pixel fields keep the
	 * values they had before.
	 */
	public final void setMatchParent(boolean isFitWidth) {
		this.fitWidth = isFitWidth;
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		displayMode = 6;	
	}
	
	public final void showWithMargins(boolean hasMargin, boolean isFitWidth) {
		this.fitWidth = isFitWidth;
		if (hasMargin)
			displayMode = 1;
		else
			displayMode = 0;

		updateScreenMetrics();

		// With a margin, a fixed 20 dp is taken from each side on top of the pixel margin that
		// updateScreenMetrics already applied.
		if (hasMargin) {
			this.viewWidth = AdlibPlatform.getInstance()
					.pxToDp(context, maxWidth)
					- margin;
			this.viewHeight = AdlibPlatform.getInstance().pxToDp(context,
					maxHeight)
					- margin;
		} else {
			this.viewWidth = AdlibPlatform.getInstance()
					.pxToDp(context, maxWidth);
			this.viewHeight = AdlibPlatform.getInstance().pxToDp(context,
					maxHeight);
		}

		computeViewSize();
	}

	public abstract boolean canShow(Object adData);
	
	// recomputes the size for the last used display mode
	public final void restoreState() {
		switch (displayMode) {
		case 0:
			showWithMargins(false, this.fitWidth);
			break;
		case 1:
			showWithMargins(true, this.fitWidth);
			break;
		case 2: {
			// Uses savedWidth and savedHeight in dp, converts them to pixels and clamps each to
			// the screen limits before fitting.
			int width = savedWidth;
			int height = savedHeight;
			this.displayMode = 2;
			savedWidth = width;
			savedHeight = height;
			
			width = AdlibPlatform.getInstance().dpToPx(context, width);
			height = AdlibPlatform.getInstance().dpToPx(context, height);
			updateScreenMetrics();
			if (width > maxWidth)
				this.viewWidth = AdlibPlatform.getInstance().pxToDp(
						context, maxWidth);
			else
				this.viewWidth = AdlibPlatform.getInstance().pxToDp(
						context, width);

			if (height > maxHeight)
				this.viewHeight = AdlibPlatform.getInstance()
						.pxToDp(context, maxHeight);
			else
				this.viewHeight = AdlibPlatform.getInstance().pxToDp(
						context, height);
			
			computeViewSize();
		}
		break;
		case 3:
			showWithOffsets(offsetX, offsetY);
			break;
		case 4: {
			// Needs parentView to be set, and reads its current pixel size, which is 0 if the
			// parent has not been laid out yet.
			ViewGroup vg = parentView;
			this.displayMode = 4;
			
			this.parentView = vg;
			int width = parentView.getWidth();
			int height = parentView.getHeight();
			updateScreenMetrics();
			if (width > maxWidth)
				this.viewWidth = AdlibPlatform.getInstance().pxToDp(
						context, maxWidth);
			else
				this.viewWidth = AdlibPlatform.getInstance().pxToDp(
						context, width);

			if (height > maxHeight)
				this.viewHeight = AdlibPlatform.getInstance()
						.pxToDp(context, maxHeight);
			else
				this.viewHeight = AdlibPlatform.getInstance().pxToDp(
						context, height);
						
			computeViewSize();
		}
		break;
		case 5:
			resetToScreenSize();
			break;
		case 6:
			setMatchParent(this.fitWidth);
			break;
		}
	}

	abstract public void onAdShown();

	abstract public void onAdHidden();

	public void setAdClickListener(OnClickListener l) {
		this.adClickListener = l;
	}

}
