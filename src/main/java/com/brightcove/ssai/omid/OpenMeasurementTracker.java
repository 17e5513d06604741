package com.brightcove.ssai.omid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.brightcove.player.view.BaseVideoView;
import com.iab.omid.library.brightcove.Omid;
import com.iab.omid.library.brightcove.adsession.FriendlyObstructionPurpose;
import com.iab.omid.library.brightcove.adsession.VerificationScriptResource;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Open Measurement tracker for ads played in a video view.
 *
 */
public interface OpenMeasurementTracker {

    String TAG = "OpenMeasurementTracker";
    /**
     * Implementations check this flag before writing debug logs.
     */
    boolean DEBUG = true;

    /**
     * Error is unchecked, so this throws clause is informational only.
     */
    void start() throws OpenMeasurementTracker.Error;

    void stop() throws OpenMeasurementTracker.Error;

    /**
     * Add a listener to the video tracker.
     *
     * @param listener An {@link Listener} to add.
     */
    void addListener(Listener listener);

    /**
     * Remove a listener from the video tracker.
     *
     * @param listener An {@link Listener} to remove.
     */
    void removeListener(Listener listener);

    /**
     * The implementation applies this only to the session that is active at the time. Calls made
     * before startAd or after the session ends are dropped.
     */
    void addFriendlyObstruction(View friendlyObstruction, FriendlyObstructionPurpose purpose, String reason);

    /**
     * Activates the required checks and prepares resources for the tracker session to begin.
     * <br/>
     *
     * @param context a {@link Context} used to retrieve resources required for session.
     */
    static void initialize(Context context) {
        // OMID activation is kept on the main thread. From any other thread it is posted, so this
        // returns before activation has happened.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                // This must be called before using any other OMID API calls.
                Omid.activate(context.getApplicationContext());
                Omid.updateLastActivity();
            });
        } else {
            Omid.activate(context.getApplicationContext());
            Omid.updateLastActivity();
        }
    }

    /**
     * Partner name, version and view are required. Config defaults to an empty one, and the
     * listener is optional.
     */
    class Factory {

        final String partnerName;
        final String partnerVersion;
        final BaseVideoView videoView;
        Config config = new Config();
        Listener listener;

        public Factory(String partnerName,
                       String partnerVersion,
                       BaseVideoView videoView) {
            if (partnerName == null || partnerVersion == null || videoView == null) {
                throw new IllegalArgumentException("You must provide a partner name and version with a valid video view");
            }
            this.partnerName = partnerName;
            this.partnerVersion = partnerVersion;
            this.videoView = videoView;
        }

        /**
         * Must not be null: the tracker constructor reads this config's fields.
         */
        public Factory with(Config config) {
            this.config = config;
            return this;
        }

        public Factory listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Each call creates a new tracker. Every tracker holds the same Config scripts list, not a
         * copy of it.
         */
        public OpenMeasurementTracker create() {
            return new SSAIOpenMeasurementTracker(this);
        }
    }

    /**
     * Unchecked, so callers are not forced to catch it.
     */
    final class Error extends RuntimeException {

        Error(String message) {
            super(message);
        }
    }

    /**
     * Configuration object used to send arbitrary data, and to set custom scripts for the video
     * session.
     */
    public final class Config {
        /**
         * Scripts are kept in call order and added to every ad session, after the ad's own
         * verification scripts.
         */
        final ArrayList<VerificationScriptResource> scripts = new ArrayList<>();
        String referenceData;

        public Config withCustomReferenceData(String referenceData) {
            this.referenceData = referenceData;
            return this;
        }

        /**
         * A malformed URL becomes an Error carrying the exception message, and no script is added.
         */
        public Config withVerificationScript(String url) throws Error {
            try {
                scripts.add(VerificationScriptResource.createVerificationScriptResourceWithoutParameters(new URL(url)));
                return this;
            } catch (MalformedURLException e) {
                throw new Error(e.getMessage());
            }
        }

        /**
         * Behaves like the single-URL overload, but keeps the vendor key and parameters for the
         * script.
         */
        public Config withVerificationScript(String vendor, String url, String params) {
            try {
                scripts.add(VerificationScriptResource.createVerificationScriptResourceWithParameters(vendor, new URL(url), params));
                return this;
            } catch (MalformedURLException e) {
                throw new OpenMeasurementTracker.Error(e.getMessage());
            }
        }
    }

    interface Listener {

        void onStartTracking();

        void onStoppedTracking();

        void onEvent(AdEventType event);
    }

}
