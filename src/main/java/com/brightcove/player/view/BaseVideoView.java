package com.brightcove.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.brightcove.player.controller.DefaultSourceSelectionController;
import com.brightcove.player.controller.VideoPlaybackController;
import com.brightcove.player.display.VideoDisplayComponent;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.mediacontroller.BrightcoveMediaController;
import com.brightcove.player.model.Video;
import com.brightcove.player.playback.MediaPlayback;
import com.brightcove.player.util.NumberUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The view an app puts on screen to play videos. It owns the event emitter, the display component
 * with its playback, and the playback controller; a subclass creates them and hands them over
 * through {@link #setVideoDisplay}. The transport methods emit the events the playback acts on.
 */
public abstract class BaseVideoView extends FrameLayout {

    protected EventEmitter eventEmitter;
    protected VideoDisplayComponent videoDisplay;
    protected VideoPlaybackController playbackController;
    protected BrightcoveMediaController mediaController;
    // From the last videoDurationChanged event; -1 until one arrives.
    private long durationLong = -1L;

    public BaseVideoView(Context context) {
        super(context);
    }

    public BaseVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Takes the display component built on this view's emitter and creates the playback
     * controller and the media controller.
     */
    protected void setVideoDisplay(VideoDisplayComponent videoDisplay) {
        this.videoDisplay = videoDisplay;
        playbackController = new VideoPlaybackController(eventEmitter);
        mediaController = new BrightcoveMediaController(this);
        eventEmitter.on("videoDurationChanged", event -> durationLong = event.getLongProperty("durationLong"));
    }

    public EventEmitter getEventEmitter() {
        return eventEmitter;
    }

    public VideoDisplayComponent getVideoDisplay() {
        return videoDisplay;
    }

    public MediaPlayback<?> getPlayback() {
        return videoDisplay.getPlayback();
    }

    public DefaultSourceSelectionController getSourceController() {
        return getPlayback().getSourceController();
    }

    public VideoPlaybackController getPlaybackController() {
        return playbackController;
    }

    public BrightcoveMediaController getBrightcoveMediaController() {
        return mediaController;
    }

    /**
     * Adds a video at the end of the playlist.
     */
    public void add(Video video) {
        getPlayback().add(video);
    }

    /**
     * Removes every video and stops playback.
     */
    public void clear() {
        getPlayback().clear();
    }

    public boolean isPlaying() {
        return getPlayback().isPlaying();
    }

    /**
     * @return the playhead position in milliseconds
     */
    public long getCurrentPosition() {
        return getPlayback().getCurrentPosition();
    }

    /**
     * @return the current video's duration in milliseconds, -1 while it is unknown
     */
    public int getDuration() {
        return NumberUtil.safeLongToInt(durationLong);
    }

    public long getDurationLong() {
        return durationLong;
    }

    /**
     * Starts or resumes playback of the current video.
     */
    public void start() {
        eventEmitter.emit("play");
    }

    public void pause() {
        eventEmitter.emit("pause");
    }

    /**
     * Stops playback; it resumes with {@link #start()}.
     */
    public void stopPlayback() {
        eventEmitter.emit("stop");
    }

    /**
     * Moves the playhead of the current video.
     *
     * @param positionMs the position in milliseconds
     */
    public void seekTo(long positionMs) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("seekPosition", NumberUtil.safeLongToInt(positionMs));
        properties.put("seekPositionLong", positionMs);
        eventEmitter.emit("seekTo", properties);
    }

    /**
     * Shows or hides the media controls.
     */
    public void toggleMediaControlsVisibility() {
        View controls = mediaController == null ? null : mediaController.getView();
        if (controls != null) {
            controls.setVisibility(controls.getVisibility() == VISIBLE ? GONE : VISIBLE);
        }
    }
}
