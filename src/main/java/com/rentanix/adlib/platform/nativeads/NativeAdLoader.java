package com.rentanix.adlib.platform.nativeads;

import android.content.Context;

import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.AdlibManagerCore;

import java.util.ArrayList;

/**
 * Compile-only shell: issue 10 (native ads and video) fills it.
 */
public class NativeAdLoader {

	public class NativeImageAdCallback {
	}

	public class Request {
		public String adlibKey;
		public NativeImageAdCallback callback;

		public void query(AdlibConfig.ContentType type) throws Exception {
		}
	}

	public boolean autoLoad = true;
	public boolean querying = false;
	public AdlibManagerCore manager;
	public String adlibKey;
	public AdlibNativeImageAdListener imageListener;
	public NativeImageAdCallback imageCallback;
	public AdlibNativeAdListener adListener;
	public ArrayList<AdlibNativeAdListener> listeners = new ArrayList<AdlibNativeAdListener>();
	public final Request request = new Request();
	protected final Context context;

	public NativeAdLoader(Context context, AdlibManagerCore manager) {
		this.context = context;
		this.manager = manager;
	}

	public void load(AdlibConfig.ContentType type, AdlibNativeAdListener listener) {
	}
}
