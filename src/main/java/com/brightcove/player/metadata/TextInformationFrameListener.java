package com.brightcove.player.metadata;

import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;

/**
 * Receives the ID3 text information frames found in the media being played.
 */
public interface TextInformationFrameListener {

    /**
     * Ignores every frame; the display component's default.
     */
    TextInformationFrameListener DISABLED = frame -> {};

    /**
     * Called on the main thread for each text information frame of the metadata.
     *
     * @param frame the frame, with its id, description and values
     */
    void onTextInformationFrame(TextInformationFrame frame);
}
