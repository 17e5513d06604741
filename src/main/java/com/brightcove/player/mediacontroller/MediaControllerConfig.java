/*
 * Immutable settings that the nested Builder copies in at build(), so a builder can be changed or
 * reused without affecting configs already built. Unset values default to 0, false or null. The
 * media controller reads the layout id, key dispatcher, initial playhead and duration, and
 * showControlsOnCreation each time it applies a config.
 */
package com.brightcove.player.mediacontroller;

/**
 * What the {@link BrightcoveMediaController} shows when it gets a "setMediaControllerConfig" or
 * "restoreDefaultMediaController" event: a layout (0 = the default one), the duration and
 * playhead position to start from, and whether to show the controls at once.
 */
public final class MediaControllerConfig {

    /**
     * On the seek bar's scale; the controller applies it only when it is above 0, so the default 0
     * leaves the current max in place.
     */
    private final long initialDuration;
    /**
     * The controller applies it whenever it is 0 or more, so the default 0 moves the bar to the
     * start.
     */
    private final long initialPlayheadPosition;
    /**
     * When true the controller makes the shown layout VISIBLE; false leaves the visibility as it
     * is rather than hiding it.
     */
    private final boolean showControlsOnCreation;
    private final boolean showControlsWhenAdIsPlaying;
    private final MediaControllerKeyDispatcher mediaControllerKeyDispatcher;
    private final int layoutId;

    /**
     * Copies each field, so setter calls made on the builder afterwards do not reach this config.
     */
    private MediaControllerConfig(Builder builder) {
        initialDuration = builder.initialDuration;
        initialPlayheadPosition = builder.initialPlayheadPosition;
        showControlsOnCreation = builder.showControlsOnCreation;
        showControlsWhenAdIsPlaying = builder.showControlsWhenAdIsPlaying;
        mediaControllerKeyDispatcher = builder.mediaControllerKeyDispatcher;
        layoutId = builder.layoutId;
    }

    public long getInitialDuration() {
        return initialDuration;
    }

    public long getInitialPlayheadPosition() {
        return initialPlayheadPosition;
    }

    public boolean isShowControlsOnCreation() {
        return showControlsOnCreation;
    }

    public boolean isShowControlsWhenAdIsPlaying() {
        return showControlsWhenAdIsPlaying;
    }

    /**
     * @return the dispatcher of the controller's key events, or null
     */
    public MediaControllerKeyDispatcher getMediaControllerKeyDispatcher() {
        return mediaControllerKeyDispatcher;
    }

    /**
     * @return the layout resource to show, or 0 for the controller's default layout
     */
    public int getLayoutId() {
        return layoutId;
    }

    /**
     * Setters return the builder for chaining; build can be called more than once, and each call
     * gives a separate config holding the current values.
     */
    public static class Builder {

        private long initialDuration;
        private long initialPlayheadPosition;
        private boolean showControlsOnCreation;
        private boolean showControlsWhenAdIsPlaying;
        private MediaControllerKeyDispatcher mediaControllerKeyDispatcher;
        private int layoutId;

        public Builder setInitialDuration(long initialDuration) {
            this.initialDuration = initialDuration;
            return this;
        }

        public Builder setInitialPlayheadPosition(long initialPlayheadPosition) {
            this.initialPlayheadPosition = initialPlayheadPosition;
            return this;
        }

        public Builder setShowControlsOnCreation(boolean showControlsOnCreation) {
            this.showControlsOnCreation = showControlsOnCreation;
            return this;
        }

        public Builder setShowControlsWhenAdIsPlaying(boolean showControlsWhenAdIsPlaying) {
            this.showControlsWhenAdIsPlaying = showControlsWhenAdIsPlaying;
            return this;
        }

        /**
         * Null is allowed; the controller then leaves key events unconsumed while this config is
         * shown.
         */
        public Builder setMediaControllerKeyDispatcher(MediaControllerKeyDispatcher dispatcher) {
            mediaControllerKeyDispatcher = dispatcher;
            return this;
        }

        public Builder setLayoutId(int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        public MediaControllerConfig build() {
            return new MediaControllerConfig(this);
        }
    }
}
