/*
 * Sends key requests through WidevineMediaDrmCallback to a JDK HttpServer on a free loopback port.
 * The server logs each request as method, URI, BCOV-Auth header and body, and answers every one
 * with the bytes "license". The callback is built from video properties, which give the headers
 * and a defaultUrl, and from source properties, which may give a license_url under
 * com.widevine.alpha. The tests check which URL receives the request and that the header and the
 * challenge travel with it.
 */
package com.brightcove.player.drm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.brightcove.player.Constants;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidevineMediaDrmCallbackTest {
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void startLicenseServer() throws Exception {
        // Port 0 picks a free port and backlog 0 takes the system default; base is built from the
        // port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                // The whole body is read before replying, so the logged body is the complete
                // challenge.
                in.transferTo(body);
            }
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("BCOV-Auth") + " " + body);
            byte[] license = "license".getBytes();
            // The exact length is declared, matching the bytes written next.
            exchange.sendResponseHeaders(200, license.length);
            exchange.getResponseBody().write(license);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopLicenseServer() {
        server.stop(0);
    }

    private Map<String, Object> videoProperties() {
        Map<String, Object> properties = new HashMap<>();
        // Each widevineHeaders entry is expected to arrive as a request header.
        properties.put("widevineHeaders", Collections.singletonMap("BCOV-Auth", "token"));
        properties.put("defaultUrl", base + "/default");
        return properties;
    }

    private byte[] keyRequest(WidevineMediaDrmCallback callback) throws Exception {
        // The challenge bytes become the POST body that the server logs.
        return callback.executeKeyRequest(Constants.WIDEVINE_UUID, new ExoMediaDrm.KeyRequest("challenge".getBytes(), ""));
    }

    @Test
    public void keyRequestsGoToTheSourcesLicenseUrlWithTheVideosHeaders() throws Exception {
        Map<String, Object> sourceProperties = new HashMap<>();
        sourceProperties.put("key_systems", Collections.singletonMap("com.widevine.alpha",
                Collections.singletonMap("license_url", base + "/license")));

        byte[] license = keyRequest(WidevineMediaDrmCallback.create(videoProperties(), sourceProperties));

        assertArrayEquals("license".getBytes(), license);
        // The source's license_url wins over defaultUrl, and the header comes from the video
        // properties.
        assertEquals(Collections.singletonList("POST /license token challenge"), requests);
    }

    @Test
    public void withoutAKeySystemsUrlTheVideosDefaultUrlIsUsed() throws Exception {
        keyRequest(WidevineMediaDrmCallback.create(videoProperties(), new HashMap<>()));
        // With no key_systems in the source, defaultUrl receives the request.
        assertEquals(Collections.singletonList("POST /default token challenge"), requests);
    }
}
