package com.brightcove.player.edge;

import com.brightcove.player.model.Video;

/**
 * Puts an authorization token on a video, and finds the token a video carries.
 */
public interface Authorizer {

    /**
     * Configures the video with the token and returns it.
     */
    Video configure(Video video, String authorizationToken);

    /**
     * Returns the token the video carries, or null.
     */
    String findAuthorizationToken(Video video);
}
