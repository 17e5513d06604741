/*
 * Parses a Player element by passing its ClientOptions and TimingData children to their own
 * classes through getElement, and sends any other name to processUnexpectedElement. After the loop
 * it makes sure a ClientOptions instance exists. timingData stays null when its child is absent.
 */
package com.brightcove.iabparser.ssai;

import com.brightcove.iabparser.impl.XppBase;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * <p>Represents &lt;Player&gt; element with its ClientOptions and TimingData children.</p>
 */
public class Player extends XppBase {

    public static final String TAG = "Player";

    private ClientOptions clientOptions;
    private TimingData timingData;

    /**
     * Constructor.
     *
     * @param xpp XMLPullParser.
     */
    public Player(XmlPullParser xpp) {
        super(xpp);
    }

    public ClientOptions getClientOptions() {
        return clientOptions;
    }

    public TimingData getTimingData() {
        return timingData;
    }

    /**
     * Standard implementation of {@link XppBase#parse()}.
     *
     * @throws XmlPullParserException An XML parsing exception occurred.
     */
    @Override
    protected void parse() throws XmlPullParserException {
        int eventType = getNextElementEvent();

        while (eventType == XmlPullParser.START_TAG) {

            String name = xpp.getName();
            switch (name) {

                case "ClientOptions":
                    clientOptions = getElement(name, ClientOptions.class, clientOptions);
                    break;

                case "TimingData":
                    timingData = getElement(name, TimingData.class, this.timingData);
                    break;

                default:
                    processUnexpectedElement(name);
                    break;
            }

            eventType = getNextElementEvent();
        }

        // Without a ClientOptions child, this builds one with createWithDefaultValues. As a result
        // getClientOptions returns non-null after a parse, unlike getTimingData, which can return
        // null.
        if (clientOptions == null) {
            clientOptions = ClientOptions.createWithDefaultValues(xpp);
        }

        finish(eventType, TAG);
    }
}
