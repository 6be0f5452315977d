package com.skplanet.tad.controller;

public class AdInfo implements Cloneable {
    public String adSlot;
    public String slotType;
    public String products;
    public String[] tags;
    public String requestId;

    public boolean testMode;

    public static AdInfo create(String adSlot, int slotType, String products, String[] tags, String requestId, boolean testMode) {
        AdInfo adInfo = new AdInfo();
        adInfo.adSlot = adSlot;
        adInfo.slotType = slotType + "";
        adInfo.products = products;
        adInfo.testMode = testMode;
        adInfo.tags = tags;
        adInfo.requestId = requestId;
        return adInfo;
    }

    public AdInfo copy() throws CloneNotSupportedException {
        return (AdInfo)super.clone();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
