/*
 * Drives each gapping ad path of the library from a Robolectric screen against EngineServer: the
 * rotating banner's gapping source, the exit ad raised when the screen finishes, the match-parent
 * interstitial, the icon ad and the container-bound gapping ad. setUp starts the server and a
 * screen for key "adlib-gapping" with GLES2 support. Tests that need the engine call installEngine
 * first, and the others check the no-engine path. Results are read from requests the server
 * recorded and from views found in the hierarchy. tearDown stops the screen, stops the server and
 * drops the config, so no test's state reaches the next.
 */
package com.rentanix.adlib;

import static com.rentanix.adlib.AdlibTestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adhost.stub.StubServer;
import com.adhost.test.Wait;
import com.rentanix.adlib.adrra.trid.TriDBrowser;
import com.rentanix.adlib.adrra.trid.TriDContentsView;
import com.rentanix.adlib.gapping.view.AdlibGappingBannerView;
import com.rentanix.adlib.platform.interstitial.match.AdlibIntersMatchParentGapping;
import com.rentanix.adlib.stub.EngineServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import engine.ads.core.AdlibAdOptions;
import engine.ads.core.AdlibExtendedAdListener;

/** The 3D engine ads, each from an app screen against the stand-in servers and the installed stand-in engine. */
@RunWith(RobolectricTestRunner.class)
public class GappingAdsTest {
	/** An app's listener that keeps each call. */
	static final class Calls implements AdlibExtendedAdListener {
		/**
		 * Wait.until polls this list while the library's callbacks add to it; a copy-on-write list
		 * keeps a read and a write on different threads from colliding.
		 */
		final List<String> seen = new CopyOnWriteArrayList<String>();

		public void onChangeStatus(AdlibAdOptions.AdlibAdStatus status) {
			seen.add("status:" + status);
		}

		public void onFailedToReceiveAd(AdError error) {
			seen.add("failed:" + error.getErrorCode());
		}

		public void onReceiveAd() {
			seen.add("received");
		}

		public void onReceiveEvent(AdlibAdOptions.AdlibAdEvent event) {
			seen.add("event:" + event);
		}

		public void onReceivedInteraction(String type) {
			seen.add("interaction:" + type);
		}
	}

	private EngineServer server;
	private ActivityController<RotatingBannerTest.BannerActivity> controller;
	private RotatingBannerTest.BannerActivity activity;

	@Before
	public void setUp() throws Exception {
		server = EngineTestSupport.startServer();
		controller = EngineTestSupport.start("adlib-gapping");
		activity = controller.get();
		EngineTestSupport.supportGles2(activity);
	}

	@After
	public void tearDown() throws Exception {
		// finishingScreenShowsTheExitGappingAd has already paused the screen after finish, so
		// pause is skipped for a finishing screen.
		if (!activity.isFinishing())
			controller.pause();
		controller.stop().destroy();
		server.adlib.stop();
		EngineTestSupport.dropConfig();
	}

	private void installEngine() throws Exception {
		// Tests that check the no-engine path skip this, and tests that check both paths call it
		// midway.
		EngineTestSupport.download(activity, server.engineUrl(), -1);
	}

	private List<StubServer.Request> gappingRequests(String type) {
		// Only requests whose type parameter matches are kept: the banner source sends "1", the
		// icon ad "2", and the exit and container ads "3", as the tests below check.
		List<StubServer.Request> list = server.server.requests("/adlib/gapping");
		list.removeIf(r -> !type.equals(r.params.get("type")));
		return list;
	}

	private void assertPlaced(AdlibGappingBannerView view) {
		assertNotNull(view);
		// A placed view holds its contents view as a direct child, and that view's path ends in
		// the files directory the engine was installed to.
		assertSame(view, view.contentsView.getParent());
		assertTrue(view.contentsView.getPath().endsWith("/files/tridadrra1127"));
	}

	/** The argument the contents view hands the engine. */
	private static String engineArgument(AdlibGappingBannerView view) throws Exception {
		// Both fields are private, so they are read by name through reflection: first the contents
		// view's engineAPI, then the argument held by that TriDBrowser.
		Field api = TriDContentsView.class.getDeclaredField("engineAPI");
		api.setAccessible(true);
		Field argument = TriDBrowser.class.getDeclaredField("argument");
		argument.setAccessible(true);
		return (String) argument.get(api.get(view.contentsView));
	}

	@Test
	public void bannerSourceThirtyPlacesTheEngineViewWhenTheEngineIsReady() throws Exception {
		installEngine();
		activity.setAdsContainer(RotatingBannerTest.BannerActivity.CONTAINER_ID);
		controller.resume();

		// The view is looked up only after the listener has recorded "1:ADLIB" and the server has
		// recorded an impression.
		Wait.until(() -> activity.events.seen.contains("1:ADLIB") && !server.server.requests("/adlib/imp").isEmpty());
		assertPlaced(find(activity.container, AdlibGappingBannerView.class));
		assertEquals("adlib-gapping", gappingRequests("1").get(0).params.get("key"));
		assertEquals("gapping", server.server.requests("/adlib/imp").get(0).params.get("ad"));
		// With no exchange request, the rotation stopped at the gapping source and did not move
		// on.
		assertTrue(server.server.requests("/adlib/exchange").isEmpty());
	}

	@Test
	public void bannerSourceThirtyWithoutEngineMovesOnToTheNextSource() {
		activity.setAdsContainer(RotatingBannerTest.BannerActivity.CONTAINER_ID);
		controller.resume();

		// Without the engine the gapping source gives up and the rotation asks the exchange. That
		// request shows the move happened, after exactly one gapping request and with no gapping
		// view added.
		Wait.until(() -> !server.server.requests("/adlib/exchange").isEmpty());
		assertEquals(1, gappingRequests("1").size());
		assertNull(find(activity.container, AdlibGappingBannerView.class));
	}

	@Test
	public void finishingScreenShowsTheExitGappingAd() throws Exception {
		installEngine();
		controller.resume();
		// finish followed by pause raises the exit ad. It is placed in the window's content view,
		// because this test never set an ads container.
		activity.finish();
		controller.pause();

		Wait.until(() -> find(activity.findViewById(android.R.id.content), AdlibGappingBannerView.class) != null);
		assertPlaced(find(activity.findViewById(android.R.id.content), AdlibGappingBannerView.class));
		assertEquals(1, gappingRequests("3").size());
		assertEquals("adlib-gapping", gappingRequests("3").get(0).params.get("key"));
		Wait.until(() -> !server.server.requests("/adlib/imp").isEmpty());
		assertEquals("exit", server.server.requests("/adlib/imp").get(0).params.get("ad"));
	}

	@Test
	public void matchParentGappingIsValidOnlyWithTheEngineAndFillsTheView() throws Exception {
		InterstitialTest.Kept kept = new InterstitialTest.Kept();
		// The first request, made before installation, reaches kept with what -1. The second, made
		// after installation, gets what 1 and carries the gapping interstitial as its object.
		activity._amanager.requestIntersMatchParent(false, kept, 720, 1280);
		Wait.until(() -> kept.whats.size() == 1);
		assertEquals(-1, (int) kept.whats.get(0));

		installEngine();
		activity._amanager.requestIntersMatchParent(false, kept, 720, 1280);
		Wait.until(() -> kept.whats.size() == 2);
		assertEquals(1, (int) kept.whats.get(1));
		assertEquals("1", server.server.requests("/adlib/inters").get(1).params.get("match"));
		AdlibIntersMatchParentGapping inters = (AdlibIntersMatchParentGapping) kept.objects.get(1);
		activity.container.addView(inters);
		inters.show();
		assertPlaced(find(inters, AdlibGappingBannerView.class));
		// The engine is started with an argument ending in "&home=" and the config's gapping path.
		assertTrue(engineArgument(find(inters, AdlibGappingBannerView.class)).endsWith("&home=" + AdlibConfig.getInstance().getGappingPath()));
		Wait.until(() -> !server.server.requests("/adlib/imp").isEmpty());
		assertEquals("gapping-inters", server.server.requests("/adlib/imp").get(0).params.get("ad"));

		// stop takes the gapping view out of the interstitial again.
		inters.stop();
		assertNull(find(inters, AdlibGappingBannerView.class));
	}

	@Test
	public void iconAdLoadsPausesResumesAndIsDestroyed() throws Exception {
		installEngine();
		Calls calls = new Calls();
		AdlibIconAd icon = new AdlibIconAd(activity, "adlib-gapping");
		icon.setAdListener(calls);
		icon.setAlign(AdlibAdOptions.AdlibAdAlignment.RIGHT);
		icon.loadAd();

		Wait.until(() -> calls.seen.contains("status:SHOW"));
		ViewGroup content = activity.findViewById(android.R.id.content);
		AdlibGappingBannerView view = find(content, AdlibGappingBannerView.class);
		assertPlaced(view);
		// setAlign(RIGHT) yields right gravity combined with bottom in the content view's
		// FrameLayout params.
		assertEquals(Gravity.RIGHT | Gravity.BOTTOM, ((FrameLayout.LayoutParams) view.getLayoutParams()).gravity);
		assertEquals("2", server.server.requests("/adlib/gapping").get(0).params.get("type"));

		// pauseAd detaches the view at once. resumeAd loads again, so the listener sees HIDE from
		// the pause, then a second received and SHOW: five calls in all.
		icon.pauseAd();
		assertNull(view.getParent());
		icon.resumeAd();
		Wait.until(() -> calls.seen.size() == 5);
		assertEquals("[received, status:SHOW, status:HIDE, received, status:SHOW]", calls.seen.toString());

		icon.destroyAd();
		assertNull(find(content, AdlibGappingBannerView.class));
	}

	@Test
	public void gappingAdFailsWithoutEngineAndFillsItsContainerWithIt() throws Exception {
		FrameLayout container = new FrameLayout(activity);
		activity.container.addView(container);
		Calls calls = new Calls();
		AdlibGappingAd ad = new AdlibGappingAd(activity, "adlib-gapping", container);
		ad.setAdListener(calls);
		ad.loadAd();
		// Without the engine loadAd reports GAPPING_NO_ENGINE before returning, so no wait is
		// needed.
		assertEquals("[failed:" + AdError.GAPPING_NO_ENGINE.getErrorCode() + "]", calls.seen.toString());

		installEngine();
		ad.loadAd();
		Wait.until(() -> calls.seen.contains("received"));
		AdlibGappingBannerView view = find(container, AdlibGappingBannerView.class);
		assertPlaced(view);
		// The view fills the width of the container it was given.
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
		assertEquals("3", gappingRequests("3").get(0).params.get("type"));
		ad.pauseAd();
		ad.resumeAd();
		ad.destroyAd();
		// After a pause and resume, destroyAd leaves the container empty.
		assertEquals(0, container.getChildCount());
	}
}
