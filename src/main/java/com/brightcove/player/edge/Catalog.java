package com.brightcove.player.edge;

import com.brightcove.player.event.AbstractComponent;
import com.brightcove.player.event.Emits;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.ListensFor;
import com.brightcove.player.logging.Log;
import com.brightcove.player.network.HttpRequestConfig;
import com.brightcove.player.util.Objects;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents all functionality via the Brightcove Playback API (EPA) and internal Edge
 * requesting methods.
 */
@Emits(events = {
        "error",
        "account",
        "videoDownloadStarted",
        "videoDownloadCompleted",
        "videoDownloadCancelled",
        "videoDownloadFailed"
})
@ListensFor(events = {})
public class Catalog extends AbstractComponent {

    /**
     * The default base URL to build out our API requests.
     */
    public static final String DEFAULT_EDGE_BASE_URL = "https://edge.api.brightcove.com/playback/v1";

    /**
     * The default EPA base URL.
     */
    public static final String DEFAULT_EPA_BASE_URL = "https://edge-auth.api.brightcove.com/playback/v1";

    private static final String TAG = Catalog.class.getSimpleName();

    /**
     * Local reference to the Catalog that was created with the Builder class.
     */
    protected static Catalog INSTANCE = null;

    /**
     * Holds the Catalog account - set through the Builder.
     */
    private final String account;

    /**
     * Holds the Catalog policy key - set through the Builder.
     */
    private final String policy;

    /**
     * Holds the query parameters - set by the Builder.
     */
    Map<String, String> properties;

    /**
     * Holds the base URL for the request - set through the Builder.
     */
    private final String baseURL;

    /**
     * Constructor that will use the <code>DEFAULT_EDGE_BASE_URL</code>.
     *
     * @param eventEmitter
     * @param account
     * @param policy
     */
    @Deprecated
    public Catalog(EventEmitter eventEmitter, String account, String policy) {
        // This always uses the Edge URL, even when the policy is empty. The builder's fallback to
        // the EPA URL for a missing policy does not happen on this path.
        this(eventEmitter, account, policy, DEFAULT_EDGE_BASE_URL);
    }

    /**
     * Constructor that accepts a custom base URL.
     *
     * @param eventEmitter
     * @param account
     * @param policy
     * @param baseURL
     */
    @Deprecated
    public Catalog(EventEmitter eventEmitter, String account, String policy, String baseURL) {
        // Only the builder constructor sets INSTANCE, so a Catalog created through this deprecated
        // constructor is never returned by getInstance(). All three string arguments must be
        // non-null.
        super(eventEmitter, Catalog.class);
        this.account = Objects.requireNonNull(account, "Account cannot be null");
        this.policy = Objects.requireNonNull(policy, "Policy cannot be null");
        this.baseURL = Objects.requireNonNull(baseURL, "Base URL cannot be null");
        // This path starts with an empty map that no caller holds, unlike the builder path, where
        // the map may be shared with the caller.
        this.properties = new HashMap<>();
        // This runs last so that account is already assigned when the event payload is built.
        emitAccountEvent();
    }

    /**
     * Constructor based on the <code>AbstractBuilder</code>.
     *
     * @param builder
     */
    protected Catalog(AbstractBuilder<?> builder) {
        // No null checks are needed here. The builder already requires a non-null emitter and
        // account, and policy and baseURL start non-null and can only be set to non-null values.
        // Policy may still hold the empty sentinel when setPolicy was never called.
        super(builder.eventEmitter, Catalog.class);
        this.account = builder.account;
        this.policy = builder.policy;
        this.baseURL = builder.baseURL;
        // The map is taken by reference, not copied. The builder's own map, or the caller's map
        // given to setProperties, is the same object getProperties() returns, so a change made
        // through any of them is seen by all.
        this.properties = builder.properties;
        // Keep a local reference to this Catalog.
        INSTANCE = this;
        // This runs after every field is assigned, because the event payload carries the account.
        emitAccountEvent();
    }

    /**
     * This provides access to the <code>Catalog</code> singleton.  This will return the default
     * constructed <code>Catalog</code> based on the accepted parameters from the constructor.
     * The <code>Catalog</code> for this is expected to be built using the
     * <code>Catalog.Builder</code> beforehand.
     *
     * @return The default Catalog that was built using the Catalog Builder.
     * @see Builder
     */
    public static Catalog getInstance() {

        // This is null until some Catalog has been built through a builder; callers must check the
        // returned value before using it.
        if (INSTANCE == null) {

            Log.e(TAG, "Catalog has not been created yet, please use the " +
                    "Catalog.Builder to create it");
            return null;
        }

        return INSTANCE;
    }

    /**
     * Gets an empty Catalog.
     *
     * @return null
     */
    public static Catalog empty() {
        // This always returns null, so callers get no usable Catalog and must not call methods on
        // the result.
        return null;
    }

    // The payload holds the account id under the "value" key; listeners of the "account" event
    // read it from there.
    private void emitAccountEvent() {
        Map<String, Object> properties = new HashMap<>();
        properties.put("value", account);
        eventEmitter.emit("account", properties);
    }

    /**
     * Gets a Playlist for the specific ID, this method can be used as a method call for the <code>Catalog</code>
     * singleton and is explicitly defined in the Playback API documentation.  This method performs
     * an asychronous network request to get an object for the specified ID and returns the
     * found <code>Playlist</code> to the <code>PlaylistListener</code>
     * <p>
     * <code>
     * <pre>
     * Catalog catalog;
     * Map<String, String> requestHeaders;
     * Map<String, String> params;
     *
     * // Build out the request headers here
     * requestHeaders.put("X-Moving-Targets", "truthiness");
     *
     * // Build out the parameters here
     * params.put("powah", "off");
     * params.put("la la la", "so far away");
     *
     * catalog.findPlaylistByID("999", requestHeaders, params, new PlaylistListener() {
     *
     * @Override public void onPlaylist(Playlist playlist) {
     * android.util.Log.d("Catalog", "Playlist's name -- " + playlist.getName());
     * }
     * <p>
     * ...
     * <p>
     * });
     * </pre>
     * </code>
     *
     * @param playlistID
     * @param httpRequestConfig
     * @param playlistListener
     * @see Catalog#findPlaylistByID(String, HttpRequestConfig, PlaylistListener)
     */
    public void findPlaylistByID(String playlistID, HttpRequestConfig httpRequestConfig,
                                 PlaylistListener playlistListener) {
        // A new task is created for every call. The task keeps the listener in a field, so one
        // task shared between requests would let a later call replace the listener of an earlier
        // one.
        GetPlaylistTask task =
                new GetPlaylistTask(eventEmitter, baseURL, httpRequestConfig, account, policy);
        // The request runs asynchronously; this returns before the listener gets the playlist or
        // the errors.
        task.getById(playlistID, playlistListener);
    }

    /**
     * Gets a Playlist for the specific ID, this method can be used as a method call for the <code>Catalog</code>
     * singleton and is explicitly defined in the Playback API documentation.  This method performs
     * an asychronous network request to get an object for the specified ID and returns the
     * found <code>Playlist</code> to the <code>PlaylistListener</code>
     * <p>
     * <code>
     * <pre>
     * Catalog catalog;
     * Map<String, String> requestHeaders;
     * Map<String, String> params;
     *
     * // Build out the request headers here
     * requestHeaders.put("X-Moving-Targets", "truthiness");
     *
     * // Build out the parameters here
     * params.put("powah", "off");
     * params.put("la la la", "so far away");
     *
     * catalog.findPlaylistByID("999", requestHeaders, params, new PlaylistListener() {
     *
     * @Override public void onPlaylist(Playlist playlist) {
     * android.util.Log.d("Catalog", "Playlist's name -- " + playlist.getName());
     * }
     * <p>
     * ...
     * <p>
     * });
     * </pre>
     * </code>
     *
     * @param playlistID
     * @param playlistListener
     * @see Catalog#findPlaylistByID(String, PlaylistListener)
     */
    public void findPlaylistByID(String playlistID, PlaylistListener playlistListener) {
        // The config is built without adding any headers or query parameters.
        HttpRequestConfig httpRequestConfig = new HttpRequestConfig.Builder().build();
        findPlaylistByID(playlistID, httpRequestConfig, playlistListener);
    }

    /**
     * Gets a Playlist for the specific ID, this method can be used as a method call for the <code>Catalog</code>
     * singleton and is explicitly defined in the Playback API documentation.  This method performs
     * an asychronous network request to get an object for the specified ID and returns the
     * found <code>Playlist</code> to the <code>PlaylistListener</code>
     * <p>
     * <code>
     * <pre>
     * Catalog catalog;
     * Map<String, String> requestHeaders;
     * Map<String, String> params;
     *
     * // Build out the request headers here
     * requestHeaders.put("X-Moving-Targets", "truthiness");
     *
     * // Build out the parameters here
     * params.put("powah", "off");
     * params.put("la la la", "so far away");
     *
     * catalog.findPlaylistByID("999", requestHeaders, params, new PlaylistListener() {
     *
     * @Override public void onPlaylist(Playlist playlist) {
     * android.util.Log.d("Catalog", "Playlist's name -- " + playlist.getName());
     * }
     * <p>
     * ...
     * <p>
     * });
     * </pre>
     * </code>
     *
     * @param playlistID
     * @param headers
     * @param playlistListener
     * @see Catalog#findPlaylistByID(String, PlaylistListener)
     */
    @Deprecated
    public void findPlaylistByID(String playlistID, Map<String, String> headers,
                                 PlaylistListener playlistListener) {
        // The headers are folded into an HttpRequestConfig so that every overload goes through the
        // same config-based method.
        HttpRequestConfig httpRequestConfig =
                new HttpRequestConfig.Builder().addRequestHeaders(headers).build();
        findPlaylistByID(playlistID, httpRequestConfig, playlistListener);
    }

    /**
     * Gets a Playlist for the specific ID, this method can be used as a method call for the <code>Catalog</code>
     * singleton and is explicitly defined in the Playback API documentation.  This method performs
     * an asychronous network request to get an object for the specified ID and returns the
     * found <code>Playlist</code> to the <code>PlaylistListener</code>
     * <p>
     * <code>
     * <pre>
     * Catalog catalog;
     * Map<String, String> requestHeaders;
     * Map<String, String> params;
     *
     * // Build out the request headers here
     * requestHeaders.put("X-Moving-Targets", "truthiness");
     *
     * // Build out the parameters here
     * params.put("powah", "off");
     * params.put("la la la", "so far away");
     *
     * catalog.findPlaylistByID("999", requestHeaders, params, new PlaylistListener() {
     *
     * @Override public void onPlaylist(Playlist playlist) {
     * android.util.Log.d("Catalog", "Playlist's name -- " + playlist.getName());
     * }
     * <p>
     * ...
     * <p>
     * });
     * </pre>
     * </code>
     *
     * @param playlistID
     * @param headers
     * @param queryParameters
     * @param playlistListener
     * @see Catalog#findPlaylistByID(String, PlaylistListener)
     */
    @Deprecated
    public void findPlaylistByID(String playlistID, Map<String, String> headers,
                                 Map<String, String> queryParameters, PlaylistListener playlistListener) {
        // Both headers and query parameters go into the config. The Catalog's own properties map
        // is not passed to the task on this or any other lookup path.
        HttpRequestConfig httpRequestConfig = new HttpRequestConfig.Builder()
                .addRequestHeaders(headers).addQueryParameters(queryParameters).build();
        findPlaylistByID(playlistID, httpRequestConfig, playlistListener);
    }

    /**
     * Gets a Playlist for the specific refernce ID, this method can be used as a method call for the
     * <code>Catalog</code> singleton and is explicitly defined in the Playback API documentation.
     * This method performs an asychronous network request to get an object for the specified
     * reference ID and returns the found <code>Playlist</code> to the
     * <code>PlaylistListener</code>. The reference id is user-generated id added to a Playlist.
     * <p>
     * <code>
     * <pre>
     * Catalog catalog;
     * Map<String, String> requestHeaders;
     * Map<String, String> params;
     *
     * // Build out the request headers here
     * requestHeaders.put("X-Moving-Targets", "truthiness");
     *
     * // Build out the parameters here
     * params.put("powah", "off");
     * params.put("la la la", "so far away");
     *
     * catalog.findPlaylistByReferenceID("999", requestHeaders, params, new PlaylistListener() {
     *
     * @Override public void onPlaylist(Playlist playlist) {
     * android.util.Log.d("Catalog", "Playlist's name -- " + playlist.getName());
     * }
     * <p>
     * ...
     * <p>
     * });
     * </pre>
     * </code>
     * @param referenceID
     * @param httpRequestConfig
     * @param playlistListener
     * @see Catalog#findPlaylistByReferenceID(String, HttpRequestConfig, PlaylistListener)
     */
    public void findPlaylistByReferenceID(String referenceID, HttpRequestConfig httpRequestConfig,
                                          PlaylistListener playlistListener) {
        // This follows the same task-per-call rule as findPlaylistByID; only the lookup method on
        // the task differs.
        GetPlaylistTask task =
                new GetPlaylistTask(eventEmitter, baseURL, httpRequestConfig, account, policy);
        // getByReferenceId adds the "ref:" prefix itself, so callers pass the bare reference ID.
        task.getByReferenceId(referenceID, playlistListener);
    }

    /**
     * Gets a Playlist for the specific refernce ID, this method can be used as a method call for the
     * <code>Catalog</code> singleton and is explicitly defined in the Playback API documentation.
     * This method performs an asychronous network request to get an object for the specified
     * reference ID and returns the found <code>Playlist</code> to the
     * <code>PlaylistListener</code>. The reference id is user-generated id added to a Playlist.
     * <p>
     * <code>
     * <pre>
     * Catalog catalog;
     * Map<String, String> requestHeaders;
     * Map<String, String> params;
     *
     * // Build out the request headers here
     * requestHeaders.put("X-Moving-Targets", "truthiness");
     *
     * // Build out the parameters here
     * params.put("powah", "off");
     * params.put("la la la", "so far away");
     *
     * catalog.findPlaylistByReferenceID("999", new PlaylistListener() {
     *
     * @Override public void onPlaylist(Playlist playlist) {
     * android.util.Log.d("Catalog", "Playlist's name -- " + playlist.getName());
     * }
     * <p>
     * ...
     * <p>
     * });
     * </pre>
     * </code>
     *
     * @param referenceID
     * @param playlistListener
     * @see Catalog#findPlaylistByReferenceID(String, PlaylistListener)
     */
    public void findPlaylistByReferenceID(String referenceID, PlaylistListener playlistListener) {
        // The config is built without adding any headers or query parameters.
        HttpRequestConfig httpRequestConfig = new HttpRequestConfig.Builder().build();
        findPlaylistByReferenceID(referenceID, httpRequestConfig, playlistListener);
    }

    /**
     * Gets a Playlist for the specific refernce ID, this method can be used as a method call for the
     * <code>Catalog</code> singleton and is explicitly defined in the Playback API documentation.
     * This method performs an asychronous network request to get an object for the specified
     * reference ID and returns the found <code>Playlist</code> to the
     * <code>PlaylistListener</code>. The reference id is user-generated id added to a Playlist.
     * <p>
     * <code>
     * <pre>
     * Catalog catalog;
     * Map<String, String> requestHeaders;
     * Map<String, String> params;
     *
     * // Build out the request headers here
     * requestHeaders.put("X-Moving-Targets", "truthiness");
     *
     * // Build out the parameters here
     * params.put("powah", "off");
     * params.put("la la la", "so far away");
     *
     * catalog.findPlaylistByReferenceID("999", requestHeaders, params, new PlaylistListener() {
     *
     * @Override public void onPlaylist(Playlist playlist) {
     * android.util.Log.d("Catalog", "Playlist's name -- " + playlist.getName());
     * }
     * <p>
     * ...
     * <p>
     * });
     * </pre>
     * </code>
     *
     * @param referenceID
     * @param headers
     * @param playlistListener
     * @see Catalog#findPlaylistByReferenceID(String, PlaylistListener)
     */
    @Deprecated
    public void findPlaylistByReferenceID(String referenceID, Map<String, String> headers,
                                          PlaylistListener playlistListener) {
        // The headers are folded into the config, and the call is then delegated to the
        // config-based overload.
        HttpRequestConfig httpRequestConfig =
                new HttpRequestConfig.Builder().addRequestHeaders(headers).build();
        findPlaylistByReferenceID(referenceID, httpRequestConfig, playlistListener);
    }

    /**
     * Gets a Playlist for the specific refernce ID, this method can be used as a method call for the
     * <code>Catalog</code> singleton and is explicitly defined in the Playback API documentation.
     * This method performs an asychronous network request to get an object for the specified
     * reference ID and returns the found <code>Playlist</code> to the
     * <code>PlaylistListener</code>. The reference id is user-generated id added to a Playlist.
     * <p>
     * <code>
     * <pre>
     * Catalog catalog;
     * Map<String, String> requestHeaders;
     * Map<String, String> params;
     *
     * // Build out the request headers here
     * requestHeaders.put("X-Moving-Targets", "truthiness");
     *
     * // Build out the parameters here
     * params.put("powah", "off");
     * params.put("la la la", "so far away");
     *
     * catalog.findPlaylistByReferenceID("999", requestHeaders, params, new PlaylistListener() {
     *
     * @Override public void onPlaylist(Playlist playlist) {
     * android.util.Log.d("Catalog", "Playlist's name -- " + playlist.getName());
     * }
     * <p>
     * ...
     * <p>
     * });
     * </pre>
     * </code>
     *
     * @param referenceID
     * @param headers
     * @param queryParameters
     * @param playlistListener
     * @see Catalog#findPlaylistByReferenceID(String, PlaylistListener)
     */
    @Deprecated
    public void findPlaylistByReferenceID(String referenceID, Map<String, String> headers,
                                          Map<String, String> queryParameters, PlaylistListener playlistListener) {
        // Headers and query parameters are merged into one config before delegating.
        HttpRequestConfig httpRequestConfig = new HttpRequestConfig.Builder()
                .addRequestHeaders(headers).addQueryParameters(queryParameters).build();
        findPlaylistByReferenceID(referenceID, httpRequestConfig, playlistListener);
    }

    /**
     * Gets a Video for the specific ID, this method can be used as a method call for the <code>Catalog</code>
     * singleton and is explicitly defined in the Playback API documentation.  This method performs
     * an asychronous network request to get an object for the specified ID and returns the
     * found <code>Video</code> to the <code>VideoListener</code>
     * <p>
     * <code>
     * <pre>
     * Catalog catalog;
     * Map<String, String> requestHeaders;
     * Map<String, String> params;
     *
     * // Buld out the request headers here
     * requestHeaders.put("X-Moving-Targets", "truthiness");
     *
     * // Build out the parameters here
     * params.put("powah", "off");
     * params.put("la la la", "so far away");
     *
     * catalog.findVideoByID("999", requestHeaders, params, new VideoListener() {
     *
     * @Override public void onVideo(Video video) {
     * android.util.Log.d("Catalog", "Video's name -- " + video.getName());
     * }
     * <p>
     * ...
     * <p>
     * });
     * </pre>
     * </code>
     *
     * @param videoID
     * @param httpRequestConfig
     * @param videoListener
     * @see Catalog#findVideoByID(String, HttpRequestConfig, VideoListener)
     */
    public void findVideoByID(String videoID, HttpRequestConfig httpRequestConfig,
                              VideoListener videoListener) {
        // A new task is created per call, carrying this Catalog's base URL, account and policy, in
        // the same way as the playlist lookups.
        GetVideoTask task =
                new GetVideoTask(eventEmitter, baseURL, httpRequestConfig, account, policy);
        task.getById(videoID, videoListener);
    }

    /**
     * Gets a Video for the specific ID, this method can be used as a method call for the <code>Catalog</code>
     * singleton and is explicitly defined in the Playback API documentation.  This method performs
     * an asychronous network request to get an object for the specified ID and returns the
     * found <code>Video</code> to the <code>VideoListener</code>
     * <p>
     * <code>
     * <pre>
     * Catalog catalog;
     * Map<String, String> requestHeaders;
     * Map<String, String> params;
     *
     * // Buld out the request headers here
     * requestHeaders.put("X-Moving-Targets", "truthiness");
     *
     * // Build out the parameters here
     * params.put("powah", "off");
     * params.put("la la la", "so far away");
     *
     * catalog.findVideoByID("999", requestHeaders, params, new VideoListener() {
     *
     * @Override public void onVideo(Video video) {
     * android.util.Log.d("Catalog", "Video's name -- " + video.getName());
     * }
     * <p>
     * ...
     * <p>
     * });
     * </pre>
     * </code>
     *
     * @param videoID
     * @param videoListener
     * @see Catalog#findVideoByID(String, VideoListener)
     */
    public void findVideoByID(String videoID, VideoListener videoListener) {
        // The config is built without adding any headers or query parameters.
        HttpRequestConfig httpRequestConfig = new HttpRequestConfig.Builder().build();
        findVideoByID(videoID, httpRequestConfig, videoListener);
    }

    /**
     * Gets a Video for the specific ID, this method can be used as a method call for the <code>Catalog</code>
     * singleton and is explicitly defined in the Playback API documentation.  This method performs
     * an asychronous network request to get an object for the specified ID and returns the
     * found <code>Video</code> to the <code>VideoListener</code>
     * <p>
     * <code>
     * <pre>
     * Catalog catalog;
     * Map<String, String> requestHeaders;
     * Map<String, String> params;
     *
     * // Buld out the request headers here
     * requestHeaders.put("X-Moving-Targets", "truthiness");
     *
     * // Build out the parameters here
     * params.put("powah", "off");
     * params.put("la la la", "so far away");
     *
     * catalog.findVideoByID("999", requestHeaders, params, new VideoListener() {
     *
     * @Override public void onVideo(Video video) {
     * android.util.Log.d("Catalog", "Video's name -- " + video.getName());
     * }
     * <p>
     * ...
     * <p>
     * });
     * </pre>
     * </code>
     *
     * @param videoID
     * @param headers
     * @param videoListener
     * @see Catalog#findVideoByID(String, VideoListener)
     */
    @Deprecated
    public void findVideoByID(String videoID, Map<String, String> headers,
                              VideoListener videoListener) {
        // The headers are folded into the config, and the call is then delegated to the
        // config-based overload.
        HttpRequestConfig httpRequestConfig =
                new HttpRequestConfig.Builder().addRequestHeaders(headers).build();
        findVideoByID(videoID, httpRequestConfig, videoListener);
    }

    /**
     * Gets a Video for the specific ID, this method can be used as a method call for the <code>Catalog</code>
     * singleton and is explicitly defined in the Playback API documentation.  This method performs
     * an asychronous network request to get an object for the specified ID and returns the
     * found <code>Video</code> to the <code>VideoListener</code>
     * <p>
     * <code>
     * <pre>
     * Catalog catalog;
     * Map<String, String> requestHeaders;
     * Map<String, String> params;
     *
     * // Buld out the request headers here
     * requestHeaders.put("X-Moving-Targets", "truthiness");
     *
     * // Build out the parameters here
     * params.put("powah", "off");
     * params.put("la la la", "so far away");
     *
     * catalog.findVideoByID("999", requestHeaders, params, new VideoListener() {
     *
     * @Override public void onVideo(Video video) {
     * android.util.Log.d("Catalog", "Video's name -- " + video.getName());
     * }
     * <p>
     * ...
     * <p>
     * });
     * </pre>
     * </code>
     *
     * @param videoID
     * @param headers
     * @param queryParameters
     * @param videoListener
     * @see Catalog#findVideoByID(String, VideoListener)
     */
    @Deprecated
    public void findVideoByID(String videoID, Map<String, String> headers,
                              Map<String, String> queryParameters, VideoListener videoListener) {
        // Headers and query parameters are merged into one config before delegating.
        HttpRequestConfig httpRequestConfig = new HttpRequestConfig.Builder()
                .addRequestHeaders(headers).addQueryParameters(queryParameters).build();
        findVideoByID(videoID, httpRequestConfig, videoListener);
    }

    /**
     * Gets a a video for the specified reference ID. This method can be used as a method call for
     * the <code>Catalog</code> singleton and is explicitly defined in the Playback API
     * documentation. This method performs an asychronous network request to get an object for the
     * specified reference ID and returns the found <code>Video</code> to the
     * <code>VideoListener</code>. The reference id is user-generated id added to a Video.
     * <p>
     * <code>
     * <pre>
     * Catalog catalog;
     * VideoListener videoListener;
     * Map<String, String> requestHeaders;
     *
     * // Build out the request headers here
     * requestHeaders.put("X-Moving-Targets", "truthiness");
     *
     * VideoListener videoListener = new VideoListener() {
     *
     * @Override public void onVideo(Video video) {
     * android.util.Log.d("Catalog", "Video's name -- " + video.getName());
     * }
     * <p>
     * ...
     * <p>
     * };
     *
     * catalog.findVideoByReferenceID("999", requestHeaders, videoListener);
     * </pre>
     * </code>
     *
     * @param referenceID
     * @param httpRequestConfig
     * @param videoListener
     * @see Catalog#findVideoByReferenceID(String, HttpRequestConfig, VideoListener)
     */
    public void findVideoByReferenceID(String referenceID, HttpRequestConfig httpRequestConfig,
                                       VideoListener videoListener) {
        // A new task is created per call, carrying this Catalog's base URL, account and policy.
        GetVideoTask task =
                new GetVideoTask(eventEmitter, baseURL, httpRequestConfig, account, policy);
        task.getByReferenceId(referenceID, videoListener);
    }

    /**
     * Gets a a video for the specified reference ID. This method can be used as a method call for
     * the <code>Catalog</code> singleton and is explicitly defined in the Playback API
     * documentation. This method performs an asychronous network request to get an object for the
     * specified reference ID and returns the found <code>Video</code> to the
     * <code>VideoListener</code>. The reference id is user-generated id added to a Video.
     * <p>
     * <code>
     * <pre>
     * Catalog catalog;
     * VideoListener videoListener;
     * Map<String, String> requestHeaders;
     * Map<String, String> params;
     *
     * // Build out the request headers here
     * requestHeaders.put("X-Moving-Targets", "truthiness");
     *
     * // Build out the parameters here
     * params.put("powah", "off");
     * params.put("la la la", "so far away");
     *
     * VideoListener videoListener = new VideoListener() {
     *
     * @Override public void onVideo(Video video) {
     * android.util.Log.d("Catalog", "Video's name -- " + video.getName());
     * }
     * <p>
     * ...
     * <p>
     * };
     *
     * catalog.findVideoByReferenceID("999", videoListener);
     * </pre>
     * </code>
     *
     * @param referenceID
     * @param videoListener
     * @see Catalog#findVideoByReferenceID(String, VideoListener)
     */
    public void findVideoByReferenceID(String referenceID, VideoListener videoListener) {
        // The config is built without adding any headers or query parameters.
        HttpRequestConfig httpRequestConfig = new HttpRequestConfig.Builder().build();
        findVideoByReferenceID(referenceID, httpRequestConfig, videoListener);
    }

    /**
     * Gets a a video for the specified reference ID. This method can be used as a method call for
     * the <code>Catalog</code> singleton and is explicitly defined in the Playback API
     * documentation. This method performs an asychronous network request to get an object for the
     * specified reference ID and returns the found <code>Video</code> to the
     * <code>VideoListener</code>. The reference id is user-generated id added to a Video.
     * <p>
     * <code>
     * <pre>
     * Catalog catalog;
     * VideoListener videoListener;
     * Map<String, String> requestHeaders;
     *
     * // Build out the request headers here
     * requestHeaders.put("X-Moving-Targets", "truthiness");
     *
     * VideoListener videoListener = new VideoListener() {
     *
     * @Override public void onVideo(Video video) {
     * android.util.Log.d("Catalog", "Video's name -- " + video.getName());
     * }
     * <p>
     * ...
     * <p>
     * };
     *
     * catalog.findVideoByReferenceID("999", requestHeaders, videoListener);
     * </pre>
     * </code>
     *
     * @param referenceID
     * @param headers
     * @param videoListener
     * @see Catalog#findVideoByReferenceID(String, VideoListener)
     */
    @Deprecated
    public void findVideoByReferenceID(String referenceID, Map<String, String> headers,
                                       VideoListener videoListener) {
        // The headers are folded into the config, and the call is then delegated to the
        // config-based overload.
        HttpRequestConfig httpRequestConfig =
                new HttpRequestConfig.Builder().addRequestHeaders(headers).build();
        findVideoByReferenceID(referenceID, httpRequestConfig, videoListener);
    }

    /**
     * Gets a a video for the specified reference ID. This method can be used as a method call for
     * the <code>Catalog</code> singleton and is explicitly defined in the Playback API
     * documentation. This method performs an asychronous network request to get an object for the
     * specified reference ID and returns the found <code>Video</code> to the
     * <code>VideoListener</code>. The reference id is user-generated id added to a Video.
     * <p>
     * <code>
     * <pre>
     * Catalog catalog;
     * VideoListener videoListener;
     * Map<String, String> requestHeaders;
     * Map<String, String> params;
     *
     * // Build out the request headers here
     * requestHeaders.put("X-Moving-Targets", "truthiness");
     *
     * // Build out the parameters here
     * params.put("powah", "off");
     * params.put("la la la", "so far away");
     *
     * VideoListener videoListener = new VideoListener() {
     *
     * @Override public void onVideo(Video video) {
     * android.util.Log.d("Catalog", "Video's name -- " + video.getName());
     * }
     * <p>
     * ...
     * <p>
     * };
     *
     * catalog.findVideoByReferenceID("999", requestHeaders, params, videoListener);
     * </pre>
     * </code>
     *
     * @param referenceID
     * @param headers
     * @param queryParameters
     * @param videoListener
     * @see Catalog#findVideoByReferenceID(String, VideoListener)
     */
    @Deprecated
    public void findVideoByReferenceID(String referenceID, Map<String, String> headers,
                                       Map<String, String> queryParameters, VideoListener videoListener) {
        // Headers and query parameters are merged into one config before delegating.
        HttpRequestConfig httpRequestConfig = new HttpRequestConfig.Builder()
                .addRequestHeaders(headers).addQueryParameters(queryParameters).build();
        findVideoByReferenceID(referenceID, httpRequestConfig, videoListener);
    }

    /**
     * Gets the properties for the specific Catalog, or the properties that need to be passed into
     * the request.
     *
     * @return Properties as a Map<String, String>
     */
    public Map<String, String> getProperties() {
        // This returns the live map, not a copy, so edits made by the caller change this Catalog's
        // properties.
        return properties;
    }

    /**
     * A static implementation of <code>Catalog.AbstractBuilder</code>.
     */
    public static class Builder extends Catalog.AbstractBuilder<Builder> {

        /**
         * The default and only constructor for the Builder class.
         *
         * @param eventEmitter
         * @param account
         */
        public Builder(EventEmitter eventEmitter, String account) {
            // The emitter and account must be non-null. Policy and base URL stay at the empty
            // sentinel until they are set.
            super(eventEmitter, account);
        }

        @Override
        protected Builder self() {
            // Returning this lets the inherited setters return Builder, so calls chain without
            // casts.
            return this;
        }
    }

    /**
     * Abstract class to begin building a Catalog.  Normally a Catalog requires an Account ID (e.g.:
     * 539), a Policy (e.g.: BCpkadawdawd), and a properly formatted Base URL.
     * <p>
     * <b>Example:</b>
     * <code>
     * <pre>
     * Catalog catalog = new Catalog.Builder(eventEmitter, account)
     * .setPolicy(policy)
     * .setBaseURL(baseURL)
     * .build();
     * catalog.findVideoByID("9999", new VideoListener...)
     * </pre>
     * </code>
     *
     * @param <T> A generic object extension of this Abstract class
     */
    public static abstract class AbstractBuilder<T extends Catalog.AbstractBuilder<T>> {

        /**
         * This is the empty sentinel used for both policy and baseURL, meaning "not set"; build()
         * compares against it.
         */
        private static final String EMPTY_BASE_URL = "";
        private final EventEmitter eventEmitter;
        private final String account;
        private String policy;
        private String baseURL;

        private Map<String, String> properties;


        /**
         * The constructor for the <code>Catalog.Builder</code> class.  Normally requires a
         * non-<code>null</code> account id and eventEmitter.
         *
         * @param eventEmitter
         * @param account
         * @see Catalog.Builder
         */
        protected AbstractBuilder(EventEmitter eventEmitter, String account) {
            this.eventEmitter = Objects.requireNonNull(eventEmitter, "EventEmitter cannot be null");
            this.account = Objects.requireNonNull(account, "Account cannot be null");
            // The policy shares the base-URL sentinel, so build() reads an unchanged policy as
            // absent and picks the EPA URL.
            this.policy = EMPTY_BASE_URL;
            this.baseURL = EMPTY_BASE_URL;
            // Each builder gets a fresh map; setProperties replaces it wholesale rather than
            // merging into it.
            this.properties = new HashMap<>();
        }

        /**
         * The policy key that the API uses to verify permission to make requests.  When no base
         * URL is set, a defined policy selects {@link Catalog#DEFAULT_EDGE_BASE_URL}, otherwise
         * {@link Catalog#DEFAULT_EPA_BASE_URL} is used.
         *
         * @param policy Policy
         */
        public T setPolicy(String policy) {
            // Only null is rejected; any other string, including the sentinel value, is stored as
            // the policy.
            this.policy = Objects.requireNonNull(policy, "Policy cannot be null");
            return self();
        }

        /**
         * A custom base URL that can be defined to use when sending requests.
         * If this is not provided it will point to {@link Catalog#DEFAULT_EPA_BASE_URL} when the
         * policy is not defined, and it will point to {@link Catalog#DEFAULT_EDGE_BASE_URL} when
         * the policy is defined.
         *
         * @param baseURL
         */
        public T setBaseURL(String baseURL) {
            // Any value other than the sentinel skips default URL selection in build(), whatever
            // the policy.
            this.baseURL = Objects.requireNonNull(baseURL, "Base URL cannot be null");
            return self();
        }

        /**
         * These properties will be used as the defaults when requesting an object from the Edge API.
         *
         * @param properties
         */
        public T setProperties(Map<String, String> properties) {
            // The map is stored by reference and handed to the Catalog unchanged, so later edits
            // to the caller's map appear in the built Catalog.
            this.properties = Objects.requireNonNull(properties,"properties Map cannot be null");
            return self();
        }

        /**
         * This will construct the <code>Catalog</code> using the properties that have been set in
         * this <code>Catalog.AbstractBuilder</code> instance.
         *
         * @return A constructed Catalog
         */
        public Catalog build() {

            // Set the base url to the epa url if there is no policy key,
            // or to the edge url if there is a policy key
            if (this.baseURL.equals(EMPTY_BASE_URL)) {
                // Default selection runs only when no base URL was set, so an explicit base URL
                // always wins whatever the policy. Example: a builder given only a policy gets
                // DEFAULT_EDGE_BASE_URL, and a builder given neither policy nor base URL gets
                // DEFAULT_EPA_BASE_URL. Both checks compare against the EMPTY_BASE_URL sentinel,
                // so passing that same value to setPolicy or setBaseURL counts as not set.
                this.baseURL = policy.equals(EMPTY_BASE_URL)
                    ? DEFAULT_EPA_BASE_URL
                    : DEFAULT_EDGE_BASE_URL;
            }

            // build() can be called more than once. Each call creates a new Catalog that replaces
            // the shared instance, and every Catalog built this way shares the same properties
            // map. The first call writes the resolved default into baseURL, so a later setPolicy
            // on the same builder no longer changes which default URL is used.
            return new Catalog(this);
        }

        /**
         * Subclasses return themselves so that setter chaining keeps the concrete builder type.
         */
        protected abstract T self();
    }

}
