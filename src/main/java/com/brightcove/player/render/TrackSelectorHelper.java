package com.brightcove.player.render;

import android.content.Context;
import android.text.TextUtils;

import com.brightcove.player.captioning.BrightcoveCaptionFormat;
import com.brightcove.player.model.DeliveryType;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector.SelectionOverride;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the player's tracks and changes the track selector's parameters. Track types are
 * ExoPlayer's: 1 audio, 2 video, 3 text.
 */
public class TrackSelectorHelper {

    private final ExoPlayer exoPlayer;
    private final DefaultTrackSelector trackSelector;
    private List<Tracks.Group> trackGroups = Collections.emptyList();

    public TrackSelectorHelper(ExoPlayer exoPlayer, DefaultTrackSelector trackSelector) {
        this.exoPlayer = exoPlayer;
        this.trackSelector = trackSelector;
    }

    /**
     * Keeps the track groups the player reported last.
     */
    public void updateTracksGroupInfos(List<Tracks.Group> trackGroups) {
        this.trackGroups = trackGroups;
    }

    /**
     * @return the index of the first renderer of the track type, or -1 when there is none.
     */
    public int getRendererIndex(int trackType) {
        for (int i = 0; i < exoPlayer.getRendererCount(); i++) {
            if (exoPlayer.getRendererType(i) == trackType) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the supported formats of the track type; empty while the tracks are not known.
     */
    public List<Format> getAvailableFormatList(int trackType) {
        List<Format> formats = new ArrayList<>();
        for (Tracks.Group group : trackGroups) {
            if (group.getType() == trackType) {
                for (int i = 0; i < group.length; i++) {
                    if (group.isTrackSupported(i)) {
                        formats.add(group.getTrackFormat(i));
                    }
                }
            }
        }
        return formats;
    }

    /**
     * Maps the index of each available audio format to its language; formats without a language
     * are left out. The same languages are listed for every delivery type, online or offline.
     */
    public Map<Integer, String> getAudioTracksIndexMap(Context context, DeliveryType deliveryType, boolean isOffline) {
        Map<Integer, String> tracks = new LinkedHashMap<>();
        List<Format> formats = getAvailableFormatList(C.TRACK_TYPE_AUDIO);
        for (int i = 0; i < formats.size(); i++) {
            if (!TextUtils.isEmpty(formats.get(i).language)) {
                tracks.put(i, formats.get(i).language);
            }
        }
        return tracks;
    }

    /**
     * @return the language of the selected audio track, or null.
     */
    public String getSelectedAudioLanguage() {
        for (Tracks.Group group : trackGroups) {
            if (group.getType() == C.TRACK_TYPE_AUDIO) {
                for (int i = 0; i < group.length; i++) {
                    if (group.isTrackSelected(i)) {
                        return group.getTrackFormat(i).language;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Makes the language the preferred audio language.
     */
    public void selectAudio(String language) {
        trackSelector.setParameters(trackSelector.buildUponParameters().setPreferredAudioLanguage(language));
    }

    /**
     * Selects the text track of the caption's language or, for a caption without a language
     * such as CEA-608, the first text track of its MIME type that has no language. While no such
     * track is known, the caption's language becomes the preferred text language.
     */
    public void selectCaption(BrightcoveCaptionFormat captionFormat) {
        DefaultTrackSelector.Parameters.Builder builder = trackSelector.buildUponParameters();
        TrackSelectionOverride override = null;
        for (Tracks.Group group : trackGroups) {
            if (group.getType() != C.TRACK_TYPE_TEXT) {
                continue;
            }
            for (int i = 0; override == null && i < group.length; i++) {
                Format format = group.getTrackFormat(i);
                boolean sameLanguage = captionFormat.language().equalsIgnoreCase(format.language);
                boolean sameTypeNoLanguage = TextUtils.isEmpty(format.language)
                        && TextUtils.equals(captionFormat.type(), format.sampleMimeType);
                if (sameLanguage || sameTypeNoLanguage) {
                    override = new TrackSelectionOverride(group.getMediaTrackGroup(), i);
                }
            }
        }
        if (override != null) {
            builder.setOverrideForType(override);
        } else {
            builder.clearOverridesOfType(C.TRACK_TYPE_TEXT).setPreferredTextLanguage(captionFormat.language());
        }
        trackSelector.setParameters(builder);
    }

    public void enableTrack(int trackType) {
        setRendererDisabled(trackType, false);
    }

    public void disableTrack(int trackType) {
        setRendererDisabled(trackType, true);
    }

    private void setRendererDisabled(int trackType, boolean disabled) {
        int rendererIndex = getRendererIndex(trackType);
        if (rendererIndex != -1) {
            trackSelector.setParameters(trackSelector.buildUponParameters().setRendererDisabled(rendererIndex, disabled));
        }
    }

    /**
     * Applies the creator's override for the first track group of the track type's renderer that
     * gets one; the creator's empty override is skipped.
     *
     * @return false, with nothing applied, while the tracks are not mapped yet.
     */
    @Deprecated
    public boolean applySelectionOverride(int trackType, SelectionOverrideCreator creator) {
        int rendererIndex = getRendererIndex(trackType);
        MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (rendererIndex == -1 || mappedTrackInfo == null) {
            return false;
        }
        TrackGroupArray groups = mappedTrackInfo.getTrackGroups(rendererIndex);
        // The creators take the group index in their rendererIndex argument.
        for (int groupIndex = 0; groupIndex < groups.length; groupIndex++) {
            SelectionOverride override = creator.create(groups, groupIndex, trackSelector.getParameters());
            if (override != SelectionOverrideCreator.EMPTY_SELECTION_OVERRIDE) {
                trackSelector.setParameters(trackSelector.buildUponParameters()
                        .setSelectionOverride(rendererIndex, groups, override));
                return true;
            }
        }
        return true;
    }

    /**
     * Applies the creator's override for the first track group of the track type's renderer that
     * gets one. The creator's empty override, whose track group is null, is compared by identity
     * and skipped.
     *
     * @return false, with nothing applied, while the tracks are not mapped yet.
     */
    public boolean applyTrackSelectionOverrides(int trackType, TrackSelectionOverrideCreator creator) {
        int rendererIndex = getRendererIndex(trackType);
        MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (rendererIndex == -1 || mappedTrackInfo == null) {
            return false;
        }
        TrackGroupArray groups = mappedTrackInfo.getTrackGroups(rendererIndex);
        for (int groupIndex = 0; groupIndex < groups.length; groupIndex++) {
            TrackSelectionOverride override = creator.create(groups, groupIndex, trackSelector.getParameters());
            if (override != TrackSelectionOverrideCreator.EMPTY_TRACK_SELECTION_OVERRIDES) {
                trackSelector.setParameters(trackSelector.buildUponParameters().setOverrideForType(override));
                return true;
            }
        }
        return true;
    }

    /**
     * The caption formats of downloaded content: the text tracks were downloaded with the
     * content, so they are the formats the player found.
     */
    public List<Format> findOfflineFormatList(Context context, List<Format> formats) {
        return formats;
    }
}
