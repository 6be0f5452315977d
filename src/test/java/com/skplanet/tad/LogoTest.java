/*
 * Tests the small logo drawn over ads, which opens a policy page in a browser when clicked. Over a
 * banner, the page's query carries the client id, slot, SDK version, package name, device id,
 * model and an empty advertising id. A logo in test mode points at the development host instead.
 */
package com.skplanet.tad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.skplanet.tad.common.SdkContext;
import com.skplanet.tad.view.LogoView;

import org.junit.Test;

public class LogoTest extends TadTestBase {

	@Test
	public void logoOverTheBannerOpensThePolicyPageWithAppAndDeviceQuery() throws Exception {
		AdView adView = banner("AX0000001");
		adView.loadAd();
		showCreative(adView);
		// The banner holds its creative at child 0 and the logo at child 1, and the logo's image
		// is already set.
		LogoView logo = (LogoView) adView.getChildAt(1);
		assertNotNull(logo.getDrawable());

		logo.performClick();
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		Uri url = page.getData();
		// Scheme, host and path are compared apart from the query, whose parameters are checked
		// one by one below.
		assertEquals("http://www.adplatform.example/policy/agreement1", url.getScheme() + "://" + url.getHost() + url.getPath());
		assertEquals("AX0000001", url.getQueryParameter("m_client_id"));
		assertEquals("2", url.getQueryParameter("m_slot"));
		assertEquals("3.16.0", url.getQueryParameter("m_sdk_ver"));
		assertEquals(activity.getPackageName(), url.getQueryParameter("m_package_name"));
		assertEquals(SdkContext.getInstance(activity).said, url.getQueryParameter("d_uid"));
		assertEquals(Build.MODEL, url.getQueryParameter("d_model"));
		// No advertising id is available in these tests, so d_gadid is sent empty.
		assertEquals("", url.getQueryParameter("d_gadid"));
	}

	@Test
	public void testModeLogoOpensTheDevelopmentPage() {
		LogoView logo = new LogoView(activity);
		// A LogoView built on its own, with no ad, still opens a page once test mode is on.
		logo.setTestMode(true);
		logo.performClick();
		assertEquals("dev.adplatform.example", shadowOf(activity).getNextStartedActivity().getData().getHost());
	}
}
