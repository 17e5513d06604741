package com.brightcove.ssai.timeline;

import com.brightcove.ssai.ad.Ad;
import com.brightcove.ssai.ad.AdPod;
import com.brightcove.ssai.timeline.block.TimelineBlock;

import java.util.List;

/**
 * The stitched stream as content blocks and ad pods. Absolute positions are on the stitched
 * stream, content (relative) positions leave the ads out; all are in ms.
 */
public interface Timeline {

    enum Type {
        /** Built once from a VMAP (video on demand). */
        STATIC,
        /** Changes while a live stream plays. */
        DYNAMIC
    }

    Type getType();

    /**
     * @return the block at the absolute position, or null outside the timeline. The end of the
     * timeline belongs to its last block.
     */
    TimelineBlock getTimelineBlockAt(long absolutePosition);

    /**
     * @return the pod at the absolute position, or null when content plays there
     */
    AdPod getAdPodAt(long absolutePosition);

    /**
     * @return the ad of the pod at the absolute position, or null when content plays there
     */
    Ad<?> getAdAt(long absolutePosition);

    /**
     * @return true when the absolute position lies inside an ad pod, before its end
     */
    boolean isPlayingAd(long absolutePosition);

    /**
     * @return the content length, without ads
     */
    long getContentLength();

    /**
     * @return the length of the stitched stream
     */
    long getTotalLength();

    /**
     * @return inside a pod, the position from the pod start; elsewhere the content position
     */
    long getRelativePlayheadPosition(long absolutePosition);

    /**
     * @return the stitched position of a content position; a content position where a pod sits
     * maps to just after that pod
     */
    long getAbsolutePlayheadPosition(long contentPosition);

    /**
     * @return the content position of a stitched position; inside a pod, the pod's content
     * position
     */
    long getContentPlayheadPosition(long absolutePosition);

    /**
     * @return the pods in timeline order
     */
    List<AdPod> getAdPods();

    /**
     * @return the content positions to mark on a seek bar
     */
    List<Long> getAdMarkerPositions();

    /**
     * Sets the part of a live stream that can be played; nothing for a static timeline.
     */
    void updatePlayableWindow(long minPosition, long maxPosition);

    /**
     * Takes an ad pod found while a live stream plays; nothing for a static timeline.
     */
    void notifyTimedAdPodFound(AdPod adPod);

    /**
     * Clears what a live stream built up; nothing for a static timeline.
     */
    void reset();
}
