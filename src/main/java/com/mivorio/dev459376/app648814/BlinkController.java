/*
 * Calls a caller-supplied Runnable on the main thread at a fixed 500 ms interval. The loop
 * Runnable posts itself again while running is set. start posts it once, and the first tick comes
 * one interval later, not at once. stop clears the flag and drops any pending post.
 */
package com.mivorio.dev459376.app648814;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms between start() and stop().
 */
public class BlinkController {

    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // The chain of posts ends only through this check, because the next post is made here
            // and nowhere else.
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Does nothing while already running.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        // Dropping the pending post matters: after a quick stop then start, the old post would
        // otherwise still run and a second chain would start.
        handler.removeCallbacks(loop);
    }
}
