/*
 * Reads a thumbnailURL element's type, width, height and bandwidth attributes, then takes its text
 * content as the URL. Attribute names are lowercased before matching. The numeric attributes go
 * through getIntegerValue, which maps bad input to -1. An absent numeric attribute leaves its
 * field at 0, so 0 means missing and -1 means unparsable.
 */
package com.brightcove.iabparser.ssai;

import com.brightcove.iabparser.impl.XppBase;

import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * <p>Represents a &lt;thumbnailURL&gt; element.</p>
 */
public class ThumbnailURL extends XppBase {

    public static final String TAG = "thumbnailURL";

    private static final String TYPE = "type";
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";
    private static final String BANDWIDTH = "bandwidth";

    private String type;
    private String url;
    private int width;
    private int height;
    private int bandwidth;

    /**
     * This tag includes urls of thumbnails with specified width, height, bandwidth.
     *
     * @param xpp XMLPullParser.
     */
    public ThumbnailURL(XmlPullParser xpp) {
        super(xpp);
        attributeNameList.addAll(Arrays.asList(TYPE, WIDTH, HEIGHT, BANDWIDTH));
    }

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

    /**
     * Standard implementation of {@link XppBase#parse()}.
     *
     * @throws XmlPullParserException An XML parsing exception occurred.
     */
    @Override
    protected final void parse() throws XmlPullParserException {
        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            // Lowercasing lets Width or BANDWIDTH match the lowercase constants. Unexpected names
            // are also reported in their lowercased form.
            String name = xpp.getAttributeName(i).toLowerCase();
            String value = xpp.getAttributeValue(i);

            switch (name) {
                case TYPE:
                    type = value;
                    break;
                case WIDTH:
                    width = getIntegerValue(value);
                    break;
                case HEIGHT:
                    height = getIntegerValue(value);
                    break;
                case BANDWIDTH:
                    bandwidth = getIntegerValue(value);
                    break;
                default:
                    processUnexpectedAttribute(name);
                    break;
            }
        }

        // Attributes must be read before this call, because once the parser moves past the start
        // tag its attribute accessors no longer describe this element.
        int eventType = getNextTextEvent();
        this.url = getXppText();

        finish(eventType, TAG);
    }

    /**
     * Parses a decimal int and returns -1 for null or non-numeric text: "640" gives 640, while
     * "640px" and "12.5" give -1.
     */
    private int getIntegerValue(String value) {
        int integerValue;
        try {
            integerValue = Integer.parseInt(value);
        } catch (NumberFormatException | NullPointerException exception) {
            integerValue = -1;
        }
        return integerValue;
    }
}
