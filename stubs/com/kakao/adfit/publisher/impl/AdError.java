/* Stand-in for the com.kakao.adfit.publisher SDK (not served by any registry): why a request failed. */
package com.kakao.adfit.publisher.impl;

public enum AdError {
	NO_AD,
	UNKNOWN_CLIENT_ID
}
