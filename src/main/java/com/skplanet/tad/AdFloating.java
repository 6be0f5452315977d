package com.skplanet.tad;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.skplanet.tad.common.AdLog;
import com.skplanet.tad.common.SdkContext;
import com.skplanet.tad.controller.AdInfo;
import com.skplanet.tad.controller.AdListener;
import com.skplanet.tad.controller.AdListenerNotifier;
import com.skplanet.tad.controller.AdScreenListener;
import com.skplanet.tad.controller.DisplayAdDownloader;
import com.skplanet.tad.content.AdContent;
import com.skplanet.tad.content.MraidContent;
import com.skplanet.tad.mraid.view.MraidView;
import com.skplanet.tad.mraid.view.MraidViewListener;
import com.skplanet.tad.protocol.AdResponse;

import java.lang.ref.WeakReference;

/**
 * Floating ad added over a host window's content. loadAd sets ready, and showAd consumes it and
 * builds the view. The view is attached only when onLoaded posts the show. destroyAd is final.
 * Sizes and offsets are kept in dp and converted to pixels at layout time.
 */
public class AdFloating extends FrameLayout implements AdScreenListener, MraidViewListener {
	private Context context;
	
	private int adWidth = 100; // dp
	private int adHeight = 100; // dp

	private AdFloatingListener listener = null;

	/**
	 * Must be set before showAd. Vertical limits are measured against this window's content area.
	 */
	private Window parentWindow = null; // required
	private DisplayAdDownloader loadTask;

	private int slotNo = AdSlot.FLOATING; // default value
	private int offsetX;
	private String clientId = null;

	private AdContent downloadedAd;
	private int offsetY = 0;

	private MraidView mraidView;
	private boolean testMode = false;
	private boolean destroyed = false;
	private boolean ready = false;
	private boolean showing = false;
	private int autoCloseSeconds = 0;
	private float density = 1.0f;

	private FloatingHandler handler = new FloatingHandler(this);

	private final static int INTERNAL_SHOW_AD = 1000;
	private final static int INTERNAL_CLOSE_AD = 1001;

	/**
	 * Holds the ad weakly, so pending show or auto-close messages don't keep a dropped instance
	 * alive. Messages for a collected instance are discarded.
	 */
	private static class FloatingHandler extends Handler {
		private final WeakReference<AdFloating> floatingRef;

		public FloatingHandler(AdFloating instance) {
			floatingRef = new WeakReference<AdFloating>(instance);
		}

		@Override
		public void handleMessage(Message msg) {
			AdFloating instance = floatingRef.get();
			if (instance != null)
				instance.dispatchMessage(msg);
		}
	}

	/**
	 * Callbacks arriving after destroyAd are logged and dropped.
	 */
	private final AdListener downloaderListener = new AdListener() {
		@Override
		public void onNoAd() {
			if (destroyed) {
				AdLog.warn("AdFloating.DownloaderListener.onNoFill(), the instance is already destroyed.");
			} else {
				AdListenerNotifier.notifyFailed(listener, AdRequest.ErrorCode.NO_FILL);
			}
		}

		@Override
		public void onAdLoaded(int adType, AdResponse info) {
			if (destroyed) {
				AdLog.warn("AdFloating.DownloaderListener.onFinished(), the instance is already destroyed.");
			} else {
				// The content takes adWidth and adHeight as they are when the response arrives.
				downloadedAd = new MraidContent(info.x_rid, info.x_bypass, info.x_products, adWidth, adHeight, info.c_url);
				// An empty or missing browser list leaves preferredBrowsers untouched.
				if (info.k_preferred_browsers != null && info.k_preferred_browsers.length > 0) {
					downloadedAd.preferredBrowsers = info.k_preferred_browsers;
				}
				ready = true;
				AdListenerNotifier.notifyLoaded(listener, null);
			}
		}

		@Override
		public void onError(AdRequest.ErrorCode errorCode) {
			if (destroyed) {
				AdLog.warn("AdFloating.DownloaderListener.onFailed(), the instance is already destroyed.");
			} else {
				AdListenerNotifier.notifyFailed(listener, errorCode);
			}
		}
	};

	public AdFloating(Activity context) {
		super(context);

		AdLog.debug("AdFloating.AdFloating() is called.");
		this.context = context;
		Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		if (display != null) {
			display.getMetrics(metrics);
			density = metrics.density;
		}
	}
	
	/**
	 * Only the Activity constructor reads the screen density. Here it stays 1.0, so dp values are
	 * used as pixels.
	 */
	public AdFloating(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public AdFloating(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
	}

	/**
	 * Only the right or bottom edge is enforced; negative offsets pass through. Offset 300, size
	 * 150, edge 400 gives 250.
	 */
	private int clampOffset(int offset, int size, int edge) {
		if (offset + size > edge) {
			offset = edge - size;
		}
		return offset;
	}

	private void showView() {
		try {
			addView(mraidView, getContentsLayoutParams());
			mraidView.onShown();

			// top is the content area's offset in the decor, so the vertical limit is the screen
			// height minus the space above the content.
			int top = ((FrameLayout) parentWindow.getDecorView().findViewById(android.R.id.content)).getTop();
			Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);

			int maxX = metrics.widthPixels;
			int maxY = metrics.heightPixels;

			// dp to px with rounding: 100 dp at density 1.5 gives 150, and 33 dp gives 49.5 + 0.5
			// = 50.
			int w = (int) (adWidth * density + .5f);
			int h = (int) (adHeight * density + .5f);
			int x = (int) (offsetX * density + .5f);
			int y = (int) (offsetY * density + .5f);

			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h, Gravity.NO_GRAVITY);
			x = clampOffset(x, w, maxX);
			// Screen height 1920, top 72, height 150 and y 1800 clamp to 1920 - 72 - 150 = 1698.
			y = clampOffset(y, h, maxY - top);
			lp.leftMargin = x;
			lp.topMargin = y;

			if (parentWindow != null) {
				parentWindow.addContentView(this, lp);
			} else {
				AdLog.warn("AdFloating.showAd(), mParentView is null");
			}

			// Auto-close is scheduled with the seconds in force at show time. A touch on the ad
			// cancels it.
			if (autoCloseSeconds > 0) {
				handler.sendEmptyMessageDelayed(INTERNAL_CLOSE_AD, autoCloseSeconds * 1000);
			}

			showing = true;
		} catch (Exception e) {
			AdLog.error("AdFloating.showView()", e);
			// Any failure leaves showing false, so closeAd and moveAd treat the ad as not shown.
			showing = false;
		}
	}

	/**
	 * Show is skipped after destroy. Close is not, and errors in destroyView are caught and
	 * logged.
	 */
	private void dispatchMessage(Message msg) {
		switch (msg.what) {
		case INTERNAL_SHOW_AD:
			if (destroyed) {
				AdLog.warn("in AdFloating.handleMessage(), AdFloating is already destroyed.");
			} else {
				showView();
			}
			break;
		case INTERNAL_CLOSE_AD:
			destroyView(false);
			break;
		default:
			break;
		}
	}

	/**
	 * notifyClosed fires only if a view existed, so repeated calls notify at most once per shown
	 * ad. sendNotify is true from onClosed and false from closeAd, auto-close and destroyAd.
	 */
	private void destroyView(boolean sendNotify) {
		showing = false;
		handler.removeMessages(INTERNAL_CLOSE_AD);
		try {
			removeAllViews();
			if (mraidView != null) {
				mraidView.clear();
				mraidView.release();
				mraidView = null;
				AdListenerNotifier.notifyClosed(listener, sendNotify);
			}
			((ViewGroup)this.getParent()).removeView(this);
		} catch (Throwable t) {
			AdLog.error("AdFloating.destroyView()", t);
		}
	}
	
	private FrameLayout.LayoutParams getContentsLayoutParams() {
		int w = (int) (adWidth * density + 0.5f);
		int h = (int) (adHeight * density + 0.5f);
		return new FrameLayout.LayoutParams(w, h);
	}

	/**
	 * <pre>
	 * 광고를 제거한다(Show 상태인 광고만 Close). 
	 * - 현재 팝업광고가 보여지고 있는 상태면 광고를 제거하고 onAdClosed() 콜백이 호출
	 * - 현재 팝업광고가 보여지고 있지 않으면 무시
	 * </pre>
	 */
	public final void closeAd() {
		AdLog.debug("AdFloating.closeAd() is called.");
		if (destroyed) {
			AdLog.warn("AdFloating.closeAd(), AdFloating is already destroyed.");
		} else if (!showing) {
			AdLog.warn("AdFloating.closeAd(), ad is not showing.");
		} else {
			destroyView(false);
		}
	}

	/**
	 * <pre>
	 * 팝업광고 객체를 소멸한다. 
	 * - 소멸된 후에는 팝업광고 기능을 다시 사용할 수 없음
	 * - 사용중인 백그라운드 쓰레드를 종료한다.
	 * - 현재 팝업광고가 보여지는 상태이면 제거한다.
	 * - destroyed = true, showing = false 상태로 전환된다. 
	 * </pre>
	 */
	public final void destroyAd() {
		AdLog.debug("AdFloating.destroyAd() is called.");
		if (destroyed) {
			AdLog.warn("AdFloating.destroyAd(), the instance is already destroyed.");
		} else {
			destroyed = true;
			ready = false;
			showing = false;

			// Cleared before destroyView, so the close notification there gets a null listener.
			listener = null;

			if (loadTask != null) {
				loadTask.cancel(true);
				loadTask = null;
			}

			destroyView(false);
		}
	}

	/**
	 * <pre>
	 * 사용할 수 있는 팝업 광고가 있는지를 반환한다. 
	 * - 현재 사용 가능한 팝업광고가 있는 경우 true 를 반환하고, 그렇지 않은 경우 false를 반환
	 * </pre>
	 * @return 보여줄 수 있는 광고가 준비된 경우 true
	 */
	public final boolean isReady() {
		AdLog.debug("AdFloating.isReady() is called.");
		return ready;
	}
	
	public final void loadAd() throws Exception {
		AdLog.debug("AdFloating.loadAd() is called.");
		loadAd(null);
	}

	public final void loadAd(AdRequest adRequest) throws Exception {
		AdLog.debug("AdFloating.loadAd(adRequest) is called.");

		adWidth = 100;
		adHeight = 100;

		// Only slot numbers 103 and 101 count as supported.
		boolean isUnsupportedSlot = slotNo != AdSlot.FLOATING && slotNo != 101;
		
		SdkContext.getInstance(getContext()).verifyLoadAd(AdView.class.getCanonicalName(), destroyed, isUnsupportedSlot, clientId);

		AdListenerNotifier.notifyWillLoad(listener);
		// A new load cancels the previous one. ready keeps its old value until the new load
		// reports.
		if (loadTask != null) {
			loadTask.cancel(true);
		}

		loadTask = new DisplayAdDownloader(context, downloaderListener, this.clientId, slotNo, adRequest, testMode);
		loadTask.execute();
	}

	/**
	 * <pre>
	 * 현재 보여지는 광고의 위치를 변경한다. 
	 * - 위치는 광고가 화면의 오른쪽과 아래쪽을 벗어나지 않도록 조정된다.
	 * </pre>
	 * @param x 화면의 왼쪽면으로부터 떨어지는 거리이다(dp 단위).
	 * @param y 콘텐츠 영역의 상단으로부터 떨어지는 거리이다(dp 단위).
	 * @throws Exception 객체가 소멸되었거나 광고가 보여지고 있지 않은 경우
	 */
	public final void moveAd(int x, int y) throws Exception {
		AdLog.debug("AdFloating.moveAd() is called.");

		if (destroyed) {
			AdLog.warn("AdFloating.moveAd(), The instance is already destroyed.");
			throw new Exception("The instance is already destroyed.");
		}

		if (!showing) {
			AdLog.warn("AdFloating.moveAd(), Ad is not showing.");
			throw new Exception("Ad is not showing.");
		}

		if (mraidView == null) {
			AdLog.warn("AdFloating.moveAd, MraidView is null");
			throw new Exception("internal error");
		}

		try {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
			int top = ((FrameLayout) parentWindow.getDecorView().findViewById(android.R.id.content)).getTop();
			Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);

			int maxX = metrics.widthPixels;
			int maxY = metrics.heightPixels;

			x = (int) (x * density + 0.5f);
			y = (int) (y * density + 0.5f);

			int w, h;
			
			w = (int) (adWidth * density + 0.5f);
			h = (int) (adHeight * density + 0.5f);
			

			x = clampOffset(x, w, maxX);
			y = clampOffset(y, h, maxY - top);

			// With no layout params yet, the move is skipped without error.
			if (lp != null) {
				lp.leftMargin = x;
				lp.topMargin = y;
				setLayoutParams(lp);
			}
		} catch (Exception e) {
			AdLog.error("AdFloating.moveAd()", e);
			throw new Exception("internal error");
		}
	}
	
	public void onClicked(MraidView view) {
	}

	@Override
	public void onClosed(MraidView view) {
		if (view != null) {
			// A close from any other view only releases it; no notification is sent.
			if (view == mraidView) {
				destroyView(true);
			} else {
				view.clear();
				view.release();
			}
		}
	}

	@Override
	public void onDismissScreen() {
		AdListenerNotifier.notifyDismissScreen(listener);
	}

	@Override
	public void onExpandClosed(MraidView view) {
		AdListenerNotifier.notifyExpandClosed(listener);
	}

	@Override
	public void onExpanded(MraidView view) {
		AdListenerNotifier.notifyExpanded(listener);
	}

	@Override
	public void onLeaveApplication() {
		AdListenerNotifier.notifyLeaveApplication(listener);
	}

	@Override
	public void onLoaded(MraidView view) {
		// Posted rather than run inline, so the show happens on the handler's thread after this
		// callback returns.
		handler.sendEmptyMessage(INTERNAL_SHOW_AD);
	}

	@Override
	public void onPresentScreen() {
		// Opening the landing screen counts as the click, so clicked is sent before present.
		AdListenerNotifier.notifyClicked(listener);
		AdListenerNotifier.notifyPresentScreen(listener);
	}

	@Override
	public void onResizeClosed(MraidView view) {
		AdListenerNotifier.notifyResizeClosed(listener);
	}

	@Override
	public void onResized(MraidView view) {
		AdListenerNotifier.notifyResized(listener);
	}

	@Override
	public void onTouched(MraidView view) {
	}

	/**
	 * <pre>
	 * 광고가 자동으로 종료되는 시간을 설정한다. 
	 * - 설정된 시간이 지나면 자동으로 광고가 사라진다. 
	 * - 0 이하가 설정되면 자동으로 제거되지 않고, 사용자가 직접 광고를 제거한다. 
	 * - 최솟값(5초)보다 작은 값은 최솟값으로 설정되고, 최대값(10초)보다 큰 값은 최대값으로 설정된다. 
	 * - 이 함수를 호출하지 않으면 자동으로 제거되지 않는다. 
	 * - 팝업광고가 보여지는 상태에서 변경된 값은 다음 showAd()를 호출할 때 적용된다.
	 * </pre>
	 * @param seconds 팝업광고가 자동으로 사라지는 시간(초단위)
	 * @return AdFloating 레퍼런스 반환
	 */
	public final AdFloating setAutoClose(int seconds) {
		AdLog.debug("AdFloating.setAutoClose() is called.");
		if(seconds <= 0) {
			seconds = 0; 
		}
		else if(seconds < 5) {
			AdLog.debug("AdFloating.setAutoClose() is called. The minimum value is 5 seconds.");
			seconds = 5; 
		}
		else if(seconds > 10) {
			AdLog.debug("AdFloating.setAutoClose() is called. The maximum value is 10 seconds");
			seconds = 10;
		}
		autoCloseSeconds = seconds;
		return this;
	}

	/**
	 * <pre>
	 * 클라이언트 아이디를 설정한다. 
	 * </pre>
	 * @param clientId 발급 받은 클라이언트 아이디
	 * @return AdFloating 레퍼런스 반환
	 */
	public final AdFloating setClientId(String clientId) {
		AdLog.debug("AdFloating.setClientId() is called.");
		this.clientId = clientId;
		return this;
	}

	/**
	 * <pre>
	 * 팝업광고와 관련된 이벤트를 받을 리스너 객체를 지정한다. 
	 * - 팝업광고와 관련하여 이벤트가 발생하는 경우 AdFloatingListener의 메소드들이 호출된다.
	 * </pre>
	 * @param listener 이벤트를 받을 리스너
	 * @return AdFloating 레퍼런스 반환
	 */
	public final AdFloating setListener(AdFloatingListener listener) {
		AdLog.debug("AdFloating.setListener() is called.");
		this.listener = listener;
		return this;
	}

	/**
	 * <pre>
	 * 로그 출력레벨을 설정한다. 
	 * </pre>
	 * @param logLevel 로그 출력 레벨
	 * @return AdFloating 레퍼런스 반환
	 */
	public final AdFloating setLogLevel(int logLevel) {
		AdLog.debug("AdFloating.setLogLevel() is called.");
		AdLog.setLogLevel(logLevel);
		return this;
	}

	/**
	 * <pre>
	 * 팝업광고가 보여질 부모 윈도우를 지정한다. 
	 * - 이 함수는 반드시 호출되어야 한다. 호출되지 않으면 showAd() 함수를 성공적으로 수행할 수 없다. 
	 * ex) activity.getWindow()
	 * </pre>
	 * @param window 부모 윈도우
	 * @return AdFloating 레퍼런스 반환
	 */
	public final AdFloating setParentWindow(Window window) {
		AdLog.debug("AdFloating.setParentWindow() is called.");
		parentWindow = window;
		return this;
	}

	/**
	 * <pre>
	 * 광고를 가져올 지면 번호를 설정한다.
	 * - 설정하지 않으면 103 이 사용된다.
	 * </pre>
	 * @param slotNo 지면 번호
	 * @return AdFloating 레퍼런스 반환
	 */
	public final AdFloating setSlotNo(int slotNo) {
		AdLog.debug("AdFloating.setSlotNo() is called.");
		this.slotNo = slotNo;
		return this;
	}

	public final AdFloating setTestMode(boolean testMode) {
		AdLog.debug("AdFloating.setTestMode() is called.");
		this.testMode = testMode;
		return this;
	}

	/**
	 * 외부에서 표시 상태를 바꾸지 못하도록 무시한다.
	 * @param visibility 무시되는 값
	 */
	@Override
	public void setVisibility(int visibility) {
	}

	/**
	 * <pre>
	 * 팝업광고를 보여준다(Show) 
	 * - loadAd() 가 성공하여 광고가 준비된 상태에서 호출되어야 한다. 
	 * - 위치는 광고가 화면의 오른쪽과 아래쪽을 벗어나지 않도록 조정된다.
	 * </pre>
	 * @param x 화면의 왼쪽면으로부터 떨어지는 거리이다(dp 단위).
	 * @param y 콘텐츠 영역의 상단으로부터 떨어지는 거리이다(dp 단위).
	 * @throws Exception 객체가 소멸되었거나, 부모 윈도우가 없거나, 이미 보여지고 있거나, 준비된 광고가 없는 경우
	 */
	public final void showAd(int x, int y) throws Exception {
		AdLog.debug("AdFloating.showAd() is called.");

		if (destroyed) {
			AdLog.warn("AdFloating.showAd(), The instance is already destroyed.");
			throw new Exception("The instance is already destroyed.");
		}

		if (parentWindow == null) {
			AdLog.warn("AdFloating.showAd(), The parent window is not found. You should set the parent window using setParentWindow() function.");
			throw new Exception("The parent window is not found. You should set the parent window using setParentWindow() function.");
		}

		if (showing) {
			AdLog.warn("AdFloating.showAd(), Ad is already shown.");
			throw new Exception("Ad is already shown.");
		}

		if (!ready) {
			AdLog.warn("AdFloating.showAd(), Nothing is ready to show.");
			throw new Exception("Nothing is ready to show.");
		}

		// ready is consumed before the checks below, so a failed show needs a new loadAd.
		ready = false;

		if (downloadedAd == null || downloadedAd.getType() == null) {
			AdLog.warn("AdFloating.showAd(), mDownloadedAd is null, mDownloadedAd.getAdType() is null");
			throw new Exception("Nothing is ready to show.");
		} else if (downloadedAd.getType() == AdContent.AdFormat.MRAID) {
			AdInfo info = AdInfo.create(clientId, slotNo,  downloadedAd.products, downloadedAd.preferredBrowsers, downloadedAd.adId, testMode);
			offsetX = x;
			offsetY = y;
			// A view left by a failed or unfinished show is released before it is replaced.
			if (mraidView != null) {
				mraidView.clear();
				mraidView.release();
			}
			// showing stays false until onLoaded attaches the view. A second showAd before then
			// throws because ready is already false.
			mraidView = new MraidView(getContext(), MraidView.MraidViewType.FLOATING, info, this, this);
			mraidView.setAdSize(adWidth, adHeight);
			mraidView.loadUrl(((MraidContent) downloadedAd).url);
			mraidView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					handler.removeMessages(INTERNAL_CLOSE_AD); // 광고를 터치하면 자동으로 창이 닫히는 것을 방지..
					return false;
				}
			});
		}
	}
}
