package com.rentanix.adlib.nativead.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.FrameLayout;

import com.rentanix.adlib.nativead.aditem.AdlibNativeBannerV;

/**
 * Compile-only shell: issue 10 (native ads and video) fills it.
 */
public class VideoPlayer extends FrameLayout {
	public enum PlayState {
		PLAY, PAUSE, STOP
	}

	/** Seconds reported so far. */
	public static final class ProgressTracker {
		public int lastSecond = 0;
	}

	public PlayState playState = PlayState.STOP;
	public MediaPlayer mediaPlayer;
	public final ProgressTracker progressTracker = new ProgressTracker();

	public VideoPlayer(Context context) {
		super(context);
	}

	public void setData(AdlibNativeBannerV item) {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void release() {
	}

	public void onSecondTick(int second) {
	}

	public void advanceSecond() {
	}
}
