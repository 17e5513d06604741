/*
 * Plays ad creatives through an ExoPlayer shown in a StyledPlayerView, and reports each ad both to
 * registered AdPlayer listeners and, as named events, to the content EventEmitter. A caller builds
 * the player with create, then calls loadAd to prepare a media source for one AdAsset, then playAd
 * to start it. From then on a ProgressTracker polls the player on a Handler to report progress and
 * to detect the end, while an ExoPlayer listener turns playWhenReady changes into started or
 * resumed reports. The current asset, tracker and started flag are shared state that loadAd resets
 * for each ad, and release nulls the player, context and emitter so that later calls do nothing.
 */
package com.brightcove.player.ads;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brightcove.exoplayer.R;
import com.brightcove.player.C;
import com.brightcove.player.controller.VideoPlaybackController;
import com.brightcove.player.event.AbstractComponent;
import com.brightcove.player.event.Emits;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.ListensFor;
import com.brightcove.player.model.DeliveryType;
import com.brightcove.player.network.PlayerBandwidthMeter;
import com.brightcove.player.offline.MultiDataSource;
import com.brightcove.player.util.Objects;
import com.brightcove.player.view.BaseVideoView;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ForwardingPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ExoAdPlayer implements an AdPlayer backed by ExoPlayer to play ad creatives (MP4, HLS or DASH).
 * It emits the ad break, ad progress and error events through the content EventEmitter.
 */
@Emits(events = {
        "adBreakStarted",
        "adStarted",
        "adCompleted",
        "adBreakCompleted",
        "adResumed",
        "adPaused",
        "adProgress",
        "adError",
        "willInterruptContent",
        "willResumeContent",
        "play"})
@ListensFor(events = {
        "activityPaused",
        "activityResumed",
        "fragmentPaused",
        "fragmentResumed",
        "adBreakStarted",
        "adBreakCompleted"})
public final class ExoAdPlayer extends AbstractComponent implements AdPlayer<AdAsset> {

    // Polling interval of the ProgressTracker: at 250 ms a playing ad gets about four onAdProgress
    // calls and adProgress events per second.
    private static final long DELAY_IN_MS = 250;
    private static final String TAG = ExoAdPlayer.class.getSimpleName();
    @NonNull
    private final List<Listener<AdAsset>> mListeners = new ArrayList<>();
    // Reset by loadAd and set by the first playWhenReady change to true, so later plays of the
    // same ad count as resumes.
    private boolean mHasAdStarted;
    // Follows the adBreakStarted and adBreakCompleted events heard on the emitter, and lets
    // startAd skip announcing a break that is already running.
    private boolean mIsInAdBreak = false;
    private AdAsset mAdAsset;
    // Nulled by release. loadAd then reports adError instead of loading.
    Context mContext;
    private final StyledPlayerView mAdPlayerView;
    // Nulled by release, which is why most methods check it before use.
    ExoPlayer mExoplayer;
    // Created per loaded ad and dropped when the ad completes or cannot be played. While it is
    // null, playAd does nothing.
    private ProgressTracker mProgressTracker;
    // Nulled by release. maybeEmitAdEvent then emits nothing.
    private EventEmitter mContentEventEmitter;
    // Held so that release can detach it from the player before releasing the player.
    private final Player.Listener mEventListener;
    private final PlayerBandwidthMeter mPlayerBandwidthMeter;
    // shouldHandleAdEvents gates every event sent through maybeEmitAdEvent, and
    // shouldShowPlayPauseButton decides whether the view shows its controller.
    private final AdPlayer.AdPlayerSettings mAdPlayerSettings;

    /* package */ ExoAdPlayer(@NonNull Context context,
                              @NonNull StyledPlayerView adPlayerView,
                              @NonNull EventEmitter contentEventEmitter,
                              @NonNull ExoPlayer player,
                              @NonNull PlayerBandwidthMeter playerBandwidthMeter,
                              @NonNull AdPlayerSettings adPlayerSettings) {
        // The same emitter is both the source of the lifecycle and ad break events listened for
        // below and the target of the ad events this player emits.
        super(contentEventEmitter, ExoAdPlayer.class);
        mContext = Objects.requireNonNull(context, "Context cannot be null");
        mAdPlayerView = Objects.requireNonNull(adPlayerView, "PlayerView cannot be null");
        mExoplayer = Objects.requireNonNull(player, "ExoPlayer cannot be null");
        mContentEventEmitter = Objects.requireNonNull(contentEventEmitter, "EventEmitter cannot be null");
        mPlayerBandwidthMeter = Objects
                .requireNonNull(playerBandwidthMeter, "PlayerBandwidthMeter cannot be null");
        mAdPlayerSettings = Objects.requireNonNull(adPlayerSettings, "AdPlayerSettings cannot be null");
        // The view stays hidden until an ad break starts.
        mAdPlayerView.setVisibility(View.INVISIBLE);
        mAdPlayerView.setUseController(mAdPlayerSettings.shouldShowPlayPauseButton());

        // Shows the view and keeps the screen on for the length of the break, whoever emitted the
        // event.
        this.addListener("adBreakStarted", event -> {
            mAdPlayerView.setVisibility(View.VISIBLE);
            mIsInAdBreak = true;
            mAdPlayerView.setKeepScreenOn(true);
        });

        this.addListener("adBreakCompleted", event -> {
            mAdPlayerView.setVisibility(View.INVISIBLE);
            mIsInAdBreak = false;
            mAdPlayerView.setKeepScreenOn(false);
        });

        // The view is given this wrapper rather than the raw player, so a pause from the view's
        // controls reports adPaused before the player pauses.
        Player createdPlayer = new ForwardingPlayer(mExoplayer) {
            @Override
            public void pause() {
                handleAdPaused();
                super.pause();
            }
        };

        mEventListener = new ExoplayerListener();

        mExoplayer.addListener(mEventListener);
        // Replaces the player that create set on the view with the wrapper, while player events
        // still come from the listener on the real player.
        mAdPlayerView.setPlayer(createdPlayer);
        handleLifecycleEvents();
    }

    /**
     * Create a {@link ExoAdPlayer} using the provided {@link BaseVideoView}
     */
    public static ExoAdPlayer create(@NonNull BaseVideoView baseVideoView) {
        // Falls back to default settings.
        return create(baseVideoView, new AdPlayer.AdPlayerSettings.Builder().build());
    }

    /**
     * Create an {@link ExoAdPlayer} using the provided {@link BaseVideoView} and
     * {@link AdPlayerSettings}
     *
     * @param baseVideoView     Brightcove component hosting your VideoView derived from
     *                          {@link BaseVideoView} (ie: {@link com.brightcove.player.view.BrightcoveExoPlayerVideoView})
     * @param adPlayerSettings  the desired {@link AdPlayerSettings} to define non-default parameters.
     *                          Must not be null.
     * @return A new {@link ExoAdPlayer}. Must not be null.
     */
    public static ExoAdPlayer create(@NonNull BaseVideoView baseVideoView,
                                     @NonNull AdPlayer.AdPlayerSettings adPlayerSettings) {
        // The video view serves both as the container the ad view is inflated into and as the
        // source of the content emitter.
        return create(baseVideoView, baseVideoView.getEventEmitter(), adPlayerSettings);
    }

    /**
     * Create an {@link ExoAdPlayer} using the provided {@link ViewGroup}, {@link EventEmitter}
     * and {@link AdPlayerSettings}.
     *
     * @param adContainerVg     the {@link ViewGroup} inside which the ad player view
     *                          will be created in order to playback your ad creatives. Must not be null.
     * @param contentEventEmitter the {@link EventEmitter} associated to the main video content, which the
     *                          ad player will use to emit events.
     * @param adPlayerSettings  the desired {@link AdPlayerSettings} to define non-default parameters.
     *                          If null, default settings will be applied.
     * @return A new {@link ExoAdPlayer}. Must not be null.
     */
    public static ExoAdPlayer create(@NonNull ViewGroup adContainerVg,
                                     @NonNull EventEmitter contentEventEmitter,
                                     @Nullable AdPlayerSettings adPlayerSettings) {
        ViewGroup adContainer = Objects.requireNonNull(adContainerVg, "ViewGroup cannot be null");
        // A null settings argument is replaced by defaults, unlike the BaseVideoView overload.
        AdPlayerSettings settings = adPlayerSettings != null ? adPlayerSettings : new AdPlayerSettings.Builder().build();
        Context context = adContainer.getContext();
        ExoPlayer exoplayer = new ExoPlayer.Builder(context).build();
        // With a non-null root, inflate attaches the layout to the container and returns the
        // container, so the player view is found within it.
        View adView = LayoutInflater.from(context).inflate(R.layout.brightcove_ad_player, adContainer);
        StyledPlayerView playerView = adView.findViewById(R.id.player_view);
        playerView.setPlayer(exoplayer);
        return new ExoAdPlayer(
                context,
                playerView,
                contentEventEmitter,
                exoplayer,
                new PlayerBandwidthMeter(context, new Handler(), (elapsedMs, bytesTransferred, bitrateEstimate) -> {
                }),
                settings);
    }

    @Override
    public void loadAd(@NonNull AdAsset adAsset) {
        // Reached after release, which nulls both fields. The error goes straight to the inherited
        // emitter, so shouldHandleAdEvents does not gate it.
        if (mExoplayer == null || mContext == null) {
            Map<String, Object> properties = new HashMap<>();
            properties.put("error", "The ad cannot be played because the ExoPlayer or the context is null");
            eventEmitter.emit("adError", properties);
        } else {
            // Ensures that the first play of the new ad reports started, not resumed.
            mHasAdStarted = false;
            this.mAdAsset = adAsset;
            mProgressTracker = new ProgressTracker(mExoplayer);

            // HTTP requests carry the player's user agent, feed the bandwidth meter, time out
            // after 8 seconds to connect or read, and may follow redirects between HTTP and HTTPS.
            DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
            dataSourceFactory.setUserAgent(C.HTTP_USER_AGENT);
            dataSourceFactory.setTransferListener(mPlayerBandwidthMeter);
            dataSourceFactory.setConnectTimeoutMs(8000);
            dataSourceFactory.setReadTimeoutMs(8000);
            dataSourceFactory.setAllowCrossProtocolRedirects(true);

            DataSource.Factory dataSource =
                    buildDataSourceFactory(mContext, dataSourceFactory, mPlayerBandwidthMeter);
            MediaSource mediaSource = getMediaSource(adAsset, dataSource);
            // An ad of any other delivery type has no media source: it is left unplayed, with no
            // tracker for playAd to start, and its listeners get the error as for a player error.
            if (mediaSource == null) {
                mProgressTracker = null;
                emitError(adAsset, new IllegalStateException("Unsupported type: " + adAsset.getDeliveryType()));
                return;
            }
            // Emitted before the source is set, so it precedes the adStarted that playAd leads to.
            maybeEmitAdEvent("willInterruptContent");
            this.mExoplayer.setMediaSource(mediaSource);
            // Preparing does not start playback. playAd does that by setting playWhenReady.
            this.mExoplayer.prepare();
        }
    }

    @Override
    public void addListener(@NonNull Listener<AdAsset> listener) {
        // The list keeps duplicates, and its order is the order in which every callback is
        // delivered.
        mListeners.add(listener);
    }



    @Override
    public void removeListener(@NonNull Listener<AdAsset> listener) {
        // Removes one occurrence of the listener.
        mListeners.remove(listener);
    }

    @Override
    public void playAd() {
        if (mExoplayer != null && mProgressTracker != null) {
            // A position of 0 is taken as a fresh ad, which may open the ad break. Any other
            // position is treated as a resume of the current ad. A completed ad has no tracker,
            // so it is neither started nor resumed again.
            if (mExoplayer.getCurrentPosition() == 0) {
                startAd();
            } else {
                resumeAd();
            }
        }
    }

    @Override
    public void pauseAd() {
        // The playWhenReady check makes repeated pause signals, such as activityPaused followed by
        // fragmentPaused, report adPaused only once.
        if (mExoplayer != null && mExoplayer.getPlayWhenReady()) {
            mExoplayer.setPlayWhenReady(false);
            handleAdPaused();
        }
    }

    @Override
    public void seekTo(long position) {
        if (mExoplayer != null) {
            // The position is in milliseconds, as ExoPlayer takes it.
            mExoplayer.seekTo(position);
        }
    }

    @Override
    public void release() {
        // Detaching the player listener before releasing the player means no callback can arrive
        // for the released player.
        removePlayerView(mAdPlayerView);
        if (mExoplayer != null) {
            mExoplayer.removeListener(mEventListener);
            mExoplayer.release();
        }
        mListeners.clear();
        mContext = null;
        mExoplayer = null;
        // mAdPlayerView is final and is not cleared, and a second release finds the view without a
        // parent and skips the removal.
        mContentEventEmitter = null;
    }

    @Override
    public void skipAd() {
        if (mExoplayer != null) {
            // Seeking to the duration moves the ad to its end. adCompleted then stops the tracker
            // before it can see the ended state, so listeners get onAdSkipped instead of
            // onAdCompleted.
            mExoplayer.seekTo(mExoplayer.getDuration());
        }

        if (mAdAsset != null) {
            adCompleted(mAdAsset);
            for (Listener<AdAsset> listener : mListeners) {
                listener.onAdSkipped(mAdAsset);
            }
        }
    }

    // Stops the player without emitting events. The tracker's next run then sees the idle state
    // and stops polling without reporting completion.
    public void stop() {
        if (mExoplayer != null) {
            mExoplayer.stop();
        }

        if ((mAdAsset != null) && (mAdAsset.isLastAdInAdBreak())) {
            mAdPlayerView.setVisibility(View.INVISIBLE);
        }
    }

    private void maybeEmitAdEvent(String eventType) {
        maybeEmitAdEvent(eventType, null);
    }

    private void maybeEmitAdEvent(String eventType,
                                  Map<String, Object> properties) {
        // Emits nothing after release or when the settings turn off ad event handling. Listener
        // callbacks elsewhere are not affected.
        if (mContentEventEmitter != null && mAdPlayerSettings.shouldHandleAdEvents()) {
            if (properties != null) {
                mContentEventEmitter.emit(eventType, properties);
            } else {
                mContentEventEmitter.emit(eventType);
            }
        }
    }

    private void startAd() {
        if (mExoplayer != null) {
            // Only the first ad of a break, outside a break already announced, opens one. Later
            // ads in the break just start playing.
            if (mAdAsset != null && mAdAsset.isFirstAdInAdBreak() && !mIsInAdBreak && mContentEventEmitter != null) {
                // When the playback controller has ads disabled, adBreakStarted is still emitted
                // but the view is not shown here.
                if (!areAdsDisabled()) {
                    mAdPlayerView.setVisibility(View.VISIBLE);
                }
                Map<String, Object> properties = new HashMap<>(1);
                properties.put("adId", mAdAsset.getAdId());
                maybeEmitAdEvent("adBreakStarted", properties);
            }

            // Turning playWhenReady from false to true makes the player listener report adStarted
            // or adResumed.
            mExoplayer.setPlayWhenReady(true);
            // Posts the first poll, which then reschedules itself every DELAY_IN_MS.
            mProgressTracker.start();
        }
    }

    private void resumeAd() {
        if (mExoplayer != null) {
            // Setting it only when it is false avoids a second adResumed for an ad already
            // playing.
            if (!mExoplayer.getPlayWhenReady()) {
                mExoplayer.setPlayWhenReady(true);
            }
        }
    }

    public int getAdPlayerViewVisibility() {
        // Returns View.VISIBLE or View.INVISIBLE as set by this class.
        return mAdPlayerView.getVisibility();
    }

    private Map<String, Object> getAdAssetProperties(AdAsset adAsset, long currentPosition,
                                                     long duration) {
        // Position and duration are ExoPlayer milliseconds, stored under both the plain and the
        // Long key with the same long value.
        Map<String, Object> properties = new HashMap<>(4);
        properties.put("playheadPosition", currentPosition);
        properties.put("playheadPositionLong", currentPosition);
        properties.put("duration", duration);
        properties.put("durationLong", duration);
        properties.put("adId", adAsset.getAdId());
        properties.put("adTitle", adAsset.getAdTitle());
        return properties;
    }

    private void handleLifecycleEvents() {
        // Host pause events pause the ad, and host resume events go through playAd, which resumes
        // it or starts it from position 0.
        this.addListener("activityPaused", event -> pauseAd());
        this.addListener("fragmentPaused", event -> pauseAd());
        this.addListener("activityResumed", event -> playAd());
        this.addListener("fragmentResumed", event -> playAd());
    }

    private void removePlayerView(StyledPlayerView playerView) {
        playerView.setVisibility(View.INVISIBLE);
        ViewParent viewParent = playerView.getParent();

        // Climbs past any non-ViewGroup parents to the first ViewGroup that can remove the view.
        while (viewParent != null && (!(viewParent instanceof ViewGroup))) {
            viewParent = viewParent.getParent();
        }

        if (viewParent != null) {
            ViewGroup parentViewGroup = (ViewGroup) viewParent;
            // The player view's own children are cleared before it is detached.
            playerView.removeAllViews();
            parentViewGroup.removeView(playerView);
        }
    }

    private void adCompleted(AdAsset adAsset) {
        if (mExoplayer != null) {
            // Pausing here stops the ad before the end events go out. For a skipped ad it also
            // halts playback after the seek.
            mExoplayer.setPlayWhenReady(false);
        }
        // The ad is over, skipped or played to its end: its tracker stops polling, so it cannot
        // report the ad again or report the next one, and playAd no longer resumes it.
        if (mProgressTracker != null) {
            mProgressTracker.handler.removeCallbacks(mProgressTracker);
            mProgressTracker = null;
        }

        if (mContentEventEmitter != null) {
            maybeEmitAdEvent("adCompleted");

            // Only the last ad of a break hides the view and closes the break. For a postroll, no
            // play event follows willResumeContent.
            if (adAsset.isLastAdInAdBreak() && mContentEventEmitter != null) {
                mAdPlayerView.setVisibility(View.INVISIBLE);
                Map<String, Object> properties = new HashMap<>(1);
                properties.put("adId", adAsset.getAdId());
                maybeEmitAdEvent("adBreakCompleted", properties);
                maybeEmitAdEvent("willResumeContent");
                if (adAsset.getAdType() != AdAsset.AdType.POSTROLL) {
                    maybeEmitAdEvent("play");
                }
            }
        }
    }

    private void handleAdStarted() {
        // Listeners are told before the adStarted event is emitted.
        if (mExoplayer != null && mAdAsset != null) {
            for (Listener<AdAsset> adAssetListener : mListeners) {
                adAssetListener.onAdStarted(mAdAsset);
            }

            if (mContentEventEmitter != null) {
                maybeEmitAdEvent("adStarted");
            }
        }
    }

    private void handleAdResumed() {
        // Unlike adStarted, the adResumed event carries the playhead and duration.
        if (mExoplayer != null && mAdAsset != null) {
            for (Listener<AdAsset> adAssetListener : mListeners) {
                adAssetListener.onAdResumed(mAdAsset);
            }

            if (mAdAsset != null && mContentEventEmitter != null) {
                Map<String, Object> properties = getAdAssetProperties(
                    mAdAsset,
                    mExoplayer.getCurrentPosition(),
                    mExoplayer.getDuration()
                );
                maybeEmitAdEvent("adResumed", properties);
            }
        }
    }

    private void handleAdPaused() {
        // Reached from pauseAd and from a pause through the view's controls. Listeners hear it
        // even when events are gated off.
        if (mExoplayer != null && mAdAsset != null) {
            for (Listener<AdAsset> adAssetListener : mListeners) {
                adAssetListener.onAdPaused(mAdAsset);
            }

            if (mAdAsset != null) {
                Map<String, Object> properties = getAdAssetProperties(
                    mAdAsset,
                    mExoplayer.getCurrentPosition(),
                    mExoplayer.getDuration()
                );
                maybeEmitAdEvent("adPaused", properties);
            }
        }
    }

    private boolean areAdsDisabled() {
        // Without a BaseVideoView ancestor or a playback controller, ads count as enabled.
        BaseVideoView baseVideoView = getVideoView();

        if (baseVideoView != null) {
            VideoPlaybackController videoPlaybackController = baseVideoView.getPlaybackController();
            return videoPlaybackController != null && videoPlaybackController.isAdsDisabled();
        }

        return false;
    }

    // Finds the closest BaseVideoView among the ancestors of the ad player view.
    private BaseVideoView getVideoView() {
        BaseVideoView videoView = null;
        for (ViewParent viewParent = mAdPlayerView.getParent(); viewParent != null; viewParent = viewParent.getParent()) {
            if (viewParent instanceof BaseVideoView) {
                videoView = (BaseVideoView) viewParent;
                break;
            }
        }
        return videoView;
    }

    // Polls one player on a Handler bound to the thread that built it, which is the thread that
    // called loadAd.
    private class ProgressTracker implements Runnable {

        private final Handler handler;
        private final Player player;

        ProgressTracker(Player playerToTrack) {
            player = playerToTrack;
            handler = new Handler();
        }

        public void start() {
            handler.post(this);
        }

        @Override
        public void run() {
            // A missing player is treated as idle, which ends the polling.
            int playerState = (player == null) ? Player.STATE_IDLE : player.getPlaybackState();

            if (mAdAsset != null) {
                // Idle and ended states end the polling by not reposting. Only the ended state
                // reports completion, first through adCompleted and then to listeners.
                if (playerState == ExoPlayer.STATE_IDLE || playerState == ExoPlayer.STATE_ENDED) {
                    if (playerState == ExoPlayer.STATE_ENDED) {
                        adCompleted(mAdAsset);
                        for (Listener<AdAsset> adAssetListener : mListeners) {
                            adAssetListener.onAdCompleted(mAdAsset);
                        }
                    }
                } else {
                    // Buffering or paused states keep polling without reporting, so progress
                    // resumes when the ad plays again.
                    if (player.getPlayWhenReady() && playerState == ExoPlayer.STATE_READY) {
                        final long currentPlaybackPosition = player.getCurrentPosition();

                        for (Listener<AdAsset> adAssetListener : mListeners) {
                            adAssetListener.onAdProgress(currentPlaybackPosition, mAdAsset);
                        }

                        if (mExoplayer != null) {
                            // Builds the same keys and values as getAdAssetProperties, read from
                            // the shared player field.
                            Map<String, Object> properties = new HashMap<>(4);
                            properties.put("playheadPosition", mExoplayer.getCurrentPosition());
                            properties.put("playheadPositionLong", mExoplayer.getCurrentPosition());
                            properties.put("duration", mExoplayer.getDuration());
                            properties.put("durationLong", mExoplayer.getDuration());
                            properties.put("adId", mAdAsset.getAdId());
                            properties.put("adTitle", mAdAsset.getAdTitle());
                            maybeEmitAdEvent("adProgress", properties);
                        }
                    }

                    handler.postDelayed(this, DELAY_IN_MS);
                }
            }
        }
    }

    private class ExoplayerListener implements Player.Listener {

        /**
         * Called only when the value changes, so setting true twice reports the ad once.
         */
        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            if (mAdAsset != null && playWhenReady) {
                if (mExoplayer != null) {
                    // The first start of the ad counts as started, later ones as resumed.
                    if (!mHasAdStarted) {
                        mHasAdStarted = true;
                        handleAdStarted();
                    } else {
                        handleAdResumed();
                    }
                }
            }
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            // The duration is passed on only once it is known, so TIME_UNSET never reaches
            // listeners.
            if (mExoplayer != null && mExoplayer.getDuration() != com.google.android.exoplayer2.C.TIME_UNSET) {
                for (Listener<AdAsset> adAssetListener : mListeners) {
                    adAssetListener.onDurationChanged(mExoplayer.getDuration());
                }
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            // Player errors go to listeners only. No adError event is emitted for them.
            if (mAdAsset != null) {
                emitError(mAdAsset, error);
            }
        }
    }

    private void emitError(AdAsset adAsset, Exception error) {
        // Each listener gets both forms of onError, the plain one first.
        for (Listener<AdAsset> adAssetListener : mListeners) {
            adAssetListener.onError(error);
            adAssetListener.onError(adAsset, error);
        }
    }

    private static MediaSource getMediaSource(AdAsset adAsset, DataSource.Factory dataSourceFactory) {
        MediaSource mediaSource = null;
        DeliveryType deliveryType = adAsset.getDeliveryType();
        // A null delivery type makes this switch throw a NullPointerException. Any type other than
        // MP4, HLS or DASH is logged and yields null, which loadAd reports as an error.
        switch (deliveryType) {
            case MP4:
                mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(Uri.parse(adAsset.getUrl())));
                break;
            case HLS:
                mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(Uri.parse(adAsset.getUrl())));
                break;
            case DASH:
                mediaSource = new DashMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(Uri.parse(adAsset.getUrl())));
                break;
            default:
                Log.e(TAG, "Error creating MediaSource",
                        new IllegalStateException("Unsupported type: " + deliveryType));
        }
        return mediaSource;
    }

    private static DataSource.Factory buildDataSourceFactory(Context context,
                                                             HttpDataSource.Factory httpDatasourceFactory,
                                                             PlayerBandwidthMeter playerBandwidthMeter) {
        // The HTTP factory built in loadAd and the bandwidth meter are handed on to
        // MultiDataSource.Factory.
        return new MultiDataSource.Factory(context,
                httpDatasourceFactory,
                playerBandwidthMeter);
    }
}
