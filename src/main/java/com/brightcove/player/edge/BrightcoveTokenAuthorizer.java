package com.brightcove.player.edge;

import android.net.Uri;

import com.brightcove.player.model.Source;
import com.brightcove.player.model.SourceCollection;
import com.brightcove.player.model.Video;

/**
 * An implementation of {@link Authorizer} for the Brightcove authorization token, which travels
 * on the source URLs as the {@code bcov_auth} query parameter.
 */
public class BrightcoveTokenAuthorizer implements Authorizer {

    private static final String TOKEN_PARAMETER = "bcov_auth";

    /**
     * Adds the token to every source URL that has none, and to the Widevine license headers as
     * {@link WidevineAuthorizer} does. The video is changed in place and returned; a null token
     * leaves it unchanged.
     */
    @Override
    public Video configure(Video video, String authorizationToken) {
        if (authorizationToken == null) {
            return video;
        }
        for (SourceCollection sourceCollection : video.getSourceCollections().values()) {
            if (sourceCollection != null) {
                for (Source source : sourceCollection.getSources()) {
                    String url = source.getUrl();
                    if (url != null && Uri.parse(url).getQueryParameter(TOKEN_PARAMETER) == null) {
                        source.getProperties().put("url", Uri.parse(url).buildUpon()
                                .appendQueryParameter(TOKEN_PARAMETER, authorizationToken).build().toString());
                    }
                }
            }
        }
        return new WidevineAuthorizer().configure(video, authorizationToken);
    }

    /**
     * The first {@code bcov_auth} value found on a source URL, or null.
     */
    @Override
    public String findAuthorizationToken(Video video) {
        for (SourceCollection sourceCollection : video.getSourceCollections().values()) {
            if (sourceCollection != null) {
                for (Source source : sourceCollection.getSources()) {
                    String url = source.getUrl();
                    String token = url == null ? null : Uri.parse(url).getQueryParameter(TOKEN_PARAMETER);
                    if (token != null) {
                        return token;
                    }
                }
            }
        }
        return null;
    }
}
