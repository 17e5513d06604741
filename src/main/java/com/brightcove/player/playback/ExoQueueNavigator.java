/*
 * Lets TimelineQueueNavigator describe each player window by reading the media session's own
 * queue, assuming window i maps to queue item i. A missing queue or an index past its end gets an
 * empty description rather than an exception.
 */
package com.brightcove.player.playback;

import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator;

import java.util.List;

/**
 * Provides a new {@link MediaDescriptionCompat} for the provided window. Handles
 * requests to skip previous, next, or to a specific {@link MediaDescriptionCompat}.
 */
class ExoQueueNavigator extends TimelineQueueNavigator {

    private final MediaSessionCompat mediaSession;

    ExoQueueNavigator(MediaSessionCompat mediaSession) {
        super(mediaSession);
        this.mediaSession = mediaSession;
    }

    @Override
    public MediaDescriptionCompat getMediaDescription(Player player, int windowIndex) {
        List<MediaSessionCompat.QueueItem> queue = mediaSession.getController().getQueue();
        if (queue != null && windowIndex < queue.size()) {
            MediaSessionCompat.QueueItem queueItem = queue.get(windowIndex);
            return queueItem.getDescription();
        }
        return new MediaDescriptionCompat.Builder().build();
    }
}
