package com.skplanet.tad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.skplanet.tad.common.AdLog;
import com.skplanet.tad.common.AnimationFactory;
import com.skplanet.tad.common.SdkContext;
import com.skplanet.tad.common.SdkUtils;
import com.skplanet.tad.controller.AdInfo;
import com.skplanet.tad.controller.AdListenerNotifier;
import com.skplanet.tad.controller.AdScreenListener;
import com.skplanet.tad.controller.DisplayAdDownloader;
import com.skplanet.tad.content.MraidContent;
import com.skplanet.tad.mraid.view.MraidView;
import com.skplanet.tad.mraid.view.MraidViewListener;
import com.skplanet.tad.protocol.AdResponse;
import com.skplanet.tad.view.LogoView;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Creates AdView objects for inserting an ad into the app.
 * 
 */
public class AdView extends RelativeLayout implements AdScreenListener, MraidViewListener {
	
	/**
	 * View instance type of this view.
	 */
	private static enum ViewState {
		/** NORMAL that displays an ad and doesn't expand. */
		NORMAL, 
		/** PAUSED is view's visibility is invisible.*/
		PAUSED, 
		/** WAITFORCLOSE is view showing expanded view. */
		WAITFORCLOSE, 
		/** STOPED is view stoped by user. */
		STOPED, 
		/** DESTROYED is view is destroyed by user. */
		DESTROYED
	}
	
	/** enable refresh. */
	private boolean refreshEnabled = true;

	/** ad in animation. */
	private Animation inAnimation = null;
	
	/** ad out animation. */
	private Animation outAnimation = null;
	
	/** Ad refresh rate(seconds).  15 to 60. */
	private long refreshIntervalSeconds = 20;
	
	/** Application and AdView interaction listener. */
	private AdListener listener = null;
	
	/** Is test mode or not  */
	private boolean testMode = false;
	
	/** Client Id for this application. */
	private String clientId = null;
	
	/** Specifies the AdItem ID being requested. */
	private int slotNo = AdSlot.BANNER;
	
	/** flag specifies whether use back fill color or not.*/
	private boolean useBackFill = false;
	
	/** ad refresh timer. */
	private Timer refreshTimer = null;
	
	/** Start time of ad refresh interval . */
	private Long timerStartTime = 0L;
	
	/** ad refresh interval . */
	private Long timerInterval = 0L;
	
	/** when refresh interval is paused, this variable contains remaining time for next ad refresh  .*/
	private Long remainingTime = 0L;
	
	/** ad refresh task. */
	private TimerTask refreshTask = null;
	
	/** The content that is currently displayed. */
	private MraidContent adContent;
	
	/** The ad request in progress. */
	private AdRequest adRequest;
	
	/** flag checking whether content is loaded or not .*/
	private boolean contentLoaded = false;
	
	/** current view state.*/
	private ViewState state = ViewState.NORMAL;
	
	/** The ad information view. */
	private LogoView infoView = null;
	
	/** current view specifies in showing.*/
	private MraidView currentView;
	
	/** next view specifies preloaded MraidView.*/
	private MraidView nextView;
	
	/** background ad downloader. */
	private DisplayAdDownloader downloader;
	
	
	/** Used for callback in Animation.*/
	private final Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public final void onAnimationEnd(final Animation animation) {
			AdLog.debug("AdView.onAnimationEnd() is called.");
			// Adjusting new banner's position, it shows over existing banner for a moment of animation progress.
			if (animation == AdView.this.inAnimation) {
				// Posted so that finishSwap runs after this animation callback returns. Only the
				// in-animation triggers it, because setAnimationType gives the out-animation no
				// listener.
				AdView.this.post(new Runnable() {

					@Override
					public void run() {
						finishSwap();
					}
				});
			}
		}

		@Override
		public final void onAnimationRepeat(final Animation animation) {
			AdLog.debug("AdView.onAnimationRepeat() is called.");
		}

		@Override
		public final void onAnimationStart(final Animation animation) {
			AdLog.debug("AdView.onAnimationStart() is called.");
		}
	};

	/** Used for the ad downloader. */
	private final com.skplanet.tad.controller.AdListener downloaderListener = new com.skplanet.tad.controller.AdListener() {
		
		@Override
		public void onNoAd() {
			// A no-fill releases the displayed banner as well. A refresh is then scheduled so the
			// request is retried after the interval.
			stopAllTasks();
			if (state == ViewState.DESTROYED) {
				AdLog.debug("AdView.DownloaderListener.onNoFill(), the instance is already destroyed.");
			} else {
				AdListenerNotifier.notifyFailedToReceiveAd(listener, AdRequest.ErrorCode.NO_FILL);
				startRefresh();
			}
		}
		
		@Override
		public void onError(AdRequest.ErrorCode errorCode) {
			// Unlike onNoAd, an error schedules no refresh. No further request happens until
			// loadAd is called again.
			stopAllTasks();
			if (state == ViewState.DESTROYED) {
				AdLog.debug("AdView.DownloaderListener.onFailed(), the instance is already destroyed.");
			} else {
				AdListenerNotifier.notifyFailedToReceiveAd(listener, errorCode);
			}
		}

		@Override
		public void onAdLoaded(int adType, AdResponse response) {
			if (state == ViewState.DESTROYED) {
				AdLog.debug("AdView.DownloaderListener.onFinished(), the instance is already destroyed.");
			} else {
				// When the response has no resolution, -1 is passed for both width and height.
				int width = -1;
				int height = -1;

				if (!TextUtils.isEmpty(response.c_data.resolution)) {
					width = SdkUtils.getWidthFromWxH(response.c_data.resolution);
					height = SdkUtils.getHeightFromWxH(response.c_data.resolution);
				}
				
				// "0" is not a color Color.parseColor accepts, so with backfill enabled and no
				// color sent, startViewAnimations ends up with a transparent background.
				String backfillColor = "0";
				if (!TextUtils.isEmpty(response.c_data.backfill_color)) {
					backfillColor = response.c_data.backfill_color;
				}

				adContent = new MraidContent(response.x_rid, response.x_bypass, response.x_products, width, height, response.c_url);
				adContent.backfillColor = backfillColor;
				if (response.k_preferred_browsers != null && response.k_preferred_browsers.length > 0) {
					adContent.preferredBrowsers = response.k_preferred_browsers;
				}

				// Reported as received before the creative has loaded. Display waits for onLoaded
				// on the new nextView.
				AdListenerNotifier.notifyAdReceived(listener, null);
				onCreativeReady();
			}
		}
	};

	/** Used for handling message related to refresh. */
	private final MessageHandler handler = new MessageHandler(this);

	/**
	 * Holds the view weakly so queued refresh messages do not keep a discarded AdView alive.
	 * Messages for a collected view are dropped.
	 */
	private static class MessageHandler extends Handler {
		private WeakReference<AdView> viewRef;

		public MessageHandler(AdView view) {
			viewRef = new WeakReference<AdView>(view);
		}

		@Override
		public void handleMessage(Message msg) {
			AdView view = viewRef.get();
			if (view != null) {
				// This calls AdView's own private dispatchMessage, not Handler.dispatchMessage.
				view.dispatchMessage(msg);
			}
		}
	}
	
	/**
	 * Instantiates a new  ad view with an activity
	 *
	 * @param activity the activity
	 */
	public AdView(final Activity activity) {
		// No attributes, so nothing is read and nothing loads automatically. The caller must call
		// loadAd.
		this(activity, null);
	}

	/**
	 * Instantiates a new ad view with context and attributes.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 */
	public AdView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Instantiates a new ad view with context, attributes and style.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 * @param defStyle the def style
	 */
	public AdView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		AdLog.info("AdView.AdView() is called.");
		// Animations are set before readAttributes, which may replace them.
		setAnimationType(AnimationType.NONE);

		if (attrs != null) {
			readAttributes(attrs);
			// Only an XML refreshInterval of 0 turns this off and skips loading at inflation.
			// Failures from loadAd are printed so inflation still completes.
			if (refreshEnabled) {
				try {
					loadAd(null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Removes the info view.
	 */
	private void removeInfoView() {
		if (infoView != null) {
			removeView(infoView);
		}
	}

	/**
	 * Start ad refresh timer.
	 *
	 * @param millis delay in milliseconds
	 */
	private void startTimer(final long millis) {
		AdLog.debug("AdView.startTimer() interval : " + millis);
		// A negative delay is ignored and leaves any running timer in place.
		if (millis >= 0) {
			if (refreshTimer != null) {
				// A cancelled java.util.Timer cannot schedule again, so a new Timer is made for
				// each run. Only one refresh is ever pending.
				refreshTimer.cancel();
				refreshTimer = null;
			}
			if (refreshTask != null) {
				refreshTask.cancel();
				refreshTask = null;
			}

			if (state == ViewState.DESTROYED) {
				AdLog.debug("AdView.startTimer(), the instance is already destroyed.");
			} else {
				if (null == refreshTimer) {
					refreshTimer = new Timer();
				}

				if (null == refreshTask) {
					refreshTask = new TimerTask() {
						@Override
						public void run() {
							AdLog.info("refresh timer is timeout. so new ad will be downloaded.");
							if (handler != null) {
								// TimerTask runs on the Timer's own thread. Message 1 moves the
								// refresh onto the handler's thread, the one that constructed this
								// view.
								handler.sendEmptyMessage(1);
							}
						}
					};
				}

				if (refreshTimer != null && refreshTask != null) {
					AdLog.info("refresh timer is started.");
					refreshTimer.schedule(refreshTask, millis);
					// pauseTimer uses the start time and interval to compute what is left.
					timerStartTime = System.currentTimeMillis();
					timerInterval = millis;
					remainingTime = millis;
				}
			}
		}
	}

	/**
	 * Handle msg.
	 *
	 * @param msg the msg
	 */
	private void dispatchMessage(Message msg) {
		AdLog.debug("AdView.handleMessage(), msg : " + msg.what);
		switch (msg.what) {
			case 1:
				// Downloads the next ad.
				if (state == ViewState.DESTROYED || state == ViewState.STOPED) {
					AdLog.debug("AdView.mhandler, adview is destroyed or stoped.");
				} else {
					stopTimer();
					cancelDownload();
					AdListenerNotifier.notifyWillReceiveAd(listener);
					// Checked again because the listener's callback may have called stopAd or
					// destroyAd.
					if (state == ViewState.DESTROYED || state == ViewState.STOPED) {
						AdLog.debug("AdView.mHandler, adview is destroyed or stoped.");
					} else {
						try {
							downloader = new DisplayAdDownloader(getContext(), downloaderListener, clientId, slotNo, adRequest, testMode);
							downloader.execute();
						} catch (Throwable t) {
							AdLog.error("AdDownloader.handleMessage()", t);
							AdListenerNotifier.notifyFailedToReceiveAd(listener, AdRequest.ErrorCode.INTERNAL_ERROR);
						}
					}
				}
				break;

			default:
				AdLog.debug("AdView.handleMessage(), there is no msg.what.");
		}
	}

	/**
	 * Reads attribute from xml.
	 *
	 * @param attrs the attrs
	 */
	private void readAttributes(final AttributeSet attrs) {
		setClientId(attrs.getAttributeValue(null, "clientId"));
		setSlotNo(attrs.getAttributeIntValue(null, "slotNo", AdSlot.BANNER));
		AnimationType animationType = AnimationType.NONE;
		String animationTypeStr = attrs.getAttributeValue(null, "animationType");
		if (animationTypeStr != null) {
			// An unknown name makes valueOf throw IllegalArgumentException. This is outside the
			// constructor's try, so inflation fails.
			animationType = AnimationType.valueOf(animationTypeStr.toUpperCase(Locale.US));
		}
		setAnimationType(animationType);
		// Defaults to 20. A value of 0 disables refresh; other values are clamped to 15..60.
		setRefreshInterval(attrs.getAttributeIntValue(null, "refreshInterval", 20));
		setTestMode(attrs.getAttributeBooleanValue(null, "testMode", false));
		setUseBackFill(attrs.getAttributeBooleanValue(null, "useBackFill", false));
	}

	/**
	 * Sets view current state.
	 *
	 * @param toState the new state
	 */
	private void setState(final ViewState toState) {
		AdLog.debug("AdView.setState(), from : " + state + " to : " + toState);
		state = toState;
	}

	/**
	 * Decides visibile state according to current activity state.
	 *
	 * @param show true if AdView is shown
	 */
	private void updateVisibility(final boolean show) {
		// Only NORMAL and PAUSED switch on visibility. WAITFORCLOSE and STOPED are left as they
		// are.
		AdLog.debug("AdView.doDecisionWhenVisibleChanged(" + show + ") state : " + state + ", mRemainingTime : " + remainingTime);
		

		if (state == ViewState.DESTROYED) {
			AdLog.debug("AdView.doDecisionWhenVisibleChanged(), the instance is already destroyed.");
		} else {
			if (show) {
				if (state == ViewState.PAUSED) {
					setState(ViewState.NORMAL);
					// If ad creative is loaded and ready completely, displays it immediately.

					if (contentLoaded) {
						// A creative that finished loading while hidden is shown now, and showing
						// it restarts the full refresh interval.
						swapContent();
					} else {
						// Continues to refresh ad.
						if (remainingTime > 0) {
							resumeTimer();
						}
					}
				}
			} else {
				if (state == ViewState.NORMAL) {
					setState(ViewState.PAUSED);
					pauseTimer();
				} else {
					AdLog.debug("AdView.doDecisionWhenVisibleChanged, Nothing to do..");
				}
			}
		}		
	}

	/**
	 * Stop timer.
	 */
	private void stopTimer() {
		AdLog.debug("in AdView.stopTimer()");
		if (refreshTimer != null) {
			AdLog.info("refresh timer is stopped.");
			refreshTimer.cancel();
			refreshTimer = null;
		}
		if (refreshTask != null) {
			refreshTask.cancel();
			refreshTask = null;
		}
	}

	/**
	 * Pause timer, keeping the remaining time until the next refresh.
	 */
	private void pauseTimer() {
		if (refreshTimer != null) {
			// Elapsed milliseconds. Example: interval 20000, paused after 8000, remainingTime
			// 12000, and resumeTimer later schedules 12000.
			long elapsedMillis = System.currentTimeMillis() - timerStartTime;
			remainingTime = timerInterval - elapsedMillis;
			// If the interval has already run out, the timer is left alone so the due refresh
			// still fires.
			if (elapsedMillis < timerInterval) {
				AdLog.debug("in AdView.pauseTimer() viewState : " + state + ", elapsedTime : " + elapsedMillis);
				stopTimer();
			}
		}
	}

	/**
	 * Resume timer.
	 */
	private void resumeTimer() {
		// Does nothing while a timer exists, or after loadAd has zeroed remainingTime.
		if (refreshTimer == null && remainingTime > 0) {
			AdLog.debug("in AdView.resumeTimer() viewState : " + state + ", remainingTime : " + remainingTime);
			startTimer(remainingTime);
		}
	}

	/**
	 * Decides display the loaded ad creative according to current activity state.
	 */
	private void decideOnLoaded() {
		AdLog.debug("AdView.doDecisionWhenLoaded() state : " + state + ", mRemainingTime : " + remainingTime);
		if (state == ViewState.DESTROYED || state == ViewState.STOPED) {
			AdLog.debug("AdView.doDecisionWhenLoaded(), adview is destroyed or stoped.");
		} else {
			if (state == ViewState.NORMAL) {
				// Off screen, the loaded view waits in nextView with contentLoaded set until
				// updateVisibility shows it. While WAITFORCLOSE, decideOnClosed shows it instead.
				if (isShown()) {
					swapContent();
				} else {
					setState(ViewState.PAUSED);
				}
			}
		}
	}

	/**
	 * Decide on close.
	 */
	private void decideOnClosed() {
		if (state == ViewState.DESTROYED) {
			AdLog.debug("AdView.doDecisionWhenClosed(), the instance is already destroyed.");
		} else {
			AdLog.debug("AdViewdoDecisionWhenClosed : " + state + " ,  mRemainingTime : " + remainingTime);

			// This is the case which a new ad is gotten while the ad was
			// expanded or resized.
			if (state == ViewState.WAITFORCLOSE) {
				// Leaving the expanded or resized state shows a creative that loaded meanwhile.
				// Otherwise the paused countdown continues.
				setState(ViewState.NORMAL);
				if (contentLoaded) {
					swapContent();
				} else {
					// Continues to refresh ad.
					if (remainingTime > 0) {
						resumeTimer();
					}
				}
			}
		}
	}

	/**
	 * Creates MraidView with adContent.
	 */
	private void createMraidView() {
		// Prepares MRAID banner.
		AdInfo adInfo = AdInfo.create(clientId, slotNo, adContent.products, adContent.preferredBrowsers, adContent.adId, testMode);
		// Needs adContent, which onAdLoaded sets before calling onCreativeReady. The new view
		// stays off-screen as nextView until it is loaded and swapped in.
		nextView = new MraidView(this.getContext(), MraidView.MraidViewType.INLINE, adInfo, this, this);
		nextView.setCreativeSize(adContent.width, adContent.height);
		nextView.loadUrl(adContent.url);
	}

	/**
	 * Called when the ad creative is ready. Creates the MRAID view.
	 */
	private void onCreativeReady() {
		AdLog.info("ad creative will be run.");

		if (state == ViewState.DESTROYED || state == ViewState.STOPED) {
			AdLog.debug("AdView.mAdDownloaderListener, adview is destroyed or stoped.");
		} else {
			// The old info view is dropped here. finishSwap adds a new one over the incoming
			// banner.
			removeInfoView();
			// A creative still waiting in nextView is released before the new one takes its place.
			releaseNextView();
			createMraidView();
		}
	}

	/**
	 * Swaps the content.
	 */
	private void swapContent() {
		AdLog.debug("AdView. swapContent()");

		// Order matters. After the swap, currentView is the loaded banner and nextView is the
		// outgoing one, which gets the out-animation and is released in finishSwap.
		swapViews();
		addCurrentView();
		startViewAnimations();
		setState(ViewState.NORMAL);
		// Cleared so later visibility or close events do not swap again.
		contentLoaded = false;
		// The refresh interval is counted from display, not from download.
		startRefresh();
	}

	/**
	 * Start refresh.
	 */
	private void startRefresh() {
		if (refreshEnabled) {
			// Seconds to milliseconds, e.g. 20 gives 20000.
			startTimer(refreshIntervalSeconds * 1000);
		}
	}

	/**
	 * Reset timer.
	 */
	private void resetTimer() {
		AdLog.debug("AdView.resetTimer()");
		if (refreshEnabled) {
			startTimer(refreshIntervalSeconds * 1000);
		}
	}

	/**
	 * Swaps views. currentView = nextView nextView = currentView
	 */
	private void swapViews() {
		MraidView tmp = nextView;
		nextView = currentView;
		currentView = tmp;
	}

	/**
	 * Adds the current view.
	 */
	private void addCurrentView() {
		if (currentView != null) {
			addView(currentView);
			// Called after the view is attached to this layout.
			currentView.onDisplayed();
		}
	}

	/**
	 * Only called when MRAID banners are loaded.
	 */
	private void startViewAnimations() {
		// Start in animations.
		if (currentView != null) {
			currentView.startAnimation(inAnimation);
			if (useBackFill) {
				try {
					this.setBackgroundColor(Color.parseColor(adContent.backfillColor));
				} catch (Exception e) {
					AdLog.error("AdView._startAnimation()", e);
					this.setBackgroundColor(Color.TRANSPARENT);
				}
			} else {
				this.setBackgroundColor(Color.TRANSPARENT);
			}
		}

		// Starts out animations.
		if (nextView != null) {
			nextView.startAnimation(outAnimation);
		}
	}

	/**
	 * Finalize swapping the views, to be called when animation completes.
	 */
	private void finishSwap() {
		// Adds the info view over the current banner.
		if (currentView != null) {
			// Gives the banner an id so the RelativeLayout rules below can anchor the info view to
			// its bottom-right corner.
			currentView.setId(currentView.hashCode());
			infoView = new LogoView(this.getContext());
			infoView.setTestMode(testMode);
			infoView.setClientId(clientId);
			infoView.setSlotNo(slotNo + "");
			// 15dp padding left and top, 5dp right and bottom.
			infoView.setPadding(infoView.dpToPx(15), infoView.dpToPx(15), infoView.dpToPx(5), infoView.dpToPx(5));
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_BOTTOM, currentView.hashCode());
			params.addRule(RelativeLayout.ALIGN_RIGHT, currentView.hashCode());
			addView(infoView, params);
		}

		// Removes the previous banner from the view hierarchy and releases it.
		if (nextView != null) {
			// Failures while releasing the outgoing banner are logged so they do not abort the
			// swap.
			try {
				nextView.clearAnimation();
				removeView(nextView);

				nextView.releaseContent();
				nextView.destroyView();
				nextView = null;
			} catch (Throwable t) {
				AdLog.error("AdView.onSwapContent()", t);
			}
		}
	}

	/**
	 * Stop all tasks.
	 */
	private void stopAllTasks() {
		// Also releases the displayed banner and the pending one, leaving the view empty.
		stopTimer();
		cancelDownload();
		releaseCurrentView();
		releaseNextView();
		removeInfoView();
	}

	/**
	 * Cancel download.
	 */
	private void cancelDownload() {
		if (downloader != null) {
			downloader.cancel(true);
			downloader = null;
		}
	}

	/**
	 * Release current view.
	 */
	private void releaseCurrentView() {
		if (currentView != null) {
			currentView.releaseContent();
			currentView.destroyView();
			currentView = null;
		}
	}

	/**
	 * Release next view.
	 */
	private void releaseNextView() {
		if (nextView != null) {
			nextView.releaseContent();
			nextView.destroyView();
			nextView = null;
		}
		// Nothing is left to show once the pending view is gone.
		contentLoaded = false;
	}

	/**
	 * Destroys ad view.
	 */
	public final void destroyAd() {
		AdLog.info("AdView.destroyAd() is called.");
		// State is set first so callbacks arriving during teardown see DESTROYED and do nothing.
		setState(ViewState.DESTROYED);
		stopAllTasks();
		listener = null;
		removeAllViews();
	}

	/**
	 * Loads ad using no saved parameters.
	 *
	 * @throws Exception the exception
	 */
	public final void loadAd() throws Exception {
		AdLog.info("AdView.loadAd() is called.");
		loadAd(null);
	}

	/**
	 * Loads ad using saved parameters.
	 *
	 * @param adRequest the ad request
	 * @throws Exception the exception
	 */
	public final void loadAd(final AdRequest adRequest) throws Exception {
		AdLog.info("AdView.loadAd(adRequest) is called.");
		this.adRequest = adRequest;
		// Zeroed so a countdown paused before this call is not resumed over the new request.
		remainingTime = 0L;

		// Runs while state is still the old value, so a destroyed view is reported as destroyed.
		// If this throws, adRequest and remainingTime are already updated but no request is sent.
		SdkContext.getInstance(getContext()).verifyLoadAd(AdView.class.getCanonicalName(), 
				state == ViewState.DESTROYED, 
				slotNo!= AdSlot.BANNER && slotNo!= AdSlot.LARGE_BANNER && slotNo!= AdSlot.MEDIUM_RECTANGLE,
				clientId);
		
		setState(ViewState.NORMAL);
		// The first request takes the same handler path as a timed refresh, so it gets the same
		// state checks.
		handler.sendEmptyMessage(1);
	}

	/* (non-Javadoc)
	 * @see android.view.View#onAttachedToWindow()
	 */
	@Override
	protected void onAttachedToWindow() {
		AdLog.debug("AdView.onAttachedToWindow() is called");
		super.onAttachedToWindow();
	}

	public void onClicked(MraidView mraidView) {
	}

	/* (non-Javadoc)
	 * @see com.skplanet.tad.mraid.view.MraidViewListener#onClosed(com.skplanet.tad.mraid.view.MraidView)
	 */
	@Override
	public void onClosed(MraidView mraidView) {
	}

	/* (non-Javadoc)
	 * @see android.view.View#onDetachedFromWindow()
	 */
	@Override
	protected void onDetachedFromWindow() {
		AdLog.debug("AdView.onDetachedFromWindow() is called");
		super.onDetachedFromWindow();
	}

	/* (non-Javadoc)
	 * @see com.skplanet.tad.controller.AdScreenListener#onDismissScreen()
	 */
	@Override
	public void onDismissScreen() {
		AdListenerNotifier.notifyDismissScreen(listener);
	}

	/* (non-Javadoc)
	 * @see com.skplanet.tad.mraid.view.MraidViewListener#onExpandClosed(com.skplanet.tad.mraid.view.MraidView)
	 */
	@Override
	public void onExpandClosed(MraidView mraidView) {
		if (infoView != null) {
			// The info view hidden during the expansion comes back with the banner.
			infoView.setVisibility(VISIBLE);
		}
		decideOnClosed();
		AdListenerNotifier.notifyAdExpandClosed(listener);
	}

	/* (non-Javadoc)
	 * @see com.skplanet.tad.mraid.view.MraidViewListener#onExpanded(com.skplanet.tad.mraid.view.MraidView)
	 */
	@Override
	public void onExpanded(MraidView mraidView) {
		if (infoView != null) {
			// The info view is hidden while the banner is expanded.
			infoView.setVisibility(GONE);
		}
		AdLog.debug("AdView.onExpanded() : " + state);
		// The countdown pauses while expanded. WAITFORCLOSE makes visibility changes and newly
		// loaded creatives wait for onExpandClosed.
		pauseTimer();
		setState(ViewState.WAITFORCLOSE);
		AdListenerNotifier.notifyAdExpanded(listener);
	}

	/* (non-Javadoc)
	 * @see com.skplanet.tad.controller.AdScreenListener#onLeaveApplication()
	 */
	@Override
	public void onLeaveApplication() {
		AdListenerNotifier.notifyLeaveApplication(listener);
	}

	/* (non-Javadoc)
	 * @see com.skplanet.tad.mraid.view.MraidViewListener#onLoaded(com.skplanet.tad.mraid.view.MraidView)
	 */
	@Override
	public void onLoaded(MraidView mraidView) {
		if (state == ViewState.DESTROYED || state == ViewState.STOPED) {
			AdLog.debug("AdView.mMraidViewListener, the instance is destroyed or stoped.");
		} else {
			// Only the pending nextView counts. Loads reported by any other view are ignored.
			if (nextView != null && nextView == mraidView) {
				contentLoaded = true;
				decideOnLoaded();
			} else {
				AdLog.debug("current mraid banner is not proper.");
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.skplanet.tad.controller.AdScreenListener#onPresentScreen()
	 */
	@Override
	public void onPresentScreen() {
		// Opening a screen is reported to the listener both as a click and as a presented screen.
		AdListenerNotifier.notifyAdClicked(listener);
		AdListenerNotifier.notifyPresentScreen(listener);
	}

	/* (non-Javadoc)
	 * @see com.skplanet.tad.mraid.view.MraidViewListener#onResizeClosed(com.skplanet.tad.mraid.view.MraidView)
	 */
	@Override
	public void onResizeClosed(MraidView mraidView) {
		if (infoView != null) {
			infoView.setVisibility(VISIBLE);
		}
		decideOnClosed();
		AdListenerNotifier.notifyAdResizeClosed(listener);
	}

	/* (non-Javadoc)
	 * @see com.skplanet.tad.mraid.view.MraidViewListener#onResized(com.skplanet.tad.mraid.view.MraidView)
	 */
	@Override
	public void onResized(MraidView mraidView) {
		if (infoView != null) {
			infoView.setVisibility(GONE);
		}
		AdLog.debug("AdView.onResized() : " + state);
		pauseTimer();
		setState(ViewState.WAITFORCLOSE);
		AdListenerNotifier.notifyAdResized(listener);
	}

	/* (non-Javadoc)
	 * @see com.skplanet.tad.mraid.view.MraidViewListener#onTouched(com.skplanet.tad.mraid.view.MraidView)
	 */
	@Override
	public void onTouched(MraidView mraidView) {
		// Touching the inline banner in its default state restarts the full interval, so no
		// refresh replaces it mid-interaction.
		if (mraidView != null && mraidView.getState() == MraidView.MraidState.DEFAULT && mraidView.getMraidViewType() == MraidView.MraidViewType.INLINE) {
			resetTimer();
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View#onVisibilityChanged(android.view.View, int)
	 */
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		AdLog.debug("AdView.onVisibilityChanged(" + visibility + ") is called.");
		super.onVisibilityChanged(changedView, visibility);
		// isShown also requires every ancestor to be visible and the view to be attached to a
		// window.
		updateVisibility(visibility == VISIBLE && isShown());
	}

	/* (non-Javadoc)
	 * @see android.view.View#onWindowFocusChanged(boolean)
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		AdLog.debug("AdView.onWindowFocusChanged(" + hasWindowFocus + ") is called.");
		super.onWindowFocusChanged(hasWindowFocus);
		updateVisibility(hasWindowFocus && isShown());
	}

	/* (non-Javadoc)
	 * @see android.view.View#onWindowVisibilityChanged(int)
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		AdLog.debug("AdView.onWindowVisibilityChanged(" + visibility + ") is called.");
		super.onWindowVisibilityChanged(visibility);
		updateVisibility(visibility == VISIBLE && isShown());
	}

	/**
	 * Sets the animation type.
	 *
	 * @param animationType the animation type
	 * @return the ad view
	 */
	public final AdView setAnimationType(final AnimationType animationType) {
		// Only the in-animation carries the listener that drives finishSwap.
		inAnimation = AnimationFactory.createInAnimation(animationType, animationListener);
		outAnimation = AnimationFactory.createOutAnimation(animationType, null);
		return this;
	}

	/**
	 * Sets the client ID.
	 *
	 * @param clientId the client id
	 * @return the ad view
	 */
	public final AdView setClientId(final String clientId) {
		AdLog.info("AdView.setClientId() is called.");
		this.clientId = clientId;
		return this;
	}

	/**
	 * Sets the listener.
	 *
	 * @param listener the listener
	 * @return the ad view
	 */
	public AdView setListener(final AdListener listener) {
		AdLog.info("AdView.setListener() is called.");
		this.listener = listener;
		return this;
	}

	/**
	 * Sets the log level.
	 *
	 * @param logLevel the log level
	 * @return the ad view
	 */
	public final AdView setLogLevel(final int logLevel) {
		AdLog.info("AdView.setLogLevel() is called.");
		AdLog.setLevel(logLevel);
		return this;
	}
	
	/**
	 * Sets the refresh interval.
	 *
	 * @param seconds 15~60 seconds(0 - not refresh)
	 * @return the ad view
	 */
	public final AdView setRefreshInterval(final long seconds) {
		AdLog.info("AdView.setRefreshInterval() is called.");
		// This does not stop or reschedule a running timer. The new value applies at the next
		// startTimer.
		if (seconds == 0) {
			refreshEnabled = false;
		} else {
			// Negative values land here too and become 15.
			if (seconds < 15) {
				refreshEnabled = true;
				AdLog.info("AdView.setRefreshInterval() is called. The minimum value is 15 seconds.");
				refreshIntervalSeconds = 15;

			} else if (seconds > 60) {
				refreshEnabled = true;
				AdLog.info("AdView.setRefreshInterval() is called. The maximum value is 60 seconds");
				refreshIntervalSeconds = 60;
			} else {
				refreshEnabled = true;
				refreshIntervalSeconds = seconds;
			}
		}
		return this;
	}
	
	/**
	 * Sets the slot no.
	 *
	 * @param slotNo the slot no which is assigned by the ad server 
	 * @return the ad view
	 */
	public final AdView setSlotNo(final int slotNo) {
		AdLog.info("AdView.setSlotNo() is called.");
		this.slotNo = slotNo;
		return this;
	}

	/**
	 * Sets the test mode.
	 *
	 * @param testMode true or false
	 * @return the ad view
	 */
	public final AdView setTestMode(final boolean testMode) {
		AdLog.info("AdView.setTestMode() is called.");
		this.testMode = testMode;
		return this;
	}
	
	/**
	 * Sets the use back fill.
	 *
	 * @param use whether to use the backfill background color
	 * @return the ad view
	 */
	public final AdView setUseBackFill(final boolean use) {
		AdLog.info("AdView.setUseBackFill() is called.");
		useBackFill = use;
		return this;
	}

	/* (non-Javadoc)
	 * @see android.view.View#setVisibility(int)
	 */
	@Override
	public void setVisibility(int visibility) {
		AdLog.info("AdView.setVisibility(" + visibility + ") is called.");
		super.setVisibility(visibility);
	}

	/**
	 * Stops ad view.
	 */
	public void stopAd() {
		AdLog.info("AdView.stopAd() is called.");
		if (state == ViewState.DESTROYED) {
			AdLog.debug("AdView.stopAd, adview is destroyed or stoped.");
		} else {
			// A stopped view starts again only through loadAd, which sets NORMAL.
			setState(ViewState.STOPED);
			stopAllTasks();
		}
	}

	/**
	 * XML animationType values are upper-cased and must match one of these names exactly.
	 */
	public enum AnimationType {
		NONE,
		FADE,
		ZOOM,
		ROTATE,
		SLIDE_FROM_RIGHT_TO_LEFT,
		SLIDE_FROM_LEFT_TO_RIGHT,
		SLIDE_FROM_BOTTOM_TO_TOP,
		SLIDE_FROM_TOP_TO_BOTTOM,
		FLIP_HORIZONTAL,
		FLIP_VERTICAL,
		ROTATE3D_180_HORIZONTAL,
		ROTATE3D_180_VERTICAL
	}
}
