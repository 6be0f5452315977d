/*
 * Abstract base that holds a view and a context for subclasses. The subclasses answer the
 * creative's calls, such as expand, resize, open, media and monitors, and the view's
 * confirmations. It supplies two helpers to them. One fills an object's int fields from JSON by
 * reflection; the other checks that a default size fits within the maximum screen size.
 */
package com.fsn.cauly.blackdragoncore.webbridge;

import android.content.Context;

import com.fsn.cauly.Y.ViewLayout;
import com.fsn.cauly.blackdragoncore.controls.BDMRAView;
import com.fsn.cauly.blackdragoncore.controls.ViewSizeType;

import java.lang.reflect.Field;

import org.json.JSONObject;

/** The Java side of a creative bridge: what the creative calls and what its view confirms. */
public abstract class BridgeController {
	protected BDMRAView view;
	protected Context context;

	public BridgeController(BDMRAView view, Context c) {
		this.view = view;
		this.context = c;
	}

	/** A new cls whose public int fields take the values of the same keys in json; absent keys keep defaults. */
	protected Object parseJson(JSONObject json, Class<?> cls)
			throws IllegalAccessException, InstantiationException {
		// newInstance needs an accessible no-argument constructor. Without one,
		// InstantiationException or IllegalAccessException reaches the caller.
		Object result = cls.newInstance();
		// getFields lists only public fields, inherited ones included, so private or protected
		// fields are never filled.
		for (Field field : cls.getFields()) {
			// Only int fields are set, and only for keys present. optInt converts numeric strings,
			// so {"width": "320"} sets width to 320, while a non-numeric value sets 0.
			if (field.getType() == int.class && json.has(field.getName()))
				field.setInt(result, json.optInt(field.getName()));
		}
		return result;
	}

	/** Whether the ad's default box has a size and fits on the screen. */
	protected boolean checkLayout(BDMRAView.Dimension defaultDim,
			BDMRAView.Dimension maxScreenDim, ViewLayout layout) {
		// For example, a default of 320x50 on a 360x640 screen passes. 0x50 fails because both
		// sides must be positive, and 400x50 fails on width.
		return defaultDim.width > 0 && defaultDim.height > 0
				&& defaultDim.width <= maxScreenDim.width
				&& defaultDim.height <= maxScreenDim.height;
	}

	/**
	 * Entry points for the creative's calls and the view's confirmations; each subclass decides
	 * what they do.
	 */
	public abstract void activate(String type);

	public abstract void deactivate(String feature);

	public abstract void cancelRecognizer();

	public abstract void close();

	public abstract void hide();

	public abstract void show();

	public abstract void confirmClose(ViewSizeType sizeMode);

	public abstract void confirmExpand();

	public abstract void confirmHide();

	public abstract void confirmResize();

	public abstract void confirmScreenChange();

	public abstract void confirmShow();

	public abstract void expand(String url);

	public abstract void expand(String dimension, String url, String properties);

	public abstract void fireErrorEvent(String message, String action);

	public abstract void fireStateChangeEvent(String state);

	public abstract void fireStateChangeEvent(String state, String data);

	public abstract void initializeBridge(boolean preInject);

	public abstract boolean initializeView(ViewLayout layout);

	public abstract void loadingCompleted();

	public abstract void onKeyboardChange(boolean isKeyboardShowing);

	public abstract void onVisibilityChanged(int visibility);

	public abstract void open(String url);

	public abstract void open(String url, boolean back,
			boolean forward, boolean refresh);

	public abstract void openMap(String url, boolean fullScreen);

	public abstract void playAudio(String url, String dimension, String properties);

	public abstract void playVideo(String url);

	public abstract void playVideo(String url, String dimension, String properties);

	public abstract void resize(int width, int height);

	public abstract void resize(String optional);

	public abstract void setOrientationProperty(String orientationProperties);

	public abstract void showAlert(String message);

	public abstract void storePicture(String url);

	public abstract void stopAllMonitors();
}
