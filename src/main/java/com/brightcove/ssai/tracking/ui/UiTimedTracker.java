package com.brightcove.ssai.tracking.ui;

import com.brightcove.player.event.AbstractComponent;
import com.brightcove.player.event.Emits;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.ListensFor;
import com.brightcove.player.util.Objects;
import com.brightcove.ssai.ad.Ad;
import com.brightcove.ssai.ad.TrackingType;
import com.brightcove.ssai.timeline.ticker.TickerObserver;
import com.brightcove.ssai.tracking.timed.TimedTracker;

/**
 * Wraps a {@link TimedTracker} and adds the beacons of what the viewer does during an ad: the
 * ad's fullscreen, exit-fullscreen, pause and resume tracking URLs are sent when the player
 * reports them. The open-measurement tracker follows the same events itself, so no
 * "sendTrackingBeacon" is emitted for them.
 */
@ListensFor(events = {
        "enterFullScreen",
        "exitFullScreen",
        "adPaused",
        "adResumed" })
@Emits(events = {})
public class UiTimedTracker extends AbstractComponent {

    private final TimedTracker mTimedTracker;

    private UiTimedTracker(EventEmitter eventEmitter, TimedTracker timedTracker) {
        super(eventEmitter, UiTimedTracker.class);
        mTimedTracker = timedTracker;
        addListener("enterFullScreen", event -> send(TrackingType.FULLSCREEN));
        addListener("exitFullScreen", event -> send(TrackingType.EXIT_FULLSCREEN));
        addListener("adPaused", event -> send(TrackingType.PAUSE));
        addListener("adResumed", event -> send(TrackingType.RESUME));
    }

    public static UiTimedTracker create(EventEmitter eventEmitter, TimedTracker timedTracker) {
        Objects.requireNonNull(eventEmitter, "EventEmitter cannot be null");
        Objects.requireNonNull(timedTracker, "TimedTracker cannot be null");
        return new UiTimedTracker(eventEmitter, timedTracker);
    }

    /**
     * @return the wrapped tracker, to register on the ticker
     */
    public TickerObserver getTimedTracker() {
        return mTimedTracker;
    }

    private void send(TrackingType trackingType) {
        long position = mTimedTracker.getLastPlayheadPosition();
        Ad<?> ad = mTimedTracker.getTimeline().getAdAt(position);
        if (ad != null && ad.isLinear()) {
            mTimedTracker.send(ad.getCreativeTrackingEvents(trackingType, Ad.Type.LINEAR));
        }
    }
}
