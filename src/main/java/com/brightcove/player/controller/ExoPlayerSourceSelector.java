package com.brightcove.player.controller;

import com.brightcove.player.model.DeliveryType;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.SourceCollection;
import com.brightcove.player.model.Video;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Chooses a source that ExoPlayer can play: DASH, then HLS, then MP4, with the video's
 * "preferredDeliveryType" first when it is set; last, a raw resource of unknown type. A source
 * needs a URL, and when it lists key systems, Widevine must be one of them.
 */
public class ExoPlayerSourceSelector implements SourceSelector {

    @Override
    public Source selectSource(Video video) throws NoSourceFoundException {
        List<DeliveryType> order = new ArrayList<>(Arrays.asList(DeliveryType.DASH, DeliveryType.HLS, DeliveryType.MP4));
        Object preferred = video.getProperties().get("preferredDeliveryType");
        if (order.remove(preferred)) {
            order.add(0, (DeliveryType) preferred);
        }
        order.add(DeliveryType.UNKNOWN);
        for (DeliveryType deliveryType : order) {
            SourceCollection collection = video.getSourceCollections().get(deliveryType);
            for (Source source : collection == null ? Collections.<Source>emptySet() : collection.getSources()) {
                if (isPlayable(source)) {
                    return source;
                }
            }
        }
        throw new NoSourceFoundException();
    }

    private static boolean isPlayable(Source source) {
        String url = source.getUrl();
        if (url == null || url.isEmpty()) {
            return false;
        }
        if (source.getDeliveryType() == DeliveryType.UNKNOWN && !url.startsWith("rawresource")) {
            return false;
        }
        Object keySystems = source.getProperties().get("key_systems");
        return !(keySystems instanceof Map) || source.hasKeySystem("com.widevine.alpha");
    }
}
