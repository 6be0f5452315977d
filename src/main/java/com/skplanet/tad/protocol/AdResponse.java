package com.skplanet.tad.protocol;

/**
 * 광고 응답 VO Class
 */
public class AdResponse {
	
	
	public String ret_code;							// 리턴 코드		
	public String k_preferred_browsers[];
	public String k_event_impression_url;			// advertisement event related url
	public String k_event_click_url;				// advertisement event related url
	public String c_type;							// advertisement type
	/**
	 * Rich ad data; native ad data is held separately in c_data_native.
	 */
	public AdResponseRich c_data;					// advertisement data
	public String c_url;
	public String x_rid;							// request id
	public String x_bypass;
	public String x_products;
	public String m_policy;
	
	public AdResponseNative c_data_native;

	
	public AdResponse(){}
	
	public AdResponse(String ret_code){
		this.ret_code = ret_code;
	}
}
