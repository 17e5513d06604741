package com.brightcove.player.playback;

import android.content.Intent;

import com.brightcove.player.analytics.Analytics;
import com.brightcove.player.controller.DefaultSourceSelectionController;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.Video;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Interface used to handle media playbacks in the application.
 *
 * @param <Player> Type of the entity that actually handles the playbacks.
 */
public interface MediaPlayback<Player> {

    /**
     * Adds a video to the playback.  The video may either be appended in the playlist,
     * or displace the current video in playback.  Playback may begin immediately or when
     * the user selects the video.
     *
     * @param video A video object from Video Cloud.
     */
    void add(Video video);

    /**
     * Replaces the video at the specified index by removing it and adding
     * the new Video at the same index.
     *
     */
    default void replace(int index, Video video) {
        // Two separate operations: remove runs first, so the new video lands at the same index.
        // The index must be valid for remove, and each call takes effect on its own.
        remove(index);
        add(index, video);
    }

    /**
     * Adds a video to the playlist at the specified index.
     *
     * @param index current index to be changed
     * @param video new video
     */
    void add(int index, Video video);

    /**
     * Adds a list of videos to the playback.
     *
     * @param videos List of Videos to be added to the playlist.
     */
    void addAll(Collection<Video> videos);
    /**
     * Adds a list of videos to the playback.
     *
     * @param index index to be offset
     * @param videos List of Videos to be added to the playlist.
     */
    void addAll(int index, Collection<Video> videos);

    /**
     * Clears all video in the queue and stops playback.
     */
    void clear();

    /**
     * Removes a video from the playback.
     *
     * @param index the video that will be removed.
     */
    void remove(int index);

    /**
     * Destroy the player - removes the underlying VideoView from the hierarchy and
     * replaces it with a new instance, so that {@link #setVideoPath} and
     * {@link #setVideoSource(Video, Source)} can be used
     * again.
     */
    void destroyPlayer();

    /**
     * Sets the video path pointed by the extension in the whole VideoPlaybackPack.
     *
     * @param videoUrl url of videos to be loaded into the player.
     */
    Video setVideoPath(String videoUrl);

    /**
     * Sets the video path pointed by the extension in the whole VideoPlaybackPack.
     * @param videoUrl path to the video.
     * @param requestHeaders optional request headers.
     */
    Video setVideoPath(String videoUrl, Map<String, String> requestHeaders);

    /**
     * Returns the DefaultSourceSelectionController object associated with the video view.
     *
     * @return the DefaultSourceSelectionController object
     */
    DefaultSourceSelectionController getSourceController();

    /**
     * This method is used to retrieve the Video object located in the specified position.
     *
     * @param position index of the Video object to fetch.
     *
     * @return Video object present in the specified position in the playlist.
     */
    Video getVideoAt(int position);

    /**
     * This method is used to retrieve the index of the current Video in the playlist
     * @return Returns the index of the current Video being played from the playlist
     */
    int getCurrentIndex();

    /**
     * Sets the current index to the specified position.
     *
     * @param index int to represent the index
     */
    void setCurrentIndex(int index);

    /**
     * Returns the current Video.
     *
     * @return the Video that is currently set in the playback.
     */
    Video getCurrentVideo();

    /**
     * Sets both the video and the source to play for it. Per destroyPlayer's documentation, this
     * can be called again after destroyPlayer.
     */
    void setVideoSource(Video video, Source source);

    /**
     * Open the source that is currently being set.
     */
    void openCurrentVideoSource();

    /**
     * Opens the specified source.
     *
     * @param source the Source object associated with a Video
     */
    void openVideo(final Video video, final Source source);

    /**
     * Returns the {@link Source} of what is currently being played.
     *
     * @return the currently playing/played {@link Source}.
     */
    Source getCurrentSource();

    /**
     * Checks whether a source has been already set.
     *
     * @return {@code true} if a {@link Source} has been set and ready to be played,
     * {@code false} otherwise.
     */
    boolean isSourceSet();

    /**
     * Checks if the playback is live.
     * @return true if the playback manager is live, false otherwise.
     */
    boolean isLive();

    /**
     * Checks if the playback has DVR, using the current manifest.
     * @return true if the playback has DVR, false otherwise
     */
    boolean hasDvr();

    /**
     * Checks if the current {@link Source} is in liveEdge.
     *
     * @return true if the current {@link Source} is in the liveEdge, false otherwise.
     */
    boolean isInLiveEdge();

    /**
     * Checks if the current {@link Source} is 360 mode-enabled
     *
     * @return true if the 360 mode is enabled, false otherwise
     */
    boolean isCurrentVideo360Mode();

    /**
     * Returns the current milliseconds of liveEdge, which is based on the current playhead position and
     * the availability window of the playback.
     * @return liveEdge in milliseconds.
     */
    long getLiveEdge();

    /**
     * Checks if playback is active or not.
     *
     * @return true if playback is active, false otherwise.
     */
    boolean isPlaying();

    /**
     * Checks if the current {@link Source} is an audioOnly stream.
     *
     * @return true if the current {@link Source} is an audio only stream, false otherwise.
     */
    boolean isPlayingAudioOnly();

    /**
     * Get the percentage of the current playing video that has been buffered.
     */
    int getBufferPercentage();

    /**
     * Returns the current playhead position.
     * @return Returns the current position which will be zero if  {@link Player} is NULL.
     */
    long getCurrentPosition();

    /**
     *
     * @param milliseconds the interval in milliseconds at which progress events are emitted.
     */
    void setProgressInterval(int milliseconds);

    /**
     * Returns the current Volume level
     * @return float for representing the volume level of the current video being played
     */
    float getVolume();

    /**
     * Returns the underlying player.
     * @return the player object.
     */
    Player getPlayer();

    /**
     * This method emites an error if the {@link Source} is null
     * or has wrong properties. Also handles exception scenarios
     * Hint: This method should be called from the media playback implementations (see ExoMediaPlayback)
     *
     * @param errorMessage the error message to emit
     * @param exception the error exception (could be null)
     */
    void emitErrorEvent(final String errorMessage, final Exception exception);

    /**
     * This method emites an error if the {@link Source} is null
     * or has wrong properties. Hint: This method should be called from the media
     * playback implementations (see ExoMediaPlayback)
     *
     * @param errorMessage the error message to emit
     */
    void emitErrorEvent(final String errorMessage);

    /**
     * A method to be called when the media is no longer being used.
     *
     * @param intent Information about the Task
     */
    void onTaskRemoved(Intent intent);

    /**
     * Returns the videos of this playback's playlist. getVideoAt, getCurrentIndex,
     * setCurrentIndex, add(int, Video) and remove all take positions in this list.
     */
    List<Video> getPlaylist();

    /**
     * Return Analytics object
     * @return Analytics object
     */
    Analytics getAnalytics();

    /**
     * Get the {@link PlaybackNotification} object
     * @return {@link PlaybackNotification} object
     */
    PlaybackNotification getNotification();

}
