package com.brightcove.player.controller;

/**
 * Thrown by a {@link SourceSelector} when a video has no source it accepts.
 */
public class NoSourceFoundException extends Exception {

    public NoSourceFoundException() {
        super("No usable source was found");
    }
}
