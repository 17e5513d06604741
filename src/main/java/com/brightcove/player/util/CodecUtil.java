/*
 * Lists the device's media codecs and checks whether any codec supports an audio MIME type
 * matching the EC-3 pattern, caching that answer per instance. If listing throws, the error is
 * logged and whatever codecs were gathered so far are returned, possibly none.
 */
package com.brightcove.player.util;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.regex.Pattern;

public class CodecUtil {

    private static final String TAG = CodecUtil.class.getSimpleName();

    /**
     * Matches names such as ac3, eac3, ec-3, ec+3 and eac3-joc, since the trailing hyphen and each
     * of j, o, c are optional.
     */
    public static final String EC3_CODEC_PATTERN_STRING =
            "(a|ea|e)c(3|-3|\\+3)-?j?o?c?";
    public static final String ATMOS_AUDIO_CODEC_PATTERN = "audio/" + EC3_CODEC_PATTERN_STRING;

    /**
     * Null until the first check, then holds the answer so the codec list is scanned at most once
     * per instance.
     */
    private Boolean deviceHasDolbyAtmosSupport = null;

    /**
     * Return a list of all the codecs installed on the phone
     */
    public ArrayList<MediaCodecInfo> getMediaCodecInfoList() {
        ArrayList<MediaCodecInfo> mediaCodecInfoList = new ArrayList<>();

        try {
            // The MediaCodecList constructor and getCodecInfos need Lollipop, so older releases
            // read codecs by count and index.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
                mediaCodecInfoList.addAll(Arrays.asList(codecList.getCodecInfos()));
            } else {
                int numCodecs = MediaCodecList.getCodecCount();
                for (int i = 0; i < numCodecs; i++) {
                    MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
                    mediaCodecInfoList.add(codecInfo);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Impossible to get media codec list: " + e.getMessage());
        }

        return mediaCodecInfoList;
    }

    /**
     * @return true if the device supports Atmos
     */
    public boolean deviceHasDolbyAtmosSupport() {
        if (deviceHasDolbyAtmosSupport == null) {
            ArrayList<MediaCodecInfo> mediaCodecInfoList = getMediaCodecInfoList();
            Pattern pattern = Pattern.compile(ATMOS_AUDIO_CODEC_PATTERN, Pattern.CASE_INSENSITIVE);

            for (MediaCodecInfo mediaCodecInfo : mediaCodecInfoList) {
                for (String type : mediaCodecInfo.getSupportedTypes()) {
                    // The pattern is case-insensitive and matches() requires the whole type, so
                    // AUDIO/EAC3 matches but audio/eac3x does not.
                    if (pattern.matcher(type).matches()) {
                        Log.d(TAG, "Dolby Atmos is supported");
                        deviceHasDolbyAtmosSupport = true;
                        return true;
                    }
                }
            }

            Log.d(TAG, "Dolby Atmos is not supported");
            deviceHasDolbyAtmosSupport = false;
        }

        return deviceHasDolbyAtmosSupport;
    }

}
