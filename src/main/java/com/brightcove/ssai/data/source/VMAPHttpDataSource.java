package com.brightcove.ssai.data.source;

import android.os.Handler;
import android.os.Looper;

import com.brightcove.iabparser.vmap.VMAP;
import com.brightcove.player.network.HttpResponse;
import com.brightcove.player.network.HttpService;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;

/**
 * Fetches and parses a VMAP over HTTP off the main thread, and hands the result to the callback
 * on the main thread.
 */
public class VMAPHttpDataSource {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * GETs the VMAP document at the URI and parses it. A failed request, an answer other than
     * 2xx or a document the parser rejects goes to {@link SSAICallback#onError(Throwable)}.
     *
     * @param connectTimeout connect timeout in ms
     * @param readTimeout read timeout in ms
     */
    public void getVMAP(final URI uri, final SSAICallback<VMAP> callback, final int connectTimeout, final int readTimeout) {
        new Thread(() -> {
            try {
                HttpResponse response = new HttpService(connectTimeout, readTimeout)
                        .runJSONGetRequest(uri, Collections.<String, String>emptyMap());
                int code = response.getResponseCode();
                if (code < 200 || code > 299) {
                    throw new IOException("The VMAP request to " + uri + " answered " + code);
                }
                VMAP vmap = new VmapXmlDataSource().getVmapXml(response.getResponseBody());
                mMainHandler.post(() -> callback.onSuccess(vmap));
            } catch (Exception e) {
                mMainHandler.post(() -> callback.onError(e));
            }
        }, "VMAPHttpDataSource").start();
    }
}
