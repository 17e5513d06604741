package com.brightcove.player.model;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The sources of one delivery type; a Video keys its collections by that type.
 */
public class SourceCollection {

    private final Set<Source> sources;

    public SourceCollection(Set<Source> sources) {
        this.sources = new LinkedHashSet<>(sources);
    }

    /**
     * The live, mutable set of sources.
     */
    public Set<Source> getSources() {
        return sources;
    }
}
