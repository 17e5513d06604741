package com.brightcove.iabparser.ssai;

import com.brightcove.iabparser.impl.XppBase;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * <p>Represents &lt;RequestParameters&gt; element inside &lt;Extensions&gt; element.</p>
 */
public class RequestParameters extends XppBase {

    /**
     * parse adds nothing to this list, so it stays empty.
     */
    private final List<Parameter> parameterList = new ArrayList<>();

    /**
     * Constructor.
     *
     * @param xpp XMLPullParser.
     */
    public RequestParameters(XmlPullParser xpp) {
        super(xpp);
    }

    public List<Parameter> getParameterList() {
        return parameterList;
    }

    /**
     * Standard implementation of {@link XppBase#parse()}.
     *
     * @throws XmlPullParserException An XML parsing exception occurred.
     */
    @Override
    protected final void parse() throws XmlPullParserException {
        // Any element handled by this class ends parsing with an exception that names the current
        // tag.
        String name = xpp.getName();
        String message = "Unsupported <Extensions> element: <%s>.";

        message = String.format(message, name);
        throwException(message, null);
    }
}
