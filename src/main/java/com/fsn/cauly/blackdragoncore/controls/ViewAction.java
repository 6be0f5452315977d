/*
 * The two kinds of opening a view can report to its owner: a page or a map.
 */
package com.fsn.cauly.blackdragoncore.controls;

/** A click-through the creative asked for, told to the view's owner. */
public enum ViewAction {
	OPEN, OPEN_MAP
}
