package com.brightcove.ssai.tracking.timed;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.util.Objects;
import com.brightcove.ssai.ad.Ad;
import com.brightcove.ssai.timeline.Timeline;
import com.brightcove.ssai.tracking.TrackingEvent;

import java.util.Collections;
import java.util.List;

/**
 * Returns an ad's impression URLs, and emits "sendImpression", when the playhead crosses the ad's
 * start.
 */
class ImpressionTrigger implements TimedTrackingTrigger {

    private final EventEmitter mEventEmitter;

    private ImpressionTrigger(EventEmitter eventEmitter) {
        mEventEmitter = eventEmitter;
    }

    static ImpressionTrigger create(EventEmitter eventEmitter) {
        Objects.requireNonNull(eventEmitter, "EventEmitter cannot be null");
        return new ImpressionTrigger(eventEmitter);
    }

    @Override
    public List<TrackingEvent> getTriggeredTrackingEvent(Timeline timeline, long previousPlayheadPosition,
                                                         long currentPlayheadPosition) {
        // As for START: the ad under the current position, its start crossed since the last tick.
        Ad<?> ad = timeline.getAdAt(currentPlayheadPosition);
        if (ad == null || !Triggers.isValueInBetween(ad.getAbsoluteStartPosition(),
                previousPlayheadPosition, currentPlayheadPosition)) {
            return Collections.emptyList();
        }
        mEventEmitter.emit("sendImpression");
        return ad.getImpressions();
    }
}
