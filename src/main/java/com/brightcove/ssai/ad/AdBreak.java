package com.brightcove.ssai.ad;

import java.util.Collections;
import java.util.List;

/**
 * One VMAP ad break placed on the stitched timeline: its ads, laid one after another from its
 * absolute start. Positions are in ms.
 */
public class AdBreak {

    private final long mAbsoluteStartPosition;
    private final List<Ad<?>> mAdList;

    private AdBreak(long absoluteStartPosition, List<Ad<?>> adList) {
        mAbsoluteStartPosition = absoluteStartPosition;
        mAdList = adList;
    }

    /**
     * @param adsOffset the ms of ads placed before this break on the stitched timeline
     * @param vmapAdBreak the parsed VMAP break
     * @param adBreakMapper maps the break's offset and ads to ms
     * @return the break at its content offset plus the ads before it
     */
    public static AdBreak create(long adsOffset, com.brightcove.iabparser.vmap.AdBreak vmapAdBreak,
                                 AdBreakMapper adBreakMapper) {
        long absoluteStartPosition = adBreakMapper.getContentOffset(vmapAdBreak) + adsOffset;
        return new AdBreak(absoluteStartPosition, adBreakMapper.getAds(vmapAdBreak, absoluteStartPosition));
    }

    public long getAbsoluteStartPosition() {
        return mAbsoluteStartPosition;
    }

    public long getAbsoluteEndPosition() {
        return mAbsoluteStartPosition + getDuration();
    }

    /**
     * @return the sum of its ads' durations
     */
    public long getDuration() {
        long duration = 0;
        for (Ad<?> ad : mAdList) {
            duration += ad.getDuration();
        }
        return duration;
    }

    public List<Ad<?>> getAdList() {
        return Collections.unmodifiableList(mAdList);
    }

    /**
     * @return the ad playing at the absolute position, or null. The break's end counts as its
     * last ad's, so the end of a timeline that closes with this break still finds it.
     */
    public Ad<?> getAdAt(long absolutePosition) {
        for (Ad<?> ad : mAdList) {
            if (ad.contains(absolutePosition)) {
                return ad;
            }
        }
        if (!mAdList.isEmpty() && absolutePosition == getAbsoluteEndPosition()) {
            return mAdList.get(mAdList.size() - 1);
        }
        return null;
    }
}
