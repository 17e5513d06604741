/*
 * Walks each source of each source collection of the video and returns the first one whose
 * properties hold a non-null "vmap" value. When no source has one, it throws
 * NoVMAPSourceFoundException, a NoSourceFoundException, so callers catching the latter also catch
 * it.
 */
package com.brightcove.ssai.controller;

import com.brightcove.player.controller.NoSourceFoundException;
import com.brightcove.player.controller.SourceSelector;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.SourceCollection;
import com.brightcove.player.model.Video;
import com.brightcove.ssai.exception.NoVMAPSourceFoundException;

/**
 * Selects the source that carries a VMAP URL in its "vmap" property.
 */
public class SSAISourceSelector implements SourceSelector {

    @Override
    public Source selectSource(Video video) throws NoSourceFoundException {
        for (SourceCollection sourceCollection : video.getSourceCollections().values()) {
            for (Source source : sourceCollection.getSources()) {
                if (source.getProperties().get("vmap") != null) {
                    return source;
                }
            }
        }
        throw new NoVMAPSourceFoundException("No source with a VMAP was found");
    }
}
