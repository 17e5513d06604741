package com.brightcove.ssai.ad;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The ad breaks that play at one content position, one after another. Positions are in ms.
 */
public class AdPod {

    private final long mRelativeStartPosition;
    private final List<AdBreak> mAdBreakList = new ArrayList<>();

    private AdPod(long relativeStartPosition) {
        mRelativeStartPosition = relativeStartPosition;
    }

    /**
     * @param relativeOffset the content position of the pod
     */
    public static AdPod create(long relativeOffset) {
        return new AdPod(relativeOffset);
    }

    /**
     * Adds a break after the ones already in the pod.
     */
    public void addAdBreak(AdBreak adBreak) {
        mAdBreakList.add(adBreak);
    }

    public List<AdBreak> getAdBreakList() {
        return Collections.unmodifiableList(mAdBreakList);
    }

    /**
     * @return the content position of the pod
     */
    public long getRelativeStartPosition() {
        return mRelativeStartPosition;
    }

    /**
     * @return the absolute start of its first break
     */
    public long getAbsoluteStartPosition() {
        return mAdBreakList.isEmpty() ? 0 : mAdBreakList.get(0).getAbsoluteStartPosition();
    }

    public long getAbsoluteEndPosition() {
        return getAbsoluteStartPosition() + getDuration();
    }

    /**
     * @return the sum of its breaks' durations
     */
    public long getDuration() {
        long duration = 0;
        for (AdBreak adBreak : mAdBreakList) {
            duration += adBreak.getDuration();
        }
        return duration;
    }

    /**
     * @return the break playing at the absolute position, or null. The pod's end counts as its
     * last break's.
     */
    public AdBreak getAdBreakAt(long absolutePosition) {
        for (AdBreak adBreak : mAdBreakList) {
            if (adBreak.getAbsoluteStartPosition() <= absolutePosition
                    && absolutePosition < adBreak.getAbsoluteEndPosition()) {
                return adBreak;
            }
        }
        if (!mAdBreakList.isEmpty() && absolutePosition == getAbsoluteEndPosition()) {
            return mAdBreakList.get(mAdBreakList.size() - 1);
        }
        return null;
    }

    /**
     * @return the ad playing at the absolute position, or null when the position is in no ad
     */
    public Ad<?> getAdAt(long absolutePosition) {
        AdBreak adBreak = getAdBreakAt(absolutePosition);
        return adBreak == null ? null : adBreak.getAdAt(absolutePosition);
    }
}
