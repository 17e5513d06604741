package com.brightcove.ssai.seek;

import com.brightcove.ssai.ad.AdPod;
import com.brightcove.ssai.timeline.Timeline;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Queue;

/**
 * This implementation of the {@linkplain AdSelectionStrategy} starts the playback of the last ad pod found
 * in a forward seek. It does not make sense use it to seek backward.
 */
public class LastAdSeekStrategy implements AdSelectionStrategy {

    @Override
    public Queue<AdPod> selectAdPods(Timeline timeline, long absoluteStartSeekPosition, long absoluteEndSeekPosition) {
        Deque<AdPod> foundAdPods = findSkippedAdPods(timeline, absoluteStartSeekPosition, absoluteEndSeekPosition);
        Deque<AdPod> filteredDeque = new ArrayDeque<>();

        if (!foundAdPods.isEmpty()) {
            // Keeps only the last pod in the order timeline.getAdPods() returns them, so a seek
            // across several pods plays just one.
            filteredDeque.add(foundAdPods.getLast());
        }

        return filteredDeque;
    }

    /**
     * Find all the skipped ad pods. Seek interval defined by [absoluteStartSeekPosition, absoluteEndSeekPosition]
     *
     * @param timeline                   current timeline
     * @param absoluteStartSeekPosition  start seek position
     * @param absoluteEndSeekPosition    end seek position
     * @return {@linkplain Deque<AdPod>} list of ad pods that have been skipped by the current seek
     */
    private Deque<AdPod> findSkippedAdPods(Timeline timeline, long absoluteStartSeekPosition, long absoluteEndSeekPosition) {
        Deque<AdPod> adBlocks = new ArrayDeque<>();
        long totalLength = timeline.getTotalLength();
        // Both ends must lie within [0, total length]; if either is outside, no pod is selected.
        boolean isValidSeekingInterval = absoluteStartSeekPosition >= 0 && absoluteStartSeekPosition <= totalLength &&
                absoluteEndSeekPosition >= 0 && absoluteEndSeekPosition <= totalLength;
        // A seek that starts and ends at the same position selects nothing.
        boolean isActualSeek = absoluteStartSeekPosition != absoluteEndSeekPosition;

        if (isValidSeekingInterval && isActualSeek) {
            long lowEnd = absoluteStartSeekPosition;
            long highEnd = absoluteEndSeekPosition;

            // Swapping the ends makes a backward seek test the same span as the forward one.
            if (absoluteStartSeekPosition > absoluteEndSeekPosition) {
                lowEnd = absoluteEndSeekPosition;
                highEnd = absoluteStartSeekPosition;
            }

            for (AdPod adPod : timeline.getAdPods()) {
               long adAbsoluteOffset = adPod.getAbsoluteStartPosition();

                // Both bounds are inclusive. For a seek from 0 to 30000, a pod starting at 30000
                // is selected.
                if (adAbsoluteOffset >= lowEnd && adAbsoluteOffset <= highEnd) {
                    adBlocks.add(adPod);
                }
            }
        }

        return adBlocks;
    }
}
