package com.brightcove.ssai.timeline.ticker;

/**
 * Receives the playhead readings of a {@link Ticker}.
 */
public interface TickerObserver {

    /**
     * @param lastPlayheadPositionMillis the previous reading, in ms on the stitched stream
     * @param currentPlayheadPositionMillis this reading; equal to the last while paused, smaller
     *                                      after a backward seek
     */
    void onTick(long lastPlayheadPositionMillis, long currentPlayheadPositionMillis);
}
