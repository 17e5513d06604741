package com.brightcove.ssai.tracking.timed;

import android.util.Log;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.ssai.ad.Ad;
import com.brightcove.ssai.ad.AdPod;
import com.brightcove.ssai.ad.TrackingType;
import com.brightcove.ssai.timeline.Timeline;
import com.brightcove.ssai.timeline.block.TimelineBlock;
import com.brightcove.ssai.tracking.TrackingEvent;

import java.util.Collections;
import java.util.List;

/**
 * Class responsible for trigging the completed event when an Ad ends.
 */
class CompletedTrigger implements TimedTrackingTrigger {

    private static final String TAG = CompletedTrigger.class.getSimpleName();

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
    static CompletedTrigger create(EventEmitter eventEmitter) {
        return new CompletedTrigger(eventEmitter);
    }

    private CompletedTrigger(EventEmitter eventEmitter) {
        mEventEmitter = eventEmitter;
    }

    @Override
    public List<TrackingEvent> getTriggeredTrackingEvent(Timeline timeline, long previousPlayheadPosition,
            long currentPlayheadPosition) {

        // Without this guard, a paused playhead sitting exactly on the ad end would pass
        // isExactlyEndOfAd on every tick and send COMPLETE again each time.
        if (previousPlayheadPosition == currentPlayheadPosition) {
            return Collections.emptyList();
        }

        // The lookup uses the previous position because once the ad is left, the current position
        // lies in content or past the timeline.
        TimelineBlock previousBlock = timeline.getTimelineBlockAt(previousPlayheadPosition);
        if (previousBlock == null || !previousBlock.isAd()) {
            return Collections.emptyList();
        }

        // previous block had an Ad, check if the playhead is in the middle of getting out of it
        AdPod previousAdPod = previousBlock.getAdPod();
        // This is null when the previous position is inside the pod but not inside any ad.
        Ad previousAd = previousAdPod.getAdAt(previousPlayheadPosition);
        if (previousAd == null) {
            return Collections.emptyList();
        }

        long absoluteEndPosition = previousAd.getAbsoluteEndPosition();

        // Fires if the end was crossed forward (29800 to 30050 with an ad end of 30000), if the
        // playhead landed exactly on the end (the half-open interval excludes it), or if a static
        // timeline has reached its total length.
        if (!Triggers.isValueInBetween(absoluteEndPosition, previousPlayheadPosition, currentPlayheadPosition) &&
                !isExactlyEndOfAd(absoluteEndPosition, currentPlayheadPosition) &&
                !isEndOfLastPostRoll(timeline, currentPlayheadPosition)) {
            return Collections.emptyList();
        }

        return onEventTriggered(previousAd);
    }

    private List<TrackingEvent> onEventTriggered(Ad<?> ad) {
        // COMPLETE is emitted even when the ad has no matching LINEAR events, in which case an
        // empty list goes out.
        List<TrackingEvent> trackingEvents = ad.getCreativeTrackingEvents(TrackingType.COMPLETE, Ad.Type.LINEAR);

        Triggers.emitTrackingEvent(mEventEmitter, trackingEvents, ad, TrackingType.COMPLETE);

        return trackingEvents;
    }

    /**
     * Checks if the timeline is exactly on the end of the Ad.
     *
     * @param absoluteEndPosition The end position of the Ad represented by the current timeline.
     * @param currentPlayheadPosition The current playhead position.
     * @return True if the timeline has same value of the End of the ad, false otherwise.
     */
    private boolean isExactlyEndOfAd(long absoluteEndPosition, long currentPlayheadPosition) {
        return currentPlayheadPosition == absoluteEndPosition;
    }

    /**
     * Checks if the playhead reached the end of a static timeline.
     *
     * @param timeline The current timeline.
     * @param currentPlayheadPosition The current playhead position.
     * @return True if the timeline is static and the playhead position reached its total length, false otherwise.
     */
    private boolean isEndOfLastPostRoll(Timeline timeline, long currentPlayheadPosition) {
        boolean isStatic = timeline.getType() == Timeline.Type.STATIC;
        long absoluteEndPosition  = timeline.getTotalLength();

        // >= also counts a playhead that overshot the total length; the ad completed is the one at
        // the previous position, even if its own end was not reached.
        boolean isEndOfLastPostRoll = currentPlayheadPosition >= absoluteEndPosition;

        // A dynamic timeline past its length is only logged; it never completes the ad.
        if (!isStatic && isEndOfLastPostRoll) {
            Log.w(TAG, String.format("We entered in an odd dynamic timeline state." +
                            "Timeline total length is %s and the current playhead position is %s",
                    absoluteEndPosition, currentPlayheadPosition));
        }

        return (isStatic && isEndOfLastPostRoll);
    }
}
