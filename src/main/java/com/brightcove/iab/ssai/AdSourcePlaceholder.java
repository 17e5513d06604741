/*
 * Reads an AdSourcePlaceholder element from the pull parser and collects its durationMs and
 * adSource child values into nullable fields, which stay null when that child is absent. parse
 * walks child start tags until the element ends, then hands the final event to finish.
 */
package com.brightcove.iab.ssai;

import com.brightcove.iab.impl.XppBase;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AdSourcePlaceholder extends XppBase {

  public static final String TAG = "AdSourcePlaceholder";

  static final String VALUE_DURATION_MS = "durationMs";
  static final String VALUE_AD_SOURCE = "adSource";

  private Long durationMs;
  private String adSource;

  public Long getDurationMs() {
    return durationMs;
  }

  public String getAdSource() {
    return adSource;
  }

  public AdSourcePlaceholder(final XmlPullParser xpp) {
    super(xpp);
  }

  @Override
  protected void parse() throws XmlPullParserException {
    int eventType = getNextElementEvent();
    while (eventType == XmlPullParser.START_TAG) {
      final String name = xpp.getName();

      switch (name) {
        case VALUE_DURATION_MS:
          // The element text goes through Long.valueOf, so text that is not a plain decimal long
          // throws NumberFormatException instead of leaving the field null.
          durationMs = Long.valueOf(getElement(VALUE_DURATION_MS, durationMs));
          break;

        case VALUE_AD_SOURCE:
          adSource = getElement(VALUE_AD_SOURCE, adSource);
          break;

        default:
          processUnexpectedElement(name);
          break;
      }
      eventType = getNextElementEvent();
    }

    finish(eventType, TAG);
  }

  @Override
  public String toString() {
    return "AdSourcePlaceholder{" +
            "durationMs=" + durationMs +
            ", adSource='" + adSource + '\'' +
            '}';
  }
}
