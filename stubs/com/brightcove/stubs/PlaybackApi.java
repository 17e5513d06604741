/*
 * Stand-in for the playback API, not product code: the catalog lookups that Catalog makes, answered
 * on a StubServer from account data given as JSON files or maps:
 *   GET /accounts/{account}/videos/{id}            GET /accounts/{account}/videos/ref:{referenceId}
 *   GET /accounts/{account}/playlists/{id}         GET /accounts/{account}/playlists/ref:{referenceId}
 * One account's data: {"account": "1234", "policy_key": "key", "videos": [video...],
 * "playlists": [{"id", "reference_id", "name", "video_ids": [...]}]}. A video is served as given
 * (the JSON that VideoParser reads); a playlist is served as {id, reference_id, name, videos[]}.
 * When the account has a policy_key, the BCOV-Policy header must equal it (else 401); an unknown
 * account or id answers 404. Errors are a JSON list [{"error_code", "message"}].
 */
package com.brightcove.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PlaybackApi {

    private static final Gson GSON = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private final Map<String, Map<String, Object>> accounts = new ConcurrentHashMap<>();

    /** Adds the four catalog routes to the server. */
    public PlaybackApi register(StubServer server) {
        server.route("GET", "/accounts/{account}/videos/{id}", request -> find(request, "videos"));
        server.route("GET", "/accounts/{account}/playlists/{id}", request -> find(request, "playlists"));
        return this;
    }

    /** Adds (or replaces) an account from a JSON file of the shape above. */
    @SuppressWarnings("unchecked")
    public PlaybackApi addAccount(File file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            return addAccount(GSON.fromJson(reader, Map.class));
        }
    }

    /** Adds (or replaces) an account from a map of the shape above. */
    public PlaybackApi addAccount(Map<String, Object> data) {
        accounts.put(String.valueOf(data.get("account")), data);
        return this;
    }

    private StubServer.Response find(StubServer.Request request, String kind) {
        Map<String, Object> account = accounts.get(request.pathParameters.get("account"));
        if (account == null) {
            return error(404, "ACCOUNT_NOT_FOUND", "Unknown account");
        }
        Object policyKey = account.get("policy_key");
        if (policyKey != null && !policyKey.equals(request.headers.get("BCOV-Policy"))) {
            return error(401, "INVALID_POLICY_KEY", "Request policy key is missing or invalid");
        }
        String id = request.pathParameters.get("id");
        Map<String, Object> item = id.startsWith("ref:")
                ? lookUp(account, kind, "reference_id", id.substring(4))
                : lookUp(account, kind, "id", id);
        if (item == null) {
            return kind.equals("videos")
                    ? error(404, "VIDEO_NOT_FOUND", "The designated video was not found")
                    : error(404, "RESOURCE_NOT_FOUND", "The designated playlist was not found");
        }
        if (kind.equals("playlists")) {
            Map<String, Object> playlist = new LinkedHashMap<>(item);
            List<Object> videos = new ArrayList<>();
            for (Object videoId : (List<?>) playlist.remove("video_ids")) {
                videos.add(lookUp(account, "videos", "id", String.valueOf(videoId)));
            }
            playlist.put("videos", videos);
            item = playlist;
        }
        return StubServer.Response.json(200, GSON.toJson(item));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> lookUp(Map<String, Object> account, String kind, String field, String value) {
        Object items = account.get(kind);
        if (items instanceof List) {
            for (Object item : (List<?>) items) {
                if (value.equals(String.valueOf(((Map<String, Object>) item).get(field)))) {
                    return (Map<String, Object>) item;
                }
            }
        }
        return null;
    }

    private static StubServer.Response error(int code, String errorCode, String message) {
        Map<String, String> error = new LinkedHashMap<>();
        error.put("error_code", errorCode);
        error.put("message", message);
        return StubServer.Response.json(code, GSON.toJson(List.of(error)));
    }
}
