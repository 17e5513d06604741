/*
 * Fires VAST progress tracking events for a linear ad when the playhead crosses each event's
 * offset. Only the ad at the current position is considered. Every progress event of that ad whose
 * absolute time falls in the half-open range from the previous position to the current one is
 * collected. All matches are then emitted together in one beacon through
 * Triggers.emitTrackingEvent and returned.
 */
package com.brightcove.ssai.tracking.timed;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.ssai.ad.Ad;
import com.brightcove.ssai.ad.AdPod;
import com.brightcove.ssai.ad.TrackingType;
import com.brightcove.ssai.timeline.Timeline;
import com.brightcove.ssai.timeline.block.TimelineBlock;
import com.brightcove.ssai.tracking.TrackingEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class for managing tracking which have the progress type.
 */
class ProgressTrigger implements TimedTrackingTrigger {

    /**
     * {@link EventEmitter} needed for emitting tracking events.
     */
    private final EventEmitter mEventEmitter;

    /**
     * Creates a new instance of the class.
     *
     * @param eventEmitter The {@link EventEmitter} used to emit the tracking events.
     * @return The created instance.
     */
    static ProgressTrigger create(EventEmitter eventEmitter) {
        return new ProgressTrigger(eventEmitter);
    }

    private ProgressTrigger(EventEmitter eventEmitter) {
        mEventEmitter = eventEmitter;
    }

    @Override
    public List<TrackingEvent> getTriggeredTrackingEvent(Timeline timeline, long previousPlayheadPosition,
                                                         long currentPlayheadPosition) {
        // The ad is taken from the current position, so events of an ad that playback has just
        // left are not checked.
        TimelineBlock currentBlock = timeline.getTimelineBlockAt(currentPlayheadPosition);
        if (currentBlock == null || !currentBlock.isAd()) {
            return Collections.emptyList();
        }

        AdPod adPod = currentBlock.getAdPod();
        Ad<?> ad = adPod.getAdAt(currentPlayheadPosition);
        if (ad == null || !ad.isLinear()) {
            return Collections.emptyList();
        }

        // check tracking event in between
        List<TrackingEvent> trackingEventsCache = null;
        // Each progress event carries its offset from the ad's start, in milliseconds.
        List<TrackingEvent> progressTrackingEvents = ad.getCreativeTrackingEvents(TrackingType.PROGRESS,
                Ad.Type.LINEAR);
        for (TrackingEvent trackingEvent : progressTrackingEvents) {
            // compute the absolute offset for the trigger
            long triggerTime = ad.getAbsoluteStartPosition() + trackingEvent.getOffset();

            // For example, an ad starting at 60000 with an event offset of 5000 gives a trigger
            // time of 65000. A move from 64500 to 65500 fires it, but a move that ends at exactly
            // 65000 does not, because the upper bound is exclusive.
            if (Triggers.isValueInBetween(triggerTime, previousPlayheadPosition, currentPlayheadPosition)) {
                // The list is created only on the first match, so updates with no match allocate
                // nothing.
                if (trackingEventsCache == null) {
                    trackingEventsCache = new ArrayList<>();
                }

                trackingEventsCache.add(trackingEvent);
            }
        }

        // With no match, nothing is emitted and an empty list is returned.
        if (trackingEventsCache == null) {
            return Collections.emptyList();
        } else {
            return onEventTriggered(trackingEventsCache, ad);
        }
    }

    /**
     * All matching events go out in a single emit call, tagged with the PROGRESS type.
     */
    private List<TrackingEvent> onEventTriggered(List<TrackingEvent> trackingEvents, Ad<?> ad) {
        Triggers.emitTrackingEvent(mEventEmitter, trackingEvents, ad, TrackingType.PROGRESS);

        return trackingEvents;
    }
}
