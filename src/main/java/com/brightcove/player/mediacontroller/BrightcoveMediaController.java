/*
 * Keeps one layout at a time attached to the bottom of the video view, and reads every UI update
 * from currentView, so events that arrive after a swap update whichever layout is shown. The
 * playing flag outlives swaps because show applies it to each new play button. Each inflated
 * layout wires its own play, seek and key handlers back to the video view. Progress and duration
 * events all end in setProgress, which skips values that are not known.
 */
package com.brightcove.player.mediacontroller;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brightcove.player.R;
import com.brightcove.player.event.AbstractComponent;
import com.brightcove.player.event.Default;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.event.ListensFor;
import com.brightcove.player.util.NumberUtil;
import com.brightcove.player.util.StringUtil;
import com.brightcove.player.view.BaseVideoView;

/**
 * The controls at the bottom of a video view: play/pause, a seek bar and the times. It starts
 * with its default layout; "setMediaControllerConfig" shows the config's layout instead (an ads
 * plugin's ad layout, with the same play, seek_bar, current_time and end_time views) and
 * "restoreDefaultMediaController" brings the default layout back. The seek bar follows the
 * "progressBarPlayheadPosition" and "duration" values of the progress events, after the other
 * listeners (ad plugins) have rewritten them, and dragging it seeks the view.
 */
@ListensFor(events = {
        "setMediaControllerConfig",
        "restoreDefaultMediaController",
        "progress",
        "adProgress",
        "completed",
        "videoDurationChanged",
        "didPlay",
        "didPause"})
public class BrightcoveMediaController extends AbstractComponent {

    private final BaseVideoView videoView;
    // Inflated once and reused by every restore, so the state of its seek bar lasts across ad
    // layouts.
    private final View defaultView;
    // Every update looks up its views here, so any layout shown must contain play, seek_bar,
    // current_time and end_time.
    private View currentView;
    // Replaced by each event that carries a config, even with null; an event without a config
    // leaves it unchanged.
    private MediaControllerKeyDispatcher keyDispatcher;
    // Last state reported by didPlay or didPause; show applies it so a new layout's button starts
    // with the right label.
    private boolean playing;

    public BrightcoveMediaController(BaseVideoView videoView) {
        super(videoView.getEventEmitter(), BrightcoveMediaController.class);
        this.videoView = videoView;
        defaultView = inflate(R.layout.default_media_controller);
        // Must run before any listener is added, because setPlayText and setProgress read
        // currentView.
        show(defaultView);
        // Both events go through apply; a restore ignores the config's layout id but still applies
        // its other values.
        addListener("setMediaControllerConfig", event -> apply(event, false));
        addListener("restoreDefaultMediaController", event -> apply(event, true));
        // One instance serves progress, adProgress and completed, because all three are read with
        // the same keys.
        ProgressListener progressListener = new ProgressListener();
        addListener("progress", progressListener);
        addListener("adProgress", progressListener);
        addListener("completed", progressListener);
        addListener("videoDurationChanged", new DurationListener());
        addListener("didPlay", event -> setPlayText(true));
        addListener("didPause", event -> setPlayText(false));
    }

    /**
     * @return the root of the layout shown now
     */
    public View getView() {
        return currentView;
    }

    /**
     * @return the seek bar of the default layout
     */
    public BrightcoveSeekBar getBrightcoveSeekBar() {
        // Always the default layout's bar, even while an ad layout is shown; its seek_bar must be
        // a BrightcoveSeekBar, or the generic return fails with a ClassCastException.
        return defaultView.findViewById(R.id.seek_bar);
    }

    private View inflate(int layoutId) {
        // The video view is passed only for layout params; attachToRoot is false, and show
        // attaches the view.
        View view = LayoutInflater.from(videoView.getContext()).inflate(layoutId, videoView, false);
        // Reads the view's own playing state, not the playing field, which lags until didPlay or
        // didPause arrives.
        view.findViewById(R.id.play).setOnClickListener(v -> {
            if (videoView.isPlaying()) {
                videoView.pause();
            } else {
                videoView.start();
            }
        });
        SeekBar seekBar = view.findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // Seeks only when the drag ends, using the bar's scale, whose max is the duration
                // set by setProgress.
                videoView.seekTo(bar.getProgress());
            }
        });
        // With no dispatcher this returns false, so the key is not consumed.
        view.setOnKeyListener((v, keyCode, keyEvent) -> keyDispatcher != null && keyDispatcher.dispatchKeyEvent(keyEvent));
        return view;
    }

    private void show(View view) {
        // Null only on the first call; removing the old layout keeps a single controller attached.
        if (currentView != null) {
            videoView.removeView(currentView);
        }
        currentView = view;
        videoView.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setPlayText(playing);
    }

    private void apply(Event event, boolean restoreDefault) {
        MediaControllerConfig config = (MediaControllerConfig) event.properties.get("mediaControllerConfig");
        // A missing config and layout id 0 both choose the default layout.
        int layoutId = config == null ? 0 : config.getLayoutId();
        // Non-default layouts are inflated afresh on every event, so an ad layout is never reused.
        show(restoreDefault || layoutId == 0 ? defaultView : inflate(layoutId));
        if (config != null) {
            keyDispatcher = config.getMediaControllerKeyDispatcher();
            // With the builder defaults of 0, the duration is skipped but position 0 still moves
            // the bar to the start.
            setProgress(config.getInitialPlayheadPosition(), config.getInitialDuration());
            if (config.isShowControlsOnCreation()) {
                currentView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setProgress(long position, long duration) {
        SeekBar seekBar = currentView.findViewById(R.id.seek_bar);
        // A duration of 0 or less counts as unknown and leaves the max and the end time unchanged.
        if (duration > 0) {
            seekBar.setMax(NumberUtil.safeLongToInt(duration));
            ((TextView) currentView.findViewById(R.id.end_time)).setText(StringUtil.stringForTime(duration));
        }
        // A negative position, such as the -1 from DurationListener, leaves the playhead alone; 0
        // is a real position.
        if (position >= 0) {
            seekBar.setProgress(NumberUtil.safeLongToInt(position));
            ((TextView) currentView.findViewById(R.id.current_time)).setText(StringUtil.stringForTime(position));
        }
    }

    private void setPlayText(boolean playing) {
        this.playing = playing;
        ((TextView) currentView.findViewById(R.id.play)).setText(playing ? R.string.media_controller_pause : R.string.media_controller_play);
    }

    private static long getLong(Event event, String key) {
        // Prefers the long key when present; for "duration" it reads "durationLong" first and
        // falls back to the int "duration".
        return event.properties.containsKey(key + "Long") ? event.getLongProperty(key + "Long") : event.getIntegerProperty(key);
    }

    // Default listeners run after the others, so the values are those the ad plugin rewrote.
    private class ProgressListener implements EventListener {
        @Override
        @Default
        public void processEvent(Event event) {
            // Both forms are checked, because an event with only progressBarPlayheadPositionLong
            // would otherwise fall back to the raw playheadPosition.
            long position = event.properties.containsKey("progressBarPlayheadPositionLong")
                    || event.properties.containsKey("progressBarPlayheadPosition")
                    ? getLong(event, "progressBarPlayheadPosition") : getLong(event, "playheadPosition");
            setProgress(position, getLong(event, "duration"));
        }
    }

    private class DurationListener implements EventListener {
        @Override
        @Default
        public void processEvent(Event event) {
            // The -1 makes setProgress update only the max and the end time.
            setProgress(-1, getLong(event, "duration"));
        }
    }
}
