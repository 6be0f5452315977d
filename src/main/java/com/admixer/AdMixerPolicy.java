/*
 * Keeps per-ad-shape lists of ad network adapters built from a server JSON config, and picks which
 * adapter to load next. updateConfig groups the adapters array by ad_shape into AdContext objects
 * keyed by shape id string, restores counters from SharedPreferences, and calls recalcPortion to
 * turn raw portions into shares. selectAdapter then picks an adapter either by list order or by
 * comparing each adapter's observed selection share with its portion. Either way it skips adapters
 * already tried for the context's current adSerial. writeSelectedInfo and updateLoadResult save
 * counters back to preferences. Block entries set through setObject are static, are shared by all
 * instances, and affect only shape "1".
 */
package com.admixer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdMixerPolicy {
    /**
     * Static, so block entries set on one instance apply to every instance; only the keys matter.
     * It stays null until setObject is first called, and the block checks treat null as no blocks.
     */
    static HashMap<String, Object> blockMap;
    /**
     * Taken from config_serial on each updateConfig; it stays -1 until a config with that key is
     * parsed.
     */
    int configSerial = -1;
    /**
     * Keyed by shape id as a decimal string (e.g. "1"). It is replaced as a whole at the end of
     * each successful updateConfig and is null before then.
     */
    HashMap<String, AdContext> adContextMap;
    /**
     * updateConfig only checks the keys of this map, to decide whether a non-dynamic adapter is
     * disabled.
     */
    HashMap<String, String> adapterMap;

    /**
     * Linear scan in list order; returns the first entry whose name matches, or null if none does.
     */
    RollingAdapterInfo findAdapterInfo(String adapterName, AdContext adContext) {
        for (int i = 0, size = adContext.rollingAdapterInfoList.size(); i < size; i ++) {
            RollingAdapterInfo rollingAdapterInfo = adContext.rollingAdapterInfoList.get(i);
            if (rollingAdapterInfo.adapterName.equals(adapterName)) {
                return rollingAdapterInfo;
            }
        }
        return null;
    }

    /**
     * adapterName must be in the context's list, because the result of findAdapterInfo is
     * dereferenced without a null check; returns that adapter's whole entry from the config
     * adapters array.
     */
    public JSONObject getAdConfig(Object adContext, String adapterName) {
        AdContext adContext1 = (AdContext)adContext;
        RollingAdapterInfo rollingAdapterInfo = findAdapterInfo(adapterName, adContext1);
        return rollingAdapterInfo.adConfig;
    }

    public Object getAdContext(String adShapeId) {
        if (adContextMap.containsKey(adShapeId) == false) {
            return null;
        }
        return adContextMap.get(adShapeId);
    }

    /**
     * Unknown commands return null. Case 4422 returns null when there is no banner shape, case 6588
     * returns null for an unknown shape id, and case 8761 returns 0 for one.
     */
    public Object getObject(int cmd, Object params) {
        switch (cmd) {
            case 4422:
                // Algorithm type of the banner ad shape.
                AdContext screenAdContext = adContextMap.get("1");
                return screenAdContext == null ? null : screenAdContext.algType;
            case 6588:
                // params is used directly as the map key, so it must be the shape id string such
                // as "2"; the result holds an items array built by getRollingAdapterInfoListJSON.
                AdContext adContext1 = adContextMap.get(params);
                return adContext1 == null ? null : getRollingAdapterInfoListJSON(adContext1);
            case 8761:
                AdContext adContext2 = adContextMap.get(params);
                // Returns the boxed number of selections counted for that shape.
                return adContext2 == null ? 0 : adContext2.totalRollingCount;
        }
        return null;
    }

    /**
     * Snapshot of one adapter's state for diagnostics; any JSONException from put propagates to
     * getRollingAdapterInfoListJSON.
     */
    JSONObject getRollingAdapterInfo(RollingAdapterInfo rollingAdapterInfo) throws JSONException {
        JSONObject result = new JSONObject();

        result.put("adapterName", rollingAdapterInfo.adapterName);
        result.put("rollingPortion", rollingAdapterInfo.rollingPortion);
        result.put("selectedCount", rollingAdapterInfo.selectedCount);
        result.put("adConfig", rollingAdapterInfo.adConfig);
        result.put("priority", rollingAdapterInfo.priority);
        result.put("disabled", rollingAdapterInfo.disabled);
        result.put("loadSuccessCount", rollingAdapterInfo.loadSuccessCount);
        result.put("loadFailCount", rollingAdapterInfo.loadFailCount);
        result.put("timeoutCount", rollingAdapterInfo.timeoutCount);

        result.put("lastLoadingTime", rollingAdapterInfo.lastLoadingTime);
        result.put("avrLoadingTime", rollingAdapterInfo.avrLoadingTime);

        // Same block rule as selection: blocked only when the adapter belongs to shape "1" and its
        // name is in blockMap.
        boolean isBlock = rollingAdapterInfo.adShapeId.equals("1") && blockMap != null && blockMap.containsKey(rollingAdapterInfo.adapterName);
        result.put("isBlock", isBlock);

        return result;
    }

    /**
     * If any put fails, the exception is printed and the object is returned without an items key.
     */
    JSONObject getRollingAdapterInfoListJSON(AdContext adContext) {
        JSONObject result = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            for (int i = 0, size = adContext.rollingAdapterInfoList.size(); i < size; i ++) {
                RollingAdapterInfo rollingAdapterInfo = adContext.rollingAdapterInfoList.get(i);
                JSONObject item = getRollingAdapterInfo(rollingAdapterInfo);
                array.put(item);
            }
            result.put("items", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    public String getVersion() {
        return "1.4.2";
    }

    /**
     * Starts a new round, so adapters stamped with the old serial become eligible again in both
     * selection methods.
     */
    public void increaseAdSerial(Object adContext) {
        AdContext adContext1 = (AdContext)adContext;
        adContext1.adSerial += 1;
    }

    /**
     * Recomputes every context's shares from originalPortion, so it can run again after each block
     * change without drift. Example: portions 60 and 40 give shares 0.6 and 0.4. If the 60 adapter
     * is a blocked banner adapter, the total becomes 40 and the shares become 0 and 1.0. When
     * every portion is 0, totalPortion stays 0 and shares stay 0 without dividing. Needs
     * adContextMap, so updateConfig must have run first.
     */
    void recalcPortion() {
        // Update rollingPortion as block adapter.
        Iterator iter = adContextMap.keySet().iterator();
        while (iter.hasNext()) {
            String adShapeId = (String)iter.next();
            AdContext adContext = adContextMap.get(adShapeId);
            int totalPortion = 0;
            int size = adContext.rollingAdapterInfoList.size();
            for (int i = 0; i < size; i ++) {
                RollingAdapterInfo rollingAdapterInfo = adContext.rollingAdapterInfoList.get(i);
                boolean isBlockAdapter = rollingAdapterInfo.adShapeId.equals("1") && blockMap != null && blockMap.containsKey(rollingAdapterInfo.adapterName);
                if (isBlockAdapter) {
                    rollingAdapterInfo.rollingPortion = 0;
                } else {
                    rollingAdapterInfo.rollingPortion = rollingAdapterInfo.originalPortion;
                }
                // The compound assignment narrows the double to int; the values here are whole
                // numbers because they come from the integer config portion.
                totalPortion += rollingAdapterInfo.rollingPortion;
            }
            adContext.totalPortion = totalPortion;
            if (totalPortion > 0) {
                for (int i = 0; i < size; i++) {
                    RollingAdapterInfo rollingAdapterInfo = adContext.rollingAdapterInfoList.get(i);
                    // A double divided by an int gives a fraction in 0..1, and one context's
                    // shares add up to 1 apart from rounding.
                    rollingAdapterInfo.rollingPortion = rollingAdapterInfo.rollingPortion / totalPortion;
                }
            }
            Logger.writeLog(Logger.LogLevel.Debug, "Available Adapter Count (" + adContext.adShapeId + ") : " + size);
        }
    }

    /**
     * Picks the first adapter in config order that is enabled, not blocked and not already picked
     * in the current adSerial round. Stamping it with the serial makes the next call in the same
     * round move on to the following adapter. Returns null once every eligible adapter has been
     * used, until increaseAdSerial starts a new round.
     */
    String selectAdAdapterWithPriority(Context context, AdContext adContext) {
        int size = adContext.rollingAdapterInfoList.size();
        RollingAdapterInfo selectedInfo = null;
        for (int i = 0; i < size; i++) {
            RollingAdapterInfo rollingAdapterInfo = adContext.rollingAdapterInfoList.get(i);
            boolean isBlockAdapter = rollingAdapterInfo.adShapeId.equals("1") && blockMap != null && blockMap.containsKey(rollingAdapterInfo.adapterName);
            if (rollingAdapterInfo.disabled || isBlockAdapter || rollingAdapterInfo.adSerial == adContext.adSerial) {
                continue;
            }
            selectedInfo = rollingAdapterInfo;
            break;
        }

        if (selectedInfo != null) {
            selectedInfo.adSerial = adContext.adSerial;
            writeSelectedInfo(context, adContext, selectedInfo);
        }

        return selectedInfo != null ? selectedInfo.adapterName : null;
    }

    /**
     * Compares each adapter's priority, meaning its share of past selections (selectedCount /
     * totalRollingCount), with its normalized portion. The first eligible adapter whose share does
     * not exceed its portion wins; failing that, the first eligible adapter above its portion is
     * used. Example: A has portion 0.6 and was chosen 7 of 10 times, so it scores 0.7 and is kept
     * as fallback. B has portion 0.4 and was chosen 3 times, so it scores 0.3 and is selected.
     */
    String selectAdAdapterWithPriorityPortion(Context context, AdContext adContext) {
        double portion;
        RollingAdapterInfo selectedInfo = null;
        RollingAdapterInfo maxPriorityInfo = null;

        // Priority OR Portion
        double priority;
        StringBuilder str = new StringBuilder();

        int size = adContext.rollingAdapterInfoList.size();
        for (int i = 0; i < size; i++) {
            RollingAdapterInfo rollingAdapterInfo = adContext.rollingAdapterInfoList.get(i);

            portion = rollingAdapterInfo.rollingPortion;
            // With no past selections every priority is 0, so the first eligible adapter is
            // picked.
            priority = 0;
            if (adContext.totalRollingCount > 0) {
                priority = (1.0 * rollingAdapterInfo.selectedCount) / adContext.totalRollingCount;
            }

            // Priority is refreshed for every adapter, even after one is selected, so the log line
            // and later JSON snapshots cover the whole list.
            rollingAdapterInfo.priority = priority;
            String adapterStr = String.format("%s : %.2f", rollingAdapterInfo.adapterName, rollingAdapterInfo.priority);
            adapterStr += ", ";
            str.append(adapterStr);

            // Eligibility checks stop once an adapter is chosen; the loop keeps running only to
            // update priorities and the log string.
            if (selectedInfo != null) continue;
            if (rollingAdapterInfo.adSerial == adContext.adSerial) continue;

            // block adapter check.
            boolean isBlockAdapter = rollingAdapterInfo.adShapeId.equals("1") && blockMap != null && blockMap.containsKey(rollingAdapterInfo.adapterName);
            if (rollingAdapterInfo.disabled) continue;
            if (isBlockAdapter) continue;

            // priority가 portion 이하인 Adapter.
            if (!(priority > portion)) {
                selectedInfo = rollingAdapterInfo;
                continue;
            }

            // maxPriorityInfo : priority가 portion 보다 큰 Adapter 중 첫 번째 Adapter.
            if (maxPriorityInfo != null) continue;
            maxPriorityInfo = rollingAdapterInfo;
        }
        Logger.writeLog(Logger.LogLevel.Info, str.toString());

        // The over-share fallback applies only when no eligible adapter is at or under its
        // portion. A null result means every adapter is disabled, blocked or already used this
        // round.
        if (selectedInfo == null && maxPriorityInfo != null)   selectedInfo = maxPriorityInfo;
        if (selectedInfo != null) {
            selectedInfo.adSerial = adContext.adSerial;
            writeSelectedInfo(context, adContext, selectedInfo);
        }

        return selectedInfo != null ? selectedInfo.adapterName : null;
    }

    /**
     * Any algType other than "priority" (ignoring case), including the default priority_portion,
     * uses the priority/portion method.
     */
    public String selectAdapter(Context context, Object adContext) {
        AdContext adContext1 = (AdContext)adContext;
        if (adContext1.algType.equalsIgnoreCase("priority")) {
            return selectAdAdapterWithPriority(context, adContext1);
        }

        return selectAdAdapterWithPriorityPortion(context, adContext1);
    }

    void selectNextAdapter(AdContext adContext) {
    }

    public void setLogLevel(int logLevel) {
    }

    public void setObject(int cmd, Object params) {
        // Created lazily, so both block commands work before any block exists.
        if (blockMap == null) {
            blockMap = new HashMap<>();
        }
        switch (cmd) {
            case 4885:
                // Add block adapter.
                blockMap.put((String)params, "1");
                // Shares are recomputed at once, so a blocked banner adapter's portion is spread
                // over the others.
                recalcPortion();
                break;
            case 4886:
                // Remove block adapter.
                if (blockMap.containsKey(params)) {
                    blockMap.remove(params);
                }
                // Recomputing restores the unblocked adapter's share from originalPortion.
                recalcPortion();
                break;
        }
    }

    /**
     * Rebuilds all contexts from scratch. A JSONException from a required key (config_serial,
     * adapters, ad_shape, name, portion) aborts the rebuild and keeps the previous adContextMap.
     * By then configSerial, adapterMap and the cleared preferences may already have changed.
     */
    public void updateConfig(Context context, HashMap<String, String> adapterMap, JSONObject configObject) {
        this.adapterMap = adapterMap;
        try {
            this.configSerial = configObject.getInt("config_serial");
            String bannerAlgType = "priority_portion", interstitialAlgType = "priority_portion", halfAlgType = "priority_portion";
            // The keys are read in order inside one try, so a missing key leaves that type and the
            // ones after it at priority_portion.
            try {
                bannerAlgType = configObject.getString("banner_alg_type");
                interstitialAlgType = configObject.getString("interstitial_alg_type");
                halfAlgType = configObject.getString("half_alg_type");
            } catch (JSONException ignored) {}

            SharedPreferences pref = PrefUtil.getPref(context, "AdMixerPolicy");
            String lastCollectTime = pref.getString("LastCollectTime", "");
            int lastAllCollectSerial = pref.getInt("LastAllCollectSerial", 0);

            // Clear pref items.
            SharedPreferences.Editor prefEditor1 = pref.edit();
            prefEditor1.clear();
            prefEditor1.commit();
            SharedPreferences.Editor prefEditor2 = pref.edit();
            prefEditor2.putString("LastCollectTime", lastCollectTime);
            prefEditor2.putInt("LastAllCollectSerial", lastAllCollectSerial);
            prefEditor2.commit();

            HashMap<String, AdContext> newAdContextMap = new HashMap<String, AdContext>();
            JSONArray adapterArray = configObject.getJSONArray("adapters");
            for (int i = 0, size = adapterArray.length(); i < size; i ++) {
                JSONObject adapterObject = adapterArray.getJSONObject(i);
                // Shape ids are strings built from the integer, e.g. 1 becomes "1".
                String adShapeId = "" + adapterObject.getInt("ad_shape");
                AdContext adContext;
                if (newAdContextMap.containsKey(adShapeId) == false) {
                    adContext = new AdContext();
                    adContext.rollingAdapterInfoList = new ArrayList<RollingAdapterInfo>();
                    adContext.adShapeId = adShapeId;
                    adContext.totalRollingCount = pref.getInt("total_rolling_count_" + adShapeId, 0);
                    // New RollingAdapterInfo entries have adSerial 0, so starting the context at 1
                    // makes every adapter eligible in the first round.
                    adContext.adSerial = 1;
                    if (adShapeId.equals("1")) {
                        adContext.algType = bannerAlgType;
                    } else if (adShapeId.equals("2")) {
                        adContext.algType = interstitialAlgType;
                    } else if (adShapeId.equals("3")) {
                        adContext.algType = halfAlgType;
                    } else {
                        // Shapes other than 1, 2 and 3 use the interstitial algorithm.
                        adContext.algType = interstitialAlgType;
                    }

                    newAdContextMap.put(adShapeId, adContext);

                } else {
                    adContext = newAdContextMap.get(adShapeId);
                }
                String adapterName = adapterObject.getString("name");
                int portion = adapterObject.getInt("portion");
                boolean isDynamic = false;
                // A missing module_url, or any other failure here, leaves the adapter non-dynamic.
                try {
                    isDynamic = adapterObject.getString("module_url").length() > 0;
                } catch (Exception e) {
                }

                RollingAdapterInfo rollingAdapterInfo = new RollingAdapterInfo();
                rollingAdapterInfo.adapterName = adapterName;
                rollingAdapterInfo.adShapeId = adShapeId;
                // A non-dynamic adapter whose name is not a key of adapterMap is disabled and
                // given portion 0, so it never gets a share.
                rollingAdapterInfo.disabled = isDynamic == false && adapterMap.containsKey(adapterName) == false;
                if (rollingAdapterInfo.disabled) {
                    Logger.writeLog(Logger.LogLevel.Error, adapterName + " library is missing.");
                    portion = 0;
                }
                // recalcPortion below overwrites this running sum.
                adContext.totalPortion += portion;

                rollingAdapterInfo.rollingPortion = portion;
                rollingAdapterInfo.originalPortion = portion;

                rollingAdapterInfo.selectedCount = pref.getInt(adapterName + "_selected_count_" + adShapeId, 0);
                rollingAdapterInfo.adConfig = adapterObject;

                rollingAdapterInfo.isDynamic = isDynamic;

                // Load Result.
                rollingAdapterInfo.loadSuccessCount = pref.getInt(adapterName + "_load_count_" + adShapeId, 0);
                rollingAdapterInfo.loadFailCount = pref.getInt(adapterName + "_fail_count_" + adShapeId, 0);
                rollingAdapterInfo.timeoutCount = pref.getInt(adapterName + "_timeout_count_" + adShapeId, 0);

                rollingAdapterInfo.lastLoadingTime = pref.getLong(adapterName + "_last_loading_time_" + adShapeId, 0);
                rollingAdapterInfo.avrLoadingTime = pref.getLong(adapterName + "_avr_loading_time_" + adShapeId, 0);

                adContext.rollingAdapterInfoList.add(rollingAdapterInfo);
            }

            adContextMap = newAdContextMap;
            // Turns the raw portions into per-shape shares and applies the current blocks.
            recalcPortion();

            // Only a missing banner shape is reported; other shapes may be absent without a log.
            if (adContextMap.containsKey("1") == false) {
                Logger.writeLog(Logger.LogLevel.Error, "Your Ad Network list is empty!");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts the outcome for one adapter, updates its running average loading time and saves those
     * counters. Adapters not in the context are ignored. resultCode 0 counts as success, the value
     * below as a timeout, and anything else as a failure.
     */
    public void updateLoadResult(Context context, int resultCode, String resultMsg, int loadingTime, Object adContext, String adapterName) {
        RollingAdapterInfo rollingAdapterInfo = findAdapterInfo(adapterName, (AdContext)adContext);
        if (rollingAdapterInfo == null) {
            return;
        }
        switch (resultCode) {
            case 0:
                // Success.
                rollingAdapterInfo.loadSuccessCount++;
                break;
            case -2147483647:
                // Timeout.
                rollingAdapterInfo.timeoutCount++;
                break;
            default:
                rollingAdapterInfo.loadFailCount++;
                break;
        }
        rollingAdapterInfo.lastLoadingTime = loadingTime;
        if (resultCode != 0) {
            selectNextAdapter((AdContext)adContext);
        }

        // The total already includes this load, so it is at least 1 and the division below cannot
        // be by zero.
        int totalLoadCount = rollingAdapterInfo.loadSuccessCount + rollingAdapterInfo.timeoutCount + rollingAdapterInfo.loadFailCount;

        // Running mean with integer division: an average of 200 over 3 loads plus a new 400 gives
        // (3 * 200 + 400) / 4 = 250.
        rollingAdapterInfo.avrLoadingTime = ((totalLoadCount - 1) * rollingAdapterInfo.avrLoadingTime + loadingTime) / totalLoadCount;

        SharedPreferences pref = PrefUtil.getPref(context, "AdMixerPolicy");
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putInt(adapterName + "_load_count_" + rollingAdapterInfo.adShapeId, rollingAdapterInfo.loadSuccessCount);
        prefEditor.putInt(adapterName + "_fail_count_" + rollingAdapterInfo.adShapeId, rollingAdapterInfo.loadFailCount);
        prefEditor.putInt(adapterName + "_timeout_count_" + rollingAdapterInfo.adShapeId, rollingAdapterInfo.timeoutCount);

        prefEditor.putLong(adapterName + "_last_loading_time_" + rollingAdapterInfo.adShapeId, rollingAdapterInfo.lastLoadingTime);
        prefEditor.putLong(adapterName + "_avr_loading_time_" + rollingAdapterInfo.adShapeId, rollingAdapterInfo.avrLoadingTime);

        prefEditor.commit();
    }

    /**
     * Counts a selection in memory and saves both counters under the same keys updateConfig reads
     * them from.
     */
    void writeSelectedInfo(Context context, AdContext adContext, RollingAdapterInfo selectedInfo) {
        selectedInfo.selectedCount++;
        adContext.totalRollingCount++;

        SharedPreferences pref = PrefUtil.getPref(context, "AdMixerPolicy");
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putInt("total_rolling_count_" + adContext.adShapeId, adContext.totalRollingCount);
        prefEditor.putInt(selectedInfo.adapterName + "_selected_count_" + adContext.adShapeId, selectedInfo.selectedCount);
        prefEditor.commit();
    }

    /**
     * Per-shape state: the adapters in config order, the algorithm name, and the round counter
     * adSerial that selection uses to skip adapters already tried.
     */
    class AdContext {
        int totalRollingCount;
        int totalPortion;
        int adSerial;
        public String adShapeId;
        String algType;
        public ArrayList<RollingAdapterInfo> rollingAdapterInfoList;
    }

    /**
     * One adapter of one shape. rollingPortion is the normalized share set by recalcPortion, while
     * originalPortion keeps the raw config value. adSerial records the round in which the adapter
     * was last selected.
     */
    class RollingAdapterInfo {
        public JSONObject adConfig;
        public String adShapeId;
        public String adapterName;
        public double rollingPortion;
        public double originalPortion;
        public int selectedCount;
        public int adSerial;
        public double priority;
        public long avrLoadingTime;
        public long lastLoadingTime;
        public boolean disabled;
        public int loadSuccessCount;
        public int loadFailCount;
        public int timeoutCount;
        public boolean isDynamic;
        public boolean supportInterstitial;
    }

}
