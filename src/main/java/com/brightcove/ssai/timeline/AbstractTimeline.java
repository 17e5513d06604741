/*
 * Answers position questions for a timeline from the ordered block list a subclass supplies.
 * getTimelineBlockAt finds the block at an absolute position, ad lookups go through that block's
 * pod, and getAdPods rebuilds the pod list from the blocks on each call for the conversions
 * between absolute and content positions. Absolute positions count ad time; content positions do
 * not.
 */
package com.brightcove.ssai.timeline;

import com.brightcove.ssai.ad.Ad;
import com.brightcove.ssai.ad.AdPod;
import com.brightcove.ssai.data.model.SSAIWrapper;
import com.brightcove.ssai.timeline.block.TimelineBlock;

import java.util.ArrayList;
import java.util.List;

/**
 * The lookups of a {@link Timeline} over the block list a subclass provides in timeline order.
 */
abstract class AbstractTimeline implements Timeline {

    private final SSAIWrapper mSSAIWrapper;

    AbstractTimeline(SSAIWrapper ssaiWrapper) {
        mSSAIWrapper = ssaiWrapper;
    }

    SSAIWrapper getSSAIWrapper() {
        return mSSAIWrapper;
    }

    /**
     * @return the blocks in timeline order
     */
    abstract List<TimelineBlock> getBlockList();

    @Override
    public Type getType() {
        return mSSAIWrapper.getTimelineType();
    }

    @Override
    public TimelineBlock getTimelineBlockAt(long absolutePosition) {
        List<TimelineBlock> blocks = getBlockList();
        for (TimelineBlock block : blocks) {
            long start = block.getAbsoluteOffset();
            if (start <= absolutePosition && absolutePosition < start + block.getDuration()) {
                return block;
            }
        }
        // A position exactly at the timeline's end belongs to the last block, so the end of a
        // stream that closes with an ad still finds it.
        if (!blocks.isEmpty()) {
            TimelineBlock last = blocks.get(blocks.size() - 1);
            if (absolutePosition == last.getAbsoluteOffset() + last.getDuration()) {
                return last;
            }
        }
        return null;
    }

    @Override
    public AdPod getAdPodAt(long absolutePosition) {
        TimelineBlock block = getTimelineBlockAt(absolutePosition);
        return block != null && block.isAd() ? block.getAdPod() : null;
    }

    @Override
    public Ad<?> getAdAt(long absolutePosition) {
        AdPod adPod = getAdPodAt(absolutePosition);
        return adPod == null ? null : adPod.getAdAt(absolutePosition);
    }

    @Override
    public boolean isPlayingAd(long absolutePosition) {
        AdPod adPod = getAdPodAt(absolutePosition);
        // The pod's exact end is excluded, so at the end of a closing ad block a pod is found but
        // no ad counts as playing.
        return adPod != null && absolutePosition < adPod.getAbsoluteEndPosition();
    }

    @Override
    public long getRelativePlayheadPosition(long absolutePosition) {
        AdPod adPod = getAdPodAt(absolutePosition);
        // Inside a pod the result is the offset from the pod's start; otherwise it is the content
        // position.
        return adPod != null ? absolutePosition - adPod.getAbsoluteStartPosition()
                : getContentPlayheadPosition(absolutePosition);
    }

    @Override
    public long getAbsolutePlayheadPosition(long contentPosition) {
        long absolutePosition = contentPosition;
        for (AdPod adPod : getAdPods()) {
            // Pods at or before the content position are counted, so a pod at that exact position
            // lands before it: with pods of 30000 ms at content 0 and 15000 ms at 60000, content
            // 60000 gives 105000.
            if (adPod.getRelativeStartPosition() <= contentPosition) {
                absolutePosition += adPod.getDuration();
            }
        }
        return absolutePosition;
    }

    @Override
    public long getContentPlayheadPosition(long absolutePosition) {
        // Takes away the ad time played up to the position.
        long contentPosition = absolutePosition;
        for (AdPod adPod : getAdPods()) {
            long start = adPod.getAbsoluteStartPosition();
            // Only pods starting before the position count, each only up to the position: with
            // pods at 0 to 30000 and 90000 to 105000, position 100000 gives 100000 - 30000 - 10000
            // = 60000.
            if (start < absolutePosition) {
                contentPosition -= Math.min(absolutePosition, adPod.getAbsoluteEndPosition()) - start;
            }
        }
        return contentPosition;
    }

    @Override
    public List<AdPod> getAdPods() {
        List<AdPod> adPods = new ArrayList<>();
        for (TimelineBlock block : getBlockList()) {
            if (block.isAd()) {
                adPods.add(block.getAdPod());
            }
        }
        return adPods;
    }

    /**
     * Does nothing here, as do notifyTimedAdPodFound and reset below.
     */
    @Override
    public void updatePlayableWindow(long minPosition, long maxPosition) {
    }

    @Override
    public void notifyTimedAdPodFound(AdPod adPod) {
    }

    @Override
    public void reset() {
    }
}
