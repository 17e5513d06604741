/*
 * Wraps a swappable meter so the player can keep handing ExoPlayer this one object. Estimates and
 * listener registrations go straight to whichever delegate is current, while every transfer
 * callback arrives here first and is passed on to that delegate's listener. Byte callbacks also
 * add to a running total, guarded by this object's lock, so the total can be read or reset from
 * another thread. The constructor installs a default delegate, so delegate is set before any other
 * call.
 */
package com.brightcove.player.network;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.TransferListener;

/**
 * The player's bandwidth meter. It estimates through a delegate ({@link DefaultBandwidthMeter}
 * unless another is set), forwards the transfers to the delegate's transfer listener, reports the
 * delegate's samples to the event listener on the handler, and counts the bytes transferred.
 */
public class PlayerBandwidthMeter implements BandwidthMeter, TransferListener {

    private final Handler handler;
    private final BandwidthMeter.EventListener eventListener;
    private BandwidthMeter delegate;
    private long totalBytesTransferred;

    public PlayerBandwidthMeter(Context context, Handler handler, BandwidthMeter.EventListener eventListener) {
        this.handler = handler;
        this.eventListener = eventListener;
        // Going through setDelegate registers the event listener on the default meter; delegate is
        // still null here, so nothing is removed.
        setDelegate(new DefaultBandwidthMeter.Builder(context).build());
    }

    public BandwidthMeter getDelegate() {
        return delegate;
    }

    /**
     * Replaces the delegate; the event listener moves to the new one.
     */
    public void setDelegate(BandwidthMeter delegate) {
        // Null only on the constructor's first call.
        if (this.delegate != null) {
            this.delegate.removeEventListener(eventListener);
        }
        this.delegate = delegate;
        // A null delegate throws here, so the field never becomes null.
        delegate.addEventListener(handler, eventListener);
    }

    public synchronized long getTotalBytesTransferred() {
        return totalBytesTransferred;
    }

    public synchronized void resetTotalBytesTransferred() {
        totalBytesTransferred = 0;
    }

    @Override
    public long getBitrateEstimate() {
        return delegate.getBitrateEstimate();
    }

    @Override
    public long getTimeToFirstByteEstimateUs() {
        return delegate.getTimeToFirstByteEstimateUs();
    }

    @Override
    public TransferListener getTransferListener() {
        // Returning this instead of the delegate's listener is what routes each transfer through
        // the byte count before the delegate sees it.
        return this;
    }

    @Override
    public void addEventListener(Handler eventHandler, BandwidthMeter.EventListener listener) {
        // Listeners added here stay on the delegate that was current; only the constructor's event
        // listener follows setDelegate.
        delegate.addEventListener(eventHandler, listener);
    }

    @Override
    public void removeEventListener(BandwidthMeter.EventListener listener) {
        delegate.removeEventListener(listener);
    }

    @Override
    public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        TransferListener listener = delegateListener();
        if (listener != null) {
            listener.onTransferInitializing(source, dataSpec, isNetwork);
        }
    }

    @Override
    public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        TransferListener listener = delegateListener();
        if (listener != null) {
            listener.onTransferStart(source, dataSpec, isNetwork);
        }
    }

    @Override
    public void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
        synchronized (this) {
            // Two callbacks of 4096 bytes raise the total by 8192, until the next reset.
            totalBytesTransferred += bytesTransferred;
        }
        TransferListener listener = delegateListener();
        if (listener != null) {
            listener.onBytesTransferred(source, dataSpec, isNetwork, bytesTransferred);
        }
    }

    @Override
    public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        TransferListener listener = delegateListener();
        if (listener != null) {
            listener.onTransferEnd(source, dataSpec, isNetwork);
        }
    }

    @Nullable
    private TransferListener delegateListener() {
        // Looked up on every callback rather than cached, so a new delegate gets transfers at
        // once; a null listener means bytes are counted but not forwarded.
        return delegate.getTransferListener();
    }
}
