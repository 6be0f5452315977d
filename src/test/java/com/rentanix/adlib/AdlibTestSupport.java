package com.rentanix.adlib;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.rentanix.adlib.exad.view.NonLeakingWebView;
import com.rentanix.adlib.platform.AdlibPlatform;
import com.rentanix.adlib.stub.AdlibServer;

import java.util.ArrayList;
import java.util.List;

/** Shared set-up of the adlib tests: the stand-in server behind the manifest's gateway setting, and a recording handler. */
final class AdlibTestSupport {
	private AdlibTestSupport() {
	}

	/** Starts the stand-in and points the manifest meta-data ADLIB_GW_URL at it, as an app's manifest would. */
	static AdlibServer startServer() throws Exception {
		AdlibServer server = new AdlibServer();
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
				.applicationInfo.metaData.putString("ADLIB_GW_URL", server.gatewayUrl());
		newProcess();
		return server;
	}

	/** The shared state as a new app process has it: no first manager yet, the one-time setup still to run. */
	static void newProcess() {
		AdlibPlatform platform = AdlibPlatform.getInstance();
		platform.manager = null;
		platform.hasManager = false;
		platform.initialized = false;
		AdlibManagerCore.failCount = 0;
	}

	/** A main-thread handler that keeps every message as "what:obj". */
	static final class Events extends Handler {
		final List<String> seen = new ArrayList<String>();

		Events() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			seen.add(msg.what + ":" + msg.obj);
		}
	}

	/** The first web view under the group, or null. */
	static NonLeakingWebView findWebView(View view) {
		if (view instanceof NonLeakingWebView)
			return (NonLeakingWebView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				NonLeakingWebView found = findWebView(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/** What a WebView does once the ad's page has loaded. */
	static void finishPage(WebView webView) {
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
	}
}
