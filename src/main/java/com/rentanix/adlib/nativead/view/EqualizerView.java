/*
 * Draws a row of coloured bars, built in buildBars and kept in bars. While animating is true,
 * animationLoop gives each bar a random height every 80 ms. stop ends that loop and shrinks the
 * bars to nothing; in battery saver it skips the animation and can rebuild the bars instead. Every
 * bar starts at scaleY 0, so it stays invisible until scaled up.
 */
package com.rentanix.adlib.nativead.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Random;

public class EqualizerView extends LinearLayout {
	ArrayList<View> bars = new ArrayList();
	private AnimatorSet scaleAnimator;
	AnimatorSet rootAnimator;
	Boolean animating = false;
	private int barColor = Color.WHITE;
	int loopDelay = 5000;
	int frameInterval = 30;
	private int barCount = 3;
	private int barWidth = -1;
	private int barMarginLeft = 1;
	private int barMarginRight = 1;
	boolean rebuildWhenIdle = false;

	/**
	 * Sleeps between rounds, so it has to run off the UI thread, and each height change is posted
	 * to its bar so it is applied there. A height is maxBarHeight times a random fraction; for
	 * example, 0.5 of 40 gives 20 pixels. animating is checked only between rounds, so one more
	 * round may be posted after stop.
	 */
	Runnable animationLoop = new Runnable() {
		public void run() {
			Random random = new Random();
			while (EqualizerView.this.animating) {
				for (int i = 0; i < EqualizerView.this.bars.size(); ++i) {
					final View bar = EqualizerView.this.bars.get(i);
					bar.post(new Runnable() {
						public void run()
						{
							float randomHeight = random.nextFloat();
							float barHeight = maxBarHeight * randomHeight;

							LayoutParams params = (LayoutParams) bar.getLayoutParams();
							params.height = (int) barHeight;
							bar.setLayoutParams(params);
							bar.invalidate();
						}
					});
				}
				try
				{
					Thread.sleep(80L);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	};
	/**
	 * Height of the whole view, read once on its first layout with a positive height; zero until
	 * then.
	 */
	private int maxBarHeight;

	public EqualizerView(Context context) {
		super(context);

		buildBars();
	}

	private void buildBars()
	{
		setOrientation(HORIZONTAL);
		setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		for (int i = 0; i < barCount; ++i)
		{
			final View view = new View(getContext());
			// A negative barWidth gives every bar weight 1, so the bars share the width equally;
			// otherwise each bar has the fixed width and no weight.
			LayoutParams params = new LayoutParams((barWidth < 0) ? -1 : barWidth, -1);
			params.weight = ((barWidth < 0) ? 1 : 0);

			params.setMargins(barMarginLeft, 0, barMarginRight, 0);
			view.setLayoutParams(params);

			view.setScaleY(0.0F);
			view.setBackgroundColor(barColor);

			addView(view);

			view.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener()
					{
						@Override
						public void onGlobalLayout()
						{
							if (view.getHeight() > 0)
							{
								// The pivot sits at the bottom edge so scaleY grows and shrinks
								// bars from the baseline; the listener removes itself once the
								// height is known.
								view.setPivotY(view.getHeight());
								if (Build.VERSION.SDK_INT >= 16)
									view.getViewTreeObserver() .removeOnGlobalLayoutListener(this);
								else
									view.getViewTreeObserver() .removeGlobalOnLayoutListener(this);
							}
						}
					});

			bars.add(view);
		}

		getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener()
				{
					@Override
					public void onGlobalLayout()
					{
						if (EqualizerView.this.getHeight() > 0)
						{
							maxBarHeight = EqualizerView.this.getHeight();
							if (Build.VERSION.SDK_INT >= 16)
								EqualizerView.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							else
								EqualizerView.this.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
					}
				});
	}

	/**
	 * Clearing animating ends animationLoop's while loop.
	 */
	public final void stop()
	{
		animating = false;
		if (!isPowerSaveMode())
		{
			// AnimatorSet.pause exists only from API 19, so older versions end the animation
			// instead.
			if ((rootAnimator != null) && (rootAnimator.isRunning()) && (rootAnimator.isStarted()))
				if (Build.VERSION.SDK_INT < 19)
					rootAnimator.end();
				else
					rootAnimator.pause();
			ArrayList<Animator> animatorList = new ArrayList<>();
			if (scaleAnimator != null) {
				scaleAnimator.cancel();
				scaleAnimator = null;
			}

			for (int i = 0; i < this.bars.size(); ++i)
			{
				View bar = bars.get(i);
				animatorList.add(ObjectAnimator.ofFloat(bar, "scaleY", new float[] { bar.getScaleY(), 0.0F }));
			}

			// All bars shrink together from their current scale to 0 over 200 ms; any earlier
			// shrink still running is cancelled first.
			scaleAnimator = new AnimatorSet();
			scaleAnimator.playTogether(animatorList);
			scaleAnimator.setDuration(200L);
			scaleAnimator.start();
		}
		else if (rebuildWhenIdle)
		{
			removeAllViews();
			bars.clear();
			rootAnimator = null;
			scaleAnimator = null;
			buildBars();
		}
	}

	/**
	 * Battery saver is queried only on API 21 and later; older versions count as not saving.
	 */
	final boolean isPowerSaveMode()
	{
		PowerManager powerManager = (PowerManager)getContext().getSystemService("power");
		return (Build.VERSION.SDK_INT >= 21) && (powerManager.isPowerSaveMode());
	}
}
