/*
 * Draws a view into a new ARGB bitmap of the view's current size. A view that hasn't been laid out
 * has a size of zero, and Bitmap.createBitmap throws for it.
 */
package com.admixer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

class ImageUtil {
	/** A snapshot of what the view draws at its current size. */
	static Bitmap createBitmapFromView(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
