package com.rentanix.adlib.dlg;

/**
 * Compile-only shell: issue 12 (dialogs) fills it.
 */
public interface AdlibDialogAdListener {
}
