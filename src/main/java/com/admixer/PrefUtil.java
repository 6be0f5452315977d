/*
 * Opens a named SharedPreferences file that is private to the app.
 */
package com.admixer;

import android.content.Context;
import android.content.SharedPreferences;

class PrefUtil {
	static SharedPreferences getPref(Context context, String name) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}
}
