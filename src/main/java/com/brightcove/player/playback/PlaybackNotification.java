package com.brightcove.player.playback;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.brightcove.player.R;
import com.brightcove.player.model.Video;
import com.brightcove.player.network.HttpService;
import com.brightcove.player.view.BaseVideoView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;

/**
 * The notification abstraction for the playback controls that are displayed
 * in the OS's status bar.
 *
 */
public abstract class PlaybackNotification {

    /**
     * The notification id associated with the playback controls.
     */
    public static final int DEFAULT_NOTIFICATION_ID = 745815;

    /**
     * List of default stream types for which notification is to be displayed. by default
     * notification will be displayed for only audio and audio-live and audio-live-dvr stream types.
     */
    private StreamType[] types = {StreamType.Audio, StreamType.AudioLive, StreamType.AudioLiveDvr};

    /**
     * Set the list of stream types for which notification is to be displayed.
     *
     * @param types
     */
    public void setStreamTypes(@NonNull StreamType... types) {
        // The array is stored as given, not copied, so later changes made by the caller are seen
        // here.
        this.types = types;
    }

    /**
     * @return the list of stream types for which notification is to be displayed.
     */
    public StreamType[] getStreamTypes() {
        return types;
    }

    /**
     * Cancel the notification.
     */
    protected abstract void cancel();

    /**
     * Returns the visibility state of the notification.
     *
     * @return true when the notification is being shown and is false otherwise.
     */
    public abstract boolean isVisible();

    /**
     * This creates the notification using the configuration
     * properties set in the supplied argument.
     *
     * @param config the configuration object containing the set properties.
     */
    public abstract void setConfig(@NonNull Config config);

    /**
     * This displays the notification based on the configuration properties
     * specified using the {@link PlaybackNotification#setConfig(Config)} method.
     *
     * @return true if the notification is successfully shown and is false otherwise.
     */
    protected abstract boolean show();

    /**
     * Unwraps the given context until an activity is found.
     *
     * @return the activity behind the given context.
     */
    private static Activity getActivity(@NonNull Context context) {
        // Walks down the ContextWrapper chain. The context must wrap an Activity somewhere;
        // reaching a context that is neither an Activity nor a ContextWrapper fails the cast with
        // ClassCastException.
        return context instanceof Activity ?
                (Activity) context :
                getActivity(((ContextWrapper) context).getBaseContext());
    }

    /**
     * The default lists in PlaybackNotification and Config contain only the three audio types.
     */
    public enum StreamType {
        Audio,
        Video,
        AudioLive,
        VideoLive,
        AudioLiveDvr,
        VideoLiveDvr
    }

    /**
     * Defines the strings used for the extras of the intents
     * that are created for the playback notification.
     */
    public static class Extras {
        /**
         * The boolean value indicating that the activity was launched
         * from the playback notification.
         */
        public static final String NOTIFICATION = "brightcove_notification";

        /**
         * The string class name value for the video activity to be opened when
         * the media notification's content container is clicked.
         */
        public static final String CLASS_NAME = "brightcove_class_name";

        /**
         * The view id of the playback visibleVideoView
         */
        public static final String VIEW_ID = "brightcove_view_id";

        /**
         * The prefix that applies to all of the intent extra values.
         */
        private static final String PREFIX = "brightcove_";
    }

    /**
     * The default methods describe the current video: its name as title and its description as
     * text. They supply no content intent or sub text, and take the large icon from
     * NotificationImageLoader.
     */
    public interface MediaDescriptionAdapter {

        /**
         * Returns a {@link CharSequence} to use as the notification content title.
         *
         * @param playback for which the title needs to be returned
         *
         * @return The {@link CharSequence} to set as the content title, or null if there is no
         * current video.
         */
        default CharSequence getCurrentContentTitle(@NonNull MediaPlayback<?> playback) {
            Video video = playback.getCurrentVideo();
            return (video == null) ? null : video.getName();
        }

        /**
         * Returns a {@link PendingIntent} for starting an activity associated with the media
         * controller.
         * <p>
         * If the {@link PendingIntent} is null, the notification will not have a content intent.
         *
         * @param playback for which the intent needs to be returned
         *
         * @return The {@link PendingIntent} to start the activity, or null if the notification
         * does not have an associated content intent.
         */
        default PendingIntent createCurrentContentIntent(@NonNull MediaPlayback<?> playback) {
            return null;
        }

        /**
         * Returns a {@link CharSequence} to use as the notification content text.
         *
         * @param playback for which the text needs to be returned
         *
         * @return The {@link CharSequence} to set as the content text, or null if there is no
         * current video.
         */
        default CharSequence getCurrentContentText(@NonNull MediaPlayback<?> playback) {
            Video video = playback.getCurrentVideo();
            return (video == null) ? null : video.getDescription();
        }

        /**
         * Returns a {@link CharSequence} to use as the notification sub text.
         *
         * @param playback for which the sub text needs to be returned
         *
         * @return The {@link CharSequence} to set as the sub text, or null if no sub text is
         * required.
         */
        default CharSequence getCurrentSubText(@NonNull MediaPlayback<?> playback) {
            return null;
        }

        /**
         * Returns the {@link Bitmap} to use as the notification large icon.
         *
         * @param playback for which the large icon needs to be returned
         * @param callback A callback which is called when the {@link Bitmap} is loaded if it cannot
         *                 be loaded within this call.
         *
         * @return The large icon, or {@code null} if no icon is to be displayed, or if the icon is
         * loaded asynchronously using a {@link BitmapCallback}.
         */
        default Bitmap getCurrentLargeIcon(
                @NonNull MediaPlayback<?> playback,
                @Nullable BitmapCallback callback) {
            // Returns a cached bitmap when one matches the current video. Otherwise it starts a
            // background load and returns null, and the bitmap arrives later through the callback.
            return NotificationImageLoader.getCurrentLargeIcon(playback, callback);
        }

        @SuppressWarnings("EmptyMethod")
        interface BitmapCallback {
            void onLargeIcon(Bitmap bitmap);
        }
    }

    public interface OnRestorePlaybackHandler {
        /**
         * Decides whether playback should be restored, which is the case when the activity
         * of the given view was launched from the visible notification for that view.
         *
         * @param baseVideoView the playback object used for video playback
         * @param notification the notification used to display playback controls
         *
         * @return true iff playback should be restored and false otherwise.
         */
        @SuppressWarnings("BooleanMethodIsAlwaysInverted")
        default boolean shouldRestorePlayback(@NonNull BaseVideoView baseVideoView,
                @NonNull PlaybackNotification notification) {
            // Restoring needs all three conditions: the notification extra in the launching
            // intent, a visible notification, and a VIEW_ID extra equal to this view's id. A
            // missing VIEW_ID reads as -1.
            boolean launchedFromNotification = false;
            Activity activity = PlaybackNotification.getActivity(baseVideoView.getContext());
            if (activity.getIntent().hasExtra(PlaybackNotification.Extras.NOTIFICATION)) {
                if (notification.isVisible()) {
                    int viewId = activity.getIntent().getIntExtra(
                            PlaybackNotification.Extras.VIEW_ID, -1);
                    if (viewId == baseVideoView.getId()) {
                        launchedFromNotification = true;
                    }
                }
            }

            return launchedFromNotification;
        }
    }

    /**
     * Loads the large icon off the main thread. The callback is held weakly so a pending load does
     * not keep its owner alive; if the callback has been collected, the result is dropped.
     */
    private static class NotificationImageTask extends
            AsyncTask<Video, Void, Bitmap> {

        private final HttpService service;
        private static final int LARGE_BITMAP_SIZE = 256;
        private final WeakReference<MediaDescriptionAdapter.BitmapCallback> reference;

        private NotificationImageTask(@Nullable MediaDescriptionAdapter.BitmapCallback callback) {
            service = new HttpService();
            reference = new WeakReference<>(callback);
        }

        @Override
        protected Bitmap doInBackground(Video... videos) {
            // Expects exactly one video; any other count yields no bitmap.
            if (videos.length != 1) {
                return null;
            }
            Video video = videos[0];

            // Video Cannot be null
            if (video == null) {
                return null;
            }

            // The poster image is preferred and the thumbnail is the fallback. The result is null
            // when the video has neither.
            URI imageURI = getIconUri(video);

            Bitmap bitmap;
            try {
                // The image is scaled to exactly 256 x 256 with filtering, so a non-square image
                // is stretched rather than cropped.
                bitmap = Bitmap.createScaledBitmap(
                        service.doImageGetRequest(imageURI),
                        LARGE_BITMAP_SIZE, LARGE_BITMAP_SIZE,
                        true);
                // The single cache slot is keyed by video id and replaces whatever was cached
                // before.
                NotificationImageLoader.cachedBitmap = new Pair<>(video.getId(), bitmap);
            } catch (IllegalArgumentException | IOException e) {
                // No image could be loaded, so no large icon is shown.
                bitmap = null;
                // Clearing the slot means the next request for this video starts a fresh load.
                NotificationImageLoader.cachedBitmap = null;
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the main thread. On failure the callback still fires, with a null bitmap.
            MediaDescriptionAdapter.BitmapCallback callback = reference.get();
            if (callback != null) {
                callback.onLargeIcon(bitmap);
            }
        }

        private URI getIconUri(@NonNull Video video) {
            URI uri = video.getPosterImage();

            if (uri != null) {
                return uri;
            }

            if ((uri = video.getThumbnail()) != null) {
                return uri;
            }

            return null;
        }
    }

    public static class NotificationImageLoader {

        /**
         * Holds at most one bitmap, paired with the id of the video it was loaded for.
         */
        private static Pair<String, Bitmap> cachedBitmap;

        public static void clearCache() {
            cachedBitmap = null;
        }

        public static Bitmap getCurrentLargeIcon(
                @NonNull MediaPlayback<?> playback,
                @Nullable MediaDescriptionAdapter.BitmapCallback callback) {
            Video currentVideo = playback.getCurrentVideo();

            if (currentVideo == null) {
                return null;
            }

            // Check Cache
            String id = currentVideo.getId();
            Bitmap bitmap = null;
            // A cached bitmap is used only for the same video id, and an entry for another video
            // is dropped. The current video's id must be non-null.
            if (cachedBitmap != null) {
                if (id.equals(cachedBitmap.first)) {
                    bitmap = cachedBitmap.second;
                } else {
                    cachedBitmap = null;
                }
            }

            if (bitmap != null) {
                return bitmap;
            } else {
                // Every miss starts a new task, so repeated calls made before a load finishes each
                // start their own. The thread pool executor lets these loads run alongside other
                // AsyncTasks instead of queueing behind them on the serial default.
                NotificationImageTask task = new NotificationImageTask(callback);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, playback.getCurrentVideo());
            }

            return null;
        }
    }

    public static class Config {

        protected final Context context;

        protected BrightcoveNotificationListener notificationListener;

        protected MediaDescriptionAdapter adapter;

        protected String channelId;

        protected int notificationId = DEFAULT_NOTIFICATION_ID;

        protected int channelNameResourceId = R.string.brightcove_notification_channel;

        protected int smallIconResourceId = R.drawable.ic_play_arrow_24dp;

        protected int channelImportance = NotificationManager.IMPORTANCE_LOW;

        protected boolean usePlayPauseActions = true;

        protected boolean useNextAction = true;

        protected boolean usePreviousAction = true;

        protected boolean useNextActionInCompactView = true;

        protected boolean usePreviousActionInCompactView = false;

        protected boolean useFastForwardAction = false;

        protected boolean useFastForwardActionInCompactView = false;

        protected boolean useRewindAction = false;

        protected boolean useRewindActionInCompactView = false;

        protected boolean colorized = true;

        protected int color = -16323867;

        protected int priority = NotificationCompat.PRIORITY_DEFAULT;

        protected int visibility = NotificationCompat.VISIBILITY_PUBLIC;

        protected PlaybackNotification.StreamType[] types;

        /**
         * Config keeps its own default stream types, separate from the array held by
         * PlaybackNotification.
         */
        public Config(@NonNull Context context) {
            this.types = new PlaybackNotification.StreamType[]{
                    PlaybackNotification.StreamType.Audio,
                    PlaybackNotification.StreamType.AudioLive,
                    PlaybackNotification.StreamType.AudioLiveDvr};
            // Only the application context is kept, so a Config never holds on to an activity.
            this.context = context.getApplicationContext();
            // The default channel id comes from the library's string resource; setChannelId
            // replaces it.
            this.channelId = context.getString(R.string.brightcove_channel_id);
        }

        public Config setChannelId(@NonNull String channelId) {
            this.channelId = channelId;
            return this;
        }

        public Config setAdapter(@NonNull MediaDescriptionAdapter adapter) {
            this.adapter = adapter;
            return this;
        }

        public Config setNotificationListener(@Nullable BrightcoveNotificationListener notificationListener) {
            this.notificationListener = notificationListener;
            return this;
        }

        public Config setNotificationId(int id) {
            this.notificationId = id;
            return this;
        }

        public Config setChannelNameResourceId(int resourceId) {
            this.channelNameResourceId = resourceId;
            return this;
        }

        public Config setChannelImportance(int importance) {
            this.channelImportance = importance;
            return this;
        }

        public final Config setSmallIcon(int resourceId) {
            this.smallIconResourceId = resourceId;
            return this;
        }

        public final Config setUseNextAction(boolean useNextAction) {
            this.useNextAction = useNextAction;
            return this;
        }

        public final Config setUsePreviousAction(boolean usePreviousAction) {
            this.usePreviousAction = usePreviousAction;
            return this;
        }

        public final Config setUseNextActionInCompactView(boolean useNextActionInCompactView) {
            this.useNextActionInCompactView = useNextActionInCompactView;
            return this;
        }

        public final Config setUsePreviousActionInCompactView(
                boolean usePreviousActionInCompactView) {
            this.usePreviousActionInCompactView = usePreviousActionInCompactView;
            return this;
        }

        public final Config setUseFastForwardAction(boolean useFastForwardAction) {
            this.useFastForwardAction = useFastForwardAction;
            return this;
        }

        public final Config setUseRewindAction(boolean useRewindAction) {
            this.useRewindAction = useRewindAction;
            return this;
        }

        public final Config setUseFastForwardActionInCompactView(
                boolean useFastForwardActionInCompactView) {
            this.useFastForwardActionInCompactView = useFastForwardActionInCompactView;
            return this;
        }

        public final Config setUseRewindActionInCompactView(
                boolean useRewindActionInCompactView) {
            this.useRewindActionInCompactView = useRewindActionInCompactView;
            return this;
        }

        public final Config setUsePlayPauseActions(boolean usePlayPauseActions) {
            this.usePlayPauseActions = usePlayPauseActions;
            return this;
        }

        public final Config setColorized(final boolean colorized) {
            this.colorized = colorized;
            return this;
        }

        public final Config setColor(final int color) {
            this.color = color;
            return this;
        }

        public final Config setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public final Config setVisibility(int visibility) {
            this.visibility = visibility;
            return this;
        }

        /**
         * Stores the array as given, just as PlaybackNotification.setStreamTypes does.
         */
        public Config setStreamTypes(@NonNull PlaybackNotification.StreamType... types) {
            this.types = types;
            return this;
        }
    }
}
