/*
 * Package-private class holding a BDMRAView reference in a package-visible field.
 */
package com.fsn.cauly.blackdragoncore.webbridge;

import com.fsn.cauly.blackdragoncore.controls.BDMRAView;

class MraidBridgeController {
	BDMRAView view;
}
