/*
 * Service that BrightcoveNotification starts and binds while an ongoing notification is shown. It
 * keeps the playback it is given and, when the app's task is removed, passes that event to the
 * playback and drops it. Foreground state is set from outside through startForeground,
 * stopForeground and isForegroundService.
 */
package com.brightcove.player.playback;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.lang.ref.WeakReference;

public class MediaPlaybackService extends Service {

    private static final String TAG = "MediaPlaybackService";

    private MediaPlayback<?> playback;

    /**
     * Written by the notification code around its startForeground and stopForeground calls;
     * nothing in this class reads it.
     */
    public boolean isForegroundService = false;

    public static final class Binder extends android.os.Binder {

        /**
         * getService returns null once the service has been garbage collected.
         */
        private final WeakReference<MediaPlaybackService> serviceRef;

        public Binder(MediaPlaybackService service) {
            serviceRef = new WeakReference<>(service);
        }

        public MediaPlaybackService getService() {
            return serviceRef.get();
        }
    }

    public void setMediaPlayback(MediaPlayback<?> playback) {
        Log.d(TAG, "setMediaPlayback() called with: playback = [" + playback + "]");
        this.playback = playback;
    }

    /* If START_NOT_STICKY is returned, then the service will not be restarted if the system kills it. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // MediaPlayback could still be being used.
        // Tell it to stop playing.
        if (playback != null) {
            playback.onTaskRemoved(rootIntent);
            // Cleared after notifying, so a later task removal does not reach the same playback
            // again.
            playback = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder(this);
    }

}
