package com.brightcove.iab.vast;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class corresponds to the XML element Executable Creative Resource.
 */
public class ExecutableResource extends BaseResource {

    public static final String TAG = ExecutableResource.class.getSimpleName();

    /**
     * The "apiFramework" attribute.
     */
    private String apiFramework;

    /**
     * The "type" attribute.
     */
    private String type;

    /**
     * {@inheritDoc}
     */
    public ExecutableResource(final XmlPullParser xpp) {
        super(xpp);
    }

    /**
     * @return the apiFramework.
     */
    public String getApiFramework() {
        return apiFramework;
    }

    /**
     * @return the type.
     */
    public String getType() {
        return type;
    }

    @Override
    public String getElementName() {
        // The simple class name serves as the element name, so renaming the class changes the name
        // reported.
        return TAG;
    }

    /**
     * Parses an ExecutableResource XML element.
     * @throws XmlPullParserException
     */
    @Override
    protected final void parse() throws XmlPullParserException {

        // Attributes are read first, while the parser is still on the start tag. XmlPullParser
        // exposes them only there, and super.parse() takes over the element after this.
        for (int i = 0; i < xpp.getAttributeCount(); ++i) {
            final String name = xpp.getAttributeName(i);
            final String value = xpp.getAttributeValue(i);
            switch (name) {
                case "apiFramework":
                    apiFramework = value;
                    break;
                case "type":
                    type = value;
                    break;
                default:
                    processUnexpectedAttribute(name);
            }
        }

        super.parse();
    }


}
