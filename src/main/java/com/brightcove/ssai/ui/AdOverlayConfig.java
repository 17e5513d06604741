/*
 * Holds three fixed flags for the ad overlay, filled from a builder whose setters chain; build
 * copies the builder's current flags into a new config, so changing the builder afterwards leaves
 * configs already built as they were.
 */
package com.brightcove.ssai.ui;

/**
 * Which remaining-time and count items the ad overlay shows. Each is off unless the builder turns
 * it on.
 */
public final class AdOverlayConfig {

    private final boolean mRemainingAdBreakDurationEnabled;
    private final boolean mNumberOfRemainingAdsEnabled;
    private final boolean mRemainingAdDurationEnabled;

    /**
     * Reads the flags once here; the config keeps no link to the builder.
     */
    private AdOverlayConfig(Builder builder) {
        mRemainingAdBreakDurationEnabled = builder.mRemainingAdBreakDurationEnabled;
        mNumberOfRemainingAdsEnabled = builder.mNumberOfRemainingAdsEnabled;
        mRemainingAdDurationEnabled = builder.mRemainingAdDurationEnabled;
    }

    /**
     * When true, the ad layout's seek bar, current time and end time are shown while a pod plays;
     * when false they are hidden.
     */
    public boolean isRemainingAdBreakDurationEnabled() {
        return mRemainingAdBreakDurationEnabled;
    }

    public boolean isNumberOfRemainingAdsEnabled() {
        return mNumberOfRemainingAdsEnabled;
    }

    public boolean isRemainingAdDurationEnabled() {
        return mRemainingAdDurationEnabled;
    }

    public static class Builder {

        private boolean mRemainingAdBreakDurationEnabled;
        private boolean mNumberOfRemainingAdsEnabled;
        private boolean mRemainingAdDurationEnabled;

        /**
         * Each setter overwrites the last value set and returns this builder, so calls can chain
         * before build.
         */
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
