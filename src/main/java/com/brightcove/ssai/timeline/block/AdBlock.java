package com.brightcove.ssai.timeline.block;

import com.brightcove.ssai.ad.AdPod;

/**
 * A block holding an ad pod; its positions follow the pod, which may still get breaks added.
 */
public class AdBlock implements TimelineBlock {

    private final AdPod mAdPod;

    public AdBlock(AdPod adPod) {
        mAdPod = adPod;
    }

    @Override
    public boolean isAd() {
        return true;
    }

    @Override
    public AdPod getAdPod() {
        return mAdPod;
    }

    @Override
    public long getRelativeOffset() {
        return mAdPod.getRelativeStartPosition();
    }

    @Override
    public long getAbsoluteOffset() {
        return mAdPod.getAbsoluteStartPosition();
    }

    @Override
    public long getDuration() {
        return mAdPod.getDuration();
    }
}
