package com.rentanix.adlib.platform.dynamic;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.AdlibAdListener;
import com.rentanix.adlib.AdlibImageAdView;
import com.rentanix.adlib.AdlibManagerCore;

/**
 * Compile-only shell: issue 12 (dialogs, dynamic ads) fills it.
 */
public class AdlibDynamicAdLoader {
	public boolean fallback = false;
	protected final Context context;
	protected final AdlibManagerCore manager;
	protected final int type;
	protected final int width;
	protected final int height;

	public AdlibDynamicAdLoader(Context context, AdlibManagerCore manager, int type, int width, int height) {
		this.context = context;
		this.manager = manager;
		this.type = type;
		this.width = width;
		this.height = height;
	}

	/** Until issue 12: no dynamic ad. */
	public void load(Handler handler) {
		if (handler != null) {
			handler.sendMessage(Message.obtain(handler, -1, "Fail Ad"));
		}
	}

	public void load(AdlibImageAdView view, AdlibAdListener listener) {
	}
}
