/*
 * Runs on the main thread each time VideoPlayerProgressTask fires. While the player is playing, it
 * compares the player's position, in whole seconds, with its progress tracker.
 */
package com.rentanix.adlib.nativead.view;

import java.util.concurrent.TimeUnit;

final class VideoPlayerProgressRunnable implements Runnable {
    final VideoPlayerProgressTask task;

    VideoPlayerProgressRunnable(final VideoPlayerProgressTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        if (task.player.playState.equals(VideoPlayer.PlayState.PLAY) && task.player.mediaPlayer != null) {
            // The position is cut to whole seconds, so 2500 ms gives 2. A second already recorded
            // calls onSecondTick and a later one calls advanceSecond. An earlier one, as after
            // seeking back, does nothing.
            final int currentSecond = (int) TimeUnit.MILLISECONDS.toSeconds(task.player.mediaPlayer.getCurrentPosition());
            if (currentSecond == task.player.progressTracker.lastSecond) {
                task.player.onSecondTick(currentSecond);
            }
            else if (task.player.progressTracker.lastSecond < currentSecond) {
                task.player.advanceSecond();
            }
        }
    }
}
