package com.brightcove.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import com.brightcove.player.display.ExoPlayerVideoDisplayComponent;
import com.brightcove.player.event.EventEmitterImpl;

/**
 * A video view that plays with ExoPlayer: it creates its event emitter, a {@link RenderView}
 * child and the {@link ExoPlayerVideoDisplayComponent} drawing on it. Its context must wrap an
 * Activity.
 */
public class BrightcoveExoPlayerVideoView extends BaseVideoView {

    public BrightcoveExoPlayerVideoView(Context context) {
        this(context, null);
    }

    public BrightcoveExoPlayerVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        eventEmitter = new EventEmitterImpl();
        RenderView renderView = new RenderView(context);
        // The display component reads the render view's parent, so the view is added first.
        addView(renderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setVideoDisplay(new ExoPlayerVideoDisplayComponent(renderView, eventEmitter));
    }
}
