package com.brightcove.ssai.tracking;

import java.net.URI;
import java.util.Objects;

/**
 * Class which represent a generic VAST tracking. Aside the raw tracking event it contains the URI where the
 * tracking should be sent and optionally the offset where the event should occur.
 */
public class TrackingEvent<T> {

    /**
     * Offset used when no time for the event is defined.
     */
    public static final long INVALID_OFFSET = Long.MIN_VALUE;

    /**
     * URI where the tracking call should be sent.
     */
    private final URI mUri;

    /**
     * Offset of the event. {@link TrackingEvent#INVALID_OFFSET} is used if the event has no offset.
     */
    private final long mOffset;

    /**
     * Raw event.
     */
    private final T mRawTracking;

    /**
     * Create a new tracking event without an offset.
     *
     * @param uri         URI to send the event to. It cannot be null.
     * @param rawTracking RawTraking event parsed from the XML. It cannot be null.
     * @param <T>         Type of class representing a tracking element in the XML.
     * @return A {@link TrackingEvent} instance with an unspecified offset.
     */
    public static <T> TrackingEvent create(URI uri, T rawTracking) {
        // Events made here carry INVALID_OFFSET, so callers must check the offset before treating
        // it as a time.
        return new TrackingEvent<T>(uri, INVALID_OFFSET, rawTracking);
    }

    /**
     * Create a new tracking event with an offset.
     *
     * @param uri         URI to send the event to. It cannot be null.
     * @param offset      Offset in milliseconds, see the {@link #mOffset} field documentation. Offset can be invalid if
     *                    this is unknown.
     * @param rawTracking RawTraking event parsed from the XML. It cannot be null.
     * @param <T>         Type of class representing a tracking element in the XML.
     * @return A {@link TrackingEvent} instance with the given offset.
     */
    public static <T> TrackingEvent create(URI uri, long offset, T rawTracking) {
        return new TrackingEvent<T>(uri, offset, rawTracking);
    }

    /**
     * Arguments are stored as given; the factories do not check the non-null rule stated in their
     * docs.
     */
    private TrackingEvent(URI uri, long offset, T rawTracking) {
        mUri = uri;
        mOffset = offset;
        mRawTracking = rawTracking;
    }

    /**
     * @return URI where the client should send the tracking event to.
     */
    public URI getUri() {
        return mUri;
    }

    /**
     * Offset of the tracking event.
     *
     * @return Offset of the event. Returned value can be {@link #INVALID_OFFSET} if no offset was spacified.
     */
    public long getOffset() {
        return mOffset;
    }

    /**
     * @return Raw tracking event, as createad from the parser.
     */
    public T getRawEvent() {
        return mRawTracking;
    }

    @Override
    public String toString() {
        return "TrackingEvent{" + "mUri=" + mUri + ", mOffset=" + mOffset + ", mRawTracking=" + mRawTracking + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        // Only the exact runtime class is compared, and T is erased, so events with different raw
        // types are told apart only by the equals of the raw event.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TrackingEvent<?> that = (TrackingEvent<?>) o;

        if (mOffset != that.mOffset) {
            return false;
        }
        // Objects.equals makes two null URIs equal, which matches hashCode hashing a null URI as
        // 0.
        if (!Objects.equals(mUri, that.mUri)) {
            return false;
        }
        return Objects.equals(mRawTracking, that.mRawTracking);
    }

    @Override
    public int hashCode() {
        int result = mUri != null ? mUri.hashCode() : 0;
        // Folds the 64-bit offset into 32 bits the same way Long.hashCode does. For
        // INVALID_OFFSET, 0x8000000000000000 ^ 0x80000000 truncates to Integer.MIN_VALUE.
        result = 31 * result + (int) (mOffset ^ (mOffset >>> 32));
        result = 31 * result + (mRawTracking != null ? mRawTracking.hashCode() : 0);
        return result;
    }
}
