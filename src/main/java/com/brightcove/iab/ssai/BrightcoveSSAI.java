package com.brightcove.iab.ssai;

import android.util.Log;

import com.brightcove.iab.impl.XppBase;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents a Brightcove SSAI extension node.
 */
public abstract class BrightcoveSSAI extends XppBase {

  private static final String TAG = BrightcoveSSAI.class.getSimpleName();

  private long contentLengthUs;

  private long payloadLengthUs;

  protected String ttl;

  private String contentLength;

  private String contentUri;

  private String payloadLength;

  private String contextId;

  private String contentType;

  /**
   * Gets the length of time, in MICROSECONDS, represented by the content of the {@code contentlength} attribute.
   *
   * @return the length of the content, or {@link Long#MAX_VALUE} if the contentlength attribute was absent
   * @see #calculateLengthUs(String)
   */
  public long getContentLengthUs() {
    return contentLengthUs;
  }

  /**
   * Gets the length of time, in MICROSECONDS, represented by the content of the {@code payloadlength} attribute.
   *
   * @return the length of the payload, or {@link Long#MAX_VALUE} if the payloadlength attribute was absent
   * @see #calculateLengthUs(String)
   */
  public long getPayloadLengthUs() {
    return payloadLengthUs;
  }

  public String getTtl() {
    return ttl;
  }

  public String getContentLength() {
    return contentLength;
  }

  /**
   * Registers the six accepted attribute names. Parse matches them by exact lowercase name, so a
   * name like "contentLength" falls to processUnexpectedAttribute.
   */
  BrightcoveSSAI(final XmlPullParser xpp) {
    super(xpp);
    attributeNameList.addAll(Arrays.asList("ttl", "contenturi", "contentlength", "payloadlength", "contextid",
            "contenttype"));
  }

  @Override
  protected final void parse() throws XmlPullParserException {
    for (int i = 0; i < xpp.getAttributeCount(); i++) {
      final String attributeName = xpp.getAttributeName(i);
      final String attributeValue = xpp.getAttributeValue(i);
      switch (attributeName) {
        case "ttl":
          ttl = attributeValue;
          break;
        case "contenturi":
          contentUri = attributeValue;
          break;
        case "contentlength":
          contentLength = attributeValue;
          break;
        case "payloadlength":
          payloadLength = attributeValue;
          break;
        case "contextid":
          contextId = attributeValue;
          break;
        case "contenttype":
          contentType = attributeValue;
          break;
        default:
          processUnexpectedAttribute(attributeName);
          break;
      }
    }
    // Lengths are derived after the attribute loop, so attribute order does not matter. An absent
    // attribute yields Long.MAX_VALUE.
    contentLengthUs = calculateLengthUs(contentLength);
    payloadLengthUs = calculateLengthUs(payloadLength);
    // Closes by the subclass's extension name rather than by an event type.
    finish(getExtensionName());
  }

  /**
   * Calculates the length of time, in MICROSECONDS, represented by the given string. Supports values in the form
   * SSSS.DCDC (four fractional digits, tenths of milliseconds), SSSS.DCD (three fractional digits, milliseconds),
   * or a leading run of digits taken as whole seconds.
   *
   * @return the length of the string as a number of microseconds, or {@link Long#MAX_VALUE} if the given attribute
   * could not be calculated (either parsing error, or a null/0 length string was given).
   */
  private long calculateLengthUs(final String length) {
    // Long.MAX_VALUE is the sentinel for null, empty or unparseable input. Parse errors are
    // logged, never thrown.
    long value = Long.MAX_VALUE;

    try {
      if (length != null && length.length() > 0) {
        // A four-digit fraction is tenths of milliseconds: "12.3456" gives 12 * 1000000 + 3456 *
        // 100 = 12345600 us.
        Pattern regex = Pattern.compile("(\\d+)\\.(\\d{4})");
        Matcher matcher = regex.matcher(length);

        if (matcher.matches()) {
          // count in 00000NNN tenthOfMillis
          value = Long.parseLong(matcher.group(1)) * 1000000L + Long.parseLong(matcher
                  .group(2)) * 100L;
        } else {
// try to get in milliseconds
          regex = Pattern.compile("(\\d+)\\.(\\d{3})");
          matcher = regex.matcher(length);
          if (matcher.matches()) {
            // A three-digit fraction is milliseconds: "12.345" gives 12345000 us.
            value = Long.parseLong(matcher.group(1)) * 1000000L + Long.parseLong(matcher
                    .group(2)) * 1000L;
          } else {
            // try to get in seconds
            regex = Pattern.compile("(\\d+)");
            matcher = regex.matcher(length);
            // lookingAt needs only a leading digit run, so "12.5" and "12s" both give 12000000 us.
            // Input without leading digits keeps Long.MAX_VALUE.
            if (matcher.lookingAt()) {
              // A digit run too long for a long makes parseLong throw; the catch below then keeps
              // Long.MAX_VALUE.
              value = Long.parseLong(matcher.group(1)) * 1000000L;
            }
          }
        }
      }
    } catch (Exception e) {
      Log.w(TAG, String.format("There was a problem parsing the string duration %s", length), e);
    }
    return value;
  }

  public int getContentlengthAsPosition() {
    // Converts microseconds to milliseconds, or -1 when the length was absent or unparseable. For
    // example, 12345600 us gives 12345.
    return contentLengthUs == Long.MAX_VALUE ? -1 : (int) (contentLengthUs / 1000L);
  }

  public String getContentUri() {
    return contentUri;
  }

  @Deprecated
  public String getContenturi() {
    return getContentUri();
  }

  public String getPayloadLength() {
    return payloadLength;
  }

  @Deprecated
  public String getPayloadlength() {
    return getPayloadLength();
  }

  public String getContextId() {
    return contextId;
  }

  @Deprecated
  public String getContextid() {
    return getContextId();
  }

  public String getContentType() {
    return contentType;
  }

  @Deprecated
  public String getContenttype() {
    return getContentType();
  }

  /**
   * Subclasses supply the element name used to finish parsing.
   */
  protected abstract String getExtensionName();
}
