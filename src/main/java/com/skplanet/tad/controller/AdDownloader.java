/*
 * Fetches ads in the background under a request policy stored on the device. Subclasses such as
 * NativeAdDownloader call updatePolicy first, which may download a newer policy and store it
 * through PolicyManager. They then call requestAdIfAllowed, which either records a request and
 * posts it or returns a locally built response with no network use. Requests are JSON bodies built
 * from SdkContext device data and the optional AdRequest targeting, each sent through a fresh
 * HttpManager, and replies are mapped onto AdResponse by reflection. Each ad reply can carry a
 * policy revision that invalidates the stored policy, which links the two flows.
 */
package com.skplanet.tad.controller;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.skplanet.tad.AdRequest;
import com.skplanet.tad.common.AdLog;
import com.skplanet.tad.common.SdkContext;
import com.skplanet.tad.protocol.AdResponse;
import com.skplanet.tad.protocol.AdResponseNative;
import com.skplanet.tad.protocol.AdResponseRich;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AdDownloader extends AsyncTask<Void, Void, AdResponse> {

    protected final Context context;
    protected final AdListener listener;

    protected final String slot;
    protected final String clientId;
    protected final AdRequest adRequest;
    protected final boolean testMode;

    /**
     * These are not final and stay null with the six-argument constructor, so the native-ad keys
     * are then left out of the request. The eight-argument constructor always sets them to decimal
     * text, so it always sends them.
     */
    protected String nativeAdEnabled;
    protected String nativeAdLayout;

    /**
     * Slot and the native-ad flags become decimal strings, for example slot 12 becomes "12",
     * because the request messages carry them as JSON strings.
     */
    public AdDownloader(Context c, AdListener l, String id, int slot, int nativeAdEnabled, int nativeAdLayout, AdRequest adReq, boolean testMode) {
        context = c;
        listener = l;
        clientId = id;
        this.slot = "" + slot;
        adRequest = adReq;
        this.testMode = testMode;

        this.nativeAdEnabled = "" + nativeAdEnabled;
        this.nativeAdLayout = "" + nativeAdLayout;
    }

    public AdDownloader(Context c, AdListener l, String id, int slot, AdRequest adRequest, boolean testMode) {
        context = c;
        listener = l;
        clientId = id;
        this.slot = "" + slot;
        this.adRequest = adRequest;
        this.testMode = testMode;
    }

    /**
     * Returns -1 when the key is missing or not an int, so callers treat -1 as absent; a real -1
     * in the JSON reads the same way.
     */
    private int getInt(JSONObject jObj, String name) {
        try {
            return jObj.getInt(name);
        }
        catch (JSONException e) {
        }
        return -1;
    }

    /**
     * After mapping the reply, its m_policy revision goes to savePolicyRevision. A non-numeric
     * m_policy therefore throws out of this method even when the ad itself parsed.
     */
    private AdResponse parseAdResponse(String httpReceive)
            throws IllegalAccessException, InstantiationException, JSONException {
        JSONObject jObjResponse = new JSONObject(httpReceive);
        AdResponse adRes = (AdResponse)fromJson(jObjResponse, AdResponse.class);
        savePolicyRevision(context, clientId, adRes.m_policy);
        return adRes;
    }

    /**
     * Fills a new instance of klass key by key, using each declared field's name as the JSON key
     * and choosing the conversion by the field type's text form. Only int, String, String[],
     * AdResponseRich and AdResponseNative fields are set, and other types are skipped. A failure
     * on one field, such as a missing key, is logged and leaves that field as newInstance made it,
     * so one bad field never stops the rest.
     */
    private Object fromJson(JSONObject jObj, Class<?> klass) throws IllegalAccessException, InstantiationException {

        // Class.toString gives a primitive's bare name, such as "int", but puts "class " before
        // reference and array types, hence the two forms of these strings.
        String intType = int.class.getCanonicalName();
        String stringType = "class " + String.class.getCanonicalName();
        String arrayType = "class " + "[Ljava.lang.String;";
        String richType  = "class " + AdResponseRich.class.getCanonicalName();
        String nativeType  = "class " + AdResponseNative.class.getCanonicalName();

        Field[] fields = klass.getDeclaredFields();
        Object obj = klass.newInstance();
        for (Field field: fields) {
            String key = field.getName();
            String type = field.getType().toString();

            try {
                if (type.equals(intType)) {
                    // The value is read as text and then parsed, so a string "5" gives 5. Text
                    // such as "abc" throws, and that field is skipped.
                    String v = jObj.getString(key).toLowerCase();
                    field.set(obj, Integer.parseInt(v));
                }
                else if (type.equals(stringType)) {
                    field.set(obj, jObj.getString(key));
                }
                else if (type.equals(arrayType)) {
                    JSONArray jsonArray = jObj.getJSONArray(key);
                    String[] arr = new String[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        arr[i] = jsonArray.getString(i);
                    }
                    field.set(obj, arr);
                }
                else if (type.equals(richType)) {
                    // Nested responses are read as text, parsed again as a JSON object, and filled
                    // by the same recursive mapping.
                    String s = jObj.getString(key);
                    JSONObject sub = new JSONObject(s);
                    AdResponseRich rich = (AdResponseRich)fromJson(sub, AdResponseRich.class);
                    field.set(obj, rich);
                }
                else if (type.equals(nativeType)) {
                    String s = jObj.getString(key);
                    JSONObject sub = new JSONObject(s);
                    AdResponseNative nativeResponse = (AdResponseNative)fromJson(sub, AdResponseNative.class);
                    field.set(obj, nativeResponse);
                }
            }
            catch (Exception e) {
                AdLog.exception("Downloader.getFromJSON()", e);
            }
        }

        return obj;
    }

    /**
     * A URL set in SdkContext.requestUrl wins; otherwise testMode picks the development or the
     * production endpoint.
     */
    private String getAdUrl() {
        if (!TextUtils.isEmpty(SdkContext.getInstance(context).requestUrl)) {
            return SdkContext.getInstance(context).requestUrl;
        }
        return testMode ? "http://ad-dev.adplatform.example:15000/inapp/ad_request"
                : "http://ad.adplatform.example:15000/inapp/ad_request";
    }

    private String getStringAt(JSONArray jsonArray, int idx) {
        try {
            return jsonArray.get(idx).toString();
        }
        catch (JSONException e) {

        }
        return "";
    }

    /**
     * Turns a policy reply into a PolicySnapshot. It returns null when the reply is not JSON, when
     * ret_code is not "200", or when policy lacks revision or interval. A ret_code of "0" also
     * deletes any stored policy for this client. For example,
     * {"ret_code":"200","policy":{"revision":3,"interval":60}} gives a snapshot with revision 3
     * and interval 60, and this method sets no rules because options is missing.
     */
    private PolicySnapshot parsePolicyResponse(String httpReceive) {
        PolicySnapshot policySnapshot = null;
        AdLog.verbose(httpReceive);

        JSONObject jObjResponse;
        try {
            jObjResponse = new JSONObject(httpReceive);
        }
        catch (JSONException e) {
            AdLog.info("Downloader.onPolicyResponse(), message is not proper json string.");
            return policySnapshot;
        }

        // A missing ret_code becomes "", which falls into the not-200 branch.
        String retCode = optString(jObjResponse, "ret_code");
        if (retCode.equals(String.valueOf(0))) {
            AdLog.info("Downloader.onPolicyResponse(), ret_code is no policy.");
            // Deletion happens only when getRevision reports a stored revision of 0 or more.
            if (PolicyManager.getRevision(context, clientId) >= 0) {
                PolicyManager.delete(context, clientId);
            }
        }
        else if (!retCode.equals(String.valueOf(200))) {
            AdLog.info("Downloader.onPolicyResponse(), ret_code is not 200.");
        }
        else {
            JSONObject jObjPolicy = optJSONObject(jObjResponse, "policy");
            if (jObjPolicy == null) {
                AdLog.info("Downloader.onPolicyResponse(), policy is empty.");
            }
            else {
                int revision = getInt(jObjPolicy, "revision");
                int interval = getInt(jObjPolicy, "interval");
                // getInt gives -1 for a missing key, so a snapshot is built only when both values
                // are present.
                if (revision == -1 || interval == -1) {
                    AdLog.info("Downloader.onPolicyResponse(), revision or interval is empty.");
                }
                else {
                    policySnapshot = new PolicySnapshot();
                    policySnapshot.revision = revision;
                    policySnapshot.interval = interval;
                    // Without options the snapshot keeps only revision and interval. Each options
                    // section below is optional and read on its own.
                    JSONObject jObjOption = optJSONObject(jObjPolicy, "options");
                    if (jObjOption == null) {
                        AdLog.info("Downloader.onPolicyResponse(), options is empty.");
                    }
                    else {
                        JSONObject jobjBlacklist = optJSONObject(jObjOption, "blacklist");
                        if (jobjBlacklist != null) {
                            JSONArray jsonArrayDuid = optJSONArray(jobjBlacklist, "duid");
                            if (jsonArrayDuid != null) {
                                for (int i = 0; i < jsonArrayDuid.length(); i++) {
                                    policySnapshot.rules.blacklist.duids.add(getStringAt(jsonArrayDuid, i));
                                }
                            }

                            JSONArray jsonArrayMedia = optJSONArray(jobjBlacklist, "media");
                            if (jsonArrayMedia != null) {
                                for (int i = 0; i < jsonArrayMedia.length(); i++) {
                                    policySnapshot.rules.blacklist.packages.add(getStringAt(jsonArrayMedia, i));
                                }
                            }
                        }

                        JSONObject jobjReject = optJSONObject(jObjOption, "reject");
                        if (jobjReject != null) {
                            // Each numeric rule is -1 when its key is absent, and sdk_from and
                            // sdk_to are "" when absent.
                            policySnapshot.rules.reject.dailyLimit = getInt(jobjReject, "daily");
                            policySnapshot.rules.reject.weight = getInt(jobjReject, "weight");
                            policySnapshot.rules.reject.windowSeconds = getInt(jobjReject, "period");
                            policySnapshot.rules.reject.limit = getInt(jobjReject, "limit");
                            policySnapshot.rules.reject.sdkFrom = optString(jobjReject, "sdk_from");
                            policySnapshot.rules.reject.sdkTo = optString(jobjReject, "sdk_to");

                            JSONArray jsonArraySdk = optJSONArray(jobjReject, "sdk");
                            if (jsonArraySdk != null) {
                                for (int i = 0; i < jsonArraySdk.length(); i++) {
                                    policySnapshot.rules.reject.sdks.add(getStringAt(jsonArraySdk, i));
                                }
                            }
                        }

                        // The request and impression frequency rules read the same four keys as
                        // reject, and period is stored as windowSeconds.
                        JSONObject frequencyReq = optJSONObject(jObjOption, "frequency_req");
                        if (frequencyReq != null) {
                            policySnapshot.rules.reqFrequency.dailyLimit =  getInt(frequencyReq, "daily");
                            policySnapshot.rules.reqFrequency.weight =  getInt(frequencyReq, "weight");
                            policySnapshot.rules.reqFrequency.windowSeconds =  getInt(frequencyReq, "period");
                            policySnapshot.rules.reqFrequency.limit =  getInt(frequencyReq, "limit");
                        }

                        JSONObject frequencyImp = optJSONObject(jObjOption, "frequency_imp");
                        if (frequencyImp != null) {
                            policySnapshot.rules.impFrequency.dailyLimit =  getInt(frequencyImp, "daily");
                            policySnapshot.rules.impFrequency.weight =  getInt(frequencyImp, "weight");
                            policySnapshot.rules.impFrequency.windowSeconds =  getInt(frequencyImp, "period");
                            policySnapshot.rules.impFrequency.limit =  getInt(frequencyImp, "limit");
                        }
                    }
                }
            }
        }

        return policySnapshot;
    }

    /**
     * The same override-then-testMode choice as getAdUrl, applied to the policy endpoint.
     */
    private String getPolicyUrl() {
        if (!TextUtils.isEmpty(SdkContext.getInstance(context).policyUrl)) {
            return SdkContext.getInstance(context).policyUrl;
        }
        return testMode ? "http://dcd-dev.adplatform.example/polmngr/getpolicy.json"
                : "http://gw.adplatform.example:14000/polmngr/getpolicy.json";
    }

    /**
     * Returns "" for a missing key, so callers can call equals on the result without a null check.
     */
    private String optString(JSONObject jObj, String key) {
        try {
            return jObj.getString(key);
        }
        catch (JSONException e) {
        }

        return "";
    }

    /**
     * Builds, posts and parses one ad request. Any status other than HTTP 200 is thrown as an
     * Exception carrying the code, before receive is tried.
     */
    private AdResponse requestAd() throws Exception {

        String httpSend = buildAdRequestMessage();
        String url = getAdUrl();

        HttpManager httpManager  = new HttpManager(url);

        int code = httpManager.send(httpSend);

        if (code != HttpURLConnection.HTTP_OK) {
            throw new Exception("DisplayAdDownloader error > network error : " + code);
        }

        String httpReceive = httpManager.receive();

        return parseAdResponse(httpReceive);
    }

    /**
     * Returns null when the key is missing or not an array, and callers then skip that list.
     */
    private JSONArray optJSONArray(JSONObject jObj, String key) {
        try {
            return jObj.getJSONArray(key);
        }
        catch (JSONException e) {
        }
        return null;
    }

    /**
     * Gathers device, app and optional targeting data into the ad request JSON. Gender, birthday,
     * keywords and age are added only when adRequest supplies them. A null context throws
     * NullPointerException before any SdkContext lookup.
     */
    private String buildAdRequestMessage() throws JSONException {
        if (context == null) {
            AdLog.debug("Downloader.makeAdRequestMsg(), context is null");
            throw new NullPointerException();
        }
        String packageName = SdkContext.getInstance(context).packageName;
        String versionName = SdkContext.getInstance(context).versionName;
        String said         = SdkContext.getInstance(context).said;
        String networkOperator = SdkContext.getInstance(context).networkOperator;
        String connectionType  = SdkContext.getInstance(context).getConnectionType() + "";

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Width, height and density are joined by "x", so 1080, 1920 and 3.0 give "1080x1920x3.0".
        String resolution = dm.widthPixels + "x" + dm.heightPixels + "x" + dm.density;

        String locale = SdkContext.getInstance(context).locale;

        String gender = null;
        String birthday = null;
        String keywords = null;
        int age = -1;
        // A null adRequest leaves all four targeting values unset, so no u_ key is sent.
        if (adRequest != null) {
            if (adRequest.getGender() != null) {
                // MALE maps to "1", FEMALE to "2" and any other non-null gender to "0"; a null
                // gender sends nothing.
                if (adRequest.getGender().equals(AdRequest.Gender.MALE)) {
                    gender = "1";
                }
                else if (adRequest.getGender().equals(AdRequest.Gender.FEMALE)) {
                    gender = "2";
                }
                else {
                    gender = "0";
                }
            }
            if (adRequest.getBirthday() != null) {
                // The fixed locale keeps the year-month-day text the same whatever the device's
                // default locale is.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA);
                birthday = dateFormat.format(adRequest.getBirthday());
            }
            // create keywords String.
            if (adRequest.getKeywords() != null) {
                // Keywords are joined with commas and no spaces, so news and sports give
                // "news,sports". An empty collection gives "", which is then left out of the
                // request.
                StringBuilder sb = new StringBuilder();
                Iterator<String> iterator = adRequest.getKeywords().iterator();
                while (iterator.hasNext()) {
                    sb.append(iterator.next());
                    if (iterator.hasNext()) {
                        sb.append(",");
                    }
                }
                keywords = sb.toString();
            }
            // Zero or negative ages count as unset, and u_age is omitted.
            if (adRequest.getAge() > 0) {
                age = adRequest.getAge();
            }
        }

        // The reflective lookup runs only when SdkContext has no cached ID. Its result, even "",
        // is written back to SdkContext before use.
        String gadId = SdkContext.getInstance(context).getAdvertisingId();
        if (gadId == null) {
            gadId = getGoogleAdvertisingId();
        }

        SdkContext.getInstance(context).setAdvertisingId(gadId);

        JSONObject jObjReq = new JSONObject();

        jObjReq.put("m_client_id", clientId);
        jObjReq.put("m_slot", slot);
        jObjReq.put("m_sdk_ver", "3.16.0");
        jObjReq.put("m_package_name", packageName);
        jObjReq.put("m_package_ver", versionName);

        jObjReq.put("d_uid", said);
        jObjReq.put("d_model", Build.MODEL);
        jObjReq.put("d_vendor", Build.MANUFACTURER);
        jObjReq.put("d_os_name", "1");  // Android
        jObjReq.put("d_os_ver", Build.VERSION.RELEASE);
        jObjReq.put("d_resolution", resolution);
        jObjReq.put("d_network", connectionType);
        jObjReq.put("d_locale", locale);

        jObjReq.put("u_network_operator", networkOperator);

        jObjReq.put("k_pilot", "N");

        jObjReq.put("d_gadid", gadId);

        if (!TextUtils.isEmpty(gender)) {
            jObjReq.put("u_gender", gender);
        }
        if (!TextUtils.isEmpty(birthday)) {
            jObjReq.put("u_birthday", birthday);
        }
        if (!TextUtils.isEmpty(keywords)) {
            jObjReq.put("u_keywords", keywords);
        }
        if (age > 0) {
            jObjReq.put("u_age", age + "");
        }
        if (!TextUtils.isEmpty(nativeAdEnabled)) {
            jObjReq.put("m_nativead_enabled", nativeAdEnabled);
        }
        if (!TextUtils.isEmpty(nativeAdLayout)) {
            jObjReq.put("m_nativead_layout", nativeAdLayout);
        }

        return jObjReq.toString();
    }

    /**
     * Returns null for a missing or non-object key, which the policy parser treats as an absent
     * section.
     */
    private JSONObject optJSONObject(JSONObject jObj, String key) {
        try {
            return jObj.getJSONObject(key);
        }
        catch (JSONException e) {
        }
        return null;
    }

    /**
     * The policy request carries only client ID, slot, SDK version and device ID, under the same
     * key names the ad request uses.
     */
    private String buildPolicyRequestMessage() throws JSONException {
        if (context == null) {
            AdLog.debug("Downloader.makePolicyRequestMsg(), context is null");
        }

        String said = SdkContext.getInstance(context).said;

        JSONObject jObjReq = new JSONObject();
        jObjReq.put("m_client_id", clientId);
        jObjReq.put("m_slot", slot);
        jObjReq.put("m_sdk_ver", "3.16.0");
        jObjReq.put("d_uid", said);

        return jObjReq.toString();
    }

    /**
     * Reaches the Google Play services AdvertisingIdClient through reflection, so the library need
     * not be present at build time. The result is "" when the library is missing or any call
     * fails, when limit-ad-tracking is on, or when the ID is null.
     */
    private String getGoogleAdvertisingId() {
        AdLog.debug("Downloader.getGoogleAdvertisingId() called..");
        try {
            Class adIdClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Class advertisingIdInfoClazz = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");

            Method method = adIdClientClass.getDeclaredMethod("getAdvertisingIdInfo", new Class[]{Context.class});
            Object adInfo = method.invoke(null, new Object[]{context});

            Method adinfoMethod = advertisingIdInfoClazz.getDeclaredMethod("isLimitAdTrackingEnabled", (Class[]) null);
            boolean isLimitTrackingEnabled = (boolean) adinfoMethod.invoke(adInfo, (Object[]) null);
            if (isLimitTrackingEnabled == false) {
                adinfoMethod = advertisingIdInfoClazz.getDeclaredMethod("getId", (Class[]) null);
                String id = (String) adinfoMethod.invoke(adInfo, (Object[])null);
                return id == null ? "" : id;
            }
        }
        catch (Throwable e) {
            AdLog.exception("Downloader.getGoogleAdvertisingId()", e);
            AdLog.error("google play services library is required.");
        }

        return "";
    }

    /**
     * A non-200 status throws. A 200 reply goes to parsePolicyResponse, which may still return
     * null.
     */
    private PolicySnapshot downloadPolicy() throws Exception {
        AdLog.info("Downloader.downloadPolicy() is called.");

        String httpSend = buildPolicyRequestMessage();
        String url = getPolicyUrl();

        HttpManager httpManager  = new HttpManager(url);

        AdLog.verbose(httpSend);
        int code = httpManager.send(httpSend);

        if (code != HttpURLConnection.HTTP_OK) {
            throw new Exception("Downloader error > network error : " + code);
        }

        String httpReceive = httpManager.receive();
        return parsePolicyResponse(httpReceive);
    }

    /**
     * Acts only when PolicyManager.shouldDownload allows it for this client. updateTimestamp runs
     * before the download, so it has already been called even if downloadPolicy throws. A snapshot
     * replaces the stored policy, by delete and then save, only when shouldSave accepts its
     * revision; a null snapshot changes nothing further here.
     */
    protected void updatePolicy(Context c, String id) throws Exception {
        if (PolicyManager.shouldDownload(c, id)) {
            PolicyManager.updateTimestamp(c, id);
            PolicySnapshot ps = downloadPolicy();
            if (ps != null) {
                if (PolicyManager.shouldSave(c, id, ps.revision)) {
                    PolicyManager.delete(c, id);
                    PolicyManager.save(c, id, ps);
                }
                else {
                    AdLog.info("Downloader, need not save policy. old revision : " + PolicyManager.getRevision(c, id) +
                            ", new revision : " + ps.revision);
                }
            }
            else {
                AdLog.info("Downloader, policy snapshot is null.");
            }
        }
        else {
            AdLog.info("Downloader, need not download policy.");
        }
    }

    /**
     * Handles the revision carried in an ad reply. An empty value is ignored and a non-numeric one
     * throws NumberFormatException. A revision that shouldSave accepts deletes the stored policy
     * and calls resetTimestamp; fetching the new policy is left to updatePolicy.
     */
    protected void savePolicyRevision(Context c, String id, String newPolicyRevision) {
        if (!TextUtils.isEmpty(newPolicyRevision)) {
            if (PolicyManager.shouldSave(c, id, Integer.parseInt(newPolicyRevision))) {
                PolicyManager.delete(c, id);
                PolicyManager.resetTimestamp(c, id);
                AdLog.verbose("Downloader, need save policy. old revision : " + PolicyManager.getRevision(c, id) +
                        ", new revision : " + newPolicyRevision);
            }
            else {
                AdLog.verbose("Downloader, need not save policy. old revision : " + PolicyManager.getRevision(c, id) +
                        ", new revision : " + newPolicyRevision);
            }
        }
    }

    /**
     * When PolicyManager.canAdRequest allows it, req records the request before the network call,
     * so it is counted even if requestAd throws. Otherwise nothing is sent, and a locally built
     * AdResponse made from the string "999999" is returned.
     */
    protected AdResponse requestAdIfAllowed(Context c, String id) throws Exception {

        AdResponse adResponse;

        if (PolicyManager.canAdRequest(c, id)) {
            PolicyManager.req(c, id);
            adResponse = requestAd();
        }
        else {
            adResponse = new AdResponse(String.valueOf(999999));
        }
        return adResponse;
    }

}
