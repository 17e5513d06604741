/*
 * Stand-in for a Widevine licence server, not product code: answers POST <path> with a fixed
 * licence body. The StubServer's request log records each key request (headers and body) for the
 * tests to read.
 */
package com.brightcove.stubs;

import java.nio.charset.StandardCharsets;

public final class LicenseServer {

    /** The body of every answer. */
    public static final byte[] LICENSE = "stand-in licence".getBytes(StandardCharsets.UTF_8);

    private LicenseServer() {
    }

    public static void register(StubServer server, String path) {
        server.route("POST", path, request -> new StubServer.Response(200, "application/octet-stream", LICENSE));
    }
}
