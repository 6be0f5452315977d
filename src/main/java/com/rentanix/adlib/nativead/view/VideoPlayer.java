/*
 * The owner drives playback: setData binds an ad, resume asks for playback, and pause and release
 * stop it. resume either restarts an already prepared MediaPlayer or hands the VideoView a file
 * path or stream URI. After that, onPrepared keeps the player and starts it if playback is still
 * wanted. start seeks to the saved position, hides the thumbnail, passes the ad on for its
 * impression and starts the one-second timer. Completion counts a play, resets the saved position
 * and loops while under maxPlayCount.
 */
package com.rentanix.adlib.nativead.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.rentanix.adlib.AdlibVideoPlayer;
import com.rentanix.adlib.nativead.NativeAdCache;
import com.rentanix.adlib.nativead.aditem.AdlibNativeBannerV;
import com.rentanix.adlib.platform.AdlibPlatform;
import com.rentanix.adlib.platform.nativeads.AdlibNativeItem;
import com.rentanix.adlib.util.FileDownloader;

import java.io.File;
import java.util.Timer;

/**
 * The inline video of a native video ad. It shows the thumbnail until the video plays, plays while
 * resumed (the downloaded file when complete, else the stream) up to maxPlayCount times, and sends
 * the ad's impression when playback starts. Its position is kept in NativeAdCache under the
 * video's xid, so AdlibVideoPlayer, which a tap opens full screen, goes on from the same place,
 * and so does this player afterwards. While playing, a Timer's VideoPlayerProgressTask ticks each
 * second on the main looper.
 */
public class VideoPlayer extends FrameLayout {
	public enum PlayState {
		PLAY, PAUSE, STOP
	}

	/** The whole second of the video last seen by the progress ticks. */
	public static final class ProgressTracker {
		public int lastSecond = 0;
	}

	/**
	 * PLAY means playback is wanted, even before the player is prepared; onPrepared checks this
	 * state.
	 */
	public PlayState playState = PlayState.STOP;
	/**
	 * Set in onPrepared, and cleared on an error, on release or after an IllegalStateException.
	 */
	public MediaPlayer mediaPlayer;
	public final ProgressTracker progressTracker = new ProgressTracker();

	private AdlibNativeBannerV item;
	private final VideoView videoView;
	private final ImageView thumbnail;
	private final TextView timeView;
	/**
	 * At most one timer runs at a time; start replaces it and stopTimer cancels it.
	 */
	private Timer timer;

	public VideoPlayer(Context context) {
		super(context);
		videoView = new VideoView(context);
		addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
		thumbnail = new ImageView(context);
		thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Added after the video so it draws over the video until start hides it.
		addView(thumbnail, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		timeView = new TextView(context);
		timeView.setTextColor(Color.WHITE);
		timeView.setBackgroundColor(0x80000000);
		timeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		addView(timeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.BOTTOM));

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mediaPlayer = mp;
				// A pause or release during preparation changes playState, so the prepared player
				// is kept but not started.
				if (playState == PlayState.PLAY) {
					start();
				}
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopTimer();
				item.playCount++;
				// A finished play starts from 0 next time, both here and in the full-screen
				// player.
				NativeAdCache.getInstance().saveResumePosition(item.xid, 0);
				// With maxPlayCount 2, the first completion makes playCount 1 and plays again; the
				// second makes it 2 and stops on the thumbnail.
				if (playState == PlayState.PLAY && item.playCount < item.maxPlayCount) {
					start();
				} else {
					playState = PlayState.STOP;
					thumbnail.setVisibility(View.VISIBLE);
				}
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				stopTimer();
				mediaPlayer = null;
				playState = PlayState.STOP;
				thumbnail.setVisibility(View.VISIBLE);
				// Returning true marks the error as handled, so the VideoView shows no error
				// dialog and skips its completion callback.
				return true;
			}
		});
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openFullScreen();
			}
		});
	}

	/** Binds the ad: its thumbnail shows and its video file starts downloading. */
	public void setData(AdlibNativeBannerV item) {
		// Releasing first saves the old ad's position under its own xid before item changes.
		release();
		this.item = item;
		progressTracker.lastSecond = 0;
		timeView.setText("");
		thumbnail.setVisibility(View.VISIBLE);
		if (item.videoThumbnail != null) {
			AdlibPlatform.getInstance().loadImage(item.videoThumbnail, thumbnail);
		}
		// The download starts only when the length is known and no complete copy exists, so a
		// later resume can play from the file.
		if (item.videoUrl != null && item.videoLength > 0
				&& NativeAdCache.getInstance().getCachedFile(item.videoUrl, item.videoLength) == null) {
			new FileDownloader().downloadAsync(item.videoUrl, null);
		}
	}

	/** Keeps the position and pauses the video. */
	public void pause() {
		if (playState != PlayState.PLAY) {
			return;
		}
		playState = PlayState.PAUSE;
		stopTimer();
		if (mediaPlayer != null) {
			try {
				// The position is saved before pausing, so resume or the full-screen player
				// continues from here.
				NativeAdCache.getInstance().saveResumePosition(item.xid, mediaPlayer.getCurrentPosition());
				mediaPlayer.pause();
			} catch (IllegalStateException e) {
				// A player in a bad state is dropped, so the next resume prepares the video again.
				mediaPlayer = null;
			}
		}
	}

	/** Plays from the kept position, unless the video has been played maxPlayCount times. */
	public void resume() {
		if (item == null || item.videoUrl == null || playState == PlayState.PLAY || item.playCount >= item.maxPlayCount) {
			return;
		}
		playState = PlayState.PLAY;
		// A prepared player is restarted at the saved position. If that throws, the video is
		// prepared anew from the file or the URL.
		if (mediaPlayer != null) {
			try {
				start();
				return;
			} catch (IllegalStateException e) {
				mediaPlayer = null;
			}
		}
		// Without a known length the stream is always used, since the file's completeness cannot
		// be checked.
		File cached = item.videoLength > 0 ? NativeAdCache.getInstance().getCachedFile(item.videoUrl, item.videoLength) : null;
		if (cached != null) {
			videoView.setVideoPath(cached.getPath());
		} else {
			videoView.setVideoURI(Uri.parse(item.videoUrl));
		}
	}

	public void release() {
		// pause runs first so a playing video's position is saved; stopPlayback then frees the
		// player.
		pause();
		stopTimer();
		videoView.stopPlayback();
		mediaPlayer = null;
		playState = PlayState.STOP;
	}

	/** Shows the time left in the video at the given second. */
	public void onSecondTick(int second) {
		// A duration of 95000 ms at second 30 leaves 65 s, shown as "01:05". Past the end it stays
		// at "00:00".
		int left = Math.max(0, mediaPlayer.getDuration() / 1000 - second);
		timeView.setText(String.format("%02d:%02d", left / 60, left % 60));
	}

	/** The video has moved on to a later second. */
	public void advanceSecond() {
		progressTracker.lastSecond = mediaPlayer.getCurrentPosition() / 1000;
		onSecondTick(progressTracker.lastSecond);
	}

	/** Starts the prepared player at the kept position (from the start once it is at the end). */
	private void start() {
		int position = NativeAdCache.getInstance().getResumePosition(item.xid);
		// A position at or past the end, such as one saved just before completion, restarts from
		// 0.
		if (position >= mediaPlayer.getDuration()) {
			position = 0;
		}
		mediaPlayer.seekTo(position);
		mediaPlayer.start();
		progressTracker.lastSecond = position / 1000;
		thumbnail.setVisibility(View.GONE);
		// Every start, loops and resumes included, hands the ad to a fresh AdlibNativeItem for
		// impression registration.
		if (item.impressionUrl != null) {
			AdlibNativeItem ad = new AdlibNativeItem();
			ad.adData = item;
			ad.registerViewForImpression(getContext());
		}
		stopTimer();
		timer = new Timer();
		// The first tick comes after one second, then one every second until stopTimer.
		timer.schedule(new VideoPlayerProgressTask(this), 1000, 1000);
	}

	private void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/** Opens AdlibVideoPlayer with this ad; its buttons open videoLink, else clickUrl. */
	private void openFullScreen() {
		if (item == null || item.videoUrl == null) {
			return;
		}
		// Pausing saves the position the full-screen player starts from.
		pause();
		Context context = getContext();
		Intent intent = new Intent(context, AdlibVideoPlayer.class)
				.putExtra("play_url", item.videoUrl)
				.putExtra("video_length", item.videoLength)
				.putExtra("clk_url", item.videoLink != null ? item.videoLink : item.clickUrl)
				.putExtra("v_report_url", item.reportUrl)
				.putExtra("v_replay_url", item.replayUrl)
				.putExtra("mediaKey", item.adId)
				.putExtra("xid", item.xid)
				.putExtra("inventory", 4)
				.putExtra("svc", 2)
				.putExtra("btnText", item.buttonText);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
