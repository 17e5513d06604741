package com.brightcove.ssai.tracking;

import com.brightcove.player.logging.Log;
import com.brightcove.player.network.HttpService;
import com.brightcove.player.util.Objects;

import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends tracking beacons: an HTTP GET of each event's URI, off the main thread and in the order
 * they were handed in.
 */
public class RemoteTrackerDatasource {

    private static final String TAG = RemoteTrackerDatasource.class.getSimpleName();

    // One thread for every tracker, so beacons go out one at a time in order.
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private final HttpService mHttpService;

    private RemoteTrackerDatasource(HttpService httpService) {
        mHttpService = httpService;
    }

    public static RemoteTrackerDatasource create(HttpService httpService) {
        Objects.requireNonNull(httpService, "HttpService cannot be null");
        return new RemoteTrackerDatasource(httpService);
    }

    /**
     * Sends the event's beacon; an event without a URI (an invalid or unresolved one) is skipped.
     * Failures are only logged.
     */
    public void send(TrackingEvent trackingEvent) {
        if (trackingEvent.getUri() == null) {
            return;
        }
        EXECUTOR.execute(() -> {
            try {
                mHttpService.runJSONGetRequest(trackingEvent.getUri(), Collections.<String, String>emptyMap());
            } catch (Exception e) {
                Log.w(TAG, "Could not send the tracking beacon " + trackingEvent.getUri(), e);
            }
        });
    }
}
