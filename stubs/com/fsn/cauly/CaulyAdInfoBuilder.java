/*
 * Stand-in for the com.fsn.cauly SDK: builds a CaulyAdInfo. The stand-in serves plain ads, so
 * the look and reload settings are accepted and have no effect.
 */
package com.fsn.cauly;

public class CaulyAdInfoBuilder {
	private final String appCode;

	public CaulyAdInfoBuilder(String appCode) {
		this.appCode = appCode;
	}

	public CaulyAdInfoBuilder effect(String effect) {
		return this;
	}

	public CaulyAdInfoBuilder age(String age) {
		return this;
	}

	public CaulyAdInfoBuilder gps(String gps) {
		return this;
	}

	public CaulyAdInfoBuilder threadPriority(int priority) {
		return this;
	}

	public CaulyAdInfoBuilder dynamicReloadInterval(boolean dynamic) {
		return this;
	}

	public CaulyAdInfoBuilder reloadInterval(int seconds) {
		return this;
	}

	public CaulyAdInfoBuilder enableDefaultBannerAd(boolean enable) {
		return this;
	}

	public CaulyAdInfoBuilder bannerHeight(String height) {
		return this;
	}

	public CaulyAdInfo build() {
		return new CaulyAdInfo(appCode);
	}
}
