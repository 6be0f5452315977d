/*
 * Shows an MRAID ad full screen in a transparent, untitled dialog. onCreate builds an MraidView
 * for the URL, adds an optional close button and a bottom-left logo, and stretches the window to
 * the screen. Presentation, dismissal and leaving the app are reported to the caller's
 * AdScreenListener. With autoClose, a handler message dismisses the dialog five seconds after load
 * unless a touch or a focus loss cancels it. Closing an expanded view reports the seconds it was
 * shown plus a code base that tells the close button apart from window detach.
 */
package com.skplanet.tad.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.skplanet.tad.common.AdLog;
import com.skplanet.tad.controller.AdInfo;
import com.skplanet.tad.controller.AdScreenListener;
import com.skplanet.tad.mraid.view.MraidView;
import com.skplanet.tad.mraid.view.MraidView.MraidViewType;
import com.skplanet.tad.mraid.view.MraidViewListener;

import java.lang.ref.WeakReference;

/**
 * Mraid에서 전면 광고가 들어오면, 전면 Dialog를 생성하기 위해 추가한다
 * 
 */
public class InterstitialDialog extends Dialog implements AdScreenListener, MraidViewListener {

	/**
	 * Delivers timeouts to the dialog through a weak reference, so a pending message does not keep
	 * a discarded dialog reachable; if the dialog has been collected, the message is dropped.
	 */
	private static class DialogHandler extends Handler {

		private WeakReference<InterstitialDialog> dialogRef;

		public DialogHandler(InterstitialDialog dialog) {
			this.dialogRef = new WeakReference<InterstitialDialog>(dialog);
		}

		@Override
		public void handleMessage(Message msg) {
			InterstitialDialog dialog = dialogRef.get();
			if (dialog != null) {
				dialog.dispatchDialogMessage(msg);
			}
		}
	}

	/**
	 * This is a message code, not a delay; the five-second delay is given in onLoaded, where the
	 * message is sent.
	 */
	private final static int MSG_DIALOG_TIMEOUT = 1000;

	private final Context context;
	private final String url;
	private final AdInfo adConfig;
	private final boolean useCustomClose;
	private final boolean autoClose;
	private final boolean hideOnLeave;
	private final AdScreenListener adListener;
	private final MraidViewType viewType;
	private final DialogHandler handler = new DialogHandler(this);

	private FrameLayout container;
	/**
	 * These flags are set when the user leaves the app and when a focus loss pauses an
	 * auto-closing dialog; onWindowFocusChanged reads both on the next focus gain.
	 */
	private boolean leftApp = false;
	private boolean pausedByFocus = false;
	private MraidView mraidView;
	private long expandStartTime = 0;

	public InterstitialDialog(Context context, String url, AdInfo adConfig, Boolean useCustomClose, Boolean hideOnLeave, Boolean autoClose, MraidViewType type, AdScreenListener adListener) {
		super(context);
		this.context = context;
		this.url = url;
		this.adConfig = adConfig;
		this.useCustomClose = useCustomClose;
		this.hideOnLeave = hideOnLeave;
		this.autoClose = autoClose;
		this.viewType = type;
		this.adListener = adListener;
	}

	private void closeDialog() {
		try {
			this.dismiss();
		} catch (Exception e) {
			AdLog.log("InterstitialDialog.closeDialog, closeDialog " + e);
		}
	}

	/**
	 * Runs at most once per view, because the field is nulled afterwards. For an expanded view it
	 * reports whole seconds since load plus eventCodeBase: closing with the X button 42.7 s after
	 * load gives 42 + 10000 = 10042. If no start time was recorded, the gap is 0.
	 */
	private void releaseMraidView(long eventCodeBase) {
		if (mraidView != null) {
			if (viewType == MraidViewType.EXPANDED) {
				long nowTime = System.currentTimeMillis();
				long gap = 0;
				if (expandStartTime == 0) {
					expandStartTime = nowTime;
				}

				gap = (nowTime - expandStartTime) / 1000;

				// elapsed seconds are capped at 9999
				if (gap > 9999) {
					// The cap keeps each sum inside its own band, at most 19999 for the close
					// button and 29999 for detach.
					gap = 9999;
				}
				
				mraidView.reportCloseTime((int)(gap + eventCodeBase));
			}
			
			mraidView.closeView();
			mraidView = null;
		}
	}

	private void dispatchDialogMessage(Message msg) {
		switch (msg.what) {
		case MSG_DIALOG_TIMEOUT:
			closeDialog();
			break;
		}
	}

	@Override
	public void onAttachedToWindow() {
		if (adListener != null) {
			adListener.onPresentScreen();
		}

		super.onAttachedToWindow();
	}

	@Override
	public void onClosed(MraidView view) {
		// The view is prepared and finished closing before the dialog is dismissed; the dismissal
		// then leads to onDetachedFromWindow.
		view.prepareClose();
		view.finishClose();

		closeDialog();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, which runs at the end of this
		// method, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(false);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Turn on hardware acceleration from API level 16
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			AdLog.log("Turn on hardware-acceleration.");
		}

		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		mraidView = new MraidView(context, viewType, adConfig, this, this);
		
		mraidView.setViewSize(-1, -1);
		mraidView.loadUrl(url);

		mraidView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch cancels the pending auto-close; returning false lets the view still
				// handle the touch.
				handler.removeMessages(MSG_DIALOG_TIMEOUT);
				return false;
			}
		});

		container = new FrameLayout(context);
		container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		container.setBackgroundColor(Color.TRANSPARENT);
		container.addView(mraidView);

		// The X button is added only when useCustomClose is false.
		if (!useCustomClose) {
			/* X button */
			View.OnClickListener closeListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					releaseMraidView(10000);
				}
			};
			mraidView.addCloseButton(container, closeListener);
		}

		/* logo */
		if (adConfig != null) {
			LogoView logo = new LogoView(context);
			logo.setTestMode(adConfig.testMode);
			logo.setClientId(adConfig.clientId);
			logo.setSlotNo(adConfig.slotNo);
			logo.setPadding(logo.dpToPx(5), logo.dpToPx(15), logo.dpToPx(15), logo.dpToPx(5));

			FrameLayout.LayoutParams logoLayout = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			logoLayout.gravity = Gravity.LEFT | Gravity.BOTTOM;
			container.addView(logo, logoLayout);
		}
		
		setContentView(container);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);
	}

	@Override
	public void onDetachedFromWindow() {
		if (adListener != null) {
			adListener.onDismissScreen();
		}
		
		// Code base 20000 marks a close by window detach; if the X button already released the
		// view, nothing more is reported.
		releaseMraidView(20000);

		super.onDetachedFromWindow();
	}

	@Override
	public void onDismissScreen() {
	}

	@Override
	public void onExpandClosed(MraidView view) {
	}

	@Override
	public void onExpanded(MraidView view) {
	}

	@Override
	public void onLeaveApplication() {
		if (adListener != null) {
			adListener.onLeaveApplication();
		}
		
		// With hideOnLeave the content is hidden at once, and leftApp makes the next focus gain
		// close the view instead of showing it again.
		if (container != null && hideOnLeave) {
			container.setVisibility(View.GONE);
		}
		leftApp = true;
	}

	@Override
	public void onLoaded(MraidView view) {
		if (view != null) {
			view.notifyLoaded();
		}

		if (autoClose) {
			handler.sendEmptyMessageDelayed(MSG_DIALOG_TIMEOUT, 5 * 1000);
		}

		if (viewType == MraidViewType.EXPANDED) {
			expandStartTime = System.currentTimeMillis();
		}
	}

	@Override
	public void onPresentScreen() {
	}

	@Override
	public void onResizeClosed(MraidView view) {
	}

	@Override
	public void onResized(MraidView view) {
	}

	@Override
	public void onTouched(MraidView view) {
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// On focus gain, the view is closed after a focus-loss pause in which the user stayed in
		// the app, or after leaving the app with hideOnLeave. Otherwise the content is shown
		// again, and leftApp is reset in every case.
		if (hasFocus) {
			if (autoClose && pausedByFocus && !leftApp) {
				if (mraidView != null) {
					mraidView.closeView();
				}
				pausedByFocus = false;

			} else if (hideOnLeave && leftApp) {
				if (mraidView != null) {
					mraidView.closeView();
				}

			} else if (container != null) {
				container.setVisibility(View.VISIBLE);
			}
			leftApp = false;
			
		} else {
			// hide dialog and pause
			if (autoClose) {
				// Losing focus cancels the timeout and hides the content; pausedByFocus makes the
				// next focus gain close the view rather than restart the timer.
				handler.removeMessages(MSG_DIALOG_TIMEOUT);

				if (container != null) {
					container.setVisibility(View.GONE);
				}
				pausedByFocus = true;
			}
		}

		super.onWindowFocusChanged(hasFocus);
	}
}
