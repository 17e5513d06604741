package com.brightcove.player.render;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector.Parameters;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector.SelectionOverride;

/**
 * Creates {@link SelectionOverride}s for a renderer's track groups.
 */
@Deprecated
public interface SelectionOverrideCreator {

    /**
     * Ignores all inputs and always hands back the shared empty override.
     */
    SelectionOverrideCreator EMPTY = new SelectionOverrideCreator() {
        @NonNull
        @Override
        public SelectionOverride create(@NonNull TrackGroupArray trackGroups,
                                        int rendererIndex,
                                        @Nullable DefaultTrackSelector.Parameters parameters) {
            return EMPTY_SELECTION_OVERRIDE;
        }
    };

    /**
     * Sentinel with group index INDEX_UNSET and one track INDEX_UNSET; callers can compare against
     * this instance to detect "no override".
     */
    SelectionOverride EMPTY_SELECTION_OVERRIDE = new SelectionOverride(C.INDEX_UNSET, C.INDEX_UNSET);

    /**
     * @deprecated use {@link #create(TrackGroupArray, int, DefaultTrackSelector.Parameters)}
     */
    @Deprecated
    @NonNull
    default SelectionOverride create(@NonNull TrackGroupArray trackGroups,
                                     int rendererIndex) {
        // Passing null skips the width, height, frame rate and bitrate limits in implementations
        // that honor Parameters.
        return create(trackGroups, rendererIndex, null);
    }

    /**
     * Create a {@link SelectionOverride} given a track indexes to override on.
     *
     * @param trackGroups   Renderer's track group where to select a path
     * @param rendererIndex Index of the track group to override
     * @param parameters The current Track Selector {@link Parameters} or null
     * @return SelectionOverride to apply
     */
    @NonNull
    SelectionOverride create(@NonNull TrackGroupArray trackGroups,
                             int rendererIndex,
                             @Nullable Parameters parameters);

}
