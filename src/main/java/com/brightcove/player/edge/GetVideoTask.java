/*
 * Fetches one video from the playback API by id or reference id and hands it to a VideoListener.
 * Each lookup stores the listener, builds the URI and runs the task. processData parses the JSON
 * on the background thread and applies the Brightcove token, then onPostExecute delivers the video
 * or the errors on the main thread. Because an AsyncTask runs only once, each instance serves a
 * single lookup.
 */
package com.brightcove.player.edge;

import com.brightcove.player.event.Component;
import com.brightcove.player.event.Emits;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.ListensFor;
import com.brightcove.player.model.Video;
import com.brightcove.player.network.HttpRequestConfig;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches one video from {@code accounts/{account}/videos/{id}} or {@code videos/ref:{refId}}; the
 * video twin of {@link GetPlaylistTask}.
 */
@Emits(events = {
})
@ListensFor(events = {
})
public class GetVideoTask extends EdgeTask<Video> implements Component {

    private VideoListener videoListener;

    public GetVideoTask(EventEmitter eventEmitter, String baseURL,
                        HttpRequestConfig httpRequestConfig, String account, String policy) {
        super(eventEmitter, baseURL, httpRequestConfig, account, policy);
    }

    public void getById(String videoId, VideoListener videoListener) {
        // Stored before execute because onPostExecute reads it, including when postRequestError
        // calls onPostExecute directly on this thread.
        this.videoListener = videoListener;

        try {
            execute(createURI("accounts", account, "videos", videoId));
        } catch (URISyntaxException uriSyntaxException) {
            uriSyntaxException.printStackTrace();
            postRequestError(uriSyntaxException);
        }
    }

    public void getByReferenceId(String referenceId, VideoListener videoListener) {
        this.videoListener = videoListener;

        try {
            // createURI leaves ":" unencoded, so reference id "abc" gives the path segment
            // "ref:abc".
            execute(createURI("accounts", account, "videos", "ref:" + referenceId));
        } catch (URISyntaxException uriSyntaxException) {
            uriSyntaxException.printStackTrace();
            postRequestError(uriSyntaxException);
        }
    }

    @Override
    protected void onPostExecute(EdgeTaskResult<Video> taskResult) {
        Video video = taskResult.getResult();
        if (video != null) {
            videoListener.onVideo(video);
        } else {
            List<CatalogError> errorList = taskResult.getErrorList();
            videoListener.onError(errorList);
            // The deprecated String callback gets only a lone error's message; two or more errors
            // reach onError alone.
            if (errorList.size() == 1) {
                //noinspection deprecation
                callDeprecatedOnErrorStringCallback(videoListener, errorList.get(0).getMessage());
            }
        }
    }

    @Override
    protected Video processData(JSONObject jsonData) throws JSONException, VideoParseException {
        Video video = VideoParser.buildVideoFromJSON(jsonData, eventEmitter);
        // Adds the request's token as bcov_auth to the source URLs and the Widevine headers; a
        // null token leaves the video unchanged.
        new BrightcoveTokenAuthorizer().configure(video, httpRequestConfig.getBrightcoveAuthorizationToken());
        return video;
    }
}
