/*
 * Callbacks an MraidView raises as it loads, resizes, expands, closes or is touched, each passing
 * the view that raised it.
 */
package com.skplanet.tad.mraid.view;

public interface MraidViewListener {
    public void onLoaded(MraidView view);
    public void onResized(MraidView view);
    public void onResizeClosed(MraidView view);
    public void onExpanded(MraidView view);
    public void onExpandClosed(MraidView view);
    public void onClosed(MraidView view);
    public void onTouched(MraidView view);
}
