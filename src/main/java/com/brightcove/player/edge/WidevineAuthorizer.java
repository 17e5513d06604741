/*
 * Attaches an authorization token to videos that carry Widevine key systems, and reads it back.
 * configure walks every source collection and, when hasWidevineKeySystems finds a
 * "com.widevine.alpha" entry in any source's "key_systems" map, stores the token under "BCOV-Auth"
 * in the video's "widevineHeaders" property map. findAuthorizationToken reads that same entry, so
 * it returns a token only once something has stored one there.
 */
package com.brightcove.player.edge;

import com.brightcove.player.model.DeliveryType;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.SourceCollection;
import com.brightcove.player.model.Video;
import com.brightcove.player.util.Objects;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An implementation of {@link Authorizer} for Widevine-secured videos.
 */
public class WidevineAuthorizer implements Authorizer {
    @Override
    public Video configure(Video video, String authorizationToken) {
        Objects.requireNonNull(video, "Video cannot be null");
        Objects.requireNonNull(authorizationToken, "The Brightcove Authorization token cannot be null");
        Map<DeliveryType, SourceCollection> sourceCollectionMap = video.getSourceCollections();

        for (SourceCollection sourceCollection : sourceCollectionMap.values()) {
            // Null collections are skipped; each further matching collection just writes the same
            // token again.
            if (sourceCollection != null && hasWidevineKeySystems(sourceCollection)) {
                Map<String, Object> properties = video.getProperties();
                Object widevineHeaders = properties.get("widevineHeaders");
                Map<String, String> widevineHeadersMap;

                // An existing map is reused in place so headers already in it are kept; any
                // non-map value under the key is replaced by a new HashMap.
                if (widevineHeaders instanceof Map) {
                    widevineHeadersMap = (Map) widevineHeaders;
                } else {
                    widevineHeadersMap = new HashMap<>();
                    properties.put("widevineHeaders", widevineHeadersMap);
                }

                widevineHeadersMap.put("BCOV-Auth", authorizationToken);
            }
        }

        return video;
    }

    static boolean hasWidevineKeySystems(SourceCollection sourceCollection) {
        Objects.requireNonNull(sourceCollection, "The SourceCollection cannot be null");
        // The flag is never reset, so one Widevine source anywhere in the collection gives true;
        // an empty collection gives false.
        boolean hasWidevineKeySystems = false;
        Iterator<Source> sourceIterator = sourceCollection.getSources().iterator();

        while (sourceIterator.hasNext()) {
            Source source = sourceIterator.next();
            Map keySystems = (Map) source.getProperties().get("key_systems");
            if (keySystems != null) {
                Iterator keySystemIterator = keySystems.keySet().iterator();

                while (keySystemIterator.hasNext()) {
                    Object licenseKey = keySystemIterator.next();
                    // Keys are compared through toString, so non-string keys can still match.
                    if (licenseKey.toString().equals("com.widevine.alpha")) {
                        // A Widevine license was found for this source; no need to
                        // check its remaining key systems.
                        hasWidevineKeySystems = true;
                        break;
                    }
                }
            }
        }

        return hasWidevineKeySystems;
    }

    @Override
    public String findAuthorizationToken(Video video) {
        Objects.requireNonNull(video, "Video cannot be null");
        String token = null;
        Object widevineHeaders = video.getProperties().get("widevineHeaders");

        if (widevineHeaders instanceof Map) {
            Object value = ((Map) widevineHeaders).get("BCOV-Auth");
            // Any non-null value is returned as its toString; a missing map or entry gives null.
            token = value == null ? null : value.toString();
        }

        return token;
    }
}
