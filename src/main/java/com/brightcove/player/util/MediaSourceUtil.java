package com.brightcove.player.util;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.source.hls.playlist.HlsMultivariantPlaylist;

import java.util.List;

/**
 * Finds in a player manifest the URL of the rendition that a format came from.
 */
public final class MediaSourceUtil {

    private MediaSourceUtil() {
    }

    /**
     * HLS: the URL of the variant, or for audio (track type 1) of the audio rendition, whose
     * format has the format's id. DASH: the first base URL of the representation with the format's
     * id in an adaptation set of the track type.
     *
     * @return the URL, or an empty string when the manifest has none for the format.
     */
    public static String findRenditionUrl(Object manifest, int trackType, Format format) {
        if (manifest instanceof HlsManifest) {
            HlsMultivariantPlaylist playlist = ((HlsManifest) manifest).multivariantPlaylist;
            if (trackType == C.TRACK_TYPE_AUDIO) {
                for (HlsMultivariantPlaylist.Rendition rendition : playlist.audios) {
                    if (rendition.url != null && sameId(rendition.format, format)) {
                        return rendition.url.toString();
                    }
                }
            } else {
                for (HlsMultivariantPlaylist.Variant variant : playlist.variants) {
                    if (sameId(variant.format, format)) {
                        return variant.url.toString();
                    }
                }
            }
        } else if (manifest instanceof DashManifest) {
            DashManifest dashManifest = (DashManifest) manifest;
            for (int i = 0; i < dashManifest.getPeriodCount(); i++) {
                for (AdaptationSet adaptationSet : dashManifest.getPeriod(i).adaptationSets) {
                    if (adaptationSet.type == trackType) {
                        String url = findBaseUrl(adaptationSet.representations, format);
                        if (url != null) {
                            return url;
                        }
                    }
                }
            }
        }
        return "";
    }

    private static String findBaseUrl(List<Representation> representations, Format format) {
        for (Representation representation : representations) {
            if (sameId(representation.format, format) && !representation.baseUrls.isEmpty()) {
                return representation.baseUrls.get(0).url;
            }
        }
        return null;
    }

    private static boolean sameId(Format manifestFormat, Format format) {
        return format.id != null && format.id.equals(manifestFormat.id);
    }
}
