// Plain stand-in for the analytics host library's ad adapter, which is not served. The host
// registers one listener on the adapter and learns of every fired event through it.
package com.npaw.youbora.lib6.adapter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdAdapter<P> {

    /** The host's listener: the event name and its parameters. */
    public interface AdapterEventListener {
        void onAdapterEvent(String event, Map<String, String> params);
    }

    /** State the fire calls set and clear. */
    public static class AdFlags {
        boolean adBreakStarted;
        boolean started;
        boolean joined;
        boolean paused;
        boolean buffering;

        public boolean isAdBreakStarted() {
            return adBreakStarted;
        }
    }

    private final P player;
    private final AdFlags adFlags = new AdFlags();
    private AdapterEventListener eventListener;

    public AdAdapter(P player) {
        this.player = player;
    }

    public P getPlayer() {
        return player;
    }

    public AdFlags getAdFlags() {
        return adFlags;
    }

    public void setEventListener(AdapterEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void registerListeners() {
    }

    public void unregisterListeners() {
    }

    public String getResource() { return null; }
    public String getTitle() { return null; }
    public Double getPlayhead() { return null; }
    public Double getDuration() { return null; }
    public Boolean getIsAdSkippable() { return null; }
    public Integer getExpectedAds() { return null; }
    public Integer getGivenBreaks() { return null; }
    public List<Long> getBreaksTime() { return null; }
    public Integer getGivenAds() { return null; }
    public String getPlayerName() { return null; }
    public String getVersion() { return null; }

    private void fire(String event, Map<String, String> params) {
        if (eventListener != null) eventListener.onAdapterEvent(event, params);
    }

    public void fireStart() {
        fireStart(new HashMap<>());
    }

    /** Opens the break when none is open, otherwise starts an ad within it. */
    public void fireStart(Map<String, String> params) {
        if (!adFlags.adBreakStarted) {
            adFlags.adBreakStarted = true;
            fire("adBreakStart", params);
        } else if (!adFlags.started) {
            adFlags.started = true;
            fire("start", params);
        }
    }

    public void fireJoin() {
        if (adFlags.started && !adFlags.joined) {
            adFlags.joined = true;
            fire("join", Collections.emptyMap());
        }
    }

    public void fireQuartile(int quartile) {
        if (adFlags.started) fire("quartile", Collections.singletonMap("quartile", String.valueOf(quartile)));
    }

    public void firePause() {
        if (adFlags.joined && !adFlags.paused) {
            adFlags.paused = true;
            fire("pause", Collections.emptyMap());
        }
    }

    public void fireResume() {
        if (adFlags.paused) {
            adFlags.paused = false;
            fire("resume", Collections.emptyMap());
        }
    }

    public void fireBufferBegin() {
        if (adFlags.joined && !adFlags.buffering) {
            adFlags.buffering = true;
            fire("bufferBegin", Collections.emptyMap());
        }
    }

    public void fireBufferEnd() {
        if (adFlags.buffering) {
            adFlags.buffering = false;
            fire("bufferEnd", Collections.emptyMap());
        }
    }

    public void fireStop() {
        fireStop(new HashMap<>());
    }

    public void fireStop(Map<String, String> params) {
        if (adFlags.started) {
            adFlags.started = adFlags.joined = adFlags.paused = adFlags.buffering = false;
            fire("stop", params);
        }
    }

    public void fireAdBreakStop() {
        fireAdBreakStop(new HashMap<>());
    }

    public void fireAdBreakStop(Map<String, String> params) {
        if (adFlags.adBreakStarted) {
            adFlags.adBreakStarted = false;
            fire("adBreakStop", params);
        }
    }

    /** A fatal error ends the ad. */
    public void fireFatalError(String message, String code, String metadata) {
        Map<String, String> params = new HashMap<>();
        params.put("errorMessage", message);
        params.put("errorCode", code);
        params.put("errorMetadata", metadata);
        fire("error", params);
        fireStop();
    }
}
