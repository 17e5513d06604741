/*
 * Sends the JSON POST that starts or renews a concurrency session, and turns the HTTP reply into a
 * HeartbeatListener callback. doInBackground performs the request and returns null on failure.
 * onPostExecute sorts the response by status code, and handleHttp400Responses reads the error
 * sub_code of client errors to tell a concurrency limit or a stopped session apart from a plain
 * refusal.
 */
package com.brightcove.player.concurrency;

import com.brightcove.player.network.HttpRequestConfig;
import com.brightcove.player.network.HttpResponse;

import java.io.IOException;
import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles operations to start concurrency control
 */
public class HeartbeatStarterTask extends HeartbeatTask {

    public HeartbeatStarterTask(HttpRequestConfig httpRequestConfig, ConcurrencyNetworkConnector.HeartbeatListener listener) {
        super(httpRequestConfig, listener);
    }

    @Override
    protected HttpResponse doInBackground(URI... params) {
        HttpResponse response = null;
        try {
            response = httpService.runJSONPostRequest(params[0], httpRequestConfig.getRequestHeaders());
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return response;
    }

    @Override
    protected void onPostExecute(HttpResponse response) {
        if(response == null){
            listener.onInvalidResponse("invalidResponse");
            return;
        }
        try {
            if (response.getResponseCode() == 200) {
                // A 200 with an empty body cannot carry heartbeat_interval, so it is reported as
                // invalid instead of being parsed.
                if (response.getResponseBody().isEmpty()) {
                    listener.onInvalidResponse("invalidResponse");
                } else {
                    listener.onStatusOK(response.getResponseBodyJSON());
                }
            } else if (response.getResponseCode() >= 400 &&
                    response.getResponseCode() < 500) {
                handleHttp400Responses(response);
            }else if(response.getResponseCode() >= 500 &&
                    response.getResponseCode() <= 600){
                listener.onServiceUnreachable();
            }else {
                // Any other code, such as 204 or 302, is passed on as an error together with the
                // parsed body.
                listener.onError(response.getResponseCode(), response.getResponseBodyJSON());
            }
        }catch (Exception e){
            listener.onError(response.getResponseCode(), e.getMessage());
        }
    }

    private void handleHttp400Responses(HttpResponse response) throws JSONException {
        if (response.getResponseBody().isEmpty()) {
            listener.onError("playbackNotAllowed");
        } else {
            if (response.getResponseBodyJSON().has("error")) {
                // The cast throws ClassCastException if "error" is not a JSON object;
                // onPostExecute's catch turns that into onError.
                JSONObject errorJsonObj = (JSONObject) response.getResponseBodyJSON().get("error");
                // equals compares against a String, so sub_code matches only when it is a JSON
                // string.
                if (errorJsonObj.has("sub_code") && errorJsonObj.get("sub_code").equals("MAX_CONCURRENCY")) {
                    listener.onMaxConcurrencyReached((String) errorJsonObj.get("message"));
                } else if (errorJsonObj.has("sub_code") && errorJsonObj.get("sub_code").equals("SESSION_STOPPED")) {
                    listener.onSessionStopped((String) errorJsonObj.get("message"));
                } else {
                    listener.onError("playbackNotAllowed");
                }
            } else {
                listener.onError("playbackNotAllowed");
            }
        }
    }
}
