package com.brightcove.ssai.omid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.brightcove.iabparser.vast.Ad;
import com.brightcove.player.event.AbstractComponent;
import com.brightcove.player.event.Emits;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.ListensFor;
import com.brightcove.player.event.RegisteringEventEmitter;
import com.brightcove.player.playback.MediaPlayback;
import com.brightcove.player.view.BaseVideoView;
import com.brightcove.ssai.ad.TrackingType;
import com.iab.omid.library.brightcove.adsession.AdEvents;
import com.iab.omid.library.brightcove.adsession.AdSession;
import com.iab.omid.library.brightcove.adsession.AdSessionConfiguration;
import com.iab.omid.library.brightcove.adsession.AdSessionContext;
import com.iab.omid.library.brightcove.adsession.CreativeType;
import com.iab.omid.library.brightcove.adsession.FriendlyObstructionPurpose;
import com.iab.omid.library.brightcove.adsession.ImpressionType;
import com.iab.omid.library.brightcove.adsession.Owner;
import com.iab.omid.library.brightcove.adsession.Partner;
import com.iab.omid.library.brightcove.adsession.VerificationScriptResource;
import com.iab.omid.library.brightcove.adsession.media.InteractionType;
import com.iab.omid.library.brightcove.adsession.media.MediaEvents;
import com.iab.omid.library.brightcove.adsession.media.PlayerState;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This tracking component tracks ad playback with an Open Measurement ad session, using
 * AdEvents for ad-level events and MediaEvents for media-level events. It only tracks the events
 * listed in the {@link ListensFor} specification.
 *
 */
@Emits(events = {})
@ListensFor(events = {"adDataReady", "startAd", "endAd",
        "sendImpression", "sendTrackingBeacon", "skipAd",
        "adPaused", "adResumed", "bufferingStarted",
        "bufferingCompleted", "enterFullScreen", "exitFullScreen",
        "volumeChange"})
class SSAIOpenMeasurementTracker extends AbstractComponent implements OpenMeasurementTracker {

    // A HashSet, so adding the same listener twice notifies it once, and notification order is
    // unspecified.
    private final Set<Listener> listeners = new HashSet<>();
    private final Context context;
    // Weak, so the tracker does not keep the view alive; getVideoView returns null once the view
    // is collected.
    private final WeakReference<BaseVideoView> viewRef;
    private final String referenceData;
    // The same list object as the Config's scripts, so scripts added to that Config later also
    // appear here.
    private final List<VerificationScriptResource> verificationScripts;
    private final String partnerVersion;
    private final String partnerName;
    // DON'T MAKE FINAL - Used on delay init
    private AdSession adSession;
    // Replaced on each startAd and cleared with adSession by stopTrackingSession.
    private AdEvents adEvents;
    private MediaEvents mediaEvents;
    private Partner partner;
    private String omidJS;

    SSAIOpenMeasurementTracker(Factory factory) {
        super(factory.videoView.getEventEmitter(), SSAIOpenMeasurementTracker.class);
        // The application context is kept so the tracker does not hold on to an Activity.
        this.context = factory.videoView.getContext().getApplicationContext();
        this.viewRef = new WeakReference<>(factory.videoView);
        this.referenceData = factory.config.referenceData;
        this.verificationScripts = factory.config.scripts;
        this.partnerVersion = factory.partnerVersion;
        this.partnerName = factory.partnerName;
        // add listener
        if (factory.listener != null) {
            listeners.add(factory.listener);
        }
    }

    @Override
    public void start() {
        if (DEBUG) Log.d(TAG, "start() called");
        // first thing to do prior to creating ad session
        OpenMeasurementTracker.initialize(context);
        // Sessions are created only on a later startAd event. When start() is called off the main
        // thread, activation may still be pending at that point.
        initializeListeners();
    }

    @Override
    public void stop() {
        if (DEBUG) Log.d(TAG, "stop() called");
        stopTrackingSession();
        // Removes every handler this component registered; calling start() again registers them
        // anew.
        eventEmitter.off();
    }

    @Override
    public void addFriendlyObstruction(View view,
                                       FriendlyObstructionPurpose purpose,
                                       String reason) {
        if (DEBUG)
            Log.d(TAG, "addFriendlyObstruction() called with: view = [" + view + "], purpose = [" + purpose + "], reason = [" + reason + "]");
        if (adSession != null) {
            adSession.addFriendlyObstruction(view, purpose, reason);
        }
    }

    @Override
    public void addListener(OpenMeasurementTracker.Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(OpenMeasurementTracker.Listener listener) {
        listeners.remove(listener);
    }

    /**
     * This method starts listening to player lifecycle events.
     */
    private void initializeListeners() {
        // only the events allowed by the ListensFor specification are registered
        RegisteringEventEmitter registeringEventEmitter = (RegisteringEventEmitter) eventEmitter;
        // These are the events named in the ListensFor annotation, and each one is routed to
        // onHandleEvent(Event).
        Set<String> events = registeringEventEmitter.getAllowedListenEvents();
        for (String event : events) {
            eventEmitter.on(event, this::onHandleEvent);
        }
    }

    /**
     * Tracks a media lifecycle by listening to the stream of events from a video view.
     *
     * @param event the event to handle.
     */
    private void onHandleEvent(Event event) {
        if (DEBUG) Log.d(TAG, "onHandleEvent() called with: event = [" + event + "]");
        switch (event.getType()) {
            case "startAd":
                // If vastAd is absent, session creation throws inside startTrackingSession. There
                // it is logged, and listeners are still told that tracking started.
                Ad ad = get(event.properties, "vastAd");
                startTrackingSession(ad);
                break;
            case "endAd":
                stopTrackingSession();
                break;
            case "adDataReady":
                onStateReady();
                break;
            case "sendImpression":
                sendImpression();
                break;
            case "sendTrackingBeacon":
                // These gets throw ClassCastException if these properties hold values of other
                // types.
                onTrackingBeacon(
                        get(event.properties, "vastTrackingType"),
                        get(event.properties, "ssaiAd"));
                break;
            case "skipAd":
                onHandleEvent(AdEventType.SKIPPED);
                break;
            case "adPaused":
                onHandleEvent(AdEventType.PAUSE);
                break;
            case "adResumed":
                onHandleEvent(AdEventType.RESUME);
                break;
            case "bufferingStarted":
                onHandleEvent(AdEventType.BUFFER_START);
                break;
            case "bufferingCompleted":
                onHandleEvent(AdEventType.BUFFER_FINISH);
                break;
            case "volumeChange":
                if (event.properties.containsKey("volume")) {
                    float volume = event.getProperty("volume", Float.class);
                    onVolumeChange(volume);
                }
                break;
            case "enterFullScreen":
                // Full-screen changes are reported only while a session holds mediaEvents.
                // Listeners get PLAYER_STATE_CHANGE directly, without the tracking-type mapping.
                if (mediaEvents != null) {
                    mediaEvents.playerStateChange(PlayerState.FULLSCREEN);
                    invokeListenersForEvent(AdEventType.PLAYER_STATE_CHANGE);
                }
                break;
            case "exitFullScreen":
                if (mediaEvents != null) {
                    mediaEvents.playerStateChange(PlayerState.NORMAL);
                    invokeListenersForEvent(AdEventType.PLAYER_STATE_CHANGE);
                }
                break;
        }
    }

    /**
     * Routes an {@link AdEventType} that carries no media event data.
     */
    private void onHandleEvent(AdEventType event) {
        onHandleEvent(event, null);
    }

    private void onHandleEvent(AdEventType event, MediaEventData info) {
        // Every AdEventType needs mediaEvents. Outside a session these events are dropped with a
        // warning, and listeners are not notified.
        if (mediaEvents == null) {
            Log.w(TAG, "onHandleEvent: cannot handle " + event + " when mediaEvents is null");
            return;
        }

        switch (event) {
            case START: {
                BaseVideoView videoView = getVideoView();
                if (videoView != null) {
                    MediaPlayback<?> mediaPlayback = getVideoView().getPlayback();
                    // Duration comes from the SSAI ad and volume from the playback. If either is
                    // missing, the method returns without notifying listeners. If the view is
                    // gone, listeners are still notified of START.
                    if (mediaPlayback != null && info.ad != null) {
                        float duration = info.ad.getDuration();
                        float volume = mediaPlayback.getVolume();
                        mediaEvents.start(duration, volume);
                    } else {
                        Log.w(TAG, "Player not ready in ad 'start' event.");
                        return;
                    }
                }
                break;
            }
            case FIRST_QUARTILE:
                mediaEvents.firstQuartile();
                break;
            case MIDPOINT:
                mediaEvents.midpoint();
                break;
            case THIRD_QUARTILE:
                mediaEvents.thirdQuartile();
                break;
            case COMPLETE:
                mediaEvents.complete();
                break;
            case PAUSE:
                mediaEvents.pause();
                break;
            case RESUME:
                mediaEvents.resume();
                break;
            case BUFFER_START:
                mediaEvents.bufferStart();
                break;
            case BUFFER_FINISH:
                mediaEvents.bufferFinish();
                break;
            case SKIPPED:
                mediaEvents.skipped();
                // A skip reports skipped() and then finishes the session.
                stopTrackingSession();
                break;
            case VOLUME_CHANGE: {
                // The volume is read from the playback, not taken from the beacon.
                MediaPlayback<?> mediaPlayback = getPlayback();
                if (mediaPlayback != null) {
                    float currentVolume = mediaPlayback.getVolume();
                    mediaEvents.volumeChange(currentVolume);
                }
                break;
            }
            case PLAYER_STATE_CHANGE:
                // Only FULLSCREEN and EXIT_FULLSCREEN send a state change; listeners are notified
                // for other tracking types too.
                if (info.trackingType == TrackingType.FULLSCREEN) {
                    mediaEvents.playerStateChange(PlayerState.FULLSCREEN);
                } else if (info.trackingType == TrackingType.EXIT_FULLSCREEN) {
                    mediaEvents.playerStateChange(PlayerState.NORMAL);
                }
                break;
            case AD_USER_INTERACTION:
                mediaEvents.adUserInteraction(InteractionType.CLICK);
                break;
        }
        // Listeners are notified after the OMID call has been made.
        invokeListenersForEvent(event);
    }

    /**
     * Creates and starts an ad session for the given ad, so that incoming events are tracked.
     * Listeners are notified that tracking started even if creating the session fails.
     * <p/>
     * Called from {@link #onHandleEvent(Event)}.
     */
    private void startTrackingSession(Ad ad) {
        if (DEBUG) Log.d(TAG, "startTrackingSession() called with: ad = [" + ad + "]");
        try {
            // A session left open by a startAd with no prior endAd or skip is replaced here
            // without finish(). The event objects are created before adSession.start() is called.
            adSession = createAdSession(ad);
            mediaEvents = MediaEvents.createMediaEvents(adSession);
            adEvents = AdEvents.createAdEvents(adSession);
            // Starts the video tracking (OMID) session.
            adSession.start();
            // Emits the AD loaded event
            adEvents.loaded();
            invokeListenersForEvent(AdEventType.LOADED);

        } catch (Exception e) {
            // On failure, adSession, mediaEvents and adEvents may hold a mix of new and previous
            // values.
            Log.e(TAG, "Error occurred while starting the tracking session", e);
        } finally {
            // notify any listeners that the tracking session has started
            for (Listener listener : listeners) {
                listener.onStartTracking();
            }
        }
    }

    /**
     * Finishes the ad tracking session on the main thread.
     * <p/>
     * Called from {@link #stop()}, {@link #onHandleEvent(Event)} or
     * {@link #onHandleEvent(AdEventType, MediaEventData)}.
     */
    private void stopTrackingSession() {
        if (DEBUG) Log.d(TAG, "stopTrackingSession() called");
        // The work is posted when called off the main thread, so adSession is cleared later.
        // Listeners get onStoppedTracking even when no session was active.
        onUI(() -> {
            if (adSession != null) {
                // Finishes the ad tracking session.
                adSession.finish();
                adSession = null;
                adEvents = null;
                mediaEvents = null;
            }
            // notify any listeners that the tracking session has stopped
            for (Listener listener : listeners) {
                listener.onStoppedTracking();
            }
        });
    }

    /**
     * Called when the ad data is ready; only logs the event.
     * <p>
     * Called from {@link #onHandleEvent(Event)}.
     */
    private void onStateReady() {
        if (DEBUG) Log.d(TAG, "onStateReady() called");
    }

    /**
     * Reports an impression to the ad session and notifies the listeners.
     * <p/>
     * Called from {@link #onHandleEvent(Event)}.
     */
    private void sendImpression() {
        if (DEBUG) Log.d(TAG, "sendImpression() called");
        // Impressions that arrive before any session has been created are dropped.
        if (adEvents != null) {
            adEvents.impressionOccurred();
            invokeListenersForEvent(AdEventType.IMPRESSION);
        } else {
            Log.w(TAG, "Cannot send impression occurred event when adEvents is null");
        }
    }

    /**
     * Maps a tracking beacon to an {@link AdEventType} and handles it.
     * <p/>
     * Called from {@link #onHandleEvent(Event)}.
     */
    private void onTrackingBeacon(TrackingType type, com.brightcove.ssai.ad.Ad<?> ad) {
        if (type != null) {
            MediaEventData info = new MediaEventData(type, ad);
            // Beacon types with no AdEventType mapping are ignored.
            AdEventType adEventType = AdEventType.of(type);
            if (adEventType != null) {
                onHandleEvent(adEventType, info);
            }
        }
    }

    /**
     * This method notifies the partner when a volume change has been produced and consequently tracks
     * the new event.
     * <p/>
     * Called from {@link #onHandleEvent(Event)}.
     */
    private void onVolumeChange(float volume) {
        if (DEBUG) Log.d(TAG, "onVolumeChange() called with: volume = [" + volume + "]");
        if (mediaEvents != null) {
            // Uses the volume carried by the event rather than reading it from the playback.
            mediaEvents.volumeChange(volume);
            invokeListenersForEvent(AdEventType.VOLUME_CHANGE);
        }
    }

    /**
     * Creates the ad session for the ad and registers the video view with it.
     * <p/>
     * Called from {@link #startTrackingSession(Ad)}.
     */
    private AdSession createAdSession(Ad ad) {
        AdSessionConfiguration adSessionConfiguration = createAdSessionConfig();
        AdSessionContext adSessionContext = createAdSessionContext(ad);
        AdSession adSession = AdSession.createAdSession(adSessionConfiguration, adSessionContext);
        // getVideoView returns null once the view has been collected.
        OmidUtils.registerAdView(getVideoView(), adSession);
        return adSession;
    }

    /**
     * Creates an AdSessionConfiguration instance that's ready to be used to create a native ad
     * session.
     * <p>
     * Called from {@link #createAdSession(Ad)}.
     */
    private AdSessionConfiguration createAdSessionConfig() {
        CreativeType creativeType = getCurrentCreativeType();
        ImpressionType impressionType;
        // Audio-only playback counts audible impressions; everything else counts viewable ones.
        if (creativeType == CreativeType.AUDIO) {
            impressionType = ImpressionType.AUDIBLE;
        } else {
            impressionType = ImpressionType.VIEWABLE;
        }
        // Native code owns both impression and media events.
        return AdSessionConfiguration.createAdSessionConfiguration(
                creativeType, impressionType, Owner.NATIVE, Owner.NATIVE, false);
    }

    /**
     * Creates an AdSessionContext instance that's ready to be used to create a native ad session.
     * <p/>
     * Called from {@link #createAdSession(Ad)}.
     */
    private AdSessionContext createAdSessionContext(Ad ad) {
        List<VerificationScriptResource> adVerificationScripts = OmidUtils.createVerificationScripts(ad);
        // The ad's own scripts come first, then the configured ones. Only the fresh list is
        // changed; verificationScripts stays as it is.
        adVerificationScripts.addAll(verificationScripts);
        // No content URL is passed. Custom reference data may be null.
        return AdSessionContext.createNativeAdSessionContext(
                getPartner(), getOmidJs(), adVerificationScripts, null, referenceData);
    }

    /**
     * Invoke any listener who has subscribed to this AdEventType.
     *
     * @param adEventType to message all listeners with
     */
    private void invokeListenersForEvent(AdEventType adEventType) {
        for (Listener listener : listeners) {
            listener.onEvent(adEventType);
        }
    }

    /**
     * Returns the appropriate CreativeType based on the current playback content.
     * <p>
     * Called from {@link #createAdSessionConfig()}.
     */
    private CreativeType getCurrentCreativeType() {
        MediaPlayback<?> mediaPlayback = getPlayback();
        if (mediaPlayback != null && mediaPlayback.isPlayingAudioOnly()) {
            return CreativeType.AUDIO;
        } else {
            return CreativeType.VIDEO;
        }
    }

    /**
     * Return a reference to a {@link BaseVideoView} if one still exists.
     *
     * @return {@link BaseVideoView} if one exists or null if not.
     */
    private BaseVideoView getVideoView() {
        return viewRef == null ? null : viewRef.get();
    }

    /**
     * Return a reference to a {@link MediaPlayback} if one exists.
     *
     * @return {@link MediaPlayback} if one exists or null if not.
     */
    private MediaPlayback<?> getPlayback() {
        BaseVideoView view = getVideoView();
        return view == null ? null : view.getPlayback();
    }

    /**
     * Lazily creates the Partner instance from the configured partner name and version.
     *
     * @return Partner a partner instance with the name and version of the partner.
     */
    private Partner getPartner() {
        // Created once per tracker and reused by every session.
        if (partner == null) {
            partner = Partner.createPartner(partnerName, partnerVersion);
        }
        return partner;
    }

    /**
     * Loads and caches the OM SDK JavaScript from the raw resources.
     *
     * @return String containing the contents of the JS script.
     */
    private String getOmidJs() {
        // Read from resources on the first session and cached. A read failure throws into
        // startTrackingSession's catch block.
        if (omidJS == null) {
            omidJS = OmidUtils.getOmidJs(context);
        }
        return omidJS;
    }

    // Unchecked cast: a type mismatch surfaces as ClassCastException where the result is used.
    private static <T> T get(Map<String, Object> properties, String key) {
        return (T) properties.get(key);
    }

    private static void onUI(Runnable block) {
        // Runs the block at once on the main thread and posts it from any other thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(block);
        } else {
            block.run();
        }
    }

    /**
     * Cheap pattern for passing 2 or more values to the next method.
     */
    private static class MediaEventData {

        /**
         * The ad may be null when the beacon event carries no ssaiAd.
         */
        TrackingType trackingType;
        com.brightcove.ssai.ad.Ad<?> ad;

        MediaEventData(TrackingType trackingType, com.brightcove.ssai.ad.Ad<?> ad) {
            this.trackingType = trackingType;
            this.ad = ad;
        }
    }

}
