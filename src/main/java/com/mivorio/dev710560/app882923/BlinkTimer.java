package com.mivorio.dev710560.app882923;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second between start and stop (a blinking view). */
public final class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            BlinkTimer.this.tick.run();
            BlinkTimer.this.handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts the ticks; a timer already running goes on as it was. */
    public void start() {
        if (!this.running) {
            this.running = true;
            this.handler.postDelayed(this.repeater, INTERVAL_MILLIS);
        }
    }

    /** Drops the pending tick. */
    public void stop() {
        this.running = false;
        this.handler.removeCallbacks(this.repeater);
    }
}
