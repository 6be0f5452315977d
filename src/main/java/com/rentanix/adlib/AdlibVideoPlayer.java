/*
 * Plays one video ad full screen, from a locally cached file when one exists or from its URL
 * otherwise, with an action button, close and mute controls, an end card and a bottom progress
 * bar. onCreate reads the intent extras and builds every view in code. onResume sets the video
 * source after 500 ms, and the prepared listener starts playback at the position NativeAdCache
 * stores for the ad's xid. progressUpdater reposts itself each second while playing. Completion,
 * close and pause save the position and call reportProgress, and onPause also finishes the
 * activity, so leaving the screen ends the player.
 */
package com.rentanix.adlib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.rentanix.adlib.nativead.NativeAdCache;
import com.rentanix.adlib.platform.AdlibPlatform;
import com.rentanix.adlib.util.HttpRequestTask;
import com.rentanix.adlib.util.LogUtil;

import java.util.concurrent.TimeUnit;

@SuppressLint({"NewApi", "ClickableViewAccessibility", "DefaultLocale"})
public class AdlibVideoPlayer extends Activity {
	// Delay between progress refreshes, and also the first delay after a replay tap.
	final private int progressIntervalMs = 1 * 1000;
	// Playback position in milliseconds. It is loaded from the cache in onCreate and saved on
	// pause and completion. It is reset to 0 on replay after completion, or in onPrepared when it
	// is at or past the duration.
	int resumePosition = 0;
	// Total length in whole seconds. It is filled on the first prepare while not positive and then
	// kept across replays. It feeds the remaining time and the report's complete flag.
	int durationSec = 0;
	String playUrl = null;
	// Passed to getCachedFile together with playUrl; the cache is consulted only when this is
	// positive.
	int videoLength = 0;
	private String reportUrl = null;
	String clickUrl = null;
	String replayUrl = null;
	// True only after a completion that came without an error; replay resets the position only
	// while this is set.
	protected Boolean completed = false;
	private String buttonText = "";
	// Set by the error listener so that a completion callback following an error does nothing;
	// cleared again on the next prepare.
	protected boolean errored = false;
	VideoView videoView;
	ProgressBar progressBar;
	private ImageView replayButton;
	private ImageView landingButton;
	private TextView actionButton;
	SeekBar seekBar;
	TextView elapsedView;
	TextView remainingView;
	String mediaKey = null;
	int inventory = 0;
	int svc = 2;
	RelativeLayout soundLayout;
    ImageView soundButton;
    String xid = null;
    // The player from the last onPrepared. It is nulled on error and pause, so the mute toggle
    // changes volume only while a prepared player exists.
    MediaPlayer mediaPlayer = null;
    // Kept across prepares; onPrepared reapplies zero volume when set.
    boolean muted = false;

	// Holds the replay and landing buttons and is shown only after a completion.
	LinearLayout endCard = null;

	// Scales by densityDpi/160 without rounding, and callers truncate with an int cast. For
	// example, 40 dip at 480 dpi gives 120 px, while dpToPixels rounds instead.
	private static float toPixels(float dip, Context context) {
		float px = dip
				* (context.getResources().getDisplayMetrics().densityDpi / 160f);
		return px;
	}

	// All eight radii (an x and y for each corner) are 2 dp, with no inner rectangle, giving a
	// filled rounded box in the given color.
	private ShapeDrawable createRoundedBackground(int color) {
		ShapeDrawable s = null;
		int space = dpToPixels(2);
		float[] outerR = new float[] { space, space, space, space, space,
				space, space, space };
		RoundRectShape r = new RoundRectShape(outerR, null, null);
		s = new ShapeDrawable(r);
		s.getPaint().setColor(color);
		return s;
	}
	
    // Sends a watch report only when the current whole-second position exceeds the last one stored
    // for xid. Repeated calls at the same position, such as completion, then close, then onPause,
    // send once. Example: resumePosition 12750 gives 12 s, so with 30 s duration it appends
    // time=12&duration=30&complete=N. complete is Y when durationSec is at most the watched
    // seconds.
    final void reportProgress() {
        if( reportUrl != null ) {
        	String v_report_url = reportUrl;
        	
        	int lastWatched = NativeAdCache.getInstance().getWatched(xid);
        	int nowWatched = (int)TimeUnit.MILLISECONDS.toSeconds(resumePosition); 
        	
        	if (lastWatched < nowWatched) {
        		NativeAdCache.getInstance().setWatched(xid, nowWatched);
        		
        		// Uses "?" when the URL has no query yet, otherwise appends with "&".
        		if( v_report_url.indexOf("?") < 0 ) {
            		v_report_url += "?time=" + nowWatched + "&duration=" + durationSec + "&complete=" + ((durationSec <= nowWatched)?"Y":"N");
            	} else {
            		v_report_url += "&time=" + nowWatched + "&duration=" + durationSec + "&complete=" + ((durationSec <= nowWatched)?"Y":"N");
            	}
            	            
            	new HttpRequestTask().enqueue(v_report_url,null,HttpRequestTask.HttpMethod.GET);
        	}
            
        }
    }


	// Rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5, truncated to 28.
	private int dpToPixels(int dp) {
		float density = getResources().getDisplayMetrics().density;
		int pixels = (int) (dp * density + .5f);
		return pixels;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The launching intent must carry extras, since every field below is read from this
		// bundle.
		Bundle b = getIntent().getExtras();
		playUrl = b.getString("play_url");
		videoLength = b.getInt("video_length");
		clickUrl = b.getString("clk_url");
		reportUrl = b.getString("v_report_url");
		replayUrl = b.getString("v_replay_url");
		mediaKey = b.getString("mediaKey");
		xid = b.getString("xid");
		resumePosition = NativeAdCache.getInstance().getResumePosition(xid);
		inventory = b.getInt("inventory");
		svc = b.getInt("svc", 2);
		buttonText = b.getString("btnText");
		// A missing or empty label falls back to "GO".
		if (buttonText == null || buttonText.equals("")) {
			buttonText = "GO";
		}

		int padding10 = dpToPixels(10);

		RelativeLayout parent = new RelativeLayout(this);
		parent.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		parent.setBackgroundColor(Color.BLACK);

		setContentView(parent);

		videoView = new VideoView(this);
		LayoutParams videoLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
			    LayoutParams.WRAP_CONTENT);
		videoLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, videoLayoutParams.MATCH_PARENT);
		videoView.setLayoutParams(videoLayoutParams);
		// Stays invisible until onResume or a replay sets a source.
		videoView.setVisibility(View.INVISIBLE);
		parent.addView(videoView);

		videoView.setOnPreparedListener(new OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				if( durationSec <= 0 ) {
					durationSec = (int)TimeUnit.MILLISECONDS.toSeconds(videoView.getDuration());
				}
				
				// Max is in milliseconds, matching the millisecond positions later passed to
				// setProgress.
				seekBar.setMax(videoView.getDuration());
				// Removing before posting keeps a single updater chain running.
				seekBar.removeCallbacks(progressUpdater);
				seekBar.postDelayed(progressUpdater, 100);
				
				AdlibVideoPlayer.this.mediaPlayer = mediaPlayer;
				
				if( muted ) {
					mediaPlayer.setVolume(0, 0);
				}
				
				// A stored position at or past the end, such as the full duration saved on
				// completion, restarts from 0.
				if (videoView.getDuration() <= resumePosition) {
					resumePosition = 0;
				}
				errored = false;
				completed = false;
				mediaPlayer.start();
				
				mediaPlayer.seekTo(resumePosition);
				
				if (progressBar.isShown()) {
					progressBar.setVisibility(View.GONE);
				}

				if (!soundLayout.isShown()) {
					soundLayout.setVisibility(View.VISIBLE);
				}

			}
		});

		videoView.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Skipped after an error, so the completion that can follow a failed playback does
				// not show the end card or report.
				if (!errored) {
					completed = true;
					// Uses the full duration so the bar fills, remaining time reads zero, and
					// reportProgress can send complete=Y.
					resumePosition = mp.getDuration();
					if (seekBar != null) {
						seekBar.removeCallbacks(progressUpdater);
		            	int elapsed = (int)TimeUnit.MILLISECONDS.toSeconds(resumePosition);
		            	int remaining = durationSec - elapsed;
		                String timeElapsed =String.format("%02d:%02d", elapsed/60, elapsed%60);
		                elapsedView.setText(timeElapsed);
		                String timeRemaining =String.format("- %02d:%02d", remaining/60, remaining%60);
						remainingView.setText(timeRemaining);
						seekBar.setProgress(resumePosition);
					}

					mp.seekTo(resumePosition);
					mp.pause();
					// Storing the full duration makes the next open restart from 0 through the
					// check in onPrepared.
					NativeAdCache.getInstance().saveResumePosition(xid, resumePosition);
					endCard.setVisibility(View.VISIBLE);
					reportProgress();
				}

			}
		});
		videoView.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				LogUtil.getInstance().error(getClass(),"MediaPlayer what:"+what+", extra:"+extra );
				errored = true;
				completed = false;
				AdlibVideoPlayer.this.mediaPlayer = null;
				// Returning false leaves the error to VideoView's default handling.
				return false;
			}
		});

		actionButton = new TextView(this);
		LayoutParams btnParam = new LayoutParams(
				LayoutParams.WRAP_CONTENT, dpToPixels(28));
		btnParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		btnParam.setMargins(padding10, padding10, 0, 0);
		actionButton.setLayoutParams(btnParam);
		actionButton.setGravity(Gravity.CENTER);
		actionButton.setTextColor(0xff3877b8);

		actionButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		actionButton.setText(buttonText);

		// The first matching state set wins, so the empty normal set must come last as the
		// fallback.
		int[][] states = { { android.R.attr.state_pressed }, // pressed
				{ android.R.attr.state_selected }, // selected
				{ }, // normal

		};

		// Each color lines up by index with the state sets above.
		int[] colors = { 0xffefefef, 0xffefefef, Color.WHITE };

		ColorStateList myList = new ColorStateList(states, colors);
		actionButton.setTextColor(myList);

		StateListDrawable bg = new StateListDrawable();

		// Pressed and selected share a translucent fill; the normal state below is opaque and
		// padded.
		Drawable d = createRoundedBackground(0x4c338eff);
		bg.addState(new int[] { android.R.attr.state_pressed }, d);
		d = createRoundedBackground(0x4c338eff);
		bg.addState(new int[] { android.R.attr.state_selected }, d);

		ShapeDrawable d2 = createRoundedBackground(0xff338eff);
		// Same rounding as dpToPixels(10).
		int bgPadding = (int) (10 * getResources().getDisplayMetrics().density + .5f);
		d2.setPadding(bgPadding, 0, bgPadding, 0);
		bg.addState(new int[] {}, d2);

		// setBackground exists only from API 16; older versions use the deprecated setter.
		if (Build.VERSION.SDK_INT < 16) {
			actionButton.setBackgroundDrawable(bg);
		} else {
			actionButton.setBackground(bg);
		}

		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AdlibPlatform.getInstance().openAction(AdlibVideoPlayer.this, clickUrl, mediaKey, 2, inventory,svc);
			}
		});

		parent.addView(actionButton);

		RelativeLayout.LayoutParams cardLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
			cardLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT,
			   cardLayoutParams.MATCH_PARENT);
	
		endCard = new LinearLayout(this);
		endCard.setLayoutParams(cardLayoutParams);
		endCard.setOrientation(LinearLayout.HORIZONTAL);
        endCard.setVisibility(View.INVISIBLE);
		// Both end card buttons are squares of this size, and the replay button keeps half a
		// button's width as its right margin.
		int layoutParamsHeight = (int) toPixels(70f, this);
	    LinearLayout.LayoutParams replayParam = new LinearLayout.LayoutParams(layoutParamsHeight, layoutParamsHeight);
	    replayParam.rightMargin = layoutParamsHeight / 2;
		replayButton = new ImageView(this);
        replayButton.setLayoutParams(replayParam);
        
        replayButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sends the replay GET and rewinds only after a completion. Otherwise the
					// source is reloaded and onPrepared resumes at the current resumePosition.
					if (completed) {
						resumePosition = 0;
						if( replayUrl != null ) {
							new HttpRequestTask().enqueue(replayUrl,null,HttpRequestTask.HttpMethod.GET);	            	
		            	}
					}

					endCard.setVisibility(View.GONE);
				
					// The cached file is used only when playUrl is set, videoLength is positive
					// and getCachedFile finds a file; otherwise the URL is streamed.
					boolean hasCache = false;
					if (playUrl != null) {
						if( videoLength > 0 ) {
							hasCache = (NativeAdCache.getInstance().getCachedFile(playUrl, videoLength) != null);
						}
					}					
					
					if( hasCache ) {
					    videoView.setVideoPath(NativeAdCache.getInstance().getCachedPath(playUrl));						  
					} else {
						videoView.setVideoURI(Uri.parse(playUrl));
					}
					
					if (!videoView.isShown()) {
						videoView.setVisibility(View.VISIBLE);
					}
					
					if (!progressBar.isShown()) {
						progressBar.setVisibility(View.VISIBLE);
					}
					
					// If the video is not playing yet when this runs, the chain stops, and
					// onPrepared posts it again.
					seekBar.removeCallbacks(progressUpdater);
					seekBar.postDelayed(progressUpdater, progressIntervalMs);
					
				}
			});
		AdlibPlatform.getInstance().loadImage("assets://adlib/native_btn_replay.png", replayButton);
		endCard.addView(replayButton);
		
		LinearLayout.LayoutParams landingParam = new LinearLayout.LayoutParams(layoutParamsHeight, layoutParamsHeight);
		landingButton = new ImageView(this);
		landingButton.setLayoutParams(landingParam);
		
		landingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AdlibPlatform.getInstance().openAction(AdlibVideoPlayer.this, clickUrl, mediaKey, 2, inventory,svc);
			}
		});
		AdlibPlatform.getInstance().loadImage("assets://adlib/native_btn_landing.png", landingButton);
		endCard.addView(landingButton);
		
		parent.addView(endCard);
		
		// A 40-dip tap area in the top right corner wraps a 28-dip close icon.
		int closeSize = (int)toPixels(40f,this);
		LayoutParams p = new LayoutParams(closeSize, closeSize);
		p.setMargins(0, padding10, padding10, 0);
		p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, LayoutParams.MATCH_PARENT);
		RelativeLayout close = new RelativeLayout(this);
		close.setLayoutParams(p);

		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reports before finishing; the onPause that follows calls reportProgress again,
				// but the stored watched value stops a second send.
				reportProgress();
				AdlibVideoPlayer.this.finish();
			}
		});
		int closeIconSize = (int)toPixels(28f,this);
		LayoutParams pp = new LayoutParams(closeIconSize,closeIconSize);
		pp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, LayoutParams.MATCH_PARENT);
		ImageView iv = new ImageView(this);
		iv.setLayoutParams(pp);
		iv.setAlpha(0.8F);
        AdlibPlatform.getInstance().loadImage("assets://adlib/adlib_btn_close.png",iv);
		close.addView(iv);
		parent.addView(close);

		int pd2 = (int)toPixels(2f,this);
		int pd8 = (int)toPixels(8f,this);
		int soundParentSize = (int)toPixels(40f,this);
		LayoutParams soundParam = new LayoutParams(
				soundParentSize, soundParentSize);
		soundParam.setMargins(0, 0, pd2, pd8);
		soundParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
				LayoutParams.MATCH_PARENT);
		soundParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
				LayoutParams.MATCH_PARENT);
		soundLayout = new RelativeLayout(this);
		soundLayout.setLayoutParams(soundParam);

		// Hidden until the first prepare reveals it.
		soundLayout.setVisibility(View.INVISIBLE);

		soundLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag flips even without a player, and onPrepared applies it on the next
				// prepare.
				muted = !muted;
				if( mediaPlayer != null ) {
					if( muted ) {
						mediaPlayer.setVolume(0, 0);						
					} else {
						mediaPlayer.setVolume(1.0f, 1.0f);										
					}
				}
				if( soundButton != null ) {
		            if( muted ) {
				        AdlibPlatform.getInstance().loadImage("assets://adlib/native_sound_off.png", soundButton);
		            } else {
				        AdlibPlatform.getInstance().loadImage("assets://adlib/native_sound_on.png", soundButton);						
		            }
				}
			}
		});

		int soundSize = (int)toPixels(22f,this);
		soundButton = new ImageView(this);
		LayoutParams soundBtnlayout = new LayoutParams(
				soundSize, soundSize);
		soundBtnlayout.setMargins(0, 0, pd2, pd8);
		soundBtnlayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
				LayoutParams.MATCH_PARENT);
		soundBtnlayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
				LayoutParams.MATCH_PARENT);
		soundButton.setLayoutParams(soundBtnlayout);
        AdlibPlatform.getInstance().loadImage("assets://adlib/native_sound_on.png", soundButton);

		soundLayout.addView(soundButton);
		parent.addView(soundLayout);

		LayoutParams progressBarParam = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		progressBarParam.addRule(RelativeLayout.CENTER_IN_PARENT, LayoutParams.MATCH_PARENT);
		progressBar = new ProgressBar(this);
		progressBar.setLayoutParams(progressBarParam);
		parent.addView(progressBar);

		LayoutParams progressRowParam = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		progressRowParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		LinearLayout progressRow = new LinearLayout(this);
		progressRow.setGravity(Gravity.CENTER_VERTICAL);
		progressRow.setOrientation(LinearLayout.HORIZONTAL);
		progressRow.setLayoutParams(progressRowParam);
		parent.addView(progressRow);

		int padding4 = dpToPixels(4);
		LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		textParam.leftMargin = padding4;
		textParam.rightMargin = padding4;

		elapsedView = new TextView(this);
		elapsedView.setLayoutParams(textParam);
		elapsedView.setTextColor(Color.WHITE);
		elapsedView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
		elapsedView.setText("00:00");
		progressRow.addView(elapsedView);

		int padding1 = dpToPixels(1);
		seekBar = new SeekBar(this);
		// One dp tall; weight 1 with zero width makes the bar fill the space between the two time
		// labels.
		LinearLayout.LayoutParams seekParam = new LinearLayout.LayoutParams(0, padding1);
		seekParam.weight = 1.0f;
		seekBar.setLayoutParams(seekParam);

		// the bar only shows progress, touches never seek
		seekBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		Drawable drawable = new PaintDrawable(0xff2a87ff);
		((PaintDrawable) drawable).setCornerRadius(padding1);
		// SeekBar sets the clip level from progress, so the blue layer is revealed from the left
		// in proportion to position.
		ClipDrawable progressDrawable = new ClipDrawable(drawable,
				Gravity.LEFT | Gravity.CENTER_VERTICAL, ClipDrawable.HORIZONTAL);

		drawable = new PaintDrawable(0xff444444);
		((PaintDrawable) drawable).setCornerRadius(padding1);

		// Assumes the default progress drawable is a LayerDrawable with background and progress
		// layers.
		LayerDrawable progresses = (LayerDrawable) seekBar.getProgressDrawable();
		progresses.setDrawableByLayerId(android.R.id.background,
				drawable);
		progresses.setDrawableByLayerId(android.R.id.progress,
				progressDrawable);
		
		// A transparent thumb hides the drag handle.
		final ColorDrawable thumbDrawable = new ColorDrawable(Color.TRANSPARENT);
		seekBar.setThumb(thumbDrawable);
		
		progressRow.addView(seekBar);

		remainingView = new TextView(this);
		remainingView.setLayoutParams(textParam);
		remainingView.setTextColor(Color.WHITE);
		remainingView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
		remainingView.setText("- 00:00");
		progressRow.addView(remainingView);
		
	}

	// Refreshes the labels and bar, then reposts itself only while the video plays, so pausing,
	// completing or stopping ends the chain. Example: position 65400 ms gives 65 s, shown as
	// "01:05"; with 90 s duration the remaining label reads "- 00:25".
	Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (videoView.isPlaying()) {
				
		            int position = videoView.getCurrentPosition();
		            int elapsed = (int)TimeUnit.MILLISECONDS.toSeconds(position);
		            int remaining = durationSec - elapsed;
		            
		            String timeElapsed = String.format("%02d:%02d", elapsed/60, elapsed%60);
		            elapsedView.setText(timeElapsed);
		            String timeRemaining = String.format("- %02d:%02d", remaining/60, remaining%60);
		            remainingView.setText(timeRemaining);
		            if( seekBar != null ) {
		            	seekBar.setProgress(position);
		            }
		            
					seekBar.removeCallbacks(progressUpdater);
					seekBar.postDelayed(progressUpdater, progressIntervalMs);
				
			}
		}
	};

	@Override
	protected void onPause() {
		// The position is saved here only while playing, since completion has already saved it.
		if (videoView.isPlaying()) {
			try {
				resumePosition = videoView.getCurrentPosition();
				NativeAdCache.getInstance().saveResumePosition(xid, resumePosition);
				videoView.stopPlayback();
				mediaPlayer = null;
			} catch (Exception e) {
				LogUtil.getInstance().logException( getClass(), e );
			}
		}
		reportProgress();
		super.onPause();
		
		// Finishing on every pause means the activity is never resumed after leaving the screen.
		finish();		
	}

	@Override
	protected void onResume() {
		
		try {
			if( videoView != null ) {
				// The source is set 500 ms after resume, and playback then starts through the
				// prepared listener.
				videoView.postDelayed(new Runnable() {
					@Override
					public void run() {
						endCard.setVisibility(View.GONE);
						boolean hasCache = false;
						if (playUrl != null) {
							if( videoLength > 0 ) {
								hasCache = (NativeAdCache.getInstance().getCachedFile(playUrl, videoLength) != null);
							}
						}
						
						if( hasCache ) {
							videoView.setVideoPath(NativeAdCache.getInstance().getCachedPath(playUrl));						  
						} else {
							videoView.setVideoURI(Uri.parse(playUrl));
						}
						
						if (!videoView.isShown()) {
							videoView.setVisibility(View.VISIBLE);
						}

						if (!progressBar.isShown()) {
							progressBar.setVisibility(View.VISIBLE);
						}
					}

				}, 500);
			}
		} catch (Exception e) {
			LogUtil.getInstance().logException( getClass(), e );
		}
		
		super.onResume();
	}

}
