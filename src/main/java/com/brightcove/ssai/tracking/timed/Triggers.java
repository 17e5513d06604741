package com.brightcove.ssai.tracking.timed;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.util.Objects;
import com.brightcove.ssai.ad.Ad;
import com.brightcove.ssai.ad.TrackingType;
import com.brightcove.ssai.tracking.TrackingEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static class containing utility methods for creating triggers, such as for example
 * {@link ProgressTrigger}.
 */
public class Triggers {

    /**
     * Private constructor since the class is static.
     */
    private Triggers() {
    }

    /**
     * Create a list of triggers required for playing ads with tracking in the ad player.
     *
     * @param eventEmitter {@link EventEmitter} used by the client for emitting the tracking events.
     * @return List of triggers to use by the client for automatically updating the triggered tracking events.
     */
    public static List<TimedTrackingTrigger> create(EventEmitter eventEmitter) {
        Objects.requireNonNull(eventEmitter, "EventEmitter cannot be null");

        List<TimedTrackingTrigger> triggers = new ArrayList<>();

        // A client walking this list in order sends the COMPLETE of the ending ad before the next
        // ad's impression and start.
        triggers.add(CompletedTrigger.create(eventEmitter));
        triggers.add(ImpressionTrigger.create(eventEmitter));

        triggers.add(DefaultQuartileTrigger.createCreativeViewTrigger(eventEmitter));
        triggers.add(DefaultQuartileTrigger.createStartTrigger(eventEmitter));
        triggers.add(DefaultQuartileTrigger.createFirstQuartileTrigger(eventEmitter));
        triggers.add(DefaultQuartileTrigger.createMidpointTrigger(eventEmitter));
        triggers.add(DefaultQuartileTrigger.createThirdQuartileTrigger(eventEmitter));

        triggers.add(ProgressTrigger.create(eventEmitter));

        return triggers;
    }

    /**
     * @param value Value to be checked if it is in between to limit values.
     * @param lowerBound Lower bound of the interval.
     * @param upperBound Upper bound of the interval. The upper bound is exclusive.
     * @return True if the value is between the lower and upper bounds specified, false otherwise.
     */
    public static boolean isValueInBetween(long value, long lowerBound, long upperBound) {
        // The interval is half-open, so a mark equal to the upper bound is reported on the next
        // tick, not on two. When the lower bound is at or above the upper (pause or seek back),
        // the result is always false.
        return lowerBound <= value && value < upperBound;
    }

    /**
     * Emits a tracking event.
     * @param eventEmitter {@link EventEmitter} used by the client for emitting the tracking events.
     * @param trackingEvents The tracking events list.
     * @param ad The {@link Ad} for which the tracking event was originated.
     * @param vastTrackingType The {@link TrackingType}
     */
    public static void emitTrackingEvent(EventEmitter eventEmitter, List<TrackingEvent> trackingEvents,
            Ad<?> ad, TrackingType vastTrackingType) {
        // Listeners of the beacon read these key names, so renaming one breaks them. A fresh map
        // is built on each call.
        Map<String, Object> properties = new HashMap<>();
        properties.put("vastTrackingEvents", trackingEvents);
        properties.put("vastTrackingType", vastTrackingType);
        properties.put("ssaiAd", ad);

        eventEmitter.emit("sendTrackingBeacon", properties);
    }

}
