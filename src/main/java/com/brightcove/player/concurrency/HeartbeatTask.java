package com.brightcove.player.concurrency;

import android.os.AsyncTask;

import com.brightcove.player.network.HttpRequestConfig;
import com.brightcove.player.network.HttpResponse;
import com.brightcove.player.network.HttpService;

import java.net.URI;

/**
 * Base of the concurrency tasks: {@code doInBackground} runs one request to the sessions URI off the
 * main thread, and its {@link HttpResponse} (null on failure) reaches {@code onPostExecute} on the
 * main thread, where the task reports to the shared listener.
 */
@SuppressWarnings("deprecation")
public abstract class HeartbeatTask extends AsyncTask<URI, Void, HttpResponse> {

    protected final HttpService httpService = new HttpService(
            ConcurrencyNetworkConnector.CONNECTION_TIMEOUT_MS, ConcurrencyNetworkConnector.READ_TIMEOUT_MS);
    protected final HttpRequestConfig httpRequestConfig;
    protected final ConcurrencyNetworkConnector.HeartbeatListener listener;

    protected HeartbeatTask(HttpRequestConfig httpRequestConfig, ConcurrencyNetworkConnector.HeartbeatListener listener) {
        this.httpRequestConfig = httpRequestConfig;
        this.listener = listener;
    }
}
