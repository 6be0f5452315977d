/*
 * Shared ad state: the source JSON plus interval (default 20) and count (default 0).
 */
package com.rentanix.adlib.ads;

import org.json.JSONObject;

public abstract class AdBase {
	protected JSONObject json;
	protected int interval			= 20;
	protected int count				= 0;
}
