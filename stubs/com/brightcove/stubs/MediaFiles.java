/*
 * Stand-in for a media CDN, not product code: serves the files of a directory on a StubServer
 * (GET <prefix>/<relative path>), whole and with a content type from the extension, so the player
 * loads MP4, HLS and DASH test media over HTTP as it would from a CDN.
 */
package com.brightcove.stubs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class MediaFiles {

    private MediaFiles() {
    }

    /** Adds one route per file found under dir, at prefix + "/" + its path relative to dir. */
    public static void register(StubServer server, String prefix, Path dir) throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(dir)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path file : files) {
            String path = prefix + "/" + dir.relativize(file).toString().replace('\\', '/');
            server.route("GET", path, request -> new StubServer.Response(200, contentType(path), Files.readAllBytes(file)));
        }
    }

    private static String contentType(String path) {
        if (path.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (path.endsWith(".mpd")) return "application/dash+xml";
        if (path.endsWith(".ts")) return "video/mp2t";
        return "video/mp4";
    }
}
