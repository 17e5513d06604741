package com.brightcove.ssai;

import com.brightcove.player.event.AbstractComponent;
import com.brightcove.player.event.Emits;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.ListensFor;
import com.brightcove.player.util.Objects;
import com.brightcove.ssai.ad.Ad;
import com.brightcove.ssai.timeline.Timeline;
import com.brightcove.ssai.timeline.ticker.TickerObserver;

import java.util.HashMap;
import java.util.Map;

/**
 * Emits "startAd" and "endAd", each with "vastAd" = the raw VAST ad, as the playhead enters and
 * leaves each ad. Like {@link StartEndAdBreakEmitter}, it acts only on ticks delivered to the two
 * observers it exposes.
 */
@ListensFor(events = {})
@Emits(events = {
        "startAd",
        "endAd" })
class StartEndAdEmitter extends AbstractComponent {

    private final EventEmitter mEventEmitter;
    private final Timeline mTimeline;
    // The ad startAd was last emitted for, until its endAd; shared by both observers.
    private Ad<?> mCurrentAd;

    private StartEndAdEmitter(EventEmitter eventEmitter, Timeline timeline) {
        super(eventEmitter, StartEndAdEmitter.class);
        mEventEmitter = eventEmitter;
        mTimeline = timeline;
    }

    static StartEndAdEmitter create(EventEmitter eventEmitter, Timeline timeline) {
        Objects.requireNonNull(eventEmitter, "EventEmitter cannot be null");
        Objects.requireNonNull(timeline, "Timeline cannot be null");

        return new StartEndAdEmitter(eventEmitter, timeline);
    }

    public TickerObserver getStartAdTickerObserver() {
        return (last, current) -> {
            // Entering an ad from its start or, after a seek, from its middle. An ad that follows
            // another one starts on the tick after the one whose end observer ended that one,
            // after the tracker sent its COMPLETE, and before the tracker sends the new ad's
            // impression and start, which it keeps for that tick.
            Ad<?> ad = getPlayingAd(current);
            if (ad != null && mCurrentAd == null) {
                mCurrentAd = ad;
                emit("startAd", ad);
            }
        };
    }

    public TickerObserver getEndAdTickerObserver() {
        return (last, current) -> {
            if (mCurrentAd != null && getPlayingAd(current) != mCurrentAd) {
                Ad<?> ad = mCurrentAd;
                mCurrentAd = null;
                emit("endAd", ad);
            }
        };
    }

    /**
     * @return the ad playing at the position; none at the very end of its pod
     */
    private Ad<?> getPlayingAd(long position) {
        return mTimeline.isPlayingAd(position) ? mTimeline.getAdAt(position) : null;
    }

    private void emit(String type, Ad<?> ad) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("vastAd", ad.getRawAd());
        mEventEmitter.emit(type, properties);
    }
}
