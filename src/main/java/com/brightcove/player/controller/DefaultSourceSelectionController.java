/*
 * Hands source selection for a video to a SourceSelector that can be replaced, and passes the
 * emitter and its own class to AbstractComponent. Because the constructor is private, instances
 * come only from createWithSourceSelector. selectSource asks whichever selector was set last.
 */
package com.brightcove.player.controller;

import com.brightcove.player.event.AbstractComponent;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.Video;

/**
 * Selects the source of each video through its current {@link SourceSelector}, which may be
 * replaced at any time.
 */
public class DefaultSourceSelectionController extends AbstractComponent {

    private SourceSelector sourceSelector;

    private DefaultSourceSelectionController(EventEmitter eventEmitter, SourceSelector sourceSelector) {
        super(eventEmitter, DefaultSourceSelectionController.class);
        this.sourceSelector = sourceSelector;
    }

    public static DefaultSourceSelectionController createWithSourceSelector(EventEmitter eventEmitter,
                                                                            SourceSelector sourceSelector) {
        return new DefaultSourceSelectionController(eventEmitter, sourceSelector);
    }

    public Source selectSource(Video video) throws NoSourceFoundException {
        // A NoSourceFoundException from the selector reaches the caller unchanged.
        return sourceSelector.selectSource(video);
    }

    public SourceSelector getSourceSelector() {
        return sourceSelector;
    }

    public void setSourceSelector(SourceSelector sourceSelector) {
        this.sourceSelector = sourceSelector;
    }
}
