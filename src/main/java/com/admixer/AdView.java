/*
 * Banner ad view that shows a downloaded default image until the first real ad arrives, then swaps
 * ads in turn from the adapters the base class picks. When the server config is ready,
 * onServerConfigReady fetches the default image and onCommandCompleted shows it;
 * delayedOnServerConfigReady then holds it for the configured default time before the base load
 * starts. startLoad defers itself through 50 ms handler messages until it runs on the main thread
 * and the view has width, and it does nothing while the window is hidden; stopLoad cancels pending
 * loads and downloads. A new ad comes in by snapshotting the outgoing one into an overlay,
 * animating both, and restarting the reload timer.
 */
package com.admixer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdView extends BaseAdView implements Animation.AnimationListener, Command.OnCommandCompletedListener {
	
	public enum AdAnimation {
	    None,
	    LeftSlide,
	    RightSlide,
	    TopSlide,
	    BottomSlide,
	    FadeIn,
	    Circle
	}
	
	/**
	 * None turns off both the outgoing snapshot and the incoming animation.
	 */
	AdAnimation adAnimation = AdAnimation.None;
	/**
	 * Counted in seconds; zero or less falls back to the manager's reload interval.
	 */
	long testReloadAdInterval = 0;
	
	/**
	 * Starts true, so the first startLoad always defers once by 50 ms; stopLoad sets it to its own
	 * argument.
	 */
	boolean isDelayedLoad = true;
	
	/**
	 * Set only by onWindowVisibilityChanged; startLoad returns early while it is false, so nothing
	 * loads before the window is first shown.
	 */
	boolean isVisible;
	
	/**
	 * True only when the press began inside the ad view; every ACTION_UP clears it.
	 */
	boolean isTouchDown;
	
	AdViewListener listener;
	
	RelativeLayout contentView;
	
	/**
	 * Overlay inside contentView, created on first use, that holds a bitmap of the outgoing ad
	 * while its out-animation runs.
	 */
	ImageView adImageCacheView;
	
	boolean isAlwaysShow = false;
	/**
	 * Invisible 1 px by 50 dp placeholder that keeps the view's height when no ad is showing.
	 */
	View hiddenView = null;
	
	/**
	 * Non-null only while the default image is on screen; onAdReceived removes it, and while it
	 * exists clicks open the default landing URL.
	 */
	ImageView defaultAdView = null;
	
	/**
	 * The default image download in flight; while it is non-null, onServerConfigReady starts no
	 * second download.
	 */
	HttpCommand defImageCommand = null;
	Bitmap defImageBitmap = null;
	
	/**
	 * Timer that holds the default image before the base load; stopLoad cancels it.
	 */
	DelayedCommand defaultAdTimeCommand = null;
	
	public AdView(Context context) {
		this(context, null);
		isBanner = true;
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		isBanner = true;
		
		Logger.writeLog(Logger.LogLevel.Debug, "AdView created : " + toString());
	}
	
	/**
	 * Does nothing once a real adapter is showing, or when the bitmap is null or has zero width;
	 * otherwise creates the full-width 50 dp image view or reuses it.
	 */
	void applyDefaultAdImage(Bitmap bitmap) {
		if (currentAdapter != null) return;
		
		if (bitmap == null || bitmap.getWidth() <= 0) return;
		
		// The top-left pixel colour fills the background, so the bands FIT_CENTER leaves around
		// the image match its edge.
		int defaultColor = bitmap.getPixel(0, 0);
		if (defaultAdView == null) {
			defaultAdView = new ImageView(getContext());
			int height = DisplayUtil.PixelFromDP(getContext(), 50);
			RelativeLayout.LayoutParams layoutParams 
				= new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, height);
			
			defaultAdView.setImageBitmap(bitmap);
			defaultAdView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			defaultAdView.setBackgroundColor(defaultColor);
			addView(defaultAdView, layoutParams);
		} else {
			defaultAdView.setImageBitmap(bitmap);
			defaultAdView.setBackgroundColor(defaultColor);
		}
	}
	
	/**
	 * Only plain files are deleted and subfolders are left alone; a null name deletes every file.
	 * The name is compared with each file's absolute path, so it must be given in that form to be
	 * kept.
	 */
	void clearDefaultAdCache(String filename) {
		// remove all cached files except the given one
		String fullPath = Common.getDefAdBasePath(getContext());
		
		File folder = new File(fullPath);
		
		File[] files = folder.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				
				if (filename != null && file.getAbsolutePath().equals(filename)) continue;
				
				if (file.isFile()) file.delete();
			}
		}
	}
	
	protected void closeLastAdapter() {
		// The loading adapter is closed only if it has not already become the shown one; the field
		// is cleared in both cases.
		if (loadingAdapter != currentAdapter) {
			closeAdapter(loadingAdapter, contentView);
		}
		
		loadingAdapter = null;
	}
	
	void delayedOnServerConfigReady() {
		int defaultAdTime = adInfo.getDefaultAdTime();
		
		// With no default image on screen there is nothing to hold, so the base load starts at
		// once.
		if (defaultAdView == null) defaultAdTime = 0;
		
		if (defaultAdTime <= 0) {
			super.onServerConfigReady();
		} else {
			// The base onServerConfigReady runs only when this timer completes, so the default
			// image stays up for at least defaultAdTime.
			defaultAdTimeCommand = new DelayedCommand(defaultAdTime);
			defaultAdTimeCommand.setOnCommandResult(new Command.OnCommandCompletedListener() {
				
				@Override
				public void onCommandCompleted(Command command) {
					AdView.super.onServerConfigReady();
				}
			});
			
			defaultAdTimeCommand.execute();
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Presses outside the ad view are ignored, so a later release inside it does not count
			// as a click.
			if (isValidTouch(ev)) isTouchDown = true;
			break;
			
		case MotionEvent.ACTION_UP:
			// A click needs both the press and the release inside the ad view; only real adapters
			// get a click log, and the default image reports the name ax_default.
			if (isTouchDown && isValidTouch(ev)) {
				if (currentAdapter != null) {
					sendClickLog();
					fireOnAdClicked(currentAdapter.getAdapterName());
				} else {
					fireOnAdClicked("ax_default");
				}
			}
			
			isTouchDown = false;
			break;
		}
		
		// The event is always passed on, so the adapter's own views still receive it.
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	protected void fireOnAdClicked(String adapterName) {
		// While the default image is showing, the landing URL from the server config is opened
		// before the listener is told.
		if (defaultAdView != null) {
			try {
				ServerConfigLoader loader = ServerConfigLoader.getInstance();
				JSONObject config = loader.getConfigData();
				
				String landingUrl = config.getString("default_ad_landing_url");
				
				if (landingUrl.contains(":") == false) landingUrl = "http://" + landingUrl;
				
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(landingUrl));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
					PackageManager pm = getContext().getPackageManager();
					final List<ResolveInfo> browserInfolist = pm.queryIntentActivities(intent, 0);
					
					String packageName = "";
					int numberOfBrowsers = browserInfolist.size();
					
					// Takes the first matching activity whose package the package manager can look
					// up; if none can be, packageName stays empty and the intent is left open to
					// any handler.
					for (int i = 0; i < numberOfBrowsers; i++) {
						ActivityInfo browserInfo = browserInfolist.get(i).activityInfo;
						packageName = browserInfo.applicationInfo.packageName;
						
						try {
							pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
						} catch (PackageManager.NameNotFoundException e) {
							// Package name not available in the package 
							// manager. carry on
							packageName = "";
						}
						
						if (packageName.length() > 0) break;
					}
					
					if (packageName != null && packageName.length() > 0) {
						intent.setPackage(packageName);
					}
					
					Logger.writeLog(Logger.LogLevel.Debug, "Opening packageName : " + packageName);
					
					getContext().startActivity(intent);
				} catch (Exception e) {
					// A failure here returns before the listener is told of the click.
					return;
				}
			} catch (Throwable e) {
				return;
			}
		}
		
		if (listener != null) {
			listener.onClickedAd(adapterName, this);
		}
	}
	
	@Override
	protected void fireOnAdFailedToReceive(int errorCode, String errorMessage) {
		if (listener != null) {
			listener.onFailedToReceiveAd(errorCode, errorMessage, this);
		}
	}

	@Override
	protected void fireOnAdReceived(String adapterName) {
		if (listener != null) {
			listener.onReceivedAd(adapterName, this);
		}
	}
	
	@Override
	protected String getAdShape() {
		return "banner";
	}
	
	@Override
	protected String getAdShapeId() {
		return Common.AD_SHAPE_ID_BANNER;
	}
	
	/**
	 * Each slide starts offset by the view's own width or height and ends at zero; LeftSlide, for
	 * example, moves from x equal to the width to 0, so the ad enters from the right.
	 */
	Animation getInAnimation() {
		Animation animation = null;
		int screenWidth;
		
		screenWidth = getWidth();
		
		switch (adAnimation) {
		case None:
			break;
		case LeftSlide:
			animation = new TranslateAnimation(screenWidth, 0.0f, 0.0f, 0.0f);
			break;
		case RightSlide:
			animation = new TranslateAnimation(-screenWidth, 0.0f, 0.0f, 0.0f);
			break;
		case TopSlide:
			animation = new TranslateAnimation(0.0f, 0.0f, getHeight(), 0.0f);
			break;
		case BottomSlide:
			animation = new TranslateAnimation(0.0f, 0.0f, -getHeight(), 0.0f);
			break;
		case FadeIn:
			animation = new AlphaAnimation(0.0f, 1.0f);
			break;
		case Circle:
			animation = new Rotate3dAnimation(0.0f, 359.9f, screenWidth / 2, 0.0f, 0.0f, false);
			break;
		}
		
		return animation;
	}
	
	Animation getOutAnimation() {
		Animation animation = null;
		// Uses the display width rather than the view's width, so the snapshot slides fully off
		// screen.
		int screenWidth = DisplayUtil.getDisplayWidth(getContext());
		
		switch (adAnimation) {
		case None:
			break;
		case LeftSlide:
			animation = new TranslateAnimation(0.0f, -screenWidth, 0.0f, 0.0f);
			break;
		case RightSlide:
			animation = new TranslateAnimation(0.0f, screenWidth, 0.0f, 0.0f);
			break;
		case TopSlide:
			animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, -getHeight());
			break;
		case BottomSlide:
			animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, getHeight());
			break;
		case FadeIn:
			animation = new AlphaAnimation(1.0f, 0.0f);
			break;
		case Circle:
			// Circle has no out-animation, so processOutAnimation shows no snapshot for it.
			break;
		}
		
		return animation;
	}
	
	long getRollingInterval() {
		long interval_ms = 0;
		
		// A test interval of 30 gives 30000 ms; otherwise the manager's value is used unchanged.
		if (testReloadAdInterval > 0) interval_ms = testReloadAdInterval * 1000;
		else {
			interval_ms = AdMixerManager.getInstance().getReloadAdInterval();
		}
		
		return interval_ms;
	}
	
	@Override
	protected void handleAdLoadFailed(int errorCode, String errorMessage) {
		super.handleAdLoadFailed(errorCode, errorMessage);
		
		// After a failure the next attempt is scheduled after 7000, a fixed retry in place of the
		// normal rolling interval.
		startReloadTimer(7000L);
	}
	
	@Override
	protected void initAdControl() {
		// Runs only once; later calls keep the existing centred container that adapters load into.
		if (contentView == null) {
			contentView = new RelativeLayout(getContext());
			
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			contentView.setLayoutParams(layoutParams);
			addView(contentView);
		}
	}
	
	boolean isValidTouch(MotionEvent ev) {
		int x, y;
		
		// The default image takes precedence over the adapter view when both exist.
		if (defaultAdView == null && currentAdapter == null) return false;
		
		View view = defaultAdView != null ? defaultAdView : currentAdapter.getView();
		if (view == null) return false;
		
		boolean isHandled = false;
		
		// Raw screen coordinates are used because getGlobalVisibleRect reports in screen space
		// too.
		x = (int) ev.getRawX();
		y = (int) ev.getRawY();
		
		Rect rect = new Rect();
		view.getGlobalVisibleRect(rect);
		
		if (rect.contains(x, y)) isHandled = true;
		
		return isHandled;
	}
	
	@Override
	protected boolean loadAdapter(AdAdapter adapter, Activity activity) {
		if (contentView != null) {
			// Adapters load into the centred container when it exists, or directly into this view
			// otherwise.
			return adapter.loadAd(activity, contentView);
		} else {
			return adapter.loadAd(activity, this);
		}
	}
	
	@Override
	protected AdAdapter loadModule() {
		AdAdapter adapter = super.loadModule();
		if (adapter != null) {
			loadingAdapter = adapter;
			
			startLoadTimeoutTimer();
		}
		
		// When the base returns null, the existing loadingAdapter field is returned unchanged and
		// no timeout is started.
		return loadingAdapter;
	}
	
	@Override
	public void onAdReceived(String adapterName) {
		// A callback with no adapter in flight, for example after stopLoad, is ignored.
		if (loadingAdapter == null) return;
		
		// Receiving again from the adapter already on screen needs no swap or animation.
		boolean showSuccess = (currentAdapter == loadingAdapter);
		
		if (showSuccess) {
			super.onAdReceived(adapterName);
		} else {
			// The snapshot is taken before the current adapter is closed, since it is drawn from
			// that adapter's view.
			processOutAnimation();
			
			if (currentAdapter != null) {
				// close
				closeAdapter(currentAdapter, contentView);
				
				currentAdapter = null;
			}
			
			// show loading adapter
			if (loadingAdapter != null) {
				View view = loadingAdapter.getView();
				if (view != null) {
					if (loadingAdapter.getAdapterName() != "shallwe") {
						view.setVisibility(View.VISIBLE);
						view.bringToFront();
					} else {
						loadingAdapter.showView();
					}
				}
			}
			
			super.onAdReceived(adapterName);
			
			// Runs after the base handling, because processInAnimation reads currentAdapter and
			// returns when it is null.
			processInAnimation();
		}
		
		// Every received ad restarts the rotation timer with the rolling interval.
		startReloadTimer(getRollingInterval());
		
		// The first real ad permanently replaces the default image.
		if (defaultAdView != null) {
			removeView(defaultAdView);
			defaultAdView = null;
		}
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		// Only the in-animation has this listener, so the snapshot overlay is hidden when the new
		// ad finishes entering.
		if (adImageCacheView != null) {
			adImageCacheView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}

	@Override
	public void onCommandCompleted(Command command) {
		if (command == defImageCommand) {
			if (defImageCommand.getErrorCode() == 0) {
				// A fresh download, not a cache hit, deletes every older cached image except the
				// new file.
				if (defImageCommand.isCacheHit == false) {
					// remove older cached images
					clearDefaultAdCache(defImageCommand.getFilename());
				}
				
				// An image already on screen, for example one set by setDefaultAdImage, is not
				// replaced.
				if (defaultAdView == null) {
					Bitmap bitmap = BitmapFactory.decodeFile(defImageCommand.getFilename());
					
					applyDefaultAdImage(bitmap);
				}
			}
			
			defImageCommand = null;
			
			// Runs whether or not the download succeeded, so the base load always goes on.
			delayedOnServerConfigReady();
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// Detaching closes the shown adapter so that it holds on to no views once the window is
		// gone.
		if (currentAdapter != null) {
			closeAdapter(currentAdapter, contentView);
			currentAdapter = null;
		}
	}
	
	@Override
	public void onServerConfigReady() {
		String defaultImageUrl = null;
		
		try {
			defaultImageUrl = ServerConfigLoader.getInstance().getConfigData().getString("default_ad_url");
		} catch (JSONException e) {
			
		}
		
		// A missing key or an empty URL means there is no default image, so the whole cache is
		// cleared.
		if (defaultImageUrl == null || defaultImageUrl.length() == 0) {
			// remove all
			clearDefaultAdCache(null);
			
			delayedOnServerConfigReady();
		} else {
			// download default ad image
			if (defImageCommand == null) {
				String filename = Common.getDefAdFilename(getContext(), defaultImageUrl);
				
				defImageCommand = new HttpCommand();
				defImageCommand.setUrl(defaultImageUrl);
				defImageCommand.setFilename(filename);
				defImageCommand.setReuseCachedFile(true);
				defImageCommand.setOnCommandResult(this);
				defImageCommand.execute();
			}
		}
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		
		if (visibility == View.VISIBLE) {
			isVisible = true;
			
			// Becoming visible starts a load; any other visibility stops it and arms the one-time
			// delay for the next start.
			startLoad(loadOnly);
		} else {
			stopLoad(true);
			isVisible = false;
		}
	}
	
	public void pause() {
		isPaused = true;
		
		stopLoad(true);
	}
	
	@Override
	protected void processHandlerMessage(Message msg) {
		switch (msg.what) {
		case MSG_TYPE_DELAYED_LOAD:	// start load
			isDelayedLoad = false;
			// Clearing the flag first lets this retry pass the first check in startLoad.
			startLoad(loadOnly);
			break;
			
		case MSG_TYPE_DELAYED_STOP:	// stop load
			// A stop posted from another thread always runs as stopLoad(true), whatever argument
			// that thread passed.
			stopLoad(true);
			break;
			
		default:
			super.processHandlerMessage(msg);
			break;
		}
	}
	
	void processInAnimation() {
		if (adAnimation == AdAnimation.None) return;
		if (currentAdapter == null) return;
		
		Animation animation = getInAnimation();
		View view = currentAdapter.getView();
		
		if (animation != null && view != null) {
			// Circle runs for 1000 ms and the other animations for 500 ms.
			if (adAnimation == AdAnimation.Circle) {
				animation.setDuration(1000L);
			} else {
				animation.setDuration(500L);
			}
			
			animation.setAnimationListener(this);
			
			view.startAnimation(animation);
		}
	}
	
	void processOutAnimation() {
		if (adAnimation == AdAnimation.None) return;
		if (currentAdapter == null) return;
		
		// The overlay is created once and reused for every later swap.
		if (adImageCacheView == null) {
			adImageCacheView = new ImageView(getContext());
			
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			adImageCacheView.setLayoutParams(layoutParams);
			adImageCacheView.setScaleType(ImageView.ScaleType.FIT_XY);
			contentView.addView(adImageCacheView);
		}
		
		View view = currentAdapter.getView();
		if (view != null) {
			Animation animation = getOutAnimation();
			// Views not yet laid out (zero width or height) cannot be drawn into a bitmap, so no
			// snapshot or out-animation happens for them.
			if (animation != null && view.getWidth() > 0 && view.getHeight() > 0) {
				// get bitmap
				Bitmap bitmap = ImageUtil.createBitmapFromView(view);
				
				adImageCacheView.setImageBitmap(bitmap);
				
				if (currentAdapter.getAdapterName() != "shallwe") {
					adImageCacheView.setVisibility(View.VISIBLE);
					adImageCacheView.bringToFront();
				}
				
				// fillAfter keeps the snapshot at its end position; onAnimationEnd then hides it.
				animation.setFillAfter(true);
				animation.setDuration(5000L);
				
				adImageCacheView.startAnimation(animation);
			}
		}
	}
	
	public void resume() {
		isPaused = false;
		
		startLoad(loadOnly);
	}
	
	public void setAdAnimation(AdAnimation adAnimation) {
		this.adAnimation = adAnimation;
	}
	
	public void setAdViewListener(AdViewListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Passing false removes the placeholder if one exists.
	 */
	public void setAlwaysShowAdView(boolean alwaysShowAdView) {
		isAlwaysShow = alwaysShowAdView;
		
		if (isAlwaysShow) {
			hiddenView = new View(getContext());
			int height = DisplayUtil.PixelFromDP(getContext(), 50);
			RelativeLayout.LayoutParams layoutParams 
				= new RelativeLayout.LayoutParams(1, height);
			
			hiddenView.setLayoutParams(layoutParams);
			hiddenView.setVisibility(View.INVISIBLE);
			addView(hiddenView);
		} else if (hiddenView != null) {
			removeView(hiddenView);
			hiddenView = null;
		}
	}
	
	/**
	 * The first cached file that decodes replaces the given bitmap, so a downloaded default image
	 * wins over one the app supplies.
	 */
	public void setDefaultAdImage(Bitmap bitmap) {
		String fullPath = Common.getDefAdBasePath(getContext());
		
		File folder = new File(fullPath);
		
		File[] files = folder.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				
				if (file.isFile()) {
					Bitmap tempBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
					
					if (tempBitmap != null) {
						bitmap = tempBitmap;
						break;
					}
				}
			}
		}
		
		applyDefaultAdImage(bitmap);
	}
	
	protected void showNextAdView() {
		// Passing false to stopLoad skips the one-time delay, so the next load can begin at once.
		stopLoad(false);
		startLoad(loadOnly);
	}
	
	@Override
	protected void startLoad(boolean loadOnly) {
		// Each of these three cases posts MSG_TYPE_DELAYED_LOAD after 50 ms, and
		// processHandlerMessage calls startLoad again.
		if (isDelayedLoad) {
			Logger.writeLog(Logger.LogLevel.Info, "AdView Delayed Started");
			handler.sendMessageDelayed(handler.obtainMessage(MSG_TYPE_DELAYED_LOAD), 50);
			return;
		} else if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
			Logger.writeLog(Logger.LogLevel.Info, "Delayed Load(Thread)");
			handler.sendMessageDelayed(handler.obtainMessage(MSG_TYPE_DELAYED_LOAD), 50);
			return;
		} else if (getWidth() == 0) {
			Logger.writeLog(Logger.LogLevel.Info, "Delayed Load(Width)");
			handler.sendMessageDelayed(handler.obtainMessage(MSG_TYPE_DELAYED_LOAD), 50);
			return;
		}
		
		if (isVisible == false) return;
		
		super.startLoad(loadOnly);
		
		setClickable(true);
		
		// The rotation timer starts on every successful start.
		startReloadTimer(getRollingInterval());
	}
	
	@Override
	protected void stopLoad(boolean delayedLoad) {
		// Work posted from another thread runs on the main thread through the handler.
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
			handler.sendMessage(handler.obtainMessage(MSG_TYPE_DELAYED_STOP));
			return;
		}
		
		// Pending delayed loads are dropped, so a stop is not undone by a start already queued.
		handler.removeMessages(MSG_TYPE_DELAYED_LOAD);
		
		isDelayedLoad = delayedLoad;
		
		super.stopLoad(delayedLoad);
		
		// Closes any adapter that was still loading, without touching the one on screen.
		closeLastAdapter();
		
		if (defImageCommand != null) {
			defImageCommand.cancel();
			defImageCommand = null;
		}
		
		if (defaultAdTimeCommand != null) {
			defaultAdTimeCommand.cancel();
			defaultAdTimeCommand = null;
		}
	}
}
