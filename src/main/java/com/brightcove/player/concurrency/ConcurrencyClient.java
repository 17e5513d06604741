/*
 * Keeps the concurrency heartbeat in step with playback by listening to player events and driving
 * a DefaultConcurrencyHandler. Playback start begins the heartbeat unless casting, while
 * completion, stop and lifecycle pauses stop it and finish the session. A pause during
 * picture-in-picture leaves the heartbeat running. A pause records whether the heartbeat ran and
 * where the playhead was, and the next resume reads and clears that record to decide on a restart.
 * Handler callbacks come back through a listener that stops and clears the video view and emits
 * gscHeartbeatStopped, gscMaxConcurrencyReached or gscError, or that passes active sessions on to
 * the SessionsListener.
 */
package com.brightcove.player.concurrency;

import android.content.Context;
import android.util.Log;

import com.brightcove.player.event.AbstractComponent;
import com.brightcove.player.event.Emits;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.ListensFor;
import com.brightcove.player.pictureinpicture.PictureInPictureManager;
import com.brightcove.player.pictureinpicture.PictureInPictureManagerException;
import com.brightcove.player.util.Objects;
import com.brightcove.player.view.BaseVideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Manages the concurrency heartbeat of the video view. It starts and stops the heartbeat following the
 * playback and lifecycle events, stops the playback when the service stops the session, reports that the
 * maximum concurrency was reached or fails, and emits the matching events.
 */
@Emits(events = { "gscMaxConcurrencyReached", "gscHeartbeatStopped", "gscError" })
@ListensFor(events = {
        "activityPaused",
        "activityResumed",
        "completed",
        "didPlay",
        "fragmentPaused",
        "fragmentResumed",
        "stop",
        "setVideoStill",
        "enterPictureInPictureMode",
        "didEnterPictureInPictureMode",
        "didExitPictureInPictureMode" })
public class ConcurrencyClient extends AbstractComponent {

    /**
     * Header key for the account id.
     */
    public static final String HEARTBEAT_ACCOUNTID_HEADER_KEY = "accid";

    /**
     * Header key for the video id.
     */
    public static final String HEARTBEAT_VIDEO_HEADER_KEY = "video";

    private static final String TAG = ConcurrencyClient.class.getSimpleName();
    // Set by didPlay and setVideoStill from whether the event carries a "playbackLocation"
    // property; while true, a stop event leaves the heartbeat running.
    private boolean isCasting;
    // Set true by either picture-in-picture enter event and false by the exit event; while true,
    // pauses do not stop the heartbeat.
    private boolean isPictureInPictureEnabled;
    private final BaseVideoView brightcoveVideoView;
    private final DefaultConcurrencyHandler defaultConcurrencyHandler;
    // Written only by a pause that actually stops a running heartbeat, and cleared by every
    // resume.
    private boolean isHeartbeatActiveOnPause;
    // Playhead position in the view's units at that pause; a resume restarts the heartbeat only if
    // this is above 0.
    private long playheadPositionOnPause;
    private SessionsListener listener;

    // Every callback except onGetActiveSessions stops and clears the video view before emitting,
    // so the playback ends before listeners hear why.
    private final DefaultConcurrencyHandler.Listener concurrencyHandlerListener = new DefaultConcurrencyHandler.Listener() {

        @Override
        public void onSessionStopped(String message) {
            stopPlayback();
            HashMap<String, Object> properties = new HashMap<>();
            properties.put("gscHeartbeatStoppedMessage", message);
            eventEmitter.emit("gscHeartbeatStopped", properties);
        }

        @Override
        public void onMaxConcurrencyReached(String message) {
            stopPlayback();
            HashMap<String, Object> properties = new HashMap<>();
            properties.put("gscMaxConcurrencyReachedMessage", message);
            properties.put("gscHeartbeatStoppedMessage", message);
            // Both events share one property map that holds both message keys, and
            // gscHeartbeatStopped is emitted first.
            eventEmitter.emit("gscHeartbeatStopped", properties);
            eventEmitter.emit("gscMaxConcurrencyReached", properties);
        }

        @Override
        public void onError(String response) {
            stopPlayback();
            HashMap<String, Object> properties = new HashMap<>();
            properties.put("errorMessage", response);
            eventEmitter.emit("gscError", properties);
            // The map is emptied and reused, so gscHeartbeatStopped carries only the stopped
            // message and not errorMessage.
            properties.clear();
            properties.put("gscHeartbeatStoppedMessage", response);
            eventEmitter.emit("gscHeartbeatStopped", properties);
        }

        @Override
        public void onGetActiveSessions(ArrayList<ConcurrencySession> sessionsList) {
            // Without a sessions listener the fetched list is dropped and only an error is logged.
            if (null == listener) {
                Log.e(TAG, "The session listener is null. Set the session listener through " +
                    "setStreamConcurrencySessionsListener method in the BaseVideoView class");
                return;
            }

            listener.onGetActiveSessions(sessionsList);
        }

        @Override
        public void onServiceUnreachable() {
            stopPlayback();
            HashMap<String, Object> properties = new HashMap<>();
            // No text comes from the service here, so a fixed message is sent.
            properties.put("gscHeartbeatStoppedMessage", "Service Unreachable");
            eventEmitter.emit("gscHeartbeatStopped", properties);
        }
    };

    public interface SessionsListener {
        /**
         * Returns the list of concurrency active sessions.
         * @param sessionsList The list of active sessions.
         */
        void onGetActiveSessions(ArrayList<ConcurrencySession> sessionsList);
    }

    public ConcurrencyClient(Context context, EventEmitter eventEmitter, BaseVideoView brightcoveVideoView) {
        super(eventEmitter, ConcurrencyClient.class);
        // The view is required because the event handlers and stopPlayback call it.
        this.brightcoveVideoView = Objects.requireNonNull(brightcoveVideoView, "BrightcoveVideoView parameter can not be null");
        // The handlers registered here read defaultConcurrencyHandler when an event fires, not at
        // registration.
        initializeEvents();
        defaultConcurrencyHandler = new DefaultConcurrencyHandler(context, concurrencyHandlerListener);
    }

    /**
     * Sets the HTTP request headers.
     * @param requestHeaders the HTTP request headers.
     */
    public void setRequestHeaders(final Map<String,String> requestHeaders) {
        defaultConcurrencyHandler.setRequestHeaders(requestHeaders);
    }

    /**
     * Sets the sessions listener.
     * @param listener The listener.
     */
    public void setSessionsListener(SessionsListener listener) {
        this.listener = listener;
    }

    /**
     * Requests the list of concurrency active sessions.
     */
    public void requestActiveSessions() {

        if (null != defaultConcurrencyHandler) {
            defaultConcurrencyHandler.requestActiveSessions();
        }
    }

    /**
     * Get the current defaultConcurrencyHandler, provided by the SDK by default.
     * @return the default concurrency handler.
     */
    public final DefaultConcurrencyHandler getDefaultConcurrencyHandler() {
        return defaultConcurrencyHandler;
    }

    private void initializeEvents() {
        eventEmitter.on("didPlay", event -> {
            // A "playbackLocation" property marks playback as casting, so the heartbeat is stopped
            // instead of started.
            if (event.getProperties().containsKey("playbackLocation")) {
                isCasting = true;
                defaultConcurrencyHandler.stopHeartbeat();
            } else {
                isCasting = false;
                // A failed start is only logged, so playback goes on without a heartbeat.
                try {
                    defaultConcurrencyHandler.startHeartbeat();
                } catch (Exception e) {
                    if (e instanceof UnsupportedOperationException) {
                        Log.e(TAG, "Caught UnsupportedOperationException: " + e.toString());
                    }
                    else {
                        Log.e(TAG, "Caught Exception: " + e.toString());
                    }
                }
            }
        });

        // The heartbeat restarts only if it was running at the last pause, the view is not already
        // playing, and the playhead was past 0 at pause. Each resume uses up what the pause recorded.
        eventEmitter.on("activityResumed", event -> {
            if (!brightcoveVideoView.isPlaying() && isHeartbeatActiveOnPause) {
                // For example, a pause at position 0 leads to no restart, while a pause at 15000
                // leads to a restart if the view is not playing.
                if (playheadPositionOnPause > 0) {
                    try {
                        defaultConcurrencyHandler.startHeartbeat();
                    } catch (Exception e) {
                        if (e instanceof UnsupportedOperationException) {
                            Log.e(TAG, "Caught UnsupportedOperationException: " + e.toString());
                        }
                        else {
                            Log.e(TAG, "Caught Exception: " + e.toString());
                        }
                    }
                }
            }
            isHeartbeatActiveOnPause = false;
        });


        // Same restart rule as activityResumed, and it uses up the same recorded pause state.
        eventEmitter.on("fragmentResumed", event -> {
            if (!brightcoveVideoView.isPlaying() && isHeartbeatActiveOnPause) {
                if (playheadPositionOnPause > 0) {
                    try {
                        defaultConcurrencyHandler.startHeartbeat();
                    } catch (Exception e) {
                        if (e instanceof UnsupportedOperationException) {
                            Log.e(TAG, "Caught UnsupportedOperationException: " + e.toString());
                        }
                        else {
                            Log.e(TAG, "Caught Exception: " + e.toString());
                        }
                    }
                }
            }
            isHeartbeatActiveOnPause = false;
        });

        eventEmitter.on("setVideoStill", event -> {
            if (event.getProperties().containsKey("playbackLocation")) {
                isCasting = true;
            } else {
                isCasting = false;
            }
        });

        eventEmitter.on("activityPaused", event -> {
            // The heartbeat is stopped only when picture-in-picture is not active, leaving the app
            // does not enter it, and the heartbeat is running.
            if (((!isPictureInPictureEnabled) && (!isPictureInPictureOnUserLeaveEnabled()))
                    && isHeartbeatActive()) {
                isHeartbeatActiveOnPause = isHeartbeatActive();
                // The position is taken before the heartbeat stops, for the next resume to check.
                playheadPositionOnPause = brightcoveVideoView.getCurrentPosition();

                // The heartbeat is stopped before the session is finished with the service.
                defaultConcurrencyHandler.stopHeartbeat();
                defaultConcurrencyHandler.finishSession();
            }
        });

        eventEmitter.on("fragmentPaused", event -> {
            if (((!isPictureInPictureEnabled) && (!isPictureInPictureOnUserLeaveEnabled()))
                    && isHeartbeatActive()) {
                isHeartbeatActiveOnPause = isHeartbeatActive();
                playheadPositionOnPause = brightcoveVideoView.getCurrentPosition();

                defaultConcurrencyHandler.stopHeartbeat();
                defaultConcurrencyHandler.finishSession();
            }
        });

        // Completion ends the heartbeat and the session whenever the heartbeat is running, casting
        // or not.
        eventEmitter.on("completed", event -> {
            if (isHeartbeatActive()) {
                defaultConcurrencyHandler.stopHeartbeat();
                defaultConcurrencyHandler.finishSession();
            }
        });

        eventEmitter.on("stop", event -> {
            // While casting, a local stop leaves the heartbeat and the session alone.
            if (isCasting) {
                return;
            }
            if (isHeartbeatActive()) {
                defaultConcurrencyHandler.stopHeartbeat();
                defaultConcurrencyHandler.finishSession();
            }
        });

        eventEmitter.on("enterPictureInPictureMode", event -> isPictureInPictureEnabled = true);

        eventEmitter.on("didEnterPictureInPictureMode", event -> isPictureInPictureEnabled = true);

        eventEmitter.on("didExitPictureInPictureMode", event -> isPictureInPictureEnabled = false);

    }

    private boolean isHeartbeatActive() {
        return defaultConcurrencyHandler.isHeartbeatActive();
    }

    // Reads the on-user-leave setting from the picture-in-picture manager's params; when the
    // manager throws PictureInPictureManagerException, the setting counts as false.
    boolean isPictureInPictureOnUserLeaveEnabled() {
        boolean onUserLeaveSupported;
        try {
            onUserLeaveSupported = PictureInPictureManager.getInstance()
                                                          .getBrightcovePictureInPictureParams()
                                                          .isOnUserLeaveEnabled();
        } catch (PictureInPictureManagerException e) {
            Log.i(TAG, "Picture-In-Picture is not enabled for this player");
            onUserLeaveSupported = false;
        }
        return onUserLeaveSupported;
    }

    private void stopPlayback() {
        // The view is stopped before clear is called on it.
        brightcoveVideoView.stopPlayback();
        brightcoveVideoView.clear();
    }
}
