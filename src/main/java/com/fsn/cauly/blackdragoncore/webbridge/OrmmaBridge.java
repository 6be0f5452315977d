/*
 * Connects an ORMMA ad page shown in a BDMRAView to native code. Page script calls the
 * @JavascriptInterface methods, which either post numbered messages with Bundle data to the view's
 * handler (100 to 108) or start and stop device monitors. Native events such as sensor changes,
 * network changes, state changes and sizes go back to the page as calls into window.ormmaview. The
 * constructor loads the two script assets once, and they are shared by all instances.
 * initializeBridge injects them and registers this object as ORMMABridge, which the page needs
 * before it can call in. stateEventsEnabled gates state events, and the monitors pause and resume
 * with the view's visibility.
 */
package com.fsn.cauly.blackdragoncore.webbridge;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;

import com.fsn.cauly.Y.PackageUtils;
import com.fsn.cauly.Y.ViewLayout;
import com.fsn.cauly.blackdragoncore.controls.BDMRAView;
import com.fsn.cauly.blackdragoncore.controls.ViewAction;
import com.fsn.cauly.blackdragoncore.controls.ViewSizeType;
import com.fsn.cauly.blackdragoncore.devicemonitor.BDNetworkMonitor;
import com.fsn.cauly.blackdragoncore.devicemonitor.BDOrientationMonitor;
import com.fsn.cauly.blackdragoncore.devicemonitor.LocationMonitor;
import com.fsn.cauly.blackdragoncore.devicemonitor.MotionListener;
import com.fsn.cauly.blackdragoncore.devicemonitor.MotionMonitor;
import com.fsn.cauly.blackdragoncore.devicemonitor.NetworkListener;
import com.fsn.cauly.blackdragoncore.devicemonitor.OrientationListener;
import com.fsn.cauly.blackdragoncore.utils.LogLevel;
import com.fsn.cauly.blackdragoncore.utils.Logger;
import com.fsn.cauly.blackdragoncore.utils.ZipUtils;

import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public class OrmmaBridge extends BridgeController implements NetworkListener,
		OrientationListener, MotionListener {
	/**
	 * Set only when both scripts were read; while it stays false, every new instance tries reading
	 * the APK again.
	 */
	private static boolean assetsLoaded = false;
	private static String bridgeScript = null;
	private static String ormmaScript = null;
	/**
	 * Starts true, so state events reach the page before it activates them;
	 * deactivate("stateChange") turns them off.
	 */
	private boolean stateEventsEnabled = true;
	private BDNetworkMonitor networkMonitor;
	private BDOrientationMonitor orientationMonitor;
	private MotionMonitor motionMonitor;
	private LocationMonitor locationMonitor;

	public OrmmaBridge(BDMRAView view, Context c) {
		super(view, c);
		// The network, orientation and motion monitors report back through this object's listener
		// methods; the location monitor is built without a listener.
		networkMonitor = new BDNetworkMonitor(c, this);
		orientationMonitor = new BDOrientationMonitor(c, this);
		motionMonitor = new MotionMonitor(c, this);
		locationMonitor = new LocationMonitor(c);

		// The bridge scripts are read once from the APK and shared by all instances
		if (!assetsLoaded) {
			ZipFile zip = null;
			// The scripts are read as zip entries straight from the installed APK file at this
			// path.
			String zipPath = PackageUtils.getApkPath(c);
			try {
				// Any failure to open leaves zip null, so nothing is read and assetsLoaded stays
				// false for the next instance to retry.
				zip = new ZipFile(zipPath);
			} catch (Throwable e) {
				e.printStackTrace();
			}

			if (zip != null) {
				bridgeScript = ZipUtils.readEntry(zip,
						"assets/js/ormma_bridge.js");
				ormmaScript = ZipUtils.readEntry(zip, "assets/js/ormma.js");

				// If either entry is missing, the flag stays false and both fields are overwritten
				// on the next attempt.
				assetsLoaded = bridgeScript != null && ormmaScript != null;

				try {
					zip.close();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns an object-literal fragment, supports: [ ... ], which initializeView appends as the
	 * last property of its change event.
	 */
	private String getSupportedFeatures() {
		final StringBuilder builder = new StringBuilder();
		builder.append("supports: [ 'level-1', 'level-2', 'screen', 'orientation', 'shake', 'tilt', 'heading', 'network', 'map', 'email'")
		.append(", 'video', 'audio' ]");
		return builder.toString();

	}

	/**
	 * Posts the script to the view's handler as message 100 with the text under the key "script",
	 * so it runs on the handler's thread in order with other posted messages. The direct
	 * view.evaluate calls elsewhere do not go through the handler.
	 */
	private void runScript(String script) {
		Message message = this.view.handler
				.obtainMessage(100);
		Bundle data = new Bundle();
		data.putString("script", script);
		message.setData(data);
		this.view.handler.sendMessage(message);
	}

	@Override
	public void onShake() {
		view.evaluate("window.ormmaview.fireShakeEvent();");
	}

	@Override
	public void onOrientationChanged(int orientation) {
		// Sensor callbacks splice raw values into a change event; for example, orientation 90
		// gives window.ormmaview.fireChangeEvent({ orientation: 90});.
		view.evaluate("window.ormmaview.fireChangeEvent({ orientation: "
				+ orientation + "});");
	}

	@Override
	public void onHeadingChanged(int heading) {
		view.evaluate("window.ormmaview.fireChangeEvent({ heading: " + heading
				+ "});");
	}

	@Override
	public void onNetworkChanged(String networkType) {
		// The network type is wrapped in single quotes so the page receives it as a string.
		view.evaluate("window.ormmaview.fireChangeEvent({ network: '"
				+ networkType + "' });");
	}

	@Override
	public void onTiltChanged(float[] tilt) {
		// Reads indices 0 to 2, so the tilt array must hold at least three values.
		view.evaluate("window.ormmaview.fireChangeEvent({ tilt: { x: "
				+ tilt[0] + ", y: " + tilt[1] + ", z: " + tilt[2] + " } });");
	}

	/**
	 * Called by page script to turn on an event source, matched by name without regard to case.
	 * Unknown names are ignored, and a null type throws. loadingCompleted sends empty message 101
	 * to the view's handler.
	 */
	@Override
	@JavascriptInterface
	public void activate(String type) {
		Logger.log(LogLevel.Verbose, "activate bridge called with event:"
				+ type);
		if (type.equalsIgnoreCase("stateChange")) {
			stateEventsEnabled = true;
		} else if (type.equalsIgnoreCase("networkChange")) {
			networkMonitor.start();
		} else if (type.equalsIgnoreCase("orientationChange")) {
			orientationMonitor.start();
		} else if (type.equalsIgnoreCase("headingChange")) {
			motionMonitor.startHeading();
		} else if (type.equalsIgnoreCase("tiltChange")) {
			motionMonitor.startTilt();
		} else if (type.equalsIgnoreCase("shake")) {
			motionMonitor.startShake();
		} else if (type.equalsIgnoreCase("locationChange")) {
			// locationChange starts no monitor here; it only reports an error when the location
			// monitor is not enabled, naming missing permission or otherwise an unknown failure.
			if (!locationMonitor.isEnabled()) {
				if (!locationMonitor.hasPermission()) {
					runScript("ormmaview.fireErrorEvent('noPermissionLocationService', 'noPermissionLocationService');");
				} else {
					runScript("ormmaview.fireErrorEvent('unknownErrorLocationService', 'unknownErrorLocationService');");
				}
			}
		} else if (type.equalsIgnoreCase("loadingCompleted")) {
			if (view != null) {
				view.handler.sendEmptyMessage(101);
			}
		}
	}

	@Override
	@JavascriptInterface
	public void cancelRecognizer() {
	}

	/**
	 * Asks the view to close by sending empty message 104 to its handler.
	 */
	@Override
	@JavascriptInterface
	public void close() {
		Logger.log(LogLevel.Verbose, "close bridge called");
		view.handler
				.sendEmptyMessage(104);
	}

	/**
	 * Reports the state the view returned to together with its current size; any size mode other
	 * than DEFAULT or RESIZED sends nothing.
	 */
	@Override
	public void confirmClose(ViewSizeType sizeMode) {
		BDMRAView.Dimension dim = this.view.getViewDimension();
		switch (sizeMode) {
		default:
			break;
		case DEFAULT:
			fireStateChangeEvent("default", "size: { width: " + dim.width
					+ ", height: " + dim.height + "}");
			break;
		case RESIZED:
			fireStateChangeEvent("resized", "size: { width: " + dim.width
					+ ", height: " + dim.height + "}");
			break;
		}
	}

	@Override
	public void confirmExpand() {
		BDMRAView.Dimension dim = this.view.getViewDimension();
		fireStateChangeEvent("expanded", "size: { width: " + dim.width
				+ ", height: " + dim.height + "}");
	}

	@Override
	public void confirmHide() {
		fireStateChangeEvent("hidden");
	}

	@Override
	public void confirmResize() {
		BDMRAView.Dimension dim = this.view.getViewDimension();
		fireStateChangeEvent("resized", "size: { width: " + dim.width
				+ ", height: " + dim.height + "}");
	}

	/**
	 * Sends size, maxSize, screenSize, defaultPosition and orientation in one change event. Unlike
	 * the state confirmations, it goes through runScript and is not gated by stateEventsEnabled.
	 */
	@Override
	public void confirmScreenChange() {
		BDMRAView.Dimension maxSizeDim = this.view
				.getDimension(ViewSizeType.MAX_SIZE);
		BDMRAView.Dimension maxScreenDim = this.view
				.getDimension(ViewSizeType.MAX_SCREEN);
		BDMRAView.Dimension defaultDim = this.view
				.getDimension(ViewSizeType.DEFAULT);

		String script = "window.ormmaview.fireChangeEvent({  size: { width: "
				+ defaultDim.width + ", height: " + defaultDim.height
				+ " } , maxSize: { width: " + maxSizeDim.width + ", height: "
				+ maxSizeDim.height + " } , screenSize: { width: "
				+ maxScreenDim.width + ", height: " + maxScreenDim.height
				+ " } , defaultPosition: { x:" + defaultDim.x + ", y: "
				+ defaultDim.y + ", width: " + defaultDim.width + ", height: "
				+ defaultDim.height + " }, orientation: "
				+ orientationMonitor.getOrientation() + " });";
		runScript(script);
	}

	@Override
	public void confirmShow() {
		fireStateChangeEvent("default");
	}

	/**
	 * Mirror of activate, except that locationChange here stops the location monitor; names are
	 * matched without regard to case, and unknown names are ignored.
	 */
	@Override
	@JavascriptInterface
	public void deactivate(String feature) {
		Logger.log(LogLevel.Verbose, "deactivate bridge called with event:"
				+ feature);
		if (feature.equalsIgnoreCase("stateChange")) {
			stateEventsEnabled = false;
		} else if (feature.equalsIgnoreCase("networkChange"))
			networkMonitor.stop();
		else if (feature.equalsIgnoreCase("orientationChange")) {
			orientationMonitor.stop();
		} else if (feature.equalsIgnoreCase("headingChange"))
			motionMonitor.stopHeading();
		else if (feature.equalsIgnoreCase("tiltChange"))
			motionMonitor.stopTilt();
		else if (feature.equalsIgnoreCase("shake"))
			motionMonitor.stopShake();
		else if (feature.equalsIgnoreCase("locationChange"))
			locationMonitor.stop();
	}

	@Override
	@JavascriptInterface
	public void expand(String url) {
	}

	/**
	 * Parses the dimension and properties JSON with parseJson and posts them with the url as
	 * message 106. Malformed JSON, a null argument and the other caught exceptions are swallowed,
	 * so the page gets no error and no message is sent.
	 */
	@Override
	@JavascriptInterface
	public void expand(String dimension, String url, String properties) {
		Logger.log(LogLevel.Verbose, "expand bridge called with dimensions:"
				+ dimension + " url:" + url + " properties:" + properties);
		try {
			BDMRAView.Dimension dim = (BDMRAView.Dimension) parseJson(
					new JSONObject(dimension), BDMRAView.Dimension.class);
			BDMRAView.ExpandProperties props = (BDMRAView.ExpandProperties) parseJson(
					new JSONObject(properties),
					BDMRAView.ExpandProperties.class);

			Message message = this.view.handler
					.obtainMessage(106);
			Bundle data = new Bundle();
			data.putParcelable("dimension", dim);
			data.putString("url", url);
			data.putParcelable("properties", props);
			message.setData(data);
			view.handler.sendMessage(message);
		} catch (NumberFormatException e) {
		} catch (NullPointerException e) {
		} catch (IllegalAccessException e) {
		} catch (InstantiationException e) {
		} catch (JSONException e) {
		}
	}

	/**
	 * Message and action are placed inside single-quoted script strings exactly as received.
	 */
	@Override
	@JavascriptInterface
	public void fireErrorEvent(String message, String action) {
		runScript("ormmaview.fireErrorEvent('" + message + "', '" + action
				+ "');");
	}

	@Override
	@JavascriptInterface
	public void fireStateChangeEvent(String state) {
		fireStateChangeEvent(state, null);
	}

	/**
	 * Does nothing while state events are off or when state is null. data is raw object-literal
	 * text added after the state; for example, "resized" with "size: { width: 320, height: 50}"
	 * gives fireChangeEvent({ state: 'resized', size: { width: 320, height: 50} }).
	 */
	@Override
	@JavascriptInterface
	public void fireStateChangeEvent(String state, String data) {
		if (stateEventsEnabled && state != null) {
			if (data == null) {
				view.evaluate("window.ormmaview.fireChangeEvent({ state: '"
						+ state + "' });");
			} else {
				view.evaluate("window.ormmaview.fireChangeEvent({ state: '"
						+ state + "', " + data + " });");
			}
		}
	}

	@Override
	@JavascriptInterface
	public void hide() {
		Logger.log(LogLevel.Verbose, "hide bridge called");
		view.handler.sendEmptyMessage(103);
	}

	/**
	 * Registers this object as ORMMABridge, then evaluates the bridge script followed by the ormma
	 * script; preInject is not used.
	 */
	@Override
	public void initializeBridge(boolean preInject) {
		view.addJavascriptInterface(this, "ORMMABridge");
		view.evaluate(bridgeScript);
		view.evaluate(ormmaScript);
	}

	/**
	 * Returns false and sends nothing when checkLayout rejects the default and screen dimensions
	 * for the layout. Otherwise it posts one change event with network, sizes, position,
	 * orientation and the supports list, and returns true.
	 */
	@Override
	public boolean initializeView(ViewLayout layout) {
		BDMRAView.Dimension maxSizeDim = this.view
				.getDimension(ViewSizeType.MAX_SIZE);
		BDMRAView.Dimension maxScreenDim = this.view
				.getDimension(ViewSizeType.MAX_SCREEN);
		BDMRAView.Dimension defaultDim = this.view
				.getDimension(ViewSizeType.DEFAULT);
		if (checkLayout(defaultDim, maxScreenDim, layout)) {
			String script = "window.ormmaview.fireChangeEvent({ network: '"
					+ networkMonitor.getNetworkType() + "', size: { width: "
					+ defaultDim.width + ", height: " + defaultDim.height
					+ " } , maxSize: { width: " + maxSizeDim.width
					+ ", height: " + maxSizeDim.height
					+ " } , screenSize: { width: " + maxScreenDim.width
					+ ", height: " + maxScreenDim.height
					+ " } , defaultPosition: { x:" + defaultDim.x + ", y: "
					+ defaultDim.y + ", width: " + defaultDim.width
					+ ", height: " + defaultDim.height + " }, orientation: "
					+ orientationMonitor.getOrientation() + ","
					+ getSupportedFeatures() + " });";
			runScript(script);
		} else {
			return false;
		}
		return true;
	}

	@Override
	@JavascriptInterface
	public void loadingCompleted() {
		// Calls window.ormma.loadingCompleted in the page through setTimeout after 5000 ms, not
		// immediately.
		view.evaluate("setTimeout('window.ormma.loadingCompleted()', 5000);");
	}

	@Override
	public void onKeyboardChange(boolean isKeyboardShowing) {
		view.evaluate("window.ormmaview.fireChangeEvent({ keyboardState: "
				+ isKeyboardShowing + " });");
	}

	/**
	 * Any visibility other than VISIBLE, whether INVISIBLE or GONE, pauses all four monitors;
	 * VISIBLE resumes them.
	 */
	@Override
	public void onVisibilityChanged(int visibility) {
		if (visibility == View.VISIBLE) {
			this.networkMonitor.resume();
			this.orientationMonitor.resume();
			this.motionMonitor.resume();
			this.locationMonitor.resume();
		} else {
			this.networkMonitor.pause();
			this.orientationMonitor.pause();
			this.motionMonitor.pause();
			this.locationMonitor.pause();
		}
	}

	@Override
	@JavascriptInterface
	public void open(String url) {
	}

	/**
	 * Fires the OPEN action for every url but launches only URLs that URLUtil accepts.
	 * FLAG_ACTIVITY_NEW_TASK lets the stored context start activities even when it is not an
	 * Activity. Launch failures are silently dropped.
	 */
	@Override
	@JavascriptInterface
	public void open(String url, boolean back,
			boolean forward, boolean refresh) {
		Logger.log(LogLevel.Verbose, "open bridge called with url:" + url
				+ " back:" + back + " forward:" + forward
				+ " refresh:" + refresh);
		view.fireAction(ViewAction.OPEN, url);

		if (URLUtil.isValidUrl(url)) {
			boolean openAsVideoViewer = false;

			if (Pattern.compile("cauly_action_param=open_player")
					.matcher(url).find()
					&& (url.startsWith("http://") || url.startsWith("https://")))
				openAsVideoViewer = true;

			if (openAsVideoViewer) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), "video/*");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					context.startActivity(intent);
				} catch (Throwable e) {
				}
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				try {
					context.startActivity(intent);
				} catch (Throwable e) {
				}
			}
		}
	}

	/**
	 * OPEN_MAP fires even when fullScreen is false, but only fullScreen launches an intent. The
	 * launch uses the view's context, and only ActivityNotFoundException is caught.
	 */
	@Override
	@JavascriptInterface
	public void openMap(String url, boolean fullScreen) {
		Logger.log(LogLevel.Verbose, "openMap bridge called with POI:" + url
				+ " fullscreen:" + fullScreen);
		view.fireAction(ViewAction.OPEN_MAP, url);
		if (fullScreen) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(url));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				this.view.getContext().startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same parsing and silent failure handling as expand, posted as message 107; playVideo uses
	 * message 108.
	 */
	@Override
	@JavascriptInterface
	public void playAudio(String url, String dimension, String properties) {
		Logger.log(LogLevel.Verbose,
				"playAudio bridge called with url:" + url + " position:"
						+ dimension + " properties:" + properties);
		try {
			BDMRAView.Dimension dim = (BDMRAView.Dimension) parseJson(
					new JSONObject(dimension), BDMRAView.Dimension.class);
			BDMRAView.PlayerProperties props = (BDMRAView.PlayerProperties) parseJson(
					new JSONObject(properties),
					BDMRAView.PlayerProperties.class);

			Message message = this.view.handler
					.obtainMessage(107);
			Bundle data = new Bundle();
			data.putString("url", url);
			data.putParcelable("dimension", dim);
			data.putParcelable("properties", props);
			message.setData(data);
			view.handler.sendMessage(message);
		} catch (NumberFormatException e) {
		} catch (NullPointerException e) {
		} catch (IllegalAccessException e) {
		} catch (InstantiationException e) {
		} catch (JSONException e) {
		}
	}

	@Override
	@JavascriptInterface
	public void playVideo(String url) {
	}

	@Override
	@JavascriptInterface
	public void playVideo(String url, String dimension, String properties) {
		Logger.log(LogLevel.Verbose,
				"playVideo bridge called with url:" + url + " position:"
						+ dimension + " properties:" + properties);
		try {
			BDMRAView.Dimension dim = (BDMRAView.Dimension) parseJson(
					new JSONObject(dimension), BDMRAView.Dimension.class);
			BDMRAView.PlayerProperties props = (BDMRAView.PlayerProperties) parseJson(
					new JSONObject(properties),
					BDMRAView.PlayerProperties.class);

			Message message = this.view.handler
					.obtainMessage(108);
			Bundle data = new Bundle();
			data.putString("url", url);
			data.putParcelable("dimension", dim);
			data.putParcelable("properties", props);
			message.setData(data);
			this.view.handler.sendMessage(message);
		} catch (NumberFormatException e) {
		} catch (NullPointerException e) {
		} catch (IllegalAccessException e) {
		} catch (InstantiationException e) {
		} catch (JSONException e) {
		}
	}

	/**
	 * Posts the requested size as ints under "width" and "height" in message 105.
	 */
	@Override
	@JavascriptInterface
	public void resize(int width, int height) {
		Logger.log(LogLevel.Verbose, "resize bridge called with width:" + width
				+ " height:" + height);

		Message message = this.view.handler
				.obtainMessage(105);
		Bundle data = new Bundle();
		data.putInt("width", width);
		data.putInt("height", height);
		message.setData(data);
		this.view.handler.sendMessage(message);
	}

	@Override
	@JavascriptInterface
	public void resize(String optional) {
	}

	@Override
	@JavascriptInterface
	public void setOrientationProperty(String orientationProperties) {
	}

	/**
	 * Sends empty message 102 to the view's handler; hide uses 103.
	 */
	@Override
	@JavascriptInterface
	public void show() {
		Logger.log(LogLevel.Verbose, "show bridge called");
		view.handler
				.sendEmptyMessage(102);
	}

	/**
	 * Only logs the message; no alert is shown.
	 */
	@Override
	@JavascriptInterface
	public void showAlert(String message) {
		Logger.log(LogLevel.Verbose, "showAlert bridge called with message:"
				+ message);
	}

	@Override
	@JavascriptInterface
	public void storePicture(String url) {
	}

	/**
	 * Uses stop and stopAll, not the pause and resume pair that onVisibilityChanged uses.
	 */
	@Override
	public void stopAllMonitors() {
		this.networkMonitor.stop();
		this.orientationMonitor.stop();
		this.motionMonitor.stopAll();
		this.locationMonitor.stop();
	}
}
