package com.brightcove.ssai.data.model;

import com.brightcove.iabparser.vmap.VMAP;
import com.brightcove.player.model.Video;
import com.brightcove.ssai.timeline.Timeline;

/**
 * The video to play with the VMAP its ads come from, and the kind of timeline to build for it.
 */
public class SSAIWrapper {

    private final VMAP mVMAP;
    private final Video mVideo;
    private final Timeline.Type mTimelineType;

    private SSAIWrapper(VMAP vmap, Video video, Timeline.Type timelineType) {
        mVMAP = vmap;
        mVideo = video;
        mTimelineType = timelineType;
    }

    /**
     * For a video on demand whose ads the VMAP lays out.
     */
    public static SSAIWrapper createWithStaticTimeline(VMAP vmap, Video video) {
        return new SSAIWrapper(vmap, video, Timeline.Type.STATIC);
    }

    /**
     * For a live stream; it has no VMAP.
     */
    public static SSAIWrapper createWithDynamicTimeline(Video video) {
        return new SSAIWrapper(null, video, Timeline.Type.DYNAMIC);
    }

    public Timeline.Type getTimelineType() {
        return mTimelineType;
    }

    public Video getVideo() {
        return mVideo;
    }

    /**
     * @return the VMAP, null for a live stream
     */
    public VMAP getVMAP() {
        return mVMAP;
    }
}
