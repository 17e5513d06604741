package com.brightcove.player.edge;

import android.content.Context;

import com.brightcove.player.OfflinePlaybackPlugin;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.model.DeliveryType;
import com.brightcove.player.offline.DaggerOfflinePlaybackSupport;
import com.brightcove.player.offline.DashDownloadable;
import com.brightcove.player.offline.DownloadFileCreator;
import com.brightcove.player.offline.MediaDownloadable;

@SuppressWarnings("deprecation")
public class OfflineCatalog extends AbstractOfflineCatalog {

    static {
        // Registering in the static initializer ties it to class loading, so DASH downloads are
        // known before any constructor or builder runs.
        MediaDownloadable.registerDownloadable(DeliveryType.DASH, DashDownloadable.class);
        // The plugin is initialized once per class load, so every instance created below finds it
        // already initialized.
        OfflinePlaybackPlugin.getInstance()
                .initialize(DaggerOfflinePlaybackSupport.create());
    }

    /**
     * Constructor of <code>OfflineCatalog</code>.
     *
     * @param context        the application context used by the offline catalog
     * @param eventEmitter   the event emitter of the player
     * @param accountId      the account ID
     */
    @Deprecated
    public OfflineCatalog(Context context, EventEmitter eventEmitter, String accountId) {
        // This overload uses the edge-auth base URL and passes an empty policy key in place of a
        // real one.
        this(context, eventEmitter, accountId, "", DEFAULT_EPA_BASE_URL);
    }

    /**
     * Constructor of <code>OfflineCatalog</code>.
     *
     * @param context      the application context used by the offline catalog
     * @param eventEmitter the event emitter of the player
     * @param accountId    the account ID
     * @param policyKey    the policy key used to retrieve a video from the
     *                     catalog.
     */
    @Deprecated
    public OfflineCatalog(Context context, EventEmitter eventEmitter,
                          String accountId, String policyKey) {
        // With a policy key, the edge playback base URL is used rather than the edge-auth one.
        this(context, eventEmitter, accountId, policyKey, DEFAULT_EDGE_BASE_URL);
    }

    /**
     * Constructor of <code>OfflineCatalog</code>.
     *
     * @param context       the application context
     * @param eventEmitter  the event emitter of the player
     * @param accountId     the account ID
     * @param policyKey     the policy key that will be used by the offline
     *                      catalog.
     * @param baseURL desired baseURL
     */
    @Deprecated
    public OfflineCatalog(Context context, EventEmitter eventEmitter,
                          String accountId, String policyKey, String baseURL) {
        super(context, eventEmitter, accountId, policyKey, baseURL);
    }

    /**
     * Constructor of <code>OfflineCatalog</code>.
     *
     * @param context            application context
     * @param eventEmitter       event emitter of the player
     * @param accountId          desired accountId
     * @param policyKey          desired policy key
     * @param baseURL            desired baseUrl
     * @param downloadFileCreator desired file creator
     */
    @Deprecated
    public OfflineCatalog(Context context, EventEmitter eventEmitter,
                          String accountId, String policyKey, String baseURL,
                          DownloadFileCreator downloadFileCreator) {
        super(context, eventEmitter, accountId, policyKey, baseURL, downloadFileCreator);
    }

    /**
     * Builder of <code>OfflineCatalog</code>.
     */
    public static class Builder extends AbstractOfflineCatalog.Builder<Builder> {
        /**
         * Constructor of the <code>Builder</code>.
         *
         * @param context      the application context used by the offline catalog
         * @param eventEmitter the event emitter of the player
         * @param accountId    the account ID
         */
        public Builder(Context context, EventEmitter eventEmitter, String accountId) {
            super(context, eventEmitter, accountId);
        }

        /**
         * Returning this lets the generic parent builder's setters return this concrete Builder,
         * so calls chain through to build().
         */
        @Override
        protected Builder self() {
            return this;
        }

        /**
         * Builds an {@link OfflineCatalog} with the parameters supplied to
         * this builder.
         *
         * @return an {@link OfflineCatalog}.
         */
        @Override
        public OfflineCatalog build() {
            return new OfflineCatalog(this);
        }
    }

    /**
     * Private, so builder-made instances come only through build(), which passes every builder
     * setting to the superclass at once.
     */
    private OfflineCatalog(Builder builder) {
        super(builder);
    }
}
