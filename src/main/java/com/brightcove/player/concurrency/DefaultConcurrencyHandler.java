/*
 * Runs a session heartbeat against a concurrency service and relays its outcomes to a Listener.
 * startHeartbeat builds a ConcurrencyNetworkConnector for the account's sessions URI and posts one
 * immediate heartbeat. The private HeartbeatListener receives the reply and, when it carries
 * heartbeat_interval, adopts that period and starts a self-reposting timer on a Handler. Replies
 * that fail or lack an interval go through runRetryProcess, which slows the timer and gives up
 * after a retry limit. setRequestHeaders must run before startHeartbeat because it supplies the
 * account id for the URI, and finishSession deletes the session only after a successful reply has
 * marked it active.
 */
package com.brightcove.player.concurrency;

import android.content.Context;
import android.os.Handler;

import com.brightcove.player.logging.Log;
import com.brightcove.player.network.HttpRequestConfig;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Default concurrency handler to configure and control the session heartbeat mechanism.
 * The concurrency control/monitoring is achieved by implementing the {@link Listener} callback methods.
 */
public class DefaultConcurrencyHandler {

    private static final String TAG = "DefaultConcHandler";
    private static final String CONCURRENCY_URI_BASE = "https://edge-gsc.api.brightcove.com/api/v1";
    private static final String HEARTBEAT_SESSIONS_URL_PATH = "/accounts/{ACCOUNT_ID}/sessions";
    private static final String ACCOUNT_ID_HEARTBEAT_PATH_KEY = "{ACCOUNT_ID}";
    static final String HEARTBEAT_INTERVAL_FIELD = "heartbeat_interval";
    private static final int DEFAULT_HEARTBEAT_PERIOD_MS = 30000; //30s
    private static final int RETRY_INTERVAL = 60000;
    private static final int DEFAULT_RETRY_LIMIT = 3;
    /**
     * Counts consecutive failed heartbeat replies. Being static, it is shared by every handler
     * instance, and it is reset by a successful reply or by stopHeartbeat.
     */
    private static int retryLimitCounter = 0;

    private final HttpRequestConfig httpRequestConfig;
    private String accountId;
    private String heartbeatUriBase;
    private ConcurrencyNetworkConnector networkConnector;
    private final Runnable heartbeatTimerRunnable;
    /**
     * Delay between timed heartbeats, in milliseconds as passed to postDelayed. It is replaced by
     * the server's heartbeat_interval, and set to RETRY_INTERVAL on the first retry.
     */
    private long heartbeatPeriodMs = DEFAULT_HEARTBEAT_PERIOD_MS;
    private final Handler heartbeatTimerHandler;
    private final Listener concurrencyHandlerListener;
    /**
     * True while the repeating timer is scheduled; it stops startHeartbeat and startRealHeartbeat
     * from starting a second chain.
     */
    private  boolean isHeartbeatActive;
    /**
     * Set only after a reply that contains heartbeat_interval, and cleared when a new start begins
     * or the stop request succeeds. finishSession sends the stop request only while this is true.
     */
    private  boolean isSessionActive;

    protected DefaultConcurrencyHandler(Context context, Listener listener) {

        if(context == null) {
            throw new NullPointerException("Context can not be null");
        }

        httpRequestConfig = new HttpRequestConfig.Builder().build();
        concurrencyHandlerListener = listener;
        heartbeatUriBase = CONCURRENCY_URI_BASE;
        // The no-argument Handler binds to the calling thread's Looper, so the handler must be
        // constructed on a thread that has one; every timer post runs on that thread.
        heartbeatTimerHandler = new Handler();
        heartbeatTimerRunnable = new Runnable() {
            public void run() {
                try {
                    networkConnector.sendHeartbeat();
                    // The re-post sits inside the try, so if sendHeartbeat throws, this line is
                    // skipped and this runnable schedules no further heartbeat.
                    heartbeatTimerHandler.postDelayed(this, heartbeatPeriodMs); // Repeat this every heartbeatPeriod ms
                }catch (Exception e) {
                    Log.i(TAG,"An error occurred sending the concurrency heartbeat request: " + e.toString());
                    e.printStackTrace();
                }
            }
        };
    }

    void startHeartbeat() {
        if (isHeartbeatActive){
            return;
        }
        // This only warns; the start still goes ahead with whatever headers are present.
        if (httpRequestConfig.getRequestHeaders().isEmpty()) {
            Log.w("StreamConcurrency","Stream concurrency request headers are empty");
        }

        // Cleared so that a session from an earlier start is not treated as active until this
        // start's first reply succeeds.
        isSessionActive = false;
        // The connector is rebuilt on every start so it targets the URI built from the current
        // accountId and heartbeatUriBase.
        networkConnector = new ConcurrencyNetworkConnector(httpRequestConfig, configureUri(), networkConnectorListener);

        // Sends the first heartbeat right away; its reply supplies the interval that the repeating
        // timer will use.
        getHeartbeatInterval();
    }

    private void getHeartbeatInterval(){
        // This single post does not repeat; repetition begins only when onStatusOK calls
        // startRealHeartbeat.
        heartbeatTimerHandler.post(()->{
            try {
                networkConnector.sendHeartbeat();
            }catch (Exception e) {
                Log.i(TAG,"An error occurred sending the concurrency heartbeat request: " + e.toString());
                e.printStackTrace();
            }
        });
    }

    private void startRealHeartbeat(){
        if (isHeartbeatActive){
            return;
        }
        // Clears any pending post, including the one-shot initial request, so that only the
        // runnable posted next remains queued.
        heartbeatTimerHandler.removeCallbacksAndMessages(null);
        // The first timed heartbeat waits a full period, since a request has just been answered.
        heartbeatTimerHandler.postDelayed(heartbeatTimerRunnable, heartbeatPeriodMs);
        isHeartbeatActive = true;
    }

    boolean isHeartbeatActive(){
        return isHeartbeatActive;
    }

    void stopHeartbeat() {
        if (heartbeatTimerHandler != null && isHeartbeatActive) {
            // Passing null removes every pending callback and message on this handler, including a
            // queued initial heartbeat.
            heartbeatTimerHandler.removeCallbacksAndMessages(null);
            isHeartbeatActive = false;
            // Resetting the counter here gives a later start a fresh set of retries.
            retryLimitCounter = 0;
        }
    }

    /**
     * Stops the control session of Stream Concurrency
     */
    void finishSession() {
        try {
            if (networkConnector != null && isSessionActive) {
                networkConnector.stopSession();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private URI configureUri(){
        // Example: with accountId "123", the path becomes the base followed by
        // /accounts/123/sessions. If no "accid" header was supplied, accountId is null and
        // String.replace throws NullPointerException.
        return URI.create((heartbeatUriBase+HEARTBEAT_SESSIONS_URL_PATH).replace(ACCOUNT_ID_HEARTBEAT_PATH_KEY,accountId));
    }

    private void setHeartbeatPeriod(long heartbeatPeriod){
        this.heartbeatPeriodMs = heartbeatPeriod;
    }

    private void setHeartbeatUri(String heartbeatUri){
        this.heartbeatUriBase = heartbeatUri;
    }

    void setRequestHeaders(Map<String,String> headers){
        // Headers are added to the shared config map, so they accumulate across calls, and a later
        // value replaces an earlier one with the same key.
        httpRequestConfig.getRequestHeaders().putAll(headers);
        // The "accid" header doubles as the account id that is substituted into the sessions URI.
        accountId = headers.get("accid");
    }

    void requestActiveSessions() {
        try {
            // networkConnector exists only after startHeartbeat, so this must be called after it.
            // The result arrives through onGetActiveSessions.
            networkConnector.getActiveSessions();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives every heartbeat and stop-session outcome from the connector, and decides whether to
     * keep beating, retry, or stop and notify the Listener.
     */
    private final ConcurrencyNetworkConnector.HeartbeatListener  networkConnectorListener = new ConcurrencyNetworkConnector.HeartbeatListener(){
        @Override
        public void onStatusOK(JSONObject jsonResponse){
            if (jsonResponse.has(HEARTBEAT_INTERVAL_FIELD)) {
                try {
                    // The period is set before startRealHeartbeat so the first timed post uses the
                    // server's interval; for example, 60000 gives a 60 s delay. If the timer is
                    // already active, startRealHeartbeat returns and the running runnable picks up
                    // the new period on its next re-post.
                    setHeartbeatPeriod(((Number)jsonResponse.get(HEARTBEAT_INTERVAL_FIELD)).longValue());
                    startRealHeartbeat();
                    isSessionActive = true;
                    retryLimitCounter = 0;
                } catch (JSONException ex) { //this should never be reached, since the presence of HEARTBEAT_INTERVAL_FIELD has been checked before
                    Log.i(TAG,"Malformed JSON "+ex.toString());
                }
            }else {
                // A 200 reply without an interval counts as a failure, and the Listener hears of
                // it only after retries run out.
                runRetryProcess(() -> {
                    Log.i(TAG, "The " + HEARTBEAT_INTERVAL_FIELD + " is not included in the heartbeat response.");
                    concurrencyHandlerListener.onError("invalidResponse");
                });
            }
        }

        @Override
        public void onServiceUnreachable() {
            runRetryProcess(() -> {
                Log.i(TAG,"Heartbeat onServiceUnreachable");
                concurrencyHandlerListener.onServiceUnreachable();
            });
        }

        @Override
        public void onMaxConcurrencyReached(String message) {
            // Stops the heartbeat first, then requests the current sessions so the Listener can
            // receive them through onGetActiveSessions.
            stopHeartbeat();
            concurrencyHandlerListener.onMaxConcurrencyReached(message);
            try {
                networkConnector.getActiveSessions();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onSessionStopped(String message) {
            Log.i(TAG,"onSessionStopped " + message);
            // The server has ended the session, so the timer stops with no retry.
            stopHeartbeat();
            concurrencyHandlerListener.onSessionStopped(message);
        }

        @Override
        public void onStopSessionSuccess() {
            // After a successful stop, finishSession sends no further stop request until a new
            // reply marks a session active.
            isSessionActive = false;
            Log.i(TAG,"onDeleteSessionSuccess");
        }

        @Override
        public void onStopSessionFail(String responseBody){
            Log.i(TAG,"onDeleteSessionFail. response:" + responseBody);
        }

        @Override
        public void onError(int responseCode, JSONObject jsonResponse){
            Log.i(TAG,"An error occurred: " + "HTTP response code: " +  responseCode + " JSON response: " + jsonResponse.toString());
            // These error callbacks forward the failure immediately, with no retry, and leave the
            // timer as it is.
            concurrencyHandlerListener.onError(jsonResponse.toString());
        }

        @Override
        public void onError(int responseCode, String bodyResponse){
            Log.i(TAG,"An error occurred: " + "HTTP response code: " + responseCode + " message: " + bodyResponse);
            concurrencyHandlerListener.onError(bodyResponse);
        }

        @Override
        public void onError(String bodyResponse){
            Log.i(TAG,"An error occurred: " + "message: " + bodyResponse);
            concurrencyHandlerListener.onError(bodyResponse);
        }

        @Override
        public void onGetActiveSessions(ArrayList<ConcurrencySession> sessionsList) {
            concurrencyHandlerListener.onGetActiveSessions(sessionsList);
        }

        @Override
        public void onInvalidResponse(String message) {
            runRetryProcess(() -> {
            Log.i(TAG,"Heartbeat onInvalidResponse - The backend response is null or corrupted");
            concurrencyHandlerListener.onError(message);
            });
        }
    };

    /**
     * Example with DEFAULT_RETRY_LIMIT 3: the first failure switches the period to RETRY_INTERVAL
     * (60 s) and starts the timer if it is not running; the second and third failures change
     * nothing; the fourth stops the heartbeat and runs retryListener, which notifies the Listener.
     * If the timer is already active, startRealHeartbeat returns, so the timer keeps running but
     * re-posts with the 60 s period.
     */
    private void runRetryProcess(RetryListener retryListener) {
            retryLimitCounter++;
            if (retryLimitCounter ==1) {
                heartbeatPeriodMs = RETRY_INTERVAL;
                startRealHeartbeat();
            } else if (retryLimitCounter > DEFAULT_RETRY_LIMIT) {
                stopHeartbeat();
                retryListener.onRetryFinished();
            }
    }

    /**
     * Callback run once the retry limit is exceeded; it reports the failure that caused the
     * retries.
     */
    private interface RetryListener {
        void onRetryFinished();
    }

    interface Listener {

        void onMaxConcurrencyReached(String message);

        void onServiceUnreachable();

        void onSessionStopped(String message);

        void onError(String message);

        void onGetActiveSessions(ArrayList<ConcurrencySession> sessionsList);
    }

    /**
     * Exposes the same config instance whose header map setRequestHeaders fills.
     */
    final HttpRequestConfig getHttpRequestConfig() {
        return httpRequestConfig;
    }
}
