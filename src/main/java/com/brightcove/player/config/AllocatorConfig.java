/*
 * Holds three fixed values for the player's allocator: whether it trims on reset, the size of each
 * allocation and how many allocations it creates at the start. LoadControlConfig.Builder starts
 * from true, ExoPlayer's default buffer segment size and 0.
 */
package com.brightcove.player.config;

/**
 * The arguments of the player's {@link com.google.android.exoplayer2.upstream.DefaultAllocator}.
 */
public class AllocatorConfig {

    private final boolean trimOnReset;
    private final int individualAllocationSize;
    private final int initialAllocationCount;

    public AllocatorConfig(boolean trimOnReset, int individualAllocationSize, int initialAllocationCount) {
        this.trimOnReset = trimOnReset;
        this.individualAllocationSize = individualAllocationSize;
        this.initialAllocationCount = initialAllocationCount;
    }

    public boolean isTrimOnReset() {
        return trimOnReset;
    }

    public int getIndividualAllocationSize() {
        return individualAllocationSize;
    }

    public int getInitialAllocationCount() {
        return initialAllocationCount;
    }
}
