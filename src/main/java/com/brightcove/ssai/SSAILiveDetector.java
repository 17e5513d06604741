/*
 * Decides whether a video is a live SSAI stream. Only a video whose duration is missing is
 * checked: its HLS source is selected and the URL, stripped of its query and lowercased, is
 * matched against a pattern for SSAI HLS playlists.
 */
package com.brightcove.ssai;

import android.text.TextUtils;

import com.brightcove.player.controller.HlsSourceSelector;
import com.brightcove.player.controller.NoSourceFoundException;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.Video;
import com.brightcove.player.util.Objects;

import java.util.Locale;
import java.util.regex.Pattern;

class SSAILiveDetector {

    /**
     * One selector instance is shared by all calls, since the methods are static.
     */
    private static HlsSourceSelector mHlsSourceSelector = new HlsSourceSelector();

    /**
     * Anchored at both ends and case-sensitive, so URLs are lowercased before matching.
     */
    private static final Pattern PATTERN_SLS = Pattern.compile("^http(s?)://.*_ssai.\\.m3u8$");

    static boolean isLive(Video video) {
        Objects.requireNonNull(video, "Video must not be null");

        boolean isLive = false;

        try {
            // Both -1 and 0 count as a missing duration.
            boolean missingDurationLong = video.getDurationLong() == -1 || video.getDurationLong() == 0;
            boolean missingDuration = video.getDuration() == -1 || video.getDuration() == 0;

            // When a "durationLong" property is present, the long duration alone decides;
            // otherwise the plain duration does.
            if (video.getProperties().containsKey("durationLong")) {
                missingDuration = missingDurationLong;
            }

            if (missingDuration) {
                Source source = mHlsSourceSelector.selectSource(video);
                isLive = isSSAISource(source);
            }
        } catch (NoSourceFoundException e) {
            e.printStackTrace();
        }

        return isLive;
    }

    // Checks whether the source URL, without its query, points to an SSAI HLS stream
    static boolean isSSAISource(Source source) {
        Objects.requireNonNull(source, "Source must not be null");

        // Everything from the first "?" on is dropped, so a "?token=1" suffix does not stop the
        // match.
        String sourceURL = source.getUrl().split("[?]")[0].toLowerCase(Locale.getDefault());
        boolean isSSAISource = false;

        // An empty URL, for example one that starts with "?", is never treated as SSAI.
        if (!TextUtils.isEmpty(sourceURL)) {

            isSSAISource = PATTERN_SLS.matcher(sourceURL).matches();
        }

        return isSSAISource;
    }

}
