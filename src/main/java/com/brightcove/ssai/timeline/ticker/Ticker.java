package com.brightcove.ssai.timeline.ticker;

/**
 * Reads the playhead at a fixed interval and hands each reading, with the one before, to its
 * observers in registration order.
 */
public interface Ticker {

    void registerObserver(TickerObserver tickerObserver);

    /**
     * Drops every observer.
     */
    void reset();
}
