/*
 * Base for the com.admixer Robolectric tests. Before each test it resets the library's static
 * state, starts a StubServer wrapped by AdMixerServer, points the manager's endpoints at it and
 * builds an Activity. Tests start ads through startBanner or their own ad objects, drive time with
 * runUntil and advance, and read outcomes from events and from the log requests the server
 * recorded. Each listener callback appends a tag such as received:cauly, so a test can compare the
 * whole ordered list at once.
 */
package com.admixer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adhost.stub.StubServer;
import com.adhost.test.Wait;
import com.admixer.stub.AdMixerServer;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** An app's Activity using the com.admixer ads against the stand-in server; every callback lands in events. */
@RunWith(RobolectricTestRunner.class)
public abstract class AdMixerTestBase implements AdViewListener, InterstitialAdListener, CloseAdListener {
	StubServer stub;
	AdMixerServer server;
	Activity activity;
	AdView adView;
	/**
	 * A thread-safe list, so runUntil conditions can read it while callbacks append without extra
	 * locking.
	 */
	final List<String> events = new CopyOnWriteArrayList<String>();

	@Before
	public void startServer() throws Exception {
		// These static fields outlive a single test in the same JVM; clearing them keeps one
		// test's config, loaded core module or popup from reaching the next.
		AdMixerManager.instance = null;
		ServerConfigLoader.instance = null;
		BaseAdView.applyConfigSerial = -1;
		PopupConfigLoader.instance = null;
		CustomPopup.instance = null;
		LoadCoreModuleCommand.admixerProxy = null;
		LoadCoreModuleCommand.isLoading = false;
		// A new server for each test. Its URLs go to the manager before any ad object exists, so
		// every request in the test reaches this server.
		stub = new StubServer();
		server = new AdMixerServer(stub);
		AdMixerManager.getInstance().setObject(1109, stub.url(AdMixerServer.DISPATCH));
		AdMixerManager.getInstance().setObject(1030, stub.url(AdMixerServer.LOG));
		AdMixerManager.getInstance().setObject(8759, stub.url(AdMixerServer.POPUP));
		AdMixerManager.getInstance().setObject(8760, stub.url("/house/impress"));
		AdMixerManager.getInstance().setObject(8762, stub.url("/house/click"));
		AdMixerManager.getInstance().setObject(8763, stub.url("/house/view"));
		AdMixerManager.getInstance().setObject(8764, stub.url("/house/view_ex"));
		// setup() takes the Activity through create, start and resume, so ads can be attached
		// right away.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopServer() {
		stub.stop();
	}

	void startBanner(String axKey) {
		FrameLayout layout = new FrameLayout(activity);
		adView = new AdView(activity);
		layout.addView(adView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		activity.setContentView(layout);
		// Robolectric leaves the window hidden; a device shows it once the activity is visible
		Object viewRoot = ReflectionHelpers.callInstanceMethod(layout.getRootView(), "getViewRootImpl");
		ReflectionHelpers.callInstanceMethod(viewRoot, "dispatchAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
		adView.setAdViewListener(this);
		// Called last, after layout, window visibility and the listener are in place; tests then
		// wait for the load's callbacks.
		adView.setAdInfo(new AdInfo(axKey), activity);
	}

	/** Runs the main looper, its clock moving on with real time, until the condition holds. */
	static void runUntil(BooleanSupplier condition) {
		// Each pass moves the looper clock on by 20 ms on top of Wait's own idle, so delayed posts
		// fire while polling. Longer jumps of the clock use advance instead.
		Wait.until(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return condition.getAsBoolean();
		});
	}

	/** Moves the main looper's clock on by seconds, running what falls due. */
	static void advance(int seconds) {
		// idleFor runs everything due up to the new time. For example, advance(30) in AdViewTest
		// is what brings the second received:cauly.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** A tap on the banner at (x, y) in window coordinates. */
	void tap(int x, int y) {
		// The event is shifted by the banner's window position, so dispatchTouchEvent gets
		// coordinates in the banner's own frame. For example, with the banner at (0,100),
		// tap(300,125) arrives as (300,25).
		int[] at = new int[2];
		adView.getLocationInWindow(at);
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			// A down and an up at the same point and time 0 make a plain tap, with no move in
			// between.
			MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
			event.offsetLocation(-at[0], -at[1]);
			adView.dispatchTouchEvent(event);
		}
	}

	/**
	 * Keeps the LOG-path requests whose log_type matches, in arrival order. A fresh list is built
	 * on each call, so tests call it again to see later logs.
	 */
	List<StubServer.Request> logs(String logType) {
		List<StubServer.Request> list = new CopyOnWriteArrayList<StubServer.Request>();
		for (StubServer.Request r : stub.requests(AdMixerServer.LOG))
			if (logType.equals(r.params.get("log_type")))
				list.add(r);
		return list;
	}

	/**
	 * Banner, interstitial and close-ad callbacks share prefixes such as received: and failed:, so
	 * events reads the same for every ad kind.
	 */
	@Override
	public void onReceivedAd(String adapterName, AdView view) {
		events.add("received:" + adapterName);
	}

	@Override
	public void onFailedToReceiveAd(int errorCode, String errorMessage, AdView view) {
		// Only the code is kept and the message is dropped, so tests match failures by number.
		events.add("failed:" + errorCode);
	}

	@Override
	public void onClickedAd(String adapterName, AdView view) {
		events.add("clicked:" + adapterName);
	}

	@Override
	public void onInterstitialAdReceived(String adapterName, InterstitialAd ad) {
		events.add("received:" + adapterName);
	}

	@Override
	public void onInterstitialAdFailedToReceive(int errorCode, String errorMsg, InterstitialAd ad) {
		events.add("failed:" + errorCode);
	}

	@Override
	public void onInterstitialAdShown(String adapterName, InterstitialAd ad) {
		events.add("shown:" + adapterName);
	}

	@Override
	public void onInterstitialAdClosed(InterstitialAd ad) {
		// closed is the only tag with no adapter name.
		events.add("closed");
	}

	@Override
	public void onLeftClicked(String adapterName, InterstitialAd ad) {
		// onLeftClicked and onRightClicked are overloaded for InterstitialAd and CloseAd, and both
		// versions write identical tags.
		events.add("left:" + adapterName);
	}

	@Override
	public void onRightClicked(String adapterName, InterstitialAd ad) {
		events.add("right:" + adapterName);
	}

	@Override
	public void onCloseAdReceived(String adapterName, CloseAd closeAd) {
		events.add("received:" + adapterName);
	}

	@Override
	public void onCloseAdFailedToReceive(int errorCode, String reason, CloseAd closeAd) {
		events.add("failed:" + errorCode);
	}

	@Override
	public void onShowedCloseAd(String adapterName, CloseAd closeAd) {
		events.add("shown:" + adapterName);
	}

	@Override
	public void onLeaveCloseAd(String adapterName, CloseAd closeAd) {
		events.add("leave:" + adapterName);
	}

	@Override
	public void onLeftClicked(String adapterName, CloseAd closeAd) {
		events.add("left:" + adapterName);
	}

	@Override
	public void onRightClicked(String adapterName, CloseAd closeAd) {
		events.add("right:" + adapterName);
	}
}
