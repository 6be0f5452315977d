/*
 * Parses one ad response: interval and count come from the top level, and markup, size, draw type,
 * URLs, colour and title come from the nested "ad" object.
 */
package com.rentanix.adlib.ads;

import org.json.JSONObject;

public final class AdInfo extends AdBase {
	private JSONObject adJson		= null;
	public String adMarkup			= null;
	private int width				= 0;
	private int height				= 0;
	public int drawType				= 0;
	public String clickUrl			= null;
	public String impressionUrl		= null;
	public String imageUrl			= null;
	public String bgColor			= null;
	private String title			= null;

	/**
	 * Every key is optional: a missing or JSON-null key keeps the field's default, and a null
	 * jsonObject leaves every default. getInt throws JSONException when a present value cannot be
	 * read as a number, and getJSONObject throws when "ad" is not an object; either way
	 * construction stops.
	 */
	public AdInfo(JSONObject jsonObject) throws Exception {
		json = jsonObject;
		if(json != null) {
			if(!json.isNull("interval")) {
				this.interval	=	json.getInt("interval");
			}
			
			if(!json.isNull("count")) {
				this.count		=	json.getInt("count");
			}

			if(!json.isNull("ad")) {
				this.adJson =	this.json.getJSONObject("ad");
			}
			// Checked on its own so that an absent or null "ad" object skips every nested field.
			if(adJson != null) {
				if(!adJson.isNull("adm")) {
					this.adMarkup	=	this.adJson.getString("adm");
				}
				
				if(!adJson.isNull("width")) {
					this.width		=	this.adJson.getInt("width");
				}
				
				if(!adJson.isNull("height")) {
					this.height		=	this.adJson.getInt("height");
				}
				
				if(!adJson.isNull("drawtype")) {
					this.drawType	=	this.adJson.getInt("drawtype");
				}
				
				if(!adJson.isNull("clk")) {
					this.clickUrl	=	this.adJson.getString("clk");
				}
				
				if(!adJson.isNull("imp")) {
					this.impressionUrl	=	this.adJson.getString("imp");
				}
				
				if(!adJson.isNull("img")) {
					this.imageUrl	=	this.adJson.getString("img");
				}
				
				if(!adJson.isNull("bgcolor")) {
					this.bgColor	=	this.adJson.getString("bgcolor");
				}
				
				if(!adJson.isNull("title")) {
					this.title		=	this.adJson.getString("title");
				}
			}
		}
	}
}
