package com.rentanix.adlib.platform.interstitial;

import android.content.Context;
import android.os.Handler;

import com.rentanix.adlib.AdlibManagerCore;

/**
 * Compile-only shell: issue 11 (interstitials) fills it.
 */
public class InterstitialAdLoader {
	public boolean matchParent = false;
	protected final Context context;
	protected final AdlibManagerCore manager;
	protected final boolean view;
	protected final boolean fullMode;

	public InterstitialAdLoader(Context context, AdlibManagerCore manager, boolean view) {
		this(context, manager, view, false);
	}

	public InterstitialAdLoader(Context context, AdlibManagerCore manager, boolean view, boolean fullMode) {
		this.context = context;
		this.manager = manager;
		this.view = view;
		this.fullMode = fullMode;
	}

	public void load(Handler handler) {
		load(handler, 0, 0);
	}

	/** Until issue 11: no interstitial. */
	public void load(Handler handler, int width, int height) {
		if (handler != null) {
			handler.sendEmptyMessage(-1);
		}
	}
}
