package com.brightcove.player.edge;

import android.content.Context;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.offline.DownloadFileCreator;

/**
 * A {@link Catalog} that also keeps what offline playback needs: the application context and,
 * when given, the creator of download files.
 */
public abstract class AbstractOfflineCatalog extends Catalog {

    protected final Context context;
    protected final DownloadFileCreator downloadFileCreator;

    @Deprecated
    protected AbstractOfflineCatalog(Context context, EventEmitter eventEmitter, String accountId,
                                     String policyKey, String baseURL) {
        this(context, eventEmitter, accountId, policyKey, baseURL, null);
    }

    @Deprecated
    protected AbstractOfflineCatalog(Context context, EventEmitter eventEmitter, String accountId,
                                     String policyKey, String baseURL,
                                     DownloadFileCreator downloadFileCreator) {
        super(eventEmitter, accountId, policyKey, baseURL);
        this.context = context;
        this.downloadFileCreator = downloadFileCreator;
    }

    protected AbstractOfflineCatalog(Builder<?> builder) {
        super(builder.withDefaultBaseURL());
        this.context = builder.context;
        this.downloadFileCreator = null;
    }

    /**
     * The builder of an offline catalog; its subclass's build() makes the catalog.
     */
    public static abstract class Builder<T extends Builder<T>> extends Catalog.AbstractBuilder<T> {

        private final Context context;
        private String policy = "";
        private String baseURL = "";

        protected Builder(Context context, EventEmitter eventEmitter, String accountId) {
            super(eventEmitter, accountId);
            this.context = context;
        }

        @Override
        public T setPolicy(String policy) {
            this.policy = policy;
            return super.setPolicy(policy);
        }

        @Override
        public T setBaseURL(String baseURL) {
            this.baseURL = baseURL;
            return super.setBaseURL(baseURL);
        }

        /**
         * Picks the default base URL the way {@link Catalog.AbstractBuilder#build()} does, which
         * the subclass's build() does not call.
         */
        private Builder<T> withDefaultBaseURL() {
            if (baseURL.isEmpty()) {
                setBaseURL(policy.isEmpty() ? DEFAULT_EPA_BASE_URL : DEFAULT_EDGE_BASE_URL);
            }
            return this;
        }
    }
}
