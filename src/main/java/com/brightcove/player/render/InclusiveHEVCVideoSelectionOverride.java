/*
 * Builds a track selection override for one video track group that keeps every supported HEVC
 * track and adds non HEVC tracks only at resolutions no HEVC track covers. create looks up the
 * group, and splitTrackGroupByHevcCodecs filters each format through isSupported before sorting
 * the survivors into an HEVC and a non HEVC FormatHolderList. isSupported asks a renderer held
 * only for capability queries, then applies the optional Parameters limits. The non HEVC entries
 * are merged into the HEVC list one at a time in track order, so which ones survive depends on
 * what was added before them. The merged list is sorted back into track index order and becomes
 * the override, and a missing or empty group, or no supported track, yields the shared empty
 * override.
 */
package com.brightcove.player.render;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector.Parameters;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector.SelectionOverride;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

import static com.google.android.exoplayer2.C.FORMAT_EXCEEDS_CAPABILITIES;
import static com.google.android.exoplayer2.C.FORMAT_UNSUPPORTED_DRM;
import static com.google.android.exoplayer2.C.FORMAT_UNSUPPORTED_SUBTYPE;
import static com.google.android.exoplayer2.C.FORMAT_UNSUPPORTED_TYPE;
import static com.google.android.exoplayer2.RendererCapabilities.FORMAT_SUPPORT_MASK;

/*
Selection override that keeps every supported HEVC video quality and adds the supported non HEVC
qualities whose resolution is not already covered by an HEVC quality.
*/
@Deprecated
public final class InclusiveHEVCVideoSelectionOverride implements SelectionOverrideCreator {

    private static final String TAG = InclusiveHEVCVideoSelectionOverride.class.getSimpleName();
    /**
     * Matched as a substring anywhere in Format.codecs, so a plain value such as hvc1.1.6.L93.B0
     * or a comma separated list containing it both count as HEVC.
     */
    private final static String HEVC_CODEC_NAME = "hvc";
    /**
     * Read only by isSupported, which passes it each candidate Format to ask whether the device
     * can decode it.
     */
    private final MediaCodecVideoRenderer mediaCodecVideoRenderer;

    /**
     * Create an instance of {@link InclusiveHEVCVideoSelectionOverride}.
     */
    @NonNull
    public static InclusiveHEVCVideoSelectionOverride create(@NonNull final Context context) {
        // Fails with NullPointerException before any renderer is built.
        Objects.requireNonNull(context);

        //Dummy MediaCodecVideoRenderer is required only to ask for video track format support
        final MediaCodecVideoRenderer mediaCodecVideoRenderer = new MediaCodecVideoRenderer(
                context,
                MediaCodecSelector.DEFAULT
        );
        return new InclusiveHEVCVideoSelectionOverride(mediaCodecVideoRenderer);
    }

    /**
     * Package-private; create(Context) builds the renderer with MediaCodecSelector.DEFAULT and
     * passes it here, and a null renderer throws NullPointerException.
     */
    InclusiveHEVCVideoSelectionOverride(@NonNull final MediaCodecVideoRenderer mediaCodecVideoRenderer) {
        Objects.requireNonNull(mediaCodecVideoRenderer);
        this.mediaCodecVideoRenderer = mediaCodecVideoRenderer;
    }

    @NonNull
    @Override
    public SelectionOverride create(@NonNull TrackGroupArray trackGroups,
                                    int rendererIndex,
                                    @Nullable Parameters parameters) {
        // rendererIndex picks the track group inside trackGroups, and the same value is later
        // given as the group index of the override.
        final TrackGroup trackGroup = trackGroups.get(rendererIndex);
        // Stays the shared empty override when the group is null or empty, or when no track passes
        // the filters.
        SelectionOverride selectionOverride = EMPTY_SELECTION_OVERRIDE;
        if (trackGroup != null && trackGroup.length > 0) {
            // Split the supported formats into HEVC and non HEVC ones
            final Pair<FormatHolderList, FormatHolderList> splitTrackGroups = splitTrackGroupByHevcCodecs(
                    trackGroup,
                    parameters
            );
            final FormatHolderList formatHolders = splitTrackGroups.first;
            // Worked case: tracks 0 avc1 1280x720 at 3000000, 1 hvc1 1280x720 at 2000000, 2 avc1
            // 1920x1080 at 5000000 and 3 avc1 640x360 at 3000000 start as [1]. Track 0 is skipped
            // because HEVC track 1 has its resolution, track 2 is added, and track 3 is added
            // because track 0, which shares its bitrate, was never added.
            formatHolders.addAllNonHEVCFormatHolder(splitTrackGroups.second);
            if (formatHolders.size() > 0) {
                // Sorts formatHolders in place before reading the indices, because the merge
                // leaves HEVC entries ahead of non HEVC ones.
                final int[] trackIndexes = formatHolders.getFormatIndices();
                selectionOverride = new SelectionOverride(rendererIndex, trackIndexes);
            }
        }
        return selectionOverride;
    }

    private Pair<FormatHolderList, FormatHolderList> splitTrackGroupByHevcCodecs(final TrackGroup trackGroup,
                                                                                 @Nullable Parameters parameters) {
        final FormatHolderList nonHEVCFormatHolderList = new FormatHolderList();
        final FormatHolderList hevcFormatHolderList = new FormatHolderList();
        // Tracks are visited in index order, so both lists start in ascending index order, and
        // this order decides which of two equal-bitrate non HEVC tracks is kept.
        for (int i = 0; i < trackGroup.length; i++) {
            final Format format = trackGroup.getFormat(i);
            if (isSupported(format, parameters)) {
                final FormatHolder formatHolder = new FormatHolder(i, format);
                // Same substring test FormatHolder uses to set isHEVC, so list membership and
                // isHEVC() agree for every entry.
                if (format.codecs != null && format.codecs.contains(HEVC_CODEC_NAME)) {
                    hevcFormatHolderList.add(formatHolder);
                } else {
                    nonHEVCFormatHolderList.add(formatHolder);
                }
            }
        }
        return new Pair<>(hevcFormatHolderList, nonHEVCFormatHolderList);
    }

    private boolean isSupported(@Nullable Format format, @Nullable Parameters parameters) {
        if (format == null) {
            return false;
        }
        // Check support by the dummy video renderer; only formats it handles pass
        boolean isSupported = false;
        try {
            // The mask keeps only the format-support level and drops the other capability bits
            // packed into the same int.
            final int rendererSupport = mediaCodecVideoRenderer.supportsFormat(format) & FORMAT_SUPPORT_MASK;
            isSupported = rendererSupport != FORMAT_EXCEEDS_CAPABILITIES &&
                    rendererSupport != FORMAT_UNSUPPORTED_TYPE &&
                    rendererSupport != FORMAT_UNSUPPORTED_SUBTYPE &&
                    rendererSupport != FORMAT_UNSUPPORTED_DRM;
        } catch (ExoPlaybackException e) {
            // A failed check leaves isSupported false, so this one format is dropped instead of
            // the whole selection failing.
            Log.w(TAG, "Unexpected error occurred when checking Format support", e);
        }

        if (parameters != null) {
            // The &= operator does not short-circuit, so the Parameters check still runs after a
            // failed renderer check; the format passes only if both pass.
            isSupported &= isSupportedByParametersConstraints(format, parameters);
        }
        return isSupported;
    }

    private boolean isSupportedByParametersConstraints(@NonNull Format format,
                                                       @NonNull Parameters parameters) {
        final int maxVideoWidth = parameters.maxVideoWidth;
        final int maxVideoHeight = parameters.maxVideoHeight;
        final int maxVideoFrameRate = parameters.maxVideoFrameRate;
        final int maxVideoBitrate = parameters.maxVideoBitrate;

        // A field equal to NO_VALUE is unknown and passes, while a known value must not exceed its
        // limit; with maxVideoHeight 720, a track 1080 high is rejected and one of unknown height
        // is kept.
        return (format.width == Format.NO_VALUE || format.width <= maxVideoWidth) &&
                (format.height == Format.NO_VALUE || format.height <= maxVideoHeight) &&
                (format.frameRate == Format.NO_VALUE || format.frameRate <= maxVideoFrameRate) &&
                (format.bitrate == Format.NO_VALUE || format.bitrate <= maxVideoBitrate);
    }

    private final static class FormatHolderList extends ArrayList<FormatHolder> {

        private void addAllNonHEVCFormatHolder(final FormatHolderList formatHolderList) {
            for (final FormatHolder formatHolder : formatHolderList) {
                addNonHEVCFormatHolder(formatHolder);
            }
        }

        /**
         * Add a non HEVC format to the list unless an HEVC format with the same resolution
         * or a non HEVC format with the same bitrate is already in it.
         *
         * @param toAddFormatHolder Format to be possibly added
         */
        private void addNonHEVCFormatHolder(final FormatHolder toAddFormatHolder) {
            // Its one caller passes only entries from the non HEVC list, so this return is not
            // reached from that path.
            if (toAddFormatHolder.isHEVC()) return;

            boolean mustAdd = true;
            for (final FormatHolder existingFormatHolder : this) {
                // Bitrates are compared exactly, NO_VALUE included, so of two non HEVC tracks that
                // both have an unknown bitrate only the first is kept.
                if ((existingFormatHolder.isHEVC() && existingFormatHolder.isSameResolution(toAddFormatHolder)) ||
                        (!existingFormatHolder.isHEVC() && existingFormatHolder.isSameBitrate(toAddFormatHolder))) {
                    mustAdd = false;
                    break;
                }
            }
            if (mustAdd) {
                add(toAddFormatHolder);
            }
        }

        private int[] getFormatIndices() {
            Collections.sort(this);
            final int[] indices = new int[size()];
            for (int i = 0; i < size(); i++) {
                indices[i] = get(i).index;
            }
            return indices;
        }
    }

    /**
     * Pairs a Format with its position inside the TrackGroup; that position is what ends up in the
     * override.
     */
    private final static class FormatHolder implements Comparable<FormatHolder> {
        private final Format format;
        private final boolean isHEVC;
        private final int index;

        private FormatHolder(int index, @NonNull Format format) {
            this.index = index;
            this.format = format;
            isHEVC = format.codecs != null && format.codecs.contains(InclusiveHEVCVideoSelectionOverride.HEVC_CODEC_NAME);
        }

        private boolean isSameResolution(@NonNull final FormatHolder formatHolder) {
            return formatHolder.format.width == format.width &&
                    formatHolder.format.height == format.height;
        }

        private boolean isSameBitrate(@NonNull final FormatHolder formatHolder) {
            return formatHolder.format.bitrate == format.bitrate;
        }

        private boolean isHEVC() {
            return isHEVC;
        }

        /**
         * Subtraction cannot overflow here because both values are non-negative positions within
         * one TrackGroup.
         */
        @Override
        public int compareTo(FormatHolder formatHolder) {
            // Order by track index
            return index - formatHolder.index;
        }

    }
}
