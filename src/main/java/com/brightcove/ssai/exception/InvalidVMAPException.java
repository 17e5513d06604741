package com.brightcove.ssai.exception;

/**
 * Thrown when a VMAP lacks what the plugin needs, such as the content URI.
 */
public class InvalidVMAPException extends Exception {

    public InvalidVMAPException(String message) {
        super(message);
    }
}
