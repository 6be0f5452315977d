/*
 * Tracks native ad layouts that are direct children of one container and pauses or resumes each
 * one by how much of its banner lies inside the container's visible rectangle. getView builds or
 * recycles such a layout for an adapter row. updateLayoutVisibility does the checks and is
 * triggered by onResume after 100 ms, by the one-shot layout listener from update, by an idle
 * scroll state, or by the throttled scroll listener. Layouts that fall out of view are paused and
 * dropped from the tracked list, so onDestroy destroys only those still tracked at that time.
 */
package com.rentanix.adlib.platform.nativeads;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;

import com.rentanix.adlib.nativead.layout.AdlibNativeLayout;
import com.rentanix.adlib.nativead.view.Banner;

import java.util.ArrayList;

public class AdlibNativeHelper {
    private Context context;
    private ViewGroup container;
    /**
     * Overwritten on each getView call, so it only holds the holder of the last row built or
     * recycled.
     */
    private LayoutHolder holder;
    /**
     * Milliseconds; it is both the minimum gap between scheduled updates and the delay before each
     * one runs.
     */
    private final int throttleInterval = 500;

    /**
     * Layouts found on screen at the last visibility update; an entry leaves the list once it
     * scrolls out of view.
     */
    private ArrayList<AdlibNativeLayout> layouts = new ArrayList<>();

    public AdlibNativeHelper(Context context, ViewGroup container){
        this.context = context;
        this.container = container;
    }

    /**
     * A recycled convertView is expected to carry the LayoutHolder tag set when it was created;
     * layoutID is used only when a new layout is built.
     */
    public View getView(View convertView, AdlibNativeItem adItem, int layoutID) {
        View view = convertView;
        try {
            if(view == null) {
                view = new AdlibNativeLayout(context, layoutID);
                holder = new LayoutHolder();
                holder.layout = (AdlibNativeLayout) view;
                view.setTag(holder);
            }else{
                holder = (LayoutHolder)view.getTag();
            }

            // A null item returns the layout unchanged, so a recycled row keeps its previous ad.
            if(adItem == null){
                return view;
            }
            holder.layout.setAdsData(adItem);
        } catch (Exception e) {
            // On failure the layout is emptied so that no half-filled ad is shown.
            if (holder != null && holder.layout != null) {
                holder.layout.removeAllViews();
            }
        }
        return view;
    }

    /**
     * Runs the same position tests as updateLayoutVisibility but leaves the tracked list alone:
     * banners out of view only get their video paused, and banners more than half visible get the
     * whole layout paused.
     */
    public void onPause(){
        if(container != null){
            ArrayList<AdlibNativeLayout> tempList = new ArrayList<>();
            for (int i = 0; i < container.getChildCount(); i++) {
                View temp = container.getChildAt(i);
                if(temp instanceof AdlibNativeLayout){
                    if(!tempList.contains((AdlibNativeLayout) temp)) {
                        tempList.add((AdlibNativeLayout) temp);
                    }
                }
            }

            Rect parrentVisibleRect = new Rect();
            // Screen coordinates, the same space that getLocationOnScreen uses for the banner.
            container.getGlobalVisibleRect(parrentVisibleRect);

            for(int i = 0; i < tempList.size(); i++){
                AdlibNativeLayout layout = tempList.get(i);
                if(layout.banner != null) {
                    Rect childVisibleRect = new Rect();
                    layout.banner.getGlobalVisibleRect(childVisibleRect);

                    int[] childYpos = {0, 0};
                    layout.banner.getLocationOnScreen(childYpos);

                    // Example: with the parent's top at 200 and the banner's top at 50 with height
                    // 100, 50 <= 200 and 100 < 150, so the banner lies wholly above the parent.
                    // With height 160, 160 < 150 fails and the other cases are tried.
                    if( (childYpos[1] <= parrentVisibleRect.top) && (layout.banner.getHeight() < Math.abs( (childYpos[1]-parrentVisibleRect.top )) ) ) {
                        try {
                            if (layout.banner != null && layout.banner.videoPlayer != null) {
                                layout.banner.videoPlayer.pause();
                            }
                        } catch (Exception e) {
                        }
                    }else if(parrentVisibleRect.bottom < childVisibleRect.top){
                        try {
                            if (layout.banner != null && layout.banner.videoPlayer != null) {
                                layout.banner.videoPlayer.pause();
                            }
                        } catch (Exception e) {
                        }
                    }else {
                        // For a 300-pixel banner more than 150 pixels must be visible before
                        // layout.onPause is called; otherwise only the video player is paused.
                        if (layout.banner.isShown() && childVisibleRect.height() > layout.banner.getHeight() /2) {
                            layout.onPause();
                        } else {
                            try {
                                if (layout.banner != null && layout.banner.videoPlayer != null) {
                                    layout.banner.videoPlayer.pause();
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
            tempList.clear();
        }
    }

    public void onResume() {
        if (container != null) {
            // The 100 ms delay gives the container time to lay out before positions are read.
            container.postDelayed(new Runnable() {

                @Override
                public void run() {
                    updateLayoutVisibility(container);
                }

            }, 100);
        }
    }

    /**
     * Only layouts still tracked from the last visibility update are destroyed. The container is
     * let go, so updates still queued find none and track nothing.
     */
    public void onDestroy(){

        for(AdlibNativeLayout layout : layouts){
            layout.onDestroy();
        }
        if(layouts != null) {
            layouts.clear();
        }
        // The listeners are removed while container is still set, because removal goes through its
        // ViewTreeObserver.
        removeScrollListener(container);
        removeLayoutListener(container);
        container = null;
    }

    /**
     * Adds every AdlibNativeLayout child not yet tracked, then tests each tracked layout; a layout
     * that is no longer a child stays tracked and is still tested.
     */
    private void updateLayoutVisibility(ViewGroup container) {
        if(container != null) {
            for (int i = 0; i < container.getChildCount(); i++) {
                View temp = container.getChildAt(i);
                if (temp instanceof AdlibNativeLayout) {
                    if (!layouts.contains((AdlibNativeLayout) temp)) {
                        layouts.add((AdlibNativeLayout) temp);
                    }
                }
            }

            Rect parrentVisibleRect = new Rect();
            container.getGlobalVisibleRect(parrentVisibleRect);

            // The walk runs backwards so that removing an entry does not skip the next one.
            for (int i = layouts.size() - 1; i >= 0; i--) {
                AdlibNativeLayout layout = layouts.get(i);
                if (layout.banner != null) {

                    Rect childVisibleRect = new Rect();
                    layout.banner.getGlobalVisibleRect(childVisibleRect);

                    int[] childYpos = {0, 0};
                    layout.banner.getLocationOnScreen(childYpos);

                    if ((childYpos[1] <= parrentVisibleRect.top) && (layout.banner.getHeight() < Math.abs((childYpos[1] - parrentVisibleRect.top)))) {
                        layout.onPause();
                        layouts.remove(layout);
                    } else if (parrentVisibleRect.bottom < childVisibleRect.top) {
                        layout.onPause();
                        layouts.remove(layout);
                    } else {
                        // A layout paused and dropped here is added again on the next update if it
                        // is still a child of the container.
                        if (layout.banner.isShown() && childVisibleRect.height() > layout.banner.getHeight() / 2) {
                            layout.onResume();
                        } else {
                            layout.onPause();
                            layouts.remove(layout);
                        }
                    }
                }
            }
        }
    }

    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = null;
    private void removeLayoutListener(View view) {
        if (view != null && globalLayoutListener != null) {
            // Below API 16 only the older removeGlobalOnLayoutListener name exists.
            if (Build.VERSION.SDK_INT >= 16) {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
            } else {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
            }
            // Clearing the field makes a second call a no-op.
            globalLayoutListener = null;
        }
    }

    /**
     * The listener is one-shot: it removes itself on the first global layout, then runs an update.
     * Calling update again replaces a listener that has not fired yet. The container field is read
     * when the listener fires, so after onDestroy it does nothing.
     */
    public void update() {
        if (container != null) {
            if (globalLayoutListener != null) {
                removeLayoutListener(container);
            }
            globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    ViewGroup targetView = container;
                    if (targetView != null) {
                        removeLayoutListener(targetView);
                        updateLayoutVisibility(targetView);
                    }
                }

            };
            container.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    private ViewTreeObserver.OnScrollChangedListener scrollChangedListener = null;
    private long lastScrollTime = 0;
    /**
     * Set by onScrollStateChanged and never set back to false in this class; once it is set, the
     * next scroll change unregisters the scroll listener.
     */
    private boolean scrollIdle = false;
    private Runnable updateRunnable = new Runnable() {

        @Override
        public void run() {
            updateLayoutVisibility(container);
        }

    };

    /**
     * Expected to be forwarded from an AbsListView.OnScrollListener; on idle it updates at once,
     * using the list view passed in rather than the container field.
     */
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            if (!scrollIdle) {
                scrollIdle = true;
            }
            updateLayoutVisibility(view);
        }
    }

    /**
     * Throttle example: lastScrollTime starts at 0, so the first event always schedules an update.
     * Events at 1000, 1200 and 1600 ms schedule updates at 1500 and 2100 ms, and the event at 1200
     * is ignored because only 200 ms have passed.
     */
    public void registerScrollChangedListener() {
        if (container != null) {
            if (scrollChangedListener != null) {
                removeScrollListener(container);
            }
            scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {

                @Override
                public void onScrollChanged() {
                    ViewGroup targetView = container;
                    if (targetView != null) {
                        if (scrollIdle) {
                            if (scrollChangedListener != null) {
                                removeScrollListener(targetView);
                            }
                            // The scheduled update is cancelled, since the idle-state handler has
                            // already run one.
                            targetView.removeCallbacks(updateRunnable);
                        } else {
                            long now = System.currentTimeMillis();
                            if (throttleInterval < now - lastScrollTime) {
                                lastScrollTime = now;
                                // Only one update is ever queued; a newer one replaces the pending
                                // one.
                                targetView.removeCallbacks(updateRunnable);
                                targetView.postDelayed(updateRunnable, throttleInterval);
                            }
                        }
                    }
                }

            };
            container.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
        }
    }

    /**
     * Clearing the field lets later calls and the check in the scroll listener see that the
     * listener is gone.
     */
    private void removeScrollListener(View view) {
        if (scrollChangedListener != null) {
            view.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
            scrollChangedListener = null;
        }
    }

    /**
     * Only a tracked layout is paused and destroyed; an untracked one is left as it is.
     */
    public void removeNativeLayout(AdlibNativeLayout temp) {
        if(temp != null && layouts.contains(temp)) {
            layouts.remove(temp);
            temp.onPause();
            temp.onDestroy();
        }
    }

    /**
     * Stored as the row view's tag so that a recycled row finds its layout without a cast of the
     * view itself.
     */
    public final class LayoutHolder {
        AdlibNativeLayout layout;
    }
}
