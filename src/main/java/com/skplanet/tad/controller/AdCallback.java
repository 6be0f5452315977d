package com.skplanet.tad.controller;

public interface AdCallback {
    void onResult(String result);
    void onResultWithIds(String result, String requestId, String[] images);
}
