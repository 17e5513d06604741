package com.brightcove.player.captioning;

import android.net.Uri;

/**
 * One set of seek-preview thumbnails of a video (the Video property "previewThumbnailSources"
 * holds a list of them): where they are, their size in pixels and the bandwidth they suit.
 */
public class PreviewThumbnailFormat {

    /**
     * No thumbnails; compared by identity.
     */
    public static final PreviewThumbnailFormat EMPTY = new PreviewThumbnailFormat(Uri.EMPTY, 0, 0, 0);

    private final Uri uri;
    private final int width;
    private final int height;
    private final int bandwidth;

    public PreviewThumbnailFormat(Uri uri, int width, int height, int bandwidth) {
        this.uri = uri;
        this.width = width;
        this.height = height;
        this.bandwidth = bandwidth;
    }

    public Uri getUri() {
        return uri;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getBandwidth() {
        return bandwidth;
    }
}
