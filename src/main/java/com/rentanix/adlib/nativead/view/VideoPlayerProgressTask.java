/*
 * Runs on the Timer's background thread, so it only posts a VideoPlayerProgressRunnable to the
 * main looper, where the player's state is read.
 */
package com.rentanix.adlib.nativead.view;

import android.os.Handler;
import android.os.Looper;

import java.util.TimerTask;

final class VideoPlayerProgressTask extends TimerTask {

   final VideoPlayer player;

   VideoPlayerProgressTask(final VideoPlayer player) {
       super();
       this.player = player;
   }

   @Override
   public final void run() {
       new Handler(Looper.getMainLooper()).post(new VideoPlayerProgressRunnable(this));
   }
}
