package com.brightcove.iabparser.vast;

/**
 * The ids and the duration of one creative, as collected by AdBreak.
 */
public class CreativeInfo {

    private final String creativeId;

    private final String adId;

    private final long durationUs;

    public CreativeInfo(String creativeId, String adId, long durationUs) {
        this.creativeId = creativeId;
        this.adId = adId;
        this.durationUs = durationUs;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public String getAdId() {
        return adId;
    }

    public long getDurationUs() {
        return durationUs;
    }

    /**
     * Converts microseconds to whole milliseconds: 15,000,000 us gives 15000.
     */
    public int getDuration() {
        return (int) (durationUs / 1000);
    }
}
