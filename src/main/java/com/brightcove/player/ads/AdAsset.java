package com.brightcove.player.ads;

import com.brightcove.player.model.DeliveryType;
import com.brightcove.player.util.Objects;

/**
 * Immutable description of one ad. Every field is final and set once in the constructor.
 */
public final class AdAsset {

    public enum AdType {
        UNKNOWN,
        PREROLL,
        MIDROLL,
        POSTROLL
    }

    private final String mAdId;
    private final String mAdTitle;
    private final String mUrl;
    private final DeliveryType mDeliveryType;
    private final AdType mAdType;
    private final boolean mIsSkippable;
    private final long mSkipOffset;
    private final int mAdNumber;
    private final int mTotalAdsInAdBreak;

    public AdAsset(final String adId, final String adTitle, final String url, final DeliveryType deliveryType, final AdType adType,
                   final boolean isSkippable, final long skipOffset, final int adNumber, final int totalAdsInAdBreak) {
        // Each reference argument goes through requireNonNull with its own message. A null
        // argument therefore fails construction instead of reaching a getter later.
        mAdId = Objects.requireNonNull(adId, "adId cannot be null");
        mAdTitle = Objects.requireNonNull(adTitle, "adTitle cannot be null");
        mUrl = Objects.requireNonNull(url, "url cannot be null");
        mDeliveryType = Objects.requireNonNull(deliveryType, "deliveryType cannot be null");
        mAdType = Objects.requireNonNull(adType, "adType cannot be null");
        // The skip flag, skip offset and position values are stored unchecked. Any numbers are
        // accepted, including an adNumber larger than the total.
        mIsSkippable = isSkippable;
        mSkipOffset = skipOffset;
        mAdNumber = adNumber;
        mTotalAdsInAdBreak = totalAdsInAdBreak;
    }

    /**
     * @return the ad id.
     */
    public String getAdId() {
        return mAdId;
    }

    /**
     * @return the ad title.
     */
    public String getAdTitle() {
        return mAdTitle;
    }

    /**
     * @return the URL of the ad.
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * @return the {@link DeliveryType} of the ad.
     */
    public DeliveryType getDeliveryType() {
        return mDeliveryType;
    }

    /**
     * @return the {@link AdType} of the ad.
     */
    public AdType getAdType() {
        return mAdType;
    }

    /**
     * @return true if the ad is skippable, else false.
     */
    public boolean isSkippable() {
        return mIsSkippable;
    }

    /**
     * @return the time to display the ad before it can be skipped.
     */
    public long getSkipOffset() {
        return mSkipOffset;
    }

    /**
     * @return the ad number position in an ad break.
     */
    public int getAdNumber() {
        return mAdNumber;
    }

    /**
     * @return the number of ads in an ad break.
     */
    public int getTotalAdsInAdBreak() {
        return mTotalAdsInAdBreak;
    }

    /**
     * @return true if the ad is first in an ad break.
     */
    public boolean isFirstAdInAdBreak() {
        // Ad numbers count from 1, so the first ad in a break has number 1, not 0.
        return getAdNumber() == 1;
    }

    /**
     * @return true if the ad is last in an ad break.
     */
    public boolean isLastAdInAdBreak() {
        // In a single-ad break, ad 1 of 1 is both first and last.
        return getAdNumber() == getTotalAdsInAdBreak();
    }
}
