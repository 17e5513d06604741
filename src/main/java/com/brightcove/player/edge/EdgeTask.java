package com.brightcove.player.edge;

import android.net.Uri;
import android.os.AsyncTask;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.network.HttpRequestConfig;
import com.brightcove.player.network.HttpResponse;
import com.brightcove.player.network.HttpService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A GET request to the playback API run off the main thread. The answer's JSON goes to
 * {@link #processData(JSONObject)} on the background thread; the result, or the errors of a failed
 * request, reach {@link #onPostExecute(Object)} on the main thread.
 *
 * @param <T> the model object the answer is turned into
 */
@SuppressWarnings("deprecation")
public abstract class EdgeTask<T> extends AsyncTask<URI, Void, EdgeTaskResult<T>> {

    protected final EventEmitter eventEmitter;
    protected final String account;
    protected final HttpRequestConfig httpRequestConfig;
    private final String baseURL;
    private final String policy;

    protected EdgeTask(EventEmitter eventEmitter, String baseURL, HttpRequestConfig httpRequestConfig,
                       String account, String policy) {
        this.eventEmitter = eventEmitter;
        this.baseURL = baseURL;
        this.httpRequestConfig = httpRequestConfig;
        this.account = account;
        this.policy = policy;
    }

    /**
     * The base URL followed by the encoded path segments and the config's query parameters.
     */
    protected URI createURI(String... segments) throws URISyntaxException {
        StringBuilder url = new StringBuilder(baseURL);
        for (String segment : segments) {
            url.append('/').append(Uri.encode(segment, ":"));
        }
        char separator = '?';
        for (Map.Entry<String, String> parameter : httpRequestConfig.getQueryParameters().entrySet()) {
            url.append(separator).append(Uri.encode(parameter.getKey()))
                    .append('=').append(Uri.encode(parameter.getValue()));
            separator = '&';
        }
        return new URI(url.toString());
    }

    @Override
    protected EdgeTaskResult<T> doInBackground(URI... uris) {
        Map<String, String> headers = new HashMap<>(httpRequestConfig.getRequestHeaders());
        if (!policy.isEmpty()) {
            headers.put("BCOV-Policy", policy);
        }
        String token = httpRequestConfig.getBrightcoveAuthorizationToken();
        if (token != null) {
            headers.put("Authorization", "Bearer " + token);
        }
        List<CatalogError> errors = new ArrayList<>();
        try {
            HttpResponse response = new HttpService().runJSONGetRequest(uris[0], headers);
            int code = response.getResponseCode();
            if (code >= 200 && code < 300) {
                return new EdgeTaskResult<>(processData(new JSONObject(response.getResponseBody())));
            }
            // The playback API answers a failure with a list of {error_code, message} objects.
            String body = response.getResponseBody();
            if (body.trim().startsWith("[")) {
                JSONArray errorArray = new JSONArray(body);
                for (int i = 0; i < errorArray.length(); i++) {
                    JSONObject error = errorArray.getJSONObject(i);
                    errors.add(new CatalogError(error.optString("error_code"), error.optString("message")));
                }
            } else {
                errors.add(new CatalogError("HTTP " + code, body));
            }
        } catch (IOException | JSONException | VideoParseException exception) {
            errors.add(new CatalogError(exception.getClass().getSimpleName(), exception.getMessage()));
        }
        return new EdgeTaskResult<>(errors);
    }

    /**
     * Hands the error of a request that could not be built to {@link #onPostExecute(Object)}, as
     * a failed request's error reaches it.
     */
    protected void postRequestError(Exception exception) {
        onPostExecute(new EdgeTaskResult<>(Collections.singletonList(
                new CatalogError(exception.getClass().getSimpleName(), exception.getMessage()))));
    }

    /**
     * Turns the answer's JSON into the task's result; runs on the background thread.
     */
    protected abstract T processData(JSONObject jsonData) throws JSONException, VideoParseException;

    /**
     * Calls the listener's deprecated String error callback, kept in one place.
     */
    @Deprecated
    protected void callDeprecatedOnErrorStringCallback(ErrorListener errorListener, String error) {
        errorListener.onError(error);
    }
}
