package com.brightcove.player.util;

import android.net.Uri;
import android.util.Pair;

import com.brightcove.player.captioning.BrightcoveCaptionFormat;
import com.brightcove.player.model.DeliveryType;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.SourceCollection;
import com.brightcove.player.model.Video;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Checks and changes the sources and captions of a video.
 */
public final class VideoUtil {

    /**
     * How long the source URLs of a video stay valid after its manifest was fetched, in
     * milliseconds: one hour.
     */
    public static final long MANIFEST_TTL_MS = 60 * 60 * 1000L;

    private static final Pattern EC3_CODEC_PATTERN =
            Pattern.compile(CodecUtil.EC3_CODEC_PATTERN_STRING, Pattern.CASE_INSENSITIVE);
    private static final CodecUtil CODEC_UTIL = new CodecUtil();

    private VideoUtil() {
    }

    /**
     * @return true while less than {@link #MANIFEST_TTL_MS} has passed since the video's
     * "manifestTimestamp" (ms); a video without one is valid.
     */
    public static boolean isManifestTtlValid(Video video) {
        Object timestamp = video.getProperties().get("manifestTimestamp");
        return !(timestamp instanceof Number)
                || System.currentTimeMillis() - ((Number) timestamp).longValue() < MANIFEST_TTL_MS;
    }

    /**
     * Keeps only the sources of the delivery type.
     */
    public static void filterSourcesOnDeliveryType(Video video, DeliveryType deliveryType) {
        video.getSourceCollections().keySet().retainAll(Collections.singleton(deliveryType));
    }

    /**
     * Adds a WebVTT sidecar caption source for each language code and URL of the map, which may
     * be null.
     */
    public static void addCaptions(Video video, Map<String, String> languageCodeCaptionsMap) {
        if (languageCodeCaptionsMap == null) {
            return;
        }
        Object captionSourcesObject = video.getProperties().get("captionSources");
        if (!(captionSourcesObject instanceof List)) {
            captionSourcesObject = new ArrayList<Pair<Uri, BrightcoveCaptionFormat>>();
            video.getProperties().put("captionSources", captionSourcesObject);
        }
        @SuppressWarnings("unchecked")
        List<Pair<Uri, BrightcoveCaptionFormat>> captionSources =
                (List<Pair<Uri, BrightcoveCaptionFormat>>) captionSourcesObject;
        for (Map.Entry<String, String> entry : languageCodeCaptionsMap.entrySet()) {
            captionSources.add(Pair.create(Uri.parse(entry.getValue()),
                    BrightcoveCaptionFormat.createCaptionFormat("text/vtt", entry.getKey())));
        }
    }

    /**
     * Removes the sidecar caption sources: those not rendered from the manifest, whose URI is
     * neither "brightcove://in-manifest" nor empty.
     */
    public static void removeSidecarClosedCaptionSources(Video video) {
        Object captionSources = video.getProperties().get("captionSources");
        if (captionSources instanceof List) {
            Iterator<?> iterator = ((List<?>) captionSources).iterator();
            while (iterator.hasNext()) {
                String uri = String.valueOf(((Pair<?, ?>) iterator.next()).first);
                if (!uri.startsWith("brightcove://in-manifest") && !uri.equals(Uri.EMPTY.toString())) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * On a device without Dolby Atmos support, removes the sources whose "codecs" property lists
     * an AC-3 or E-AC-3 codec.
     */
    public static void checkDolbyAtmosSources(Video video) {
        if (CODEC_UTIL.deviceHasDolbyAtmosSupport()) {
            return;
        }
        for (SourceCollection collection : video.getSourceCollections().values()) {
            Iterator<Source> iterator = collection.getSources().iterator();
            while (iterator.hasNext()) {
                Object codecs = iterator.next().getProperties().get("codecs");
                for (String codec : codecs == null ? new String[0] : codecs.toString().split(",")) {
                    if (EC3_CODEC_PATTERN.matcher(codec.trim()).matches()) {
                        iterator.remove();
                        break;
                    }
                }
            }
        }
    }

    public static void checkDolbyAtmosSources(Collection<Video> videos) {
        for (Video video : videos) {
            checkDolbyAtmosSources(video);
        }
    }
}
