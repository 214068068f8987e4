/*
 * Repeats a callback on the main thread every 500 ms: start() schedules the first run after one
 * interval, run() calls the tick and then reschedules itself, and stop() drops the pending run.
 */
package net.melvifen.ringtonetitanic123;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second until stopped. */
public class BlinkTimer implements Runnable {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Dropping any pending run first keeps a repeated start() from adding a second chain of
        // ticks.
        handler.removeCallbacks(this);
        handler.postDelayed(this, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        tick.run();
        handler.postDelayed(this, INTERVAL_MILLIS);
    }
}
