/*
 * Sends heartbeat, stop-session and active-sessions requests to one service URL. Each request
 * method builds a new task from the shared request config and listener and executes it with the
 * URL, so results reach the HeartbeatListener rather than the caller. The constructor adds a JSON
 * Content-Type header to the config before any task is built from it.
 */
package com.brightcove.player.concurrency;

import com.brightcove.player.network.HttpRequestConfig;
import com.brightcove.player.util.Objects;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the network communications with the service.
 */
public class ConcurrencyNetworkConnector {

    private static final String TAG = "ConcNetworkConnector";

    /**
     * Service codes compared against responses elsewhere in the package, not in this class.
     */
    static final String MAX_CONCURRENCY = "MAX_CONCURRENCY";

    static final String FEATURE_NOT_SUPPORTED = "FEATURE_NOT_SUPPORTED";

    static final int CONNECTION_TIMEOUT_MS = 60 * 1000; // 60 seconds
    static final int READ_TIMEOUT_MS = 60 * 1000; // 60 seconds

    // Error codes
    static final String MISSING_FIELD = "MISSING_FIELD";
    static final String MISSING_CLAIM = "MISSING_CLAIM";
    static final String INVALID_TOKEN = "INVALID_TOKEN";
    static final String SESSION_STOPPED = "SESSION_STOPPED";

    /**
     * Receives every request outcome; the three onError overloads take a plain message, a status
     * code with text, or a status code with a JSON body.
     */
    interface HeartbeatListener {
        void onError(String response);
        void onError(int code, String response);
        void onError(int code, JSONObject response);
        void onInvalidResponse(String message);
        void onStatusOK(JSONObject response);
        void onSessionStopped(String message);
        void onMaxConcurrencyReached(String message);
        void onStopSessionFail(String response);
        void onStopSessionSuccess();
        void onGetActiveSessions(ArrayList<ConcurrencySession> sessionList);
        void onServiceUnreachable();
    }

    private final HttpRequestConfig httpRequestConfig;
    private final URI url;
    private final HeartbeatListener listener;

    ConcurrencyNetworkConnector(HttpRequestConfig httpRequestConfig, URI url, HeartbeatListener listener) {
        // All three arguments are required, and each null check throws with its own message.
        this.httpRequestConfig = Objects.requireNonNull(httpRequestConfig, "HttpRequestConfig object can not be null");
        this.url = Objects.requireNonNull(url, "The URL can not be null");
        this.listener = Objects.requireNonNull(listener, "The Network Connector Listener object can not be null");
        // The header is added once per connector, to the map that getRequestHeaders returns.
        this.httpRequestConfig.getRequestHeaders().put("Content-Type", "application/json");
    }

    /**
     * Each call creates a fresh task instead of reusing one, and all three request methods post to
     * the same URL.
     */
    void sendHeartbeat() {
        HeartbeatStarterTask heartbeatStarterTask = new HeartbeatStarterTask(
                this.httpRequestConfig, this.listener);
        heartbeatStarterTask.execute(url);
    }

    void stopSession() throws IOException {
        HeartbeatStopperTask heartbeatStopperTask = new HeartbeatStopperTask(
                this.httpRequestConfig, this.listener);
        heartbeatStopperTask.execute(url);
    }

    void getActiveSessions() throws IOException, JSONException {
        ActiveSessionsGetterTask sessionsGetterTask = new ActiveSessionsGetterTask(
                this.httpRequestConfig, this.listener);
        sessionsGetterTask.execute(url);
    }
}
