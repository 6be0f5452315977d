/*
 * Wraps an already loaded Drawable and its source Uri as a native ad image. Both getters return
 * the constructor's values, or whatever later replaces the public fields.
 */
package com.skplanet.tad.impl;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.skplanet.tad.NativeAd;

public class DrawableImage extends NativeAd.Image {

    public Drawable drawable;
    public Uri uri;

    public DrawableImage(final Drawable drawable, Uri uri) {
        this.drawable = drawable;
        this.uri = uri;
    }

    @Override
    public Drawable getDrawable() {
        return this.drawable;
    }

    @Override
    public Uri getUri() {
        return this.uri;
    }

}
