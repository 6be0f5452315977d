/*
 * Callbacks for a player to report that it is prepared, has completed, or has failed.
 */
package com.skplanet.tad.mraid.controller.util;

public interface MraidPlayerListener {
    public void onComplete();
    public void onPrepared();
    public void onError();
}
