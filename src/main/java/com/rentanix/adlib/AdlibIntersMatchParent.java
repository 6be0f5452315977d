/*
 * Serves as the base for full-size interstitial views. Subclasses implement checkValidation, show
 * and stop, may override the empty lifecycle hooks, and can report to the Handler stored by
 * setIntersHandler. The dialog flag is set through setDialog.
 */
package com.rentanix.adlib;

import android.content.Context;
import android.os.Handler;
import android.widget.RelativeLayout;

public abstract class AdlibIntersMatchParent extends RelativeLayout {

	public Handler intersHandler = null;
	
	protected boolean dialog = false;
	
	public AdlibIntersMatchParent(Context context) {
		super(context);
	}

	public abstract boolean checkValidation(Object res_data);
	
	public void onDestroy(){
		
	}
	
	public void onPause(){
		
	}
	public void onResume(){
		
	}

	public void setDialog(boolean dialog){
	    this.dialog = dialog;
	}
	
	public void setIntersHandler(Handler intersHandler){
		this.intersHandler = intersHandler;
	}
	
	public abstract void show();
	
	public abstract void stop();
}
