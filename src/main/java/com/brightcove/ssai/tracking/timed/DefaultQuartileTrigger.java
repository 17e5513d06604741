/*
 * Fires one VAST tracking type when playback crosses a fixed fraction of a linear ad. On each
 * playhead update it finds the ad under the current position and converts both positions to
 * offsets from that ad's start. It fires when the point at mPercentage of the ad's duration lies
 * in the half-open range from the previous offset to the current one. It then emits the ad's
 * linear creative events of mTrackingType through Triggers.emitTrackingEvent and returns them.
 * Each factory pairs one tracking type with its fraction, and the constructor is private.
 */
package com.brightcove.ssai.tracking.timed;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.util.Objects;
import com.brightcove.ssai.ad.Ad;
import com.brightcove.ssai.ad.AdPod;
import com.brightcove.ssai.ad.TrackingType;
import com.brightcove.ssai.timeline.Timeline;
import com.brightcove.ssai.timeline.block.TimelineBlock;
import com.brightcove.ssai.tracking.TrackingEvent;

import java.util.Collections;
import java.util.List;

/**
 * Class which send the creative view, the start or one of the tracking quartile.
 */
class DefaultQuartileTrigger implements TimedTrackingTrigger {

    private final EventEmitter mEventEmitter;
    private final TrackingType mTrackingType;
    /**
     * Fraction of the ad's duration at which the event fires: 0 for creative view and start, and
     * 0.25, 0.5 or 0.75 for the quartiles.
     */
    private final double mPercentage;

    static DefaultQuartileTrigger createCreativeViewTrigger(EventEmitter eventEmitter) {
        Objects.requireNonNull(eventEmitter, "EventEmitter cannot be null");

        // A fraction of 0 makes the trigger fire when the playhead crosses the ad's start, the
        // same point used by the start trigger.
        return new DefaultQuartileTrigger(eventEmitter, TrackingType.CREATIVE_VIEW, 0);
    }

    static DefaultQuartileTrigger createStartTrigger(EventEmitter eventEmitter) {
        Objects.requireNonNull(eventEmitter, "EventEmitter cannot be null");

        return new DefaultQuartileTrigger(eventEmitter, TrackingType.START, 0);
    }

    static DefaultQuartileTrigger createFirstQuartileTrigger(EventEmitter eventEmitter) {
        Objects.requireNonNull(eventEmitter, "EventEmitter cannot be null");

        return new DefaultQuartileTrigger(eventEmitter, TrackingType.FIRST_QUARTILE, 0.25);
    }

    static DefaultQuartileTrigger createMidpointTrigger(EventEmitter eventEmitter) {
        Objects.requireNonNull(eventEmitter, "EventEmitter cannot be null");

        return new DefaultQuartileTrigger(eventEmitter, TrackingType.MIDPOINT, 0.5);
    }

    static DefaultQuartileTrigger createThirdQuartileTrigger(EventEmitter eventEmitter) {
        Objects.requireNonNull(eventEmitter, "EventEmitter cannot be null");

        return new DefaultQuartileTrigger(eventEmitter, TrackingType.THIRD_QUARTILE, 0.75);
    }

    private DefaultQuartileTrigger(EventEmitter eventEmitter, TrackingType trackingType, double percentage) {
        mEventEmitter = eventEmitter;
        mTrackingType = trackingType;
        mPercentage = percentage;
    }

    @Override
    public List<TrackingEvent> getTriggeredTrackingEvent(Timeline timeline,
                                                         long previousPlayheadPosition,
                                                         long currentPlayheadPosition) {
        // The block is looked up at the current position, so only the ad being entered or played
        // is considered, never one just left.
        TimelineBlock timelineBlock = timeline.getTimelineBlockAt(currentPlayheadPosition);
        if (timelineBlock == null || !timelineBlock.isAd()) {
            return Collections.emptyList();
        }

        AdPod adPod = timelineBlock.getAdPod();
        Ad ad = adPod.getAdAt(currentPlayheadPosition);
        if (ad == null || !ad.isLinear()) {
            return Collections.emptyList();
        }

        long absoluteStartPosition = ad.getAbsoluteStartPosition();
        // Both offsets are measured from the current ad's start, so the previous offset is
        // negative when the playhead has just come in from an earlier block.
        long currentRelativePlayheadPosition = currentPlayheadPosition - absoluteStartPosition;
        long previousRelativePlayheadPosition = previousPlayheadPosition - absoluteStartPosition;

        // For example, a 30000 ms ad with a 0.5 fraction gives 15000.
        long value = Math.round(ad.getDuration() * mPercentage);
        // The upper bound is exclusive, so an equal previous and current position, or a backward
        // seek, never fires. With the ad starting at 10000, a move from 24000 to 25000 gives
        // offsets 14000 and 15000 and does not fire. The next move, from 25000 to 26000, gives
        // 15000 and 16000 and fires.
        if (Triggers.isValueInBetween(value, previousRelativePlayheadPosition, currentRelativePlayheadPosition)) {
            return onEventTriggered(ad);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Emits the matching events even when the list is empty, and returns the same list to the
     * caller.
     */
    private List<TrackingEvent> onEventTriggered(Ad<?> ad) {
        List<TrackingEvent> trackingEvents = ad.getCreativeTrackingEvents(mTrackingType, Ad.Type.LINEAR);

        Triggers.emitTrackingEvent(mEventEmitter, trackingEvents, ad, mTrackingType);

        return trackingEvents;
    }
}
