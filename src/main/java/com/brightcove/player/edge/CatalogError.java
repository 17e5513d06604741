package com.brightcove.player.edge;

/**
 * One error of a failed Catalog request: an entry of the server's error list, or the failure of
 * the request itself.
 */
public class CatalogError {

    private final String errorCode;
    private final String message;

    public CatalogError(String errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return errorCode + ": " + message;
    }
}
