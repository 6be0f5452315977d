/*
 * Holds the identifiers an ad event needs; create builds one, turning the slot number into text,
 * and copy or clone duplicates it.
 */
package com.skplanet.tad.controller;

public class AdInfo implements Cloneable {
    public String clientId;
    public String slotNo;
    public String products;
    public String[] preferredBrowsers;
    public String requestId;

    public boolean testMode;

    public static AdInfo create(String clientId, int slotNo, String products, String[] preferredBrowsers, String requestId, boolean testMode) {
        AdInfo adInfo = new AdInfo();
        adInfo.clientId = clientId;
        adInfo.slotNo = slotNo + "";
        adInfo.products = products;
        adInfo.testMode = testMode;
        adInfo.preferredBrowsers = preferredBrowsers;
        adInfo.requestId = requestId;
        return adInfo;
    }

    /**
     * Object.clone makes a shallow copy, so the preferredBrowsers array is shared with the
     * original. Implementing Cloneable keeps super.clone from throwing.
     */
    public AdInfo copy() throws CloneNotSupportedException {
        return (AdInfo)super.clone();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
