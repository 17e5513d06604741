package com.brightcove.player.network;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * What a request carries besides its URL: request headers, query parameters and the Brightcove
 * authorization token. Two configs are equal when all three are.
 */
public class HttpRequestConfig {

    /**
     * The config built last; every build replaces it.
     */
    private static volatile HttpRequestConfig instance;

    private final Map<String, String> requestHeaders;
    private final Map<String, String> queryParameters;
    private final String brightcoveAuthorizationToken;

    private HttpRequestConfig(Map<String, String> requestHeaders,
                              Map<String, String> queryParameters,
                              String brightcoveAuthorizationToken) {
        this.requestHeaders = requestHeaders;
        this.queryParameters = queryParameters;
        this.brightcoveAuthorizationToken = brightcoveAuthorizationToken;
    }

    /**
     * @return the config built last, or an empty one when none has been built
     */
    public static HttpRequestConfig getInstance() {
        HttpRequestConfig config = instance;
        return config == null ? empty() : config;
    }

    /**
     * @return a new config with no headers, no query parameters and no token
     */
    public static HttpRequestConfig empty() {
        return new HttpRequestConfig(new HashMap<>(), new HashMap<>(), null);
    }

    /**
     * @return the live, mutable map of request headers
     */
    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    /**
     * @return the live, mutable map of query parameters
     */
    public Map<String, String> getQueryParameters() {
        return queryParameters;
    }

    /**
     * @return the token, or null when none was set
     */
    public String getBrightcoveAuthorizationToken() {
        return brightcoveAuthorizationToken;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof HttpRequestConfig)) {
            return false;
        }
        HttpRequestConfig that = (HttpRequestConfig) other;
        return requestHeaders.equals(that.requestHeaders)
                && queryParameters.equals(that.queryParameters)
                && Objects.equals(brightcoveAuthorizationToken, that.brightcoveAuthorizationToken);
    }

    @Override
    public int hashCode() {
        return Objects.hash(requestHeaders, queryParameters, brightcoveAuthorizationToken);
    }

    public static class Builder {

        private final Map<String, String> requestHeaders = new HashMap<>();
        private final Map<String, String> queryParameters = new HashMap<>();
        private String brightcoveAuthorizationToken;

        /**
         * Adds the headers; null adds nothing.
         */
        public Builder addRequestHeaders(Map<String, String> requestHeaders) {
            if (requestHeaders != null) {
                this.requestHeaders.putAll(requestHeaders);
            }
            return this;
        }

        /**
         * Adds the query parameters; null adds nothing.
         */
        public Builder addQueryParameters(Map<String, String> queryParameters) {
            if (queryParameters != null) {
                this.queryParameters.putAll(queryParameters);
            }
            return this;
        }

        public Builder setBrightcoveAuthorizationToken(String brightcoveAuthorizationToken) {
            this.brightcoveAuthorizationToken = brightcoveAuthorizationToken;
            return this;
        }

        /**
         * Each config gets maps of its own, and becomes the one getInstance returns.
         */
        public HttpRequestConfig build() {
            HttpRequestConfig config = new HttpRequestConfig(new HashMap<>(requestHeaders),
                    new HashMap<>(queryParameters), brightcoveAuthorizationToken);
            instance = config;
            return config;
        }
    }
}
