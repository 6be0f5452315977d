/*
 * Plays one video in a VideoView according to PlayerProperties. setPlayData must be called before
 * playVideo. playVideo installs the prepared, completion and error handlers, then sets the URI,
 * and releasePlayer stops playback.
 */
package com.skplanet.tad.mraid.controller.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.MediaController;
import android.widget.VideoView;

import com.skplanet.tad.common.AdLog;
import com.skplanet.tad.mraid.controller.MraidController.PlayerProperties;

/**
 * AdActivity의 전체 화면 동영상 플레이어. 준비, 끝, 오류를 MraidPlayerListener에 알린다.
 */
public class MraidPlayer extends VideoView {

	private PlayerProperties properties;
	private String url;
	private MraidPlayerListener listener;

	public MraidPlayer(Context context) {
		super(context);
	}

	public void setPlayData(PlayerProperties properties, String url) {
		// Null properties become a fresh PlayerProperties with every flag false: no controls, no
		// autoplay, muted and no loop.
		this.properties = properties != null ? properties : new PlayerProperties();
		this.url = url;
	}

	public void setListener(MraidPlayerListener listener) {
		this.listener = listener;
	}

	public void playVideo() {
		AdLog.debug("MraidPlayer.playVideo() : " + url);
		if (properties.showControl) {
			setMediaController(new MediaController(getContext()));
		}
		setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.setLooping(properties.doLoop);
				// When audioOn is false, both channels are set to zero volume, so the video plays
				// silently.
				if (!properties.audioOn) {
					mp.setVolume(0f, 0f);
				}
				if (properties.autoPlay) {
					start();
				}
				if (listener != null) {
					listener.onPrepared();
				}
			}
		});
		setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (listener != null) {
					listener.onComplete();
				}
			}
		});
		setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				AdLog.warn("MraidPlayer.onError() : " + what + ", " + extra);
				if (listener != null) {
					listener.onError();
				}
				// Returning true marks the error as handled, so VideoView shows no error dialog of
				// its own and the listener decides what follows.
				return true;
			}
		});
		// The URI is set last, after all handlers are in place, so the prepared callback cannot
		// fire before its handler exists.
		setVideoURI(Uri.parse(url));
	}

	public void releasePlayer() {
		stopPlayback();
	}
}
