package com.rentanix.adlib.dynamicad;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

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
	
	/**
	 * Requests the ad of adKey for requestCode (1 banner, 2 interstitial or image) with the given
	 * values, one at a time: while one is loading, another load is dropped. The answer goes to
	 * listener.
	 */
	public void load(JSONObject params) {
		if (context == null || loading) {
			return;
		}
		loading = true;
		try {
			JSONObject request = (params != null) ? params : new JSONObject();
			request.put("key", adKey);
			request.put("type", requestCode);
			request.put("adListener", new AdResponseListener() {
				@Override
				public void onSuccess(JSONObject json) {
					loading = false;
					if (listener != null) listener.onSuccess(json);
				}
				
				@Override
				public void onError(int errorCode) {
					loading = false;
					if (listener != null) listener.onError(errorCode);
				}
			});
			DynamicAdManager.getInstance().request(request);
		} catch (JSONException e) {
			loading = false;
		}
	}
	
}
