/*
 * Holds the counters and timestamp queues that policy checks read and update. It is Serializable
 * with a fixed serialVersionUID, so saved copies can be read back.
 */
package com.skplanet.tad.controller;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.Queue;

/**
 * 정책 검사를 위한 요청, 노출, 거절 기록. 일별 횟수와 최근 시각(오래된 것이 앞)을 가진다.
 */
public class PolicyHistory implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The day the daily counts belong to, in millis. */
    public long dayStamp = 0;
    public int rejectDailyCount = 0;
    public int reqDailyCount = 0;
    public int impDailyCount = 0;
    /**
     * The queues are first-in first-out with the oldest time at the head, so expired times leave
     * from the front.
     */
    public Queue<Long> rejectTimestamps = new LinkedList<Long>();
    public Queue<Long> reqTimestamps = new LinkedList<Long>();
    public Queue<Long> impTimestamps = new LinkedList<Long>();
}
