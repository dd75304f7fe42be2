package com.mivorio.dev914781.app1048481;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second between start() and stop() (blinks the time while paused). */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    public BlinkTimer(final Runnable tick) {
        loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    /** A second start() restarts the period rather than adding another ticker. */
    public void start() {
        stop();
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
