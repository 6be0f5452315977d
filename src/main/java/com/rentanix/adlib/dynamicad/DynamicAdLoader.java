package com.rentanix.adlib.dynamicad;

import android.content.Context;
import android.util.Log;

public final class DynamicAdLoader {
	
	public Context context = null;
	
	public String adKey = null;
	
	public AdResponseListener listener = null;
	
	public int requestCode = 0;
	
	public boolean loading = false;
	
	public DynamicAdLoader(Context context) {
		// With a null context the loader stays unset and the shared manager keeps its previous
		// context.
		if (context == null) {
			Log.e("ADLIB_SDK","Context cannot be null.");
		} else {
			
			this.context = context;
			this.adKey = null;
			
			DynamicAdManager manager = DynamicAdManager.getInstance();
			manager.context = context;
		}
	}
	
}
