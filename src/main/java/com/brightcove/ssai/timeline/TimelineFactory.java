package com.brightcove.ssai.timeline;

import com.brightcove.ssai.data.model.SSAIWrapper;

/**
 * Builds the timeline for the type the wrapper names.
 */
public class TimelineFactory {

    private TimelineFactory() {
    }

    /**
     * @throws Exception when the wrapper's VMAP cannot be laid out
     * @throws UnsupportedOperationException for a dynamic (live) timeline, not available yet
     */
    public static Timeline create(SSAIWrapper ssaiWrapper) throws Exception {
        if (ssaiWrapper.getTimelineType() == Timeline.Type.STATIC) {
            return new StaticTimeline(ssaiWrapper);
        }
        throw new UnsupportedOperationException("Dynamic timelines are not supported yet");
    }
}
