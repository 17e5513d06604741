package com.brightcove.player.dash;

import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;

/**
 * The DASH manifest parser of the player: ExoPlayer's {@link DashManifestParser}.
 */
public class BrightcoveDashManifestParser extends DashManifestParser {
}
