package com.brightcove.player.util.functional;

/**
 * Maps a value of one type to a value of another.
 */
public interface Function<A, B> {
    B apply(A value);
}
