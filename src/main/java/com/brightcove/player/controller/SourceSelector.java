package com.brightcove.player.controller;

import com.brightcove.player.model.Source;
import com.brightcove.player.model.Video;

/**
 * Chooses the source of a video to play.
 */
public interface SourceSelector {

    /**
     * @throws NoSourceFoundException when the video has no source this selector accepts
     */
    Source selectSource(Video video) throws NoSourceFoundException;
}
