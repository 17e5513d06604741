package com.brightcove.ssai.live;

import com.brightcove.iabparser.common.Extensions;
import com.brightcove.iabparser.ssai.TimingData;
import com.brightcove.iabparser.vmap.VMAP;
import com.brightcove.player.view.BaseVideoView;
import com.brightcove.ssai.ad.AdBreak;
import com.brightcove.ssai.ad.AdBreakMapper;
import com.brightcove.ssai.ad.AdPod;
import com.brightcove.ssai.timeline.Timeline;

/**
 * Places the ad pod an ID3 frame tells of on a live timeline. The player hands a frame over when
 * its playhead reaches it, and the frame's timing says how far into the ad break that is.
 */
public class TimedAdPodMapper {

    private final Timeline mTimeline;
    private final BaseVideoView mBaseVideoView;

    /**
     * @param baseVideoView the view whose playhead is at the frame being mapped
     */
    public TimedAdPodMapper(Timeline timeline, BaseVideoView baseVideoView) {
        mTimeline = timeline;
        mBaseVideoView = baseVideoView;
    }

    /**
     * @param vmap the frame's VMAP: its breaks hold the pod's ads, its Extensions/Player the timing
     * @return the pod, started the elapsed break time (duration less remaining) before the
     * playhead, its breaks laid one after another as {@link AdBreak#create} lays them for video
     * on demand; null when the frame is not in an ad segment or tells of no ad time
     */
    public AdPod map(VMAP vmap) {
        Extensions extensions = vmap.getExtensions();
        TimingData timingData = extensions == null || extensions.getPlayer() == null ? null
                : extensions.getPlayer().getTimingData();
        if (timingData == null || timingData.getSegmentType() != TimingData.SegmentType.AD) {
            return null;
        }
        long elapsed = 0;
        if (timingData.getAdBreakDurationMs() >= 0 && timingData.getAdBreakRemainingMs() >= 0) {
            elapsed = timingData.getAdBreakDurationMs() - timingData.getAdBreakRemainingMs();
        }
        long position = mBaseVideoView.getCurrentPosition() - elapsed;
        AdPod adPod = AdPod.create(mTimeline.getContentPlayheadPosition(position));
        AdBreakMapper adBreakMapper = new AdBreakMapper(0, 0);
        for (com.brightcove.iabparser.vmap.AdBreak vmapAdBreak : vmap.getAdBreakList()) {
            AdBreak adBreak = AdBreak.create(position, vmapAdBreak, adBreakMapper);
            adPod.addAdBreak(adBreak);
            position = adBreak.getAbsoluteEndPosition();
        }
        return adPod.getDuration() > 0 ? adPod : null;
    }
}
