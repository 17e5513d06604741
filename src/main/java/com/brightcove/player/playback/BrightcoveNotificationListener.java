package com.brightcove.player.playback;

import com.google.android.exoplayer2.ui.PlayerNotificationManager;

/**
 * Lets an app observe the playback notification being posted and cancelled; set it with
 * {@link PlaybackNotification.Config#setNotificationListener}.
 */
public interface BrightcoveNotificationListener extends PlayerNotificationManager.NotificationListener {
}
