package com.brightcove.player.mediacontroller;

import android.view.KeyEvent;

/**
 * Handles the key events that reach the media controller while the config carrying it is shown.
 */
public interface MediaControllerKeyDispatcher {

    /**
     * @return true when the event was handled
     */
    boolean dispatchKeyEvent(KeyEvent event);
}
