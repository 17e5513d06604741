/*
 * Fetches the list of concurrency sessions from the service and hands it to the heartbeat
 * listener. doInBackground sends one JSON GET request with the configured request headers.
 * onPostExecute turns the returned body into ConcurrencySession objects and passes them to
 * onGetActiveSessions. The HTTP service, request config and listener all come from HeartbeatTask.
 */
package com.brightcove.player.concurrency;

import com.brightcove.player.network.HttpRequestConfig;
import com.brightcove.player.network.HttpResponse;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ActiveSessionsGetterTask extends HeartbeatTask {

    public ActiveSessionsGetterTask(final HttpRequestConfig httpRequestConfig, final ConcurrencyNetworkConnector.HeartbeatListener listener) {
        super(httpRequestConfig, listener);
    }

    @Override
    protected HttpResponse doInBackground(URI... urls) {
        try {
            // Only the first URI is used; any further URIs passed in are ignored.
            return this.httpService.runJSONGetRequest(urls[0], this.httpRequestConfig.getRequestHeaders());
        } catch (IOException  | JSONException e) {
            // An IOException or JSONException is printed and becomes a null response, which
            // onPostExecute treats as an empty body.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(HttpResponse response) {
        // Each top-level key of the response body maps to one session object. The keys themselves
        // are not kept in the result. A failed request, with no response, lists no session.
        ArrayList<ConcurrencySession> sessionList = new ArrayList<>();
        JSONObject jsonObject = response != null ? response.getResponseBodyJSON() : new JSONObject();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            try {
                String key = keys.next();
                // Each value must be an object holding all five session fields; the boolean stored
                // under ACTIVE_FIELD, whose key is "stopped", becomes the active argument.
                JSONObject valObj = (JSONObject) jsonObject.get(key);
                ConcurrencySession cSession = new ConcurrencySession(
                        valObj.getString(ConcurrencySession.END_VIEWER_ID_FIELD),
                        valObj.getString(ConcurrencySession.SESSION_ID_FIELD),
                        valObj.getString(ConcurrencySession.LAST_SEEN_FIELD),
                        valObj.getBoolean(ConcurrencySession.ACTIVE_FIELD),
                        valObj.getString(ConcurrencySession.SESSION_TTL_FIELD)
                );
                sessionList.add(cSession);
            } catch (JSONException e) {
                // A value that lacks any field is skipped and the loop goes on, so one bad entry
                // does not drop the others.
                e.printStackTrace();
            }
        }

        // The listener is called even when the list is empty.
        this.listener.onGetActiveSessions(sessionList);
    }
}
