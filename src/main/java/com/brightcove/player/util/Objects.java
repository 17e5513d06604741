package com.brightcove.player.util;

public final class Objects {

    private Objects() {
    }

    /**
     * @return the object, when it is not null
     * @throws NullPointerException with the message, when it is null
     */
    public static <T> T requireNonNull(T object, String message) {
        if (object == null) {
            throw new NullPointerException(message);
        }
        return object;
    }
}
