/*
 * Parses a ClientOptions element into four Boolean flags. parse walks the child elements while
 * start tags keep coming and converts each known child's text with Boolean.valueOf. It sends
 * unknown names to processUnexpectedElement and fills any flag left unset with a default before
 * calling finish. createWithDefaultValues sets the same defaults directly for the case where there
 * is no element to parse: the three display flags off and clientOnlyTracking on.
 */
package com.brightcove.iabparser.ssai;

import com.brightcove.iabparser.impl.XppBase;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * <p>Represents &lt;ClientOptions&gt; element inside Player.</p>
 */
public class ClientOptions extends XppBase {

    public static final String TAG = "ClientOptions";

    static final String VALUE_SHOW_AD_REMAINING_TIME = "showAdRemainingTime";
    static final String VALUE_SHOW_AD_BREAK_REMAINING_TIME = "showAdBreakRemainingTime";
    static final String VALUE_SHOW_NUMBER_OF_REMAINING_ADS = "showNumberOfRemainingAds";
    static final String VALUE_CLIENT_ONLY_TRACKING = "clientOnlyTracking";

    private Boolean showAdRemainingTime;
    private Boolean showAdBreakRemainingTime;
    private Boolean showNumberOfRemainingAds;
    private Boolean clientOnlyTracking;

    /**
     * Builds an instance without reading anything from the parser. Player calls it when a Player
     * element has no ClientOptions child, so these defaults must match the ones applied at the end
     * of parse.
     */
    static ClientOptions createWithDefaultValues(XmlPullParser xpp) {
        ClientOptions clientOptions = new ClientOptions(xpp);
        clientOptions.showAdRemainingTime = Boolean.FALSE;
        clientOptions.showAdBreakRemainingTime = Boolean.FALSE;
        clientOptions.showNumberOfRemainingAds = Boolean.FALSE;
        clientOptions.clientOnlyTracking = Boolean.TRUE;

        return clientOptions;
    }

    /**
     * Constructor.
     *
     * @param xpp XMLPullParser.
     */
    public ClientOptions(XmlPullParser xpp) {
        super(xpp);
    }

    public Boolean getShowAdRemainingTime() {
        return showAdRemainingTime;
    }

    public Boolean getShowAdBreakRemainingTime() {
        return showAdBreakRemainingTime;
    }

    public Boolean getShowNumberOfRemainingAds() {
        return showNumberOfRemainingAds;
    }

    public Boolean getClientOnlyTracking() {
        return clientOnlyTracking;
    }

    /**
     * Standard implementation of {@link XppBase#parse()}.
     *
     * @throws XmlPullParserException An XML parsing exception occurred.
     */
    @Override
    protected void parse() throws XmlPullParserException {
        int eventType = getNextElementEvent();

        // An element with no children fails this test at once, so every field reaches the defaults
        // step below still null.
        while (eventType == XmlPullParser.START_TAG) {
            String name = xpp.getName();
            switch (name) {

                case VALUE_SHOW_AD_REMAINING_TIME:
                    String adRemainingTimeString = getElement(VALUE_SHOW_AD_REMAINING_TIME,
                            this.showAdRemainingTime);
                    // Boolean.valueOf returns true only for the text true in any letter case, so
                    // TRUE gives true, while yes, 1 or a null string give false.
                    this.showAdRemainingTime = Boolean.valueOf(adRemainingTimeString);
                    break;

                case VALUE_SHOW_AD_BREAK_REMAINING_TIME:
                    String adBreakRemainingTimeString = getElement(
                            VALUE_SHOW_AD_BREAK_REMAINING_TIME, this.showAdBreakRemainingTime);
                    this.showAdBreakRemainingTime = Boolean.valueOf(adBreakRemainingTimeString);
                    break;

                case VALUE_SHOW_NUMBER_OF_REMAINING_ADS:
                    String numberOfRemAdsString = getElement(VALUE_SHOW_NUMBER_OF_REMAINING_ADS,
                            this.showNumberOfRemainingAds);
                    this.showNumberOfRemainingAds = Boolean.valueOf(numberOfRemAdsString);
                    break;

                case VALUE_CLIENT_ONLY_TRACKING:
                    String clientOnlyTrackingString = getElement(VALUE_CLIENT_ONLY_TRACKING,
                            this.clientOnlyTracking);
                    // Any text other than true parses as false, so a body of yes turns this flag
                    // off even though its default is TRUE.
                    this.clientOnlyTracking = Boolean.valueOf(clientOnlyTrackingString);
                    break;

                default:
                    processUnexpectedElement(name);
                    break;
            }

            eventType = getNextElementEvent();
        }

        // A field that is still null here had no matching child. Each one is passed to
        // verifyNotNullOrDefault with the same default that createWithDefaultValues uses, which
        // keeps the parsed path and the default path consistent.
        showAdRemainingTime = verifyNotNullOrDefault(showAdRemainingTime, Boolean.FALSE);
        showAdBreakRemainingTime = verifyNotNullOrDefault(showAdBreakRemainingTime, Boolean.FALSE);
        showNumberOfRemainingAds = verifyNotNullOrDefault(showNumberOfRemainingAds, Boolean.FALSE);
        clientOnlyTracking = verifyNotNullOrDefault(clientOnlyTracking, Boolean.TRUE);

        finish(eventType, TAG);
    }
}
