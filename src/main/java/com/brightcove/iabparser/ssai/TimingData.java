/*
 * Parses a timing element whose child elements each hold one value (break duration, remaining
 * times, ad count, ad index, source and segment type) into typed fields. parse walks the sibling
 * start tags and converts each child's text with Long.valueOf, Integer.valueOf or
 * SegmentType.fromString. After the loop it gives an absent segment type the UNSUPPORTED value and
 * passes every other field to verifyNotNullOrDefault, with UNSPECIFIED or an empty string as the
 * fallback. Only then does it call finish.
 */
package com.brightcove.iabparser.ssai;

import com.brightcove.iabparser.impl.XppBase;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TimingData extends XppBase {
	
	// Purpose
	public static final String TAG = "TimingData";
	
	// Values
	private SegmentType segmentType;
	/**
	 * Fallback for every numeric field in parse; the Long fields take its longValue because this
	 * constant is an Integer.
	 */
	public static final Integer UNSPECIFIED = -1;
	private Long adBreakDurationMs;
	private Long adBreakRemainingMs;
	private Integer totalPlayableAds;
	private Long adRemainingMs;
	private Integer adIndex;
	private String currentAdSource;

	public TimingData(XmlPullParser xpp) {
        super(xpp);
    }
	
	//////////
	// Getters
	public Long getAdBreakDurationMs() { return adBreakDurationMs; }
	public Long getAdBreakRemainingMs() { return adBreakRemainingMs; }
	public SegmentType getSegmentType() { return segmentType; }
	public Integer getTotalPlayableAds() { return totalPlayableAds; }
	public Long getAdRemainingMs() { return adRemainingMs; }
	public Integer getAdIndex() { return adIndex; }
	public String getCurrentAdSource() { return currentAdSource; }
	//
	////////
	
	////////
	// Sub-elements and attributes
	static final String VALUE_AD_BREAK_DURATION_MS = "adBreakDurationMs";
	static final String VALUE_AD_BREAK_REMAINING_MS = "adBreakRemainingMs";
	static final String VALUE_SEGMENT_TYPE = "segmentType";
	static final String VALUE_TOTAL_PLAYABLE_ADS = "totalPlayableAds";
	static final String VALUE_AD_REMAINING_MS = "adRemainingMs";
	static final String VALUE_AD_INDEX = "adIndex";
	static final String VALUE_CURRENT_AD_SOURCE = "currentAdSource";
	//
	////////

	@Override
	protected void parse() throws XmlPullParserException {
		
		// Each pass handles one child start tag. The loop ends on the first event that is not a
		// START_TAG, and that event is handed to finish below.
		int event = getNextElementEvent();
		
		while (event == XmlPullParser.START_TAG) {
			
			String elementName = xpp.getName();
			switch (elementName) {
				case VALUE_AD_BREAK_DURATION_MS:
					String adBreakDurationMsString = getElement(VALUE_AD_BREAK_DURATION_MS, adBreakDurationMs);
					// Long.valueOf throws NumberFormatException on text such as "12.5" or "abc",
					// so a malformed number stops parsing here.
					adBreakDurationMs = Long.valueOf(adBreakDurationMsString);
					break;
				case VALUE_AD_BREAK_REMAINING_MS:
					String adBreakRemainingMsString = getElement(VALUE_AD_BREAK_REMAINING_MS, adBreakRemainingMs);
					adBreakRemainingMs = Long.valueOf(adBreakRemainingMsString);
					break;
				case VALUE_SEGMENT_TYPE:
					String segmentTypeString = getElement(VALUE_SEGMENT_TYPE, segmentType);
					// fromString matches case-insensitively, so "Slate" gives SLATE, while an
					// unknown word such as "bumper" gives UNSUPPORTED.
					segmentType = SegmentType.fromString(segmentTypeString);
					break;
				case VALUE_TOTAL_PLAYABLE_ADS:
					String totalPlayableAdsString = getElement(VALUE_TOTAL_PLAYABLE_ADS, totalPlayableAds);
					totalPlayableAds = Integer.valueOf(totalPlayableAdsString);
					break;
				case VALUE_AD_REMAINING_MS:
					String adRemainingMsString = getElement(VALUE_AD_REMAINING_MS, adRemainingMs);
					adRemainingMs = Long.valueOf(adRemainingMsString);
					break;
				case VALUE_AD_INDEX:
					String adIndexString = getElement(VALUE_AD_INDEX, adIndex);
					adIndex = Integer.valueOf(adIndexString);
					break;
				case VALUE_CURRENT_AD_SOURCE:
					currentAdSource = getElement(VALUE_CURRENT_AD_SOURCE, currentAdSource);
					break;
				default:
					// Children outside the seven known names are passed to
					// processUnexpectedElement, and the loop then moves on to the next sibling.
					processUnexpectedElement(elementName);
					break;
			}
			event = getNextElementEvent();
		}
		
		// Verify the values.
		segmentType = segmentType != null ? segmentType : SegmentType.UNSUPPORTED;
		validateType(VALUE_SEGMENT_TYPE, segmentType);
		// Each field is passed together with its fallback, and the Long ones need
		// UNSPECIFIED.longValue() to match their type.
		adBreakDurationMs = verifyNotNullOrDefault(adBreakDurationMs, UNSPECIFIED.longValue());
		adBreakRemainingMs = verifyNotNullOrDefault(adBreakRemainingMs, UNSPECIFIED.longValue());
		totalPlayableAds = verifyNotNullOrDefault(totalPlayableAds, UNSPECIFIED);
		adRemainingMs = verifyNotNullOrDefault(adRemainingMs, UNSPECIFIED.longValue());
		adIndex = verifyNotNullOrDefault(adIndex, UNSPECIFIED);
		currentAdSource = verifyNotNullOrDefault(currentAdSource, "");
		
		// Finish parsing.
		finish(event, TAG);
	}

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	// Inner classes
	public enum SegmentType {
		/**
		 * UNSUPPORTED is also the result for a missing or unrecognised segmentType, so callers
		 * cannot tell those cases apart from a literal "unsupported".
		 */
		UNSUPPORTED("unsupported"),
		AD("ad"),
		SLATE("slate");
		
		private final String value;
		SegmentType(String value) { this.value = value; }
		public String getValue() { return value; }
		
		/**
		 * Linear search over the three constants. A null argument matches none, because
		 * equalsIgnoreCase(null) is false, so it returns UNSUPPORTED.
		 */
		public static SegmentType fromString(String type) {
			for (SegmentType v : values()) {
				if (v.value.equalsIgnoreCase((type))) { return v; }
			}
			return UNSUPPORTED;
		}
	}
	//
	// Inner classes
	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
}
