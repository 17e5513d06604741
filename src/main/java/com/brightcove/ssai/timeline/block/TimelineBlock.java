package com.brightcove.ssai.timeline.block;

import com.brightcove.ssai.ad.AdPod;

/**
 * A stretch of the stitched timeline: either content or an ad pod. Positions are in ms.
 */
public interface TimelineBlock {

    boolean isAd();

    /**
     * @return the pod of an ad block, null for content
     */
    AdPod getAdPod();

    /**
     * @return the content position where the block starts
     */
    long getRelativeOffset();

    /**
     * @return the position on the stitched stream where the block starts
     */
    long getAbsoluteOffset();

    long getDuration();
}
