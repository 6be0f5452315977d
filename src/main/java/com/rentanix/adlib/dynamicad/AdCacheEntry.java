/*
 * Mutable record of one ad key's last request outcome, kept in DynamicAdManager's cache with retry
 * step and time.
 */
package com.rentanix.adlib.dynamicad;

import android.view.ViewGroup;

import java.util.Date;

public final class AdCacheEntry {
	public boolean expired = false;
	
	public int status = 0;
	
	public int retryIndex = 0;
	
	public int refreshInterval = 60;
	
	public int expiryInterval = 60;
	
	public ViewGroup view = null;
	
	public Date timestamp;
}
