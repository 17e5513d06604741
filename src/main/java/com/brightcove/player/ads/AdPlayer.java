package com.brightcove.player.ads;

/**
 * An {@code AdPlayer} provides the functionality to play advertisements.
 *
 * @param <T> {@code AdAsset} or {@code VideoAd}
 */
public interface AdPlayer<T> {

    /**
     * Add a Listener that will be notified of AdPlayer related events.
     *
     * @param listener the listener to add
     */
    void addListener(Listener<T> listener);

    /**
     * Remove a listener from the set of listeners registered to listen for AdPlayer related events.
     *
     * @param listener the listener to remove
     */
    void removeListener(Listener<T> listener);

    /**
     * Loads the provided ad
     *
     * @param ad Ad to load and play
     */
    void loadAd(T ad);

    /**
     * Play the current ad
     */
    void playAd();

    /**
     * Pause the current ad
     */
    void pauseAd();

    /**
     * Skip the current ad
     */
    void skipAd();

    /**
     * Seek the current ad to the specified position
     *
     * @param position in Millis to seek the current ad
     */
    void seekTo(long position);

    /**
     * Indicate that the ad player is no longer used. Should clean up any relevant resources used by this class
     */
    void release();

    /**
     * Settings for configuring the ad player.
     */
    class AdPlayerSettings {
        /**
         * Both flags are written only by Builder.build(). There are no setters, so a settings
         * object does not change after it is built.
         */
        private boolean mHandleAdEvents;
        private boolean mShowPlayPauseButton;

        /**
         * Private so that settings can only come from Builder, which supplies the defaults.
         */
        private AdPlayerSettings() {
        }

        /**
         * True unless handleAdEvents(false) was the last value given to the builder before
         * build().
         */
        public boolean shouldHandleAdEvents() {
            return mHandleAdEvents;
        }

        /**
         * True unless showPlayPauseButton(false) was the last value given to the builder before
         * build().
         */
        public boolean shouldShowPlayPauseButton() {
            return mShowPlayPauseButton;
        }

        /**
         * Setters return the builder so calls can be chained. For example, new
         * Builder().handleAdEvents(false).build() gives event handling off and the play/pause
         * button on.
         */
        public static class Builder {

            /**
             * Both options default to true. An unconfigured builder enables event handling and the
             * play/pause button.
             */
            boolean handleAdEvents = true;
            boolean showPlayPauseButton = true;

            /**
             * Tell the ad player whether ad events should be handled.
             * <p>
             * By default, this is true.
             *
             * @param shouldHandle Whether or not to handle ad events.
             * @return the Builder instance.
             */
            public Builder handleAdEvents(boolean shouldHandle) {
                // Later calls overwrite earlier ones; only the value held at build() time counts.
                handleAdEvents = shouldHandle;
                return this;
            }

            /**
             * Specify whether the ad player should display a play/pause button.
             * <p>
             * By default, this is true.
             *
             * @param shouldShow Whether or not to show the play/pause button.
             * @return the Builder instance.
             */
            public Builder showPlayPauseButton(boolean shouldShow) {
                showPlayPauseButton = shouldShow;
                return this;
            }

            /**
             * Copies the current values into a new object on each call. The builder can be reused,
             * and later setter calls do not alter settings already built.
             */
            public AdPlayerSettings build() {
                final AdPlayerSettings settings = new AdPlayerSettings();
                settings.mHandleAdEvents = handleAdEvents;
                settings.mShowPlayPauseButton = showPlayPauseButton;
                return settings;
            }
        }
    }

    /**
     * Interface definition for AdPlayer events.
     */
    interface Listener<T> {

        /**
         * Called when the duration of the media is changed.
         *
         * @param duration of the current media/ad in Millis
         */
        void onDurationChanged(final long duration);

        /**
         * Called when an ad is started.
         *
         * @param ad current ad being played
         */
        void onAdStarted(final T ad);

        /**
         * Called when an ad completes.
         *
         * @param ad current ad that completed
         */
        void onAdCompleted(final T ad);

        /**
         * Called when an ad is paused.
         *
         * @param ad current ad being paused
         */
        void onAdPaused(final T ad);

        /**
         * Called when an ad is resumed.
         *
         * @param ad current ad being resumed
         */
        void onAdResumed(final T ad);

        /**
         * Called repeatedly from a timer tracking the progress (playback time) of the current
         * ad asset.
         *
         * @param position current position of the playback in Millis
         * @param ad       current ad being played
         */
        void onAdProgress(final long position, final T ad);

        /**
         * Called when an error occurs during playback of an ad.
         *
         * @param ad current ad being played
         * @param e  exception
         */
        void onError(final T ad, final Exception e);

        /**
         * Called when the current ad is skipped.
         *
         * @param ad current ad being played
         */
        void onAdSkipped(final T ad);

        /**
         * @param e exception. Deprecated, please use
         *          {@code void onError(final T ad, final Exception e)} instead.
         */
        @Deprecated
        default void onError(final Exception e) {
            // No-op by default.
        }
    }
}
