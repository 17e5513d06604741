/*
 * Reads a thumbnailURL element: its type, width, height and bandwidth attributes first, then its
 * text content as the URL. Attributes must be read before the text event, because once the parser
 * moves past the start tag its attributes are no longer available.
 */
package com.brightcove.iab.ssai;

import com.brightcove.iab.impl.XppBase;

import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ThumbnailURL extends XppBase {

  private static final String HEIGHT = "height";
  private static final String WIDTH = "width";
  private static final String BANDWIDTH = "bandwidth";
  private static final String TYPE = "type";

  private String type;

  private String url;

  private int width;

  private int height;

  private int bandwidth;

  public String getType() {
    return type;
  }

  public String getUrl() {
    return url;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public int getBandwidth() {
    return bandwidth;
  }

  public static final String TAG = "thumbnailURL";

  public ThumbnailURL(final XmlPullParser xpp) {
    super(xpp);
    attributeNameList.addAll(Arrays.<String> asList(TYPE, WIDTH, HEIGHT, BANDWIDTH));

  }

  @Override
  protected final void parse() throws XmlPullParserException {
    for (int i = 0; i < xpp.getAttributeCount(); i++) {
        // Names are lowercased before matching the lowercase constants, so Width or BANDWIDTH are
        // accepted too.
        String attributeName = xpp.getAttributeName(i).toLowerCase();
      final String attributeValue = xpp.getAttributeValue(i);
      switch (attributeName) {
        case TYPE:
          type = attributeValue;
          break;
        case WIDTH:
          // An absent attribute leaves the int at 0, while one that is present but not a number,
          // such as 12px, becomes -1.
          width = getIntegerValue(attributeValue);
          break;
        case HEIGHT:
          height = getIntegerValue(attributeValue);
          break;
        case BANDWIDTH:
          bandwidth = getIntegerValue(attributeValue);
          break;

        default:
          processUnexpectedAttribute(attributeName);
          break;
      }
    }

    int eventType = getNextTextEvent();

    url = getXppText();

    finish(eventType, TAG);
  }

  /**
   * Maps null or non-numeric input to -1; for example 640 gives 640 and 12.5 gives -1.
   */
  private int getIntegerValue(final String value) {
    int result;
    try {
      result = Integer.parseInt(value);
    } catch (NumberFormatException | NullPointerException e) {
      result = -1;
    }
    return result;
  }
}
