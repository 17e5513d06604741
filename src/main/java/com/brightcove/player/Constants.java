package com.brightcove.player;

import java.util.UUID;

/**
 * Constants shared by the player library.
 */
public final class Constants {

    /**
     * The Widevine DRM scheme UUID, the same value as ExoPlayer's {@code C.WIDEVINE_UUID}.
     */
    public static final UUID WIDEVINE_UUID = com.google.android.exoplayer2.C.WIDEVINE_UUID;

    private Constants() {
    }
}
