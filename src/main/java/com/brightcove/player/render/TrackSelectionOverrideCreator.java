package com.brightcove.player.render;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector.Parameters;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;

import java.util.Collections;

public interface TrackSelectionOverrideCreator {
    /**
     * Shared sentinel with no track group and no track indexes, returned when there is nothing to
     * select.
     */
    TrackSelectionOverride EMPTY_TRACK_SELECTION_OVERRIDES = new TrackSelectionOverride(null, Collections.emptyList());

    /**
     * Always returns the sentinel above, whatever the inputs.
     */
    TrackSelectionOverrideCreator EMPTY = (trackGroups, rendererIndex, parameters) -> EMPTY_TRACK_SELECTION_OVERRIDES;

    /**
     * Creates a {@link TrackSelectionOverride} given a track indexes to override on.
     *
     * @param trackGroups Renderer's track group where to select a path
     * @param rendererIndex Index of the track group to override
     * @param parameters The current Track Selector {@link Parameters} or null
     * @return TrackSelectionOverride to apply
     */
    TrackSelectionOverride create(@NonNull TrackGroupArray trackGroups, int rendererIndex, @Nullable Parameters parameters);
}
