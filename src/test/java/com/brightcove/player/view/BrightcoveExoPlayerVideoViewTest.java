/*
 * Plays real media through BrightcoveExoPlayerVideoView and ExoPlayer under Robolectric, against
 * one StubServer that serves the /media resource folder and answers license requests for all
 * tests. Each test gets a new activity and view whose "*" listener copies every event into events.
 * await idles the main looper until an event of a given type appears and removes it, so waiting
 * twice on one type takes two successive events. Tests that need tracks counted as playable
 * register decoders through addDecoder, and each test's player is destroyed afterwards.
 */
package com.brightcove.player.view;

import static java.util.Collections.singletonList;
import static java.util.Collections.singletonMap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;

import com.brightcove.player.event.Event;
import com.brightcove.player.captioning.BrightcoveCaptionFormat;
import com.brightcove.player.display.ExoPlayerVideoDisplayComponent;
import com.brightcove.player.drm.ExoPlayerDrmSessionManager;
import com.brightcove.player.edge.Catalog;
import com.brightcove.player.model.DeliveryType;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.Video;
import com.brightcove.player.playback.BrightcoveNotification;
import com.brightcove.player.playback.ExoMediaPlayback;
import com.brightcove.player.playback.MediaPlaybackService;
import com.brightcove.player.playback.PlaybackNotification;
import com.brightcove.stubs.LicenseServer;
import com.brightcove.stubs.MediaFiles;
import com.brightcove.stubs.PlaybackApi;
import com.brightcove.stubs.StubServer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.util.MimeTypes;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNotificationManager;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BrightcoveExoPlayerVideoViewTest {

    /**
     * Static and started once per class, so the routes and accounts a test adds stay registered
     * for the tests that follow.
     */
    private static StubServer server;
    /**
     * The copy-on-write list gives await a snapshot to scan while listeners keep adding events.
     */
    private final List<Event> events = new CopyOnWriteArrayList<>();
    private BrightcoveExoPlayerVideoView view;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer(0);
        MediaFiles.register(server, "/media", Paths.get(BrightcoveExoPlayerVideoViewTest.class.getResource("/media").toURI()));
        LicenseServer.register(server, "/license");
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Before
    public void setUp() {
        // Decoders found by earlier tests are forgotten: each test registers its own.
        MediaCodecUtil.clearDecoderInfoCache();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new BrightcoveExoPlayerVideoView(activity);
        activity.setContentView(view);
        view.getEventEmitter().on("*", events::add);
    }

    @After
    public void tearDown() {
        // Releases this test's player; a test that rebuilds the view through setUp leaves only its
        // last view here.
        view.getPlayback().destroyPlayer();
    }

    @Test
    public void mp4PlaysToCompleted() throws Exception {
        view.add(Video.createVideo(server.url("/media/video.mp4")));
        await("didSetSource");
        view.start();
        await("didPlay");
        await("progress");
        view.pause();
        await("didPause");
        view.seekTo(1000);
        Event seek = await("didSeekTo");
        // The seek position comes back in the event as a long that matches the 1000 ms requested.
        assertEquals(1000L, seek.getLongProperty("seekPositionLong"));
        view.start();
        Event completed = await("completed");
        // The completed event reports the media's duration, which for this media is at least 1900
        // ms.
        assertTrue(completed.getLongProperty("durationLong") >= 1900);
    }

    @Test
    public void hlsAndDashAreSelectedAndPrepared() throws Exception {
        for (DeliveryType type : new DeliveryType[] {DeliveryType.HLS, DeliveryType.DASH}) {
            view.clear();
            String path = type == DeliveryType.HLS ? "/media/hls/index.m3u8" : "/media/dash/manifest.mpd";
            view.add(Video.createVideo(server.url(path)));
            // The selected source's delivery type must match the manifest: HLS for .m3u8, DASH for
            // .mpd.
            assertEquals(type, ((Source) await("didSelectSource").getProperty("source")).getDeliveryType());
            assertTrue(await("videoDurationChanged").getLongProperty("durationLong") >= 1900);
        }
    }

    @Test
    public void playlistMovesToTheSecondVideo() throws Exception {
        Video second = Video.createVideo(server.url("/media/hls/index.m3u8"));
        view.add(Video.createVideo(server.url("/media/video.mp4")));
        view.add(second);
        // This consumes the first video's didSetSource, so the await after completed gets the one
        // for the second video.
        await("didSetSource");
        view.start();
        await("completed");
        assertSame(second, await("didSetSource").getProperty("video"));
        // No second start is issued: playback carries on into the second video by itself.
        await("didPlay");
    }

    @Test
    public void liveVideoThatFellBehindTheLiveWindowPlaysOnFromTheLiveEdge() throws Exception {
        // An H.264 decoder is registered so that the live stream's video track counts as playable.
        addDecoder(MediaFormat.createVideoFormat(MimeTypes.VIDEO_H264, 32, 32));
        AtomicInteger loads = new AtomicInteger();
        // Every load lists the same segment three times, two seconds each; only the media sequence
        // changes, 0 on the first load and 100 on every load after it.
        server.route("GET", "/live/index.m3u8", request -> {
            // From the second load on, the window has moved past every segment of the first.
            String playlist = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:"
                    + (loads.getAndIncrement() == 0 ? 0 : 100) + "\n" + "#EXTINF:2.0,\n/media/hls/seg0.ts\n".repeat(3);
            return new StubServer.Response(200, "application/vnd.apple.mpegurl", playlist.getBytes());
        });
        view.add(Video.createVideo(server.url("/live/index.m3u8")));
        view.start();
        // Falling behind the window first surfaces as an error event; the test then waits for the
        // player to recover.
        await("error");
        ExoPlayer player = ((ExoMediaPlayback) view.getPlayback()).getPlayer();
        // Up to 1000 rounds of 10 ms of looper time; reaching STATE_READY after the error shows
        // the player was prepared again rather than left failed.
        for (int i = 0; i < 1000 && player.getPlaybackState() != Player.STATE_READY; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
        assertEquals(Player.STATE_READY, player.getPlaybackState());
    }

    @Test
    public void setVideoPathLeavesNothingOfThePlaylistBefore() throws Exception {
        view.add(Video.createVideo(server.url("/media/video.mp4")));
        await("didSetSource");
        // setVideoPath returns the Video it built from the path, and that video is the next one
        // set.
        Video video = view.getPlayback().setVideoPath(server.url("/media/hls/index.m3u8"));
        assertSame(video, await("didSetSource").getProperty("video"));
        // After removing index 0 there is no current video, so the earlier MP4 video was not kept
        // in the playlist.
        view.getPlayback().remove(0);
        assertNull(view.getPlayback().getCurrentVideo());
    }

    @Test
    public void videoWithoutPlayableSourceGivesSourceNotFound() throws Exception {
        // Empty property and source maps give a video with no source that can be selected.
        Video video = new Video(new HashMap<>(), new HashMap<>());
        view.add(video);
        assertSame(video, await("sourceNotFound").getProperty("video"));
    }

    @Test
    public void videoAddedAfterOneWithoutPlayableSourcePlays() throws Exception {
        view.add(new Video(new HashMap<>(), new HashMap<>()));
        await("sourceNotFound");
        Video video = Video.createVideo(server.url("/media/video.mp4"));
        view.add(video);
        view.start();
        assertSame(video, await("didPlay").getProperty("video"));
        // The playlist holds only the playable video, so the video without a source is not in it
        // once the second is added.
        assertEquals(singletonList(video), view.getPlayback().getPlaylist());
    }

    @Test
    public void peakBitrateSetBeforeAddGetsTheVideoOverrideOfEachNewVideo() throws Exception {
        addDecoder(MediaFormat.createVideoFormat(MimeTypes.VIDEO_H264, 32, 32));
        ExoMediaPlayback playback = (ExoMediaPlayback) view.getPlayback();
        for (String path : new String[] {"/media/dash/manifest.mpd", "/media/video.mp4"}) {
            view.clear();
            // Set before each add, so the limit must become an override for a video the player has
            // not loaded yet.
            playback.setPeakBitrate(3_000_000);
            view.add(Video.createVideo(server.url(path)));
            ExoPlayer player = playback.getPlayer();
            // Waits until the player reports a supported video track, which depends on the
            // registered H.264 decoder.
            for (int i = 0; i < 1000 && !player.getCurrentTracks().isTypeSupported(C.TRACK_TYPE_VIDEO); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(2);
            }
            TrackSelectionOverride override = playback.getTrackSelector().getParameters().overrides.values().stream()
                    .filter(o -> o.getType() == C.TRACK_TYPE_VIDEO).findFirst().get();
            // The override's track group is the very group the current media exposes, so it was
            // made for this video and not left over from the one before.
            assertSame(player.getCurrentTracks().getGroups().stream().filter(g -> g.getType() == C.TRACK_TYPE_VIDEO)
                    .findFirst().get().getMediaTrackGroup(), override.mediaTrackGroup);
        }
    }

    @Test
    public void expiredWidevineVideoIsReplacedInPlaceAndPlaybackGoesOn() throws Exception {
        String fresh = server.url("/media/video.mp4?fresh=1");
        // The stub account serves v1 with one MP4 source whose URL carries fresh=1, so seeing that
        // source play shows the video was fetched again.
        new PlaybackApi().register(server).addAccount(Map.of("account", "1234", "videos",
                List.of(Map.of("id", "v1", "sources", List.of(Map.of("src", fresh, "container", "MP4"))))));
        // The catalog is built on the view's emitter with the stub's base URL, and the test never
        // calls it directly.
        new Catalog.Builder(view.getEventEmitter(), "1234").setBaseURL(server.url("")).build();
        Video expired = widevineVideo();
        expired.getProperties().put("id", "v1");
        // A manifest timestamp of zero, together with the Widevine key system from widevineVideo,
        // makes this video expired before playback starts.
        expired.getProperties().put("manifestTimestamp", 0L);
        Video next = Video.createVideo(server.url("/media/hls/index.m3u8"));
        view.add(expired);
        view.add(next);
        view.start();
        await("didPlay");
        assertEquals(fresh, view.getPlayback().getCurrentSource().getUrl());
        // The replacement sits where the expired video was, ahead of next, and the playlist did
        // not grow.
        assertEquals(List.of(view.getPlayback().getCurrentVideo(), next), view.getPlayback().getPlaylist());
        // There is no completed event: the expired video was replaced, not skipped as if it had
        // ended.
        assertTrue(events.stream().noneMatch(e -> e.getType().equals("completed")));
    }

    @Test
    public void notificationShowsTheVideoAndStartsTheService() throws Exception {
        // A stand-in AAC decoder gives the player an audio format, so the notification's default
        // stream types (audio) apply.
        addDecoder(MediaFormat.createAudioFormat(MimeTypes.AUDIO_AAC, 8000, 1));
        // The service is bound before playback, so when the notification starts the service, the
        // binding reaches this instance.
        MediaPlaybackService service = bindService();
        Video video = Video.createVideo(server.url("/media/video.mp4"));
        // The name and description become the notification's title and text.
        video.getProperties().put("id", "1");
        video.getProperties().put("name", "Sea");
        video.getProperties().put("description", "Waves");
        view.add(video);
        view.start();
        await("didPlay");
        // The notification manager posts on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        NotificationManager manager = (NotificationManager) view.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Sea", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Waves", notification.extras.getString(Notification.EXTRA_TEXT));
        // The next started service must be MediaPlaybackService, and its foreground notification
        // is the same object the manager holds.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MediaPlaybackService.class.getName(), started.getComponent().getClassName());
        assertSame(notification, shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void notificationStartsAndBindsTheServiceAgainAfterACancel() throws Exception {
        addDecoder(MediaFormat.createAudioFormat(MimeTypes.AUDIO_AAC, 8000, 1));
        // As on a device, unbinding calls no onServiceDisconnected.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        // Two rounds: the second checks that starting and binding happen again on a new view after
        // the first player was destroyed.
        for (int i = 0; i < 2; i++) {
            MediaPlaybackService service = bindService();
            view.add(Video.createVideo(server.url("/media/video.mp4")));
            view.start();
            await("didPlay");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // getNextStartedService consumes the start it returns, so a non-null result in the
            // second round is a new start.
            assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
            assertNotNull(shadowOf(service).getLastForegroundNotification());
            // Releasing the player cancels the notification; the next playback is on a new view.
            view.getPlayback().destroyPlayer();
            // setUp builds a new activity and view with a new "*" listener; tearDown later
            // destroys only the player of this last view.
            setUp();
        }
    }

    @Test
    public void aNewNotificationConfigTakesOverTheShownNotificationAndANullOneRemovesIt() throws Exception {
        addDecoder(MediaFormat.createAudioFormat(MimeTypes.AUDIO_AAC, 8000, 1));
        MediaPlaybackService service = bindService();
        view.add(Video.createVideo(server.url("/media/video.mp4")));
        view.start();
        await("didPlay");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ShadowNotificationManager manager = shadowOf((NotificationManager) view.getContext().getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(1, manager.size());

        BrightcoveNotification notification = ((ExoMediaPlayback) view.getPlayback()).getNotification();
        // A config with notification id 2 replaces the shown notification instead of adding one:
        // the count stays at 1, and the foreground notification is the one under id 2.
        notification.setConfig(new PlaybackNotification.Config(view.getContext()).setNotificationId(2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, manager.size());
        assertSame(manager.getNotification(2), shadowOf(service).getLastForegroundNotification());

        notification.setConfig(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(0, manager.size());
    }

    @Test
    public void widevineKeyRequestReachesTheLicenseUrlWithTheVideoHeaders() throws Exception {
        Video video = widevineVideo();
        // These are the headers the key request must carry to the license URL.
        video.getProperties().put("widevineHeaders", singletonMap("X-Token", "abc"));
        view.add(video);
        await("didSetSource");
        ExoPlayerDrmSessionManager manager = ((ExoPlayerVideoDisplayComponent) view.getVideoDisplay()).getExoPlayerDrmSessionManager();
        // The platform's MediaDrm does not run here, so the key request is made as a session would make it.
        byte[] license = manager.getMediaDrmCallback().executeKeyRequest(C.WIDEVINE_UUID,
                new ExoMediaDrm.KeyRequest(new byte[] {1, 2, 3}, ""));
        // The returned bytes are the stub license server's reply, so the request went to the
        // license_url from the source's key_systems, not to the empty URL in the key request.
        assertArrayEquals(LicenseServer.LICENSE, license);
        StubServer.Request request = server.getRequests().stream().filter(r -> r.path.equals("/license")).findFirst().get();
        assertEquals("abc", request.headers.get("X-Token"));
        // The key request's data is sent unchanged as the request body.
        assertArrayEquals(new byte[] {1, 2, 3}, request.body);
    }

    @Test
    public void captionAndAudioSelectionsReachTheTrackSelector() throws Exception {
        Video video = Video.createVideo(server.url("/media/video.mp4"));
        view.add(video);
        view.start();
        // The MP4's English text track makes en the only caption language listed.
        assertEquals(singletonList("en"), await("captionsLanguages").getProperty("languages"));
        // The caption source the playback listed for the in-manifest English track, as a caption menu would pick it.
        @SuppressWarnings("unchecked")
        Pair<Uri, BrightcoveCaptionFormat> caption =
                ((List<Pair<Uri, BrightcoveCaptionFormat>>) video.getProperties().get("captionSources")).get(0);
        Map<String, Object> properties = new HashMap<>();
        properties.put("captionUri", caption.first);
        properties.put("captionFormat", caption.second);
        // Both selections are plain events on the view's emitter; the display component turns them
        // into the track selector parameters read below.
        view.getEventEmitter().emit("selectClosedCaptionTrack", properties);
        view.getEventEmitter().emit("selectAudioTrack", singletonMap("track", "es"));
        ExoPlayerVideoDisplayComponent display = (ExoPlayerVideoDisplayComponent) view.getVideoDisplay();
        DefaultTrackSelector.Parameters parameters = display.getTrackSelector().getParameters();
        // Listing an English track turned the text renderer off; selecting it turns it back on.
        assertFalse(parameters.getRendererDisabled(display.getTrackSelectorHelper().getRendererIndex(C.TRACK_TYPE_TEXT)));
        TrackSelectionOverride override = parameters.overrides.values().stream()
                .filter(o -> o.getType() == C.TRACK_TYPE_TEXT).findFirst().get();
        assertEquals("en", override.mediaTrackGroup.getFormat(0).language);
        // The audio selection overrides no track; it only sets es as the preferred audio language.
        assertEquals(singletonList("es"), parameters.preferredAudioLanguages);
    }

    /**
     * An MP4 whose only source declares the Widevine key system with a license_url on the stub,
     * which is where the key-request test expects its license to come from.
     */
    private static Video widevineVideo() {
        Video video = Video.createVideo(server.url("/media/video.mp4"));
        Source source = video.getSourceCollections().get(DeliveryType.MP4).getSources().iterator().next();
        source.getProperties().put("key_systems",
                singletonMap("com.widevine.alpha", singletonMap("license_url", server.url("/license"))));
        return video;
    }

    /** A service that binding the playback service gives. */
    private MediaPlaybackService bindService() {
        MediaPlaybackService service = Robolectric.setupService(MediaPlaybackService.class);
        // Mapping the component name to a Binder for this instance makes a bind from the app
        // connect to it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(view.getContext(), MediaPlaybackService.class), new MediaPlaybackService.Binder(service));
        return service;
    }

    /** Registers a stand-in decoder of the format, so the player counts its tracks as playable. */
    private static void addDecoder(MediaFormat format) {
        // The name is derived from the MIME type, so a video format yields a name containing
        // "video" and gets the extra capabilities below.
        String name = "stand-in." + format.getString(MediaFormat.KEY_MIME);
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format);
        if (name.contains("video")) {
            // The test media's H.264 is Baseline at level 1.
            CodecProfileLevel baseline = new CodecProfileLevel();
            baseline.profile = CodecProfileLevel.AVCProfileBaseline;
            baseline.level = CodecProfileLevel.AVCLevel31;
            capabilities.setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible})
                    .setProfileLevels(new CodecProfileLevel[] {baseline});
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(capabilities.build()).build());
        // The codec copies each input buffer to the output unchanged, with 4096-byte buffers on
        // both sides.
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
    }

    /** Runs the main looper until an event of the type arrives, and returns it. */
    private Event await(String type) throws InterruptedException {
        // At most 1000 rounds, each scanning all events and then giving the looper 10 ms plus a 2
        // ms real sleep, before the AssertionError is thrown.
        for (int i = 0; i < 1000; i++) {
            for (Event event : events) {
                if (event.getType().equals(type)) {
                    // Removing the match lets a later await on the same type find the next event
                    // of that type.
                    events.remove(event);
                    return event;
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
        throw new AssertionError("no " + type + " event");
    }
}
