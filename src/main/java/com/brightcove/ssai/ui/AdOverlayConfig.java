package com.brightcove.ssai.ui;

/**
 * Which items the ad overlay shows while an ad pod plays. Every item is shown unless the builder
 * turns it off.
 */
public final class AdOverlayConfig {

    private final boolean mRemainingAdBreakDurationEnabled;
    private final boolean mNumberOfRemainingAdsEnabled;
    private final boolean mRemainingAdDurationEnabled;

    private AdOverlayConfig(Builder builder) {
        mRemainingAdBreakDurationEnabled = builder.mRemainingAdBreakDurationEnabled;
        mNumberOfRemainingAdsEnabled = builder.mNumberOfRemainingAdsEnabled;
        mRemainingAdDurationEnabled = builder.mRemainingAdDurationEnabled;
    }

    /**
     * @return whether the time left in the whole ad break is shown
     */
    public boolean isRemainingAdBreakDurationEnabled() {
        return mRemainingAdBreakDurationEnabled;
    }

    /**
     * @return whether "Ad x of y" is shown
     */
    public boolean isNumberOfRemainingAdsEnabled() {
        return mNumberOfRemainingAdsEnabled;
    }

    /**
     * @return whether the time left in the current ad is shown
     */
    public boolean isRemainingAdDurationEnabled() {
        return mRemainingAdDurationEnabled;
    }

    public static class Builder {

        private boolean mRemainingAdBreakDurationEnabled = true;
        private boolean mNumberOfRemainingAdsEnabled = true;
        private boolean mRemainingAdDurationEnabled = true;

        public Builder setRemainingAdBreakDurationEnabled(boolean enabled) {
            mRemainingAdBreakDurationEnabled = enabled;
            return this;
        }

        public Builder setNumberOfRemainingAdsEnabled(boolean enabled) {
            mNumberOfRemainingAdsEnabled = enabled;
            return this;
        }

        public Builder setRemainingAdDurationEnabled(boolean enabled) {
            mRemainingAdDurationEnabled = enabled;
            return this;
        }

        public AdOverlayConfig build() {
            return new AdOverlayConfig(this);
        }
    }
}
