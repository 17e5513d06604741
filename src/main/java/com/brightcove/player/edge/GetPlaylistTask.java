/*
 * Fetches one playlist by ID or by reference ID and hands the outcome to a PlaylistListener.
 * getById and getByReferenceId store the listener and build the request URI from the account and
 * the ID. They then pass that URI to execute. processData turns the JSON reply into a Playlist and
 * applies the configuration's authorization token to each of its videos. onPostExecute then sends
 * either the playlist or the error list to the stored listener. Because the listener sits in one
 * field, each task serves one request, and Catalog creates a new task for every call.
 */
package com.brightcove.player.edge;

import com.brightcove.player.event.Component;
import com.brightcove.player.event.Emits;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.ListensFor;
import com.brightcove.player.model.Playlist;
import com.brightcove.player.model.Video;
import com.brightcove.player.network.HttpRequestConfig;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@Emits(events = {
})
@ListensFor(events = {
})
public class GetPlaylistTask extends EdgeTask<Playlist> implements Component {

    // Set by each get method and read in onPostExecute, so a second get call on the same task
    // replaces the first listener.
    private PlaylistListener playlistListener;

    /**
     * @deprecated Use {@link #GetPlaylistTask(EventEmitter, String, HttpRequestConfig, String, String)}
     * @param eventEmitter
     * @param baseURL
     * @param options
     * @param account
     * @param policy
     */
    @Deprecated
    public GetPlaylistTask(EventEmitter eventEmitter, String baseURL,
                           Map<String, String> options, String account, String policy) {
        // In this deprecated form the options map becomes request headers, with no query
        // parameters added.
        this(eventEmitter, baseURL, new HttpRequestConfig.Builder().addRequestHeaders(options).build(),
                account, policy);
    }

    /**
     * @deprecated Use {@link #GetPlaylistTask(EventEmitter, String, HttpRequestConfig, String, String)}
     * @param eventEmitter
     * @param baseURL
     * @param options
     * @param queryParameters
     * @param account
     * @param policy
     */
    @Deprecated
    public GetPlaylistTask(EventEmitter eventEmitter, String baseURL,
                           Map<String, String> options, Map<String, String> queryParameters, String account,
                           String policy) {
        this(eventEmitter, baseURL, new HttpRequestConfig.Builder().addRequestHeaders(options)
                .addQueryParameters(queryParameters).build(), account, policy);
    }

    public GetPlaylistTask(EventEmitter eventEmitter, String baseURL,
                           HttpRequestConfig httpRequestConfig, String account, String policy) {
        super(eventEmitter, baseURL, httpRequestConfig, account, policy);
    }

    public GetPlaylistTask(EventEmitter eventEmitter, String baseURL,
                           HttpRequestConfig httpRequestConfig, String account) {
        // This form passes an empty string as the policy.
        super(eventEmitter, baseURL, httpRequestConfig, account, "");
    }

    public void getById(String playlistId, PlaylistListener playlistListener) {
        this.playlistListener = playlistListener;

        try {
            // Path segments go in this order: accounts, the account, playlists, then the playlist
            // ID.
            URI uri = createURI("accounts", account, "playlists", playlistId);
            execute(uri);
        } catch (URISyntaxException uriSyntaxException) {
            // When the URI cannot be built, the stack trace is printed and no request runs. The
            // listener gets the error as for a failed request.
            uriSyntaxException.printStackTrace();
            postRequestError(uriSyntaxException);
        }
    }

    public void getByReferenceId(String referenceId, PlaylistListener playlistListener) {
        this.playlistListener = playlistListener;

        try {
            // The reference ID is prefixed with "ref:", so reference ID abc gives the last path
            // segment ref:abc.
            URI uri = createURI("accounts", account, "playlists", "ref:" + referenceId);
            execute(uri);
        } catch (URISyntaxException uriSyntaxException) {
            uriSyntaxException.printStackTrace();
            postRequestError(uriSyntaxException);
        }
    }

    // Task overriden methods
    @Override
    protected void onPostExecute(EdgeTaskResult<Playlist> taskResult) {
        // A null result marks failure, and the errors then come from the same task result.
        Playlist playlist = taskResult.getResult();
        if (playlist != null) {
            this.playlistListener.onPlaylist(playlist);
        } else {
            List<CatalogError> errorList = taskResult.getErrorList();
            this.playlistListener.onError(errorList);
            // The deprecated string callback runs only when exactly one error is present, and it
            // gets that error's message. With zero or several errors, only the list callback runs.
            if (errorList.size() == 1) {
                //noinspection deprecation
                callDeprecatedOnErrorStringCallback(this.playlistListener, errorList.get(0).getMessage());
            }
        }
    }

    @Override
    protected Playlist processData(JSONObject jsonData) throws JSONException, VideoParseException {
        Playlist playlist = VideoParser.buildPlaylistFromJSON(jsonData, eventEmitter);
        configureAuthorizationTokenToPlaylistVideos(playlist);
        return playlist;
    }

    private void configureAuthorizationTokenToPlaylistVideos(Playlist playlist) {
        // One authorizer serves all videos, and each video gets the same token taken from the
        // request configuration.
        Authorizer authorizer = new BrightcoveTokenAuthorizer();
        for (Video video : playlist.getVideos()) {
            authorizer.configure(video, httpRequestConfig.getBrightcoveAuthorizationToken());
        }
    }

}
