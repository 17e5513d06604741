package com.brightcove.ssai.ui;

import com.brightcove.player.event.AbstractComponent;
import com.brightcove.player.event.Emits;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.event.ListensFor;
import com.brightcove.player.util.NumberUtil;
import com.brightcove.ssai.ad.Ad;
import com.brightcove.ssai.ad.AdPod;
import com.brightcove.ssai.timeline.Timeline;
import com.brightcove.ssai.timeline.TimelineManager;

import java.util.List;

/**
 * The class is responsible for updating the playhead position to account for ad playback. It
 * listens for progress events and when an ad is playing changes the MediaController behavior by
 * sending relative durations and position. The playhead position does not include the duration of
 * the ads but the progress is locked to the playhead position accounting for any time displayed
 * skipping the duration of an ad.
 * <p>
 * It also updates the duration and progress bar position reported on completion.
 *
 */
@Emits(events = {"adProgress"})
@ListensFor(events = {
        "progress", "completed", "videoDurationChanged"})
class ProgressUIHandler extends AbstractComponent {

    private final TimelineManager mTimelineManager;

    /**
     * Instantiates a new {@link ProgressUIHandler}.
     *
     * @param eventEmitter the event emitter
     * @param timelineManager the timeline manager
     */
    ProgressUIHandler(EventEmitter eventEmitter, TimelineManager timelineManager) {
        // Listeners are registered here, so the handler reacts to events as soon as it is
        // constructed.
        super(eventEmitter);
        mTimelineManager = timelineManager;
        addListener("progress", new ProgressEventHandler());
        addListener("completed", new CompletedEventHandler());
        addListener("videoDurationChanged", new VideoDurationChangedEventHandler());
    }

    // Replaces the reported duration with the content length so the displayed duration leaves out
    // ad time.
    private class VideoDurationChangedEventHandler implements EventListener {
        @Override
        public void processEvent(Event event) {
            long originalDuration;
            // Prefers the long key and falls back to the int form when it is absent.
            if (event.properties.containsKey("durationLong")) {
                originalDuration = event.getLongProperty("durationLong");
            } else {
                originalDuration = event.getIntegerProperty("duration");
            }

            // A duration of -1 only updates the seek bar max
            if (originalDuration != -1L) {
                // Report the content length as the duration on the event
                long videoDuration = mTimelineManager.getContentLength();
                // Both int and long keys are written so listeners reading either one see the same
                // value.
                event.properties.put("duration", NumberUtil.safeLongToInt(videoDuration));
                event.properties.put("durationLong", videoDuration);
            } else {
                maybeUpdateSeekBarMax(event);
            }
        }
    }

    private class ProgressEventHandler implements EventListener {
        @Override
        public void processEvent(Event event) {
            // Pull down the original playheadPosition
            long originalPlayheadPosition;
            if (event.properties.containsKey("playheadPositionLong")) {
                originalPlayheadPosition = event.getLongProperty("playheadPositionLong");
            } else {
                originalPlayheadPosition = event.getIntegerProperty("playheadPosition");
            }

            // Update the duration and playhead position on the event to the relative values.
            event.properties.put("duration",
                    NumberUtil.safeLongToInt(mTimelineManager.getCurrentRelativeDuration()));
            event.properties.put("durationLong",
                    mTimelineManager.getCurrentRelativeDuration());
            // The raw position is kept under the original* keys. The progress bar reads the
            // relative position set below.
            event.properties.put("originalPlayheadPosition",
                    NumberUtil.safeLongToInt(originalPlayheadPosition));
            event.properties.put("originalPlayheadPositionLong",
                    originalPlayheadPosition);

            event.properties.put("progressBarPlayheadPosition",
                    NumberUtil.safeLongToInt(mTimelineManager.getCurrentRelativePlayheadPosition()));
            event.properties.put("progressBarPlayheadPositionLong",
                    mTimelineManager.getCurrentRelativePlayheadPosition());

            // The seek bar max is recomputed on every progress tick as the remaining ad time
            // shrinks.
            maybeUpdateSeekBarMax(event);

            // Emit a separate adProgress event while an ad is playing
            boolean isPlayingAd = mTimelineManager.isPlayingAd();
            if (isPlayingAd) {
                // While an ad plays, the original progress event stops here and its default
                // handling is skipped. The same properties map, with the relative values, is
                // re-emitted as adProgress.
                event.stopPropagation();
                event.preventDefault();

                Ad ad = mTimelineManager.getPlayingAd();
                // Empty strings when no ad is available, so adId and adTitle are always present on
                // adProgress.
                event.properties.put("adId", ad == null ? "" : ad.getId());
                event.properties.put("adTitle", ad == null ? "" : ad.getTitle());
                eventEmitter.emit("adProgress", event.properties);
            }
        }
    }

    private class CompletedEventHandler implements EventListener {
        @Override
        public void processEvent(Event completedEvent) {
            // On completion, both duration and bar position are set to the content length so the
            // bar shows as full.
            completedEvent.properties.put("duration",
                    NumberUtil.safeLongToInt(mTimelineManager.getContentLength()));
            completedEvent.properties.put("durationLong",
                    mTimelineManager.getContentLength());

            completedEvent.properties.put("progressBarPlayheadPosition",
                    NumberUtil.safeLongToInt(mTimelineManager.getContentLength()));
            completedEvent.properties.put("progressBarPlayheadPositionLong",
                    mTimelineManager.getContentLength());
        }
    }

    /**
     * Updates the total duration to reflect the playhead position.
     *
     * @param event the event
     */
    private void maybeUpdateSeekBarMax(Event event) {
        // Pull down the max position from the event, which may come in as an int or a long
        long maxPosition;
        if (event.properties.containsKey("maxPositionLong")) {
            maxPosition = event.getLongProperty("maxPositionLong");
        } else {
            maxPosition = event.getIntegerProperty("maxPosition");
        }

        // Pull down the min position from the event, which may come in as an int or a long
        long minPosition;
        if (event.properties.containsKey("minPositionLong")) {
            minPosition = event.getLongProperty("minPositionLong");
        } else {
            minPosition = event.getIntegerProperty("minPosition");
        }

        // Reduce the max position by the ad duration remaining from the min position.
        if (minPosition >= 0 && maxPosition > 0) {
            // Example: max 100000, min 20000, pods 10000–25000 and 60000–75000 with duration
            // 15000. The first pod adds 5000 and the second adds 15000, giving a new max of 80000.
            long totalAdsDuration = getTotalAdsDurationFromPosition(minPosition);
            long newMaxPosition = maxPosition - totalAdsDuration;
            event.properties.put("maxPosition", NumberUtil.safeLongToInt(newMaxPosition));
            event.properties.put("maxPositionLong", newMaxPosition);
        }
    }

    /**
     * Returns the total ad duration remaining. This includes ads that are playing and scheduled ads
     * that have not been played yet.
     *
     * @param playheadPosition the playhead position
     * @return the ads duration from position
     */
    private long getTotalAdsDurationFromPosition(long playheadPosition) {
        // Pods ending before the position add nothing. The bounds are inclusive: a position equal
        // to a pod's start adds end − start, and one equal to its end adds 0.
        Timeline timeline = mTimelineManager.getTimeline();
        List<AdPod> adPods = timeline.getAdPods();
        long totalAdsDurationFromPosition = 0;
        for (AdPod adPod : adPods) {
            long startPosition = adPod.getAbsoluteStartPosition();
            long endPosition = adPod.getAbsoluteEndPosition();
            if (playheadPosition >= startPosition && playheadPosition <= endPosition) {
                // If the current playhead position falls within an ad pod, count
                // the rest of the ad pod towards the ads duration

                // Increment the total ad duration by Adding the rest of the ad pod:
                // |<---current ad pod (within time left)------------------------------->|
                // s1                                |--------------|                   e1
                long adPodDurationLeft = endPosition - playheadPosition;
                totalAdsDurationFromPosition += adPodDurationLeft;
            } else if (playheadPosition <= startPosition) {
                // If the current playhead position falls before the start of an ad pod, count the
                // whole ad towards the ads duration

                // Increment the total ad duration by the duration of the pod:
                // |<-----before the current playhead position----> ...
                // s1                |--------------------------|  e1
                long adPodDuration = adPod.getDuration();
                totalAdsDurationFromPosition += adPodDuration;
            }
        }
        return totalAdsDurationFromPosition;
    }
}
