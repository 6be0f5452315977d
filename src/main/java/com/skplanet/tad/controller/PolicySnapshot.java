/*
 * Mirrors the server policy as plain Serializable objects. PolicyRules groups a blacklist, an
 * SDK-version reject rule and request and impression frequency rules, whose numbers start at -1
 * (off). Every nested class carries its own fixed serialVersionUID, so a serialized policy stays
 * readable only while field names and types stay compatible.
 */
package com.skplanet.tad.controller;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 서버에서 받은 광고 정책. revision -1은 정책 없음(검사 안 함), 정수 값 -1은 해당 조건 꺼짐을 뜻한다.
 */
public class PolicySnapshot implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Counting rule: at most dailyLimit a day, limit within windowSeconds, weight percent let through. */
    public static class PolicyFrequency implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Every number starts at -1, so a rule the server leaves out stays switched off. For
         * example, dailyLimit 10 with windowSeconds 60 and limit 2 allows ten a day and two within
         * any 60 seconds.
         */
        public int dailyLimit = -1;
        public int windowSeconds = -1;
        public int limit = -1;
        public int weight = -1;
    }

    public static class PolicyReqFrequency extends PolicyFrequency {
        private static final long serialVersionUID = 1L;
    }

    public static class PolicyImpFrequency extends PolicyFrequency {
        private static final long serialVersionUID = 1L;
    }

    /** A counting rule that applies only to the SDK versions it names. */
    public static class PolicyReject extends PolicyFrequency {
        private static final long serialVersionUID = 1L;
        public String sdkFrom;
        public String sdkTo;
        /**
         * The list starts empty rather than null, so a fresh rule can be iterated without a null
         * check.
         */
        public List<String> sdks = new ArrayList<String>();
    }

    public static class PolicyBlacklist implements Serializable {
        private static final long serialVersionUID = 1L;
        public List<String> duids = new ArrayList<String>();
        public List<String> packages = new ArrayList<String>();
    }

    public static class PolicyRules implements Serializable {
        private static final long serialVersionUID = 1L;
        public PolicyBlacklist blacklist = new PolicyBlacklist();
        public PolicyReject reject = new PolicyReject();
        public PolicyReqFrequency reqFrequency = new PolicyReqFrequency();
        public PolicyImpFrequency impFrequency = new PolicyImpFrequency();
    }

    /**
     * The -1 default marks that no policy has been received, so no checks apply until one arrives.
     */
    public int revision = -1;
    /** Seconds between policy downloads. */
    public int interval = -1;
    public PolicyRules rules = new PolicyRules();
}
