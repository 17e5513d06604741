package com.brightcove.ssai;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.ssai.timeline.ticker.Ticker;
import com.brightcove.ssai.timeline.ticker.TickerObserver;

/**
 * The component's own ticker observer, registered first and again after every reset, so the
 * ticker always has one observer that outlives the per-video ones. No caller states more for it:
 * its observer takes the ticks and does nothing with them.
 */
class TickerEventHandler {

    private final TickerObserver mTickerEventObserver = (last, current) -> { };

    TickerEventHandler(EventEmitter eventEmitter, Ticker ticker) {
    }

    TickerObserver getTickerEventObserver() {
        return mTickerEventObserver;
    }
}
