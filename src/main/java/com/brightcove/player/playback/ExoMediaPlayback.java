/*
 * Drives one ExoPlayer instance from event-bus commands and turns the player's callbacks back into
 * bus events. Videos added to the playlist each get a source through the source controller and
 * become PlaybackMediaItem objects; the playlist, mediaItems and the player's own item list are
 * kept in the same order, so one index addresses all three. The player is built lazily by
 * createExoPlayer, and list and player changes run on the main thread through awaitOnUi. Player
 * callbacks flow into reportPlayerState and the transition handlers, while the playerStatePoller
 * on the main looper emits didPlay and then progress. Live streams map player time onto a relative
 * timeline through liveStreamStartTime, minPosition and maxPosition, and expired manifests are
 * reloaded synchronously from the catalog by refresh.
 */
package com.brightcove.player.playback;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.brightcove.player.C;
import com.brightcove.player.analytics.Analytics;
import com.brightcove.player.captioning.BrightcoveCaptionFormat;
import com.brightcove.player.config.AllocatorConfig;
import com.brightcove.player.config.LoadControlConfig;
import com.brightcove.player.controller.DefaultSourceSelectionController;
import com.brightcove.player.controller.ExoPlayerSourceSelector;
import com.brightcove.player.controller.NoSourceFoundException;
import com.brightcove.player.display.ExoPlayerVideoDisplayComponent;
import com.brightcove.player.drm.ExoPlayerDrmSessionManager;
import com.brightcove.player.drm.WidevineMediaDrmCallback;
import com.brightcove.player.edge.Catalog;
import com.brightcove.player.edge.VideoListener;
import com.brightcove.player.event.AbstractComponent;
import com.brightcove.player.event.Default;
import com.brightcove.player.event.Emits;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.event.ListensFor;
import com.brightcove.player.event.RegisteringEventEmitter;
import com.brightcove.player.model.DeliveryType;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.Video;
import com.brightcove.player.network.HttpRequestConfig;
import com.brightcove.player.network.PlayerBandwidthMeter;
import com.brightcove.player.offline.MultiDataSource;
import com.brightcove.player.render.InclusiveHEVCVideoTrackSelectionOverride;
import com.brightcove.player.render.SelectionOverrideCreator;
import com.brightcove.player.render.TrackSelectionOverrideCreator;
import com.brightcove.player.render.TrackSelectorHelper;
import com.brightcove.player.util.Convert;
import com.brightcove.player.util.EventUtil;
import com.brightcove.player.util.MediaSourceUtil;
import com.brightcove.player.util.NumberUtil;
import com.brightcove.player.util.Objects;
import com.brightcove.player.util.VideoUtil;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.IllegalSeekPositionException;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.google.android.exoplayer2.C.DATA_TYPE_MEDIA;
import static com.google.android.exoplayer2.C.TIME_UNSET;
import static com.google.android.exoplayer2.C.TRACK_TYPE_AUDIO;
import static com.google.android.exoplayer2.C.TRACK_TYPE_TEXT;
import static com.google.android.exoplayer2.C.TRACK_TYPE_VIDEO;

/**
 * <p>
 * The engine that powers the Brightcove SDK. Wraps the ExoPlayer library to
 * provide advanced media playback capabilities to Android devices. This class handles
 * media playback.
 *
 * <p>
 * <em>NOTE: You should not call this class directly but instead go through the
 *          {@link com.brightcove.player.view.DefaultBrightcoveVideoView} viewgroup
 *          which will call this class for you.</em>
 *
 * <p>
 * <h2>Notifications</h2>
 * Developers should register for and handle the events emitted through the {@link EventEmitter}.
 */
@Emits(events = {
        "bufferedUpdate",
        "completed",
        "didInterruptContent",
        "didPause",
        "didPlay",
        "didResumeContent",
        "didSeekTo",
        "didSetSource",
        "didStop",
        "error",
        "pause",
        "play",
        "progress",
        "sourceNotPlayable",
        "stop",
        "videoDurationChanged",
        "willChangeVideo",
        "addAnalyticsBaseParams",
        "analyticsVideoEngagement",
        "audioTracks",
        "bufferingCompleted",
        "bufferingStarted",
        "caption",
        "captionsLanguages",
        "toggleClosedCaptions",
        "seekToIncorrectTargetValue",
        "didChangeList",
        "setVideo",
        "setSource",
        "selectSource",
        "didSelectSource",
        "didSetVideo",
        "sourceNotFound",
        "setVideoStill",
        "volumeChange",
        "renditionChanged"
})
@ListensFor(events = {
        "pause",
        "play",
        "seekTo",
        "setSource",
        "stop",
        "willInterruptContent",
        "willResumeContent",
        "didSetAnalyticsBaseParams",
        "setVolume",
        "didSetVideo",
        "didPlay",
        "didSeekTo",
        "resumeFromCastSession",
        "selectAudioTrack",
        "selectClosedCaptionTrack",
        "on360FrameAvailable"
})
public class ExoMediaPlayback extends AbstractComponent implements MediaPlayback<ExoPlayer> {

    private static final String TAG = ExoMediaPlayback.class.getSimpleName();
    // Tag given to the MediaSessionCompat created in the constructor; that session is exposed to
    // media controls through mediaSessionConnector.
    private static final String MEDIA_SESSION_TAG = "Brightcove";

    // Delay in ms between poller runs while nothing is reported yet (not playing, not READY, or a
    // negative live-relative position); it is also the lowest value setProgressInterval accepts.
    private static final long PLAY_EVENT_POLL_INTERVAL = 50L;
    // Default value of progressInterval and also its upper bound: setProgressInterval throws for
    // anything above 500 ms.
    private static final int DEFAULT_PROGRESS_INTERVAL = 500;
    // Action codes that play and pause pass to onHandlePlayPauseAction; subclasses may override
    // that method and switch on them.
    protected static final int ACTION_PLAY = 0;
    protected static final int ACTION_PAUSE = 1;

    // Tolerance in ms. play seeks only when the requested start differs from playheadPosition by
    // more than this, and isInLiveEdge counts any relative position less than this far below the
    // live edge as being at the edge.
    private static final int ON_PLAY_SEEK_THRESHOLD = 1000;
    // Marker of -1 for an unset index, an unknown relative live position, or a seek position that
    // the seek listener must ignore.
    private static final int INTEGER_UNSET_VALUE = -1;
    // Key and value written into the analytics base params; the didSetAnalyticsBaseParams handler
    // adds them again whenever the key is missing or holds another value.
    private static final String FEATURE = "feature";
    private static final String EXOPLAYER_ON = "exoplayer";

    // 36 000 ms. updateLiveWindowRange marks a live stream as seekable only when the window's
    // default position is strictly greater than this.
    private static final long MINIMUM_DVR_WINDOW_POSITION = TimeUnit.MILLISECONDS.convert(36, TimeUnit.SECONDS);

    // Delay in ms between progress events once the poller has something to report;
    // setProgressInterval keeps it between 50 and 500 inclusive.
    protected int progressInterval = DEFAULT_PROGRESS_INTERVAL;

    // Holds the application context derived from the constructor argument rather than the argument
    // itself.
    protected final Context context;
    private Analytics analytics;

    // Built by createExoPlayer on the first add or play and set to null by destroyPlayer. Many
    // paths check it for null, but getBufferPercentage, getVolume, play, pause and
    // getPlaybackLooper dereference it directly, so they need a live player.
    private ExoPlayer exoPlayer;
    private DefaultSourceSelectionController sourceController;
    // Receivers of player lifecycle, surface, render-view and size callbacks. As a HashSet it
    // calls a listener that was added twice only once, and it gives no defined call order.
    private final Set<Listener> listeners = new HashSet<>();

    // Cap on video bitrate in bits per second. updateTrackSelectorPeakBitrate applies zero or any
    // negative value as Integer.MAX_VALUE, which means no cap.
    private int peakBitrate;
    // Reused by createExoPlayer; a factory set before the player is built is used in place of a
    // default one.
    private DefaultRenderersFactory defaultRenderersFactory;

    // Applied by maybeApplyVideoSelectionOverride whenever selectionOverrideCreator is null. Set
    // to EMPTY below Lollipop and replaceable through setTrackSelectionOverrideCreator, which
    // rejects null.
    private TrackSelectionOverrideCreator videoTrackSelectionOverrideCreator;
    private SelectionOverrideCreator selectionOverrideCreator;
    // Passed to the PlaybackMediaItem factory for every video added.
    // getAllowHlsChunklessPreparation overwrites it with the current item's value, and later
    // additions then use that value.
    private boolean allowHlsChunklessPreparation;

    // Raw player position in ms from the last poll or state report, not shifted for live. play
    // compares requested starts against it, and seekTo records it as fromSeekPosition.
    protected long playheadPosition;
    private boolean isPlaying;
    // False until the poller emits didPlay, after which it emits progress instead. pause, the play
    // listener and resetInternalState set it back to false, so each start yields one didPlay.
    private boolean hasPlaybackStarted;
    // Once-per-video guards for the captionsLanguages and audioTracks events. resetInternalState
    // clears both on every item change, and cast resume clears the audio one.
    private boolean hasEmittedCaptionsLanguages;
    private boolean hasEmittedAudioTracks;
    // Set to true whenever a video override must be applied again.
    // maybeApplyVideoSelectionOverride clears it only when the helper reports success, so a failed
    // attempt is retried on the next tracks change or READY state.
    private boolean applyVideoSelectionOverride;
    // Set by the seek listener when the seek event carries a Video, and cleared by didSeekTo and
    // didSetVideo. While it is set, a seek to the position the playhead already holds only emits
    // didSeekTo.
    private boolean isSeekInProgress;
    // Set by onPlayerError. While it is set, each position discontinuity stores a resume position
    // through updateResumePosition.
    private boolean inErrorState;
    // Loaded once by the static initializer below. It supplies the label used for captions whose
    // format has no usable language.
    public static ResourceBundle resourceBundle;

    /**
     * The last playback state handled by {@link #reportPlayerState()}.
     */
    private int previousState = INTEGER_UNSET_VALUE;
    // Media item index seen at the last position discontinuity. It stays -1 until the first
    // change, and that first change therefore emits no completed event.
    private int lastMediaItemIndex = INTEGER_UNSET_VALUE;

    // Created alongside each new player and nulled by destroyPlayer; callers check it for null
    // before reading or changing tracks.
    private TrackSelectorHelper trackSelectorHelper;
    // Reused across player rebuilds. createExoPlayer creates one only when none is set, so a
    // selector injected earlier, or one from a previous player, is kept.
    private DefaultTrackSelector trackSelector;

    // Exposes the player and the queue to system media controls. syncMediaSessionQueue rebuilds
    // the queue from mediaItems after each add.
    private final MediaSessionCompat mediaSession;
    private final MediaSessionConnector mediaSessionConnector;

    private long minBufferDurationToSwitchUp = 5000;
    private long maxBufferDurationToSwitchDown = 20000;
    private int minBufferMs = 2500;
    private int minRebufferMs = 5000;

    // Read only by createLoadControl, so a new config takes effect the next time a player is
    // built.
    private LoadControlConfig loadControlConfig;

    /**
     * Temporary helper for tracking position information.
     */
    private final Timeline.Period periodHolder = new Timeline.Period();
    // Scratch window object overwritten by updateLiveWindowRange and getLiveElapseTime; its fields
    // are only meaningful right after one of those calls.
    private final Timeline.Window windowHolder = new Timeline.Window();
    // Set by updateLiveWindowRange from the size of the live window, and required by hasDvr.
    boolean isSeekable = false;
    // Window start time in ms captured by the first live window update (0 when the window has
    // none). destroyPlayer resets it to -1, and getLiveElapseTime measures DASH offsets from it.
    private long liveStreamStartTime = -1L;
    // Window duration in ms from the last live update, or -1 after resetInternalState.
    // emitDurationChanged reports it.
    private long liveWindowDuration;

    /**
     * The minimum seekable position. This is set to {@link #INTEGER_UNSET_VALUE} when the
     * internal state is reset.
     */
    private long minPosition;
    /**
     * The maximum seekable position. This is set to {@link #INTEGER_UNSET_VALUE} when the
     * internal state is reset.
     */
    private long maxPosition;

    // Video and source that events report. Taken from the item at currentIndex on add,
    // setCurrentIndex and item transitions, or set directly by setVideoSource.
    private Video currentVideo;
    private Source currentSource;
    // Target of the latest seek. After a live seek it holds the converted player time, not the
    // relative position the caller asked for.
    protected long seekPosition;
    // playheadPosition at the start of a seek, or -1 when no seek is waiting for its didSeekTo. A
    // READY state reached while it is not -1 emits didSeekTo, and emitDidSeekTo sets it back to
    // -1.
    protected long fromSeekPosition = -1L;

    // True only while replace runs its remove and add, so media item transitions delivered in that
    // span are skipped.
    private boolean isReplacingMediaItem;
    // Content position and item index stored by updateResumePosition and reset by
    // clearResumePosition. A resumePosition below 1, including TIME_UNSET, lets a transition reset
    // the transferred-bytes counter.
    private long resumePosition;
    private int resumeWindow;

    // playWhenReady and playback state seen by the previous reportPlayerState call. That method
    // acts only when one of the two has changed since then.
    private boolean previousPlayWhenReady;

    private int previousPlaybackState;
    // Optional receivers of debug, caption and internal-error callbacks. Each one is checked for
    // null before use.
    private ExoPlayerVideoDisplayComponent.InfoListener debugListener;
    private ExoPlayerVideoDisplayComponent.CaptionListener captionListener;
    private ExoPlayerVideoDisplayComponent.InternalErrorListener internalErrorListener;
    // Shared notification instance obtained in the constructor; this playback registers itself
    // with it.
    private final BrightcoveNotification notification;
    // Default HTTP factory that sends the SDK user agent and reports transfers to
    // playerBandwidthMeter. setDataSourceFactory rejects null.
    private HttpDataSource.Factory httpDataSourceFactory;
    protected final PlayerBandwidthMeter playerBandwidthMeter;

    // Set to true once onAddVideos has prepared the player and to false by destroyPlayer. The 360
    // frame listener calls prepare only while it is false.
    private final AtomicBoolean prepared = new AtomicBoolean();
    private Map<String, String> videoDisplayProperties = new HashMap<>();
    /**
     * An instance of Handler to sync with the main thread.
     */
    protected final Handler mainHandler;
    /**
     * An instance of Handler to run the progress notifier.
     */
    private final Handler progressHandler;

    // Videos for which a source was selected, in the same order as mediaItems and the player's
    // items. getPlaylist returns a read-only view of this same list.
    private final List<Video> playlist = new ArrayList<>();

    // Media sources with their video, source and DRM session at the same indices as playlist. It
    // is also searched by URL when a manifest TTL check runs.
    private final List<PlaybackMediaItem> mediaItems = new ArrayList<>();

    static {
        try {
            // A missing bundle is printed and leaves resourceBundle null instead of failing class
            // loading.
            resourceBundle = ResourceBundle.getBundle("BrightcoveExoPlayerMessages");
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Implementation of an {@link DrmSessionEventListener} to forward the DRM events
     * to the DefaultBrightcoveVideoView in order to notify the developer.
     */
    protected final DrmSessionEventListener drmEventListener = new DrmSessionEventListener() {
        @Override
        public void onDrmSessionAcquired(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, int state) {
            Log.v(TAG, " - onDrmSessionAcquired");
        }

        @Override
        public void onDrmKeysLoaded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
            Log.v(TAG, " - onDrmKeysLoaded");
        }

        @Override
        public void onDrmSessionManagerError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, Exception error) {
            // Only DRM session errors are reported, to the bus and then to the internal error
            // listener; the other DRM callbacks just log.
            emitErrorEvent("onDrmSessionManagerError", error);
            if (internalErrorListener != null) {
                internalErrorListener.onDrmSessionManagerError(error);
            }
        }

        @Override
        public void onDrmKeysRestored(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
            Log.v(TAG, " - onDrmKeysRestored");
        }

        @Override
        public void onDrmKeysRemoved(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
            Log.v(TAG, " - onDrmKeysRemoved");
        }

        @Override
        public void onDrmSessionReleased(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
            Log.v(TAG, " - onDrmSessionReleased");
        }
    };

    // Used by the data sources from buildDataSourceFactory. A request whose URI equals an item's
    // source URL is expired when that item's manifest TTL check fails, and refresh reloads the
    // item. Unknown URIs never expire and refresh returns null for them.
    private final MultiDataSource.ShortTtlHandler shortTtlHandler = new MultiDataSource.ShortTtlHandler() {
        @Override
        public boolean isExpired(DataSpec dataSpec) {
            PlaybackMediaItem mediaItem = lookup(dataSpec);
            if (mediaItem == null) {
                return false;
            } else {
                return !VideoUtil.isManifestTtlValid(mediaItem.video);
            }
        }

        @Override
        public DataSpec refresh(DataSpec dataSpec) {
            PlaybackMediaItem mediaItem = lookup(dataSpec);
            if (mediaItem == null) {
                return null;
            } else {
                // refresh blocks this thread for up to ten seconds while it waits on the catalog.
                if (ExoMediaPlayback.this.refresh(mediaItem)) {
                    // The new DataSpec carries only the URI of the item's source, which refresh
                    // may have replaced; the other fields of the original spec are not copied.
                    return new DataSpec.Builder().setUri(mediaItem.source.getUrl()).build();
                } else {
                    return null;
                }
            }
        }

        // Linear search by exact string equality between the request URI and each item's source
        // URL. The first match wins, so duplicate URLs resolve to the earliest item.
        private PlaybackMediaItem lookup(DataSpec dataSpec) {
            String dataSpecUriStr = dataSpec.uri.toString();
            for (PlaybackMediaItem mediaItem : mediaItems) {
                String mediaItemUrlStr = mediaItem.source.getUrl();
                if (dataSpecUriStr.equals(mediaItemUrlStr)) {
                    return mediaItem;
                }
            }
            return null;
        }
    };

    // Main bridge from player callbacks to bus events. It is detached during content interruptions
    // and attached again on resume, so none of these callbacks run while content is interrupted.
    private final Player.Listener exoplayerEventListener = new Player.Listener() {
        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            // A new timeline can change the duration or the live window; emitDurationChanged sends
            // nothing while the duration is still unknown.
            emitDurationChanged();
        }

        @Override
        public void onTracksChanged(Tracks tracks) {
            // The helper's track groups are refreshed first so the override applied next sees the
            // new tracks.
            trackSelectorHelper.updateTracksGroupInfos(tracks.getGroups());
            maybeApplyVideoSelectionOverride();
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            // A seek that had to wait through buffering finishes here: reaching READY while
            // fromSeekPosition is set emits didSeekTo before the state is reported.
            if (fromSeekPosition != -1 && state == Player.STATE_READY) {
                emitDidSeekTo();
            }
            reportPlayerState();
        }


        @Override
        public void onPlayerError(PlaybackException e) {
            Log.w(TAG, "onPlayerError() called with: e = [" + e + "]. Error code: " + e.errorCode + " ("
                    + e.getErrorCodeName() + ")", e);
            // Two error events leave here: emitErrorEvent sends one with the message, video and
            // source, and the next emit sends one with only the exception.
            emitErrorEvent("onPlayerError", e);

            Map<String, Object> properties = Collections.singletonMap(
                    "error", (Object) e
            );
            eventEmitter.emit("error", properties);

            inErrorState = true;
            // The cast expects the player to report ExoPlaybackException. Falling behind the live
            // window is recovered by restarting at the live edge; any other error is reported as
            // sourceNotPlayable.
            if (isBehindLiveWindow((ExoPlaybackException) e)) {
                // With no resume position held, the player is prepared again at its default
                // position, the live edge.
                clearResumePosition();
                exoPlayer.seekToDefaultPosition();
                exoPlayer.prepare();
            } else {
                emitSourceNotPlayable(e);
            }

            if (internalErrorListener != null) {
                internalErrorListener.onPlayerError(e);
            }
        }

        @Override
        public void onPositionDiscontinuity(
                Player.PositionInfo oldPosition,
                Player.PositionInfo newPosition,
                int reason
        ) {
            // Discontinuities also happen within one item, for example on seeks, so the index is
            // compared to detect real item changes.
            final int currentIndex = exoPlayer.getCurrentMediaItemIndex();
            if (lastMediaItemIndex != currentIndex) {
                for (final Listener listener : listeners) {
                    listener.onMediaItemChanged();
                }
                // completed is sent only for automatic moves to the next item, and not for the
                // first change after start; position and duration are read from the player at the
                // moment of the callback.
                if (lastMediaItemIndex != -1 && reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
                    HashMap<String, Object> endedProperties = new HashMap<>();
                    long position = exoPlayer.getCurrentPosition();
                    endedProperties.put("playheadPosition", NumberUtil.safeLongToInt(position));
                    endedProperties.put("playheadPositionLong", exoPlayer.getCurrentPosition());
                    endedProperties.put("video", currentVideo);
                    long duration = getDuration();
                    endedProperties.put("duration", duration);
                    endedProperties.put("durationLong", getDuration());
                    eventEmitter.emit("completed", endedProperties);
                }
                lastMediaItemIndex = currentIndex;
            }
            if (inErrorState) {
                // Recover from BehindLiveWindowException
                updateResumePosition();
            }
        }

        @Override
        public void onMediaItemTransition(MediaItem mediaItem, int reason) {
            // Repeat transitions are not handled here; only automatic, seek and playlist-change
            // reasons pass.
            if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO
                    || reason == Player.MEDIA_ITEM_TRANSITION_REASON_SEEK
                    || reason == Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) {

                // Skip the transition while the video is being replaced.
                if (isReplacingMediaItem) {
                    return;
                }

                // Updates currentIndex, currentVideo and currentSource and resets the per-video
                // state before the play event below reads currentVideo.
                emitMediaItemTransitionCompat(mediaItem, reason);

                // An item started by playback or by a seek is announced as play; a playlist change
                // alone is not.
                if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO
                        || reason == Player.MEDIA_ITEM_TRANSITION_REASON_SEEK) {
                    emitDurationChanged();
                    Map<String, Object> props = new HashMap<>();
                    props.put("video", currentVideo);
                    eventEmitter.emit("play", props);
                }

                // Reset the total transferred bytes meter only when playing from the beginning.
                if (resumePosition < 1L) {
                    playerBandwidthMeter.resetTotalBytesTransferred();
                }

                // Clear any ongoing resume positions as we are adding a new item.
                clearResumePosition();
                // Applying the peak bitrate again also sets applyVideoSelectionOverride, so the
                // video override is applied to the new item's tracks.
                updateTrackSelectorPeakBitrate();
                for (final Listener listener : listeners) {
                    listener.onSetProjectionFormat();
                }
            }
        }

        @Override
        public void onCues(List<Cue> cues) {
            Log.v(TAG, "onCues: " + cues);
            // Without a helper or a text renderer the index is -1 and captions count as disabled.
            final int ccTrackIndex = trackSelectorHelper != null ? trackSelectorHelper.getRendererIndex(TRACK_TYPE_TEXT) : -1;
            // Captions count as enabled only when the text renderer exists and is not disabled in
            // the selector parameters; only then do cues reach captionListener.
            final boolean isCCEnabled = (ccTrackIndex != -1 &&
                                         trackSelector != null &&
                                         !trackSelector.getParameters().getRendererDisabled(ccTrackIndex));
            if (captionListener != null && isCCEnabled) {
                captionListener.onCues(cues);
            }

            // If we have cues then we emit a caption event for each cue, otherwise an empty
            // caption is emitted when the text renderer is enabled.
            if (cues != null && !cues.isEmpty()) {
                // this will update the languages just in case it has delayed
                maybeEmitAvailableCaptions(true);
                // Each cue becomes its own caption event, stamped with the raw player position, or
                // 0 when there is no player.
                long playheadPosition = exoPlayer == null ? 0 : exoPlayer.getCurrentPosition();
                for (Cue cue : cues) {
                    Map<String, Object> properties = new HashMap<>();
                    CharSequence text = cue.text;
                    properties.put("text", text != null ? text.toString() : null);
                    properties.put("alignment", cue.textAlignment);
                    properties.put("line", cue.line);
                    properties.put("lineType", cue.lineType);
                    properties.put("lineAnchor", cue.lineAnchor);
                    properties.put("position", cue.position);
                    properties.put("positionAnchor", cue.positionAnchor);
                    properties.put("size", cue.size);
                    properties.put("playheadPosition", NumberUtil.safeLongToInt(playheadPosition));
                    properties.put("playheadPositionLong", playheadPosition);
                    eventEmitter.emit("caption", properties);
                }
            } else {
                if (isCCEnabled) {
                    // When cues end while captions are on, an event with empty text lets the
                    // display clear the shown caption.
                    eventEmitter.emit("caption", Collections.singletonMap("text", ""));
                }
            }
        }

        @Override
        public void onIsPlayingChanged(final boolean isPlaying) {
            // Mirrors the player's own flag; play and pause also set the field directly before the
            // player confirms the change.
            ExoMediaPlayback.this.isPlaying = isPlaying;
        }

        @Override
        public void onVolumeChanged(final float volume) {
            final Map<String, Object> properties =  new HashMap<>();
            properties.put("volume", volume);
            // Sent with emitNow, unlike most events in this class, which use emit.
            eventEmitter.emitNow("volumeChange", properties);
        }
    };

    // Passes decoder, dropped-frame, video size and audio underrun reports from the player's
    // analytics stream to the debug listener, the render listeners and the error listener.
    private final AnalyticsListener analyticsListener = new AnalyticsListener() {
        @Override
        public void onAudioDecoderInitialized(
                final EventTime eventTime,
                final String decoderName,
                final long initializedTimestampMs,
                final long initializationDurationMs
        ) {
            if (debugListener != null) {
                // Each decoder start is reported twice, through the typed callback and the generic
                // one; the generic one gets 0 as its second argument for both audio and video.
                debugListener.onAudioDecoderInitialized(
                        eventTime,
                        decoderName,
                        initializationDurationMs
                );
                debugListener.onDecoderInitialized(
                        eventTime,
                        0,
                        decoderName,
                        initializationDurationMs
                );
            }
        }

        @Override
        public void onVideoDecoderInitialized(
                final EventTime eventTime,
                final String decoderName,
                final long initializedTimestampMs,
                final long initializationDurationMs
        ) {
            if (debugListener != null) {
                debugListener.onVideoDecoderInitialized(
                        eventTime,
                        decoderName,
                        initializationDurationMs
                );
                debugListener.onDecoderInitialized(
                        eventTime,
                        0,
                        decoderName,
                        initializationDurationMs
                );
            }
        }

        @Override
        public void onDroppedVideoFrames(
                final EventTime eventTime,
                final int droppedFrames,
                final long elapsedMs
        ) {
            Log.v(TAG, "onDroppedFrames: count: " + droppedFrames + ", elapsed: " + elapsedMs);

            if (debugListener != null) {
                // Both onDroppedFrames overloads are called, so a listener implementing either
                // form receives the count.
                debugListener.onDroppedFrames(eventTime, droppedFrames, elapsedMs);
                debugListener.onDroppedFrames(droppedFrames, elapsedMs);
            }
        }

        @Override
        public void onVideoSizeChanged(
                final EventTime eventTime,
                final VideoSize videoSize
        ) {
            Log.v(TAG, "onVideoSizeChanged() called with: eventTime = [" + eventTime + "], "
                    + "videoSize = [" + videoSize + "]");
            for (final Listener listener : listeners) {
                // Render listeners get the new size before any duration event below.
                listener.onVideoSizeChanged(videoSize.width, videoSize.height);
            }
            // Emit a duration change for MP4 sources.
            Source source = getCurrentSource();
            if (source != null) {
                DeliveryType deliveryType = source.getDeliveryType();
                // Only MP4 sources send a duration change when the video size changes.
                if (deliveryType.equals(DeliveryType.MP4)) {
                    emitDurationChanged();
                }
            }
        }

        @Override
        public void onAudioUnderrun(
                final EventTime eventTime,
                final int bufferSize,
                final long bufferSizeMs,
                final long elapsedSinceLastFeedMs
        ) {
            Log.e(TAG, "onAudioTrackUnderrun: bufferSize = " + bufferSize
                    + ", bufferSizeMs = " + bufferSizeMs
                    + ", elapsedSinceLastFeedMs = " + elapsedSinceLastFeedMs
            );
            if (internalErrorListener != null) {
                // Underruns go to both overloads of the error listener, one with the event time
                // and one without.
                internalErrorListener.onAudioTrackUnderrun(
                        eventTime,
                        bufferSize,
                        bufferSizeMs,
                        elapsedSinceLastFeedMs
                );
                internalErrorListener.onAudioTrackUnderrun(
                        bufferSize,
                        bufferSizeMs,
                        elapsedSinceLastFeedMs
                );
            }
        }
    };

    // Bandwidth samples are only logged and passed to the debug listener; the estimate itself
    // comes from playerBandwidthMeter.
    private final BandwidthMeter.EventListener bandwidthMeterEventListener = new BandwidthMeter.EventListener() {
        @Override
        public void onBandwidthSample(
                final int elapsedMs,
                final long bytes,
                final long bitrateEstimate
        ) {
            Log.v(TAG, "onBandwidthSample: elapsedMs: " + elapsedMs
                    + ", bytes: " + bytes
                    + ", bitrateEstimate: " + bitrateEstimate
            );
            if (debugListener != null) {
                debugListener.onBandwidthSample(elapsedMs, bytes, bitrateEstimate);
            }
        }
    };

    /**
     * Implementation of an {@link MediaSourceEventListener} to handle adaptive playback updates.
     */
    protected final MediaSourceEventListener adaptiveMediaSourceEventListener = new MediaSourceEventListener() {
        @Override
        public void onLoadStarted(
                final int sourceId,
                final MediaSource.MediaPeriodId mediaPeriodId,
                final LoadEventInfo loadEventInfo,
                final MediaLoadData mediaLoadData
        ) {
            // Fields are copied out of the load data so the log line and the debug listener get
            // the same values; a missing format is logged as the text "null".
            final Format trackFormat = mediaLoadData.trackFormat;
            final int trackType = mediaLoadData.trackType;
            final int type = mediaLoadData.dataType;
            final int trigger = mediaLoadData.trackSelectionReason;
            final long mediaStartTimeMs = mediaLoadData.mediaStartTimeMs;
            final long mediaEndTimeMs = mediaLoadData.mediaEndTimeMs;

            final String bitrate = trackFormat == null ? "null"
                    : Integer.toString(trackFormat.bitrate);
            final String height = trackFormat == null ? "null"
                    : Integer.toString(trackFormat.height);
            final String width = trackFormat == null ? "null"
                    : Integer.toString(trackFormat.width);

            Log.v(TAG, "onLoadStarted: "
                    + "sourceId: " + trackType
                    + ", type: " + type
                    + ", trigger: " + trigger
                    + ", bitrate: " + bitrate
                    + ", height: " + height
                    + ", width: " + width
                    + ", mediaStartTimeMs: " + mediaStartTimeMs
                    + ", mediaEndTimeMs: " + mediaEndTimeMs)
            ;

            if (debugListener != null) {
                debugListener.onLoadStarted(
                        trackType,
                        type,
                        trigger,
                        trackFormat,
                        mediaStartTimeMs,
                        mediaEndTimeMs
                );
            }
        }

        @Override
        public void onLoadCompleted(
                final int sourceId,
                final MediaSource.MediaPeriodId mediaPeriodId,
                final LoadEventInfo loadEventInfo,
                final MediaLoadData mediaLoadData
        ) {
            final Format trackFormat = mediaLoadData.trackFormat;
            final int trackType = mediaLoadData.trackType;
            final int type = mediaLoadData.dataType;
            final int trigger = mediaLoadData.trackSelectionReason;
            final long startTimeMs = mediaLoadData.mediaStartTimeMs;
            final long endTimeMs = mediaLoadData.mediaEndTimeMs;
            final long bytesLoaded = loadEventInfo.bytesLoaded;
            final long startElapsedRealtimeMs = loadEventInfo.elapsedRealtimeMs;
            final long loadDurationMs = loadEventInfo.loadDurationMs;

            final String bitrate = trackFormat == null ? "null"
                    : Integer.toString(trackFormat.bitrate);
            final String height = trackFormat == null ? "null"
                    : Integer.toString(trackFormat.height);
            final String width = trackFormat == null ? "null"
                    : Integer.toString(trackFormat.width);

            Log.v(TAG, "onLoadCompleted: "
                    + "sourceId: " + trackType
                    + ", type: " + type
                    + ", bitrate: " + bitrate
                    + ", height: " + height
                    + ", width: " + width
                    + ", startTime: " + startTimeMs
                    + ", endTime: " + endTimeMs)
            ;

            // The debug listener receives every completed load, including manifest and other
            // non-media loads that produce no bus events.
            if (debugListener != null) {
                debugListener.onLoadCompleted(
                        trackType,
                        bytesLoaded,
                        type,
                        trigger,
                        trackFormat,
                        startTimeMs,
                        endTimeMs,
                        startElapsedRealtimeMs,
                        loadDurationMs
                );
            }

            // Manifest and other non-media loads emit neither bufferedUpdate nor engagement data.
            if (type == DATA_TYPE_MEDIA && exoPlayer != null) {
                Map<String, Object> properties = new HashMap<>();

                properties.put("bufferedPosition", exoPlayer.getBufferedPosition());
                properties.put("percentComplete", exoPlayer.getBufferedPercentage());
                // bufferedUpdate follows every completed media chunk, with the buffered position
                // in ms and the player's buffered percentage.
                eventEmitter.emit("bufferedUpdate", properties);

                // Throughput in bits per second: elapsed time is raised to at least 1000 ms and
                // divided as whole seconds. Example: 250 000 bytes in 400 ms gives 2 000 000 / 1 =
                // 2 000 000; the same bytes in 2500 ms give 2 000 000 / 2 = 1 000 000.
                long totalBytes = bytesLoaded;
                long elapsedMs = loadDurationMs;
                if (elapsedMs < 1000) {
                    elapsedMs = 1000;
                }
                long estBitsPerSec = (totalBytes * 8) / (elapsedMs / 1000);

                Map<String, Object> props = new HashMap<>();

                // The URL comes from the current manifest when a format is known, otherwise from
                // the current item's URI, and is an empty string when neither exists.
                props.put(
                        "renditionUrl",
                        Convert.toString(getRenditionUrl(trackFormat, trackType))
                );
                // Buffered position truncated to whole seconds: 12 900 ms is reported as 12.
                props.put("forwardBufferSeconds", exoPlayer.getBufferedPosition() / 1000);
                props.put("measuredBps", estBitsPerSec);
                props.put(
                        "mediaBytesTransferred",
                        playerBandwidthMeter.getTotalBytesTransferred()
                );
                props.put(
                        "renditionMimeType",
                        trackFormat == null ? "" : trackFormat.containerMimeType
                );
                props.put(
                        "renditionHeight",
                        trackFormat == null ? 0 : trackFormat.height
                );
                props.put(
                        "renditionWidth",
                        trackFormat == null ? 0 : trackFormat.width
                );
                props.put(
                        "renditionIndicatedBps",
                        trackFormat == null ? 0 : trackFormat.bitrate
                );

                eventEmitter.emit(
                    "analyticsVideoEngagement",
                    props
                );
            }
        }

        @Override
        public void onLoadCanceled(
                final int sourceId,
                final MediaSource.MediaPeriodId mediaPeriodId,
                final LoadEventInfo loadEventInfo,
                final MediaLoadData mediaLoadData
        ) {
            final int trackType = mediaLoadData.trackType;
            final long bytesLoaded = loadEventInfo.bytesLoaded;
            Log.v(TAG, "onLoadCanceled: trackType: " + trackType
                    + ", bytesLoaded: " + bytesLoaded
            );
        }

        @Override
        public void onLoadError(
                final int sourceId,
                final MediaSource.MediaPeriodId mediaPeriodId,
                final LoadEventInfo loadEventInfo,
                final MediaLoadData mediaLoadData,
                final IOException error,
                final boolean wasCancelled
        ) {
            final int trackType = mediaLoadData.trackType;
            Log.e(TAG, "onLoadError track type:" + trackType, error);
            // Load errors are reported but not treated as fatal here; the player decides
            // separately whether to raise onPlayerError.
            emitErrorEvent("onLoadError: sourceId: " + trackType, error);
            if (internalErrorListener != null) {
                internalErrorListener.onLoadError(trackType, error);
            }
            // Reports the state now so any state change around the failed load reaches the bus at
            // once.
            reportPlayerState();

            if (error instanceof HttpDataSource.InvalidResponseCodeException) {
                HttpDataSource.InvalidResponseCodeException responseError = (HttpDataSource.InvalidResponseCodeException) error;
                // A 403 response while the current video fails its manifest TTL check reloads the
                // current item from the catalog; this runs on the calling thread and can block for
                // up to ten seconds.
                if (responseError.responseCode == 403 && currentVideo != null && !VideoUtil.isManifestTtlValid(currentVideo)) {
                    refresh(getCurrentMediaItem());
                }
            }
        }

        @Override
        public void onUpstreamDiscarded(
                final int sourceId,
                final MediaSource.MediaPeriodId mediaPeriodId,
                final MediaLoadData mediaLoadData
        ) {
            final long mediaStartTimeMs = mediaLoadData.mediaStartTimeMs;
            final long mediaEndTimeMs = mediaLoadData.mediaEndTimeMs;
            Log.v(TAG, "onUpstreamDiscarded: sourceId: " + sourceId
                    + ", mediaStartTimeMs: " + mediaStartTimeMs
                    + ", mediaEndTimeMs: " + mediaEndTimeMs)
            ;
        }

        @Override
        public void onDownstreamFormatChanged(
                final int sourceId,
                final MediaSource.MediaPeriodId mediaPeriodId,
                final MediaLoadData mediaLoadData
        ) {
            final Format trackFormat = mediaLoadData.trackFormat;
            final int trackType = mediaLoadData.trackType;
            final int type = mediaLoadData.dataType;
            final int trigger = mediaLoadData.trackSelectionReason;
            final long startTimeMs = mediaLoadData.mediaStartTimeMs;
            final long endTimeMs = mediaLoadData.mediaEndTimeMs;

            final String bitrate = trackFormat == null ? "null"
                    : Integer.toString(trackFormat.bitrate);
            final String height = trackFormat == null ? "null"
                    : Integer.toString(trackFormat.height);
            final String width = trackFormat == null ? "null"
                    : Integer.toString(trackFormat.width);

            Log.v(TAG, "onDownstreamFormatChanged: "
                    + "sourceId: " + trackType
                    + ", type: " + type
                    + ", trigger: " + trigger
                    + ", bitrate: " + bitrate
                    + ", height: " + height
                    + ", width: " + width
                    + ", startTime: " + startTimeMs
                    + ", endTime: " + endTimeMs)
            ;

            Map<String, Object> properties = new HashMap<>();
            properties.put("video", currentVideo);
            properties.put("source", currentSource);
            properties.put("exoplayerFormat", trackFormat);
            // Every downstream format change emits renditionChanged and an engagement event,
            // whatever the track type, with zero or empty values when no format is known.
            eventEmitter.emit("renditionChanged", properties);

            Map<String, Object> props = new HashMap<>();

            props.put(
                    "renditionUrl",
                    Convert.toString(getRenditionUrl(trackFormat, trackType))
            );
            props.put(
                    "renditionIndicatedBps",
                    trackFormat == null ? 0 : trackFormat.bitrate
            );
            props.put(
                    "renditionMimeType",
                    trackFormat == null ? "" : trackFormat.containerMimeType
            );
            props.put(
                    "renditionHeight",
                    trackFormat == null ? 0 : trackFormat.height
            );
            props.put(
                    "renditionWidth",
                    trackFormat == null ? 0 : trackFormat.width
            );
            props.put(
                    "mediaBytesTransferred",
                    playerBandwidthMeter.getTotalBytesTransferred()
            );

            eventEmitter.emit("analyticsVideoEngagement", props);

            if (debugListener != null) {
                // Only video and audio format changes reach the debug listener; text and other
                // track types are skipped.
                if (trackType == TRACK_TYPE_VIDEO) {
                    debugListener.onVideoFormatEnabled(
                            trackFormat,
                            trigger,
                            startTimeMs
                    );
                } else if (trackType == TRACK_TYPE_AUDIO) {
                    debugListener.onAudioFormatEnabled(
                            trackFormat,
                            trigger,
                            startTimeMs
                    );
                }
            }
        }
    };

    // Self-rescheduling poll on the main looper. Once the player is READY and playing, the first
    // non-negative position emits didPlay and later runs emit progress, at progressInterval after
    // a report and every 50 ms otherwise.
    private final Runnable playerStatePoller = new Runnable() {
        @Override
        public void run() {
            boolean shouldReportPlayProgress = false;

            if (isPlaying && exoPlayer != null) {

                int playerState = exoPlayer.getPlaybackState();

                if (playerState == Player.STATE_READY) {

                    // playheadPosition is in milliseconds.
                    playheadPosition = exoPlayer.getCurrentPosition();
                    boolean isLive = isLive();
                    // Live positions are shifted onto the relative timeline. A negative result,
                    // such as -1 when the live check fails, postpones reporting to the next short
                    // poll.
                    long relativePlayheadPosition = isLive
                            ? getRelativeLivePlayheadPosition(playheadPosition) : playheadPosition;
                    if (relativePlayheadPosition >= 0L) {
                        shouldReportPlayProgress = true;

                        Map<String, Object> properties = getPlayStateProperties(isLive, relativePlayheadPosition);

                        if (hasPlaybackStarted) {
                            eventEmitter.emit("progress", properties);
                        } else {
                            // didPlay goes out once per start. stopUpdater here removes only runs
                            // already queued, and the repost below still happens, so polling
                            // continues at progressInterval.
                            eventEmitter.emit("didPlay", properties);
                            hasPlaybackStarted = true;
                            stopUpdater();
                        }
                    }
                }
            }

            // The loop ends only when stopUpdater removes a queued run from outside a run, as
            // pause, stop, interruption and destroy do.
            progressHandler.postDelayed(this, shouldReportPlayProgress ? progressInterval : PLAY_EVENT_POLL_INTERVAL);
        }
    };

    /**
     * This constructor should not be called directly by subclasses. Instead, clients
     * are expected to call the {@link PlaybackFactory} to create instances instead.
     *
     * @param context the Android Application Context of the application.
     * @param eventEmitter the application event bus
     */
    public ExoMediaPlayback(Context context, EventEmitter eventEmitter) {
        // Wires the bus, analytics, media session, source selection, bandwidth meter and HTTP
        // factory; the player itself is not created until media is added or play arrives.
        super(eventEmitter, ExoMediaPlayback.class);
        // The listener registrations in initializeListeners go through this wrapped emitter, which
        // is built from this class.
        this.eventEmitter = RegisteringEventEmitter.build(
                super.getEventEmitter(),
                getClass()
        );
        this.context = context.getApplicationContext();
        this.analytics = new Analytics(eventEmitter, this.context);
        this.mediaSession = new MediaSessionCompat(this.context, MEDIA_SESSION_TAG);
        // The source controller is given the unwrapped emitter passed to the constructor.
        this.sourceController = DefaultSourceSelectionController.createWithSourceSelector(eventEmitter, new ExoPlayerSourceSelector());
        initializeListeners();
        // Below Lollipop no video track override is created, so only a selectionOverrideCreator
        // can change video selection there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            this.videoTrackSelectionOverrideCreator = TrackSelectionOverrideCreator.EMPTY;
        } else {
            this.videoTrackSelectionOverrideCreator = InclusiveHEVCVideoTrackSelectionOverride.create(this.context);
        }
        this.allowHlsChunklessPreparation = true;
        // new Handler() binds to the looper of the constructing thread, while progressHandler
        // always uses the main looper; awaitOnUi posts to mainHandler.
        this.mainHandler = new Handler();
        this.progressHandler = new Handler(Looper.getMainLooper());
        this.loadControlConfig = new LoadControlConfig.Builder().build();
        // Bandwidth events are delivered through mainHandler to bandwidthMeterEventListener, and
        // the same meter counts bytes for analytics.
        this.playerBandwidthMeter = new PlayerBandwidthMeter(this.context, this.mainHandler, bandwidthMeterEventListener);
        this.httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(C.HTTP_USER_AGENT).setTransferListener(playerBandwidthMeter);
        this.notification = BrightcoveNotification.getInstance(context);
        this.notification.setPlayback(this);
        this.notification.setConfig(new PlaybackNotification.Config(context));
        this.mediaSessionConnector = new MediaSessionConnector(mediaSession);
        // Media-control preparation and queue navigation go through the nested preparer and
        // navigator classes.
        this.mediaSessionConnector.setPlaybackPreparer(new ExoPlaybackPreparer());
        this.mediaSessionConnector.setQueueNavigator(new ExoQueueNavigator(mediaSession));

        // Installs a process-wide cookie manager that accepts all cookies, but only when the app
        // has not set one, so cookies from earlier responses are sent with later HTTP requests.
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        }
    }

    /**
     * Adds a listener for playback events.
     * @param listener A non-null listener.
     */
    public void addListener(final Listener listener) {
        // A listener must be added before createExoPlayer runs to receive onPlayerInitialized for
        // that player.
        listeners.add(listener);
    }

    /**
     * Removes a listener.
     * @param listener The listener to remove.
     * @return {@code true} if the listener was removed, {@code false} otherwise
     * (i.e., it was not registered).
     */
    public boolean removeListener(final Listener listener) {
        return listeners.remove(listener);
    }

    /**
     * This will attempt to return the {@link ExoPlayerDrmSessionManager} for
     * the media item at the current position.
     *
     * @return A {@link ExoPlayerDrmSessionManager}, may return null if the
     * DRM session manager is not {@link ExoPlayerDrmSessionManager}.
     */
    public ExoPlayerDrmSessionManager getExoPlayerDrmSessionManager() {
        PlaybackMediaItem mediaItem = getCurrentMediaItem();
        if (mediaItem != null && mediaItem.drmSession instanceof  ExoPlayerDrmSessionManager) {
            return (ExoPlayerDrmSessionManager) mediaItem.drmSession;
        } else {
            return null;
        }
    }

    // Returns EMPTY instead of null when the current item has no session manager of this type; the
    // cast expects that manager's callback to be of the returned type.
    public WidevineMediaDrmCallback getWidevineMediaDrmCallback() {
        ExoPlayerDrmSessionManager sessionManager = getExoPlayerDrmSessionManager();
        if (sessionManager != null) {
            return (WidevineMediaDrmCallback) sessionManager.getMediaDrmCallback();
        } else {
            return WidevineMediaDrmCallback.EMPTY;
        }
    }

    /**
     * Destroy player when app is killed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        destroyPlayer();
        notification.cancel();
    }

    @Override
    public BrightcoveNotification getNotification() {
        return notification;
    }

    @Override
    public DefaultSourceSelectionController getSourceController() {
        return sourceController;
    }

    @Override
    public List<Video> getPlaylist() {
        return Collections.unmodifiableList(playlist);
    }

    @Override
    public boolean isPlaying() {
        return isPlaying;
    }

    @Override
    public Video setVideoPath(String path) {
        // Replaces the whole playlist with one video built from the path. The lists are emptied
        // first, so the add below starts at index 0 and seeks to the default position.
        currentVideo = null;
        currentSource = null;
        playlist.clear();
        mediaItems.clear();
        if (exoPlayer != null) {
            exoPlayer.clearMediaItems();
        }

        Video video = Video.createVideo(path);
        add(video);
        return video;
    }

    @Override
    public Video setVideoPath(String videoPath, Map<String, String> languageCodeCaptionsMap) {
        currentVideo = null;
        currentSource = null;
        playlist.clear();
        mediaItems.clear();
        if (exoPlayer != null) {
            exoPlayer.clearMediaItems();
        }
        Video video = Video.createVideo(videoPath);
        // Same reset as the single-argument form, with captions from the language-to-URL map added
        // to the video before it is queued.
        VideoUtil.addCaptions(video, languageCodeCaptionsMap);
        add(video);
        return video;
    }

    @Override
    public void add(Video video) {
        // Appends at the end of the playlist; the sources are checked again by the positional add.
        VideoUtil.checkDolbyAtmosSources(video);
        this.add(playlist.size(), video);
    }

    @Override
    public void add(int position, Video video) throws IndexOutOfBoundsException {
        VideoUtil.checkDolbyAtmosSources(video);
        // A position past the end fails in onAddVideos after source selection events for the video
        // have already been emitted.
        this.addAll(position, Collections.singleton(video));
    }

    @Override
    public void addAll(Collection<Video> videos) {
        VideoUtil.checkDolbyAtmosSources(videos);
        // Appends every video; videos without a playable source are dropped, so the playlist may
        // grow by fewer entries than were passed.
        this.addAll(playlist.size(), videos);
    }

    @Override
    public void addAll(int position, Collection<Video> videos) throws IndexOutOfBoundsException {
        onAddVideos(position, videos);
    }

    @Override
    public Video getVideoAt(int index) {
        return playlist.get(index);
    }

    // Index of the video that events describe, or -1 until a media item transition or
    // setCurrentIndex sets it; getCurrentVideo and getCurrentSource return null while it is -1.
    private int currentIndex = -1;

    @Override
    public int getCurrentIndex() {
        return currentIndex;
    }

    @Override
    public void setCurrentIndex(int index) throws IndexOutOfBoundsException {
        // Does nothing before a player exists. On the main thread it seeks to the start of the
        // item, sends its still image when the index changes, and updates the current video,
        // source and index; an invalid player index becomes IndexOutOfBoundsException.
        if (exoPlayer != null) {
            awaitOnUi(() -> {
                try {
                    exoPlayer.seekTo(index, 0);
                    if (index != currentIndex) {
                        emitSetVideoStill(getVideoAt(index));
                    }
                    PlaybackMediaItem mediaItem = mediaItems.get(index);
                    currentVideo = mediaItem.video;
                    currentSource = mediaItem.source;
                    currentIndex = index;
                }
                catch (IllegalSeekPositionException e) {
                    throw new IndexOutOfBoundsException(e.getLocalizedMessage());
                }
            });
        }
    }

    @Override
    public void remove(int index) throws IndexOutOfBoundsException {
        // Removes the same index from playlist, mediaItems and the player so the three stay
        // aligned; an invalid index fails at the first removal before the others change.
        awaitOnUi(() -> {
            playlist.remove(index);
            mediaItems.remove(index);
            if (exoPlayer != null) {
                exoPlayer.removeMediaItem(index);
            }
            emitDidChangeList();
        });
    }

    @Override
    public void clear() {
        awaitOnUi(() -> {
            // Checked before clearing, so clearing an empty playlist emits no didChangeList.
            final boolean shouldEmit = playlist.size() > 0;
            playlist.clear();
            mediaItems.clear();
            if (exoPlayer != null) {
                exoPlayer.clearMediaItems();
            }
            // resetInternalState reports the player state before it clears positions and the
            // once-per-video flags.
            resetInternalState();
            // It only emits the event if the original playlist was not empty.
            if (shouldEmit) {
                emitDidChangeList();
            }
        });
    }

    @Override
    public int getBufferPercentage() {
        // Needs a player; there is no null check here.
        return exoPlayer.getBufferedPercentage();
    }

    /**
     * Returns the volume of the track renderers specified by the {@link ExoPlayer} object.
     *
     * @return track volume.
     */
    @Override
    public float getVolume() {
        return exoPlayer.getVolume();
    }

    @Override
    public boolean isSourceSet() {
        // True as soon as one playable video is queued, whether or not it has been played.
        return playlist.size() > 0;
    }

    /**
     * Returns the track selector for this playback instance.
     *
     * @return  A {@link DefaultTrackSelector}.
     */
    public DefaultTrackSelector getTrackSelector() {
        return trackSelector;
    }

    /**
     * Returns an instance of the track selector helper class.
     *
     * @return A {@link TrackSelectorHelper}.
     */
    public TrackSelectorHelper getTrackSelectorHelper() {
        return trackSelectorHelper;
    }

    /**
     * Allows to inject a track selector instance while using the PlayerComponent.
     *
     * @param trackSelector A {@link DefaultTrackSelector}.
     */
    public void setTrackSelector(DefaultTrackSelector trackSelector) {
        // Takes effect only if set before the player is built; createExoPlayer builds the player
        // and the helper around whatever selector is present.
        this.trackSelector = trackSelector;
    }

    // Looks up the rendition URL for the format in the current manifest, falls back to the current
    // item's URI, and returns an empty string when the player, the item or the URI is missing.
    private String getRenditionUrl(Format trackFormat, int trackType) {
        Object manifest = exoPlayer == null ? null : exoPlayer.getCurrentManifest();
        String renditionUrl = trackFormat == null ? "" :
                MediaSourceUtil.findRenditionUrl(manifest, trackType, trackFormat);
        if (TextUtils.isEmpty(renditionUrl)) {
            try {
                renditionUrl = exoPlayer.getCurrentMediaItem().playbackProperties.uri.toString();
            } catch (Exception e) {
                renditionUrl = "";
            }
        }
        return renditionUrl;
    }

    /**
     * This allow for overriding the default notification configuration.
     *
     * @param config  An instance of {@link PlaybackNotification.Config} with the new notification
     *                configurations.
     */
    public void setNotificationConfig(PlaybackNotification.Config config) {
        notification.setConfig(config);
    }

    /**
     * Emits an event to add the analytic parameters.
     */
    private void emitAddAnalyticsBaseParams() {
        HashMap<String, String> params = new HashMap<>();
        // Sends baseParams holding only the feature entry; the didSetAnalyticsBaseParams handler
        // uses the same pair to decide whether to call this again.
        params.put(FEATURE, EXOPLAYER_ON);
        Map<String, Object> properties = new HashMap<>();
        properties.put("baseParams", params);
        eventEmitter.emit("addAnalyticsBaseParams", properties);
    }

    /**
     * Emits an error message with event type error.
     *
     * @param message An error message.
     */
    @Override
    public void emitErrorEvent(String message) {
        // The error event always carries the current video and source, which may be null before
        // any transition.
        Log.e(TAG, message);
        Map<String, Object> properties = new HashMap<>();
        properties.put("errorMessage", message);
        properties.put("video", currentVideo);
        properties.put("source", currentSource);
        eventEmitter.emit("error", properties);
    }

    /**
     *
     * Emits an error message with given exception event type error.
     *
     * @param message  An error message.
     * @param exception The exception class or subclass instance.
     */
    @Override
    public void emitErrorEvent(final String message, Exception exception) {
        // Null message or exception keys are left out of the map rather than stored as null.
        Log.e(TAG, message, exception);
        Map<String, Object> properties = new HashMap<>();
        properties.put("video", currentVideo);
        properties.put("source", currentSource);
        if (message != null) {
            properties.put("errorMessage", message);
        }
        if (exception != null) {
            properties.put("error", exception);
        }
        eventEmitter.emit("error", properties);
    }

    /**
     * Replaces the event emitter and re-registers the listeners on it.
     *
     * @param eventEmitter the new event emitter
     * @return this playback instance
     */
    public ExoMediaPlayback setEventEmitter(EventEmitter eventEmitter) {
        // Rebuilds everything bound to the bus: the registering wrapper, a copy of the analytics,
        // the source controller and every listener registration.
        this.eventEmitter = RegisteringEventEmitter.build(eventEmitter, getClass());
        analytics = Analytics.copy(analytics, eventEmitter, context);
        sourceController = DefaultSourceSelectionController.createWithSourceSelector(eventEmitter,
                new ExoPlayerSourceSelector());
        initializeListeners();
        // While audio alone is playing, the still image is sent again on the new bus so its views
        // have an image to show.
        if (isPlayingAudioOnly()) {
            Video video = currentVideo;
            if (video != null) {
                emitSetVideoStill(video);
            }
        }
        return this;
    }

    // Registers every bus handler on the current eventEmitter; setEventEmitter calls it again
    // after swapping the bus.
    protected void initializeListeners() {
        addListener("play", new ExoPlayerOnPlayListener());
        addListener("seekTo", new ExoPlayerOnSeekListener());
        addListener("pause", new ExoPlayerOnPauseListener());
        addListener("stop", new ExoPlayerOnStopListener());
        addListener("willInterruptContent", new ExoPlayerOnWillInterruptContentListener());
        addListener("willResumeContent", new ExoPlayerOnWillResumeContentListener());
        addListener("setVolume", new ExoPlayerOnSetVolumeListener());
        addListener("on360FrameAvailable", new OnFrameAvailableListener());
        addListener("didSeekTo", event -> isSeekInProgress = false);
        addListener("didSetVideo", event -> {
            isSeekInProgress = false;
        });
        addListener("didPlay", event -> {
            maybeUpdatePlaybackNotification();
        });
        addListener("resumeFromCastSession", this::handleResumeFromCasting);
        // Registered with eventEmitter.on directly. It adds the feature entry back whenever the
        // announced base params lack it or hold another value.
        eventEmitter.on("didSetAnalyticsBaseParams", event -> {
            Map<String, String> baseParams = (Map) event.properties.get("baseParams");
            String feature = baseParams != null ? baseParams.get(FEATURE) : null;
            if (feature == null || !feature.equals(EXOPLAYER_ON)) {
                emitAddAnalyticsBaseParams();
            }
        });
        addListener("selectAudioTrack", new OnSelectAudioTrackListener());
        addListener("selectClosedCaptionTrack", new OnSelectClosedCaptionTrackListener());
    }

    /**
     * Starts polling the player state to emit the play and progress events.
     */
    protected void startUpdater() {
        // Removing first keeps at most one poller queued on progressHandler.
        stopUpdater();
        progressHandler.post(playerStatePoller);
    }

    /**
     * Stops the player state polling.
     */
    protected void stopUpdater() {
        if (progressHandler != null) {
            Log.v(TAG, "stopUpdater: " + progressHandler);
            progressHandler.removeCallbacks(playerStatePoller);
        }
    }

    /**
     * Checks if the current source allows to rewind.
     *
     * @return A {@code boolean} The {@code true} value if the source is seekable, {@code false}
     * otherwise.
     */
    @Override
    public boolean hasDvr() {
        // isLive checks for a player first, so the direct player call after it never runs without
        // one; isSeekable comes from the last live window update.
        return isLive()
                && exoPlayer.isCurrentMediaItemSeekable()
                && isSeekable;
    }

    @Override
    public boolean isLive() {
        return exoPlayer != null && exoPlayer.isCurrentMediaItemLive();
    }

    @Override
    public boolean isInLiveEdge() {
        long liveEdge = getLiveEdge();
        // Less than one second below the live edge counts. Example: edge 120 000 and relative
        // playhead 119 500 give -500 > -1000, true; 118 500 gives -1500, false. It uses the last
        // stored playheadPosition, not a fresh read.
        return isLive() && getRelativeLivePlayheadPosition(playheadPosition) - liveEdge > -ON_PLAY_SEEK_THRESHOLD;
    }

    @Override
    public long getCurrentPosition() {
        // TIME_UNSET without a player; live positions are shifted by the live elapsed time onto
        // the relative timeline.
        long position = TIME_UNSET;
        if (exoPlayer != null) {
            position = exoPlayer.getCurrentPosition();
            if (isLive()) {
                position = getRelativeLivePlayheadPosition(position);
            }
        }
        return position;
    }

    @Override
    public ExoPlayer getPlayer() {
        return exoPlayer;
    }

    @Override
    public long getLiveEdge() {
        // Refreshes the window first; the result is -1 after a reset with no live window, and 0
        // when the window has no default position.
        updateLiveWindowRange();
        return maxPosition;
    }

    public int getPlayerState() {
        // -1 without a player, otherwise one of the player's STATE_ constants.
        return exoPlayer != null ? exoPlayer.getPlaybackState() : -1;
    }

    public void setDebugListener(ExoPlayerVideoDisplayComponent.InfoListener listener) {
        debugListener = listener;
    }

    public void setCaptionListener(ExoPlayerVideoDisplayComponent.CaptionListener listener) {
        captionListener = listener;
    }

    public void setInternalErrorListener(ExoPlayerVideoDisplayComponent.InternalErrorListener listener) {
        internalErrorListener = listener;
    }

    @Override
    public void setVideoSource(Video video, Source source) {
        currentVideo = video;
        currentSource = source;
    }

    @Override
    public void setProgressInterval(int num) {
        // Accepts 50 to 500 inclusive: 500 and 50 pass, 501 and 49 throw IllegalArgumentException.
        if (num > DEFAULT_PROGRESS_INTERVAL) {
            throw new IllegalArgumentException(
                    "The PROGRESS event needs to be emitted at least every 500 milliseconds. "
                            + "Please call setProgressInterval with a number less than or equal to 500.");
        }
        if (num < PLAY_EVENT_POLL_INTERVAL) {
            throw new IllegalArgumentException("Emitting the PROGRESS event more rapidly than every "
                    + "50 milliseconds is detrimental to performance. Please call "
                    + "setProgressInterval with a number greater than 50.");
        }
        progressInterval = num;
    }

    @Override
    public Video getCurrentVideo() {
        int index = getCurrentIndex();
        // Null when currentIndex is -1 or past the end, for example after items were removed.
        return index >= 0 && index < mediaItems.size() ? mediaItems.get(index).video : null;
    }

    @Override
    public Source getCurrentSource() {
        int index = getCurrentIndex();
        return index >= 0 && index < mediaItems.size() ? mediaItems.get(index).source : null;
    }

    @Override
    public boolean isPlayingAudioOnly() {
        // True only while playing with an audio format and no video format.
        return exoPlayer != null
                && exoPlayer.isPlaying()
                && exoPlayer.getVideoFormat() == null
                && exoPlayer.getAudioFormat() != null;
    }

    @Override
    public Analytics getAnalytics() {
        return analytics;
    }

    @Override
    public void openCurrentVideoSource() {
        // Not used by this playback.
    }

    @Override
    public void openVideo(Video video, Source source) {
        // Not used by this playback.
    }

    // Builds the player from the shared selector and renderer factory, a new load control and the
    // bandwidth meter, then attaches listeners, the media session and the notification token.
    // onAddVideos calls it inside awaitOnUi; the play listener calls it on the thread that
    // delivers the event.
    private ExoPlayer createExoPlayer() {
        try {
            if (trackSelector == null) {
                trackSelector = new DefaultTrackSelector(
                        context,
                        new AdaptiveTrackSelection.Factory()
                );
            }
            if (defaultRenderersFactory == null) {
                defaultRenderersFactory = new DefaultRenderersFactory(context);
            }
            exoPlayer = new ExoPlayer.Builder(
                    context,
                    defaultRenderersFactory
            ).setTrackSelector(trackSelector)
             .setLoadControl(createLoadControl())
             .setBandwidthMeter(playerBandwidthMeter)
             .build();

            // The helper is tied to this player instance and is rebuilt with every new one.
            trackSelectorHelper = new TrackSelectorHelper(exoPlayer, trackSelector);

        } finally {
            // Report state
            exoPlayer.addListener(exoplayerEventListener);
            exoPlayer.addAnalyticsListener(analyticsListener);

            // Media controls then drive the new player, and the notification receives the session
            // token.
            mediaSessionConnector.setPlayer(exoPlayer);
            mediaSession.setActive(true);
            notification.setMediaSessionToken(mediaSession.getSessionToken());

            // onPlayerInitialized runs after the player and analytics listeners are attached.
            for (Listener listener : listeners) {
                listener.onPlayerInitialized();
            }
        }
        return exoPlayer;
    }

    public boolean getAllowHlsChunklessPreparation() {
        // Returns false with no current item; otherwise the item's setting is copied into the
        // field and also applies to later additions.
        if (getCurrentMediaItem() == null) {
            return false;
        } else {
            allowHlsChunklessPreparation = getCurrentMediaItem().getAllowHlsChunklessPreparation();
        }
        return allowHlsChunklessPreparation;
    }

    public void setAllowHlsChunklessPreparation(boolean chunkless) {
        allowHlsChunklessPreparation = chunkless;
    }

    private PlaybackMediaItem getCurrentMediaItem() {
        int currentIndex = getCurrentIndex();
        return currentIndex >= 0 && currentIndex < mediaItems.size() ? mediaItems.get(currentIndex) : null;
    }

    private void onAddVideos(int index, Collection<Video> videos) {
        // Only an add to an empty playlist seeks to the default position, so appending never moves
        // the item already playing.
        boolean shouldResetPosition = playlist.size() == 0;
        PlaybackMediaItem.Factory factory = new PlaybackMediaItem.Factory(this);
        List<MediaSource> mediaSources = new ArrayList<>();
        List<PlaybackMediaItem> items = new ArrayList<>();
        List<Video> playableVideos = new ArrayList<>();
        // Each video gets a source, source events and a media item. A video with no usable source
        // emits sourceNotFound and is left out. Example: adding A, B, C at index 0 where B has no
        // source inserts A and C at 0 and 1.
        for (Video video : videos) {
            try {
                Source source = sourceController.selectSource(video);
                // Offline sources drop their sideloaded caption list before the media item is
                // built.
                clearCaptionsIfSourceIsOffline(video, source);
                Map<String, Object> properties = new HashMap<>();
                properties.put("video", video);
                properties.put("source", source);
                eventEmitter.emitNow("didSelectSource", properties);
                eventEmitter.emitNow("setSource", properties);
                PlaybackMediaItem mediaItem = factory
                        .setAllowHlsChunklessPreparation(allowHlsChunklessPreparation)
                        .build(video, source);
                mediaSources.add(mediaItem.mediaSource);
                items.add(mediaItem);
                playableVideos.add(video);
            } catch (NoSourceFoundException e) {
                Log.e(TAG, "No usable Source could be found for Video: " + video);
                EventUtil.emit(eventEmitter, "sourceNotFound", video); // Request to load the video, but no source could be selected.
            }
        }
        // The playlist, mediaItems and the player's list receive the same items in the same order,
        // so an index into one matches the others.
        mediaItems.addAll(index, items);
        playlist.addAll(index, playableVideos);
        emitDidChangeList();

        // The calling thread waits until the sources are added and preparation has started on the
        // main thread.
        awaitOnUi(() -> {
            if (exoPlayer == null) {
                exoPlayer = createExoPlayer();
            }
            exoPlayer.addMediaSources(index, mediaSources);
            if (shouldResetPosition) {
                exoPlayer.seekToDefaultPosition();
            }
            // prepare runs on every add, including when the player is already prepared.
            exoPlayer.prepare();
            prepared.set(true);
            // Listeners are asked to configure their surface after each add.
            for (Listener listener : listeners) {
                listener.onConfigureSurface();
            }
        });


        // Taken from the item at currentIndex, which a transition callback may already have moved;
        // both stay null while the index is -1.
        currentVideo = getCurrentVideo();
        currentSource = getCurrentSource();

        // The media session queue is rebuilt from all items after each add.
        syncMediaSessionQueue();
    }

    /**
     * Removes captions from the video properties if the selected source is from a
     * downloaded/offline video.
     *
     * @param video  An instance of an {@code Video} object.
     * @param source An instance of a {@code Source} object that holds information
     *               about the data source.
     */
    private void clearCaptionsIfSourceIsOffline(final Video video, final Source source) {
        // The caption list is cleared in place, so the change is visible on the video's
        // properties.
        if (source.isLocal()) {
            Object pairsObject = video.getProperties().get("captionSources");
            if (pairsObject instanceof List) {
                @SuppressWarnings("unchecked") final List<Pair<Uri, BrightcoveCaptionFormat>> captionSources =
                        (List<Pair<Uri, BrightcoveCaptionFormat>>) pairsObject;
                captionSources.clear();
            }
        }
    }

    // Rebuilds the whole queue from mediaItems each time. Queue ids come from each video's
    // hashCode, so two videos with equal hashes share an id.
    private void syncMediaSessionQueue() {
        final ArrayList<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
        for (final PlaybackMediaItem mediaItem : mediaItems) {
            final Video v = mediaItem.video;
            final MediaDescriptionCompat desc = new MediaDescriptionCompat.Builder()
                    .setTitle(v.getName())
                    .setMediaId(v.getId())
                    .setDescription(v.getLongDescription())
                    .setSubtitle(v.getDescription())
                    .build();
            final MediaSessionCompat.QueueItem item = new MediaSessionCompat.QueueItem(
                    desc, v.hashCode()
            );
            queue.add(item);
        }
        mediaSession.setQueue(queue);
    }

    private Map<String, Object> getPlayStateProperties() {
        playheadPosition = exoPlayer.getCurrentPosition();
        boolean isLive = isLive();
        long relativePlayHeadPosition = playheadPosition;
        if (isLive) {
            relativePlayHeadPosition = getRelativeLivePlayheadPosition(relativePlayHeadPosition);
        }
        return getPlayStateProperties(isLive, relativePlayHeadPosition);
    }

    // Positions are put in both int and long form; duration is -1 for live. Live maps also carry
    // the window minimum and maximum from the last update.
    private Map<String, Object> getPlayStateProperties(final boolean isLive, final long relativePlayHeadPosition) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("video", currentVideo);
        properties.put("source", currentSource);
        properties.put("playheadPosition", NumberUtil.safeLongToInt(relativePlayHeadPosition));
        properties.put("playheadPositionLong", relativePlayHeadPosition);
        properties.put("progressBarPlayheadPosition", NumberUtil.safeLongToInt(relativePlayHeadPosition));
        properties.put("progressBarPlayheadPositionLong", relativePlayHeadPosition);
        properties.put("duration", getDuration());
        properties.put("durationLong", getDuration());
        if (isLive) {
            properties.put("minPosition", NumberUtil.safeLongToInt(minPosition));
            properties.put("minPositionLong", minPosition);
            properties.put("maxPosition", NumberUtil.safeLongToInt(maxPosition));
            properties.put("maxPositionLong", maxPosition);
        }
        // Buffered position truncated to whole seconds.
        properties.put("forwardBufferSeconds", exoPlayer.getBufferedPosition() / 1000);
        return properties;
    }

    private void emitDidChangeList() {
        final Map<String, Object> properties = new HashMap<>();
        // The map holds the live playlist object, not a copy, so receivers see later changes.
        properties.put("list", playlist);
        eventEmitter.emit("didChangeList", properties);
    }

    // Without a poster image the event is sent with an empty map.
    private void emitSetVideoStill(Video video) {
        final Map<String, Object> props = new HashMap<>();
        final URI stillImage = video.getPosterImage();
        if (stillImage != null) {
            props.put("video_still", stillImage);
        }
        eventEmitter.emit("setVideoStill", props);
    }

    /**
     * Shows the playback notification if possible, otherwise cancels a visible one, and
     * reports the foreground state to the analytics.
     */
    private void maybeUpdatePlaybackNotification() {
        // Shows the notification when possible; otherwise any visible one is cancelled, and
        // analytics records whether playback is in the foreground.
        if (notification.show()) {
            analytics.setIsPlaybackForegrounded(true);
        } else {
            if (notification.isVisible()) {
                notification.cancel();
            }
            analytics.setIsPlaybackForegrounded(false);
        }
    }

    /**
     * Prepares the player when a 360 frame becomes available and the player
     * has not been prepared yet.
     */
    private class OnFrameAvailableListener implements EventListener {
        @Override
        @Default
        public void processEvent(Event event) {
            // Prepares only if onAddVideos has not; this needs a player.
            if (!prepared.get()) {
                exoPlayer.prepare();
            }
        }
    }

    /**
     * Called whenever an audio track selection is changed by the
     * {@link com.brightcove.player.mediacontroller.BrightcoveMediaController}.
     */
    private class OnSelectAudioTrackListener implements EventListener {
        @Override
        @Default
        public void processEvent(Event event) {
            // The choice is stored on the current video even when no helper exists to switch
            // tracks yet.
            String track = (String) event.properties.get("track");

            Video video = currentVideo;

            if (video != null) {
                video.getProperties().put("selectedAudioTrack", track);
            }

            Log.d(TAG, "OnSelectAudioListener: track: " + track);

            if (trackSelectorHelper != null) {
                trackSelectorHelper.selectAudio(track);
            }
        }
    }

    /**
     * Called whenever a closed caption track selection is changed.
     */
    private class OnSelectClosedCaptionTrackListener implements EventListener {
        @Override
        @Default
        public void processEvent(Event event) {
            Object format = event.properties.get("captionFormat");
            Object uri = event.properties.get("captionUri");

            Video video = currentVideo;

            if (format instanceof BrightcoveCaptionFormat && uri instanceof Uri && trackSelectorHelper != null) {

                final BrightcoveCaptionFormat brightcoveCaptionFormat = (BrightcoveCaptionFormat) format;

                // An in-manifest caption URI, or Uri.EMPTY as used for unknown captions, turns the
                // text renderer on and selects the format; any other URI turns the in-stream text
                // renderer off.
                if (uri.toString().startsWith("brightcove://in-manifest") || uri.toString().equals(Uri.EMPTY.toString())) {
                    trackSelectorHelper.enableTrack(TRACK_TYPE_TEXT);
                    trackSelectorHelper.selectCaption(brightcoveCaptionFormat);
                } else {
                    trackSelectorHelper.disableTrack(TRACK_TYPE_TEXT);
                }

                if (video != null) {
                    // The locale is stored in lowercase, and the label comes from
                    // buildLanguageLabelFromLanguageCode with that lowercase code.
                    String captionLanguageCode = brightcoveCaptionFormat.language().toLowerCase();
                    video.getProperties().put("selectedTextTrackLocale", captionLanguageCode);
                    String captionLabel = buildLanguageLabelFromLanguageCode(video, brightcoveCaptionFormat, captionLanguageCode);
                    video.getProperties().put("selectedTextTrackLabel", captionLabel);

                    Log.d(TAG, "OnSelectClosedCaptionTrackListener: language: "
                            + video.getProperties().get("selectedTextTrackLocale"));
                    Log.d(TAG, "OnSelectClosedCaptionTrackListener: label: "
                            + video.getProperties().get("selectedTextTrackLabel"));
               }
            }
        }
    }

    /**
     * Emits an audioTracks event with the available audio tracks and the selected one,
     * once per video.
     */
    private void maybeEmitAvailableAudioTracks() {
        // Returns early without setting the flag while no audio formats are mapped, so a later
        // READY state tries again.
        if (!hasEmittedAudioTracks && trackSelectorHelper != null) {
            Map<String, Object> properties = new HashMap<>();
            List<Format> audioTracksList = trackSelectorHelper.getAvailableFormatList(TRACK_TYPE_AUDIO);
            if (audioTracksList.isEmpty()) {
                // The audio tracks are not available yet, wait until they are.
                return;
            }
            DeliveryType deliveryType = currentSource == null ? DeliveryType.UNKNOWN : currentSource.getDeliveryType();
            boolean isOffline = currentSource != null && currentSource.isLocal();
            Map<Integer, String> deviceTrackMap = trackSelectorHelper.getAudioTracksIndexMap(context, deliveryType, isOffline);
            List<String> tracks = new ArrayList<>(deviceTrackMap.values());
            Set<String> testSet = new HashSet<>(tracks);
            // Duplicate labels are dropped while keeping first-seen order: en, es, en becomes en,
            // es.
            if (testSet.size() < tracks.size()) {
                // This means there a repeated elements
                // Remove the duplicates
                List<String> cleanTracks = new ArrayList<>(new LinkedHashSet<>(tracks));
                properties.put("tracks", cleanTracks);
            } else {
                properties.put("tracks", tracks);
            }
            String selectedTrack = trackSelectorHelper.getSelectedAudioLanguage();
            if (selectedTrack != null) {
                properties.put("track", selectedTrack);
            }
            eventEmitter.emit("audioTracks", properties);
            hasEmittedAudioTracks = true;
        }
    }

    /**
     * Applies the {@link #selectionOverrideCreator} if set, otherwise the
     * {@link #videoTrackSelectionOverrideCreator}, to the {@link #trackSelectorHelper}.
     */
    private void maybeApplyVideoSelectionOverride() {
        // This override is applied once. The flag stays set while trackSelectorHelper is null or
        // the tracks are not mapped yet, so it is applied once a player has the tracks.
        if (applyVideoSelectionOverride) {
            if (trackSelectorHelper != null) {
                if (selectionOverrideCreator != null) {
                    // Success clears the flag; a failed attempt keeps it set for the next tracks
                    // change or READY state.
                    applyVideoSelectionOverride = !trackSelectorHelper.applySelectionOverride(TRACK_TYPE_VIDEO, selectionOverrideCreator);
                } else {
                    applyVideoSelectionOverride = !trackSelectorHelper.applyTrackSelectionOverrides(TRACK_TYPE_VIDEO, videoTrackSelectionOverrideCreator);
                }
            }
        }
    }

    /**
     * Attempts to emit a captionsLanguages event with a list of languages to indicate that
     * captions are available.
     *
     * @param shouldInclude608 a flag to specify if unexpected/undetermined captions should be added
     */
    private void maybeEmitAvailableCaptions(boolean shouldInclude608) {
        // Adds caption pairs for text formats whose language is not yet in captionSources and
        // emits their languages once per video.
        if (!hasEmittedCaptionsLanguages && trackSelectorHelper != null) {
            Map<String, Object> properties = new HashMap<>();
            List<Format> captionTracksList = trackSelectorHelper.getAvailableFormatList(TRACK_TYPE_TEXT);
            if (captionTracksList.isEmpty()) {
                // The caption tracks are not available yet, wait until they are.
                return;
            }
            // Throws when text tracks exist but no current video is set.
            Video video = Objects.requireNonNull(currentVideo, "Video is not set");
            if (currentSource != null && currentSource.isLocal()) {
                // If the source is local then we need to emit the captions as they were downloaded.
                captionTracksList = trackSelectorHelper.findOfflineFormatList(context, captionTracksList);
            }

            // Unchecked cast. The list is created and stored on the video when absent, so entries
            // added below stay on the video.
            List<Pair<Uri, BrightcoveCaptionFormat>> captionSources = (List<Pair<Uri, BrightcoveCaptionFormat>>)
                    video.getProperties().get("captionSources");
            if (captionSources == null) {
                captionSources = new ArrayList<>();
                video.getProperties().put("captionSources", captionSources);
            }
            List<String> supportedCaptionLanguages = new ArrayList<>();

            final Uri IN_MANIFEST_CAPTION_URI = Uri.parse("brightcove://in-manifest");
            for (Format format : captionTracksList) {
                String language = buildLanguageString(format);
                String mimeType = format.sampleMimeType;
                Pair<Uri, BrightcoveCaptionFormat> brightcoveCaptionPair = null;
                // A format without a usable language but with a 608 or 708 MIME type becomes one
                // unknown-caption entry when shouldInclude608 is true; otherwise it only turns the
                // text renderer on.
                if (TextUtils.isEmpty(language)) {
                    if (!TextUtils.isEmpty(mimeType) && (mimeType.contains("608") || mimeType.contains("708"))) {
                        if (shouldInclude608) {
                            language = resourceBundle.getString("unknownCC");
                            BrightcoveCaptionFormat mBrightcoveCaptionFormat =
                                    BrightcoveCaptionFormat.createCaptionFormat(
                                            mimeType,
                                            resourceBundle.getString("unknownCC"));
                            brightcoveCaptionPair = Pair.create(Uri.EMPTY, mBrightcoveCaptionFormat);
                        } else {
                            trackSelectorHelper.enableTrack(TRACK_TYPE_TEXT);
                        }
                    }
                } else {
                    // Each format with a language turns the text renderer off and is listed as an
                    // in-manifest caption, so these captions start switched off.
                    trackSelectorHelper.disableTrack(TRACK_TYPE_TEXT);
                    BrightcoveCaptionFormat mBrightcoveCaptionFormat =
                            BrightcoveCaptionFormat.createCaptionFormat(mimeType, language);
                    brightcoveCaptionPair = Pair.create(IN_MANIFEST_CAPTION_URI, mBrightcoveCaptionFormat);
                }

                // Matching ignores the MIME type, so one language offered by two formats is added
                // only once.
                Pair<Uri, BrightcoveCaptionFormat> foundPair = brightcoveCaptionPair == null ? null :
                        BrightcoveCaptionFormat.findMatchingLanguageIgnoreMimeType(captionSources, brightcoveCaptionPair.second);

                BrightcoveCaptionFormat foundCaptionFormat = foundPair == null ? null : foundPair.second;

                // Only add the captions whose language is not already known.
                if (foundCaptionFormat == null) {
                    if (brightcoveCaptionPair != null) {
                        captionSources.add(brightcoveCaptionPair);
                    }
                    if (!TextUtils.isEmpty(language)) {
                        supportedCaptionLanguages.add(language);
                    }
                }
            }
            // The flag is also set when nothing new was found but caption sources exist, so known
            // captions stop being checked again for this video.
            if (!supportedCaptionLanguages.isEmpty()) {
                properties.put("languages", supportedCaptionLanguages);
                eventEmitter.emit("captionsLanguages", properties);
                hasEmittedCaptionsLanguages = true;
            } else {
                if (!captionSources.isEmpty()) {
                    hasEmittedCaptionsLanguages = true;
                }
            }
        }
    }

    /**
     * Gets the actively selected video {@link Format}.
     */
    public Format getVideoFormat() {
        return exoPlayer != null ? exoPlayer.getVideoFormat() : null;
    }

    /**
     * Gets the actively selected audio {@link Format}.
     */
    public Format getAudioFormat() {
        return exoPlayer != null ? exoPlayer.getAudioFormat() : null;
    }

    /**
     * Method to return the peak bitrate of the player.
     * @see #setPeakBitrate(int)
     * @return {@link #peakBitrate}
     */
    public int getPeakBitrate() {
        return peakBitrate;
    }

    /**
     * This is a convenience method that will limit the maximum video rendition to play back to no
     * greater than the requested bitrate.
     *
     * @param peakBitrate specifies the maximum bitrate in bits per second that a
     *                    rendition can have. If this value is less than or equal to zero, it will
     *                    default to {@link Integer#MAX_VALUE}
     *
     */
    public void setPeakBitrate(int peakBitrate) {
        this.peakBitrate = peakBitrate;
        updateTrackSelectorPeakBitrate();
    }

    /**
     * Sets the {@link SelectionOverrideCreator} the player should use to apply a
     * selection override to its {@link DefaultTrackSelector} for the video renderer.
     * When set, it takes precedence over the {@link TrackSelectionOverrideCreator}.
     *
     * @param creator the selection override creator to use
     * @deprecated use {@link #setTrackSelectionOverrideCreator(TrackSelectionOverrideCreator)}
     */
    @Deprecated
    public void setVideoSelectionOverrideCreator(SelectionOverrideCreator creator) {
        selectionOverrideCreator = creator;
    }

    /**
     * Sets the {@link TrackSelectionOverrideCreator} the player should use to apply
     * track selection overrides to its {@link DefaultTrackSelector}
     * whenever {@link Tracks} are updated.
     *
     * @param creator the TrackSelection override creator to use, must not be null
     */
    public void setTrackSelectionOverrideCreator(final TrackSelectionOverrideCreator creator) {
        videoTrackSelectionOverrideCreator = Objects.requireNonNull(
                creator,
                "TrackSelectionOverrideCreator cannot be null"
        );
    }

    /**
     * Sets the {@link #peakBitrate} value on the trackSelector's parameters buildUponParameters.
     */
    private void updateTrackSelectorPeakBitrate() {
        // Zero or negative means no cap: 0 or -5 become Integer.MAX_VALUE, while 800 000 caps at
        // 800 kbps. Without a selector nothing happens and the override flag is left unchanged.
        int maxVideoBitrate = peakBitrate > 0 ? peakBitrate : Integer.MAX_VALUE;
        DefaultTrackSelector selector = getTrackSelector();
        if (selector != null) {
            DefaultTrackSelector.Parameters params = selector
                    .buildUponParameters()
                    .setMaxVideoBitrate(maxVideoBitrate)
                    .build();
            selector.setParameters(params);
            // A bitrate change forces the video override to be applied again.
            applyVideoSelectionOverride = true;
            maybeApplyVideoSelectionOverride();
        }
    }

    /**
     * Replaces the {@link Video} at the given index.
     *
     * @param index the 0-based index of the video to replace
     * @param video the new video to replace the one at the specified {@code index}
     */
    @Override
    public void replace(int index, Video video) {
        // Transitions delivered while the flag is set are skipped, so removing and re-adding an
        // item emits no willChangeVideo, play or setVideo.
        isReplacingMediaItem = true;
        remove(index);
        add(index, video);
        isReplacingMediaItem = false;
    }

    private void emitMediaItemTransitionCompat(MediaItem mediaItem, int reason) {
        Log.d(TAG, "emitMediaItemTransitionCompat() called with: "
                + "mediaItem = [" + mediaItem + "], reason = [" + reason + "]");
        // Skipped only for a playlist change that leaves no current item, such as an emptied list.
        if (mediaItem != null || reason != Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) {
            HashMap<String, Object> properties = new HashMap<>();

            // Relies on mediaItems matching the player's indices; willChangeVideo carries the old
            // video and the one at the new index.
            final int mediaItemIndex = exoPlayer.getCurrentMediaItemIndex();
            properties.put("currentVideo", currentVideo);

            final PlaybackMediaItem nextItem = mediaItems.get(mediaItemIndex);

            properties.put("nextVideo", nextItem.video);
            eventEmitter.emit("willChangeVideo", properties);

            // The index moves before the reset and before the setVideo and didSetSource events, so
            // those events see the new video and source.
            currentIndex = mediaItemIndex;
            currentVideo = getCurrentVideo();
            currentSource = getCurrentSource();

            resetInternalState();
            EventUtil.emit(eventEmitter, "setVideo", currentVideo);
            EventUtil.emit(eventEmitter, "didSetSource", currentVideo, currentSource);
        }
    }

    // Acts only when playWhenReady or the playback state differs from the last call; previousState
    // records the last state handled by the switch.
    private void reportPlayerState() {
        if (exoPlayer == null) {
            return;
        }
        boolean playWhenReady = exoPlayer.getPlayWhenReady();
        int playbackState = getPlayerState();

        /*
         * The purpose of the following logic is to get the exoPlayer to report a PLAY or PAUSE event
         * while the Video is buffering. In the event that a seek occurs while the Video is
         * buffering we want to ensure sure a play event is emitted.
         */
        if (previousPlayWhenReady != playWhenReady || previousPlaybackState != playbackState) {
            switch (playbackState) {
                case Player.STATE_IDLE: {
                    previousState = playbackState;
                    break;
                }
                case Player.STATE_BUFFERING: {
                    previousState = playbackState;
                    HashMap<String, Object> bufferProperties = new HashMap<>();
                    bufferProperties.put("video", currentVideo);
                    eventEmitter.emit("bufferingStarted", bufferProperties);
                    break;
                }
                case Player.STATE_ENDED: {
                    // Completion is reported only when playback was requested; an ended player
                    // that was paused emits nothing.
                    if (playWhenReady) {
                        onPlaybackComplete();
                    }
                    previousState = playbackState;
                    break;
                }
                case Player.STATE_READY: {
                    playheadPosition = exoPlayer.getCurrentPosition();
                    // READY after READY maps to pause when playWhenReady is false and to play at
                    // the current position when it is true. READY after BUFFERING only emits
                    // bufferingCompleted, as after a seek during playback.
                    if (previousState == Player.STATE_READY && playWhenReady == false) {
                        pause();
                    } else if (previousState == Player.STATE_READY) {
                        play(playheadPosition);
                    } else if (previousState == Player.STATE_BUFFERING) {
                        HashMap<String, Object> bufferProperties = new HashMap<>();
                        bufferProperties.put("video", currentVideo);
                        eventEmitter.emit("bufferingCompleted", bufferProperties);
                    }
                    // Captions, audio tracks and the video override are first attempted on READY,
                    // when track information is available.
                    maybeEmitAvailableCaptions(true);
                    maybeEmitAvailableAudioTracks();
                    maybeApplyVideoSelectionOverride();
                    previousState = playbackState;
                    break;
                }
            }
        }

        previousPlayWhenReady = playWhenReady;
        previousPlaybackState = playbackState;
    }


    private void onPlaybackComplete() {
        // Emits completed, then rewinds to 0 and pauses, so a finished video waits at its start;
        // the rewind also emits didSeekTo.
        long position = exoPlayer.getCurrentPosition();
        long duration = getDuration();
        HashMap<String, Object> endedProperties = new HashMap<>();
        endedProperties.put("playheadPosition", NumberUtil.safeLongToInt(position));
        endedProperties.put("playheadPositionLong", position);
        endedProperties.put("video", currentVideo);
        endedProperties.put("duration", NumberUtil.safeLongToInt(duration));
        endedProperties.put("durationLong", duration);
        eventEmitter.emit("completed", endedProperties);
        if (exoPlayer != null) {
            playheadPosition = 0;
            seekTo(0);
            pause();
        }
    }

    @Override
    public boolean isCurrentVideo360Mode() {
        Video video = getCurrentVideo();
        // Any projection other than NORMAL counts as 360 mode; with no current video the answer is
        // false.
        return video != null && video.getProjectionFormat() != Video.ProjectionFormat.NORMAL;
    }

    @Override
    public void destroyPlayer() {
        Log.v(TAG, "destroyPlayer: exoPlayer = " + exoPlayer);
        // Saves the resume position, releases the player, tells listeners, and detaches the
        // notification and media session. It acts only while a player exists; playlist and
        // mediaItems stay as they are.
        awaitOnUi(() -> {
            if (exoPlayer != null) {
                stopUpdater();
                playheadPosition = exoPlayer.getCurrentPosition();
                updateResumePosition();
                exoPlayer.release();
                for (Listener listener : listeners) {
                    listener.onPlayerReleased();
                }
                // Nulling the player and helper lets a later play or add build a fresh player.
                exoPlayer = null;
                trackSelectorHelper = null;
                notification.cancel();
                mediaSessionConnector.setPlayer(null);
                mediaSession.setActive(false);
                mediaSession.release();
                fromSeekPosition = -1L;
                liveStreamStartTime = -1L;
                prepared.set(false);
            }
        });
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases the player if the instance is collected while a player is still live.
        destroyPlayer();
        super.finalize();
    }

    private void resetInternalState() {
        // Runs on every item change and clear: the state is reported first, then positions and
        // once-per-video flags are cleared and the video override is set to be applied again.
        reportPlayerState();
        playheadPosition = 0L;
        minPosition = -1L;
        maxPosition = -1L;
        liveWindowDuration = -1L;
        hasPlaybackStarted = false;
        hasEmittedCaptionsLanguages = false;
        hasEmittedAudioTracks = false;
        applyVideoSelectionOverride = true;
    }

    /**
     * Accessor for the {@link BandwidthMeter} used by the player internally.
     *
     * @return The {@link BandwidthMeter} used by the players internal
     * {@link PlayerBandwidthMeter}.
     */
    public BandwidthMeter getBandwidthMeter() {
        // Returns the delegate wrapped by playerBandwidthMeter, the meter that actually estimates
        // bandwidth.
        return playerBandwidthMeter.getDelegate();
    }

    /**
     * Mutator for the {@link BandwidthMeter} used by the player.
     *
     * @param bandwidthMeter The {@link BandwidthMeter} used by the players internal
     *                       {@link PlayerBandwidthMeter}.
     */
    public void setBandwidthMeter(BandwidthMeter bandwidthMeter) {
        playerBandwidthMeter.setDelegate(bandwidthMeter);
    }

    public HttpDataSource.Factory getDataSourceFactory() {
        return httpDataSourceFactory;
    }

    public void setDataSourceFactory(HttpDataSource.Factory dataSourceFactory) {
        this.httpDataSourceFactory = Objects.requireNonNull(dataSourceFactory, "HttpDataSource.Factory must not be null");
    }

    /**
     * Gets the minimum {@code duration} required for a upwards bitrate switch.
     * @see #setMinBufferDurationToSwitchUp(long)
     * @return The min.
     */
    @Deprecated
    public long getMinBufferDurationToSwitchUp() {
        return minBufferDurationToSwitchUp;
    }

    /**
     * Sets the minimum {@code duration} of media that needs to be buffered for a upwards
     * bitrate switch to occur.
     *
     * @param duration The duration in milliseconds.
     */
    @Deprecated
    public void setMinBufferDurationToSwitchUp(long duration) {
        minBufferDurationToSwitchUp = duration;
    }

    /**
     * Gets the maximum {@code duration} required before a downwards bitrate switch.
     *
     * @see #setMaxBufferDurationToSwitchDown(long)
     * @return The max
     */
    @Deprecated
    public long getMaxBufferDurationToSwitchDown() {
        return maxBufferDurationToSwitchDown;
    }

    /**
     * Sets the maximum {@code duration} of media that needs to be buffered for a downwards
     * bitrate switch.
     *
     * @param duration The duration in milliseconds.
     */
    @Deprecated
    public void setMaxBufferDurationToSwitchDown(long duration) {
        maxBufferDurationToSwitchDown = duration;
    }

    /**
     * Gets the min.
     * @see #setMinBufferMs(int)
     * @return The min.
     */
    @Deprecated
    public int getMinBufferMs() {
        return minBufferMs;
    }

    /**
     * Sets the minimum
     * @param minBufferMs The minimum milliseconds that need to be buffered.
     */
    @Deprecated
    public void setMinBufferMs(int minBufferMs) {
        this.minBufferMs = minBufferMs;
    }

    @Deprecated
    public int getMinRebufferMs() {
        return minRebufferMs;
    }

    @Deprecated
    public void setMinRebufferMs(int minRebufferMs) {
        this.minRebufferMs = minRebufferMs;
    }

    public LoadControlConfig getLoadControlConfig() {
        return loadControlConfig;
    }

    public void setLoadControlConfig(LoadControlConfig config) {
        this.loadControlConfig = config;
    }

    private LoadControl createLoadControl() {
        // Allocator and buffer thresholds come only from loadControlConfig.
        final AllocatorConfig allocatorConfig = loadControlConfig.getAllocatorConfig();
        final DefaultAllocator allocator = new DefaultAllocator(
                allocatorConfig.isTrimOnReset(),
                allocatorConfig.getIndividualAllocationSize(),
                allocatorConfig.getInitialAllocationCount()
        );

        return new DefaultLoadControl.Builder()
                .setAllocator(allocator)
                .setBufferDurationsMs(
                        loadControlConfig.getMinBufferMs(),
                        loadControlConfig.getMaxBufferMs(),
                        loadControlConfig.getBufferForPlaybackMs(),
                        loadControlConfig.getBufferForPlaybackAfterRebufferMs()
                ).setTargetBufferBytes(loadControlConfig.getTargetBufferBytes())
                .setPrioritizeTimeOverSizeThresholds(
                loadControlConfig.isPrioritizeTimeOverSizeThresholds()
        ).build();
    }

    protected DataSource.Factory buildDataSourceFactory(HttpDataSource.Factory factory,
                                                        boolean shouldUseBandwidthMeter) {
        // Sources built here consult shortTtlHandler for expired manifests; transfers are metered
        // only when shouldUseBandwidthMeter is true.
        return new MultiDataSource.Factory(
                context,
                factory,
                shouldUseBandwidthMeter ? playerBandwidthMeter : null
        ).setShortTtlHandler(shortTtlHandler);
    }

    /**
     * Re-fresh the manifest via a synchronously API call to the Edge Server for the given {@link
     * PlaybackMediaItem}. Note that this may block for a few seconds in the worst case.
     *
     * @param item The {@link PlaybackMediaItem} for which to refresh the data.
     * @return boolean True if the data has been updated. False means failure for any reason.
     */
    private boolean refresh(final PlaybackMediaItem item) {
        final Catalog catalog = Catalog.getInstance();
        // A null item returns false silently. A missing catalog also emits an error event, with
        // extra text when the request config equals the empty config.
        if (item == null || catalog == null) {
            if (catalog == null) {
                final String message =
                        "Catalog object is null. A non-null Catalog object is required.";
                Log.e(TAG, message);
                final Map<String, Object> eventProperties = new HashMap<>();
                eventProperties.put("errorMessage", message);
                if (HttpRequestConfig.getInstance().equals(HttpRequestConfig.empty())) {
                    final String extra = "HttpRequestConfig object is empty.";
                    Log.i(TAG, extra);
                    eventProperties.put("errorExtra", extra);
                }
                eventEmitter.emit("error", eventProperties);
            }
            return false;
        }

        // A one-element array lets the callback pass its result back to this method.
        final Boolean[] result = new Boolean[] { false };
        final HttpRequestConfig request = HttpRequestConfig.getInstance();
        final CountDownLatch latch = new CountDownLatch(1);

        final VideoListener listener = new VideoListener() {
            @Override
            public void onVideo(Video video) {
                // Replace the video for DRM content whose manifest TTL is no longer valid.
                if (item.drmSession instanceof ExoPlayerDrmSessionManager && !VideoUtil.isManifestTtlValid(item.video)) {
                    awaitOnUi(() -> {
                        // The fresh video is added after the expired one before that is removed,
                        // so it takes the same place and the player never runs out of items.
                        int index = playlist.indexOf(item.video);
                        add(index + 1, video);
                        remove(index);
                    });
                } else {
                    // Clears up the old assets, add all the new assets
                    // and then re-adjust the selected asset for playing.
                    item.video.getProperties().put("manifestTimestamp", System.currentTimeMillis());
                    item.video.getSourceCollections().clear();
                    item.video.getSourceCollections().putAll(video.getSourceCollections());
                    if (item.video.getProperties().containsKey("preferredDeliveryType")) {
                        VideoUtil.filterSourcesOnDeliveryType(
                                item.video,
                                (DeliveryType) item.video.getProperties().get("preferredDeliveryType")
                        );
                    }
                    try {
                        // When no source fits, sourceNotFound is emitted, item.source keeps its
                        // old value, and the refresh still counts as success.
                        item.source = sourceController.selectSource(item.video);
                        if (!item.source.getProperties().containsKey("multiSession") &&
                                item.video.getProperties().containsKey("multiSession")) {
                            item.source.getProperties().put("multiSession", item.video.getProperties().get("multiSession"));
                        }

                    } catch (NoSourceFoundException e) {
                        EventUtil.emit(eventEmitter, "sourceNotFound", video);
                    }
                }

                result[0] = true;
                latch.countDown();
            }
        };

        // Looks up by id first and reference id second; with neither, no request is made and false
        // is returned.
        if (!TextUtils.isEmpty(item.video.getId())) {
            catalog.findVideoByID(item.video.getId(), request, listener);
        } else if (!TextUtils.isEmpty(item.video.getReferenceId())) {
            catalog.findVideoByReferenceID(item.video.getReferenceId(), request, listener);
        } else {
            return false;
        }

        try {
            // Waits at most ten seconds. A timeout or an interrupt returns false even if the
            // catalog answers later.
            return latch.await(10000L, TimeUnit.MILLISECONDS) && result[0];
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * Begins the playback of the current {@link MediaItem}.
     *
     * @param newPlayheadPosition The offset in milliseconds to start playing the media.
     */
    public void play(long newPlayheadPosition) {
        // Without a pending seek, a start more than one second from playheadPosition is sought
        // first. Example: at 10 000, a request for 10 800 just plays, while 12 000 seeks. A
        // negative request never seeks.
        if (fromSeekPosition == -1) {
            // If the play is not due a seek operation, then we perform a seek in the following cases:
            if (newPlayheadPosition >= 0 && Math.abs(newPlayheadPosition - playheadPosition) > ON_PLAY_SEEK_THRESHOLD) {
                // There's a change in the playhead position.
                seekTo(newPlayheadPosition);
            }
        } else {
            // The play event is received just after a seek.
            Log.v(TAG, "play: fromSeekPosition = " + fromSeekPosition);
        }

        // A live stream that is not playing and reports a negative position is moved to the live
        // edge before starting.
        if (isLive() && !isPlaying) {
            long position = exoPlayer.getCurrentPosition();
            if (position < 0) {
                emitDurationChanged();
                seekTo(getLiveEdge());
            }
        }

        // Needs a player; the flags and poller are updated right after the player is told to play.
        exoPlayer.setPlayWhenReady(true);
        onHandlePlayPauseAction(ACTION_PLAY);
    }

    /**
     * Stops the playback of the current {@link MediaItem}.
     */
    public void pause() {
        exoPlayer.setPlayWhenReady(false);
        onHandlePlayPauseAction(ACTION_PAUSE);
    }

    protected void onHandlePlayPauseAction(int action) {
        // Play marks playback, restarts the poller and updates the notification. Pause clears the
        // started and playing flags, stops polling and emits didPause with the current position.
        switch (action) {
            case ACTION_PLAY:
                isPlaying = true;
                startUpdater();
                maybeUpdatePlaybackNotification();
                break;

            case ACTION_PAUSE:
                hasPlaybackStarted = false;
                isPlaying = false;
                stopUpdater();

                HashMap<String, Object> props = new HashMap<>();
                long playheadPositionLong = exoPlayer.getCurrentPosition();
                props.put("playheadPosition", NumberUtil.safeLongToInt(playheadPositionLong));
                props.put("playheadPositionLong", exoPlayer.getCurrentPosition());
                props.put("video", currentVideo);
                eventEmitter.emit("didPause", props);
                break;
        }
    }

    /**
     * Repositions the player to a new position. Movement can be forward or
     * backward through the media timeline.
     *
     * @param positionMSec the time offset measured in milliseconds from the start of video.
     *                     The value cannot be less than 0 or greater than the video duration.
     */
    private void seekTo(long positionMSec) {
        // Accepts 0 up to the duration, or any non-negative value for live. Example: duration 60
        // 000 seeks to 59 000 but rejects 61 000 with seekToIncorrectTargetValue. With the
        // duration unknown it retries once after 500 ms, and only if the duration is known by
        // then.
        if (positionMSec >= 0 && (isLive() || positionMSec <= getDuration())) {
            fromSeekPosition = playheadPosition;
            seekPosition = positionMSec;

            // A repeat request for the position the playhead already holds, while a seek with a
            // video is pending, only emits didSeekTo.
            if (isSeekInProgress && fromSeekPosition == positionMSec) {
                // Avoid multiple seek requests to the same position
                emitDidSeekTo();
            } else {
                long seekToPositionMSec = positionMSec;
                // Determine current's playhead position in the live window.
                if (positionMSec > 0 && isLive()) {
                    long max = maxPosition;
                    seekToPositionMSec = Math.min(positionMSec, max);
                    seekToPositionMSec = getRealLivePlayheadPosition(seekToPositionMSec);
                }
                if (exoPlayer != null) {
                    exoPlayer.seekTo(seekToPositionMSec);
                    seekPosition = seekToPositionMSec;
                    emitDidSeekTo();
                }
            }
        } else if (exoPlayer != null && exoPlayer.getDuration() == TIME_UNSET) {
            // The duration is not known yet, retry the seek once it is.
            mainHandler.postDelayed(() -> {
                if (exoPlayer != null && exoPlayer.getDuration() != TIME_UNSET) {
                    seekTo(positionMSec);
                }
            }, 500);
        } else {
            Log.v(TAG, "Position cannot be negative nor bigger than the video duration when seeking");
            eventEmitter.emit("seekToIncorrectTargetValue");
        }
    }

    /**
     * Gets the current playhead position from the exoPlayer and emits a didSeekTo event.
     */
    private void emitDidSeekTo() {
        // Reports the raw player position and clears fromSeekPosition afterwards, so later READY
        // states do not repeat the event.
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("video", currentVideo);
        properties.put("source", currentSource);
        properties.put("playheadPosition", NumberUtil.safeLongToInt(exoPlayer.getCurrentPosition()));
        properties.put("playheadPositionLong", exoPlayer.getCurrentPosition());
        properties.put("seekPosition", seekPosition);
        properties.put("seekPositionLong", seekPosition);
        properties.put("fromSeekPosition", fromSeekPosition);
        properties.put("fromSeekPositionLong", fromSeekPosition);
        if (isLive()) {
            properties.put("maxPosition", maxPosition);
            properties.put("maxPositionLong", maxPosition);
        }
        eventEmitter.emit("didSeekTo", properties);
        fromSeekPosition = -1L;
    }

    // -1 for live or without a player. Otherwise it is the player's duration, or maxPosition when
    // that is unknown, since TIME_UNSET is negative.
    private long getDuration() {
        long result = -1L;
        if (!isLive() && exoPlayer != null) {
            long mediaPlayerDuration = exoPlayer.getDuration();
            result = mediaPlayerDuration >= 0 ? mediaPlayerDuration : -1L;
            if (result < 0) {
                // Fall back on the maximum position when the duration is unknown.
                result = maxPosition;
            }
        }
        return result;
    }

    /**
     * Returns the looper of the playback thread.
     */
    public Looper getPlaybackLooper() {
        return exoPlayer.getPlaybackLooper();
    }

    /**
     * Returns the handler to post messages to.
     */
    public Handler getMainHandler() {
        return mainHandler;
    }

    /*Emit a videoDurationChanged event*/
    private void emitDurationChanged() {
        // Nothing is emitted until the player knows a duration; live events also carry the window
        // range after a refresh.
        if (exoPlayer != null && exoPlayer.getDuration() != TIME_UNSET) {
            Map<String, Object> properties = new HashMap<>();
            properties.put("video", currentVideo);
            properties.put("source", currentSource);
            properties.put("duration", getDuration());
            properties.put("durationLong", getDuration());

            long playheadPositionLong = exoPlayer.getCurrentPosition();
            if (isLive()) {
                playheadPositionLong = getRelativeLivePlayheadPosition(playheadPositionLong);
            }
            properties.put("playheadPosition", NumberUtil.safeLongToInt(playheadPositionLong));
            properties.put("playheadPositionLong", playheadPositionLong);

            if (isLive()) {
                updateLiveWindowRange();
                properties.put("minPosition", NumberUtil.safeLongToInt(minPosition));
                properties.put("minPositionLong", minPosition);
                properties.put("maxPosition", NumberUtil.safeLongToInt(maxPosition));
                properties.put("maxPositionLong", maxPosition);
                properties.put("liveWindowDuration", NumberUtil.safeLongToInt(liveWindowDuration));
                properties.put("liveWindowDurationLong", liveWindowDuration);
            }

            eventEmitter.emit("videoDurationChanged", properties);
        }
    }

    /**
     * Updates the minPosition and maxPosition class variables with the current timeline.
     */
    private void updateLiveWindowRange() {
        // Example: after the start is captured, a DASH window starting 90 000 ms later with
        // default position 30 000 gives min 90 000 and max 120 000, and seekable is false because
        // 30 000 is not above 36 000.
        Timeline timeline = exoPlayer == null ? null : exoPlayer.getCurrentTimeline();
        if (isLive() && timeline != null && !timeline.isEmpty()) {
            timeline.getWindow(exoPlayer.getCurrentMediaItemIndex(), windowHolder);
            timeline.getPeriod(exoPlayer.getCurrentPeriodIndex(), periodHolder);

            long windowDefaultStartPositionMs = windowHolder.getDefaultPositionMs();
            // The first update fixes the stream start; later window starts are measured against it
            // until destroyPlayer resets it.
            if (liveStreamStartTime == -1L) {
                liveStreamStartTime = windowHolder.windowStartTimeMs > 0 ? windowHolder.windowStartTimeMs : 0L;
            }

            liveWindowDuration = windowHolder.getDurationMs();
            minPosition = getLiveElapseTime();
            // An unknown default position sets the maximum to 0.
            maxPosition = (windowDefaultStartPositionMs == TIME_UNSET) ? 0
                    : minPosition + windowDefaultStartPositionMs;

            isSeekable = windowDefaultStartPositionMs > MINIMUM_DVR_WINDOW_POSITION;
        }
    }

    // Carries the exception and its localized message along with the current video and source.
    private void emitSourceNotPlayable(Exception e) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("video", currentVideo);
        properties.put("source", currentSource);
        properties.put("error", e);
        properties.put("errorMessage", e.getLocalizedMessage());
        eventEmitter.emit("sourceNotPlayable", properties);
    }

    private static boolean isBehindLiveWindow(ExoPlaybackException e) {
        // Walks the whole cause chain of a source error, so a wrapped BehindLiveWindowException
        // also counts.
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        Throwable cause = e.getSourceException();
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    private void updateResumePosition() {
        resumeWindow = exoPlayer.getCurrentMediaItemIndex();
        // Negative content positions are stored as 0.
        resumePosition = Math.max(0, exoPlayer.getContentPosition());
    }

    private void clearResumePosition() {
        resumeWindow = -1;
        resumePosition = TIME_UNSET;
    }

    /**
     * Allows to recalculate the playhead position for live videos. A correction must be applied
     * to the position reported by the player due the live edge is not always zero.
     *
     * @param realPlayheadPosition  The playhead position returned by the player.
     *
     * @return The relative playhead position corrected for live videos.
     */
    private long getRelativeLivePlayheadPosition(long realPlayheadPosition) {
        // -1 when not live. Example: player position 15 000 with an elapsed time of 200 000 gives
        // 215 000.
        long relativePlayheadPosition = INTEGER_UNSET_VALUE;
        if (isLive()) {
            long liveElapseTime = getLiveElapseTime();
            relativePlayheadPosition = realPlayheadPosition + liveElapseTime;
        }
        return relativePlayheadPosition;
    }

    /**
     * Calculates the playhead position to seek a live media.
     *
     * @param relativePlayheadPosition  The supposed playhead position that the player should have.
     *
     * @return The corrected playhead position for live videos.
     */
    private long getRealLivePlayheadPosition(long relativePlayheadPosition) {
        // Inverse of getRelativeLivePlayheadPosition: relative 215 000 with elapsed 200 000 gives
        // 15 000, or -1 when not live.
        long realPlayheadPosition = INTEGER_UNSET_VALUE;
        if (isLive()) {
            long liveElapseTime = getLiveElapseTime();
            realPlayheadPosition = relativePlayheadPosition - liveElapseTime;
        }
        return realPlayheadPosition;
    }

    private long getLiveElapseTime() {
        // 0 until a live window update has set liveStreamStartTime, or when there is no current
        // source. DASH uses the current window start minus the captured start, with an unset start
        // counted as 0; other types use the absolute period offset in the window. This needs a
        // player.
        long liveElapseTime = 0L;
        Timeline currentTimeline = exoPlayer.getCurrentTimeline();
        if (!currentTimeline.isEmpty() && isLive() && liveStreamStartTime >= 0) {
            currentTimeline.getWindow(exoPlayer.getCurrentMediaItemIndex(), windowHolder);
            currentTimeline.getPeriod(exoPlayer.getCurrentPeriodIndex(), periodHolder);
            if (currentSource != null) {
                // For DASH the elapsed time is taken from the window start time, otherwise from
                // the period position in the window.
                if (currentSource.getDeliveryType() == DeliveryType.DASH) {
                    long currentWindowStartTime = (windowHolder.windowStartTimeMs != TIME_UNSET ? windowHolder.windowStartTimeMs : 0);
                    liveElapseTime = currentWindowStartTime - liveStreamStartTime;
                } else {
                    liveElapseTime = Math.abs(periodHolder.getPositionInWindowMs());
                }
            }
        }
        return liveElapseTime;
    }

    /**
     * Runs the action on the main thread. If called from the main thread the action runs
     * immediately, otherwise it is posted to the {@link #mainHandler} and the calling thread
     * blocks until the action has completed.
     *
     * @param action the action to execute on the {@link #mainHandler}.
     */
    private void awaitOnUi(Runnable action) {
        // On the main thread the action runs inline. Otherwise it is posted and the caller waits;
        // an interrupt ends the wait early, and the action may still run later.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            action.run();
        } else {
            final CountDownLatch latch = new CountDownLatch(1);
            this.mainHandler.post(() -> {
                action.run();
                latch.countDown();
            });
            try {
                latch.await();
            } catch (InterruptedException e) {}
        }
    }

    /**
     * Callback of the resumeFromCastSession listener.
     *
     * @param e the event received
     */
    private void handleResumeFromCasting(final Event e) {
        // Audio tracks are announced again, and listeners receive the current video size, after a
        // cast session hands playback back.
        hasEmittedAudioTracks = false;
        maybeEmitAvailableAudioTracks();

        // Notify the listeners of the current video size.
        if (null != exoPlayer) {
            final VideoSize videoSize = exoPlayer.getVideoSize();

            for (final Listener listener : listeners) {
                listener.onVideoSizeChanged(videoSize.width, videoSize.height);
            }
        }
    }

    public DefaultRenderersFactory getDefaultRenderersFactory() {
        return defaultRenderersFactory;
    }

    public void setDefaultRenderersFactory(DefaultRenderersFactory defaultRenderersFactory) {
        this.defaultRenderersFactory = defaultRenderersFactory;
    }

    private static String buildLanguageString(Format format) {
        // Null, empty and "und" languages become an empty string, which sends the format down the
        // unknown-caption path.
        return !TextUtils.isEmpty(format.language) && !"und".equals(format.language) ? format.language : "";
    }

    // Label order: the format's own label when it differs from its language, then the video's
    // textLanguages map, then the platform display name. Example: code fr with neither gives the
    // display language of that locale.
    private static String buildLanguageLabelFromLanguageCode(Video video, BrightcoveCaptionFormat format,
                                                             String languageCode) {
        Map<String, String> captionLanguageMap = (Map) video.getProperties().get("textLanguages");
        String captionLabel;
        if (!TextUtils.isEmpty(format.label()) && !format.label().equals(format.language())) {
            captionLabel = format.label();
        } else if (captionLanguageMap != null && captionLanguageMap.containsKey(languageCode)) {
            captionLabel = captionLanguageMap.get(languageCode);
        } else if (Util.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            captionLabel = Locale.forLanguageTag(languageCode).getDisplayLanguage();
        } else {
            captionLabel = new Locale(languageCode).getDisplayLanguage();
        }
        return captionLabel;
    }

    private class ExoPlayerOnPlayListener implements EventListener {
        @Override
        @Default
        public void processEvent(Event event) {
            Log.v(TAG, "ExoPlayerOnPlayListener:");
            // Play is ignored until a video and source are set. The start prefers the long
            // property, then the int one, and otherwise the last playheadPosition; a player
            // created here gets no media from this listener.
            if (currentVideo != null && currentSource != null) {
                hasPlaybackStarted = false;
                long playheadPositionLong = playheadPosition;

                if (event.properties.containsKey("playheadPositionLong") || event.properties.containsKey("playheadPosition")) {
                    if (event.properties.containsKey("playheadPositionLong")) {
                        playheadPositionLong = event.getLongProperty("playheadPositionLong");
                    } else {
                        playheadPositionLong = event.getIntegerProperty("playheadPosition");
                    }
                }

                if (exoPlayer == null) {
                    exoPlayer = createExoPlayer();
                }
                play(playheadPositionLong);
            } else {
                Log.e(TAG, "No media has been added.");
            }
        }
    }

    private class ExoPlayerOnSeekListener implements EventListener {
        @Override
        @Default
        public void processEvent(Event event) {
            Log.v(TAG, "ExoPlayerOnSeekListener");
            if (event.properties.containsKey("seekPositionLong") ||
                    event.properties.containsKey("seekPosition")) {
                long seekPositionToSet;
                if (event.properties.containsKey("seekPositionLong")) {
                    seekPositionToSet = event.getLongProperty("seekPositionLong");
                } else {
                    seekPositionToSet = event.getIntegerProperty("seekPosition");
                }
                // Requests without a player or with -1 are dropped.
                if (exoPlayer == null || seekPositionToSet == INTEGER_UNSET_VALUE) {
                    return;
                }

                // Only a seek event carrying a Video sets the in-progress flag that lets repeat
                // seeks be skipped.
                isSeekInProgress = event.getProperty("video") instanceof Video;

                // Seeks at once when a duration or live maximum is known. While buffering it waits
                // for the first READY through a one-shot listener; otherwise it only logs.
                long duration = isLive() ? maxPosition : getDuration();
                if (duration != INTEGER_UNSET_VALUE) {
                    seekTo(seekPositionToSet);
                } else {
                    // The media is not yet loaded. Wait until the player is ready.
                    final long targetPosition = seekPositionToSet;
                    if (exoPlayer.getPlaybackState() == Player.STATE_BUFFERING) {
                        exoPlayer.addListener(new Player.Listener() {
                            @Override
                            public void onPlaybackStateChanged(int playbackState) {
                                if (playbackState == Player.STATE_READY) {
                                    exoPlayer.removeListener(this);
                                    seekTo(targetPosition);
                                }
                            }
                        });
                    } else {
                        Log.w(TAG, "The player has no media source for seeking");
                    }
                }
            } else {
                Log.e(TAG, "Seek event must pass the seekPositionLong property.");
            }
        }
    }

    private class ExoPlayerOnPauseListener implements EventListener {
        @Override
        @Default
        public void processEvent(Event event) {
            Log.v(TAG, "ExoPlayerOnPauseListener");
            if (exoPlayer != null) {
                pause();
            }
        }
    }

    private class ExoPlayerOnStopListener implements EventListener {
        @Override
        @Default
        public void processEvent(Event event) {
            Log.v(TAG, "ExoPlayerOnStopListener:");
            if (exoPlayer != null) {
                // Pauses the player directly rather than through pause, so no didPause is emitted
                // and isPlaying follows onIsPlayingChanged; then didStop is emitted.
                exoPlayer.pause();
                stopUpdater();
            }

            if (exoPlayer != null) {
                Map<String, Object> properties = new HashMap<>();
                properties.put("playheadPosition", NumberUtil.safeLongToInt(exoPlayer.getCurrentPosition()));
                properties.put("playheadPositionLong", exoPlayer.getCurrentPosition());
                properties.put("video", currentVideo);
                eventEmitter.emit("didStop", properties);
            }
        }
    }

    private class ExoPlayerOnWillInterruptContentListener implements EventListener {
        @Override
        @Default
        public void processEvent(Event event) {
            if (exoPlayer != null) {
                // While content is interrupted the player listener is detached, so no state, cue
                // or error events reach the bus until willResumeContent attaches it again.
                exoPlayer.removeListener(exoplayerEventListener);
                exoPlayer.setPlayWhenReady(false);
                isPlaying = false;
                stopUpdater();
            }
            for (final Listener listener : listeners) {
                listener.onHideRenderView();
            }
            eventEmitter.emit("didInterruptContent");
        }
    }

    private class ExoPlayerOnWillResumeContentListener implements EventListener {
        @Override
        @Default
        public void processEvent(Event event) {
            Log.v(TAG, "ExoPlayerOnWillResumeContentListener:");
            for (final Listener listener : listeners) {
                listener.onShowRenderView();
            }

            if (exoPlayer != null) {
                exoPlayer.addListener(exoplayerEventListener);
            }

            // Re-emit the original event associated with the willResumeContent event, if any.
            Event originalEvent = (Event) event.properties.get("original");
            // Whatever command was held back during the interruption is emitted again with its
            // original properties.
            if (originalEvent != null) {
                eventEmitter.emit(originalEvent.getType(), originalEvent.properties);
            }

            eventEmitter.emit("didResumeContent");
        }
    }

    private class ExoPlayerOnSetVolumeListener implements EventListener {
        @Override
        @Default
        public void processEvent(Event event) {
            Log.v(TAG, "ExoPlayerOnSetVolumeListener:");

            // The volume property must be a Float. Out-of-range values are logged but still passed
            // to the player.
            float volumeToSet = (Float) event.properties.get("volume");
            // Verify legality
            if (volumeToSet < 0.0f || volumeToSet > 1.0f) {
                Log.e(TAG, "The volume setting is out of the legal range. (0.0f-1.0f)");
            }
            exoPlayer.setVolume(volumeToSet);
        }
    }

    /**
     * @return The video display properties map.
     */
    public Map<String, String> getVideoDisplayProperties() {
        return videoDisplayProperties;
    }

    /**
     * @param videoDisplayProperties The new video display properties map.
     */
    public void setVideoDisplayProperties(Map<String, String> videoDisplayProperties) {
        this.videoDisplayProperties = videoDisplayProperties;
    }

    /**
     * Interface definition for callbacks to be invoked by {@link ExoMediaPlayback}.
     */
    public interface Listener {
        void onPlayerInitialized();

        void onPlayerReleased();

        void onConfigureSurface();

        void onShowRenderView();

        void onHideRenderView();

        default void onMediaItemChanged() {}

        void onVideoSizeChanged(int width, int height);

        void onSetProjectionFormat();
    }

}
