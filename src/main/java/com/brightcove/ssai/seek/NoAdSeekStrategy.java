package com.brightcove.ssai.seek;

import com.brightcove.ssai.ad.AdPod;
import com.brightcove.ssai.timeline.Timeline;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * This implementation of the {@linkplain AdSelectionStrategy} prevents that any ad pod is played on seeking.
 */

public class NoAdSeekStrategy implements AdSelectionStrategy {

    @Override
    public Queue<AdPod> selectAdPods(Timeline timeline, long absoluteStartSeekPosition, long absoluteEndSeekPosition) {
        // Always a new empty queue, so a caller's poll() yields null and no pod is played.
        return new ArrayDeque<>();
    }
}
