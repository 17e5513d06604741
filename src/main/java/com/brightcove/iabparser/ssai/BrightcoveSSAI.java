package com.brightcove.iabparser.ssai;

import android.util.Log;

import com.brightcove.iabparser.impl.XppBase;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class represents the attributes of an SSAI extension element.
 */
public abstract class BrightcoveSSAI extends XppBase {

    private static final String TAG = BrightcoveSSAI.class.getSimpleName();
    private String contentLength;
    private long contentLengthUs;
    private long payloadLengthUs;
    private String contentUri;
    protected String ttl;
    private String payloadLength;
    private String contextId;
    private String contentType;

    /**
     * Attribute names are matched case-sensitively and in lower case, so "contentLength" would go
     * to processUnexpectedAttribute.
     */
    BrightcoveSSAI(XmlPullParser xpp) {
        super(xpp);
        attributeNameList.addAll(Arrays.asList(
                "ttl",
                "contenturi",
                "contentlength",
                "payloadlength",
                "contextid",
                "contenttype"));
    }

    @Override
    protected final void parse() throws XmlPullParserException {

        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            String name = xpp.getAttributeName(i);
            String value = xpp.getAttributeValue(i);

            switch (name) {
                case "ttl":
                    ttl = value;
                    break;
                case "contenturi":
                    contentUri = value;
                    break;
                case "contentlength":
                    contentLength = value;
                    break;
                case "payloadlength":
                    payloadLength = value;
                    break;
                case "contextid":
                    contextId = value;
                    break;
                case "contenttype":
                    contentType = value;
                    break;
                default:
                    processUnexpectedAttribute(name);
                    break;
            }
        }

        // Both lengths are derived only after the whole attribute loop, so attribute order in the
        // XML does not matter. A missing attribute yields Long.MAX_VALUE.
        contentLengthUs = calculateLengthUs(contentLength);
        payloadLengthUs = calculateLengthUs(payloadLength);

        // Subclasses supply the closing element name through getExtensionName, so one parse body
        // serves each extension variant.
        finish(getExtensionName());
    }

    /**
     * Converts a duration in seconds to microseconds.
     *
     * @param duration   The length duration value, in seconds.
     * @return length in microseconds, or Long.MAX_VALUE if the value could not be parsed.
     */
    @SuppressWarnings({"PMD.AvoidReassigningParameters", "PMD.AvoidInstantiatingObjectsInLoops"})
    private long calculateLengthUs(String duration) {
        // Long.MAX_VALUE is returned for null, empty or unmatched input, and when parsing throws.
        long length = Long.MAX_VALUE;

        try {
            boolean goodValueReceived = duration != null && duration.length() > 0;

            if (goodValueReceived) {
                // seconds with four decimal places
                Pattern pattern = Pattern.compile("(\\d+)\\.(\\d{4})");
                Matcher matcher = pattern.matcher(duration);

                if (matcher.matches()) {
                    // Four decimals are ten-thousandths of a second, so each counts 100 us.
                    // "12.3456" gives 12 * 1000000 + 3456 * 100 = 12345600 us.
                    length = Long.parseLong(matcher.group(1)) * SECOND_IN_MICROSECONDS
                            + Long.parseLong(matcher.group(2)) * 100;
                } else {
                    // seconds with three decimal places
                    pattern = Pattern.compile("(\\d+)\\.(\\d{3})");
                    matcher = pattern.matcher(duration);
                    if (matcher.matches()) {
                        // Three decimals are milliseconds, so each counts 1000 us. "12.345" gives
                        // 12345000 us.
                        length = Long.parseLong(matcher.group(1)) * SECOND_IN_MICROSECONDS
                                + Long.parseLong(matcher.group(2)) * MILLIS_IN_MICROSECONDS;
                    } else {
                        // leading whole seconds
                        pattern = Pattern.compile("(\\d+)");
                        matcher = pattern.matcher(duration);
                        // lookingAt needs only a leading match, so "12.5" or "12s" both give
                        // 12000000 us and the rest of the string is dropped.
                        if (matcher.lookingAt()) {
                            length = Long.parseLong(matcher.group(1)) * SECOND_IN_MICROSECONDS;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Digit runs too long for a long make parseLong throw, which lands here and leaves the
            // MAX_VALUE result.
            Log.w(TAG, "There was a problem parsing the string duration " + duration, e);
        }

        return length;
    }

    public String getTtl() {
        return ttl;
    }

    public String getContentLength() {
        return contentLength;
    }

    public long getContentLengthUs() {
        return contentLengthUs;
    }

    public long getPayloadLengthUs() {
        return payloadLengthUs;
    }

    /**
     * Returns the content length in milliseconds, or -1 when the content length holds the
     * sentinel value of Long.MAX_VALUE (absent or unparsable).
     *
     * @return Value of the duration, in milliseconds
     */
    public int getContentlengthAsPosition() {
        long result = -1;
        // A content length of Long.MAX_VALUE maps to -1. Any other value is truncated to
        // milliseconds, so 12345600 us gives 12345.
        if (contentLengthUs != Long.MAX_VALUE) {
            result = contentLengthUs / MILLIS_IN_MICROSECONDS;
        }
        return (int)result;
    }

    /**
     * Returns the value of the contenturi attribute.
     *
     * @return the content URI.
     */
    public String getContentUri() {
        return contentUri;
    }

    /**
     * @deprecated Use {@link #getContentUri()} instead.
     */
    @Deprecated
    public String getContenturi() {
        return getContentUri();
    }

    public String getPayloadLength() {
        return payloadLength;
    }

    /**
     * @deprecated Use {@link #getPayloadLength()} instead.
     */
    @Deprecated
    public String getPayloadlength() {
        return getPayloadLength();
    }

    public String getContextId() {
        return contextId;
    }

    /**
     * @deprecated Use {@link #getContextId()} instead.
     */
    @Deprecated
    public String getContextid() {
        return getContextId();
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * @deprecated Use {@link #getContentType()} instead.
     */
    @Deprecated
    public String getContenttype() {
        return getContentType();
    }

    /**
     * This name is the one parse passes to finish, so it must match the element this subclass is
     * built for.
     */
    protected abstract String getExtensionName();
}
