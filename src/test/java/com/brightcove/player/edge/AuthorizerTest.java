/*
 * Checks the two authorizers on videos built in memory, using only configure and
 * findAuthorizationToken. The Widevine one writes a token into the video's license headers and
 * reads it back. The token one appends the token to the source URLs.
 */
package com.brightcove.player.edge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.brightcove.player.model.Source;
import com.brightcove.player.model.Video;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthorizerTest {

    /**
     * Takes the first source of the first collection; each video here is built from one URL, so
     * that is its only source.
     */
    private static Source sourceOf(Video video) {
        return video.getSourceCollections().values().iterator().next().getSources().iterator().next();
    }

    private static Video widevineVideo() {
        Video video = Video.createVideo("http://127.0.0.1/v.mpd");
        sourceOf(video).getProperties().put("key_systems",
                Collections.singletonMap("com.widevine.alpha", Collections.emptyMap()));
        return video;
    }

    @Test
    public void widevineConfigurePutsTheTokenInTheLicenseHeadersWhereFindReadsIt() {
        Video video = widevineVideo();
        // Wrapped in a mutable HashMap because Map.of is immutable, and the existing X-Other
        // header must still be present after configure adds its own.
        video.getProperties().put("widevineHeaders", new HashMap<>(Map.of("X-Other", "1")));
        WidevineAuthorizer authorizer = new WidevineAuthorizer();

        assertSame(video, authorizer.configure(video, "tok"));
        assertEquals(Map.of("X-Other", "1", "BCOV-Auth", "tok"), video.getProperties().get("widevineHeaders"));
        assertEquals("tok", authorizer.findAuthorizationToken(video));
        // Without a Widevine key system nothing is added.
        Video clear = Video.createVideo("http://127.0.0.1/v.mp4");
        authorizer.configure(clear, "tok");
        assertNull(authorizer.findAuthorizationToken(clear));
    }

    @Test
    public void brightcoveTokenTravelsOnTheSourceUrls() {
        Video video = widevineVideo();
        BrightcoveTokenAuthorizer authorizer = new BrightcoveTokenAuthorizer();

        // A null token leaves the URL as it was created and gives no token back.
        authorizer.configure(video, null);
        assertEquals("http://127.0.0.1/v.mpd", sourceOf(video).getUrl());
        assertNull(authorizer.findAuthorizationToken(video));

        authorizer.configure(video, "tok");
        // A second token does not replace the first: the URL keeps bcov_auth=tok and find still
        // returns tok.
        authorizer.configure(video, "other");
        assertEquals("http://127.0.0.1/v.mpd?bcov_auth=tok", sourceOf(video).getUrl());
        assertEquals("tok", authorizer.findAuthorizationToken(video));
    }
}
