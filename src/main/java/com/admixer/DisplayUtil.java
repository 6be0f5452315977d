/*
 * Converts between dp and pixels using the display density and reads the default display size,
 * optionally normalised to portrait. It also measures or scales a colour's brightness.
 */
package com.admixer;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class DisplayUtil {

	/**
	 * @param dp 원하는 dp
	 * @return dp에 맞는 픽셀 값
	 */
	public static int PixelFromDP(Context context, float dp){
	    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	    // The cast truncates: 10.5 dp at density 1.5 is 15.75 and becomes 15 px.
	    return (int) (dp * metrics.density);
	}
	
	/**
	 * @param pixel 원하는 픽셀
	 * @return 픽셀에 맞는 dp 값
	 */
	public static float DPFromPixel(Context context, int pixel){
	    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	    return pixel / metrics.density;
	}

	public static int getDisplayHeight(Context context) {
		return getDisplayHeight(context, false);
	}
	
	public static int getDisplayHeight(Context context, boolean asPortrait) {
		int height;
		
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		height = display.getHeight();
		// As portrait, the larger side is taken as the height. On a 1920x1080 landscape screen
		// this gives 1920, and getDisplayWidth gives 1080.
		if(asPortrait) {
			int otherHeight = display.getWidth();
			
			if(height < otherHeight) {
				height = otherHeight;
			}
		}
		
		return height;
	}
	
	public static int getDisplayWidth(Context context) {
		return getDisplayWidth(context, false);
	}
	
	public static int getDisplayWidth(Context context, boolean asPortrait) {
		int width;
		
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		width = display.getWidth();
		if(asPortrait) {
			int height = display.getHeight();
			
			// limit the width to the display height
			if(width > height) {
				width = height;
			}
		}
		return width;
	}
	
	/**
	 * 주어진 색상의 밝기 값을 반환합니다.
	 * 
	 * @param color 색상 값
	 * @return 밝기 값
	 */
	public static float getColorBrightness(int color) {
		int red   = Color.red(color);
		int green = Color.green(color);
		int blue  = Color.blue(color);
		
		// The weights 0.3, 0.59 and 0.11 sum to 1, so the result runs from 0 for black to 1 for
		// white.
		return (float)(red * 0.3 / 255 + green * 0.59 / 255 + blue * 0.11 / 255 );
	}
	
	public static int setColorBrightness(int color, float brightness) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		
		hsv[2] *= brightness;
		// The value is capped at 1 so factors above 1 cannot push it out of range. HSVToColor
		// returns an opaque colour, so the input's alpha is not kept.
		if(hsv[2] > 1) hsv[2] = 1;
		
		return Color.HSVToColor(hsv);
	}
	
}
