/*
 * Keeps ad request policy per client id. Each id has a snapshot of rules, revision and download
 * interval, plus a history of daily counts and recent timestamps. Each is serialized to its own
 * file under the app files directory and cached in a static map after first load. canAdRequest
 * runs four rule groups in a fixed order and refuses at the first hit. req and imp advance the
 * history and write it back, but only for ids already cached. shouldDownload, updateTimestamp and
 * resetTimestamp track the last policy download per id in shared preferences, and shouldSave
 * compares the revision of a newly received snapshot.
 */
package com.skplanet.tad.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.skplanet.tad.common.SdkContext;
import com.skplanet.tad.common.SdkLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.HashMap;

/**
 * 광고 정책을 관리하기 위한 클래스. 모든 method는 thread-safe하지 않다. 로컬 정책
 * Snapshot과 History를 업데이트하거나, Rule체크에 사용한다.
 * <p/>
 * 1. canAdRequest : Rule Check ( Blacklist, Reject, Frequency ) 를 수행한다. 2. imp : impression 관련
 * History를 업데이트한다. 3. req : 광고 요청 관련 History를 업데이트한다. 4. save :
 * snapshot, history를 저장한다.
 */
public class PolicyManager {
    /**
     * Subdirectory of getFilesDir that holds <id>.snapshot and <id>.history; loadPolicy, delete
     * and both save methods build the same paths from it.
     */
    private static final String FILE_PATH = "syrupad_policy";
    /**
     * Shared preferences file whose keys are client ids and whose values are the last policy
     * download time in milliseconds.
     */
    private static final String FILE_TIMESTAMP = "com.skplanet.tad.policy.timestamp";

    // memory cache
    private static final HashMap<String, PolicyEntry> policyCache = new HashMap<String, PolicyEntry>();

    /**
     * Reads both files for id and falls back to a fresh default object for whichever file is
     * absent, so a first run still yields a usable entry. A read or deserialization failure is
     * thrown to getOrLoadPolicy, which then caches nothing.
     */
    private static PolicyEntry loadPolicy(Context context, String id) throws IOException, ClassNotFoundException {

        FileInputStream fileInputStream = null;
        ObjectInputStream objectInputStream = null;
        PolicySnapshot policySnapshot = null;
        PolicyHistory policyHistory = null;

        File policyDir = new File(context.getFilesDir().getAbsolutePath() + File.separator + FILE_PATH);
        // The directory is created here so later saves have somewhere to write; an existing
        // directory is left as it is.
        policyDir.mkdirs();

        // snapshot - load
        File snapshot = new File(policyDir.getAbsolutePath() + File.separator + id + ".snapshot");
        if (snapshot.exists()) {
            // The file stream is closed in finally even when building the ObjectInputStream or
            // readObject throws.
            fileInputStream = new FileInputStream(snapshot.getAbsolutePath());
            try {
                objectInputStream = new ObjectInputStream(fileInputStream);
                policySnapshot = (PolicySnapshot) objectInputStream.readObject();
                objectInputStream.close();
            } finally {
                fileInputStream.close();
            }
            SdkLog.debug("PolicyManager, snapshot is loaded.");
        } else {
            // Used when no snapshot has been saved yet; its values come from PolicySnapshot's own
            // initializers.
            policySnapshot = new PolicySnapshot();
            SdkLog.debug("PolicyManager, default snapshot is created.");
        }

        // history - load
        File history = new File(policyDir.getAbsolutePath() + File.separator + id + ".history");
        // Loaded the same way as the snapshot, so the two files can come from different moments,
        // one read from disk and one defaulted.
        if (history.exists()) {
            fileInputStream = new FileInputStream(history.getAbsolutePath());
            try {
                objectInputStream = new ObjectInputStream(fileInputStream);
                policyHistory = (PolicyHistory) objectInputStream.readObject();
                objectInputStream.close();
            } finally {
                fileInputStream.close();
            }
            SdkLog.debug("PolicyManager, history is loaded.");
        } else {
            policyHistory = new PolicyHistory();
            SdkLog.debug("PolicyManager, default history is created.");
        }

        SdkLog.debug("PolicyManager, policy is loaded." + " revision : " + policySnapshot.revision + ", interval : "
                + policySnapshot.interval);
        SdkLog.verbose(policySnapshot.toString());
        SdkLog.verbose(policyHistory.toString());

        // Callers mutate the history through this entry, so counts added by req and imp stay
        // visible to later canAdRequest checks on the same cached entry.
        return new PolicyEntry(policySnapshot, policyHistory);
    }

    /**
     * Looks only in the memory cache and never reads disk. It returns null until getOrLoadPolicy
     * has cached the id, and also for an entry missing either part.
     */
    private static PolicyEntry getPolicy(String id) {
        PolicyEntry entry = policyCache.get(id);
        if (entry == null || entry.snapshot == null || entry.history == null) {
            return null;
        }
        return entry;
    }

    /**
     * True when myStamp falls on today's calendar day in the default time zone; comparing YEAR as
     * well keeps day 10 of one year from matching day 10 of another.
     */
    private static boolean isSameDay(long myStamp) {
        Calendar today, previous;
        today = Calendar.getInstance();
        previous = Calendar.getInstance();
        previous.setTimeInMillis(myStamp);
        return today.get(Calendar.DAY_OF_YEAR) == previous.get(Calendar.DAY_OF_YEAR)
                && today.get(Calendar.YEAR) == previous.get(Calendar.YEAR);
    }

    /**
     * Checks two blacklists in order: first the said value from SdkContext, then this app's
     * package name. An empty list skips its check, and any exact, case-sensitive match denies the
     * request.
     */
    private static boolean isBlacklisted(Context context, PolicyEntry entry) {
        PolicySnapshot.PolicyBlacklist rule = entry.snapshot.rules.blacklist;

        // duid
        if (rule.duids.size() > 0) {
            String duid = SdkContext.getInstance(context).said;
            boolean found = false;
            for (String l : rule.duids) {
                if (l.equals(duid)) {
                    found = true;
                    break;
                }
            }
            if (found) {
                SdkLog.warn("PolicyManager, request is denied by blacklist.duid : " + duid);
                SdkLog.notice("This user is blocked..");
                return true;
            }
        }
        // Reached when the duid list is empty or holds no match; the package list is checked
        // independently.
        SdkLog.debug("PolicyManager, no duid is denied.");

        // package
        if (rule.packages.size() > 0) {
            String packageName = context.getPackageName();
            boolean found = false;
            for (String l : rule.packages) {
                if (l.equals(packageName)) {
                    found = true;
                    break;
                }
            }
            if (found) {
                SdkLog.warn("PolicyManager, request is denied by blacklist.media : " + packageName);
                SdkLog.notice("This Media is blocked..");
                return true;
            }
        }
        SdkLog.debug("PolicyManager, no media is denied.");

        return false;
    }

    /**
     * Reject rules apply only when isSdkRejected says they target this SDK version; otherwise
     * nothing is denied. The daily count, the time window and the random weight are then tried in
     * that order, and the first that fires denies.
     */
    private static boolean isRejected(PolicyEntry entry) {
        PolicySnapshot.PolicyReject rule = entry.snapshot.rules.reject;

        // check isSdkRejected
        if (!isSdkRejected(rule)) {
            SdkLog.debug("PolicyManager, no reject option is denied.");
            return false;
        }

        // reject days
        if (rule.dailyLimit > 0 && isSameDay(entry.history.dayStamp)) {
            // counting is reached
            if (entry.history.rejectDailyCount >= rule.dailyLimit) {
                // Reached only when dailyLimit is positive and dayStamp is today. A dayStamp from
                // an earlier day means the count is ignored until req or imp resets it. Example:
                // dailyLimit 5 with rejectDailyCount 5 today denies.
                SdkLog.warn("PolicyManager, request is denied by reject.daily : " + rule.dailyLimit);
                SdkLog.notice("AdRequest is denied by daily-limit");
                return true;
            }
        }

        // reject frequency
        if (rule.windowSeconds > 0 && rule.limit > 0) {
            // rejectTimestamps holds at most limit request times, oldest at the head, as kept by
            // req. Example: with limit 3 and windowSeconds 60, and times at 0 s, 10 s and 20 s, a
            // request at 50 s sees the oldest entry 50 s old and is denied, while one at 65 s
            // passes. Integer division truncates, so 59.9 s counts as 59.
            if (entry.history.rejectTimestamps.size() >= rule.limit) {
                // elapsed time is shorter than 'seconds'
                if (((System.currentTimeMillis() - entry.history.rejectTimestamps.peek()) / 1000) < rule.windowSeconds) {
                    SdkLog.warn("PolicyManager, request is denied by reject.limit : " + rule.limit);
                    SdkLog.notice("AdRequest is denied by limit");
                    return true;
                }
            }
        }

        // reject probability
        if (rule.weight >= 0 && rule.weight <= 100) {
            // weight is the percent of calls let through. Math.random() * 100 lies in [0, 100), so
            // weight 100 never denies, weight 0 always denies, and weight 30 denies about 70% of
            // calls. A weight outside 0 to 100 skips this check.
            if ((Math.random() * 100.0) >= rule.weight) {
                SdkLog.warn("PolicyManager, request is denied by reject.weight : " + rule.weight);
                SdkLog.notice("AdRequest is denied by weight");
                return true;
            }
        }

        SdkLog.debug("PolicyManager, no reject option is denied.");
        return false;
    }

    /**
     * Decides whether the reject rule targets this SDK, whose own version is the fixed sdkVersion
     * string. With no sdks and no bounds, everything matches. Otherwise a listed exact string
     * matches, or the version falls inside the inclusive sdkFrom to sdkTo range, or beyond the
     * single bound when only one is set.
     */
    private static boolean isSdkRejected(PolicySnapshot.PolicyReject rule) {
        String sdkFrom = rule.sdkFrom;
        String sdkTo = rule.sdkTo;
        String sdkVersion = "3.16.0";

        // no sdk option is set: every sdk is matched
        if (rule.sdks.size() == 0 && TextUtils.isEmpty(rule.sdkFrom) && TextUtils.isEmpty(rule.sdkTo)) {
            SdkLog.debug("PolicyManager, all sdk is matched.");
            return true;
        }

        // sdks
        if (rule.sdks.size() > 0) {
            // if same value, filtered
            for (String l : rule.sdks) {
                // Exact string match only, so an entry written with a different number of parts
                // does not match here, though it can still fall inside the bounds below.
                if (l.equals(sdkVersion)) {
                    SdkLog.debug("PolicyManager, reject.sdk is matched : " + sdkVersion);
                    return true;
                }
            }
        }

        // sdk_from / to
        if (!TextUtils.isEmpty(rule.sdkFrom) && !TextUtils.isEmpty(rule.sdkTo)) {
            // condition is met
            if (isVersionAtLeast(sdkVersion, sdkFrom) && isVersionAtLeast(sdkTo, sdkVersion)) {
                // Both bounds are inclusive. Example: with sdkFrom "3.0" and sdkTo "3.20", the
                // version is at least 3.0 because 16 > 0 at the second part, and 3.20 is at least
                // the version because 20 > 16, so the rule matches.
                SdkLog.debug("PolicyManager, reject.sdk_from and reject.sdk_to is matched : " + sdkVersion);
                return true;
            }
        } else {
            // With one bound set, only that side is tested; a non-matching sdks list with both
            // bounds empty falls through to false.
            if (!TextUtils.isEmpty(rule.sdkFrom)) {
                // from is included
                if (isVersionAtLeast(sdkVersion, sdkFrom)) {
                    SdkLog.debug("PolicyManager, reject.sdk_from is matched : " + sdkVersion);
                    return true;
                }
            }
            if (!TextUtils.isEmpty(rule.sdkTo)) {
                // to is included
                if (isVersionAtLeast(sdkTo, sdkVersion)) {
                    SdkLog.debug("PolicyManager, reject.sdk_to is matched : " + sdkVersion);
                    return true;
                }
            }
        }

        SdkLog.debug("PolicyManager, no sdk is matched.");
        return false;
    }

    /**
     * Compares dot-separated numeric versions part by part from the left and returns at the first
     * difference; equal versions return true. Missing or non-numeric parts count as 0, so "3.16"
     * equals "3.16.0" and "3.x" compares as "3.0". Example: "3.16.0" against "3.9" ties at 3, then
     * 16 > 9 returns true.
     */
    private static boolean isVersionAtLeast(String version, String minimum) {
        String[] versionParts = version.split("[.]");
        String[] minimumParts = minimum.split("[.]");
        int max = Math.max(versionParts.length, minimumParts.length);
        for (int i = 0; i < max; i++) {
            int a = 0;
            int b = 0;
            try {
                // An index past the end of versionParts throws and is caught like a parse error,
                // leaving a at 0.
                a = Integer.parseInt(versionParts[i]);
            } catch (Exception e) {
            }
            ;
            try {
                b = Integer.parseInt(minimumParts[i]);
            } catch (Exception e) {
            }
            ;
            if (a < b) {
                return false;
            }
            if (a > b) {
                return true;
            }
        }
        // Every part tied, including parts defaulted to 0, so the version counts as at least the
        // minimum.
        return true;
    }

    /**
     * 로컬 정책에서 snapshot, history를 불러올 때 유용하도록 만들어진 함수.
     *
     * @param context 어플리케이션 컨텍스트
     * @param id      광고 슬롯 클라이언트 ID.
     */
    private static PolicyEntry getOrLoadPolicy(Context context, String id) {

        // Loads from disk only on a cache miss. On failure nothing is cached and null is returned,
        // so the next call retries the load.
        PolicyEntry entry = policyCache.get(id);
        if (entry == null) {
            try {
                entry = loadPolicy(context, id);
                policyCache.put(id, entry);

            } catch (Exception e) {
                // The exception is logged only at debug level; callers see null and treat the id
                // as having no policy.
                SdkLog.debug("PolicyManager, failed to load policy.");
            }
        }
        return entry;
    }

    /**
     * Same three-step shape as isRejected, against reqFrequency rules and the request counters,
     * but with no SDK filter: the daily count for today, then the window over reqTimestamps, then
     * the weight roll.
     */
    private static boolean isReqFrequencyLimited(PolicyEntry entry) {
        PolicySnapshot.PolicyReqFrequency rule = entry.snapshot.rules.reqFrequency;

        // req days
        if (rule.dailyLimit > 0 && isSameDay(entry.history.dayStamp)) {
            // counting is reached
            if (entry.history.reqDailyCount >= rule.dailyLimit) {
                SdkLog.warn("PolicyManager, request is denied by frequency_req.daily : " + rule.dailyLimit);
                SdkLog.notice("AdRequest is denied by daily-limit");
                return true;
            }
        }

        // req frequency
        if (rule.windowSeconds > 0 && rule.limit > 0) {
            // req keeps reqTimestamps at most limit long, so a full queue whose oldest time is
            // inside windowSeconds means limit requests already happened within the window.
            if (entry.history.reqTimestamps.size() >= rule.limit) {
                // elapsed time is shorter than 'seconds'
                if (((System.currentTimeMillis() - entry.history.reqTimestamps.peek()) / 1000) < rule.windowSeconds) {
                    SdkLog.warn("PolicyManager, request is denied by frequency_req.limit : " + rule.limit);
                    SdkLog.notice("AdRequest is denied by limit");
                    return true;
                }
            }
        }

        // req probability
        if (rule.weight >= 0 && rule.weight <= 100) {
            // This roll is independent of the reject roll, so pass rates multiply: reject weight
            // 50 and req weight 50 with imp weight 100 let about 25% of calls through.
            if ((Math.random() * 100.0) >= rule.weight) {
                SdkLog.warn("PolicyManager, request is denied by frequency_req.weight : " + rule.weight);
                SdkLog.notice("AdRequest is denied by weight");
                return true;
            }
        }

        SdkLog.debug("PolicyManager, no frequency_req option is denied.");
        return false;
    }

    /**
     * Same checks against impFrequency and the impression counters kept by imp; impression history
     * gates new ad requests here.
     */
    private static boolean isImpFrequencyLimited(PolicyEntry entry) {
        PolicySnapshot.PolicyImpFrequency rule = entry.snapshot.rules.impFrequency;

        // imp days
        if (rule.dailyLimit > 0 && isSameDay(entry.history.dayStamp)) {
            // counting is reached
            if (entry.history.impDailyCount >= rule.dailyLimit) {
                SdkLog.warn("PolicyManager, request is denied by frequency_imp.daily : " + rule.dailyLimit);
                SdkLog.notice("AdRequest is denied by daily-limit");
                return true;
            }
        }

        // imp frequency
        if (rule.windowSeconds > 0 && rule.limit > 0) {
            // impTimestamps is bounded to limit entries by imp, the same way reqTimestamps is by
            // req.
            if (entry.history.impTimestamps.size() >= rule.limit) {
                // elapsed time is shorter than 'seconds'
                if (((System.currentTimeMillis() - entry.history.impTimestamps.peek()) / 1000) < rule.windowSeconds) {
                    SdkLog.warn("PolicyManager, request is denied by frequency_imp.limit : " + rule.limit);
                    SdkLog.notice("AdRequest is denied by limit");
                    return true;
                }
            }
        }

        // imp probability
        if (rule.weight >= 0 && rule.weight <= 100) {
            if ((Math.random() * 100.0) >= rule.weight) {
                SdkLog.warn("PolicyManager, request is denied by frequency_imp.weight : " + rule.weight);
                SdkLog.notice("AdRequest is denied by weight");
                return true;
            }
        }

        SdkLog.debug("PolicyManager, no frequency_imp option is denied.");
        return false;
    }

    /**
     * 로컬 저장된 정책을 확인하고, 적용가능한 rule을 적용한다.
     *
     * @param context 어플리케이션 컨텍스트
     * @param id      광고 슬롯 클라이언트 ID.
     * @return OK=true, NG=false
     */
    public static boolean canAdRequest(Context context, String id) {
        SdkLog.debug("PolicyManager, check policy... : " + id);

        PolicyEntry entry = getOrLoadPolicy(context, id);

        // When no policy can be read, the check fails open and every request is allowed.
        if (entry == null) {
            return true;
        }

        // if revision is -1, always ok.
        if (entry.snapshot.revision == -1) {
            SdkLog.debug("PolicyManager, revision is -1 so skip check policy");
            return true;
        }
        // order
        if (isBlacklisted(context, entry)) {
            return false;
        }
        // Blacklist runs first and has no randomness; each later weight roll is taken only when
        // every earlier check has passed.
        if (isRejected(entry)) {
            return false;
        }
        if (isReqFrequencyLimited(entry)) {
            return false;
        }
        if (isImpFrequencyLimited(entry)) {
            return false;
        }
        return true;
    }

    /**
     * snapshot, history 파일을 지운다.
     *
     * @param context 어플리케이션 컨텍스트
     * @param id      광고 슬롯 클라이언트 ID.
     */
    public static void delete(Context context, String id) {
        // The cached entry is dropped first so the next getOrLoadPolicy reloads, which after the
        // deletes yields a default snapshot and history. The download timestamp in shared
        // preferences is left as it is.
        policyCache.remove(id);

        File policyDir = new File(context.getFilesDir().getAbsolutePath() + File.separator + FILE_PATH);
        if (policyDir.exists()) {
            File snapshot = new File(policyDir.getAbsolutePath() + File.separator + id + ".snapshot");
            snapshot.delete();
            File history = new File(policyDir.getAbsolutePath() + File.separator + id + ".history");
            history.delete();
        }
        SdkLog.debug("PolicyManager, policy snapshot and history is deleted. id : " + id);
    }

    /**
     * 메모리에 올라와 있는 정책을 반환한다.
     *
     * @param id 광고 슬롯 클라이언트 ID.
     */
    public static PolicyEntry getItem(String id) {
        // Returns null for an id not yet in memory; it never reads files.
        return getPolicy(id);
    }

    /**
     * 정책의 리비전을 반환. 정책을 불러올 수 없으면 -1을 반환
     *
     * @param context 어플리케이션 컨텍스트
     * @param id      광고 슬롯 클라이언트 ID.
     * @return 리비전 번호, 없으면 -1.
     */
    public static int getRevision(Context context, String id) {
        // Loads the policy if needed. Here -1 means the load failed, but a loaded snapshot can
        // also carry revision -1, which canAdRequest treats as no checks.
        PolicyEntry entry = getOrLoadPolicy(context, id);
        if (entry == null) {
            return -1;
        } else {
            return entry.snapshot.revision;
        }
    }

    /**
     * 정책 업데이트 함수. impression 관련 히스토리를 업데이트 한다.
     *
     * @param context 어플리케이션 컨텍스트
     * @param id      광고 슬롯 클라이언트 ID.
     */
    public static void imp(Context context, String id) {
        boolean updated = false;

        // Does nothing unless the id is already cached, so imp and req rely on an earlier
        // canAdRequest, getRevision, shouldDownload or shouldSave call for the same id.
        PolicyEntry entry = getPolicy(id);
        if (entry == null) {
            return;
        }
        PolicySnapshot snapshot = entry.snapshot;
        PolicyHistory history = entry.history;

        // force update
        if (!isSameDay(history.dayStamp)) {
            // On the first event of a new day, all three daily counters restart from 0 and
            // dayStamp moves to now, which makes the same-day daily checks apply again.
            history.dayStamp = System.currentTimeMillis();
            history.rejectDailyCount = 0;
            history.reqDailyCount = 0;
            history.impDailyCount = 0;
        }

        // imp day increment
        if (snapshot.rules.impFrequency.dailyLimit != -1) {
            // Counts whenever dailyLimit is not -1, including 0, though the daily check only
            // enforces positive limits.
            history.impDailyCount++;
            updated = true;
        }

        // imp timestamp
        int count = snapshot.rules.impFrequency.limit;
        if (snapshot.rules.impFrequency.windowSeconds > 0 && count > 0) {

            // Dropping the oldest entry before adding keeps a full queue at limit entries, the
            // size isImpFrequencyLimited tests. A queue already longer than a lowered limit keeps
            // its length, since one entry leaves and one arrives.
            if (history.impTimestamps.size() >= count) {
                history.impTimestamps.poll();
            }
            history.impTimestamps.add(System.currentTimeMillis());
            updated = true;
        }

        if (updated) {
            // Only the history file is written; the snapshot file is not touched.
            save(context, id, history);
        }
    }

    public static void printHistory(String id) {
        PolicyEntry entry = getPolicy(id);
        if (entry != null) {
            // Logs only a cached history; nothing is loaded for an uncached id.
            SdkLog.verbose(entry.history.toString());
        }
    }

    public static void printSnapshot(String id) {
        PolicyEntry entry = getPolicy(id);
        if (entry != null) {
            // Likewise limited to a snapshot already in memory.
            SdkLog.verbose(entry.snapshot.toString());
        }
    }

    /**
     * 정책 업데이트 함수. 광고 요청 관련 히스토리를 업데이트 한다.
     *
     * @param context 어플리케이션 컨텍스트
     * @param id      광고 슬롯 클라이언트 ID.
     */
    public static void req(Context context, String id) {
        boolean updated = false;

        PolicyEntry entry = getPolicy(id);
        if (entry == null) {
            return;
        }
        PolicySnapshot snapshot = entry.snapshot;
        PolicyHistory history = entry.history;

        // force update
        if (!isSameDay(history.dayStamp)) {
            history.dayStamp = System.currentTimeMillis();
            history.rejectDailyCount = 0;
            history.reqDailyCount = 0;
            history.impDailyCount = 0;
        }

        // reject day increment
        boolean canSdkReject = isSdkRejected(snapshot.rules.reject);
        // Reject counters grow only when the reject rule targets this SDK, the same filter
        // isRejected applies before reading them.
        if (canSdkReject) {
            if (snapshot.rules.reject.dailyLimit != -1) {
                history.rejectDailyCount++;
                updated = true;
            }
        }

        // req day increment
        if (snapshot.rules.reqFrequency.dailyLimit != -1) {
            // The request count grows for any dailyLimit other than -1, like the impression count
            // in imp.
            history.reqDailyCount++;
            updated = true;
        }

        // reject timestamp
        int count = snapshot.rules.reject.limit;
        if (canSdkReject) {
            if (snapshot.rules.reject.windowSeconds > 0 && count > 0) {
                // Same bounded queue as in imp: the oldest time is dropped when the queue is full,
                // then the current time is appended.
                if (history.rejectTimestamps.size() >= count) {
                    history.rejectTimestamps.poll();
                    updated = true;
                }
                history.rejectTimestamps.add(System.currentTimeMillis());
                updated = true;
            }
        }

        // req timestamp
        count = snapshot.rules.reqFrequency.limit;
        if (snapshot.rules.reqFrequency.windowSeconds > 0 && count > 0) {
            if (history.reqTimestamps.size() >= count) {
                history.reqTimestamps.poll();
            }
            history.reqTimestamps.add(System.currentTimeMillis());
            updated = true;
        }

        if (updated) {
            // History is written once per call, after every counter has changed.
            save(context, id, history);
        }
    }

    /**
     * 정책 다운로드 타임스탬프를 초기화한다.
     *
     * @param context 어플리케이션 컨텍스트
     * @param id      광고 슬롯 클라이언트 ID.
     */
    public static void resetTimestamp(Context context, String id) {
        // Mode 0 is Context.MODE_PRIVATE. Storing 0 makes the next shouldDownload measure elapsed
        // time from the epoch, so it allows a download unless the interval is longer than that.
        SharedPreferences prefs = context.getSharedPreferences(FILE_TIMESTAMP, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(id, 0);
        editor.commit();
    }

    /**
     * 정책 히스토리 저장 함수.
     *
     * @param context 어플리케이션 컨텍스트
     * @param id      광고 슬롯 클라이언트 ID.
     * @param history 정책 히스토리
     */
    public static void save(Context context, String id, PolicyHistory history) {
        // A null history writes nothing. The file is overwritten in full each time; an IOException
        // is printed and not rethrown, and the saved log line below still runs.
        if (history != null) {
            ObjectOutputStream objectOutputStream = null;
            try {
                File policyDir = new File(context.getFilesDir().getAbsolutePath() + File.separator + FILE_PATH);
                policyDir.mkdirs();
                FileOutputStream fileOutputStream = new FileOutputStream(policyDir.getAbsolutePath()
                        + File.separator + id + ".history");
                try {
                    objectOutputStream = new ObjectOutputStream(fileOutputStream);
                    objectOutputStream.writeObject(history);
                    objectOutputStream.close();
                } finally {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            SdkLog.debug("PolicyManager, policy history is saved. id : " + id);
            SdkLog.verbose(history.toString());
        }
    }

    /**
     * 정책 스냅샷 저장 함수.
     *
     * @param context  어플리케이션 컨텍스트
     * @param id       광고 슬롯 클라이언트 ID.
     * @param snapshot 정책 스냅샷
     */
    public static void save(Context context, String id, PolicySnapshot snapshot) {
        // Writes the file only: policyCache keeps any entry it already holds for id, so checks use
        // the cached snapshot until delete removes it or the process starts over with an empty
        // static map.
        if (snapshot != null) {
            ObjectOutputStream objectOutputStream = null;
            try {
                File policyDir = new File(context.getFilesDir().getAbsolutePath() + File.separator + FILE_PATH);
                policyDir.mkdirs();
                FileOutputStream fileOutputStream = new FileOutputStream(policyDir.getAbsolutePath()
                        + File.separator + id + ".snapshot");
                try {
                    objectOutputStream = new ObjectOutputStream(fileOutputStream);
                    objectOutputStream.writeObject(snapshot);
                    objectOutputStream.close();
                } finally {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            SdkLog.debug("PolicyManager, policy snapshot is saved. id : " + id + ", revision : " + snapshot.revision);
            SdkLog.verbose(snapshot.toString());
        }
    }

    /**
     * interval을 체크하여 다운로드를 할지 여부를 결정.
     *
     * @param context 어플리케이션 컨텍스트
     * @param id      광고 슬롯 클라이언트 ID.
     * @return OK=true, NG=false
     */
    public static boolean shouldDownload(Context context, String id) {
        // Allows a download when the policy cannot be loaded, or when at least interval seconds
        // have passed since the stored timestamp.
        boolean canDownload = true;
        PolicyEntry entry = getOrLoadPolicy(context, id);
        if (entry != null) {
            // interval
            SharedPreferences prefs = context.getSharedPreferences(FILE_TIMESTAMP, 0);
            // The value is 0 when no timestamp was stored or after resetTimestamp, which makes the
            // elapsed time the whole time since the epoch.
            long lastTimestamp = prefs.getLong(id, 0);
            int seconds = entry.snapshot.interval;

            SdkLog.debug("Policy process  Time : " + (System.currentTimeMillis() - lastTimestamp));
            SdkLog.debug("Policy interval Time : " + (seconds * 1000L));
            // check interval
            if ((System.currentTimeMillis() - lastTimestamp) < (seconds * 1000L)) {
                // The 1000L factor keeps the product in long arithmetic. For example, interval
                // 3600 requires 3,600,000 ms to pass, and a zero or negative interval never
                // blocks.
                canDownload = false;
            }
        }
        return canDownload;
    }

    /**
     * revision값을 체크하여 저장을 할지 여부를 결정. 정책이 없거나 revision이 다를 때 true.
     *
     * @param context  어플리케이션 컨텍스트
     * @param id       광고 슬롯 클라이언트 ID.
     * @param revision revision 값.
     * @return OK=true, NG=false
     */
    public static boolean shouldSave(Context context, String id, int revision) {
        boolean needSave = false;

        PolicyEntry entry = getOrLoadPolicy(context, id);
        // new entry
        if (entry == null) {
            // A load failure counts as a new policy, so the snapshot is saved.
            needSave = true;
        } else {
            // revision is new
            if (revision != entry.snapshot.revision) {
                // Any revision that differs, higher or lower, asks for a save; an equal revision
                // does not.
                needSave = true;
            }
        }

        return needSave;
    }

    /**
     * 현재 시각을 정책 다운로드 타임스탬프로 저장한다. 타임스탬프는 shared
     * preference에 id 값을 키로 가진다.
     *
     * @param context 어플리케이션 컨텍스트
     * @param id      광고 슬롯 클라이언트 ID.
     */
    public static void updateTimestamp(Context context, String id) {
        // Records now as the last download time for id, the base from which shouldDownload
        // measures the interval.
        SharedPreferences prefs = context.getSharedPreferences(FILE_TIMESTAMP, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(id, System.currentTimeMillis());
        editor.commit();
    }
}
