package com.brightcove.player.offline;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * A {@link DataSource} that reads http(s), file, asset, content and raw resource URIs through
 * ExoPlayer's {@link DefaultDataSource}. Before a request opens, a URI that the
 * {@link ShortTtlHandler} reports as expired is replaced by the refreshed one.
 */
public class MultiDataSource implements DataSource {

    /**
     * Tells whether the URI of a request has expired and gets a fresh one.
     */
    public interface ShortTtlHandler {
        boolean isExpired(DataSpec dataSpec);

        /**
         * @return a DataSpec carrying the new URI, or null when the refresh failed.
         */
        @Nullable
        DataSpec refresh(DataSpec dataSpec);
    }

    public static class Factory implements DataSource.Factory {
        private final DefaultDataSource.Factory defaultFactory;
        private ShortTtlHandler shortTtlHandler;

        /**
         * @param transferListener an optional listener of the transfers, e.g. the player's
         *                         bandwidth meter; may be null.
         */
        public Factory(Context context, HttpDataSource.Factory httpDataSourceFactory,
                       @Nullable TransferListener transferListener) {
            defaultFactory = new DefaultDataSource.Factory(context, httpDataSourceFactory)
                    .setTransferListener(transferListener);
        }

        public Factory setShortTtlHandler(ShortTtlHandler shortTtlHandler) {
            this.shortTtlHandler = shortTtlHandler;
            return this;
        }

        @Override
        public MultiDataSource createDataSource() {
            return new MultiDataSource(defaultFactory.createDataSource(), shortTtlHandler);
        }
    }

    private final DataSource dataSource;
    @Nullable
    private final ShortTtlHandler shortTtlHandler;

    MultiDataSource(DataSource dataSource, @Nullable ShortTtlHandler shortTtlHandler) {
        this.dataSource = dataSource;
        this.shortTtlHandler = shortTtlHandler;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        dataSource.addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        if (shortTtlHandler != null && shortTtlHandler.isExpired(dataSpec)) {
            // Only the URI of the refreshed DataSpec is used. When the refresh fails the request
            // goes to the old URI.
            DataSpec refreshed = shortTtlHandler.refresh(dataSpec);
            if (refreshed != null) {
                dataSpec = dataSpec.withUri(refreshed.uri);
            }
        }
        return dataSource.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return dataSource.read(buffer, offset, length);
    }

    @Nullable
    @Override
    public Uri getUri() {
        return dataSource.getUri();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return dataSource.getResponseHeaders();
    }

    @Override
    public void close() throws IOException {
        dataSource.close();
    }
}
