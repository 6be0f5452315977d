/*
 * Runs on a ThreadCommand worker thread. It parses the single string that AdvertisingIdHelper
 * returns and stores the id and the limit flag in Common; a null value leaves both as they were.
 */
package com.admixer;

import android.content.Context;

import com.rentanix.adlib.AdvertisingIdHelper;

/**
 * Reads the advertising id on a worker thread and records it, with its limit-tracking flag, for
 * the logs and the house-ad module. Always completes, with or without an id.
 */
class GetAndroidAdIdCommand extends ThreadCommand {
	Context context;

	/** The last three arguments are accepted as the callers pass them and not used. */
	public GetAndroidAdIdCommand(Context context, Object unusedParam, boolean unusedFlag, int unusedValue) {
		this.context = context.getApplicationContext();
	}

	@Override
	public void handleCommand() {
		// "<prefix>:<id>@y" (tracking limited) or "...@n", or null
		String value = AdvertisingIdHelper.getInstance().getAdvertisingId(context);
		if (value == null) {
			return;
		}
		int at = value.lastIndexOf('@');
		// Example: "g:abc-123@y" gives the id "abc-123" and limited true. With no '@' the id runs
		// to the end of the string and limited is false. With no ':', indexOf gives -1, so the id
		// starts at index 0.
		String id = value.substring(value.indexOf(':') + 1, at < 0 ? value.length() : at);
		Common.setAndroidAdId(id);
		Common.setAdIdLimited(at >= 0 && value.substring(at + 1).equals("y"));
	}
}
