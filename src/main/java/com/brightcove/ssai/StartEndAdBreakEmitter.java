/*
 * Watches playhead ticks and emits "startAdBreak" and "endAdBreak" on the EventEmitter as playback
 * enters and leaves ad breaks on the Timeline. The two inner TickerObservers, handed out by the
 * getters, share the mIsInAdBreak flag: the start observer fires only while it is false and sets
 * it, and the end observer fires only while it is true and clears it, so the two events alternate.
 * create is the only way to build one and rejects a null emitter or timeline.
 */
package com.brightcove.ssai;

import com.brightcove.player.event.AbstractComponent;
import com.brightcove.player.event.Emits;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.ListensFor;
import com.brightcove.player.util.Objects;
import com.brightcove.ssai.ad.AdBreak;
import com.brightcove.ssai.ad.AdPod;
import com.brightcove.ssai.timeline.Timeline;
import com.brightcove.ssai.timeline.ticker.TickerObserver;
import com.brightcove.ssai.tracking.timed.Triggers;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * No listened-for events are declared; the component reacts only to ticker callbacks.
 */
@ListensFor(
    events = {
    }
)
@Emits(
    events = {
        "startAdBreak",
        "endAdBreak"
    }
)
class StartEndAdBreakEmitter extends AbstractComponent {

    private final EventEmitter mEventEmitter;
    private final Timeline mTimeline;
    private final StartAdBreakTickerObserver mStartAdBreakTickerObserver;
    private final EndAdBreakTickerObserver mEndAdBreakTickerObserver;
    // Shared by both observers and set right after each emit; it starts false, so the first event
    // can only be startAdBreak.
    private AtomicBoolean mIsInAdBreak = new AtomicBoolean(false);

    private StartEndAdBreakEmitter(EventEmitter eventEmitter, Timeline timeline) {
        super(eventEmitter, StartEndAdBreakEmitter.class);
        mEventEmitter = eventEmitter;
        mTimeline = timeline;
        mStartAdBreakTickerObserver = new StartAdBreakTickerObserver();
        mEndAdBreakTickerObserver = new EndAdBreakTickerObserver();
    }

    static StartEndAdBreakEmitter create(EventEmitter eventEmitter, Timeline timeline) {
        Objects.requireNonNull(eventEmitter, "EventEmitter cannot be null");
        Objects.requireNonNull(timeline, "Timeline cannot be null");

        return new StartEndAdBreakEmitter(eventEmitter, timeline);
    }

    public TickerObserver getStartAdBreakTickerObserver() {
        return mStartAdBreakTickerObserver;
    }

    public TickerObserver getEndAdBreakTickerObserver() {
        return mEndAdBreakTickerObserver;
    }

    private boolean isInAdBreak() {
        return mIsInAdBreak.get();
    }

    private class StartAdBreakTickerObserver implements TickerObserver {

        @Override
        public void onTick(long lastPlayheadPositionMillis, long currentPlayheadPositionMillis) {
            if (isStartingAdBreak(lastPlayheadPositionMillis, currentPlayheadPositionMillis)) {
                mEventEmitter.emit("startAdBreak");
                mIsInAdBreak.set(true);
            }
        }

        /**
         * Entering means either crossing a break's start between two ticks or landing anywhere
         * inside an ad, as after a seek; both are ignored while already in a break, so a tick at
         * 45000 inside a 30000 to 60000 break fires nothing once the start was reported.
         */
        private boolean isStartingAdBreak(long previous, long current) {
            return (startingAdBreakFromBeginning(previous, current) ||
                    startingAdBreakFromMiddle(current))
                    && !isInAdBreak();
        }

        private boolean startingAdBreakFromBeginning(long previous, long current) {
            // The break is looked up at the current position, so only the start of the break now
            // being played counts.
            AdPod adPod = mTimeline.getAdPodAt(current);

            if (adPod != null) {
                AdBreak adBreak = adPod.getAdBreakAt(current);

                if (adBreak != null) {
                    long startPosition = adBreak.getAbsoluteStartPosition();
                    return Triggers.isValueInBetween(startPosition, previous, current);
                }
            }
            return false;
        }

        private boolean startingAdBreakFromMiddle(long current) {
            return mTimeline.isPlayingAd(current);
        }
    }

    private class EndAdBreakTickerObserver implements TickerObserver {

        @Override
        public void onTick(long lastPlayheadPositionMillis, long currentPlayheadPositionMillis) {
            if (isEndingAdBreak(lastPlayheadPositionMillis, currentPlayheadPositionMillis)) {
                mEventEmitter.emit("endAdBreak");
                mIsInAdBreak.set(false);
            }
        }

        private boolean isEndingAdBreak(long previous, long current) {
            return (isTransitionToContent(previous, current) ||
                    isTransitionToAdBreak(previous, current) ||
                    isEndOfLastPostRoll(current)) &&
                    isInAdBreak();
        }

        /**
         * Leaving toward content means the end of the break that held previous lies between the
         * two ticks, or the Timeline reported an ad at previous and none at current.
         */
        private boolean isTransitionToContent(long previous, long current) {
            AdPod previousAdPod = mTimeline.getAdPodAt(previous);

            if (previousAdPod != null) {
                AdBreak previousAdBreak = previousAdPod.getAdBreakAt(previous);

                if (previousAdBreak != null) {
                    return Triggers.isValueInBetween(previousAdBreak.getAbsoluteEndPosition(), previous, current) ||
                            (mTimeline.isPlayingAd(previous) && !mTimeline.isPlayingAd(current));
                }
            }

            return false;
        }

        /**
         * A jump straight from one break to another, told apart by their start positions: seeking
         * from a break starting at 0 into one starting at 600000 ends the first, and with the flag
         * cleared the start observer's middle check can then report the second.
         */
        private boolean isTransitionToAdBreak(long previous, long current) {
            AdPod previousAdPod = mTimeline.getAdPodAt(previous);
            AdPod currentAdPod = mTimeline.getAdPodAt(current);

            if (previousAdPod != null && currentAdPod != null) {
                AdBreak previousAdBreak = previousAdPod.getAdBreakAt(previous);
                AdBreak currentAdBreak = currentAdPod.getAdBreakAt(current);

                if (previousAdBreak != null && currentAdBreak != null) {
                    return previousAdBreak.getAbsoluteStartPosition()!= currentAdBreak.getAbsoluteStartPosition();
                }
            }

            return false;
        }

        private boolean isEndOfLastPostRoll(long current) {
            AdPod currentAdPod = mTimeline.getAdPodAt(current);

            if (currentAdPod != null) {
                AdBreak currentAdBreak = currentAdPod.getAdBreakAt(current);

                if (currentAdBreak != null) {
                    // Covers a playhead at or past the end of the break it still maps to, such as
                    // a post-roll ending at 90000 with current at 90000.
                    return current >= currentAdBreak.getAbsoluteEndPosition();
                }
            }

            return false;
        }
    }
}
