package com.brightcove.ssai.timeline.block;

import com.brightcove.ssai.ad.AdPod;

/**
 * A block of content between ad pods.
 */
public class ContentBlock implements TimelineBlock {

    private final long mDuration;
    private final long mAbsoluteOffset;
    private final long mRelativeOffset;

    private ContentBlock(long duration, long absoluteOffset, long relativeOffset) {
        mDuration = duration;
        mAbsoluteOffset = absoluteOffset;
        mRelativeOffset = relativeOffset;
    }

    /**
     * @param duration the block's length in ms
     * @param absoluteOffset its start on the stitched stream
     * @param relativeOffset its start in content terms
     */
    public static ContentBlock create(long duration, long absoluteOffset, long relativeOffset) {
        return new ContentBlock(duration, absoluteOffset, relativeOffset);
    }

    @Override
    public boolean isAd() {
        return false;
    }

    @Override
    public AdPod getAdPod() {
        return null;
    }

    @Override
    public long getRelativeOffset() {
        return mRelativeOffset;
    }

    @Override
    public long getAbsoluteOffset() {
        return mAbsoluteOffset;
    }

    @Override
    public long getDuration() {
        return mDuration;
    }
}
