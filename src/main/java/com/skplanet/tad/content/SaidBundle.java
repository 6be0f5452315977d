package com.skplanet.tad.content;

/**
 * SAID 값과 timestamp를 담는 클래스.
 */
public class SaidBundle {
	
	/** SyrupAD Id */
	public String said = null;
	
	/** timestamp..  */
	public long timestamp = Long.MAX_VALUE;

}
