/*
 * Holds one product native ad, including store, regular price and sale price, in public fields set
 * by the creating code and returned unchanged by the getters. The AdCallback passed at
 * construction receives every click with the click URL, landing URL and preferred browsers. It
 * receives the impression URL only on the first impression call made while it is set.
 */
package com.skplanet.tad.impl;

import android.content.Context;

import com.skplanet.tad.AdNative;
import com.skplanet.tad.NativeAd;
import com.skplanet.tad.NativeProductAd;
import com.skplanet.tad.controller.AdCallback;

import java.util.List;

public class NativeProductAdImpl extends NativeProductAd {

    private AdNative adNative;
    public AdCallback listener;

    public CharSequence headline;
    public List<NativeAd.Image> images;
    public CharSequence body;
    public NativeAd.Image logo;
    public CharSequence callToAction;
    public CharSequence store;
    public CharSequence price;
    public CharSequence salePrice;
    public String impressionUrl;
    public String landingUrl;
    public String clickUrl;
    public String[] preferredBrowsers;

    /**
     * Guards against repeat reporting and is flipped only after onImpression runs, so calls with
     * no listener leave it false.
     */
    private boolean impressionSent = false;

    public NativeProductAdImpl(AdNative adNative, AdCallback listener) {
        this.adNative = adNative;
        this.listener = listener;
    }

    @Override
    public final void click(Context context) {
        if (this.listener != null) {
            listener.onClick(clickUrl, landingUrl, preferredBrowsers);
        }
    }

    @Override
    public CharSequence getBody() {
        return body;
    }

    @Override
    public CharSequence getCallToAction() {
        return callToAction;
    }

    @Override
    public CharSequence getHeadline() {
        return headline;
    }

    @Override
    public List<NativeAd.Image> getImages() {
        return images;
    }

    @Override
    public NativeAd.Image getLogo() {
        return logo;
    }

    @Override
    public CharSequence getPrice() {
        return price;
    }

    @Override
    public CharSequence getSalePrice() {
        return salePrice;
    }

    @Override
    public CharSequence getStore() {
        return store;
    }

    @Override
    public final void impression(final Context context) {
        // Once the flag is set, later calls do nothing whatever the listener.
        if (impressionSent == false && this.listener != null) {
            this.listener.onImpression(impressionUrl);
            impressionSent = true;
        }
    }

}
