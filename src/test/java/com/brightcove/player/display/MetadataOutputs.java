package com.brightcove.player.display;

import com.google.android.exoplayer2.metadata.Metadata;

/**
 * For tests: hands metadata to a display component as the player's metadata output does.
 */
public final class MetadataOutputs {

    private MetadataOutputs() {
    }

    public static void deliver(VideoDisplayComponent display, Metadata.Entry... entries) {
        new BrightcoveMetadataOutput((ExoPlayerVideoDisplayComponent) display).onMetadata(new Metadata(entries));
    }
}
