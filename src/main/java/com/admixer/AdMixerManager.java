/*
 * Manages ad mediation settings and forwards ad selection to a policy module that is loaded by
 * reflection. That module is either a downloaded package kept in app storage or the bundled
 * AdMixerPolicy class. applyServerConfig parses timing values, loads the best available module,
 * may start a download of a newer one, and then passes the adapter map and the config JSON to the
 * module. The other wrappers call the module's methods through cached Method handles. getObject
 * and setObject answer a fixed set of integer keys here and forward every other key to the module.
 */
package com.admixer;

import android.content.Context;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class AdMixerManager {

    final static String TAG = "AdMixerManager";
    /**
     * Default reload interval in milliseconds, i.e. 20 seconds, used until the server config
     * supplies "interval".
     */
    final static long DEFAULT_ROLLING_INTERVAL = 20000;

    static AdMixerManager instance = null;

    /**
     * Lazily creates the shared instance on first call. The constructor then registers every
     * adapter whose class is present on the classpath.
     */
    public static AdMixerManager getInstance() {
        if(instance == null) {
            instance = new AdMixerManager();
        }
        return instance;
    }

    String lastErrorMsg = null;
    void setLastErrorMsg(String msg) {
        lastErrorMsg = msg;
    }

    /**
     * Held in milliseconds; applyServerConfig converts the server's seconds value.
     */
    long reloadAdInterval = DEFAULT_ROLLING_INTERVAL;
    long getReloadAdInterval() {
        return reloadAdInterval;
    }

    long interstitialTimeout = Common.DEFAULT_INTERSTITIAL_TIMEOUT;
    long getInterstitialTimeout() {
        return interstitialTimeout;
    }

    long halfTimeout = Common.DEFAULT_HALF_TIMEOUT;
    long getHalfTimeout() {
        return halfTimeout;
    }

    /**
     * Starts at -1, so the first applyServerConfig call makes it 0.
     */
    int applyServerConfigSerial = -1;
    int getApplyServerConfigSerial() {
        return applyServerConfigSerial;
    }

    /**
     * Maps an adapter name to an adapter class name. Only adapters whose class resolved at
     * construction are included, and this map is handed to the policy module's updateConfig.
     */
    HashMap<String,String> adapterMap = new HashMap<String, String>();
    HashMap<String, String> defAppCodeMap = new HashMap<String, String>();

    /**
     * The serial is bumped before any parsing, so it counts every call, including ones whose JSON
     * is incomplete. Loading the module comes before updateConfig so the config reaches whichever
     * module is now active.
     */
    void applyServerConfig(Context context, JSONObject json) {

        applyServerConfigSerial++;
        try {

            // A missing or non-numeric "interval" throws here and is swallowed, leaving the
            // previous value; e.g. 30 becomes 30000 ms.
            try {
                long interval = json.getLong("interval");
                reloadAdInterval = interval * 1000;
            } catch (Throwable e) {
            }

            try {
                long interstitialTimeout = json.getLong("interstitial_timeout");
                this.interstitialTimeout = interstitialTimeout * 1000;
                this.halfTimeout = interstitialTimeout * 1000;
            } catch (Throwable e) {
            }

            // With no version key, "-1" converts to -1, which is never greater than a loaded
            // module's version, so no download starts.
            String version = json.has("policy_module_version") ? json.getString("policy_module_version") : "-1";
            String url = json.has("policy_module_url") ? json.getString("policy_module_url") : null;
            loadPolicyModule(context, version, url);
            updateConfig(context, adapterMap, json);
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reflective handles into the active policy module. loadPolicyClass fills them all together.
     * While objPolicy is null no module is loaded, and most wrappers below return null or false.
     */
    Object objPolicy = null;
    Method getVersionMethod = null;
    Method updateConfigMethod = null;
    Method selectAdapterMethod = null;
    Method updateLoadResultMethod = null;
    Method getAdContextMethod = null;
    Method getAdConfigMethod = null;
    Method getObjectMethod = null;
    Method setObjectMethod = null;
    Method setLogLevelMethod = null;
    Method increaseAdSerialMethod = null;
    /**
     * Weights each dot-separated part by a further factor of 1000, e.g. "1.4.2" gives 1 + 4/1000 +
     * 2/1000000 = 1.004002. This keeps "1.10" (1.010) above "1.9" (1.009) as long as each part is
     * below 1000. Every part must parse as an integer.
     */
    double convertVersionToDouble(String version) {
        if(version == null || version.length() == 0) {
            return -1;
        }

        StringTokenizer tokenizer = new StringTokenizer(version, ".");
        double versionValue = 0;
        double power = 1;
        while(tokenizer.hasMoreTokens()) {
            String tmp = tokenizer.nextToken();
            versionValue += (Integer.parseInt(tmp) / power);
            power *= 1000;
        }

        return versionValue;
    }

    void loadDefaultPolicyModule() {
        loadPolicyClass(AdMixerPolicy.class);
    }

    /**
     * Resolves the constructor and every method into locals first and copies them to the fields
     * only after all lookups succeed. A module missing any method is rejected and leaves the
     * previously loaded module in place.
     */
    boolean loadPolicyClass(Class<?> clazz) {

        try {

            // constructor
            Object objPolicy = clazz.getConstructor().newInstance();

            Method getVersionMethod = clazz.getMethod("getVersion");
            Method updateConfigMethod = clazz.getMethod("updateConfig", new Class<?>[] {Context.class, HashMap.class, JSONObject.class});
            Method selectAdapterMethod = clazz.getMethod("selectAdapter", new Class<?>[] {Context.class, Object.class});
            Method updateLoadResultMethod = clazz.getMethod("updateLoadResult", new Class<?>[] {Context.class, int.class, String.class, int.class, Object.class, String.class});
            Method getAdContextMethod = clazz.getMethod("getAdContext", new Class<?>[] {String.class});
            Method getAdConfigMethod = clazz.getMethod("getAdConfig", new Class<?>[] {Object.class, String.class});
            Method getObjectMethod = clazz.getMethod("getObject", new Class<?>[] {int.class, Object.class});
            Method setObjectMethod = clazz.getMethod("setObject", new Class<?>[] {int.class, Object.class});
            Method setLogLevelMethod = clazz.getMethod("setLogLevel", new Class<?>[] {int.class});
            Method increaseAdSerialMethod = clazz.getMethod("increaseAdSerial", new Class<?>[] {Object.class});

            this.objPolicy = objPolicy;
            this.getVersionMethod = getVersionMethod;
            this.updateConfigMethod = updateConfigMethod;
            this.selectAdapterMethod = selectAdapterMethod;
            this.updateLoadResultMethod = updateLoadResultMethod;
            this.getAdContextMethod = getAdContextMethod;
            this.getAdConfigMethod = getAdConfigMethod;
            this.getObjectMethod = getObjectMethod;
            this.setObjectMethod = setObjectMethod;
            this.setLogLevelMethod = setLogLevelMethod;
            this.increaseAdSerialMethod = increaseAdSerialMethod;
            // Passes the current log level to the new module as its enum ordinal.
            setLogLevelMethod.invoke(objPolicy, Logger.getLogLevel().ordinal());

        } catch(Throwable e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Uses the file's own directory as the optimized output directory. Parenting the loader to
     * this class's loader lets the module share types such as Context and JSONObject with this
     * code, which the getMethod signatures rely on.
     */
    boolean loadDynamicPolicyModule(String fileName) {
        String optimizedDirectory = FileUtil.extractFilePath(fileName);
        new File(fileName).setReadOnly();
        DexClassLoader loader = new DexClassLoader(fileName, optimizedDirectory, null, this.getClass().getClassLoader());

        try {
            Class<?> clazz = loader.loadClass("com.admixer.policy.AdMixerPolicy");
            if(loadPolicyClass(clazz)) {
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Prefers a previously downloaded module in app storage and falls back to the bundled class if
     * it is absent or fails to load. A newer online version is only downloaded here; it is loaded
     * in the download callback, not in this call.
     */
    void loadPolicyModule(Context context, String version, String url) {

        String fileName = context.getFilesDir().getAbsolutePath() + "/admixer/AdMixerPolicy.apk";

        boolean loadOk = false;
        if(FileUtil.fileExists(fileName)) {
            loadOk = loadDynamicPolicyModule(fileName);
        }

        if(loadOk == false) {
            loadDefaultPolicyModule();
        }

        if(url != null && url.length() > 0) {
            // Compares against the version of the module just loaded, so a stored download that is
            // already current is not fetched again.
            double currentVersion = convertVersionToDouble(getVersion());
            double onlineVersion = convertVersionToDouble(version);
            if(onlineVersion > currentVersion) {
                // new module
                downloadPolicyModule(url, context);
            }
        }
    }

    /**
     * Writes to the same path that loadPolicyModule checks, so a successful download is also
     * picked up on later startups.
     */
    void downloadPolicyModule(String url, Context context) {
        HttpCommand command = new HttpCommand();
        command.setUrl(url);
        String fileName = context.getFilesDir().getAbsolutePath() + "/admixer/AdMixerPolicy.apk";
        command.setFilename(fileName);
        command.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command command) {
                // An error code of 0 is treated as success. Config is then reapplied from
                // ServerConfigLoader's stored context and data, because the caller's JSON is not
                // kept here.
                if(command.getErrorCode() == 0) {
                    HttpCommand httpCommand = (HttpCommand)command;
                    if(loadDynamicPolicyModule(httpCommand.getFilename())) {
                        updateConfig(ServerConfigLoader.getInstance().context, adapterMap, ServerConfigLoader.getInstance().configData);
                    }
                }
            }
        });
        command.execute();
    }

    /**
     * Returns the built-in version string when no module is loaded or when the module's getVersion
     * call throws.
     */
    public String getVersion() {
        String version = "1.4.2";
        if(objPolicy == null) {
            return version;
        }

        try {
            version = (String) getVersionMethod.invoke(objPolicy);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return version;
    }

    /**
     * Returns true only when the module's updateConfig ran without throwing.
     */
    boolean updateConfig(Context context, HashMap<String,String> adapterMap, JSONObject json) {
        if(objPolicy == null) {
            return false;
        }

        try {
            updateConfigMethod.invoke(objPolicy, context, adapterMap, json);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns the adapter name chosen by the module, or null when no module is loaded or the call
     * fails.
     */
    String selectAdapter(Context context, Object adContextObj) {
        if(objPolicy == null) {
            return null;
        }

        try {
            return (String) selectAdapterMethod.invoke(objPolicy, context, adContextObj);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Unlike the other wrappers, this does not check objPolicy first; any failure is only printed.
     */
    void updateLoadResult(Context context, int result, String adapterName, int adapterLoadSerial, Object adContextObj, String errMsg) {
        try {
            updateLoadResultMethod.invoke(objPolicy, context, result, adapterName, adapterLoadSerial, adContextObj, errMsg);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Guards on the Method handle rather than objPolicy; both are set together by loadPolicyClass.
     */
    Object getAdContext(String adShapeId) {
        if(getAdContextMethod == null) {
            return null;
        }

        try {
            return getAdContextMethod.invoke(objPolicy, adShapeId);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    JSONObject getAdConfig(Object adContextObj, String adapterName) {

        if(objPolicy == null) {
            return null;
        }

        try {
            return (JSONObject) getAdConfigMethod.invoke(objPolicy, adContextObj, adapterName);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    void increaseAdSerial(Object adContextObj) {
        try {
            increaseAdSerialMethod.invoke(objPolicy, adContextObj);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // built-in keys are answered here, all others go to the policy module
    public Object getObject(int type, Object param) {
        switch(type) {
            case 1109: return Common.SERVER_CONFIG_URL;
            case 3372: return ServerConfigLoader.getInstance().configSerial;
            case 7622: return adapterMap;
            case 9987: return lastErrorMsg;
            case 1030: return Common.SERVER_LOG_URL;

            // The house-ad keys fall back to fixed default endpoints when the corresponding Common
            // value is null or empty.
            case 8760: return Common.HOUSE_AD_IMPRESS_URL == null || Common.HOUSE_AD_IMPRESS_URL.length() <= 0 ? "http://impress.adnetwork.example:10202/AxImpress" : Common.HOUSE_AD_IMPRESS_URL;
            case 8769: return Common.HOUSE_AD_IMPRESS_RTB_URL == null || Common.HOUSE_AD_IMPRESS_RTB_URL.length() <= 0 ? "http://rtb.adnetwork.example:10303/AxRtb" : Common.HOUSE_AD_IMPRESS_RTB_URL;
            case 8762: return Common.HOUSE_AD_CLICK_URL == null || Common.HOUSE_AD_CLICK_URL.length() <= 0 ? "http://click.adnetwork.example:10505/AxClick" : Common.HOUSE_AD_CLICK_URL;
            case 8763: return Common.HOUSE_AD_AP_REQUEST_URL == null || Common.HOUSE_AD_AP_REQUEST_URL.length() <= 0 ? "http://adn.adnetwork.example:10303/view" : Common.HOUSE_AD_AP_REQUEST_URL;
            case 8764: return Common.HOUSE_AD_AP_NCPI_REQUEST_URL == null || Common.HOUSE_AD_AP_NCPI_REQUEST_URL.length() <= 0 ? "http://adn.adnetwork.example:10303/view_ex" : Common.HOUSE_AD_AP_NCPI_REQUEST_URL;
            case 2445: return Common.AP_AD_GA_URL;
            case 8759: return Common.POPUP_CONFIG_URL;
            // Concatenation returns the popup serial as a String rather than its own type.
            case 4421: return "" + ServerConfigLoader.getInstance().popupConfigSerial;
        }

        try {
            return getObjectMethod.invoke(objPolicy, type, param);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Keys handled here update Common or ServerConfigLoader directly; any other key is forwarded
     * to the policy module's setObject. Each case casts param, so a value of the wrong type throws
     * ClassCastException, which is not caught.
     */
    public void setObject(int type, Object param) {
        switch(type) {
            case 1109: Common.SERVER_CONFIG_URL = (String)param; break;
            case 3373: ServerConfigLoader.getInstance().configSerial = (String)param; break;
            case 1030: Common.SERVER_LOG_URL = (String)param; break;

            case 8760: Common.HOUSE_AD_IMPRESS_URL = (String)param; break;
            case 8769: Common.HOUSE_AD_IMPRESS_RTB_URL = (String)param; break;
            case 8762: Common.HOUSE_AD_CLICK_URL = (String)param; break;
            case 8763: Common.HOUSE_AD_AP_REQUEST_URL = (String)param; break;
            case 8764: Common.HOUSE_AD_AP_NCPI_REQUEST_URL = (String)param; break;
            case 8759: Common.POPUP_CONFIG_URL = (String)param; break;
            case 2445: Common.AP_AD_GA_URL = (String)param; break;

            case 5569: setConfigTime((Integer)param); break;

            // Expects an Object[] holding the interval in seconds at index 0 and the target AdView
            // at index 1.
            case 5570 : {
                Object[] params = (Object[])param;
                setReloadTime((AdView)params[1], (Integer)params[0]);
            }
            break;

            // Replacing the key also resets the config serial to "-1", drops the hash and clears
            // the stored config, so the next load cannot reuse data fetched under the old key.
            case 8899: {
                ServerConfigLoader.getInstance().axKey = (String)param;
                ServerConfigLoader.getInstance().configSerial = "-1";
                ServerConfigLoader.getInstance().configHash = null;
                ServerConfigLoader.getInstance().clearConfig();
                break;
            }

            case 7718: {
                showNextAdView((AdView)param);
                break;
            }

            default: {
                try {
                    setObjectMethod.invoke(objPolicy, type, param);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    void setConfigTime(int intervalSec) {
        ServerConfigLoader.getInstance().testRefreshConfigInterval = intervalSec;
    }

    void setReloadTime(AdView adView, int intervalSec) {
        adView.testReloadAdInterval = intervalSec;
    }

    void showNextAdView(AdView adView) {
        if(adView != null) {
            adView.showNextAdView();
        }
    }

    /**
     * Registration order does not matter because each name is a separate map key; adapters whose
     * library is absent are skipped.
     */
    AdMixerManager() {
        registerAdapterClass("admob", "com.admixer.AdmobAdapter");
        registerAdapterClass("admobecpm", "com.admixer.AdmobECpmAdapter");
        registerAdapterClass("admixer", "com.admixer.AdMixerAdapter");
        registerAdapterClass("cauly", "com.admixer.NewCaulyAdapter");
        registerAdapterClass("adam", "com.admixer.AdamAdapter");
        registerAdapterClass("tad", "com.admixer.TAd3Adapter");
        registerAdapterClass("shallwe", "com.admixer.ShallWeAdAdapter");
        registerAdapterClass("inmobi", "com.admixer.InmobiAdapter");
        registerAdapterClass("admixerrtb", "com.admixer.AdPackAdapter");
        registerAdapterClass("admixerrtb_ncpi", "com.admixer.AdPackAdapter2");
        registerAdapterClass("facebook", "com.admixer.FacebookAdapter");
        registerAdapterClass("man", "com.admixer.ManAdapter");
        registerAdapterClass("tnk", "com.admixer.FactoryAdapter");
    }

    /**
     * Class.forName checks that the adapter's library is linked into the app. The name is mapped
     * only on success, and a later call with the same name overwrites the earlier class name.
     */
    public boolean registerAdapterClass(String adapter, String adapterClassName) {
        try {
            Class.forName(adapterClassName);
        } catch (ClassNotFoundException e) {
            Logger.writeLog(Logger.LogLevel.Debug, adapter + " Library Missing");
            return false;
        }

        adapterMap.put(adapter, adapterClassName);
        return true;
    }

    /**
     * Stores one app code per adapter name; a repeated name replaces the earlier code.
     */
    public void setAdapterDefaultAppCode(String adapter, String appCode) {
        defAppCodeMap.put(adapter, appCode);
    }

    /**
     * Returns null for an adapter that was never registered or whose class was missing.
     */
    String getAdapterClassName(String adapter) {
        return adapterMap.get(adapter);
    }
}
