package com.rentanix.adlib.dlg;

/**
 * Compile-only shell: issue 12 (dialogs) fills it.
 */
public class DialogAdEntry {
	public String id;
	public String condition;
	public int maxCount;
	public int percent;
}
