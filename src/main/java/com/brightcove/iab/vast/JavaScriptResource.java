package com.brightcove.iab.vast;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class corresponds to the XML element JavaScript Creative Resource.
 */
public class JavaScriptResource extends BaseResource {

    public static final String TAG = JavaScriptResource.class.getSimpleName();

    /**
     * The "apiFramework" attribute.
     */
    private String apiFramework;

    /**
     * The "browserOptional" attribute.
     */
    protected boolean browserOptional;

    /**
     * {@inheritDoc}
     */
    public JavaScriptResource(XmlPullParser xpp) {
        super(xpp);
    }

    /**
     * @return the apiFramework.
     */
    public String getApiFramework() {
        return apiFramework;
    }

    /**
     * @return whether the browser optional.
     */
    public boolean isBrowserOptional() {
        return browserOptional;
    }

    @Override
    public String getElementName() {
        // The simple class name serves as the element name, so renaming the class changes the name
        // reported.
        return TAG;
    }

    /**
     * Parses a JavaScriptResource XML element.
     * @throws XmlPullParserException
     */
    @Override
    protected final void parse() throws XmlPullParserException {

        // Attributes must be read before super.parse(), because XmlPullParser exposes them only on
        // the start tag.
        for (int i = 0; i < xpp.getAttributeCount(); ++i) {
            final String name = xpp.getAttributeName(i);
            final String value = xpp.getAttributeValue(i);
            switch (name) {
                case "apiFramework":
                    apiFramework = value;
                    break;
                case "browserOptional":
                    // parseBoolean is true only for "true" in any letter case. "1", "yes" or an
                    // absent attribute all leave false.
                    browserOptional = Boolean.parseBoolean(value);
                    break;
                default:
                    processUnexpectedAttribute(name);
            }
        }

        super.parse();
    }


}
