package com.brightcove.ssai.tracking;

/**
 * Tracking settings a stream may send while it plays (live streams do so in their metadata).
 */
public final class TrackingConfig {

    private final boolean mTrackingEnabled;

    private TrackingConfig(Builder builder) {
        mTrackingEnabled = builder.mTrackingEnabled;
    }

    /**
     * @return false when the player must send no tracking beacons
     */
    public boolean isTrackingEnabled() {
        return mTrackingEnabled;
    }

    public static class Builder {

        private boolean mTrackingEnabled = true;

        public Builder setTrackingEnabled(boolean trackingEnabled) {
            mTrackingEnabled = trackingEnabled;
            return this;
        }

        public TrackingConfig build() {
            return new TrackingConfig(this);
        }
    }
}
