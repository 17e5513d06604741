// Plain stand-in for the analytics host library's timer, which is not served. It ticks on the
// main looper.
package com.npaw.youbora.lib6;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class Timer {

    public interface TimerEventListener {
        /** @param delta milliseconds since the previous tick (or the start) */
        void onTimerEvent(long delta);
    }

    private final TimerEventListener listener;
    private final long interval;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;
    private long lastTick;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            long delta = now - lastTick;
            lastTick = now;
            // The next tick is posted first, so a listener that calls stop() removes it.
            handler.postDelayed(this, interval);
            listener.onTimerEvent(delta);
        }
    };

    public Timer(TimerEventListener listener, long interval) {
        this.listener = listener;
        this.interval = interval;
    }

    /** Starts ticking; does nothing while already running. */
    public void start() {
        if (running) return;
        running = true;
        lastTick = SystemClock.uptimeMillis();
        handler.postDelayed(tick, interval);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
