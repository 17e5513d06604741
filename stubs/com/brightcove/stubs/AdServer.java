/*
 * Stand-in for a server-side ad insertion service, not product code: it serves VMAP documents
 * and takes the tracking beacons the player sends back, on a StubServer:
 *   GET <prefix>/vmap/{name}   the file {name} of a directory, with every "http://stub" in it
 *                              replaced by this server's address, so the VMAP's content URI,
 *                              tracking and companion URLs point back here
 *   GET <prefix>/track?...     a beacon: answered 204, its query parameters kept in order of
 *                              arrival for the tests (getBeacons())
 * The stitched media itself is served by MediaFiles on the same server.
 */
package com.brightcove.stubs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class AdServer {

    /** The address the served VMAP files use for this server. */
    public static final String PLACEHOLDER = "http://stub";

    private final List<Map<String, String>> beacons = new ArrayList<>();

    private AdServer() {
    }

    public static AdServer register(StubServer server, String prefix, Path vmapDir) {
        AdServer adServer = new AdServer();
        server.route("GET", prefix + "/vmap/{name}", request -> {
            Path file = vmapDir.resolve(request.pathParameters.get("name"));
            if (!Files.isRegularFile(file)) {
                return StubServer.Response.json(404, "[{\"error_code\":\"NOT_FOUND\",\"message\":\"No such VMAP\"}]");
            }
            String vmap = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace(PLACEHOLDER, server.url(""));
            return new StubServer.Response(200, "application/xml", vmap.getBytes(StandardCharsets.UTF_8));
        });
        server.route("GET", prefix + "/track", request -> {
            synchronized (adServer.beacons) {
                adServer.beacons.add(request.queryParameters);
            }
            return new StubServer.Response(204, null, new byte[0]);
        });
        return adServer;
    }

    /** The query parameters of the beacons received so far, oldest first. */
    public List<Map<String, String>> getBeacons() {
        synchronized (beacons) {
            return new ArrayList<>(beacons);
        }
    }
}
