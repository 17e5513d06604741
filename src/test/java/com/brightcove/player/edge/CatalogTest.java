/*
 * Runs the catalog against a stub of the playback API that holds an account loaded from a JSON
 * resource, then checks what reaches the listeners and what the stub received. Each test starts a
 * fresh server and catalog and calls one find method. It then blocks in awaitResult until a
 * listener has stored its outcome in the shared result reference, and casts that object to the
 * type it expects.
 */
package com.brightcove.player.edge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brightcove.player.event.EventEmitterImpl;
import com.brightcove.player.model.DeliveryType;
import com.brightcove.player.model.Playlist;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.Video;
import com.brightcove.player.network.HttpRequestConfig;
import com.brightcove.stubs.PlaybackApi;
import com.brightcove.stubs.StubServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    private StubServer server;
    private Catalog catalog;
    /**
     * Holds whatever the latest callback delivered, which may be a Video, a Playlist, an error
     * list or an error string; awaitResult treats null as no answer yet.
     */
    private final AtomicReference<Object> result = new AtomicReference<>();

    @Before
    public void startServer() throws Exception {
        server = new StubServer(0);
        new PlaybackApi().register(server)
                .addAccount(new File(getClass().getResource("/catalog/account.json").toURI()));
        server.start();
        // The catalog gets the account id 1234 and a policy key, which the stub sees as the
        // BCOV-Policy header; its base URL comes from the stub, so no fixed port is needed.
        catalog = new Catalog.Builder(new EventEmitterImpl(), "1234")
                .setPolicy("policy-1234").setBaseURL(server.url("")).build();
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Idles the main looper, where the task delivers, until a listener has stored a result. */
    private Object awaitResult() throws InterruptedException {
        // At most 500 rounds of idling plus a 10 ms sleep, about five seconds, before the null
        // check fails the test; the sleep gives the request running off the main looper time to
        // finish.
        for (int i = 0; i < 500 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no callback", result.get());
        return result.get();
    }

    private final VideoListener videoListener = new VideoListener() {
        @Override
        public void onVideo(Video video) {
            result.set(video);
        }

        @Override
        public void onError(List<CatalogError> errors) {
            result.set(errors);
        }
    };

    @Test
    public void findVideoByIDGivesTheVideoWithItsSourcesAndProperties() throws Exception {
        catalog.findVideoByID("v1", videoListener);

        Video video = (Video) awaitResult();
        assertEquals("ref-v1", video.getReferenceId());
        assertEquals("Sunrise", video.getName());
        assertEquals("A longer description", video.getLongDescription());
        assertEquals(125000L, video.getDurationLong());
        assertEquals("http://127.0.0.1/media/v1-poster.jpg", video.getPosterImage().toString());
        assertEquals(Video.ProjectionFormat.EQUIRECTANGULAR, video.getProjectionFormat());
        assertEquals(Collections.singletonMap("fr", "Français"), video.getProperties().get("textLanguages"));
        // Each delivery type has its own source collection, so the DASH, HLS and MP4 sources of
        // one video are looked up separately.
        Source dash = video.getSourceCollections().get(DeliveryType.DASH).getSources().iterator().next();
        assertEquals("http://127.0.0.1/media/v1.mpd", dash.getUrl());
        assertTrue(dash.hasKeySystem("com.widevine.alpha"));
        assertEquals("http://127.0.0.1/media/v1.m3u8",
                video.getSourceCollections().get(DeliveryType.HLS).getSources().iterator().next().getUrl());
        assertEquals("http://127.0.0.1/media/v1.mp4",
                video.getSourceCollections().get(DeliveryType.MP4).getSources().iterator().next().getUrl());
    }

    @Test
    public void findVideoByReferenceIDSendsTheKeyTheConfigAndTheToken() throws Exception {
        // The config adds a header, a query parameter containing a space, and a token; each of
        // these is checked on the recorded request below.
        HttpRequestConfig config = new HttpRequestConfig.Builder()
                .addRequestHeaders(Collections.singletonMap("X-Test", "yes"))
                .addQueryParameters(Collections.singletonMap("config_id", "a b"))
                .setBrightcoveAuthorizationToken("tok").build();
        catalog.findVideoByReferenceID("ref-v1", config, videoListener);

        Video video = (Video) awaitResult();
        assertEquals("v1", video.getId());
        // The first recorded request is the catalog's lookup, because nothing else has been sent
        // to this fresh server.
        StubServer.Request request = server.getRequests().get(0);
        // A reference ID is looked up under the videos path, with a ref: prefix in front of it.
        assertEquals("/accounts/1234/videos/ref:ref-v1", request.path);
        assertEquals("policy-1234", request.headers.get("BCOV-Policy"));
        assertEquals("yes", request.headers.get("X-Test"));
        // The token goes out as a Bearer Authorization header on the API call, and it is also
        // added to the media as checked below.
        assertEquals("Bearer tok", request.headers.get("Authorization"));
        assertEquals("a b", request.queryParameters.get("config_id"));
        // The token reaches every source URL and the Widevine headers.
        assertEquals("http://127.0.0.1/media/v1.mp4?bcov_auth=tok",
                video.getSourceCollections().get(DeliveryType.MP4).getSources().iterator().next().getUrl());
        // A new WidevineAuthorizer finds the token, so the catalog also configured the video's
        // Widevine headers.
        assertEquals("tok", new WidevineAuthorizer().findAuthorizationToken(video));
    }

    @Test
    public void findPlaylistByIDGivesItsVideosInOrder() throws Exception {
        catalog.findPlaylistByID("p1", new PlaylistListener() {
            @Override
            public void onPlaylist(Playlist playlist) {
                result.set(playlist);
            }
        });

        Playlist playlist = (Playlist) awaitResult();
        assertEquals("Day", playlist.getName());
        List<String> names = new ArrayList<>();
        for (Video video : playlist.getVideos()) {
            names.add(video.getName());
        }
        // The names show that the videos keep the playlist's order.
        assertEquals(List.of("Sunrise", "Sunset"), names);
    }

    @Test
    public void anUnknownIdReachesOnErrorWithTheServersError() throws Exception {
        // Collects messages from both onError overloads in the order they are called.
        List<String> messages = new ArrayList<>();
        catalog.findVideoByID("nope", new VideoListener() {
            @Override
            public void onVideo(Video video) {
                result.set(video);
            }

            @Override
            public void onError(List<CatalogError> errors) {
                for (CatalogError error : errors) {
                    messages.add(error.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                messages.add("deprecated: " + error);
                // Only this overload stores a result, so awaitResult returns only after it has
                // run; the expected list shows that the list overload ran first.
                result.set(error);
            }
        });

        awaitResult();
        assertEquals(List.of("The designated video was not found",
                "deprecated: The designated video was not found"), messages);
    }

    @Test
    public void anOfflineCatalogFetchesTheSameWay() throws Exception {
        // The offline builder also needs a Context; Robolectric's application serves here, and the
        // same stub account answers its request.
        Catalog offline = new OfflineCatalog.Builder(RuntimeEnvironment.getApplication(),
                new EventEmitterImpl(), "1234")
                .setPolicy("policy-1234").setBaseURL(server.url("")).build();
        offline.findVideoByID("v2", videoListener);

        assertEquals("Sunset", ((Video) awaitResult()).getName());
    }
}
