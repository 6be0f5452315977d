/*
 * Checks OrmmaBridge, the object a BDMRAView exposes to its page under the name ORMMABridge, on
 * Robolectric. setUp puts a RecordingView in a 320 by 50 frame and takes the bridge from the
 * view's shadow, and load lets the page load complete. Each test then calls bridge methods from a
 * second thread as the page does, idles the main looper and reads the scripts the view evaluated.
 * The listener records actions and loading completions, so both calls from page to app and the
 * events sent back are checked.
 */
package com.fsn.cauly.blackdragoncore.webbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import com.fsn.cauly.blackdragoncore.controls.BDMRAView;
import com.fsn.cauly.blackdragoncore.controls.ViewAction;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class OrmmaBridgeTest {
	/**
	 * The page the view loads: a link that calls ormma.open and an ORMMAReady handler that
	 * registers a stateChange listener.
	 */
	static final String CREATIVE = "<html><body><a href=\"#\" onclick=\"ormma.open('http://127.0.0.1/landing')\">ad</a>"
			+ "<script>function ORMMAReady() { ormma.addEventListener('stateChange', function(state) {}); }</script>"
			+ "</body></html>";

	/** Records every script the view runs, in order (Robolectric's WebView keeps only the last). */
	static class RecordingView extends BDMRAView {
		/**
		 * Every script passed to evaluateJavascript, oldest first; last() reads the newest, and
		 * several tests compare its size before and after a step.
		 */
		final List<String> scripts = new ArrayList<String>();

		RecordingView(Context context) {
			super(context);
		}

		@Override
		public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
			// Recorded before the call is passed on, so scripts are kept whatever the WebView does
			// with them.
			scripts.add(script);
			super.evaluateJavascript(script, resultCallback);
		}

		@Override
		protected void onSizeChanged(int w, int h, int ow, int oh) {
			// Overridden here so that relayout, inside this test class, may call the otherwise
			// protected method.
			super.onSizeChanged(w, h, ow, oh);
		}
	}

	Activity activity;
	RecordingView view;
	OrmmaBridge bridge;
	final List<String> actions = new ArrayList<String>();
	int loadingCompleted;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new RecordingView(activity);
		view.setListener(new BDMRAView.Listener() {
			@Override
			public void onAction(ViewAction action, String url) {
				actions.add(action + " " + url);
			}

			@Override
			public void onLoadingCompleted() {
				loadingCompleted++;
			}
		});
		FrameLayout frame = new FrameLayout(activity);
		frame.addView(view, new FrameLayout.LayoutParams(320, 50));
		activity.setContentView(frame);
		// The bridge is the JavaScript interface the view registered; null here fails the first
		// test's check.
		bridge = (OrmmaBridge) shadowOf(view).getJavascriptInterface("ORMMABridge");
	}

	void load() {
		// Must come before the load, so the load reaches the client's page-started and
		// page-finished callbacks that the injection checks rely on.
		shadowOf(view).performSuccessfulPageLoadClientCallbacks();
		view.loadDataWithBaseURL("http://127.0.0.1/", CREATIVE, "text/html", "UTF-8", null);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Makes a call as the creative does: on another thread (the page's bridge thread), then runs the UI thread. */
	static void fromPage(Runnable call) {
		Thread thread = new Thread(call);
		thread.start();
		try {
			// Waits at most 5 seconds; a call still running after that is not failed here, and the
			// idle below runs only what it has posted so far.
			thread.join(5000);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		idle();
	}

	String last() {
		// Throws IndexOutOfBoundsException when no script has run yet.
		return view.scripts.get(view.scripts.size() - 1);
	}

	String asset(String name) throws IOException {
		InputStream in = activity.getAssets().open(name);
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	static String state(String state, int width, int height) {
		// Example: state("resized", 300, 250) gives the script with state 'resized' and size 300
		// by 250; the spacing, including none before the closing brace of size, must match the
		// view's text exactly.
		return "window.ormmaview.fireChangeEvent({ state: '" + state + "', size: { width: " + width + ", height: "
				+ height + "} });";
	}

	/** Gives the view a new size as a layout pass does (under Robolectric a WebView is never laid out). */
	void relayout(int width, int height) {
		view.setLayoutParams(new FrameLayout.LayoutParams(width, height));
		// Called directly because layout never runs here; the old size is given as 0 by 0.
		view.onSizeChanged(width, height, 0, 0);
		idle();
	}

	void broadcast(String action) {
		activity.sendBroadcast(new Intent(action));
		idle();
	}

	static Sensor addSensor(int type) {
		Sensor sensor = ShadowSensor.newInstance(type);
		shadowOf(sensorManager()).addSensor(sensor);
		return sensor;
	}

	static SensorManager sensorManager() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	static void sense(Sensor sensor, float x, float y, float z) {
		// The event goes to every listener registered with the sensor manager, with the timestamp
		// fixed at 1.
		shadowOf(sensorManager()).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(sensor, new float[] { x, y, z }).setTimestamp(1).build());
		idle();
	}

	@Test
	public void setUpRegistersTheBridgeInjectsBothScriptsAndSendsTheFirstState() throws Exception {
		assertTrue(view.getSettings().getJavaScriptEnabled());
		assertNotNull(bridge);
		load();
		// The injection order is fixed: the bridge script, then ormma.js, then one first state
		// whose size of 320 by 50 is the frame's box; exactly three scripts means nothing else
		// ran.
		assertEquals(asset("js/ormma_bridge.js"), view.scripts.get(0));
		assertEquals(asset("js/ormma.js"), view.scripts.get(1));
		assertEquals("window.ormmaview.fireChangeEvent({ network: 'cell', size: { width: 320, height: 50 } , "
				+ "maxSize: { width: 320, height: 414 } , screenSize: { width: 320, height: 470 } , "
				+ "defaultPosition: { x:0, y: 56, width: 320, height: 50 }, orientation: 0,supports: [ 'level-1', "
				+ "'level-2', 'screen', 'orientation', 'shake', 'tilt', 'heading', 'network', 'map', 'email', "
				+ "'video', 'audio' ] });", view.scripts.get(2));
		assertEquals(3, view.scripts.size());
	}

	@Test
	public void creativeCommandsReachTheViewWhichActsAndConfirms() {
		load();
		// Hide and show change the view's visibility, and each confirms with a state script of its
		// own.
		fromPage(() -> bridge.hide());
		assertEquals(View.INVISIBLE, view.getVisibility());
		assertEquals("window.ormmaview.fireChangeEvent({ state: 'hidden' });", last());
		fromPage(() -> bridge.show());
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals("window.ormmaview.fireChangeEvent({ state: 'default' });", last());

		// Trace: resize to 300 by 250, then expand to 320 by 400. The first close returns to the
		// resized 300 by 250, the second to the default 320 by 50, so close steps back one level
		// at a time.
		fromPage(() -> bridge.resize(300, 250));
		assertEquals(300, view.getLayoutParams().width);
		assertEquals(250, view.getLayoutParams().height);
		assertEquals(state("resized", 300, 250), last());
		fromPage(() -> bridge.expand("{\"x\": 0, \"y\": 0, \"width\": 320, \"height\": 400}", null,
				"{\"useBackground\": true}"));
		assertEquals(400, view.getLayoutParams().height);
		assertEquals(state("expanded", 320, 400), last());

		fromPage(() -> bridge.close());
		assertEquals(state("resized", 300, 250), last());
		fromPage(() -> bridge.close());
		assertEquals(50, view.getLayoutParams().height);
		assertEquals(state("default", 320, 50), last());
	}

	@Test
	public void playAudioAndPlayVideoStartAPlayerForTheUrl() {
		load();
		// The player is picked by the intent's type, audio for playAudio and video for playVideo,
		// with the URL as the data.
		fromPage(() -> bridge.playAudio("http://127.0.0.1/a.mp3", "{}", "{\"autoplay\": true}"));
		Intent audio = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, audio.getAction());
		assertEquals("http://127.0.0.1/a.mp3", audio.getDataString());
		assertEquals("audio/*", audio.getType());
		fromPage(() -> bridge.playVideo("http://127.0.0.1/v.mp4", "{\"width\": 320, \"height\": 180}", "{}"));
		Intent video = shadowOf(activity).getNextStartedActivity();
		assertEquals("http://127.0.0.1/v.mp4", video.getDataString());
		assertEquals("video/*", video.getType());
	}

	@Test
	public void openAndOpenMapReportTheActionAndStartTheIntent() {
		load();
		// Open both tells the listener and starts a browsable view intent in a new task.
		fromPage(() -> bridge.open("http://127.0.0.1/landing", true, false, false));
		assertEquals("OPEN http://127.0.0.1/landing", actions.get(0));
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://127.0.0.1/landing", browser.getDataString());
		assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertTrue((browser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// Passed true, openMap starts a view intent for the link; a later test passes false and
		// gets none.
		fromPage(() -> bridge.openMap("geo:37.56,126.97?q=store", true));
		assertEquals("OPEN_MAP geo:37.56,126.97?q=store", actions.get(1));
		Intent map = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals("geo:37.56,126.97?q=store", map.getDataString());
	}

	@Test
	public void deviceEventsStartAndStopTheMonitorsAndReachTheCreative() {
		Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
		load();
		fromPage(() -> bridge.activate("networkChange"));
		// The active network is switched to a connected wifi one before the broadcast, so there is
		// a change to report.
		shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
		assertEquals("window.ormmaview.fireChangeEvent({ network: 'wifi' });", last());

		fromPage(() -> bridge.activate("orientationChange"));
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		broadcast(Intent.ACTION_CONFIGURATION_CHANGED);
		assertEquals("window.ormmaview.fireChangeEvent({ orientation: 90});", last());

		fromPage(() -> bridge.activate("tiltChange"));
		sense(accelerometer, 1f, 2f, 9f);
		assertEquals("window.ormmaview.fireChangeEvent({ tilt: { x: 1.0, y: 2.0, z: 9.0 } });", last());
		fromPage(() -> bridge.activate("shake"));
		// A strong jolt on one axis is reported as a shake event with no values.
		sense(accelerometer, 30f, 0f, 0f);
		assertEquals("window.ormmaview.fireShakeEvent();", last());
		fromPage(() -> bridge.activate("headingChange"));
		// Heading needs both sensors: gravity along z from the accelerometer, then the magnetic
		// reading, which together give 270.
		sense(accelerometer, 0f, 0f, 9.8f);
		sense(magnetic, 30f, 0f, -40f);
		assertEquals("window.ormmaview.fireChangeEvent({ heading: 270});", last());

		// Once every type is deactivated, the same stimuli must add no script, so the count taken
		// next must not change.
		for (String type : new String[] { "networkChange", "orientationChange", "tiltChange", "shake",
				"headingChange" })
			fromPage(() -> bridge.deactivate(type));
		int count = view.scripts.size();
		broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_0);
		broadcast(Intent.ACTION_CONFIGURATION_CHANGED);
		sense(accelerometer, 30f, 0f, 0f);
		sense(magnetic, 0f, 30f, -40f);
		assertEquals(count, view.scripts.size());
	}

	@Test
	public void scriptsGivenBeforeThePageLoadsWaitForItInOrderAndNullIsIgnored() {
		// Trace: a state call and a null script before the page loads record nothing. After the
		// load, the held state comes third, after the two injected scripts, and the first full
		// state comes fourth, four in all.
		fromPage(() -> bridge.fireStateChangeEvent("default"));
		view.evaluate(null);
		assertEquals(0, view.scripts.size());
		load();
		assertEquals("window.ormmaview.fireChangeEvent({ state: 'default' });", view.scripts.get(2));
		assertTrue(view.scripts.get(3).startsWith("window.ormmaview.fireChangeEvent({ network: 'cell'"));
		assertEquals(4, view.scripts.size());
	}

	@Test
	public void layoutCheckHoldsTheFirstStateUntilTheBoxHasASizeThatFitsTheScreen() {
		// 480 is wider than the 320-wide screen, so the first state is held. A zero height holds
		// it too, and only 320 by 50 releases it.
		relayout(480, 50);
		load();
		assertEquals(2, view.scripts.size());
		relayout(320, 0);
		assertEquals(2, view.scripts.size());
		relayout(320, 50);
		assertTrue(last().startsWith("window.ormmaview.fireChangeEvent({ network: 'cell', size: { width: 320, height: 50 }"));
	}

	@Test
	public void closeReturnsBySizeTypeAndExpandWithAUrlLoadsItWithTheScripts() throws Exception {
		load();
		// Close in the default state just reports the default state again.
		fromPage(() -> bridge.close());
		assertEquals(state("default", 320, 50), last());

		fromPage(() -> bridge.expand("{\"width\": 320, \"height\": 400}", "http://127.0.0.1/expanded", "{}"));
		// An expand with a URL loads that page, and the two scripts are injected again ahead of
		// the expanded state, in the last three places.
		assertEquals("http://127.0.0.1/expanded", shadowOf(view).getLastLoadedUrl());
		int n = view.scripts.size();
		assertEquals(asset("js/ormma_bridge.js"), view.scripts.get(n - 3));
		assertEquals(asset("js/ormma.js"), view.scripts.get(n - 2));
		assertEquals(state("expanded", 320, 400), last());

		fromPage(() -> bridge.close());
		// With no resize before it, one close goes straight back to the default 320 by 50.
		assertEquals(50, view.getLayoutParams().height);
		assertEquals(state("default", 320, 50), last());
	}

	@Test
	public void visibilityPausesAndResumesOnlyTheMonitorsThatWereStartedAndTeardownStopsThem() {
		Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
		load();
		fromPage(() -> bridge.activate("networkChange"));
		fromPage(() -> bridge.activate("tiltChange"));
		int count = view.scripts.size();
		// While hidden, both started monitors are silent: neither the network broadcast nor a tilt
		// adds a script.
		view.setVisibility(View.INVISIBLE);
		broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
		sense(accelerometer, 1f, 2f, 9f);
		assertEquals(count, view.scripts.size());

		// Network is deactivated while hidden, so showing the view again must not revive it;
		// orientation was never activated, so rotating adds nothing either.
		fromPage(() -> bridge.deactivate("networkChange"));
		view.setVisibility(View.VISIBLE);
		broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		broadcast(Intent.ACTION_CONFIGURATION_CHANGED);
		assertEquals(count, view.scripts.size());
		// Only the tilt monitor resumes, adding exactly one script.
		sense(accelerometer, 1f, 2f, 9f);
		assertEquals(count + 1, view.scripts.size());

		((ViewGroup) view.getParent()).removeView(view);
		sense(accelerometer, 1f, 2f, 9f);
		assertEquals(count + 1, view.scripts.size());
	}

	@Test
	public void rotationSendsTheScreenChange() {
		load();
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		// A configuration change dispatched to the view sends the screen state without a network
		// field and with orientation 90; the expected text has two spaces before size.
		view.dispatchConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
		idle();
		assertEquals("window.ormmaview.fireChangeEvent({  size: { width: 320, height: 50 } , maxSize: { width: 320, "
				+ "height: 414 } , screenSize: { width: 320, height: 470 } , defaultPosition: { x:0, y: 56, width: 320, "
				+ "height: 50 }, orientation: 90 });", last());
	}

	@Test
	public void openStartsAPlayerForMarkedUrlsNothingForInvalidOnesAndOpenMapOnlyFullScreen() {
		load();
		// A mail link opened and a map opened without full screen are both reported, but neither
		// starts an activity.
		fromPage(() -> bridge.open("mailto:ad@127.0.0.1", false, false, false));
		fromPage(() -> bridge.openMap("geo:37.56,126.97", false));
		assertEquals("OPEN mailto:ad@127.0.0.1", actions.get(0));
		assertEquals("OPEN_MAP geo:37.56,126.97", actions.get(1));
		assertNull(shadowOf(activity).getNextStartedActivity());

		// A URL carrying the open_player action parameter starts a video player in a new task.
		fromPage(() -> bridge.open("http://127.0.0.1/v.mp4?cauly_action_param=open_player", false, false, false));
		Intent player = shadowOf(activity).getNextStartedActivity();
		assertEquals("video/*", player.getType());
		assertTrue((player.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// checkActivities(true) makes starting an activity with no handler throw. The call is made
		// on this thread, and the action is still reported, fourth in the list after the earlier
		// three.
		shadowOf(activity.getApplication()).checkActivities(true);
		bridge.open("http://127.0.0.1/v.mp4?cauly_action_param=open_player", false, false, false);
		idle();
		assertEquals("OPEN http://127.0.0.1/v.mp4?cauly_action_param=open_player", actions.get(3));
	}

	@Test
	public void statusAndEchoCallsReachTheCreativeOrTheOwner() {
		load();
		// loadingCompleted from the page sends back a script that calls ormma.loadingCompleted
		// after 5000 ms, while activating loadingCompleted tells the listener once.
		fromPage(() -> bridge.loadingCompleted());
		assertEquals("setTimeout('window.ormma.loadingCompleted()', 5000);", last());
		fromPage(() -> bridge.activate("loadingCompleted"));
		assertEquals(1, loadingCompleted);
		fromPage(() -> bridge.fireErrorEvent("badUrl", "open"));
		assertEquals("ormmaview.fireErrorEvent('badUrl', 'open');", last());
		fromPage(() -> bridge.fireStateChangeEvent("resized", "size: { width: 10, height: 10}"));
		assertEquals(state("resized", 10, 10), last());

		// Deactivating stateChange keeps hide working but stops its confirming script.
		fromPage(() -> bridge.deactivate("stateChange"));
		int count = view.scripts.size();
		fromPage(() -> bridge.hide());
		assertEquals(View.INVISIBLE, view.getVisibility());
		assertEquals(count, view.scripts.size());
	}

	@Test
	public void locationChangeReportsWhyLocationCannotBeUsed() {
		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// Trace: with both providers off and no permission, the page gets
		// noPermissionLocationService. With coarse permission granted, it gets
		// unknownErrorLocationService. Once the network provider is on, no error script is sent.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		load();
		fromPage(() -> bridge.activate("locationChange"));
		assertEquals("ormmaview.fireErrorEvent('noPermissionLocationService', 'noPermissionLocationService');", last());
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		fromPage(() -> bridge.activate("locationChange"));
		assertEquals("ormmaview.fireErrorEvent('unknownErrorLocationService', 'unknownErrorLocationService');",
				last());
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		int count = view.scripts.size();
		fromPage(() -> bridge.activate("locationChange"));
		assertEquals(count, view.scripts.size());
	}

	ConnectivityManager connectivity() {
		return (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
}
