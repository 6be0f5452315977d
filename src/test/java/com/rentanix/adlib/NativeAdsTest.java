/*
 * Drives native ads from Robolectric screens against NativeAdServer. It loads items through
 * AdlibManager, binds them into the app's layout with AdlibNativeHelper, reports impressions and
 * clicks, and exercises the native and rtb banner sources and the inline and full-screen video
 * players. Screens are made by manager() or banner(), and their controllers are torn down in
 * tearDown. Items and errors arrive in received through Listener, and server traffic is read from
 * recorded requests. bound() sets helper and layout for later rebinding. Process-wide state is
 * reset: the banner order is emptied around each test, and setUp zeroes the video's resume
 * position and watched value.
 */
package com.rentanix.adlib;

import static com.rentanix.adlib.AdlibTestSupport.find;
import static com.rentanix.adlib.AdlibTestSupport.preparedMedia;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.adhost.stub.StubServer;
import com.adhost.test.Wait;
import com.rentanix.adlib.nativead.NativeAdCache;
import com.rentanix.adlib.nativead.aditem.AdlibNativeBannerI;
import com.rentanix.adlib.nativead.aditem.AdlibNativeBannerV;
import com.rentanix.adlib.nativead.view.GoButton;
import com.rentanix.adlib.nativead.view.Title;
import com.rentanix.adlib.nativead.view.Subtitle;
import com.rentanix.adlib.nativead.view.Description;
import com.rentanix.adlib.nativead.view.VideoPlayer;
import com.rentanix.adlib.platform.AdlibPlatform;
import com.rentanix.adlib.platform.banner.ads.AdlibAdBannerNative;
import com.rentanix.adlib.platform.banner.ads.AdlibAdBannerRtb;
import com.rentanix.adlib.platform.nativeads.AdlibNativeAdListener;
import com.rentanix.adlib.platform.nativeads.AdlibNativeHelper;
import com.rentanix.adlib.platform.nativeads.AdlibNativeImageAdListener;
import com.rentanix.adlib.platform.nativeads.AdlibNativeItem;
import com.rentanix.adlib.stub.NativeAdServer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NativeAdsTest {
	private NativeAdServer server;
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();
	/**
	 * Filled in arrival order by every Listener instance of a test, so an index tells which load
	 * produced which entry.
	 */
	private final List<Object> received = new ArrayList<Object>();
	/**
	 * Set by bound() and reused by tests that bind the same or another item again.
	 */
	private AdlibNativeHelper helper;
	private int layout;

	/** Keeps what a native listener is told: the item, or "error:code". */
	private final class Listener implements AdlibNativeAdListener, AdlibNativeImageAdListener {
		@Override
		public void onReceiveAd(AdlibNativeItem adItem) {
			received.add(adItem);
		}

		@Override
		public void onError(int errorCode) {
			received.add("error:" + errorCode);
		}
	}

	@Before
	public void setUp() throws Exception {
		server = new NativeAdServer(AdlibTestSupport.startServer());
		noBannerSources();
		// The video's progress is kept for the process; each test starts it afresh.
		NativeAdCache.getInstance().saveResumePosition("video-1", 0);
		NativeAdCache.getInstance().setWatched("video-1", 0);
	}

	@After
	public void tearDown() throws Exception {
		for (ActivityController<?> c : controllers)
			c.pause().stop().destroy();
		noBannerSources();
		server.stop();
	}

	/** The gateway's banner order is kept for the process; this one's ends with the test. */
	private static void noBannerSources() throws Exception {
		// An empty "ads" array leaves the platform with no banner sources until the gateway's
		// answer refills it.
		AdlibPlatform.getInstance().applyConfig(new JSONObject("{\"ads\":[]}"));
	}

	/** An app screen with a manager for the key, created as the app's onCreate would. */
	private AdlibManager manager(String key) {
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		controllers.add(controller);
		AdlibManager manager = new AdlibManager(key);
		manager.onCreate(controller.get());
		// setUp emptied the platform's ad list; loading waits until it has entries again.
		Wait.until(() -> !AdlibPlatform.getInstance().getAdList().isEmpty());
		return manager;
	}

	@Test
	public void nativeAdIsBoundIntoTheAppLayoutWithOneImpressionAndAClick() {
		AdlibManager manager = manager("adlib-native");
		// The cast selects the plain native-listener overload, which delivers image ads for this
		// key.
		manager.loadNativeAd((AdlibNativeAdListener) new Listener());
		Wait.until(() -> !received.isEmpty());
		AdlibNativeItem item = (AdlibNativeItem) received.get(0);
		assertEquals("adlib-native", item.key);

		Activity activity = (Activity) manager.context;
		FrameLayout list = bound(manager, item, 1);
		View view = list.getChildAt(0);
		assertEquals("Native title", find(view, Title.class).getText().toString());
		assertEquals("Native subtitle", find(view, Subtitle.class).getText().toString());
		assertEquals("Native description", find(view, Description.class).getText().toString());
		assertEquals("Install", find(view, GoButton.class).getText().toString());
		// The impression and both image downloads are recorded once each, and the cache holds the
		// impression URL, which marks that impression as answered.
		Wait.until(() -> server.server.requests("/adlib/imp").size() == 1
				&& server.server.requests("/adlib/media/image.png").size() == 1
				&& server.server.requests("/adlib/media/icon.png").size() == 1
				&& NativeAdCache.getInstance().contains(item.adData.impressionUrl));

		// Once the impression is answered, binding the same ad again, and binding it into a second layout, sends no second one.
		assertEquals(view, helper.getView(view, item, layout));
		list.addView(helper.getView(null, item, layout));
		// The second view is checked only after it has been filled and the list laid out, so no
		// impression is left pending.
		Wait.until(() -> ((ViewGroup) list.getChildAt(1)).getChildCount() > 0 && !list.isLayoutRequested());
		assertEquals(1, server.server.requests("/adlib/imp").size());

		find(view, GoButton.class).performClick();
		// The click goes through /adlib/click first; the landing URL is then opened as the started
		// activity's data.
		Wait.until(() -> !server.server.requests("/adlib/click").isEmpty());
		String landing = server.server.url("/landing/native");
		assertEquals(landing, server.server.requests("/adlib/click").get(0).params.get("url"));
		assertEquals(landing, shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void anImpressionAnsweredAfterTheLayoutTookAnotherAdMarksTheAdItWasSentFor() {
		CountDownLatch answer = new CountDownLatch(1);
		// Holds each impression answer for up to 10 seconds until answer is counted down. An
		// interrupt is passed on as an IOException, the only checked exception the route may
		// throw.
		server.server.route("/adlib/imp", r -> {
			try {
				answer.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			return StubServer.Response.text("text/plain", "ok");
		});
		AdlibManager manager = manager("adlib-native");
		manager.loadNativeAd((AdlibNativeAdListener) new Listener());
		Wait.until(() -> received.size() == 1);
		manager("adlib-video").loadNativeAd(AdlibConfig.ContentType.ALL, (AdlibNativeAdListener) new Listener());
		Wait.until(() -> received.size() == 2);
		AdlibNativeItem image = (AdlibNativeItem) received.get(0);
		AdlibNativeItem video = (AdlibNativeItem) received.get(1);

		View view = bound(manager, image, 1).getChildAt(0);
		Wait.until(() -> server.server.requests("/adlib/imp").size() == 1);
		// The layout takes the video ad before the image ad's impression is answered.
		helper.getView(view, video, layout);
		answer.countDown();
		// Once either ad is marked, only the image ad's URL is in the cache, even though the view
		// now shows the video ad.
		Wait.until(() -> NativeAdCache.getInstance().contains(image.adData.impressionUrl)
				|| NativeAdCache.getInstance().contains(video.adData.impressionUrl));
		assertTrue(NativeAdCache.getInstance().contains(image.adData.impressionUrl));
		assertFalse(NativeAdCache.getInstance().contains(video.adData.impressionUrl));
	}

	@Test
	public void imageListenerGetsOnlyImageAdsAndTheContentTypeFormGetsVideo() {
		manager("adlib-video").loadNativeAd((AdlibNativeImageAdListener) new Listener());
		Wait.until(() -> !received.isEmpty());
		// Through the image listener, the video-only key yields error code 0, and its request was
		// sent with type=1.
		assertEquals("error:0", received.get(0));
		assertEquals("1", server.server.requests("/adlib/native").get(0).params.get("type"));

		manager("adlib-native").loadNativeAd((AdlibNativeImageAdListener) new Listener());
		Wait.until(() -> received.size() == 2);
		assertTrue(((AdlibNativeItem) received.get(1)).adData instanceof AdlibNativeBannerI);

		manager("adlib-video").loadNativeAd(AdlibConfig.ContentType.ALL, (AdlibNativeAdListener) new Listener());
		Wait.until(() -> received.size() == 3);
		// Asking for ContentType.ALL on the same key delivers the video item, with xid "video-1".
		AdlibNativeBannerV video = (AdlibNativeBannerV) ((AdlibNativeItem) received.get(2)).adData;
		assertEquals("video-1", video.xid);
		assertEquals(AdlibConfig.ContentType.ALL, ((AdlibNativeItem) received.get(2)).getContentType());
	}

	@Test
	public void autoLoadFetchesTheNextAdAheadForTheNextLoad() {
		AdlibManager manager = manager("adlib-native");
		manager.loadNativeAd(true, AdlibConfig.ContentType.IMAGE, new Listener());
		// With auto-load true, the first load delivers one item and then fetches a second ad
		// ahead: two native requests, with querying cleared once the second answer is in.
		Wait.until(() -> received.size() == 1 && server.server.requests("/adlib/native").size() == 2 && !manager.nativeAd.querying);

		manager.loadNativeAd(true, AdlibConfig.ContentType.IMAGE, new Listener());
		// The second load is answered within the call, from the prefetched ad, with a different
		// item; a third request then refills.
		assertEquals(2, received.size());
		assertTrue(received.get(0) != received.get(1));
		Wait.until(() -> server.server.requests("/adlib/native").size() == 3);
	}

	@Test
	public void bannerShowsTheNativeAdOrFallsToTheRtbAdWhoseButtonOpensTheClickUrl() {
		RotatingBannerTest.BannerActivity nativeScreen = banner("adlib-native");
		Wait.until(() -> nativeScreen.events.seen.contains("1:ADLIB"));
		// The banner's shown ad is the first child of the container's first ad view.
		AdlibAdBannerNative shown = (AdlibAdBannerNative) nativeScreen.container.adViews.get(0).getChildAt(0);
		assertEquals(View.VISIBLE, shown.getVisibility());
		assertNotNull(((ImageView) shown.getChildAt(0)).getDrawable());
		// The native source filled the banner, so the rtb source was never asked.
		assertTrue(server.server.requests("/adlib/rtb").isEmpty());

		RotatingBannerTest.BannerActivity rtbScreen = banner("adlib-rtb");
		Wait.until(() -> rtbScreen.events.seen.contains("1:ADLIB"));
		AdlibAdBannerRtb rtb = (AdlibAdBannerRtb) rtbScreen.container.adViews.get(0).getChildAt(0);
		// The rtb view's second child holds the title text, and its third child is the
		// call-to-action button.
		assertEquals("Rtb title", ((TextView) ((ViewGroup) rtb.getChildAt(1)).getChildAt(0)).getText().toString());
		Button cta = (Button) rtb.getChildAt(2);
		assertEquals("Open", cta.getText().toString());

		cta.performClick();
		// The click adds "2:ADLIB" to the screen's events and is reported to /adlib/click before
		// the URL is opened.
		Wait.until(() -> rtbScreen.events.seen.contains("2:ADLIB") && !server.server.requests("/adlib/click").isEmpty());
		StubServer.Request click = server.server.requests("/adlib/click").get(0);
		assertEquals(server.server.url("/landing/rtb"), click.params.get("url"));
		assertEquals(server.server.url("/landing/rtb"), shadowOf(rtbScreen).getNextStartedActivity().getDataString());
		// Each source sent its shown ad's impression once.
		Wait.until(() -> server.server.requests("/adlib/imp").size() == 2);
		List<String> impressions = new ArrayList<String>();
		for (StubServer.Request imp : server.server.requests("/adlib/imp"))
			impressions.add(imp.params.get("ad"));
		assertEquals("[native, rtb]", impressions.toString());
	}

	@Test
	public void inlineVideoPlaysTheDownloadedFileSendsItsImpressionAndPausesWithTheApp() throws Exception {
		VideoPlayer player = pausedInlineVideo();
		assertEquals(NativeAdCache.getInstance().getCachedPath(server.server.url("/adlib/media/clip.mp4")),
				shadowOf(find(player, VideoView.class)).getVideoPath());
		assertEquals(1, server.server.requests("/adlib/imp").size());
		assertEquals("video", server.server.requests("/adlib/imp").get(0).params.get("ad"));
		assertFalse(player.mediaPlayer.isPlaying());
		assertEquals(VideoPlayer.PlayState.PAUSE, player.playState);
		// On pause the player's position is kept under the xid. After 3.2 s of looper time, it
		// lies between 3200 and 4000 ms.
		int kept = NativeAdCache.getInstance().getResumePosition("video-1");
		assertEquals(player.mediaPlayer.getCurrentPosition(), kept);
		assertTrue(kept >= 3200 && kept < 4000);
	}

	@Test
	public void fullScreenVideoGoesOnFromTheInlinePositionReportsProgressReplaysAndOpensTheLink() throws Exception {
		VideoPlayer inline = pausedInlineVideo();
		int kept = NativeAdCache.getInstance().getResumePosition("video-1");
		// Clicking the inline player starts AdlibVideoPlayer with the ad's xid in the intent.
		inline.performClick();
		Intent intent = shadowOf((Activity) inline.getContext()).getNextStartedActivity();
		assertEquals("video-1", intent.getStringExtra("xid"));
		ActivityController<AdlibVideoPlayer> controller = Robolectric.buildActivity(AdlibVideoPlayer.class, intent).setup();
		AdlibVideoPlayer full = controller.get();
		// 500 ms of looper time lets the full-screen player set its video path.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNotNull(shadowOf(full.videoView).getVideoPath());

		shadowOf(full.videoView).setDuration(30000);
		MediaPlayer media = preparedMedia();
		shadowOf(full.videoView).getOnPreparedListener().onPrepared(media);
		shadowOf(Looper.getMainLooper()).idle();
		// Once prepared, the full-screen player seeks to the position kept by the inline player.
		assertEquals(kept, media.getCurrentPosition());

		shadowOf(full.videoView).getOnCompletionListener().onCompletion(media);
		Wait.until(() -> server.server.requests("/adlib/video/report").size() == 1);
		StubServer.Request report = server.server.requests("/adlib/video/report").get(0);
		// With a 30000 ms duration, completion reports time and duration in whole seconds, 30 and
		// 30, with complete "Y".
		assertEquals("video-1 30 30 Y", report.params.get("xid") + " " + report.params.get("time") + " "
				+ report.params.get("duration") + " " + report.params.get("complete"));
		assertEquals(View.VISIBLE, full.endCard.getVisibility());

		// The end card's first child replays the video, and its second child opens the link.
		full.endCard.getChildAt(0).performClick();
		Wait.until(() -> server.server.requests("/adlib/video/replay").size() == 1);
		full.endCard.getChildAt(1).performClick();
		Wait.until(() -> !server.server.requests("/adlib/click").isEmpty());
		String link = server.server.url("/landing/video");
		assertEquals(link, server.server.requests("/adlib/click").get(0).params.get("url"));
		assertEquals(link, shadowOf(full).getNextStartedActivity().getDataString());

		controller.pause();
		// Pausing the full-screen player finishes it.
		assertTrue(full.isFinishing());
		controller.stop().destroy();
	}

	@Test
	public void helperPlaysTheShownVideoAfterAScrolledOutOne() {
		FrameLayout list = boundVideo(2);
		// Moving the first view 5000 px up puts it out of sight, so on resume the helper plays
		// only the second one.
		list.getChildAt(0).setTranslationY(-5000);

		helper.onResume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(VideoPlayer.PlayState.PLAY, find(list.getChildAt(1), VideoPlayer.class).playState);
		assertFalse(VideoPlayer.PlayState.PLAY == find(list.getChildAt(0), VideoPlayer.class).playState);
	}

	/** The app's list holding the video ad bound count times through helper. */
	private FrameLayout boundVideo(int count) {
		AdlibManager manager = manager("adlib-video");
		manager.loadNativeAd(AdlibConfig.ContentType.ALL, (AdlibNativeAdListener) new Listener());
		Wait.until(() -> !received.isEmpty());
		return bound(manager, (AdlibNativeItem) received.get(0), count);
	}

	/** The app's list on the manager's screen, holding item bound count times through a new helper. */
	private FrameLayout bound(AdlibManager manager, AdlibNativeItem item, int count) {
		Activity activity = (Activity) manager.context;
		FrameLayout list = new FrameLayout(activity);
		activity.setContentView(list);
		helper = new AdlibNativeHelper(activity, list);
		// The layout id is looked up by name, because the test has no generated R field for it.
		layout = activity.getResources().getIdentifier("adlib_native_ad", "layout", activity.getPackageName());
		for (int i = 0; i < count; i++)
			list.addView(helper.getView(null, item, layout));
		return list;
	}

	/** The video ad bound into the app's layout, played from its downloaded file for 3.2 s, then the app pauses. */
	private VideoPlayer pausedInlineVideo() throws Exception {
		FrameLayout list = boundVideo(1);
		String url = server.server.url("/adlib/media/clip.mp4");
		// The helper is resumed only after the clip is in the cache, so the player takes the
		// downloaded file's path.
		Wait.until(() -> NativeAdCache.getInstance().getCachedFile(url, 2048) != null);

		VideoPlayer player = find(list, VideoPlayer.class);
		VideoView video = find(player, VideoView.class);
		helper.onResume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertNotNull(shadowOf(video).getVideoPath());
		MediaPlayer media = preparedMedia();
		// The prepared listener is fired by hand with a prepared MediaPlayer, so playback starts
		// from here.
		shadowOf(video).getOnPreparedListener().onPrepared(media);
		assertTrue(media.isPlaying());
		Wait.until(() -> !server.server.requests("/adlib/imp").isEmpty());
		// Advances the looper 3.2 s and waits until the progress tracker reaches second 3 before
		// the helper pauses.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3200));
		Wait.until(() -> player.progressTracker.lastSecond == 3);
		helper.onPause();
		return player;
	}

	/** The rotating banner of an app screen for the key, over the gateway's native-then-rtb order. */
	private RotatingBannerTest.BannerActivity banner(String key) {
		ActivityController<RotatingBannerTest.BannerActivity> controller = Robolectric
				.buildActivity(RotatingBannerTest.BannerActivity.class, new Intent().putExtra("key", key)).create().start();
		controllers.add(controller);
		Wait.until(() -> !AdlibPlatform.getInstance().getAdList().isEmpty());
		controller.get().setAdsContainer(RotatingBannerTest.BannerActivity.CONTAINER_ID);
		controller.resume();
		return controller.get();
	}
}
