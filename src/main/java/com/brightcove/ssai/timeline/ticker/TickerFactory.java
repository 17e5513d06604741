package com.brightcove.ssai.timeline.ticker;

import android.os.Handler;
import android.os.Looper;

import com.brightcove.player.view.BaseVideoView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Creates the tickers that follow a video view's playhead.
 */
public class TickerFactory {

    /**
     * The time between two playhead readings, in ms.
     */
    static final long TICK_INTERVAL_MS = 100;

    private TickerFactory() {
    }

    /**
     * @return a ticker that, from now on, reads the view's playhead on the main thread every
     * {@link #TICK_INTERVAL_MS}, playing or paused
     */
    public static Ticker createTicker(BaseVideoView baseVideoView) {
        return new PlayheadTicker(baseVideoView);
    }

    private static class PlayheadTicker implements Ticker, Runnable {

        private final BaseVideoView mBaseVideoView;
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        // Observers may be added or dropped by an observer during a tick.
        private final List<TickerObserver> mObservers = new CopyOnWriteArrayList<>();
        private long mLastPlayheadPosition;

        PlayheadTicker(BaseVideoView baseVideoView) {
            mBaseVideoView = baseVideoView;
            mHandler.postDelayed(this, TICK_INTERVAL_MS);
        }

        @Override
        public void registerObserver(TickerObserver tickerObserver) {
            mObservers.add(tickerObserver);
        }

        @Override
        public void reset() {
            mObservers.clear();
        }

        @Override
        public void run() {
            long currentPlayheadPosition = mBaseVideoView.getCurrentPosition();
            long lastPlayheadPosition = mLastPlayheadPosition;
            mLastPlayheadPosition = currentPlayheadPosition;
            for (TickerObserver observer : mObservers) {
                observer.onTick(lastPlayheadPosition, currentPlayheadPosition);
            }
            mHandler.postDelayed(this, TICK_INTERVAL_MS);
        }
    }
}
