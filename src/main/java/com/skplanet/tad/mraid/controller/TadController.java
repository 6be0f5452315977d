/*
 * Exposes methods to the ad's JavaScript through @JavascriptInterface. These let the creative
 * check installed packages and their versions, read client, device and advertising ids, and
 * forward event codes to the MraidView that owns this controller. Most lookups need the Context
 * passed at construction and answer false or an empty string when it is null or the lookup throws,
 * so script always gets a value instead of an exception. Download requests arrive as a JSON
 * string, are mapped onto DownloadInfoProperties, and one landing URL is chosen and opened through
 * the view.
 */
package com.skplanet.tad.mraid.controller;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.JavascriptInterface;

import com.skplanet.tad.common.AdLog;
import com.skplanet.tad.common.SdkContext;
import com.skplanet.tad.mraid.view.MraidView;

import java.net.URISyntaxException;

import org.json.JSONObject;

public class TadController extends MraidController {

    // Values coming from JavaScript may be "undefined" or "null" as text
    private boolean isEmptyValue(String value) {
        if (value == null || value.equals("") || value.equals("undefined") || value.equals("null")) {
            return true;
        }
        return false;
    }

    /**
     * Parses the JSON, then tries landing targets in a fixed order and opens only the first that
     * qualifies. The tstore URL wins first only when the package named in the check is installed.
     * Otherwise market is tried, then alternative, and finally tstore again regardless of
     * installation. For example, with tstore and alternative set, market empty and that package
     * missing, the alternative URL opens. Malformed JSON or any other exception is logged and
     * nothing opens.
     */
    private void handleDownload(String params) {
        try {
            JSONObject jsonObject = new JSONObject(params);
            DownloadInfoProperties properties = (DownloadInfoProperties) getFromJSON(jsonObject,
                    DownloadInfoProperties.class);

            if (isEmptyValue(properties.tstore) == false && isAppInstalled("com.skt.skaf.A000Z00040")) {
                AdLog.log("TadController.doDownloadApplication(), run Tstore landing after checking installed");
                view.openLanding(properties.tstore);
            } else if (isEmptyValue(properties.market) == false) {
                AdLog.log("TadController.doDownloadApplication(), run market landing after checking installed");
                view.openLanding(properties.market);
            } else if (isEmptyValue(properties.alternative) == false) {
                AdLog.log("TadController.doDownloadApplication(), run alternative landing");
                view.openLanding(properties.alternative);
            } else if (isEmptyValue(properties.tstore) == false) {
                AdLog.log("TadController.doDownloadApplication(), run tstore landing");
                view.openLanding(properties.tstore);
            } else {
                AdLog.log("TadController.doDownloadApplication(), there is no available URL");
            }
        } catch (Exception e) {
            AdLog.logError("TadController.doDownloadApplication()", e);
        }
    }

    /**
     * getApplicationInfo throws when the package is not installed, which is caught and gives
     * false, as does a null context.
     */
    private boolean isAppInstalled(String packageName) {
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            try {
                pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public TadController(MraidView view, Context context) {
        super(view, context);
    }

    @Override
    public void stopAllListeners() {
    }

    /**
     * Parses the string with the intent URI scheme, which accepts intent: URIs as well as ordinary
     * ones such as http. It answers true only when some activity resolves the result; a syntax
     * error or a null context gives false.
     */
    @JavascriptInterface
    public boolean canOpenUri(String uri) {
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            try {
                Intent intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
                if (pm.resolveActivity(intent, 0) != null) {
                    return true;
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    @JavascriptInterface
    public void downloadApplication(String params) {
        handleDownload(params);
    }

    /**
     * Returns the version code as decimal text, so 42 becomes "42". A missing package or a null
     * context yields an empty string.
     */
    @JavascriptInterface
    public String getAppVersionCode(String packageName) {
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            try {
                PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
                return "" + info.versionCode;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return "";
    }

    /**
     * Uses the same lookup as getAppVersionCode but returns the version name, and failures give an
     * empty string.
     */
    @JavascriptInterface
    public String getAppVersionName(String packageName) {
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            try {
                PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
                return info.versionName;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return "";
    }

    /**
     * Any exception while reading the view's event parameters, including a null result, is
     * swallowed and leaves the empty default.
     */
    @JavascriptInterface
    public String getClientId() {
        String clientId = "";
        try {
            clientId = view.getEventParams().clientId;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return clientId;
    }

    /**
     * Reads the said field of the shared SdkContext and falls back to an empty string on any
     * failure.
     */
    @JavascriptInterface
    public String getDeviceId() {
        String deviceId = "";
        try {
            deviceId = SdkContext.getInstance(context).said;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return deviceId;
    }

    /**
     * Any throw while getting the SdkContext or its advertising id leaves the empty string.
     */
    @JavascriptInterface
    public String getGoogleAdvertisingId() {
        String advertisingId = "";
        try {
            SdkContext sdkContext = SdkContext.getInstance(context);
            advertisingId = sdkContext.getAdvertisingId();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return advertisingId;
    }

    @JavascriptInterface
    public String getSdkVersion() {
        String sdkVersion = "";
        try {
            sdkVersion = "3.16.0";
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sdkVersion;
    }

    /**
     * The event methods below forward their arguments to the view unchanged and are silently
     * dropped when view is null.
     */
    @JavascriptInterface
    public void redirectEventCode(int eventCode, String url) {
        if (view != null) {
            view.redirectEventCode(eventCode, url);
        }
    }

    @JavascriptInterface
    public void redirectEventCodeWithProducts(int eventCode, String products, String url) {
        if (view != null) {
            view.redirectEventCodeWithProducts(eventCode, products, url);
        }
    }

    @JavascriptInterface
    public void sendEventCode(int eventCode) {
        if (view != null) {
            view.sendEventCode(eventCode);
        }
    }

    @JavascriptInterface
    public void sendEventCodeWithProducts(int eventCode, String products) {
        if (view != null) {
            view.sendEventCodeWithProducts(eventCode, products);
        }
    }

    @JavascriptInterface
    public void storePicture(String url, String fileName, String mimeType) {
        AdLog.logTagged("storePicture()", "url : " + url);
    }

    /**
     * Target URLs for a download request as read from the script's JSON. The public no-argument
     * constructor starts every field as an empty string rather than null.
     */
    public static class DownloadInfoProperties extends ReflectedParcelable {

        public String tstore;
        public String market;
        public String itunes;
        public String alternative;

        public DownloadInfoProperties() {
            tstore = "";
            market = "";
            itunes = "";
            alternative = "";
        }

        /**
         * Restores an instance from a Parcel through ReflectedParcelable and is what CREATOR below
         * calls.
         */
        protected DownloadInfoProperties(Parcel in) {
            super(in);
        }

        /**
         * Android's Parcelable contract needs this to rebuild single instances and arrays from a
         * Parcel.
         */
        public static final Parcelable.Creator<DownloadInfoProperties> CREATOR
                = new Parcelable.Creator<DownloadInfoProperties>() {

            @Override
            public DownloadInfoProperties createFromParcel(Parcel in) {
                return new DownloadInfoProperties(in);
            }

            @Override
            public DownloadInfoProperties[] newArray(int size) {
                return new DownloadInfoProperties[size];
            }
        };

    }

}
