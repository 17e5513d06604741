/*
 * Looks only at the HLS source collection and returns its first source, in iteration order, that
 * has a non-empty URL. It throws NoSourceFoundException when there is no HLS collection or no
 * source qualifies.
 */
package com.brightcove.player.controller;

import com.brightcove.player.model.DeliveryType;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.SourceCollection;
import com.brightcove.player.model.Video;

/**
 * Chooses the first HLS source of a video that has a URL.
 */
public class HlsSourceSelector implements SourceSelector {

    @Override
    public Source selectSource(Video video) throws NoSourceFoundException {
        SourceCollection collection = video.getSourceCollections().get(DeliveryType.HLS);
        if (collection != null) {
            for (Source source : collection.getSources()) {
                // A null or empty URL is skipped, so sources with the URLs "" and "a.m3u8" yield
                // the second.
                if (source.getUrl() != null && !source.getUrl().isEmpty()) {
                    return source;
                }
            }
        }
        throw new NoSourceFoundException();
    }
}
