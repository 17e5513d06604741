package com.brightcove.ssai.tracking.timed;

import com.brightcove.ssai.timeline.Timeline;
import com.brightcove.ssai.tracking.TrackingEvent;

import java.util.List;

/**
 * Decides, for a playhead move between two ticks, which tracking events are due.
 */
public interface TimedTrackingTrigger {

    /**
     * @param previousPlayheadPosition the last tick's absolute position, in ms
     * @param currentPlayheadPosition this tick's absolute position, in ms
     * @return the events due; empty when none
     */
    List<TrackingEvent> getTriggeredTrackingEvent(Timeline timeline, long previousPlayheadPosition,
                                                  long currentPlayheadPosition);
}
