package com.brightcove.ssai.seek;

import com.brightcove.ssai.ad.AdPod;
import com.brightcove.ssai.timeline.Timeline;

import java.util.Queue;

/**
 * Picks the ad pods to play for a seek between two absolute positions.
 */
public interface AdSelectionStrategy {

    /**
     * @return the pods to play, in playing order; empty when none
     */
    Queue<AdPod> selectAdPods(Timeline timeline, long absoluteStartSeekPosition, long absoluteEndSeekPosition);
}
