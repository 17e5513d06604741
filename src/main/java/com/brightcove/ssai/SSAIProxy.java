/*
 * Fetches a VMAP document over HTTP and turns its Brightcove extension into a playable Video, an
 * SSAIWrapper and a Timeline, delivered as a Pair through an SSAICallback. One requestSSAI builds
 * a new Video from the VMAP's content URI. The other starts from an existing Video, reads the VMAP
 * URL from the "vmap" property of the source a SourceSelector picks, and points that source at the
 * content URI. Both append the stored targeting values as query parameters before fetching, so
 * updateAdTargetingValues must run before a request for its values to apply.
 */
package com.brightcove.ssai;

import android.net.Uri;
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
import com.brightcove.player.util.VideoUtil;
import com.brightcove.ssai.data.model.SSAIWrapper;
import com.brightcove.ssai.data.source.SSAICallback;
import com.brightcove.ssai.data.source.VMAPHttpDataSource;
import com.brightcove.ssai.exception.InvalidVMAPException;
import com.brightcove.ssai.exception.NoVMAPSourceFoundException;
import com.brightcove.ssai.timeline.Timeline;
import com.brightcove.ssai.timeline.TimelineFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This proxy is used to communicate with the VMAP HTTP data source.
 */
@Deprecated
class SSAIProxy {

    /**
     * Query parameters added to each VMAP request; the LinkedHashMap keeps insertion order, so
     * {seg=a, geo=b} is appended as seg=a then geo=b.
     */
    private final Map<String, String> mAdTargetingValues;

    SSAIProxy() {
        mAdTargetingValues = new LinkedHashMap<>();
    }

    void requestSSAI(final URI vmapURL, final SSAICallback<Pair<SSAIWrapper, Timeline>> callback) {
        // Only the fetched URL carries the targeting parameters; the sources below record vmapURL
        // as passed in, so handing that Video to the Video-based requestSSAI appends the current
        // values once rather than on top of an earlier copy.
        final URI updatedVmapURL = appendAudienceSegmentTargetingValuesToVMAP(vmapURL);
        new VMAPHttpDataSource().getVMAP(updatedVmapURL, new SSAICallback<VMAP>() {
            @Override
            public void onSuccess(VMAP vmap) {
                try {
                    String contentUri = getBrightcoveContentUri(vmap);
                    Video video = Video.createVideo(contentUri);

                    for (SourceCollection sourceCollection : video.getSourceCollections().values()) {
                        for (Source source : sourceCollection.getSources()) {
                            // "vmap" is the key the Video-based requestSSAI looks up on its
                            // selected source.
                            source.getProperties().put("vmap",
                                    vmapURL.toString());
                        }
                    }

                    new PreviewThumbnailUpdater().update(video, vmap);

                    SSAIWrapper ssaiWrapper = SSAIWrapper.createWithStaticTimeline(vmap, video);
                    Timeline timeline = TimelineFactory.create(ssaiWrapper);
                    Pair<SSAIWrapper, Timeline> result = Pair.create(ssaiWrapper, timeline);
                    callback.onSuccess(result);
                } catch (Exception e) {
                    // Any failure while building the result, including InvalidVMAPException for a
                    // missing content URI, is reported through onError instead of escaping the
                    // data source callback.
                    callback.onError(e);
                }
            }

            @Override
            public void onError(Throwable error) {
                callback.onError(error);
            }
        });
    }

    void requestSSAI(final Video video, final SourceSelector sourceSelector, final SSAICallback<Pair<SSAIWrapper, Timeline>> callback) {
        try {
            // selectSource can throw NoSourceFoundException, and the URI constructor below rejects
            // a malformed "vmap" value with URISyntaxException; both are reported through the
            // catch at the end of this method.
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
                        BrightcoveTokenAuthorizer brightcoveTokenAuthorizer = new BrightcoveTokenAuthorizer();
                        // Search for the Brightcove authorization token.
                        // If it does not exist, we will not try to configure it.
                        String brightcoveAuthorizationToken =
                                brightcoveTokenAuthorizer.findAuthorizationToken(video);

                        // Configure the player with our content URI so it can play.
                        if (!contentUri.equals(selectedSource.getUrl())) {
                            // Only the chosen source is rewritten to the stitched content URI, and
                            // only when its URL differs.
                            selectedSource.getProperties().put("url", contentUri);
                        }

                        // If exist, we configured the auth token on the player.
                        if (brightcoveAuthorizationToken != null) {
                            // The token was looked up before the URL change above and is applied
                            // only when one was found; without one the Video is passed on
                            // unconfigured.
                            brightcoveTokenAuthorizer.configure(video, brightcoveAuthorizationToken);
                        }

                        new PreviewThumbnailUpdater().update(video, vmap);
                        // Sidecar caption sources are removed only on this path; the URI-based
                        // path does not make this call.
                        VideoUtil.removeSidecarClosedCaptionSources(video);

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
            });
        } catch (NoSourceFoundException | URISyntaxException e) {
            callback.onError(e);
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
        // A VMAP with no extensions, no Brightcove SSAI entry, or no content URI in that entry all
        // end here with InvalidVMAPException.
        if (contentUri == null) {
            throw new InvalidVMAPException("Invalid Brightcove SSAI VMAP."
                    + "Unable to find the content URI");
        }
        return contentUri;
    }

    /**
     * Replaces the targeting values appended to VMAP URLs.
     *
     * @param adTargetingValues the values appended to the VMAP URL as query parameters
     */
    void updateAdTargetingValues(Map<String, String> adTargetingValues) {
        // Clearing first makes this a replacement, not a merge: passing {geo=b} after {seg=a}
        // leaves only geo=b.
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
        // Going through Android's Uri keeps the existing path and query, and appendQueryParameter
        // encodes each key and value, so a value "a b" is sent as a%20b.
        Uri.Builder vmapBuilder = Uri.parse(vmapUri.toString()).buildUpon();
        for (Map.Entry<String, String> entry : mAdTargetingValues.entrySet()) {
            vmapBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return URI.create(vmapBuilder.toString());
    }

}
