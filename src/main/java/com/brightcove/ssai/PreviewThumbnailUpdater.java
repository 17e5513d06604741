package com.brightcove.ssai;

import android.net.Uri;
import android.text.TextUtils;

import com.brightcove.iabparser.common.Extensions;
import com.brightcove.iabparser.ssai.ThumbnailURL;
import com.brightcove.iabparser.vmap.VMAP;
import com.brightcove.player.captioning.PreviewThumbnailFormat;
import com.brightcove.player.model.Video;
import com.brightcove.player.util.functional.Function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * This class is responsible for setting up the preview thumbnails
 * to the {@link Video}.
 */
class PreviewThumbnailUpdater {

    /**
     * Provides the transformation from {@link ThumbnailURL} (SSAI model object)
     * to {@link PreviewThumbnailFormat} (Player SDK model object)
     */
    private SSAIThumbnailMapper ssaiThumbnailMapper = new SSAIThumbnailMapper();

    /**
     * Extracts the thumbnailURLs from the SSAI manifest and sets the thumbnails on the
     * {@link Video}.
     *
     * @param video The target {@link Video} to update.
     * @param vmap The SSAI manifest object.
     */
    public void update(Video video, VMAP vmap) {
        Objects.requireNonNull(video, "Video cannot be null");
        Objects.requireNonNull(vmap, "VMAP cannot be null");
        // Get the list of thumbnails
        List<ThumbnailURL> thumbnailURLList;
        Extensions extensions = vmap.getExtensions();
        // A missing extensions block or thumbnail list is treated as no thumbnails rather than an
        // error.
        if (extensions != null && extensions.getThumbnailURLList() != null) {
            thumbnailURLList = extensions.getThumbnailURLList();
        } else {
            thumbnailURLList = Collections.emptyList();
        }
        // Map the SSAI thumbnails to Player thumbnails
        List<PreviewThumbnailFormat> previewThumbnailFormatList = new ArrayList<>();
        for (ThumbnailURL thumbnailURL : thumbnailURLList) {
            PreviewThumbnailFormat format = ssaiThumbnailMapper.apply(thumbnailURL);
            // Entries without a URL come back as EMPTY and are dropped, so the list holds only
            // usable thumbnails.
            if (format != PreviewThumbnailFormat.EMPTY) {
                previewThumbnailFormatList.add(format);
            }
        }
        // Set the list of thumbnails on the video object
        final Map<String, Object> videoProperties = video.getProperties();
        // Always written, even when empty, so any earlier thumbnail sources on the video are
        // replaced.
        videoProperties.put("previewThumbnailSources", previewThumbnailFormatList);
    }

    /**
     * This class is responsible for mapping a {@link ThumbnailURL} object
     * to a {@link PreviewThumbnailFormat} object.
     */
    private static class SSAIThumbnailMapper implements Function<ThumbnailURL, PreviewThumbnailFormat> {
        @Override
        public PreviewThumbnailFormat apply(ThumbnailURL thumbnailURL) {
            // A null entry in the manifest list throws here and aborts update before the video is
            // touched.
            Objects.requireNonNull(thumbnailURL, "ThumbnailURL cannot be null");

            String url = thumbnailURL.getUrl();

            final PreviewThumbnailFormat previewThumbnailFormat;
            // Null and empty URLs both map to EMPTY.
            if (TextUtils.isEmpty(url)) {
                previewThumbnailFormat = PreviewThumbnailFormat.EMPTY;
            } else {
                previewThumbnailFormat = new PreviewThumbnailFormat(Uri.parse(url),
                        thumbnailURL.getWidth(),
                        thumbnailURL.getHeight(),
                        thumbnailURL.getBandwidth());
            }
            return previewThumbnailFormat;
        }
    }
}
