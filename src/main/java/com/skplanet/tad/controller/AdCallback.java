/*
 * Callbacks that report an ad impression URL, and a click with its landing details.
 */
package com.skplanet.tad.controller;

public interface AdCallback {
    void onImpression(String url);
    void onClick(String clickUrl, String landingUrl, String[] preferredBrowsers);
}
