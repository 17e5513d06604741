/*
 * Sends the DELETE that ends a concurrency session and reports the outcome. Only a 204 counts as
 * success. A failed request (null response) or any other status goes to onStopSessionFail, with
 * the body when there is one.
 */
package com.brightcove.player.concurrency;

import com.brightcove.player.network.HttpRequestConfig;
import com.brightcove.player.network.HttpResponse;

import java.io.IOException;
import java.net.URI;

/**
 * Handles operations to stop concurrency control
 */
public class HeartbeatStopperTask extends HeartbeatTask {

    public HeartbeatStopperTask(HttpRequestConfig httpRequestConfig, ConcurrencyNetworkConnector.HeartbeatListener listener) {
        super(httpRequestConfig, listener);
    }

    @Override
    protected HttpResponse doInBackground(URI... params) {
        HttpResponse response = null;
        try {
            response = httpService.runDeleteRequest(params[0], httpRequestConfig.getRequestHeaders());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    @Override
    protected void onPostExecute(HttpResponse response) {
        if (response == null) {
            listener.onStopSessionFail(null);
            return;
        }
        // Example: a 200 with a body still counts as a failure here, since only 204 is accepted.
        if (response.getResponseCode() == 204){
            listener.onStopSessionSuccess();
        }else {
            listener.onStopSessionFail(response.getResponseBody());
        }
    }
}
