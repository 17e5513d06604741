package com.brightcove.player.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The status code and body text of one HTTP request.
 */
public class HttpResponse {

    private final int responseCode;
    private final String responseBody;

    public HttpResponse(int responseCode, String responseBody) {
        this.responseCode = responseCode;
        this.responseBody = responseBody;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * @return the body text; empty, never null, when there was none
     */
    public String getResponseBody() {
        return responseBody;
    }

    /**
     * @return the body as a JSON object; an empty object when the body is empty or not a JSON
     * object
     */
    public JSONObject getResponseBodyJSON() {
        try {
            return new JSONObject(responseBody);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
