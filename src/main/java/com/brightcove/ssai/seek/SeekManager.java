package com.brightcove.ssai.seek;

import com.brightcove.player.event.AbstractComponent;
import com.brightcove.player.event.Emits;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.event.ListensFor;
import com.brightcove.ssai.timeline.Timeline;

import java.util.HashSet;
import java.util.Set;

/**
 * Manager in charge of controlling seeks from the Seekbar.
 */
@Emits(events = "seekTo")
@ListensFor(events = { "seekTo", "didSeekTo" })
public class SeekManager extends AbstractComponent {

    // A HashSet ignores duplicate listeners and gives no notification order.
    private Set<SeekListener> mSeekListeners = new HashSet<>();
    private Timeline mTimeline;

    /**
     * {@link SeekManager} constructor.
     *
     * @param eventEmitter to register listeners.
     * @param timeline current timeline.
     */
    public SeekManager(EventEmitter eventEmitter, Timeline timeline) {
        super(eventEmitter, SeekManager.class);

        mTimeline = timeline;

        EventListener seekHandler = new SeekHandler();
        // One handler serves both events and dispatches on the event type.
        addListener("seekTo", seekHandler);
        addListener("didSeekTo", seekHandler);
    }

    @Override
    public void removeListeners() {
        super.removeListeners();
        // Seek listeners are cleared too, so none is notified once the event listeners are
        // removed.
        removeAllSeekListeners();
    }

    /**
     * Add a new {@linkplain SeekListener}.
     *
     * @param seekListener to be added
     * @return true if the seek listener was successfully added, otherwise false
     */
    public boolean addSeekListener(SeekListener seekListener) {
        return mSeekListeners.add(seekListener);
    }

    /**
     * Remove a {@linkplain SeekListener}.
     *
     * @param seekListener to be removed
     * @return true if the seek listener was successfully removed, otherwise false
     */
    public boolean removeSeekListener(SeekListener seekListener) {
        return mSeekListeners.remove(seekListener);
    }

    /**
     * Remove all the installed {@linkplain SeekListener}.
     */
    public void removeAllSeekListeners() {
        mSeekListeners.clear();
    }

    /**
     * Notify all {@linkplain SeekListener} that a seek to operation has been triggered.
     *
     * @param absoluteEndPosition the final seek position
     */
    private void notifySeekStarted(long absoluteEndPosition) {
        // Each listener receives the seek position read from the intercepted event.
        for (SeekListener listener : mSeekListeners) {
            listener.onSeekTo(absoluteEndPosition);
        }
    }

    /**
     * Notify all {@linkplain SeekListener} that a seek to operation completed.
     */
    private void notifySeekEnded() {
        for (SeekListener listener : mSeekListeners) {
            listener.onSeekEnd();
        }
    }

    /**
     * Restore the seek, so it will be processed correctly by Brightcove Player.
     *
     * @param event to be updated
     * @param absolutePlayheadPositionMs player position to be sent
     */
    private void restoreSeek(Event event, long absolutePlayheadPositionMs) {
        // The converted position goes under both the int and long keys, so readers of either form
        // see the same value.
        long adRelativePosition = mTimeline.getRelativePlayheadPosition(absolutePlayheadPositionMs);
        event.properties.put("originalSeekPosition", adRelativePosition);
        event.properties.put("originalSeekPositionLong", adRelativePosition);
    }

    /**
     * {@linkplain Event} handler to process the seekTo and didSeekTo events.
     */
    private class SeekHandler implements EventListener {

        @Override
        public void processEvent(Event event) {
            String type = event.getType();

            switch (type) {
                case "seekTo":
                    handleSeekToEvent(event);
                    break;

                case "didSeekTo":
                    // didSeekTo only signals completion; none of its properties are read.
                    notifySeekEnded();
                    break;
            }
        }

        /**
         * Trigger seek to operation in case the user has not completed an ad pod seek.
         *
         * @param event to be processed
         */
        private void handleSeekToEvent(Event event) {

            // Events that already carry an original seek position are left untouched
            if (event.properties.containsKey("originalSeekPosition") || event.properties.containsKey("originalSeekPositionLong")) {
                // Seeks emitted by TimelineManager.jumpTo carry these keys, so returning here
                // keeps them from being intercepted again and looping.
                return;
            }

            long newRelativeSeekPosition;
            // The long key is preferred. The int key is read only when the long one is absent.
            if (event.properties.containsKey("restoreSeekPositionLong")) {
                 newRelativeSeekPosition = event.getLongProperty("restoreSeekPositionLong");
            } else {
                 newRelativeSeekPosition = event.getIntegerProperty("restoreSeekPosition");
            }

            if (newRelativeSeekPosition == -1) {
                // No restore position: stop this seek and notify the listeners.
                event.preventDefault();
                event.stopPropagation();

                if (event.properties.containsKey("seekPositionLong")) {
                    newRelativeSeekPosition = event.getLongProperty("seekPositionLong");
                } else {
                    newRelativeSeekPosition = event.getIntegerProperty("seekPosition");
                }

                // The default seek was cancelled above, so the listeners must emit their own
                // seekTo for the player to move.
                notifySeekStarted(newRelativeSeekPosition);

            } else {
                // Restore position present: put the original seek position back on the event.
                restoreSeek(event, newRelativeSeekPosition);
            }
        }
    }
}
