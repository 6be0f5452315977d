/*
 * Mutable holder with public string fields and an empty constructor, carrying the parameters of
 * rich ad content.
 */
package com.skplanet.tad.protocol;

public class AdResponseRich {

	public String resolution;
	public String base_url;
	public String encoding_type;
	public String backfill_color;
	public String backfill_image;

	public AdResponseRich(){}
}
