/*
 * Shows a logo image read from the app's assets and scaled to 15 dp square; tapping it opens a
 * policy page through an ACTION_VIEW intent. The page URL is built at click time from the client
 * id, slot and test flag set through the setters. It also carries app, device, network and locale
 * values read from SdkContext. Any failure while building the URL or launching the page is caught
 * and printed.
 */
package com.skplanet.tad.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.skplanet.tad.common.AdLog;
import com.skplanet.tad.common.SdkContext;

import java.io.IOException;
import java.io.InputStream;

/**
 * interstitial popup에 노출되는 로고 처리
 * 
 */
public class LogoView extends ImageView implements View.OnClickListener
{
	private String clientId, slotNo;
	private boolean testMode;
	private Context context;

	public LogoView(Context context)
	{
		this(context, null, 0);
	}

	/**
	 * If the asset cannot be opened, the IOException is printed and the view stays without an
	 * image but remains clickable.
	 */
	public LogoView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;

		AssetManager am = getResources().getAssets();
		InputStream is;
		try
		{
			is = am.open("tad_logo.png");
			Bitmap bm = BitmapFactory.decodeStream(is);
			is.close();
			// The bitmap is scaled without filtering to 15 dp on each side, for example 30x30 px
			// at density 2.0.
			Bitmap resizedbm = Bitmap.createScaledBitmap(bm, dpToPx(15), dpToPx(15), false);
			setImageBitmap(resizedbm);
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		setOnClickListener(this);
	}

	/**
	 * converts dp to px
	 * 
	 * @param dp
	 * @return int
	 */
	public int dpToPx(float dp)
	{
		// Multiplies by display density and truncates, so 15 dp at density 1.5 is 22.5, returned
		// as 22.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
	}
	
	/**
	 * build the policy page url with device and app information
	 * 
	 * @return string tadaServerUrl
	 */
	private String buildLogoUrl() {
		// Throwing here makes onClick's catch skip the launch when no context is available.
		if (context == null) {
			AdLog.log("Downloader.makeAdRequestMsg(), context is null");
			throw new NullPointerException();
		}
		
		String packageName = SdkContext.getInstance(context).packageName;
		String appVersion = SdkContext.getInstance(context).versionName;
		String srcUid = SdkContext.getInstance(context).said;
		String networkOperator = SdkContext.getInstance(context).networkOperator;
		String connectionType = SdkContext.getInstance(context).getConnectionType() + "";
		
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// Width, height and float density, for example 1080x1920x3.0.
		String resolution = displayMetrics.widthPixels + "x" + displayMetrics.heightPixels + "x" + displayMetrics.density;
		String locale = SdkContext.getInstance(context).locale;
		String gadid = SdkContext.getInstance(context).getAdvertisingId();
		// A missing advertising id is sent as an empty value.
		gadid = gadid == null ? "" : gadid;
		
		StringBuffer tadaServerUrl = new StringBuffer();
		// testMode picks the development host instead of the production one.
		if(testMode==false){
			tadaServerUrl.append("http://www.adplatform.example/policy/agreement1");
		}else{
			tadaServerUrl.append("http://dev.adplatform.example/policy/agreement1");
		}
		// Values are appended as they are; a setter that was never called leaves its field null,
		// which StringBuffer writes as the text null.
		tadaServerUrl.append("?");
	
		tadaServerUrl.append("m_client_id").append("=").append(clientId).append("&");
		tadaServerUrl.append("m_slot").append("=").append(slotNo).append("&");
		tadaServerUrl.append("m_sdk_ver").append("=").append("3.16.0").append("&");
		tadaServerUrl.append("m_package_name").append("=").append(packageName).append("&");
		tadaServerUrl.append("m_package_ver").append("=").append(appVersion).append("&");
		tadaServerUrl.append("d_uid").append("=").append(srcUid).append("&");
		tadaServerUrl.append("d_model").append("=").append(Build.MODEL).append("&");
		tadaServerUrl.append("d_vendor").append("=").append(Build.MANUFACTURER).append("&");
		tadaServerUrl.append("d_os_name").append("=").append("1").append("&");
		tadaServerUrl.append("d_os_ver").append("=").append(android.os.Build.VERSION.RELEASE).append("&");
		tadaServerUrl.append("d_resolution").append("=").append(resolution).append("&");			
		tadaServerUrl.append("d_network").append("=").append(connectionType).append("&");
		tadaServerUrl.append("d_locale").append("=").append(locale).append("&");
		tadaServerUrl.append("u_network_operator").append("=").append(networkOperator).append("&");
		// The last pair has no trailing ampersand.
		tadaServerUrl.append("d_gadid").append("=").append(gadid);

        return tadaServerUrl.toString();
	}

	@Override
	public void onClick(View v)
	{		
		try {
			String url = buildLogoUrl();
			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			AdLog.log("LogoView.onClick(), startActivity url : " + url);
			if(context != null) context.startActivity(myIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	/**
	 * These setters must run before a click, since their values are read only when the URL is
	 * built.
	 */
	public void setClientId(String clientId)
	{
		this.clientId = clientId;
	}

	public void setSlotNo(String slotNo)
	{
		this.slotNo = slotNo;
	}
	
	public void setTestMode(boolean testMode)
	{
		this.testMode = testMode;
	}
}
