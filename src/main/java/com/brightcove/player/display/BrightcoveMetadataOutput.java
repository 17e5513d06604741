/*
 * Receives metadata events as a player listener and passes each one on to the listeners the
 * component holds at that moment. The order is fixed: the whole Metadata first, then each text
 * information frame as it is met, then all ID3 frames in one list. The listeners are fetched from
 * the component on every event, so a listener set later takes effect from the next event.
 */
package com.brightcove.player.display;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.id3.Id3Frame;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the player's in-band metadata to the listeners set on an
 * {@link ExoPlayerVideoDisplayComponent}: the whole metadata, its ID3 frames and each ID3 text
 * information frame.
 */
class BrightcoveMetadataOutput implements Player.Listener {

    private final ExoPlayerVideoDisplayComponent component;

    BrightcoveMetadataOutput(ExoPlayerVideoDisplayComponent component) {
        this.component = component;
    }

    @Override
    public void onMetadata(Metadata metadata) {
        ExoPlayerVideoDisplayComponent.MetadataListener metadataListener = component.getMetadataListener();
        if (metadataListener != null) {
            metadataListener.onMetadata(metadata);
        }
        // ID3 frames are gathered during the loop so their listener gets them in one call, in
        // entry order.
        List<Id3Frame> id3Frames = new ArrayList<>();
        for (int i = 0; i < metadata.length(); i++) {
            Metadata.Entry entry = metadata.get(i);
            if (entry instanceof Id3Frame) {
                id3Frames.add((Id3Frame) entry);
            }
            // A TextInformationFrame is also an Id3Frame, so it is both added to the list and
            // reported on its own.
            if (entry instanceof TextInformationFrame) {
                component.getTextInformationFrameListener().onTextInformationFrame((TextInformationFrame) entry);
            }
        }
        ExoPlayerVideoDisplayComponent.Id3MetadataListener id3Listener = component.getId3MetadataListener();
        // The ID3 listener is not called when no entry is an ID3 frame, for example metadata
        // holding only non-ID3 entries.
        if (id3Listener != null && !id3Frames.isEmpty()) {
            id3Listener.onId3Metadata(id3Frames);
        }
    }
}
