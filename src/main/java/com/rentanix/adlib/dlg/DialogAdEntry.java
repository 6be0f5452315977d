/*
 * Parses one entry object. id and max are required and throw JSONException when missing; condition
 * falls back to "x" when missing or empty, and percent falls back to 100.
 */
package com.rentanix.adlib.dlg;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One dialog of the config's "inters" list: its id, the app level condition ("x", "<=n", ">=n",
 * "=n"), how often it may be shown and the chance in percent that it is.
 */
public class DialogAdEntry {
	public String id;
	public String condition;
	public int maxCount;
	public int percent;

	DialogAdEntry(JSONObject json) throws JSONException {
		id = json.getString("id");
		condition = json.optString("condition", "x");
		if (condition.equals("")) {
			condition = "x";
		}
		maxCount = json.getInt("max");
		percent = json.optInt("percent", 100);
	}
}
