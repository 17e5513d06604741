package com.brightcove.ssai.exception;

import com.brightcove.player.controller.NoSourceFoundException;

/**
 * Thrown when a video has no source that carries a VMAP URL.
 */
public class NoVMAPSourceFoundException extends NoSourceFoundException {

    private final String mMessage;

    public NoVMAPSourceFoundException(String message) {
        mMessage = message;
    }

    @Override
    public String getMessage() {
        return mMessage;
    }
}
