package com.brightcove.player.display;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import com.brightcove.player.event.AbstractComponent;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.metadata.TextInformationFrameListener;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.Video;
import com.brightcove.player.playback.MediaPlayback;
import com.brightcove.player.view.RenderView;

/**
 * Shows a playback's video on a {@link RenderView}: receives the view's surface callbacks and
 * owns the playback, which a subclass creates in {@link #onCreatePlayback()}.
 */
public abstract class VideoDisplayComponent extends AbstractComponent implements SurfaceHolder.Callback {

    protected Context context;
    protected RenderView renderView;
    // Whether the render view currently has a surface; set by the surface callbacks.
    protected boolean hasSurface;

    private boolean shouldPlayAudioOnlyInBackground;
    private Video currentVideo;
    private Source currentSource;

    /**
     * Sets the context, render view and emitter, registers for the render view's surface
     * callbacks, then creates the playback and the listeners. Subclass fields are not yet
     * initialized while onCreatePlayback runs.
     *
     * @param renderView the view the video is drawn on; its context must wrap an Activity
     * @param eventEmitter the application's event emitter
     */
    public VideoDisplayComponent(RenderView renderView, EventEmitter eventEmitter) {
        super(eventEmitter, VideoDisplayComponent.class);
        this.context = renderView.getContext();
        this.renderView = renderView;
        renderView.getHolder().addCallback(this);
        onCreatePlayback();
        initializeListeners();
    }

    public RenderView getRenderView() {
        return renderView;
    }

    /**
     * @param shouldPlay true to keep audio playing when the surface is destroyed
     */
    public void setShouldPlayAudioOnlyInBackground(boolean shouldPlay) {
        shouldPlayAudioOnlyInBackground = shouldPlay;
    }

    public boolean shouldPlayAudioOnlyInBackground() {
        return shouldPlayAudioOnlyInBackground;
    }

    public Video getCurrentVideo() {
        return currentVideo;
    }

    public Source getCurrentSource() {
        return currentSource;
    }

    /**
     * Records the video and the source to play.
     */
    protected void setVideoSource(Video video, Source source) {
        currentVideo = video;
        currentSource = source;
    }

    /**
     * Creates the playback once and returns it; called by the constructor.
     */
    public abstract MediaPlayback<?> onCreatePlayback();

    public abstract MediaPlayback<?> createPlayback();

    public abstract MediaPlayback<?> getPlayback();

    protected abstract void initializeListeners();

    public abstract MediaPlayer getMediaPlayer();

    public abstract boolean hasDvr();

    public abstract boolean isLive();

    public abstract boolean isInLiveEdge();

    public abstract long getPlayerCurrentPosition();

    @Deprecated
    public abstract int getLiveEdge();

    public abstract long getLiveEdgeLong();

    public abstract void setTextInformationFrameListener(TextInformationFrameListener listener);

    protected abstract void openVideo(Video video, Source source);

    protected abstract void destroyPlayer();

    public abstract boolean isCurrentMediaAudioOnly();
}
