/*
 * Stand-in for the com.fsn.cauly SDK (not served by any registry): the settings of one ad request,
 * made by CaulyAdInfoBuilder.
 */
package com.fsn.cauly;

public class CaulyAdInfo {
	final String appCode;

	CaulyAdInfo(String appCode) {
		this.appCode = appCode;
	}
}
