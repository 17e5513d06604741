package com.brightcove.ssai.tracking.timed;

import com.brightcove.player.util.Objects;
import com.brightcove.ssai.ad.Ad;
import com.brightcove.ssai.timeline.Timeline;
import com.brightcove.ssai.timeline.ticker.TickerObserver;
import com.brightcove.ssai.tracking.RemoteTrackerDatasource;
import com.brightcove.ssai.tracking.TrackingConfig;
import com.brightcove.ssai.tracking.TrackingConfigListener;
import com.brightcove.ssai.tracking.TrackingEvent;

import java.util.List;

/**
 * On each tick, walks the triggers in list order and sends the beacons they return.
 */
public class TimedTracker implements TickerObserver, TrackingConfigListener {

    private final Timeline mTimeline;
    private final RemoteTrackerDatasource mRemoteTrackerDatasource;
    private final List<TimedTrackingTrigger> mTriggers;
    private boolean mTrackingEnabled = true;
    private long mLastPlayheadPosition;
    // Where the next tick's triggers start, after a tick stopped at an ad's end; -1 otherwise.
    private long mResumePosition = -1;

    private TimedTracker(Timeline timeline, RemoteTrackerDatasource remoteTrackerDatasource,
                         List<TimedTrackingTrigger> triggers) {
        mTimeline = timeline;
        mRemoteTrackerDatasource = remoteTrackerDatasource;
        mTriggers = triggers;
    }

    public static TimedTracker create(Timeline timeline, RemoteTrackerDatasource remoteTrackerDatasource,
                                      List<TimedTrackingTrigger> triggers) {
        Objects.requireNonNull(timeline, "Timeline cannot be null");
        Objects.requireNonNull(remoteTrackerDatasource, "RemoteTrackerDatasource cannot be null");
        Objects.requireNonNull(triggers, "Triggers cannot be null");
        return new TimedTracker(timeline, remoteTrackerDatasource, triggers);
    }

    public Timeline getTimeline() {
        return mTimeline;
    }

    /**
     * @return the position of the last tick, in ms on the stitched stream
     */
    public long getLastPlayheadPosition() {
        return mLastPlayheadPosition;
    }

    /**
     * Sends the beacons through this tracker's datasource, unless tracking is turned off.
     */
    public void send(List<TrackingEvent> trackingEvents) {
        if (!mTrackingEnabled) {
            return;
        }
        for (TrackingEvent trackingEvent : trackingEvents) {
            mRemoteTrackerDatasource.send(trackingEvent);
        }
    }

    @Override
    public void onTick(long lastPlayheadPositionMillis, long currentPlayheadPositionMillis) {
        mLastPlayheadPosition = currentPlayheadPositionMillis;
        long from = mResumePosition >= 0 ? mResumePosition : lastPlayheadPositionMillis;
        long to = currentPlayheadPositionMillis;
        mResumePosition = -1;
        // A tick that runs forward from one ad into another runs the triggers only up to the first
        // ad's end (its COMPLETE, before the ad emitter's endAd), and the next tick runs them from
        // that end (the next ad's impression and start, after its startAd).
        Ad<?> ad = mTimeline.getAdAt(from);
        Ad<?> nextAd = mTimeline.getAdAt(to);
        if (to > from && ad != null && nextAd != null && ad != nextAd) {
            to = ad.getAbsoluteEndPosition();
            mResumePosition = to;
        }
        // The triggers run even with tracking off, so their events still reach listeners.
        for (TimedTrackingTrigger trigger : mTriggers) {
            send(trigger.getTriggeredTrackingEvent(mTimeline, from, to));
        }
    }

    @Override
    public void onTrackingConfigChanged(TrackingConfig trackingConfig) {
        mTrackingEnabled = trackingConfig.isTrackingEnabled();
    }
}
