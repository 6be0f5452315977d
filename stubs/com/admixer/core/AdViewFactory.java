/*
 * Stand-in for the downloaded com.admixer core module (admixer.apk): its factory. The app finds it
 * by reflection through the DexClassLoader that loads the module, which asks the app's class
 * loader first. It keeps the settings the SDK hands it ("0" impression, "2" click, "4" house ad
 * and "8" ncpi request URLs, "3" ad id, ...) and makes the house ad objects.
 */
package com.admixer.core;

import android.content.Context;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class AdViewFactory {
	static final Map<String, Object> settings = new HashMap<String, Object>();

	public AdViewFactory() {
	}

	public String getVersion() {
		return "1.0";
	}

	public boolean isSupportInterstitialAd() {
		return true;
	}

	public View createAdView(Context context) {
		return createAdpackView(context);
	}

	public Object createInterstitialAdView(Context context) {
		return createAdpackInterstitial();
	}

	public void setAdObject(String key, Object value) {
		synchronized (settings) {
			settings.put(key, value);
		}
	}

	public View createAdpackView(Context context) {
		return new AdpackBanner(context);
	}

	public Object createAdpackInterstitial() {
		return new AdpackInterstitial();
	}

	static Object setting(String key) {
		synchronized (settings) {
			return settings.get(key);
		}
	}
}
