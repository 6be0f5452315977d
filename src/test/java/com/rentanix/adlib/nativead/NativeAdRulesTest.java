/*
 * Checks three native-ad rules without any server: how NativeAdCache.parseAd chooses between the
 * video and image ad types and fills their fields, that getFilePath keeps apart media URLs
 * differing only after non-ASCII characters, and how VideoPlayer resumes, restarts and stops an
 * inline video. The video test fires the VideoView's prepared and completion listeners by hand on
 * a Robolectric MediaPlayer and idles the main looper where the player defers work.
 */
package com.rentanix.adlib.nativead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.nativead.aditem.AdlibNativeBannerI;
import com.rentanix.adlib.nativead.aditem.AdlibNativeBannerV;
import com.rentanix.adlib.nativead.aditem.AdlibNativeCommon;
import com.rentanix.adlib.nativead.view.VideoPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class NativeAdRulesTest {

	@Test
	public void parseMakesVideoAdsOfVideoRepliesAndLeavesMissingValuesNull() throws Exception {
		// A videoUrl in the ad object makes a video ad, and its numbers are read as given.
		AdlibNativeCommon video = NativeAdCache.parseAd(new JSONObject(
				"{\"ad\":{\"title\":\"T\",\"videoUrl\":\"http://v\",\"xid\":\"x\",\"videoLength\":10,\"maxPlayCount\":3,\"width\":350}}"));
		assertTrue(video instanceof AdlibNativeBannerV);
		AdlibNativeBannerV v = (AdlibNativeBannerV) video;
		assertEquals("T http://v x 10 3 350", v.title + " " + v.videoUrl + " " + v.xid + " " + v.videoLength + " " + v.maxPlayCount + " " + v.width);

		// Without a videoUrl the reply becomes an image ad; a JSON null and a missing key both
		// leave the field null.
		AdlibNativeCommon image = NativeAdCache.parseAd(new JSONObject("{\"ad\":{\"imageUrl\":\"http://i\",\"buttonText\":null}}"));
		assertTrue(image instanceof AdlibNativeBannerI);
		assertEquals("http://i", image.imageUrl);
		assertNull(image.buttonText);
		assertNull(image.subtitle);

		// A reply with no ad object still parses, to an image ad, rather than failing.
		assertTrue(NativeAdCache.parseAd(new JSONObject("{}")) instanceof AdlibNativeBannerI);
	}

	@Test
	public void mediaUrlsDifferingOnlyAfterWideCharactersAreCachedApart() {
		AdlibConfig.getInstance().context = RuntimeEnvironment.getApplication();
		// The folder name is non-ASCII and the two files differ only in one digit after it; their
		// cache paths must still differ.
		String folder = "http://127.0.0.1/\uad11\uace0\uc601\uc0c1/";
		assertNotEquals(NativeAdCache.getFilePath(folder + "clip1.mp4"), NativeAdCache.getFilePath(folder + "clip2.mp4"));
	}

	@Test
	public void inlineVideoRestartsFromTheStartAfterEachEndUpToItsPlayCount() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdlibNativeBannerV ad = new AdlibNativeBannerV();
		ad.videoUrl = "http://127.0.0.1:9/clip.mp4";
		ad.xid = "rules-video";
		// Two plays allowed: the first end restarts the clip, the second stops it.
		ad.maxPlayCount = 2;
		// A saved position of 5000 ms for this xid is where playback is expected to pick up once
		// prepared.
		NativeAdCache.getInstance().saveResumePosition(ad.xid, 5000);
		VideoPlayer player = new VideoPlayer(activity);
		player.setData(ad);
		player.resume();
		VideoView video = (VideoView) player.getChildAt(0);
		assertEquals(ad.videoUrl, shadowOf(video).getVideoURIString());

		DataSource source = DataSource.toDataSource("rules");
		// Robolectric's MediaPlayer needs media info for its data source before prepare; this one
		// describes a 30000 ms clip.
		ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(30000, 0));
		MediaPlayer media = new MediaPlayer();
		media.setDataSource("rules");
		media.prepare();
		// After the prepared callback and an idle, the position is the saved 5000 ms.
		shadowOf(video).getOnPreparedListener().onPrepared(media);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5000, media.getCurrentPosition());

		// First end: playCount goes from 0 to 1, below maxPlayCount 2, so the clip is back at 0
		// and the state stays PLAY.
		shadowOf(video).getOnCompletionListener().onCompletion(media);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ad.playCount);
		assertEquals(0, media.getCurrentPosition());
		assertEquals(VideoPlayer.PlayState.PLAY, player.playState);

		// Second end: playCount reaches 2, equal to maxPlayCount, so the player stops, shows its
		// ImageView child, and a later resume leaves it stopped.
		shadowOf(video).getOnCompletionListener().onCompletion(media);
		assertEquals(VideoPlayer.PlayState.STOP, player.playState);
		assertEquals(View.VISIBLE, ((ImageView) player.getChildAt(1)).getVisibility());
		player.resume();
		assertEquals(VideoPlayer.PlayState.STOP, player.playState);
	}
}
