/*
 * Pairs one client ID's server policy with its local request, impression and reject history.
 */
package com.skplanet.tad.controller;

/**
 * 한 클라이언트 ID의 정책과 기록.
 */
public class PolicyEntry {

    public PolicySnapshot snapshot;
    public PolicyHistory history;

    public PolicyEntry(PolicySnapshot snapshot, PolicyHistory history) {
        this.snapshot = snapshot;
        this.history = history;
    }
}
