/*
 * Dialog click handler that cancels the clicked dialog, whichever button was pressed.
 */
package com.fsn.cauly.blackdragoncore.webbridge;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {

	final DialogOwner owner;

	CancelDialogListener(DialogOwner owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
