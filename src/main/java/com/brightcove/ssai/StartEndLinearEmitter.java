package com.brightcove.ssai;

import com.brightcove.iabparser.vast.BaseAd;
import com.brightcove.iabparser.vast.Creative;
import com.brightcove.iabparser.vast.Linear;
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
 * Emits "adStarted" (with "adId", "adTitle" and "vastLinear" = the VAST linear creative) and
 * "adCompleted" as the playhead enters and leaves each linear ad. It acts only on ticks delivered
 * to the two observers it exposes.
 */
@ListensFor(events = {})
@Emits(events = {
        "adStarted",
        "adCompleted" })
class StartEndLinearEmitter extends AbstractComponent {

    private final EventEmitter mEventEmitter;
    private final Timeline mTimeline;
    // The linear ad adStarted was last emitted for, until its adCompleted.
    private Ad<?> mCurrentAd;
    // The linear ad at the last tick's position.
    private Ad<?> mLastTickAd;

    private StartEndLinearEmitter(EventEmitter eventEmitter, Timeline timeline) {
        super(eventEmitter, StartEndLinearEmitter.class);
        mEventEmitter = eventEmitter;
        mTimeline = timeline;
    }

    static StartEndLinearEmitter create(EventEmitter eventEmitter, Timeline timeline) {
        Objects.requireNonNull(eventEmitter, "EventEmitter cannot be null");
        Objects.requireNonNull(timeline, "Timeline cannot be null");

        return new StartEndLinearEmitter(eventEmitter, timeline);
    }

    public TickerObserver getStartLinearTickerObserver() {
        return (last, current) -> {
            // An ad starts on the tick after the one that finds it, so a pod's adBreakStarted, which
            // the timeline manager (the last ticker observer) emits on that tick, comes first.
            Ad<?> ad = getPlayingLinearAd(current);
            if (ad != null && mCurrentAd == null && ad == mLastTickAd) {
                mCurrentAd = ad;
                Map<String, Object> properties = new HashMap<>();
                properties.put("adId", ad.getId());
                properties.put("adTitle", ad.getTitle());
                properties.put("vastLinear", getLinear(ad));
                mEventEmitter.emit("adStarted", properties);
            }
            mLastTickAd = ad;
        };
    }

    public TickerObserver getEndLinearTickerObserver() {
        return (last, current) -> {
            if (mCurrentAd != null && getPlayingLinearAd(current) != mCurrentAd) {
                mCurrentAd = null;
                mEventEmitter.emit("adCompleted");
            }
        };
    }

    private Ad<?> getPlayingLinearAd(long position) {
        Ad<?> ad = mTimeline.isPlayingAd(position) ? mTimeline.getAdAt(position) : null;
        return ad != null && ad.isLinear() ? ad : null;
    }

    /**
     * @return the first linear creative of a VAST ad, or null
     */
    private static Linear getLinear(Ad<?> ad) {
        if (!(ad.getRawAd() instanceof com.brightcove.iabparser.vast.Ad)) {
            return null;
        }
        com.brightcove.iabparser.vast.Ad vastAd = (com.brightcove.iabparser.vast.Ad) ad.getRawAd();
        BaseAd baseAd = vastAd.getInLine() != null ? vastAd.getInLine() : vastAd.getWrapper();
        if (baseAd != null) {
            for (Creative creative : baseAd.getCreatives()) {
                if (creative.getLinear() != null) {
                    return creative.getLinear();
                }
            }
        }
        return null;
    }
}
