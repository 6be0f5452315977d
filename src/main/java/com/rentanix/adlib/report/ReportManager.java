/*
 * Process-wide holder of a single mutable mediaUrl field, created lazily on the first getInstance
 * call.
 */
package com.rentanix.adlib.report;

/**
 * Holds the mediation report URL ("medi_url") of the last config.
 */
public final class ReportManager {
	private static ReportManager instance = null;

	public String mediaUrl = null;

	public static ReportManager getInstance() {
		if (instance == null) {
			instance = new ReportManager();
		}
		return instance;
	}
}
