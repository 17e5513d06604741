/*
 * Collects the values for the player's load control through the nested Builder. Each setter stores
 * its arguments and returns the same builder, so calls can be chained, and build copies every
 * field into a new LoadControlConfig whose fields are final. A builder can be changed and built
 * again, giving a separate config each time. Nothing is checked here: the buffer durations and the
 * byte target are passed on exactly as the caller set them.
 */
package com.brightcove.player.config;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;

/**
 * The arguments of the player's {@link DefaultLoadControl}. A {@link Builder} left as it is gives
 * DefaultLoadControl's own defaults.
 */
public class LoadControlConfig {

    private final AllocatorConfig allocatorConfig;
    private final int minBufferMs;
    private final int maxBufferMs;
    private final int bufferForPlaybackMs;
    private final int bufferForPlaybackAfterRebufferMs;
    private final int targetBufferBytes;
    private final boolean prioritizeTimeOverSizeThresholds;

    /**
     * The values are copied when the config is built, so later changes to the builder do not alter
     * this config.
     */
    private LoadControlConfig(Builder builder) {
        allocatorConfig = builder.allocatorConfig;
        minBufferMs = builder.minBufferMs;
        maxBufferMs = builder.maxBufferMs;
        bufferForPlaybackMs = builder.bufferForPlaybackMs;
        bufferForPlaybackAfterRebufferMs = builder.bufferForPlaybackAfterRebufferMs;
        targetBufferBytes = builder.targetBufferBytes;
        prioritizeTimeOverSizeThresholds = builder.prioritizeTimeOverSizeThresholds;
    }

    public AllocatorConfig getAllocatorConfig() {
        return allocatorConfig;
    }

    public int getMinBufferMs() {
        return minBufferMs;
    }

    public int getMaxBufferMs() {
        return maxBufferMs;
    }

    public int getBufferForPlaybackMs() {
        return bufferForPlaybackMs;
    }

    public int getBufferForPlaybackAfterRebufferMs() {
        return bufferForPlaybackAfterRebufferMs;
    }

    public int getTargetBufferBytes() {
        return targetBufferBytes;
    }

    public boolean isPrioritizeTimeOverSizeThresholds() {
        return prioritizeTimeOverSizeThresholds;
    }

    public static class Builder {
        /**
         * By default the allocator trims on reset, uses ExoPlayer's default buffer segment size
         * for each allocation and starts with no allocations.
         */
        private AllocatorConfig allocatorConfig = new AllocatorConfig(true, C.DEFAULT_BUFFER_SEGMENT_SIZE, 0);
        private int minBufferMs = DefaultLoadControl.DEFAULT_MIN_BUFFER_MS;
        private int maxBufferMs = DefaultLoadControl.DEFAULT_MAX_BUFFER_MS;
        private int bufferForPlaybackMs = DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS;
        private int bufferForPlaybackAfterRebufferMs = DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS;
        private int targetBufferBytes = DefaultLoadControl.DEFAULT_TARGET_BUFFER_BYTES;
        private boolean prioritizeTimeOverSizeThresholds = DefaultLoadControl.DEFAULT_PRIORITIZE_TIME_OVER_SIZE_THRESHOLDS;

        /**
         * A null argument is stored as it is, and build then carries a null AllocatorConfig.
         */
        public Builder setAllocatorConfig(AllocatorConfig allocatorConfig) {
            this.allocatorConfig = allocatorConfig;
            return this;
        }

        /**
         * The arguments of {@link DefaultLoadControl.Builder#setBufferDurationsMs}.
         */
        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
                                            int bufferForPlaybackAfterRebufferMs) {
            // All four durations are replaced together, in milliseconds; there is no setter for a
            // single one.
            this.minBufferMs = minBufferMs;
            this.maxBufferMs = maxBufferMs;
            this.bufferForPlaybackMs = bufferForPlaybackMs;
            this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
            return this;
        }

        public Builder setTargetBufferBytes(int targetBufferBytes) {
            this.targetBufferBytes = targetBufferBytes;
            return this;
        }

        public Builder setPrioritizeTimeOverSizeThresholds(boolean prioritizeTimeOverSizeThresholds) {
            this.prioritizeTimeOverSizeThresholds = prioritizeTimeOverSizeThresholds;
            return this;
        }

        /**
         * Each call makes a new config from the builder's current values.
         */
        public LoadControlConfig build() {
            return new LoadControlConfig(this);
        }
    }
}
