/*
 * Marks a native ad item as an image ad; AdlibNativeLayout chooses image handling by this type
 * alone.
 */
package com.rentanix.adlib.nativead.aditem;

public class AdlibNativeBannerI extends AdlibNativeCommon {
}
