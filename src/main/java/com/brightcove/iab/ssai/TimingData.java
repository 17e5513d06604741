/*
 * Reads a TimingData element that places playback within an ad break: segment type, break duration
 * and time remaining, ad count, current ad index and time remaining, and the current ad source.
 * parse reads the known children, then gives each value still missing a fallback: -1 (UNSPECIFIED)
 * for the numbers, an empty string for the ad source and UNSUPPORTED for the segment type.
 */
package com.brightcove.iab.ssai;

import com.brightcove.iab.impl.XppBase;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TimingData extends XppBase {

  public static final String TAG = "TimingData";

  static final String VALUE_SEGMENT_TYPE = "segmentType";
  static final String VALUE_AD_BREAK_DURATION_MS = "adBreakDurationMs";
  static final String VALUE_AD_BREAK_REMAINING_MS = "adBreakRemainingMs";
  static final String VALUE_TOTAL_PLAYABLE_ADS = "totalPlayableAds";
  static final String VALUE_AD_REMAINING_MS = "adRemainingMs";
  static final String VALUE_AD_INDEX = "adIndex";
  static final String VALUE_CURRENT_AD_SOURCE = "currentAdSource";

  /**
   * Used to represent an unspecified value in this struct.
   */
  public static final Integer UNSPECIFIED = -1;

  private Long adBreakDurationMs;

  private Long adBreakRemainingMs;

  private Integer totalPlayableAds;

  private Long adRemainingMs;

  private Integer adIndex;

  private SegmentType segmentType;

  private String currentAdSource;

  public Long getAdBreakDurationMs() {
    return adBreakDurationMs;
  }

  public Long getAdBreakRemainingMs() {
    return adBreakRemainingMs;
  }

  public SegmentType getSegmentType() {
    return segmentType;
  }

  public Integer getTotalPlayableAds() {
    return totalPlayableAds;
  }

  public Long getAdRemainingMs() {
    return adRemainingMs;
  }

  public Integer getAdIndex() {
    return adIndex;
  }

  public String getCurrentAdSource() {
    return currentAdSource;
  }

  public TimingData(final XmlPullParser xpp) {
    super(xpp);
  }

  @Override
  protected void parse() throws XmlPullParserException {
    int eventType = getNextElementEvent();
    while (eventType == XmlPullParser.START_TAG) {
      final String name = xpp.getName();

      switch (name) {
        case VALUE_AD_BREAK_DURATION_MS:
          // Number children go through Long.valueOf or Integer.valueOf, which throw
          // NumberFormatException on text that is not a plain decimal number or that lies beyond
          // the type's range.
          adBreakDurationMs = Long.valueOf(getElement(VALUE_AD_BREAK_DURATION_MS, adBreakDurationMs));
          break;

        case VALUE_AD_BREAK_REMAINING_MS:
          adBreakRemainingMs = Long.valueOf(getElement(VALUE_AD_BREAK_REMAINING_MS, adBreakRemainingMs));
          break;

        case VALUE_SEGMENT_TYPE:
          final String segmentTypeString = getElement(VALUE_SEGMENT_TYPE, segmentType);
          // Matching ignores case, and any unrecognised or null text maps to UNSUPPORTED, so AD
          // gives AD and midroll gives UNSUPPORTED.
          segmentType = SegmentType.fromString(segmentTypeString);
          break;

        case VALUE_TOTAL_PLAYABLE_ADS:
          totalPlayableAds = Integer.valueOf(getElement(VALUE_TOTAL_PLAYABLE_ADS, totalPlayableAds));
          break;

        case VALUE_AD_REMAINING_MS:
          adRemainingMs = Long.valueOf(getElement(VALUE_AD_REMAINING_MS, adRemainingMs));
          break;

        case VALUE_AD_INDEX:
          adIndex = Integer.valueOf(getElement(VALUE_AD_INDEX, adIndex));
          break;

        case VALUE_CURRENT_AD_SOURCE:
          currentAdSource = getElement(VALUE_CURRENT_AD_SOURCE, currentAdSource);
          break;

        default:
          processUnexpectedElement(name);
          break;
      }
      eventType = getNextElementEvent();
    }

    // This runs before validateType so that check never receives null when no segmentType child
    // appeared.
    segmentType = segmentType == null ? SegmentType.UNSUPPORTED : segmentType;
    validateType(VALUE_SEGMENT_TYPE, segmentType);
    // UNSPECIFIED is an Integer, so longValue() is needed for the Long fields; the int and long
    // fallbacks both equal -1.
    adBreakDurationMs = verifyNotNullOrDefault(adBreakDurationMs, UNSPECIFIED.longValue());
    adBreakRemainingMs = verifyNotNullOrDefault(adBreakRemainingMs, UNSPECIFIED.longValue());
    totalPlayableAds = verifyNotNullOrDefault(totalPlayableAds, UNSPECIFIED);
    adRemainingMs = verifyNotNullOrDefault(adRemainingMs, UNSPECIFIED.longValue());
    adIndex = verifyNotNullOrDefault(adIndex, UNSPECIFIED);
    currentAdSource = verifyNotNullOrDefault(currentAdSource, "");

    finish(eventType, TAG);
  }

  /**
   * Segment kinds with their lowercase text forms; UNSUPPORTED is also the result for unknown
   * text.
   */
  public enum SegmentType {
    UNSUPPORTED("unsupported"), AD("ad"), SLATE("slate");

    private final String value;

    SegmentType(final String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }

    /**
     * Scans values() in declaration order and returns the first whose text equals the input
     * ignoring case; null never matches, since equalsIgnoreCase(null) is false.
     */
    public static SegmentType fromString(final String value) {
      for (SegmentType type : values()) {
        if (type.value.equalsIgnoreCase(value)) {
          return type;
        }
      }
      return UNSUPPORTED;
    }
  }
}
