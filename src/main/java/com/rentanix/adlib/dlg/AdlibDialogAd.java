package com.rentanix.adlib.dlg;

import android.app.Dialog;
import android.content.Context;

/**
 * Compile-only shell: issue 12 (dialogs) fills it.
 */
public class AdlibDialogAd extends Dialog {
	public String title;
	public String message;
	public String buttonText;
	public int posX;
	public int posY;
	public int width;
	public int height;
	public int gravity;
	public AdlibDialogAdListener listener;

	public AdlibDialogAd(Context context) {
		super(context);
	}

	public void setAd(int mode, Object data, String key) {
	}
}
