package com.brightcove.ssai.ad;

import com.brightcove.ssai.tracking.TrackingEvent;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One ad placed on the stitched timeline. Positions and durations are in milliseconds; the start
 * is absolute, from the start of the stitched stream.
 *
 * @param <T> the type of the raw ad it was made from (a VAST ad for VMAP timelines)
 */
public class Ad<T> {

    /**
     * The kind of creative a tracking event belongs to.
     */
    public enum Type {
        LINEAR,
        NON_LINEAR
    }

    private final T mRawAd;
    private final String mId;
    private final String mTitle;
    private final long mAbsoluteStartPosition;
    private final long mDuration;
    private final boolean mLinear;
    private final long mSkipOffset;
    private final Map<Type, Map<TrackingType, List<TrackingEvent>>> mTrackingEvents;
    private final List<TrackingEvent> mImpressions;

    /**
     * @param skipOffset ms from the ad start after which it may be skipped; negative when it
     *                   cannot be skipped
     * @param trackingEvents the creatives' tracking events by creative kind and tracking type
     * @param impressions the impression URLs to call when the ad starts
     */
    public Ad(T rawAd, String id, String title, long absoluteStartPosition, long duration, boolean linear,
              long skipOffset, Map<Type, Map<TrackingType, List<TrackingEvent>>> trackingEvents,
              List<TrackingEvent> impressions) {
        mRawAd = rawAd;
        mId = id;
        mTitle = title;
        mAbsoluteStartPosition = absoluteStartPosition;
        mDuration = duration;
        mLinear = linear;
        mSkipOffset = skipOffset;
        mTrackingEvents = trackingEvents;
        mImpressions = impressions;
    }

    public T getRawAd() {
        return mRawAd;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public long getAbsoluteStartPosition() {
        return mAbsoluteStartPosition;
    }

    public long getAbsoluteEndPosition() {
        return mAbsoluteStartPosition + mDuration;
    }

    public long getDuration() {
        return mDuration;
    }

    public boolean isLinear() {
        return mLinear;
    }

    /**
     * @return ms from the ad start after which the ad may be skipped, negative if it cannot be
     */
    public long getSkipOffset() {
        return mSkipOffset;
    }

    /**
     * @return the tracking events of the given type on the creatives of the given kind; empty,
     * never null, when there are none. PROGRESS events carry their offset from the ad start.
     */
    public List<TrackingEvent> getCreativeTrackingEvents(TrackingType trackingType, Type creativeType) {
        Map<TrackingType, List<TrackingEvent>> byType = mTrackingEvents.get(creativeType);
        List<TrackingEvent> events = byType == null ? null : byType.get(trackingType);
        return events == null ? Collections.<TrackingEvent>emptyList() : events;
    }

    /**
     * @return the impression URLs of the ad, as tracking events without an offset
     */
    public List<TrackingEvent> getImpressions() {
        return mImpressions;
    }

    /**
     * Half-open: the end belongs to the next ad.
     */
    boolean contains(long absolutePosition) {
        return mAbsoluteStartPosition <= absolutePosition && absolutePosition < getAbsoluteEndPosition();
    }
}
