/*
 * Stand-in for the stream concurrency service, not product code: the sessions endpoint that
 * ConcurrencyClient's heartbeat talks to, answered on a StubServer:
 *   POST   /api/v1/accounts/{account}/sessions   starts or refreshes the viewer's session
 *   DELETE /api/v1/accounts/{account}/sessions   ends the viewer's session (204)
 *   GET    /api/v1/accounts/{account}/sessions   lists the account's active sessions
 * The client sends no body, only the headers given to setRequestHeaders: "accid" (must equal the
 * path's account), "video", and here "viewer", the end viewer id that keys the session. A missing
 * one answers 400 MISSING_FIELD. An account holds at most maxConcurrency sessions at a time: a new
 * viewer over the limit gets 429 MAX_CONCURRENCY; an accepted heartbeat answers
 * 200 {"heartbeat_interval": ms}. A session not refreshed within three intervals lapses.
 * Errors are {"error": {"sub_code", "message"}}; the list is {session_id: {end_viewer_id,
 * session_id, last_seen, stopped, session_ttl}}.
 */
package com.brightcove.stubs;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.google.gson.Gson;

public final class ConcurrencyApi {

    private static final Gson GSON = new Gson();
    private static final String PATH = "/api/v1/accounts/{account}/sessions";

    private final int maxConcurrency;
    private final long heartbeatIntervalMs;
    /** account -> viewer -> session */
    private final Map<String, Map<String, Session>> accounts = new LinkedHashMap<>();

    private static final class Session {
        final String id = UUID.randomUUID().toString();
        final String viewer;
        long lastSeen;

        Session(String viewer) {
            this.viewer = viewer;
        }
    }

    public ConcurrencyApi(int maxConcurrency, long heartbeatIntervalMs) {
        this.maxConcurrency = maxConcurrency;
        this.heartbeatIntervalMs = heartbeatIntervalMs;
    }

    /** Adds the three session routes to the server. */
    public ConcurrencyApi register(StubServer server) {
        server.route("POST", PATH, this::heartbeat);
        server.route("DELETE", PATH, this::stop);
        server.route("GET", PATH, this::list);
        return this;
    }

    private synchronized StubServer.Response heartbeat(StubServer.Request request) {
        StubServer.Response missing = checkHeaders(request);
        if (missing != null) {
            return missing;
        }
        Map<String, Session> sessions = liveSessions(request);
        String viewer = request.headers.get("viewer");
        Session session = sessions.get(viewer);
        if (session == null) {
            if (sessions.size() >= maxConcurrency) {
                return error(429, "MAX_CONCURRENCY", "The account already has " + maxConcurrency
                        + " active session(s)");
            }
            session = new Session(viewer);
            sessions.put(viewer, session);
        }
        session.lastSeen = System.currentTimeMillis();
        return StubServer.Response.json(200, "{\"heartbeat_interval\": " + heartbeatIntervalMs + "}");
    }

    private synchronized StubServer.Response stop(StubServer.Request request) {
        StubServer.Response missing = checkHeaders(request);
        if (missing != null) {
            return missing;
        }
        if (liveSessions(request).remove(request.headers.get("viewer")) == null) {
            return error(404, "SESSION_NOT_FOUND", "No active session for this viewer");
        }
        return new StubServer.Response(204, null, new byte[0]);
    }

    private synchronized StubServer.Response list(StubServer.Request request) {
        Map<String, Object> list = new LinkedHashMap<>();
        for (Session session : liveSessions(request).values()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("end_viewer_id", session.viewer);
            entry.put("session_id", session.id);
            entry.put("last_seen", Instant.ofEpochMilli(session.lastSeen).toString());
            entry.put("stopped", false);
            entry.put("session_ttl", String.valueOf(3 * heartbeatIntervalMs / 1000));
            list.put(session.id, entry);
        }
        return StubServer.Response.json(200, GSON.toJson(list));
    }

    /** The account's sessions, after dropping those not refreshed within three intervals. */
    private Map<String, Session> liveSessions(StubServer.Request request) {
        Map<String, Session> sessions = accounts.computeIfAbsent(
                request.pathParameters.get("account"), account -> new LinkedHashMap<>());
        long oldest = System.currentTimeMillis() - 3 * heartbeatIntervalMs;
        sessions.values().removeIf(session -> session.lastSeen < oldest);
        return sessions;
    }

    private static StubServer.Response checkHeaders(StubServer.Request request) {
        for (String header : new String[] {"accid", "video", "viewer"}) {
            if (request.headers.get(header) == null) {
                return error(400, "MISSING_FIELD", "Missing header " + header);
            }
        }
        if (!request.headers.get("accid").equals(request.pathParameters.get("account"))) {
            return error(400, "MISSING_FIELD", "The accid header does not match the account");
        }
        return null;
    }

    private static StubServer.Response error(int code, String subCode, String message) {
        Map<String, String> error = new LinkedHashMap<>();
        error.put("sub_code", subCode);
        error.put("message", message);
        return StubServer.Response.json(code, GSON.toJson(Collections.singletonMap("error", error)));
    }
}
