/*
 * Hosts a publisher's layout resource and fills it with one native ad at a time. The constructor
 * inflates the layout and walks its tree. For each marker type (GoButton, Icon, Title, Subtitle,
 * Description, Banner) it keeps the last view found, and it gives every match a click handler that
 * calls AdlibPlatform.handleClick with the bound ad's click URL and key. setAdsData copies an
 * image or video item's text and media into those views and clears the impression flag. The next
 * onLayout then sends an image ad's impression URL once and records it in NativeAdCache. onPause,
 * onResume and onDestroy go to the Banner, which passes them to its video player.
 */
package com.rentanix.adlib.nativead.layout;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.rentanix.adlib.nativead.NativeAdCache;
import com.rentanix.adlib.nativead.aditem.AdlibNativeBannerI;
import com.rentanix.adlib.nativead.aditem.AdlibNativeBannerV;
import com.rentanix.adlib.nativead.aditem.AdlibNativeCommon;
import com.rentanix.adlib.nativead.view.Banner;
import com.rentanix.adlib.nativead.view.Description;
import com.rentanix.adlib.nativead.view.GoButton;
import com.rentanix.adlib.nativead.view.Icon;
import com.rentanix.adlib.nativead.view.Subtitle;
import com.rentanix.adlib.nativead.view.Title;
import com.rentanix.adlib.nativead.view.VideoPlayer;
import com.rentanix.adlib.platform.AdlibPlatform;
import com.rentanix.adlib.platform.nativeads.AdlibNativeItem;
import com.rentanix.adlib.util.HttpRequestTask;

@RemoteViews.RemoteView
public class AdlibNativeLayout extends FrameLayout {

    /**
     * Zero means no layout: inflateLayout then only logs and adds no views.
     */
    private int layoutResId = 0;
    /**
     * Key of the bound item, taken from AdlibNativeItem.key in setAdsData and passed with every
     * click.
     */
    private String adId = null;
    private ViewGroup layoutView;
    private LayoutInflater inflater = null;

    /**
     * The bound item. setAdsData makes it the same object as exactly one of imageBannerItem or
     * videoBannerItem. Click handlers read its clickUrl, and onLayout reads its impressionUrl.
     */
    private AdlibNativeCommon adData;
    private AdlibNativeBannerI imageBannerItem;
    private AdlibNativeBannerV videoBannerItem;

    /**
     * True once onLayout has handled the current binding. setAdsData resets it as its last step,
     * so each newly bound ad gets one impression attempt on the following layout pass.
     */
    private boolean impressionSent = false;
    private GoButton goButton;
    private Icon icon;
    private Title title;
    private Subtitle subtitle;
    private Description description;
    /**
     * Holds the ImageView or VideoPlayer child that setAdsData swaps according to the ad type.
     */
    public Banner banner;

    /**
     * Returning false shows a child's pressed state at once instead of waiting for scroll
     * detection, as suits a container that does not scroll.
     */
    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    public AdlibNativeLayout(Context context, int layoutResId) {
        super(context);
        this.layoutResId = layoutResId;
        // The inflater is fetched before inflateLayout, which does nothing without it.
        if (this.inflater == null) {
            this.inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        inflateLayout();
    }

    private void inflateLayout() {
        if (this.inflater != null) {
            if (this.layoutResId == 0) {
                Log.e("ADLIB_SDK", "'" + layoutResId + "' layout is not found");
            } else {
                // No parent is passed, so the root's own layout attributes from the XML are not
                // applied; addView then gives it this FrameLayout's default parameters.
                ViewGroup layoutView = (ViewGroup) this.inflater.inflate(
                        layoutResId, null);
                this.layoutView = layoutView;
                addView(layoutView);
                // Binding happens right after inflation, so the marker fields are set before any
                // setAdsData call fills them.
                bindChildViews(layoutView);
            }
        }
    }

    /**
     * Depth-first walk. A view that matches a marker type is taken and not searched further.
     * Banner, itself a FrameLayout, is matched before the generic ViewGroup branch, so its
     * children are skipped. If two views share a type, both get click handlers, but the field
     * keeps the later one, and only that one receives ad data.
     */
    private void bindChildViews(ViewGroup layoutView) {

        for (int i = 0; i < layoutView.getChildCount(); i++) {

            View v = layoutView.getChildAt(i);

            if (v instanceof GoButton) {
                goButton = (GoButton) v;
                // The button clicks through for both image and video ads. Any exception, such as
                // adData still being null before the first setAdsData, is swallowed and the tap
                // does nothing.
                goButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            AdlibPlatform
                                    .getInstance()
                                    .handleClick(AdlibNativeLayout.this.getContext(),
                                            AdlibNativeLayout.this.adData.clickUrl,
                                            AdlibNativeLayout.this.adId, 1, 4,
                                            2);
                        } catch (Exception e) {
                        }
                    }
                });
            } else if (v instanceof Icon) {
                icon = (Icon) v;
                // Clicks through only while an image ad is bound. With a video ad, imageBannerItem
                // is null, and taps on the icon, title, subtitle, description and banner do
                // nothing here.
                icon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (AdlibNativeLayout.this.imageBannerItem != null) {
                            try {
                                AdlibPlatform
                                        .getInstance()
                                        .handleClick(AdlibNativeLayout.this.getContext(),
                                                AdlibNativeLayout.this.adData.clickUrl,
                                                AdlibNativeLayout.this.adId, 1,
                                                4, 2);
                            } catch (Exception e) {
                            }
                        }
                    }
                });
            } else if (v instanceof Title) {
                title = (Title) v;
                title.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (AdlibNativeLayout.this.imageBannerItem != null) {
                            try {
                                AdlibPlatform
                                        .getInstance()
                                        .handleClick(AdlibNativeLayout.this.getContext(),
                                                AdlibNativeLayout.this.adData.clickUrl,
                                                AdlibNativeLayout.this.adId, 1,
                                                4, 2);
                            } catch (Exception e) {
                            }
                        }
                    }
                });
            } else if (v instanceof Subtitle) {
                subtitle = (Subtitle) v;
                subtitle.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (AdlibNativeLayout.this.imageBannerItem != null) {
                            try {
                                AdlibPlatform
                                        .getInstance()
                                        .handleClick(AdlibNativeLayout.this.getContext(),
                                                AdlibNativeLayout.this.adData.clickUrl,
                                                AdlibNativeLayout.this.adId, 1,
                                                4, 2);
                            } catch (Exception e) {
                            }
                        }
                    }
                });
            } else if (v instanceof Description) {
                description = (Description) v;
                description.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (AdlibNativeLayout.this.imageBannerItem != null) {
                            try {
                                AdlibPlatform
                                        .getInstance()
                                        .handleClick(AdlibNativeLayout.this.getContext(),
                                                AdlibNativeLayout.this.adData.clickUrl,
                                                AdlibNativeLayout.this.adId, 1,
                                                4, 2);
                            } catch (Exception e) {
                            }
                        }
                    }
                });
            } else if (v instanceof Banner) {
                banner = (Banner) v;
                banner.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (AdlibNativeLayout.this.imageBannerItem != null) {
                            try {
                                AdlibPlatform
                                        .getInstance()
                                        .handleClick(AdlibNativeLayout.this.getContext(),
                                                AdlibNativeLayout.this.adData.clickUrl,
                                                AdlibNativeLayout.this.adId, 1,
                                                4, 2);
                            } catch (Exception e) {
                            }
                        }
                    }
                });
            } else if (v instanceof ViewGroup) {
                // Plain containers are searched recursively for marker views.
                bindChildViews((ViewGroup) v);
            }
        }
    }

    /**
     * Releases the banner's video player if there is one; any exception is ignored.
     */
    public void onDestroy() {
        try {
            if (banner != null)
                banner.onDestroy();
        } catch (Exception e) {
        }
    }

    /**
     * Pause and resume reach only the banner's video player. After an image ad is bound there is
     * none, so these calls do nothing.
     */
    public void onPause() {
        try {
            if (banner != null)
                banner.onPause();
        } catch (Exception e) {
        }
    }

    public void onResume() {
        try {
            if (banner != null)
                banner.onResume();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Nothing is sent until an ad is bound.
        if (this.adData != null)
            try {
                if (!this.impressionSent) {
                    // The flag is set before the request, so later layout passes for the same
                    // binding send nothing, even if this request fails.
                    this.impressionSent = true;
                    final String impressionUrl = this.adData.impressionUrl;
                    // Only image ads send their impression here; for a video ad the flag is still
                    // set and no request is made. A URL already in NativeAdCache is skipped, so
                    // rebinding the same ad, or another item with the same impression URL, does
                    // not request it twice.
                    if ((this.adData instanceof AdlibNativeBannerI)
                            && (!NativeAdCache.getInstance().contains(impressionUrl))) {
                        // Created on the layout pass's thread, so the result arrives on the UI
                        // thread. The URL sent is cached only when the message has what == 2, even
                        // if another ad was bound meanwhile. Any other result leaves it uncached,
                        // and a later binding may send again.
                        Handler handler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                switch (msg.what) {
                                case 2:
                                    NativeAdCache
                                            .getInstance()
                                            .put(impressionUrl,
                                                    "ok");
                                    break;
                                }

                            }

                        };
                        // The GET goes through HttpRequestTask, and its result comes back through
                        // the handler above.
                        HttpRequestTask requestTask = new HttpRequestTask(
                                handler);
                        requestTask.enqueue(impressionUrl, null,
                                HttpRequestTask.HttpMethod.GET);
                    }
                }
            } catch (Exception e) {
            }
    }

    /**
     * Binds an item to the views. A null item, or one without adData, throws NullPointerException
     * after logging. Passing the same adData object again returns at once and leaves the views and
     * the impression flag as they are.
     */
    public void setAdsData(AdlibNativeItem data) {
        if ((data == null) || (data.adData == null)) {
            Log.e("ADLIB_SDK", "AdlibNativeItem cannot be null.");
            throw new NullPointerException();
        }
        // If this layout has no children, for instance after they were removed, it is inflated
        // again so the marker fields point at views inside it.
        if (getChildCount() == 0) {
            inflateLayout();
        }

        if (this.adData == data.adData) {
            return;
        } else {
            this.adData = data.adData;
            this.adId = data.key;
        }

        // Exactly one of the two typed references stays non-null; click handlers test
        // imageBannerItem to tell image from video.
        if (this.adData instanceof AdlibNativeBannerI) {
            this.imageBannerItem = ((AdlibNativeBannerI) this.adData);
            this.videoBannerItem = null;
        } else if (this.adData instanceof AdlibNativeBannerV) {
            this.videoBannerItem = ((AdlibNativeBannerV) this.adData);
            // Copies the layout's key onto the item, which VideoPlayer.setData receives below.
            this.videoBannerItem.adId = this.adId;
            this.imageBannerItem = null;
        } else {
            Log.e("ADLIB_SDK", "Banner Type Error");
            throw new NullPointerException();
        }

        // Each text view is blanked first, so a null field in the new ad does not leave the
        // previous ad's text behind.
        if (title != null)
            title.setText("");
        if ((title != null) && (this.adData.title != null)) {
            title.setText(this.adData.title);
        }

        if (subtitle != null)
            subtitle.setText("");
        if ((subtitle != null) && (this.adData.subtitle != null)) {
            subtitle.setText(this.adData.subtitle);
        }

        if (goButton != null)
            goButton.setText("");
        if ((goButton != null) && (this.adData.buttonText != null)) {
            String go = this.adData.buttonText;
            // An empty button text shows "GO"; a null one leaves the button blank.
            if (go.equals("")) {
                go = "GO";
            }
            goButton.setText(go);
        }

        if (description != null)
            description.setText("");
        if ((description != null) && (this.adData.description != null)) {
            description.setText(this.adData.description);
        }

        if (banner != null) {
            // The ad's size gives Banner.onMeasure its aspect ratio.
            banner.adWidth = this.adData.width;
            banner.adHeight = this.adData.height;
            // MATCH_PARENT both ways for a newly added child; Banner.onMeasure later replaces it
            // with the exact measured size.
            ViewGroup.LayoutParams params = new LayoutParams(-1, -1);

            if ((this.adData instanceof AdlibNativeBannerI)) {
                banner.mediaType = 1;
                // A zero width or height falls back to 300x250 for images, so onMeasure has a
                // nonzero size to scale from.
                if ((banner.adWidth == 0) || (banner.adHeight == 0)) {
                    banner.adWidth = 300;
                    banner.adHeight = 250;
                }
                // Switching from a video ad removes and drops the player. The image view is
                // created once and reused for later image ads.
                if (banner.videoPlayer != null) {
                    banner.videoPlayer.removeAllViews();
                    banner.removeView(banner.videoPlayer);
                    banner.videoPlayer = null;
                }
                if (banner.imageView == null) {
                    banner.imageView = new ImageView(banner.context);
                    banner.imageView.setLayoutParams(params);
                    banner.addView(banner.imageView);
                }
            } else if ((this.adData instanceof AdlibNativeBannerV)) {
                AdlibNativeBannerV bannerItem = (AdlibNativeBannerV) this.adData;

                banner.mediaType = 2;
                if ((banner.adWidth == 0) || (banner.adHeight == 0)) {
                    // The video fallback is 350x200; for example, a banner laid out 700 wide with
                    // an open height measures 700x400.
                    banner.adWidth = 350;
                    banner.adHeight = 200;
                }
                if (banner.imageView != null) {
                    banner.removeView(banner.imageView);
                    banner.imageView = null;
                }
                // An unparsable colour string is ignored and the banner keeps its current
                // background.
                if (bannerItem.backgroundColor != null) {
                    try {
                        banner.setBackgroundColor(Color
                                .parseColor(bannerItem.backgroundColor));
                    } catch (Exception exx) {
                    }
                }
                // The player is created once and reused; setData hands it each new video item.
                if (banner.videoPlayer == null) {
                    banner.videoPlayer = new VideoPlayer(banner.context);
                    banner.videoPlayer.setLayoutParams(params);
                    banner.addView(banner.videoPlayer);
                }
                banner.videoPlayer.setData(bannerItem);
            }
        }

        // The icon loads through AdlibPlatform.displayImage; a null iconUrl leaves whatever image
        // the icon already shows.
        if ((icon != null) && (this.adData.iconUrl != null)) {
            icon.setScaleType(ImageView.ScaleType.FIT_XY);
            ImageViewAware imageAware = new ImageViewAware(this.icon);
            AdlibPlatform.getInstance().displayImage(this.adData.iconUrl, imageAware);
        }

        // The banner image is loaded only for image ads and is fitted inside the view with its
        // proportions kept.
        if ((this.banner != null) && (this.banner.imageView != null)
                && (this.adData instanceof AdlibNativeBannerI)
                && (this.imageBannerItem.imageUrl != null)) {
            this.banner.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ImageViewAware imageAware = new ImageViewAware(this.banner.imageView);
            AdlibPlatform.getInstance().displayImage(this.imageBannerItem.imageUrl, imageAware);
        }
        // Cleared last so the next onLayout sends this ad's impression; the early return for an
        // unchanged item skips this step.
        this.impressionSent = false;
    }
}
