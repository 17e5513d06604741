/*
 * Shows a media notification for the current ExoPlayer playback through one
 * PlayerNotificationManager, held by a process-wide singleton from getInstance. setConfig rebuilds
 * the manager from a Config, and show and cancel attach or detach the player; show only attaches
 * it when the playing stream type is in the configured list. When the manager posts an ongoing
 * notification, the class starts and binds MediaPlaybackService and holds the notification as
 * pending until the binding arrives, then moves the service to the foreground; a cancel unbinds
 * and stops it. Play and pause taps come back as broadcasts that are routed to ExoMediaPlayback.
 * An inner Adapter supplies title, text, icon and tap intent from a MediaDescriptionAdapter, which
 * is implied from recent activities when none is configured.
 */
package com.brightcove.player.playback;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.brightcove.player.view.BaseVideoView;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;

import java.util.ArrayList;
import java.util.List;

public class BrightcoveNotification extends PlaybackNotification {

    private static final boolean DEBUG = false;

    private static final String TAG = "BrightcoveNotification";

    /**
     * Application context from the last non-null config, used to register the receiver and to
     * start, bind and unbind the service; setConfig(null) sets it to null.
     */
    private Context appContext;

    private MediaPlayback<ExoPlayer> playback;

    /**
     * True from a successful show until the next cancel; setConfig reads it to decide whether the
     * new manager shows the notification again.
     */
    private boolean isNotificationVisible;

    private PlayerNotificationManager notificationManager;

    private BrightcoveNotificationListener notificationListener;

    /**
     * Service obtained from the binder; it is set only between onServiceConnected and either
     * onServiceDisconnected or a cancel that unbinds.
     */
    private MediaPlaybackService service;

    /**
     * Notification posted while the service was still being started and bound; onServiceConnected
     * consumes it to call startForeground.
     */
    private PendingNotification pendingNotification;

    /**
     * Set only after any pending notification has been handled; onNotificationCancelled checks it
     * so that unbindService is called only for a live binding.
     */
    private boolean isServiceConnected = false;

    private ImpliedMediaDescriptionAdapter impliedAdapter;

    /**
     * Matches only the play and pause actions the notification buttons broadcast; used each time
     * notificationReceiver is registered.
     */
    private static final IntentFilter playerNotificationReceiver = new IntentFilter();
    static {
        playerNotificationReceiver.addAction(PlayerNotificationManager.ACTION_PLAY);
        playerNotificationReceiver.addAction(PlayerNotificationManager.ACTION_PAUSE);
    }

    /**
     * Pairs the notification with its id so startForeground can use both once the binding
     * completes.
     */
    private static class PendingNotification {
        final Notification notification;
        final int notificationId;

        private PendingNotification(Notification notification, int notificationId) {
            this.notification = notification;
            this.notificationId = notificationId;
        }
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MediaPlaybackService.Binder binding = (MediaPlaybackService.Binder) service;
            BrightcoveNotification.this.service = binding.getService();
            // Gives the service the current playback so the service's onTaskRemoved can reach it;
            // setPlayback keeps this current while bound.
            BrightcoveNotification.this.service.setMediaPlayback(playback);

            // The service was launched with startForegroundService, which on newer Android
            // versions must be followed by startForeground soon after, so the held notification is
            // used as soon as the service is reachable.
            handlePendingNotification();

            isServiceConnected = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            isServiceConnected = false;
            // Clearing the pending notification and the service lets the next ongoing post start
            // and bind the service again.
            pendingNotification = null;
            BrightcoveNotification.this.service = null;
        }

        private void handlePendingNotification() {
            if (pendingNotification != null) {
                BrightcoveNotification.this.service.startForeground(pendingNotification.notificationId, pendingNotification.notification);
                BrightcoveNotification.this.service.isForegroundService = true;
                pendingNotification = null;
            }
        }
    };

    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;

            // Only an ExoMediaPlayback can act on the buttons; for other playbacks the broadcast
            // is ignored.
            if (playback instanceof ExoMediaPlayback) {
                ExoMediaPlayback playback = (ExoMediaPlayback) BrightcoveNotification.this.playback;

                String action = intent.getAction();

                if (PlayerNotificationManager.ACTION_PLAY.equals(action)) {
                    playback.onHandlePlayPauseAction(ExoMediaPlayback.ACTION_PLAY);
                } else if (PlayerNotificationManager.ACTION_PAUSE.equals(action)) {
                    playback.onHandlePlayPauseAction(ExoMediaPlayback.ACTION_PAUSE);
                }
            }
        }
    };

    /**
     * Each manager event first runs this class's own service handling, then goes to the config's
     * listener if one is set, so the service is already started or stopped when client code sees
     * the event.
     */
    private final PlayerNotificationManager.NotificationListener listener = new PlayerNotificationManager.NotificationListener() {
        @Override
        public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
            BrightcoveNotification.this.onNotificationCancelled(notificationId, dismissedByUser);

            if (notificationListener != null) {
                notificationListener.onNotificationCancelled(notificationId, dismissedByUser);
            }
        }

        @Override
        public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
            BrightcoveNotification.this.onNotificationPosted(notificationId, notification, ongoing);

            if (notificationListener != null) {
                notificationListener.onNotificationPosted(notificationId, notification, ongoing);
            }
        }
        
    };

    /**
     * Instances come only from getInstance; the first caller's context builds the initial Config.
     */
    private BrightcoveNotification(Context context) {
        setConfig(new Config(context));
    }
    
    /**
     * Also passes the playback to a bound service; while unbound, the next onServiceConnected
     * hands over the stored value instead.
     */
    public void setPlayback(MediaPlayback<ExoPlayer> playback) {
        if (service != null) {
            service.setMediaPlayback(playback);
        }
        this.playback = playback;
    }

    public MediaPlayback<ExoPlayer> getPlayback() {
        return playback;
    }

    /**
     * Rebuilds the notification manager whenever the config changes. The current manager first
     * lets go of the player, so its notification goes while the context is still set; one that
     * was shown is shown again by the new manager. A null config clears the context, the manager
     * and the listener.
     */
    @Override
    public final void setConfig(@Nullable Config config) {
        // Read before cancel, which clears the flag.
        boolean wasVisible = isNotificationVisible;
        cancel();
        if (config != null) {
            appContext = config.context.getApplicationContext();
            notificationListener = config.notificationListener;
            notificationManager = createPlayerNotificationManager(config);
            // Set before show so that isSupportedStreamType checks the new list.
            setStreamTypes(config.types);
            if (wasVisible) {
                show();
            }
        } else {
            appContext = null;
            notificationManager = null;
            notificationListener = null;
        }
    }

    /**
     * Returns false with no manager, with no known player format, or with an unsupported type.
     * Otherwise it attaches the player, and the manager then posts the notification.
     */
    @Override
    protected final boolean show() {
        if (notificationManager != null) {
            StreamType type = getCurrentlyPlayingStreamType();
            if (isSupportedStreamType(type)) {
                boolean useChronometer = true;
                // Both live audio types turn the chronometer off; every other type, live video
                // included, keeps it on. For example, an audio-only live stream without DVR gives
                // AudioLive and no chronometer.
                if (type == StreamType.AudioLive || type == StreamType.AudioLiveDvr) {
                    useChronometer = false;
                }
                notificationManager.setUseChronometer(useChronometer);
                notificationManager.setPlayer(playback.getPlayer());
                isNotificationVisible = true;
                return true;
            }
        }
        return false;
    }

    @Override
    protected final void cancel() {
        if (notificationManager != null) {
            // Detaching the player makes the manager take its notification down, which reaches
            // onNotificationCancelled through the listener; the image cache is emptied alongside.
            notificationManager.setPlayer(null);
            isNotificationVisible = false;
            NotificationImageLoader.clearCache();
        }
    }

    @Override
    public final boolean isVisible() {
        return isNotificationVisible;
    }

    /**
     * Links the notification to the media session; it does nothing when no manager exists, and a
     * manager built by a later setConfig starts without the token.
     */
    protected void setMediaSessionToken(MediaSessionCompat.Token token) {
        if (notificationManager != null) {
            notificationManager.setMediaSessionToken(token);
        }
    }

    /**
     * A video format takes precedence over audio, so a stream reporting both counts as video; the
     * live and DVR flags then pick the variant. For example, live with DVR and only an audio
     * format gives AudioLiveDvr, and live without DVR with video gives VideoLive. The result is
     * null with no player or no format yet, and show then returns false.
     */
    @Nullable StreamType getCurrentlyPlayingStreamType() {
        ExoPlayer player = playback.getPlayer();
        if (player != null) {
            boolean isLive = playback.isLive();
            boolean hasDvr = playback.hasDvr();
            if (player.getVideoFormat() != null) {
                return isLive && hasDvr ? StreamType.VideoLiveDvr
                        : isLive ? StreamType.VideoLive : StreamType.Video;
            } else if (player.getAudioFormat() != null) {
                return isLive && hasDvr ? StreamType.AudioLiveDvr
                        : isLive ? StreamType.AudioLive : StreamType.Audio;
            }
        }
        return null;
    }

    /**
     * Compares by identity against the configured types; a null list supports nothing.
     */
    private boolean isSupportedStreamType(StreamType type) {
        StreamType[] types = getStreamTypes();
        if (types == null) return false;
        for (StreamType supportedType: types) {
            if (supportedType == type) return true;
        }
        return false;
    }

    /**
     * The receiver is unregistered on every cancel. The service leaves the foreground and stops
     * only while it is bound; it is then dropped as in onServiceDisconnected, which an unbind does
     * not call, so the next ongoing post starts and binds the service again.
     */
    private void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
        appContext.unregisterReceiver(notificationReceiver);
        if (service != null && appContext != null && isServiceConnected) {
            appContext.unbindService(connection);
            isServiceConnected = false;
            service.stopForeground(true);
            service.isForegroundService = false;
            service.stopSelf();
            service = null;
        }
    }

    private void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
        // Registered on each post so play and pause broadcasts reach the playback while the
        // notification is up; the cancel path unregisters it.
        appContext.registerReceiver(notificationReceiver, BrightcoveNotification.playerNotificationReceiver);
        // On the first ongoing post with no service, the notification is held, the service is
        // started and bound, and startForeground waits for onServiceConnected. A non-ongoing post
        // leaves the service as it is.
        if (service == null && ongoing && appContext != null) {
            pendingNotification = new PendingNotification(notification, notificationId);

            Intent serviceIntent = new Intent(appContext, MediaPlaybackService.class);
            ContextCompat.startForegroundService(appContext, serviceIntent);

            appContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
        } else if (ongoing && service != null) {
            service.startForeground(notificationId, notification);
            service.isForegroundService = true;
        }
    }

    /**
     * Wraps the configured adapter. Without one, it falls back to an adapter that builds the tap
     * intent from the last activity seen; that one is made once and serves every such config, so
     * its callbacks are registered once.
     */
    private PlayerNotificationManager.MediaDescriptionAdapter createAdapter(Config config) {
        MediaDescriptionAdapter delegate = config.adapter;
        if (delegate == null) {
            if (impliedAdapter == null) {
                impliedAdapter = new ImpliedMediaDescriptionAdapter(config.context);
            }
            delegate = impliedAdapter;
        }
        return new Adapter(delegate);
    }

    /**
     * Built from the config's id, channel, importance and adapter, with the listener wired in so
     * posts and cancels reach the service handling. The stop action is always off, and the
     * chronometer starts on until show sets it per stream type.
     */
    private PlayerNotificationManager createPlayerNotificationManager(Config config) {
        PlayerNotificationManager manager = new PlayerNotificationManager.Builder(config.context, config.notificationId, config.channelId)
                .setChannelImportance(config.channelImportance)
                .setChannelNameResourceId(config.channelNameResourceId)
                .setMediaDescriptionAdapter(createAdapter(config))
                .setNotificationListener(listener)
                .build();
        manager.setSmallIcon(config.smallIconResourceId);
        manager.setUseNextAction(config.useNextAction);
        manager.setUsePreviousAction(config.usePreviousAction);
        manager.setUseNextActionInCompactView(config.useNextActionInCompactView);
        manager.setUsePreviousActionInCompactView(config.usePreviousActionInCompactView);
        manager.setColor(config.color);
        manager.setColorized(config.colorized);
        manager.setUseFastForwardAction(config.useFastForwardAction);
        manager.setUseFastForwardActionInCompactView(config.useFastForwardActionInCompactView);
        manager.setUsePlayPauseActions(config.usePlayPauseActions);
        manager.setUseRewindAction(config.useRewindAction);
        manager.setUseRewindActionInCompactView(config.useRewindActionInCompactView);
        manager.setUseStopAction(false);
        manager.setVisibility(config.visibility);
        manager.setPriority(config.priority);
        manager.setUseChronometer(true);
        return manager;
    }

    /**
     * Adapts the manager's Player-based callbacks. The Player argument is ignored and the current
     * playback field is passed instead, so the adapter follows setPlayback without being rebuilt.
     */
    private final class Adapter implements PlayerNotificationManager.MediaDescriptionAdapter {

        private final MediaDescriptionAdapter delegate;

        private Adapter(MediaDescriptionAdapter delegate) {
            this.delegate = delegate;
        }

        @Override
        public CharSequence getCurrentContentTitle(Player player) {
            return delegate.getCurrentContentTitle(playback);
        }

        @Nullable
        @Override
        public PendingIntent createCurrentContentIntent(Player player) {
            return delegate.createCurrentContentIntent(playback);
        }

        @Nullable
        @Override
        public CharSequence getCurrentContentText(Player player) {
            return delegate.getCurrentContentText(playback);
        }

        @Nullable
        @Override
        public CharSequence getCurrentSubText(Player player) {
            return delegate.getCurrentSubText(playback);
        }

        @Nullable
        @Override
        public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
            // The delegate may return no bitmap now and deliver one later; the method reference
            // forwards that bitmap to the manager's callback.
            return  delegate.getCurrentLargeIcon(playback, callback::onBitmap);
        }
    }

    /**
     * Builds the notification's tap intent from the activity most recently started, resumed or
     * paused.
     */
    private static class ImpliedMediaDescriptionAdapter implements MediaDescriptionAdapter {

        private static final int NON_ZERO_REQUEST_CODE = 1985;
        
        private final Application application;

        private Intent impliedIntent;

        ImpliedMediaDescriptionAdapter(Context context) {
            // The cast requires the application context to be an Application instance.
            this.application = (Application) context.getApplicationContext();

            Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle bundle) {

                }

                @Override
                public void onActivityStarted(Activity activity) {
                    updateImpliedIntent(activity);
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    updateImpliedIntent(activity);
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    updateImpliedIntent(activity);
                }

                @Override
                public void onActivityStopped(Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {

                }
            };
            // Registered once per instance; since createAdapter reuses one instance, repeated
            // configs add no further callbacks.
            application.registerActivityLifecycleCallbacks(callbacks);
        }

        private void updateImpliedIntent(Activity activity) {
            // Prefers an intent naming the activity class and the id of a BaseVideoView that holds
            // the singleton's current ExoMediaPlayback. If this activity has no such view, any
            // earlier intent is kept; only when none exists yet is a plain copy of the activity's
            // intent, marked as coming from the notification, used.
            BrightcoveNotification instance = BrightcoveNotification.getInstance(activity);
            MediaPlayback<ExoPlayer> playback = instance.getPlayback();
            if (playback instanceof ExoMediaPlayback) {
                BaseVideoView videoView = findVideoView(activity, playback);
                if (videoView != null && videoView.getPlayback() == playback) {
                    // Copies the activity's launch intent so its own extras and component carry
                    // over before the markers are added.
                    impliedIntent = new Intent(activity.getIntent());
                    impliedIntent.putExtra(Extras.NOTIFICATION, true);
                    impliedIntent.putExtra(Extras.CLASS_NAME, activity.getClass().getName());
                    impliedIntent.putExtra(Extras.VIEW_ID, videoView.getId());
                }
            }
            if (impliedIntent == null) {
                impliedIntent = new Intent(activity.getIntent());
                impliedIntent.putExtra(Extras.NOTIFICATION, true);
            }
        }

        @Nullable
        @Override
        public PendingIntent createCurrentContentIntent(MediaPlayback<?> playback) {
            PendingIntent pendingIntent;

            if (impliedIntent == null) {
                // Use default pending intent
                Log.w(TAG, "createCurrentContentIntent: Could not imply the PendingIntent");
                // No activity has been seen yet, so the interface's default intent is used.
                pendingIntent = MediaDescriptionAdapter.super.createCurrentContentIntent(playback);
            } else {
                Intent intent = impliedIntent;
                // SINGLE_TOP with CLEAR_TOP brings an existing instance of the activity forward
                // instead of stacking a new one; the stored intent itself is modified.
                intent.setFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
                // request code, so a tap uses the latest implied intent; FLAG_IMMUTABLE is added
                // only from API 23, where it exists.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    flags |= PendingIntent.FLAG_IMMUTABLE;
                }
                pendingIntent = PendingIntent.getActivity(application, NON_ZERO_REQUEST_CODE, intent, flags);
            }
            return pendingIntent;
        }

        /**
         * Returns the first view in the content tree, depth first, whose playback is the same
         * object as the given one, or null.
         */
        private BaseVideoView findVideoView(Activity activity, MediaPlayback<?> playback) {
            for (View view : views(activity)) {
                if (view instanceof BaseVideoView) {
                    BaseVideoView videoView = (BaseVideoView) view;
                    MediaPlayback<?> other = videoView.getPlayback();
                    if (other == playback) {
                        return videoView;
                    }
                }
            }
            return null;
        }

        /**
         * A null activity yields an empty list, so findVideoView returns null.
         */
        private static List<View> views(Activity activity) {
            if (activity == null) return new ArrayList<>();
            return views((ViewGroup) activity.findViewById(android.R.id.content));
        }

        /**
         * Lists the root, then each child in order, recursing into nested groups, so every group
         * appears before its own children.
         */
        private static List<View> views(ViewGroup root) {
            List<View> views = new ArrayList<>();
            views.add(root);
            for (int i = 0; i < root.getChildCount(); i++) {
                View view = root.getChildAt(i);
                if (view instanceof ViewGroup) {
                    views.addAll(views((ViewGroup) view));
                } else {
                    views.add(view);
                }
            }
            return views;
        }

    }

    /**
     * Volatile so that the double-checked read in getInstance sees a fully built instance.
     */
    private static volatile BrightcoveNotification singleton;

    /**
     * Only the first call's context is used; later calls return the same instance whatever context
     * they pass.
     */
    public static BrightcoveNotification getInstance(Context context) {
        // Use double-check locking to synchronize only when the singleton is created.
        if (singleton == null) {
            synchronized (BrightcoveNotification.class) {
                if (singleton == null) {
                    singleton = new BrightcoveNotification(context);
                }
            }
        }
        return singleton;
    }

}
