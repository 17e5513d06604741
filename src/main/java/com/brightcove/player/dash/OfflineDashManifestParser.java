package com.brightcove.player.dash;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.upstream.ParsingLoadable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Parses the manifest of downloaded DASH content. The manifest is read from its local URI, so the
 * relative segment URLs it holds resolve to the downloaded files.
 */
public class OfflineDashManifestParser implements ParsingLoadable.Parser<DashManifest> {

    private final BrightcoveDashManifestParser parser;

    public OfflineDashManifestParser(BrightcoveDashManifestParser parser, Context context) {
        this.parser = parser;
    }

    @Override
    public DashManifest parse(Uri uri, InputStream inputStream) throws IOException {
        return parser.parse(uri, inputStream);
    }
}
