/*
 * Runs HttpService against a JDK HttpServer on a free local port. The handler echoes the
 * BCOV-Policy header as JSON on /known and answers 404 with a non-JSON body on any other path, so
 * one test covers headers, status codes and body parsing.
 */
package com.brightcove.player.network;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

public class HttpServiceTest {

    @Test
    public void getSendsTheHeadersAndReturnsAnyStatusWithItsBody() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean known = exchange.getRequestURI().getPath().equals("/known");
            byte[] body = (known ? "{\"auth\":\"" + exchange.getRequestHeaders().getFirst("BCOV-Policy") + "\"}"
                    : "not json").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(known ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            HttpService service = new HttpService(2000, 2000);
            HttpResponse ok = service.runJSONGetRequest(URI.create(base + "/known"),
                    Collections.singletonMap("BCOV-Policy", "key-1"));
            assertEquals(200, ok.getResponseCode());
            assertEquals("key-1", ok.getResponseBodyJSON().getString("auth"));

            HttpResponse missing = service.runJSONGetRequest(URI.create(base + "/other"),
                    Collections.emptyMap());
            // A 404 comes back as a response rather than an exception, and a body that is not JSON
            // yields an empty JSON object instead of an error.
            assertEquals(404, missing.getResponseCode());
            assertEquals("not json", missing.getResponseBody());
            assertEquals(0, missing.getResponseBodyJSON().length());
        } finally {
            // Stopping the server in finally releases the port even when an assertion fails.
            server.stop(0);
        }
    }
}
