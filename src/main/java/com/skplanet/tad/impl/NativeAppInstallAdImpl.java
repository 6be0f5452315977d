/*
 * Holds the data of one app install native ad in public fields that the creating code fills, and
 * returns them unchanged through the getters. Clicks and impressions go to the AdCallback given at
 * construction. Every click sends the click URL, landing URL and preferred browsers, while the
 * impression URL is reported only once.
 */
package com.skplanet.tad.impl;

import android.content.Context;

import com.skplanet.tad.AdNative;
import com.skplanet.tad.NativeAd;
import com.skplanet.tad.NativeAppInstallAd;
import com.skplanet.tad.controller.AdCallback;

import java.util.List;

public class NativeAppInstallAdImpl extends NativeAppInstallAd {

    private AdNative adNative;
    public AdCallback listener;

    public CharSequence headline;
    public List<NativeAd.Image> images;
    public CharSequence body;
    public NativeAd.Image icon;
    public CharSequence callToAction;
    public Double starRating;
    public CharSequence store;
    public CharSequence price;
    public String impressionUrl;
    public String landingUrl;
    public String clickUrl;
    public String[] preferredBrowsers;

    /**
     * Becomes true only after onImpression has actually been called. An impression made while the
     * listener is null therefore does not count and can still be reported later.
     */
    private boolean impressionSent = false;

    public NativeAppInstallAdImpl(AdNative adNative, AdCallback listener) {
        this.adNative = adNative;
        this.listener = listener;
    }

    @Override
    public final void click(Context context) {
        // The URLs and browser list are passed exactly as the fields hold them, null included.
        if (this.listener != null) {
            listener.onClick(clickUrl, landingUrl, preferredBrowsers);
        }
    }

    @Override
    public final CharSequence getBody() {
        return body;
    }

    @Override
    public final CharSequence getCallToAction() {
        return callToAction;
    }


    @Override
    public final CharSequence getHeadline() {
        return headline;
    }

    @Override
    public final NativeAd.Image getIcon() {
        return icon;
    }

    @Override
    public final List<NativeAd.Image> getImages() {
        return images;
    }

    @Override
    public final CharSequence getPrice() {
        return price;
    }

    @Override
    public final Double getStarRating() {
        return starRating;
    }

    @Override
    public final CharSequence getStore() {
        return store;
    }

    @Override
    public final void impression(final Context context) {
        if (impressionSent == false && this.listener != null) {
            this.listener.onImpression(impressionUrl);
            impressionSent = true;
        }
    }

}
