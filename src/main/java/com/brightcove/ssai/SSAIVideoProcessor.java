package com.brightcove.ssai;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.brightcove.iabparser.common.Extensions;
import com.brightcove.iabparser.ssai.BrightcoveSSAI;
import com.brightcove.iabparser.vmap.VMAP;
import com.brightcove.player.controller.NoSourceFoundException;
import com.brightcove.player.controller.SourceSelector;
import com.brightcove.player.edge.BrightcoveTokenAuthorizer;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.SourceCollection;
import com.brightcove.player.model.Video;
import com.brightcove.player.network.HttpService;
import com.brightcove.ssai.data.model.SSAIWrapper;
import com.brightcove.ssai.data.source.SSAICallback;
import com.brightcove.ssai.data.source.VMAPHttpDataSource;
import com.brightcove.ssai.data.source.VmapXmlDataSource;
import com.brightcove.ssai.exception.InvalidVMAPException;
import com.brightcove.ssai.exception.NoVMAPSourceFoundException;
import com.brightcove.ssai.timeline.Timeline;
import com.brightcove.ssai.timeline.TimelineFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * This is the central class for converting VMAP data sources into SSAI streams.
 *
 * It has a number of methods overloaded for requesting SSAI streams in different ways.
 *
 * Those methods are as follows:
 *
 * <ul>
 *     <li>
 *         {@link #requestAdData(URI, SSAICallback)}
 *         Intended to be used with VMAP URIs
 *     </li>
 *     <li>
 *         {@link #requestAdData(Video, SourceSelector, SSAICallback)}
 *         Utilizes source information in {@link Video} to retrieve VMAP URIs
 *     </li>
 *     <li>
 *         {@link #requestAdData(String, String, SSAICallback)}
 *         Uses VMAP XML to form SSAI streams
 *     </li>
 * </ul>
 *
 * @see Timeline
 * @see SSAIWrapper
 * @see SSAICallback
 */
class SSAIVideoProcessor {

    private final static String TAG = SSAIVideoProcessor.class.getSimpleName();

    /**
     * Kept in insertion order, so query parameters are appended to the VMAP URL in the order the
     * map supplied them.
     */
    private final Map<String, String> mAdTargetingValues;
    /**
     * Defaults used by the no-argument constructor and passed to every VMAP HTTP request this
     * processor makes.
     */
    private int connectTimeout = HttpService.DEFAULT_CONNECT_TIMEOUT_MS;
    private int readTimeout = HttpService.DEFAULT_READ_TIMEOUT_MS;

    /**
     * Sets an empty map that targeting values can optionally be added to.
     *
     * For more info, see {@link #updateAdTargetingValues(Map)}.
     */
    protected SSAIVideoProcessor() {
        mAdTargetingValues = new LinkedHashMap<>();
    }

    /**
     * Allows for setting custom read/connect timeout values when requesting VMAP data.
     *
     * @param connectTimeout connect timeout used for VMAP requests
     * @param readTimeout read timeout used for VMAP requests
     */
    protected SSAIVideoProcessor(int connectTimeout, int readTimeout) {
        mAdTargetingValues = new LinkedHashMap<>();
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    /**
     * Issues request to retrieve SSAI data.
     *
     * The callback is invoked either onSuccess or onError.  onSuccess will contain a pair of
     * {@link SSAIWrapper}, which contains SSAI related data needed to react to changes in ads,
     * and {@link Timeline}.
     *
     * If there is an exception during the processing of the VMAP data, it will be exposed in the
     * onError method during the callback.
     *
     * @param vmapURL VMAP uri associated with the {@link Video}
     * @param callback {@link SSAICallback} that handles results as well as any issues.
     */
    void requestAdData(final URI vmapURL, final SSAICallback<Pair<SSAIWrapper, Timeline>> callback) {
        final URI updatedVmapURL = appendAudienceSegmentTargetingValuesToVMAP(vmapURL);
        new VMAPHttpDataSource().getVMAP(updatedVmapURL, new SSAICallback<VMAP>() {
            @Override
            public void onSuccess(VMAP vmap) {
                try {
                    String contentUri = getBrightcoveContentUri(vmap);
                    Video video = Video.createVideo(contentUri);
                    // Both properties get the same value: the content length in milliseconds from
                    // the Brightcove extension, or 0 when it cannot be read.
                    video.getProperties().put("durationLong", getBrightcoveContentLength(vmap));
                    video.getProperties().put("duration", getBrightcoveContentLength(vmap));

                    for (SourceCollection sourceCollection : video.getSourceCollections().values()) {
                        for (Source source : sourceCollection.getSources()) {
                            // Stores the URL as passed in, without targeting values, so a later
                            // request through the source-based overload appends the current values
                            // once rather than on top of earlier ones.
                            source.getProperties().put("vmap",
                                    vmapURL.toString());
                        }
                    }

                    // Runs before the wrapper is created, so the wrapper and timeline are built
                    // from the video after its thumbnails are updated.
                    new PreviewThumbnailUpdater().update(video, vmap);

                    SSAIWrapper ssaiWrapper = SSAIWrapper.createWithStaticTimeline(vmap, video);
                    Timeline timeline = TimelineFactory.create(ssaiWrapper);
                    Pair<SSAIWrapper, Timeline> result = Pair.create(ssaiWrapper, timeline);
                    callback.onSuccess(result);
                } catch (Exception e) {
                    // Catches every failure after the fetch, including one thrown by
                    // callback.onSuccess, and reports it through onError.
                    callback.onError(e);
                }
            }

            @Override
            public void onError(Throwable error) {
                callback.onError(error);
            }
        }, connectTimeout, readTimeout);
    }

    /**
     * Issues request to retrieve SSAI data, using the VMAP uri found on the selected source.
     *
     * The callback is invoked either onSuccess or onError.  onSuccess will contain a pair of
     * {@link SSAIWrapper}, which contains SSAI related data needed to react to changes in ads,
     * and {@link Timeline}.
     *
     * If there is an exception during the processing of the VMAP data, it will be exposed in the
     * onError method during the callback.
     *
     * @param video Video object for playback
     * @param sourceSelector A selector for finding the VMAP uri
     * @param callback {@link SSAICallback} that handles results as well as any issues.
     */
    void requestAdData(final Video video, final SourceSelector sourceSelector, final SSAICallback<Pair<SSAIWrapper, Timeline>> callback) {
        try {
            // A selector failure or a malformed URL is reported through onError and no request is
            // made.
            final Source selectedSource = sourceSelector.selectSource(video);
            Object vmapObj = selectedSource.getProperties().get("vmap");
            if (vmapObj == null) {
                throw new NoVMAPSourceFoundException("No VMAP property was found in the Source object");
            }

            URI vmapURL = new URI(vmapObj.toString());
            vmapURL = appendAudienceSegmentTargetingValuesToVMAP(vmapURL);
            new VMAPHttpDataSource().getVMAP(vmapURL, new SSAICallback<VMAP>() {
                @Override
                public void onSuccess(VMAP vmap) {
                    try {
                        String contentUri = getBrightcoveContentUri(vmap);
                        // The token is looked up while the selected source still carries its
                        // original URL, before that URL is replaced below.
                        BrightcoveTokenAuthorizer brightcoveTokenAuthorizer = new BrightcoveTokenAuthorizer();
                        // Search for the Brightcove authorization token.
                        // If it does not exist, we will not try to configure it.
                        String brightcoveAuthorizationToken =
                                brightcoveTokenAuthorizer.findAuthorizationToken(video);

                        // Configure the player with our content URI so it can play.
                        if (!contentUri.equals(selectedSource.getUrl())) {
                            // Only the selected source is pointed at the content URI; other
                            // sources of the video keep their URLs.
                            selectedSource.getProperties().put("url", contentUri);
                        }

                        video.getProperties().put("durationLong", getBrightcoveContentLength(vmap));
                        video.getProperties().put("duration", getBrightcoveContentLength(vmap));

                        // If exist, we configured the auth token on the player.
                        if (brightcoveAuthorizationToken != null) {
                            brightcoveTokenAuthorizer.configure(video, brightcoveAuthorizationToken);
                        }

                        new PreviewThumbnailUpdater().update(video, vmap);
                        // Drops caption sources already on the caller's video. Only this path does
                        // so, because the other paths start from a video created from the content
                        // URI.
                        removeExistingClosedCaptionSources(video);

                        SSAIWrapper ssaiWrapper = SSAIWrapper.createWithStaticTimeline(vmap, video);
                        Timeline timeline = TimelineFactory.create(ssaiWrapper);
                        Pair<SSAIWrapper, Timeline> result = Pair.create(ssaiWrapper, timeline);
                        callback.onSuccess(result);
                    } catch (Exception e) {
                        callback.onError(e);
                    }
                }

                @Override
                public void onError(Throwable error) {
                    callback.onError(error);
                }
            }, connectTimeout, readTimeout);
        } catch (NoSourceFoundException | URISyntaxException e) {
            callback.onError(e);
        }
    }

    /**
     * Builds SSAI data from VMAP XML.
     *
     * On success, the callback's onSuccess receives a pair of {@link SSAIWrapper} and
     * {@link Timeline}.  Exceptions during processing are logged and the callback is not invoked.
     *
     * @param vmapXML VMAP XML in the form of a String
     * @param remoteLicenseUrl It is recommended that content with DRM pass in license URL here
     * @param callback {@link SSAICallback} that receives the results.
     */
    void requestAdData(final String vmapXML, final String remoteLicenseUrl, final SSAICallback<Pair<SSAIWrapper, Timeline>> callback) {
        // Runs synchronously: if the callback is called at all, it runs before this method
        // returns. A null VMAP from the parser, or any exception, ends without calling the
        // callback.
        try {
            VMAP vmap = new VmapXmlDataSource().getVmapXml(vmapXML);
            if (vmap != null) {
                String contentUri = getBrightcoveContentUri(vmap);
                Video video = Video.createVideo(contentUri);
                video.getProperties().put("durationLong", getBrightcoveContentLength(vmap));
                video.getProperties().put("duration", getBrightcoveContentLength(vmap));

                // DRM rules: a license URL containing "playready" is rejected, and any other
                // license URL is stored as "defaultUrl". With no license URL, a content URI
                // containing "cenc" is rejected. An empty string counts as no license URL.
                if (!TextUtils.isEmpty(remoteLicenseUrl)) {
                    if (remoteLicenseUrl.contains("playready")) {
                        throw new Exception("Unsupported DRM scheme: Playready");
                    }

                    video.getProperties().put("defaultUrl", remoteLicenseUrl);
                } else if (contentUri.contains("cenc")) {
                    throw new Exception("License URL was null, but the content URL requires a license.");
                }

                BrightcoveTokenAuthorizer brightcoveTokenAuthorizer = new BrightcoveTokenAuthorizer();

                // Search for the Brightcove authorization token.
                // If it does not exist, we will not try to configure it.
                String brightcoveAuthorizationToken = brightcoveTokenAuthorizer.findAuthorizationToken(video);

                for (SourceCollection sourceCollection : video.getSourceCollections().values()) {
                    for (Source source : sourceCollection.getSources()) {
                        source.getProperties().put("vmap", vmap.toString());
                    }
                }


                // If exist, we configured the auth token on the player.
                if (brightcoveAuthorizationToken != null) {
                    brightcoveTokenAuthorizer.configure(video, brightcoveAuthorizationToken);
                }

                new PreviewThumbnailUpdater().update(video, vmap);

                SSAIWrapper ssaiWrapper = SSAIWrapper.createWithStaticTimeline(vmap, video);
                Timeline timeline = TimelineFactory.create(ssaiWrapper);
                Pair<SSAIWrapper, Timeline> result = Pair.create(ssaiWrapper, timeline);
                callback.onSuccess(result);
            }
        } catch (XmlPullParserException e) {
            Log.e(TAG, "Could not parse VMAP", e);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Retrieves the content URI from the Brightcove extension of the VMAP.
     */
    private String getBrightcoveContentUri(VMAP vmap) throws InvalidVMAPException {
        Extensions extensions = vmap.getExtensions();
        BrightcoveSSAI brightcoveSSAI = null;
        if (extensions != null) {
            brightcoveSSAI = extensions.getBrightcoveSSAI();
        }
        String contentUri = brightcoveSSAI != null ? brightcoveSSAI.getContentUri() : null;
        if (contentUri == null) {
            throw new InvalidVMAPException("Invalid Brightcove SSAI VMAP. Unable to find the content URI");
        }
        return contentUri;
    }

    /**
     * Retrieves the Brightcove content length in milliseconds from the VMAP, or 0 if there is
     * no Brightcove extension or the length is not a number.
     */
    private long getBrightcoveContentLength(VMAP vmap) throws InvalidVMAPException {
        Extensions extensions = vmap.getExtensions();
        BrightcoveSSAI brightcoveSSAI = null;
        if (extensions != null) {
            brightcoveSSAI = extensions.getBrightcoveSSAI();
        }

        // With no Brightcove SSAI entry the length falls back to "0", giving 0. An entry that
        // lacks a content length throws InvalidVMAPException instead.
        String contentLengthString = brightcoveSSAI == null ? "0" : brightcoveSSAI.getContentLength();

        if (contentLengthString == null)
        {
            throw new InvalidVMAPException("Invalid Brightcove SSAI VMAP. Unable to find the content length");
        }

        long contentLengthLong = 0;

        try {
            // The value is read as seconds and floored to whole milliseconds in float precision:
            // "30.25" gives 30250, and "12.0009" gives 12000.
            float contentLengthFloat = Float.parseFloat(contentLengthString);
            contentLengthLong = Double.valueOf(Math.floor(contentLengthFloat * 1000)).longValue();
        } catch (NumberFormatException e) {
            // An unparseable length yields 0 instead of failing the request.
            Log.e(TAG, "Content length was present in the VMAP, but not parseable as a number, returning 0");
        }

        return contentLengthLong;
    }

    /**
     * Replaces the targeting values appended to VMAP URLs.
     *
     * @param adTargetingValues the values appended to the VMAP URL as query parameters
     */
    void updateAdTargetingValues(Map<String, String> adTargetingValues) {
        mAdTargetingValues.clear();
        mAdTargetingValues.putAll(adTargetingValues);
    }

    /**
     * Append the audience segment targeting values to the VMAP URL as query parameters.
     *
     * @param vmapUri the VMAP URL
     * @return the VMAP URL with appended query parameters
     */
    URI appendAudienceSegmentTargetingValuesToVMAP(URI vmapUri) {
        // Any query already on the URL is kept. Each key and value is encoded and appended, so a
        // key already present appears twice instead of being replaced. An empty map yields an
        // equal URL.
        Uri.Builder vmapBuilder = Uri.parse(vmapUri.toString()).buildUpon();
        for (Map.Entry<String, String> entry : mAdTargetingValues.entrySet()) {
            vmapBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return URI.create(vmapBuilder.toString());
    }

    private void removeExistingClosedCaptionSources(Video video) {
        video.getProperties().remove("captionSources");
    }

}
