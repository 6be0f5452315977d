package com.rentanix.adlib.dlg;

/**
 * Events of an AdlibDialogAd (AdlibManager.showAdDialog).
 */
public interface AdlibDialogAdListener {
	/** The dialog's button was pressed; the dialog closes. */
	void onButtonClick();

	/** The ad in the dialog was tapped and its link opened. */
	void onAdClick();
}
