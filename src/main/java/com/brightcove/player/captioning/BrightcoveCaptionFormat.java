package com.brightcove.player.captioning;

import android.net.Uri;
import android.util.Pair;

import java.util.List;

/**
 * Describes a caption track: its MIME type and its language. A format made from a language alone
 * has that language as its label.
 */
public class BrightcoveCaptionFormat {

    private final String type;
    private final String language;

    private BrightcoveCaptionFormat(String type, String language) {
        this.type = type;
        this.language = language;
    }

    public static BrightcoveCaptionFormat createCaptionFormat(String type, String language) {
        return new BrightcoveCaptionFormat(type, language);
    }

    /**
     * @return the first pair whose format has the same language as the given one, case ignored,
     * whatever its MIME type; null when there is none.
     */
    public static Pair<Uri, BrightcoveCaptionFormat> findMatchingLanguageIgnoreMimeType(
            List<Pair<Uri, BrightcoveCaptionFormat>> captionSources, BrightcoveCaptionFormat format) {
        for (Pair<Uri, BrightcoveCaptionFormat> pair : captionSources) {
            if (pair.second != null && pair.second.language().equalsIgnoreCase(format.language())) {
                return pair;
            }
        }
        return null;
    }

    public String type() {
        return type;
    }

    public String language() {
        return language;
    }

    public String label() {
        return language;
    }
}
