package com.brightcove.ssai.timeline;

import com.brightcove.iabparser.common.Extensions;
import com.brightcove.iabparser.ssai.BrightcoveSSAI;
import com.brightcove.iabparser.vmap.AdBreak;
import com.brightcove.iabparser.vmap.VMAP;
import com.brightcove.ssai.ad.AdBreakMapper;
import com.brightcove.ssai.ad.AdPod;
import com.brightcove.ssai.data.model.SSAIWrapper;
import com.brightcove.ssai.timeline.block.AdBlock;
import com.brightcove.ssai.timeline.block.ContentBlock;
import com.brightcove.ssai.timeline.block.TimelineBlock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Timeline built once from the VMAP of the given SSAIWrapper.
 */
class StaticTimeline extends AbstractTimeline {

    private long mContentLength;
    private long mPayloadLength;
    private Deque<TimelineBlock> mBlockList = new ArrayDeque<>();

    StaticTimeline(SSAIWrapper ssaiWrapper) throws Exception {
        super(ssaiWrapper);
        createTimeline();
    }

    @Override
    public long getContentLength() {
        return mContentLength;
    }

    @Override
    public long getTotalLength() {
        return mPayloadLength;
    }

    @Override
    public boolean isPlayingAd(long playheadPositionMs) {
        return super.isPlayingAd(playheadPositionMs);
    }

    @Override
    public List<Long> getAdMarkerPositions() {
        return calculateAdMarkers();
    }

    /**
     * Create the timeline for the current {@link SSAIWrapper}. It also adds the created TimelineBlocks
     * in order by start position to {@link #mBlockList}.
     */
    private void createTimeline() throws Exception {
        VMAP vmap = getSSAIWrapper().getVMAP();
        Extensions extensions = vmap.getExtensions();
        BrightcoveSSAI brightcoveSSAI = extensions.getBrightcoveSSAI();
        // VMAP lengths are in microseconds; integer division truncates to ms, e.g. 90500700 µs
        // gives 90500 ms.
        mContentLength = brightcoveSSAI.getContentLengthUs()/1000;
        mPayloadLength = brightcoveSSAI.getPayloadLengthUs()/1000;
        List<AdBreak> adBreakList = vmap.getAdBreakList();
        // Sorts the VMAP list in place. The loop below requires breaks in increasing offset order
        // to build adsOffset and the content position. Ties keep list order.
        Collections.sort(adBreakList, new SortByAbsoluteOffset());

        // adsOffset is the ms of ads placed so far; relativeTimelinePositionMs is the ms of
        // content covered so far.
        long adsOffset = 0;
        long relativeTimelinePositionMs = 0;
        for (AdBreak vmapAdBreak : adBreakList) {
            AdBreakMapper adBreakMapper = new AdBreakMapper(mContentLength, mPayloadLength);
            com.brightcove.ssai.ad.AdBreak ssaiAdBreak = com.brightcove.ssai.ad.AdBreak.create(adsOffset, vmapAdBreak, adBreakMapper);
            // Removing earlier ad time gives the content offset. With a 15000 ms break before it,
            // a break at absolute 45000 sits at content 30000.
            long adBreakOffsetMs = ssaiAdBreak.getAbsoluteStartPosition() - adsOffset;

            // A content block goes in only when there is a gap. Breaks at the same content offset
            // get none between them.
            if (adBreakOffsetMs > relativeTimelinePositionMs) {
                // Insert content block
                long contentBlockDuration = adBreakOffsetMs - relativeTimelinePositionMs;
                // Absolute start is ads before plus content before, e.g. 15000 + 10000 = 25000.
                long contentBlockOffset = adsOffset + relativeTimelinePositionMs;
                addContentBlock(contentBlockDuration, contentBlockOffset, relativeTimelinePositionMs);
                relativeTimelinePositionMs += contentBlockDuration;
            }

            // Insert ad pod block
            addAdBreak(ssaiAdBreak, adBreakOffsetMs);
            // adsOffset advances after create(), which must receive only the ad time preceding
            // this break.
            adsOffset += ssaiAdBreak.getDuration();
        }

        // Trailing content runs up to the content length. None is added if breaks already reach
        // it.
        if (relativeTimelinePositionMs < mContentLength) {
            // Insert last block
            long contentBlockDuration = mContentLength - relativeTimelinePositionMs;
            long contentBlockOffset = adsOffset + relativeTimelinePositionMs;
            addContentBlock(contentBlockDuration, contentBlockOffset, relativeTimelinePositionMs);
        }
    }

    /**
     * Add an {@link com.brightcove.ssai.ad.AdBreak} inside an {@link AdPod} for a given relative start position.
     *
     * @param adBreak to be added into the related ad pod.
     * @param relativeOffset ad pod start position
     */
    private void addAdBreak(com.brightcove.ssai.ad.AdBreak adBreak, long relativeOffset) {
        TimelineBlock lastBlock = mBlockList.peekLast();

        // Breaks at the same relative offset join one pod. Only the last block is checked, which
        // relies on the sort above.
        if (lastBlock != null && lastBlock.isAd() && lastBlock.getRelativeOffset() == relativeOffset) {
            // Existing AdBlock.
            lastBlock.getAdPod().addAdBreak(adBreak);
        } else {
            // New AdBlock
            AdPod adPod = AdPod.create(relativeOffset);
            adPod.addAdBreak(adBreak);
            AdBlock adBlock = new AdBlock(adPod);
            mBlockList.add(adBlock);
        }
    }

    /**
     * Add an {@link ContentBlock} for a given relative start position.
     *
     * @param contentDuration content block duration.
     * @param absoluteOffset content block start position from start of timeline.
     * @param relativeOffset content block relative start position from start of content.
     */
    private void addContentBlock(long contentDuration, long absoluteOffset, long relativeOffset) {
        ContentBlock contentBlock = ContentBlock.create(contentDuration, absoluteOffset, relativeOffset);
        mBlockList.addLast(contentBlock);
    }

    /**
     * Calculate the relative start position of each {@link AdPod} in the BlockList and return them
     * using a sorted {@linkplain Set} to avoid duplicated values due to multiple {@link com.brightcove.ssai.ad.AdBreak}
     * played by an ad pod.
     *
     * @return {@linkplain List<Long>} of all found ad markers.
     */
    private List<Long> calculateAdMarkers() {
        Set<Long> adMarkerOrderedSet = new TreeSet<>();

        for (TimelineBlock block : mBlockList) {
            if (block.isAd()) {
                long relativeOffset = block.getRelativeOffset();
                // Pods at 0 and at or beyond the content length get no marker.
                if (relativeOffset != 0 && relativeOffset < getContentLength()) {
                    adMarkerOrderedSet.add(block.getRelativeOffset());
                }
            }
        }

        // TreeSet order Set elements inside the set
        return new ArrayList<>(adMarkerOrderedSet);
    }

    // ---------------------------------------------------------------------------------------------
    // Package-private methods

    /**
     * @return a copy of {@linkplain #mBlockList} to forbid external modifications.
     */
    @Override
    List<TimelineBlock> getBlockList() {
        // Shallow copy: the list can be changed freely, but its blocks are shared.
        return new ArrayList<>(mBlockList);
    }

    // ---------------------------------------------------------------------------------------------
    // Inner class

    private class SortByAbsoluteOffset implements Comparator<AdBreak> {
        @Override
        public int compare(AdBreak o1, AdBreak o2) {
            int compare = 0;
            // Comparing explicitly avoids the overflow that casting a long difference to int could
            // cause.
            if (o1.getTimeOffsetUs() < o2.getTimeOffsetUs()) {
                compare = -1;
            } else if (o1.getTimeOffsetUs() > o2.getTimeOffsetUs()) {
                compare = 1;
            }
            return compare;
        }
    }
}
