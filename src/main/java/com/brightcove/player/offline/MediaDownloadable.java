package com.brightcove.player.offline;

import com.brightcove.player.model.DeliveryType;

import java.util.HashMap;
import java.util.Map;

/**
 * The downloader of one delivery type's media. Each kind registers its class for its delivery
 * type, so the offline catalog can find the downloader of a source.
 */
public abstract class MediaDownloadable {

    private static final Map<DeliveryType, Class<? extends MediaDownloadable>> DOWNLOADABLES = new HashMap<>();

    /**
     * Makes the class the downloader of the delivery type, replacing an earlier one.
     */
    public static synchronized void registerDownloadable(DeliveryType deliveryType,
                                                         Class<? extends MediaDownloadable> downloadable) {
        DOWNLOADABLES.put(deliveryType, downloadable);
    }
}
