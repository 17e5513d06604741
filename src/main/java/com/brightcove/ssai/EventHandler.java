/*
 * Bridges player events and ad pod callbacks into SSAI-specific notifications. The constructor
 * registers one EventListener for didPlay, didPause and completed; it reads the playhead or
 * duration (preferring the long property over the int one) and passes it to a composite
 * PlaybackListener that fans out to every registered listener. For play and pause it then emits
 * adResumed or adPaused, but only while the TimelineManager reports an ad playing. Ad pod start
 * and end callbacks emit adBreakStarted and adBreakCompleted. removeListeners drops both the
 * emitter registrations and the registered playback listeners.
 */
package com.brightcove.ssai;

import com.brightcove.player.event.AbstractComponent;
import com.brightcove.player.event.Emits;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.event.ListensFor;
import com.brightcove.ssai.ad.Ad;
import com.brightcove.ssai.ad.AdPod;
import com.brightcove.ssai.ad.AdPodListener;
import com.brightcove.ssai.player.PlaybackListener;
import com.brightcove.ssai.timeline.TimelineManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Forwards playback events to the registered playback listeners and emits the ad break,
 * ad pause and ad resume events.
 */
@Emits(events = {"adBreakStarted",
        "adBreakCompleted",
        "adPaused",
        "adResumed"})
@ListensFor(events = {"didPlay",
        "didPause",
        "completed"})
class EventHandler extends AbstractComponent implements AdPodListener {
    // A set, so adding the same listener twice has no effect; iteration order is unspecified, so
    // listeners must not depend on being called in sequence.
    private final Set<PlaybackListener> playbackListeners = new HashSet<>();
    private final TimelineManager mTimelineManager;

    // Composite listener that relays each callback unchanged to every entry in playbackListeners
    // at the time of the call.
    private PlaybackListener mPlaybackListener = new PlaybackListener() {
        @Override
        public void onPlay(long playheadPosition) {
            for (PlaybackListener listener : playbackListeners) {
                listener.onPlay(playheadPosition);
            }
        }

        @Override
        public void onPause(long playheadPosition) {
            for (PlaybackListener listener : playbackListeners) {
                listener.onPause(playheadPosition);
            }
        }

        @Override
        public void onComplete(long duration) {
            for (PlaybackListener listener : playbackListeners) {
                listener.onComplete(duration);
            }
        }
    };

    EventHandler(EventEmitter eventEmitter, TimelineManager timelineManager) {
        super(eventEmitter, EventHandler.class);
        mTimelineManager = timelineManager;
        // mPlaybackEventHandler is declared further down, but field initializers run before the
        // constructor body, so it is already non-null here.
        addListener("didPlay", mPlaybackEventHandler);
        addListener("didPause", mPlaybackEventHandler);
        addListener("completed", mPlaybackEventHandler);
    }

    @Override
    public void removeListeners() {
        // Clears the emitter registrations made in the constructor, then empties the listener set
        // so nothing keeps receiving playback callbacks.
        super.removeListeners();
        removeAllPlaybackListeners();
    }

    @Override
    public void onAdPodStarted(AdPod adPod) {
        Map<String, Object> properties = new HashMap<>();
        // Both int and long forms are sent so listeners reading either key get a value; the int
        // form comes from a narrowing cast of the long.
        properties.put("duration", (int) adPod.getDuration());
        properties.put("durationLong", adPod.getDuration());
        // Playhead is relative to the pod, so a break always starts at 0.
        properties.put("playheadPosition", 0);
        properties.put("playheadPositionLong", 0L);
        // stitchedPosition is the pod's absolute position in the stitched stream, unlike the
        // pod-relative playhead.
        properties.put("stitchedPosition", (int) adPod.getAbsoluteStartPosition());
        properties.put("adPod", adPod);
        eventEmitter.emit("adBreakStarted", properties);
    }

    @Override
    public void onAdPodEnded(AdPod adPod) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("duration", (int) adPod.getDuration());
        properties.put("durationLong", adPod.getDuration());
        // At completion the pod-relative playhead equals the pod duration, e.g. a pod of duration
        // 30000 reports playheadPosition 30000.
        properties.put("playheadPosition", (int) adPod.getDuration());
        properties.put("playheadPositionLong", adPod.getDuration());
        properties.put("stitchedPosition", (int) adPod.getAbsoluteEndPosition());
        properties.put("adPod", adPod);
        eventEmitter.emit("adBreakCompleted", properties);
    }

    public void addPlaybackListener(PlaybackListener playbackListener) {
        playbackListeners.add(playbackListener);
    }

    public void removePlaybackListener(PlaybackListener playbackListener) {
        playbackListeners.remove(playbackListener);
    }

    public void removeAllPlaybackListeners() {
        playbackListeners.clear();
    }

    private EventListener mPlaybackEventHandler = new EventListener() {
        public void processEvent(Event event) {
            switch (event.getType()) {
                case "didPlay":
                    long playheadPosition;
                    // The long key is read when present; otherwise the int property is widened to
                    // long.
                    if (event.properties.containsKey("playheadPositionLong")) {
                        playheadPosition = event.getLongProperty("playheadPositionLong");
                    } else {
                        playheadPosition = event.getIntegerProperty("playheadPosition");
                    }
                    mPlaybackListener.onPlay(playheadPosition);
                    // Playback listeners are notified before adResumed is emitted, so they see the
                    // new state first.
                    emitAdResumeEvent(event);
                    break;
                case "didPause":
                    // Reuses the playheadPosition variable declared in the didPlay case, which is
                    // in scope across the whole switch; it is assigned here before use.
                    if (event.properties.containsKey("playheadPositionLong")) {
                        playheadPosition = event.getLongProperty("playheadPositionLong");
                    } else {
                        playheadPosition = event.getIntegerProperty("playheadPosition");
                    }
                    mPlaybackListener.onPause(playheadPosition);
                    emitAdPauseEvent(event);
                    break;
                case "completed":
                    long videoDuration;
                    if (event.properties.containsKey("durationLong")) {
                        videoDuration = event.getLongProperty("durationLong");
                    } else {
                        videoDuration = event.getIntegerProperty("duration");
                    }
                    mPlaybackListener.onComplete(videoDuration);
                    break;
                default:
                    break;
            }
        }
    };

    private void emitAdPauseEvent(Event event) {
        // Pauses outside an ad produce no adPaused event; only the playback listeners hear about
        // them.
        if (mTimelineManager.isPlayingAd()) {
            eventEmitter.emit("adPaused", copyPropertiesAndApendAdInfo(event.properties));
        }
    }

    private void emitAdResumeEvent(Event event) {
        if (mTimelineManager.isPlayingAd()) {
            eventEmitter.emit("adResumed", copyPropertiesAndApendAdInfo(event.properties));
        }
    }

    /**
     * Build a Map of event properties from <code>properties</code> enriched with ad-related metadata.
     *
     * @param properties to start with. Is not modified as a side-effect of calling this method.
     * @return a non-null map of properties which contains the given properties and, if an ad
     * is playing, its id and title
     */
    private Map<String, Object> copyPropertiesAndApendAdInfo(Map<String, Object> properties) {
        // Copies the map so the incoming event's properties are not changed by adding ad keys.
        Map<String, Object> copiedProperties = new HashMap<String, Object>(properties);
        Ad ad = mTimelineManager.getPlayingAd();
        // If no ad is found, the copy is returned without adId or adTitle.
        if (ad != null) {
            copiedProperties.put("adId", ad.getId());
            copiedProperties.put("adTitle", ad.getTitle());
        }
        return copiedProperties;
    }
}
