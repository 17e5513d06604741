package com.brightcove.player.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Blocking HTTP requests over HttpURLConnection; call it off the main thread. Any status code is
 * returned in the HttpResponse; only a failed connection or read throws.
 */
public class HttpService {

    public static final int DEFAULT_CONNECT_TIMEOUT_MS = 10000;
    public static final int DEFAULT_READ_TIMEOUT_MS = 10000;

    private final int connectTimeout;
    private final int readTimeout;

    public HttpService() {
        this(DEFAULT_CONNECT_TIMEOUT_MS, DEFAULT_READ_TIMEOUT_MS);
    }

    /**
     * @param connectTimeout connect timeout in milliseconds
     * @param readTimeout    read timeout in milliseconds
     */
    public HttpService(int connectTimeout, int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    /**
     * GET with the given headers. The body is returned as text; JSONException is left to callers
     * that parse it.
     */
    public HttpResponse runJSONGetRequest(URI uri, Map<String, String> headers)
            throws IOException, JSONException {
        return runRequest("GET", uri, headers);
    }

    /**
     * POST with the given headers and an empty body.
     */
    public HttpResponse runJSONPostRequest(URI uri, Map<String, String> headers)
            throws IOException, JSONException {
        return runRequest("POST", uri, headers);
    }

    public HttpResponse runDeleteRequest(URI uri, Map<String, String> headers) throws IOException {
        return runRequest("DELETE", uri, headers);
    }

    /**
     * @return the decoded image
     * @throws IllegalArgumentException when the URI is null
     * @throws IOException when the request fails, answers other than 2xx, or is not an image
     */
    public Bitmap doImageGetRequest(URI uri) throws IOException {
        if (uri == null) {
            throw new IllegalArgumentException("The image URI cannot be null");
        }
        HttpURLConnection connection = open("GET", uri, null);
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("Image request to " + uri + " answered " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null) {
                    throw new IOException("Not an image: " + uri);
                }
                return bitmap;
            }
        } finally {
            connection.disconnect();
        }
    }

    private HttpResponse runRequest(String method, URI uri, Map<String, String> headers)
            throws IOException {
        HttpURLConnection connection = open(method, uri, headers);
        try {
            if ("POST".equals(method)) {
                connection.setDoOutput(true);
                connection.getOutputStream().close();
            }
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new HttpResponse(code, in == null ? "" : read(in));
        } finally {
            connection.disconnect();
        }
    }

    private HttpURLConnection open(String method, URI uri, Map<String, String> headers)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setRequestMethod(method);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
