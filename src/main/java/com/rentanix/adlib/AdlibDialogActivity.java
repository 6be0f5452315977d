package com.rentanix.adlib;

import android.app.Activity;

/**
 * Compile-only shell: issue 11 (interstitials) fills it.
 */
public class AdlibDialogActivity extends Activity {
}
