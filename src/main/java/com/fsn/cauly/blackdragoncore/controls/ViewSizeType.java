/*
 * Four size modes a view can be in; BridgeController.confirmClose takes one of them.
 */
package com.fsn.cauly.blackdragoncore.controls;

public enum ViewSizeType {
	DEFAULT, RESIZED, MAX_SIZE, MAX_SCREEN
}
