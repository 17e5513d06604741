/*
 * Builds a track selection override for one video track group that keeps every supported HEVC
 * track and adds non HEVC tracks only where they bring a new resolution. create fetches the group,
 * and splitTrackGroupByHevcCodecs runs every format through isSupported, which combines a renderer
 * capability query with the optional Parameters limits. The survivors land in an HEVC list and a
 * non HEVC list. The non HEVC entries are then merged into the HEVC list in track order, and each
 * decision depends on the entries accepted before it. The result is sorted by track index and
 * wrapped with the TrackGroup object itself into a TrackSelectionOverride; a missing or empty
 * group, or no supported track, returns EMPTY_TRACK_SELECTION_OVERRIDES.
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
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import static com.google.android.exoplayer2.C.FORMAT_EXCEEDS_CAPABILITIES;
import static com.google.android.exoplayer2.C.FORMAT_UNSUPPORTED_DRM;
import static com.google.android.exoplayer2.C.FORMAT_UNSUPPORTED_SUBTYPE;
import static com.google.android.exoplayer2.C.FORMAT_UNSUPPORTED_TYPE;
import static com.google.android.exoplayer2.Format.NO_VALUE;
import static com.google.android.exoplayer2.RendererCapabilities.FORMAT_SUPPORT_MASK;

/*

Track selection override that keeps every supported HEVC video quality and adds the supported non HEVC
qualities whose resolution is not already covered by an HEVC quality.

*/

public final class InclusiveHEVCVideoTrackSelectionOverride implements TrackSelectionOverrideCreator {

    private static final String TAG = InclusiveHEVCVideoTrackSelectionOverride.class.getSimpleName();
    /**
     * Substring match anywhere in Format.codecs, so a value such as hvc1.2.4.L120.B0 counts as
     * HEVC even inside a list of several codecs.
     */
    private final static String HEVC_CODEC_NAME = "hvc";
    /**
     * Used only inside isSupported, where each candidate Format is passed to supportsFormat to
     * learn the device decoder support level.
     */
    private final MediaCodecVideoRenderer mediaCodecVideoRenderer;

    /**
     * Create an instance of {@link InclusiveHEVCVideoTrackSelectionOverride}.
     */
    @NonNull
    public static InclusiveHEVCVideoTrackSelectionOverride create(@NonNull final Context context) {
        // A null context throws NullPointerException before the renderer is constructed.
        Objects.requireNonNull(context);

        //Dummy MediaCodecVideoRenderer is required only to ask for video track format support
        final MediaCodecVideoRenderer mediaCodecVideoRenderer = new MediaCodecVideoRenderer(
                context,
                MediaCodecSelector.DEFAULT
        );
        return new InclusiveHEVCVideoTrackSelectionOverride(mediaCodecVideoRenderer);
    }

    /**
     * Package-private entry used by create(Context); a null renderer is rejected with
     * NullPointerException.
     */
    InclusiveHEVCVideoTrackSelectionOverride(@NonNull final MediaCodecVideoRenderer mediaCodecVideoRenderer) {
        Objects.requireNonNull(mediaCodecVideoRenderer);
        this.mediaCodecVideoRenderer = mediaCodecVideoRenderer;
    }

    @NonNull
    @Override
    public TrackSelectionOverride create(@NonNull TrackGroupArray trackGroups,
                                         int rendererIndex,
                                         @Nullable Parameters parameters) {
        // The renderer index doubles as the position of the wanted group in trackGroups.
        final TrackGroup trackGroup = trackGroups.get(rendererIndex);
        // Kept as the result unless a non-empty group yields at least one accepted track.
        TrackSelectionOverride selectionOverride = EMPTY_TRACK_SELECTION_OVERRIDES;
        if (trackGroup != null && trackGroup.length > 0) {
            // Split the supported formats into HEVC and non HEVC ones
            final Pair<FormatHolderList, FormatHolderList> splitTrackGroups = splitTrackGroupByHevcCodecs(
                    trackGroup,
                    parameters
            );
            final FormatHolderList formatHolders = splitTrackGroups.first;
            // Worked case: tracks 0 avc1 854x480 at 1500000, 1 hvc1 854x480 at 1000000, 2 avc1
            // 1280x720 at 2500000 and 3 avc1 426x240 at 2500000 give a base of [1]. Track 0 is
            // dropped because HEVC track 1 has its resolution, track 2 is added, and track 3 is
            // dropped because non HEVC track 2 already has its bitrate.
            formatHolders.addAllNonHEVCFormatHolder(splitTrackGroups.second);
            if (formatHolders.size() > 0) {
                // Sorts the list itself by track index, then copies the indices into an immutable
                // list.
                final ImmutableList<Integer> trackIndexes = formatHolders.getFormatIndices();
                // Unlike the index-based override, this one is bound to the TrackGroup instance
                // that was looked up.
                selectionOverride = new TrackSelectionOverride(trackGroup, trackIndexes);
            }
        }
        return  selectionOverride;
    }

    private Pair<FormatHolderList, FormatHolderList> splitTrackGroupByHevcCodecs(final TrackGroup trackGroup,
                                                                                 @Nullable Parameters parameters) {
        final FormatHolderList nonHEVCFormatHolderList = new FormatHolderList();
        final FormatHolderList hevcFormatHolderList = new FormatHolderList();
        // Visiting tracks in index order keeps both lists ascending, so on a bitrate tie the
        // lower-index non HEVC track wins.
        for (int i = 0; i < trackGroup.length; i++) {
            final Format format = trackGroup.getFormat(i);
            if (isSupported(format, parameters)) {
                final FormatHolder formatHolder = new FormatHolder(i, format);
                // Same test FormatHolder applies to set isHEVC, so an entry's list and its
                // isHEVC() value match.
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
            // Masking strips every capability bit except the format-support level before the
            // comparisons.
            final int rendererSupport = mediaCodecVideoRenderer.supportsFormat(format) & FORMAT_SUPPORT_MASK;
            isSupported = rendererSupport != FORMAT_EXCEEDS_CAPABILITIES &&
                    rendererSupport != FORMAT_UNSUPPORTED_TYPE &&
                    rendererSupport != FORMAT_UNSUPPORTED_SUBTYPE &&
                    rendererSupport != FORMAT_UNSUPPORTED_DRM;
        } catch (ExoPlaybackException e) {
            // On a failed query isSupported stays false, so only this format is skipped.
            Log.w(TAG, "Unexpected error occurred when checking Format support", e);
        }

        if (parameters != null) {
            // Non-short-circuit AND: the Parameters check runs even after a renderer rejection,
            // and both must pass.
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

        // Unknown values, marked NO_VALUE, pass every limit; with maxVideoBitrate 2000000, a
        // 2500000 track is rejected while a track with unknown bitrate is kept.
        return (format.width == NO_VALUE || format.width <= maxVideoWidth) &&
                (format.height == NO_VALUE || format.height <= maxVideoHeight) &&
                (format.frameRate == NO_VALUE || format.frameRate <= maxVideoFrameRate) &&
                (format.bitrate == NO_VALUE || format.bitrate <= maxVideoBitrate);
    }

    /**
     * ArrayList of holders whose helpers merge in non HEVC entries and read out the final indices;
     * getFormatIndices reorders the list itself.
     */
    private final static class FormatHolderList extends ArrayList<FormatHolder>{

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
            // Its one caller passes only non HEVC entries, so this return is not reached from
            // it.
            if (toAddFormatHolder.isHEVC()) return;

            boolean mustAdd = true;
            for (final FormatHolder existingFormatHolder : this) {
                // Both checks use exact equality, so two non HEVC tracks with unknown bitrate
                // match each other and only the first survives, and an HEVC track with unknown
                // size blocks any non HEVC track of unknown size.
                if ( (existingFormatHolder.isHEVC() && existingFormatHolder.isSameResolution(toAddFormatHolder)) ||
                    (!existingFormatHolder.isHEVC() && existingFormatHolder.isSameBitrate(toAddFormatHolder)) ) {
                    mustAdd = false;
                    break;
                }
            }
            if (mustAdd) {
                add(toAddFormatHolder);
            }
        }

        private ImmutableList<Integer> getFormatIndices() {
            // Needed because the merge appends non HEVC entries after all HEVC ones regardless of
            // their track index.
            Collections.sort(this);
            final List<Integer> indices = new ArrayList<>(size());
            for (int i = 0; i < size(); i++) {
                indices.add(get(i).index);
            }
            return ImmutableList.copyOf(indices);
        }
    }

    /**
     * Holds a Format with its index inside the TrackGroup; the index is what the override selects.
     */
    final static private class FormatHolder implements Comparable<FormatHolder> {
        private final Format format;
        private final boolean isHEVC;
        private final int index;

        private FormatHolder(int index, @NonNull Format format) {
            this.index = index;
            this.format = format;
            isHEVC = format.codecs != null && format.codecs.contains(InclusiveHEVCVideoTrackSelectionOverride.HEVC_CODEC_NAME);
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
         * The difference of two non-negative indices from one group cannot overflow.
         */
        @Override
        public int compareTo(FormatHolder formatHolder) {
            // Order by track index
            return index - formatHolder.index;
        }

    }
}
