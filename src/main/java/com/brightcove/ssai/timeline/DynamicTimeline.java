package com.brightcove.ssai.timeline;

import com.brightcove.ssai.ad.AdPod;
import com.brightcove.ssai.data.model.SSAIWrapper;
import com.brightcove.ssai.timeline.block.AdBlock;
import com.brightcove.ssai.timeline.block.ContentBlock;
import com.brightcove.ssai.timeline.block.TimelineBlock;

import java.util.ArrayList;
import java.util.List;

/**
 * Timeline of a live stream: the playable window the player reports, with the ad pods found in
 * the stream while it plays. Positions are the player's live positions in ms.
 */
class DynamicTimeline extends AbstractTimeline {

    // In order of absolute start; kept until reset, so content positions count every ad before.
    private final List<AdPod> mAdPods = new ArrayList<>();
    private long mMinPosition;
    private long mMaxPosition;

    DynamicTimeline(SSAIWrapper ssaiWrapper) {
        super(ssaiWrapper);
    }

    /**
     * @return the content up to the end of the window, without ads
     */
    @Override
    public long getContentLength() {
        return getContentPlayheadPosition(mMaxPosition);
    }

    /**
     * @return the end of the window
     */
    @Override
    public long getTotalLength() {
        return mMaxPosition;
    }

    /**
     * @return the content positions of the pods in the window
     */
    @Override
    public List<Long> getAdMarkerPositions() {
        List<Long> adMarkers = new ArrayList<>();
        for (TimelineBlock block : getBlockList()) {
            if (block.isAd()) {
                adMarkers.add(block.getRelativeOffset());
            }
        }
        return adMarkers;
    }

    /**
     * @return every pod found since the last reset, also those the window has left
     */
    @Override
    public List<AdPod> getAdPods() {
        return new ArrayList<>(mAdPods);
    }

    @Override
    public void updatePlayableWindow(long minPosition, long maxPosition) {
        mMinPosition = minPosition;
        mMaxPosition = maxPosition;
    }

    /**
     * A pod that overlaps one already known is that pod told again by a later frame, and is
     * dropped.
     */
    @Override
    public void notifyTimedAdPodFound(AdPod adPod) {
        int index = 0;
        for (AdPod knownAdPod : mAdPods) {
            if (adPod.getAbsoluteStartPosition() < knownAdPod.getAbsoluteEndPosition()
                    && knownAdPod.getAbsoluteStartPosition() < adPod.getAbsoluteEndPosition()) {
                return;
            }
            if (knownAdPod.getAbsoluteStartPosition() < adPod.getAbsoluteStartPosition()) {
                index++;
            }
        }
        mAdPods.add(index, adPod);
    }

    @Override
    public void reset() {
        mAdPods.clear();
        mMinPosition = 0;
        mMaxPosition = 0;
    }

    /**
     * @return content and ad blocks covering the window; a pod the window start cuts stays whole
     */
    @Override
    List<TimelineBlock> getBlockList() {
        List<TimelineBlock> blocks = new ArrayList<>();
        long position = mMinPosition;
        for (AdPod adPod : mAdPods) {
            long start = adPod.getAbsoluteStartPosition();
            if (adPod.getAbsoluteEndPosition() <= position) {
                continue;
            }
            if (start >= mMaxPosition) {
                break;
            }
            if (start > position) {
                blocks.add(ContentBlock.create(start - position, position, getContentPlayheadPosition(position)));
            }
            blocks.add(new AdBlock(adPod));
            position = adPod.getAbsoluteEndPosition();
        }
        if (position < mMaxPosition) {
            blocks.add(ContentBlock.create(mMaxPosition - position, position, getContentPlayheadPosition(position)));
        }
        return blocks;
    }
}
