/*
 * Stand-in for the downloadable com.admixer policy module (AdMixerPolicy.apk): a newer version of
 * the SDK's own selection policy, which it inherits whole. The DexClassLoader that loads the
 * downloaded file finds it on the app's class path.
 */
package com.admixer.policy;

public class AdMixerPolicy extends com.admixer.AdMixerPolicy {
	@Override
	public String getVersion() {
		return "1.4.3";
	}
}
