/*
 * Fills the player notification's title, text and large icon from the playback's current video,
 * and attaches no content intent. The large icon comes from a single static cache keyed by video
 * id. On a cache miss, a background task downloads the video's poster, or its thumbnail when there
 * is no poster. It scales the image to a square, stores it in the cache and hands it to the
 * notification through a weakly held callback. The first icon request for a video returns null,
 * and later requests for the same video return the cached bitmap.
 */
package com.brightcove.player.notifications;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Pair;

import com.brightcove.player.model.Video;
import com.brightcove.player.network.HttpService;
import com.brightcove.player.playback.MediaPlayback;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;

/**
 * The default {@link PlayerNotificationManager.MediaDescriptionAdapter} to use with the {@link com.google.android.exoplayer2.ui.PlayerNotificationManager}.
 *
 * This adapter populates the notification from the current video.
 */
public class DefaultMediaDescriptionAdapter implements PlayerNotificationManager.MediaDescriptionAdapter {

    /**
     * Side in pixels of the square the image is scaled to; the aspect ratio is not kept, so a
     * 640x360 image becomes 256x256.
     */
    private static final int LARGE_BITMAP_SIZE = 256;
    private final MediaPlayback<ExoPlayer> playback;

    /**
     * Constructor
     *
     * @param playback the playback whose current video describes the notification
     */
    public DefaultMediaDescriptionAdapter(MediaPlayback<ExoPlayer> playback) {
        this.playback = playback;
    }


    @Override
    public CharSequence getCurrentContentTitle(Player player) {
        Video video = playback.getCurrentVideo();
        return video == null ? null : video.getName();
    }

    @Override
    public CharSequence getCurrentContentText(Player player) {
        final Video video = playback.getCurrentVideo();
        return video == null ? null : video.getDescription();
    }

    @Override
    public PendingIntent createCurrentContentIntent(Player player) {
        // No intent is attached, so the notification has no tap action.
        return null;
    }

    @Override
    public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
        final Video video = playback.getCurrentVideo();
        if (video == null) {
            return null;
        }
        // This lookup also clears the cache when it holds another video's icon.
        Bitmap cachedBitmap = getCachedBitmap(video);
        if (cachedBitmap != null) {
            return cachedBitmap;
        } else {
            final LargeIconLoader iconLoader = new LargeIconLoader(callback);
            // The loader reads the current video again and delivers its result later through the
            // callback, while this call returns null right away.
            iconLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, playback.getCurrentVideo());
        }
        return null;
    }

    /**
     * Static, so one entry is shared by every adapter instance: the id of a video and its scaled
     * icon. It is written on the loader's background thread.
     */
    private static Pair<String, Bitmap> cachedBitmap;

    /**
     * A hit needs an exact id match; the video's id must be non-null or equals throws.
     */
    private Bitmap getCachedBitmap(final Video video) {
        final String videoId = video.getId();
        if (cachedBitmap != null) {
            String cachedId = cachedBitmap.first;
            if (videoId.equals(cachedId)) {
                return cachedBitmap.second;
            } else {
                // The cached bitmap belongs to another video
                cachedBitmap = null;
            }
        }
        return null;
    }

    /**
     * This loads a Video's thumbnail or poster image for use with the Android notification's large icon.
     */
    private static class LargeIconLoader extends AsyncTask<Video, Void, Bitmap> {

        /**
         * Held weakly so a pending download does not keep the callback alive; if it is collected,
         * the result is dropped.
         */
        private final WeakReference<PlayerNotificationManager.BitmapCallback> reference;
        private final HttpService service;

        private LargeIconLoader(PlayerNotificationManager.BitmapCallback callback) {
            this.service = new HttpService();
            this.reference = new WeakReference<>(callback);
        }

        @Override
        protected Bitmap doInBackground(Video... videos) {
            if (videos.length != 1) {
                return null;
            }
            final Video media = videos[0];
            if (media == null) {
                return null;
            }
            final URI imageURI = getIconUri(media);
            try {
                // A failed download or scaling clears the cache and yields null.
                Bitmap bitmap = Bitmap.createScaledBitmap(service.doImageGetRequest(imageURI), LARGE_BITMAP_SIZE, LARGE_BITMAP_SIZE, true);
                // Stored before returning so the next icon request for this id is served from the
                // cache.
                cachedBitmap = new Pair<>(media.getId(), bitmap);
                return bitmap;
            } catch (IllegalArgumentException | IOException e) {
                cachedBitmap = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            PlayerNotificationManager.BitmapCallback callback = this.reference.get();
            if (callback != null) {
                // Runs on the main thread; the bitmap may be null after a failure.
                callback.onBitmap(bitmap);
            }
        }

        private URI getIconUri(Video media) {
            // The poster is preferred; with neither image set, the URI is null.
            final URI poster = media.getPosterImage();
            if (poster != null) {
                return poster;
            }
            return media.getThumbnail();
        }
    }

}
