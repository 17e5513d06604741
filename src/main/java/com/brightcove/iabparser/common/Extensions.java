/*
 * Reads the children of an Extensions element into typed fields and lists. parse pulls one child
 * start tag at a time through getNextElementEvent and dispatches on its name. The chosen helper
 * then consumes that child up to its end tag before the loop pulls again. Single children go
 * through getElement, runs of repeated children through the inline or wrapped list helpers, and
 * Player through a registered union. The loop stops at the first event that is not a start tag,
 * which must be the closing Extensions tag.
 */
package com.brightcove.iabparser.common;

import com.brightcove.iabparser.impl.XppBase;
import com.brightcove.iabparser.ssai.BrightcoveDebug;
import com.brightcove.iabparser.ssai.BrightcoveSSAI;
import com.brightcove.iabparser.ssai.ContentImpressions;
import com.brightcove.iabparser.ssai.DynamicDeliverySSAI;
import com.brightcove.iabparser.ssai.Parameter;
import com.brightcove.iabparser.ssai.Player;
import com.brightcove.iabparser.ssai.ThumbnailURL;
import com.brightcove.iabparser.ssai.TimedText;
import com.brightcove.iabparser.ssai.TimedTextURL;
import com.brightcove.iabparser.ssai.UnicornOnce;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Extensions extends XppBase {
    /**
     * Filled in document order; the getters return these live lists, not copies.
     */
    private final List<Extension> extensionList = new ArrayList<>();

    private ContentImpressions contentImpressions;

    private final List<Parameter> requestParameters = new ArrayList<>();
    private BrightcoveSSAI brightcoveSSAI;
    private BrightcoveDebug brightcoveDebug;

    private Player player;
    private final List<TimedTextURL> timedTextURLList = new ArrayList<>();
    private final List<TimedText> timedTextList = new ArrayList<>();
    private final List<ThumbnailURL> thumbnailURLList = new ArrayList<>();


    public List<Extension> getExtensionList() {
        return extensionList;
    }

    public ContentImpressions getContentImpressions() {
        return contentImpressions;
    }

    public List<Parameter> getRequestParameters() {
        return requestParameters;
    }

    public BrightcoveSSAI getBrightcoveSSAI() {
        return brightcoveSSAI;
    }

    public BrightcoveDebug getBrightcoveDebug() {
        return brightcoveDebug;
    }

    public Player getPlayer() {
        return player;
    }

    public List<TimedTextURL> getTimedTextURLList() {
        return timedTextURLList;
    }

    public List<TimedText> getTimedTextList() {
        return timedTextList;
    }

    public List<ThumbnailURL> getThumbnailURLList() {
        return thumbnailURLList;
    }

    public Extensions(XmlPullParser xpp) {
        super(xpp);
    }

    @Override
    protected final void parse() throws XmlPullParserException {

        // Obtain the first element.
        int event = getNextElementEvent();
        // Any other event ends the loop, including the end tag of an empty Extensions element.
        while (event == XmlPullParser.START_TAG) {
            // get the name of the element.
            String name = xpp.getName();
            // unicornOnce and Brightcove both feed brightcoveSSAI, whose current value getElement
            // checks before creating the new object.
            if (name.equals("unicornOnce")) {
                // process a Ad Server-specific configuration.
                brightcoveSSAI = getElement("unicornOnce", UnicornOnce.class, brightcoveSSAI);
            } else if (name.equals("Brightcove")) {
                brightcoveSSAI = getElement("Brightcove", DynamicDeliverySSAI.class, brightcoveSSAI);
            } else if (name.equals("BrightcoveDebug")) {
                brightcoveDebug = getElement("BrightcoveDebug", BrightcoveDebug.class, brightcoveDebug);
            } else if (name.equals("contentImpressions")) {
                // process a contentImpression url holder element.
                contentImpressions = getElement("contentImpressions", ContentImpressions.class, contentImpressions);
            } else if (name.equals("requestParameters")) {
                // process the parameter elements.
                processWrappedElementList(name, "parameter", Parameter.class, requestParameters);
            } else if (name.equals(Extension.TAG)) {
                // process the extension elements.
                processInlineElementList(name, Extension.class, extensionList);
            } else if (name.equals("timedTextURL")) {
                // One call takes every consecutive timedTextURL sibling. The helper flags the
                // first non-matching event as already read, so the next getNextElementEvent
                // returns it instead of skipping past it.
                processInlineElementList(name, TimedTextURL.class, timedTextURLList);
            } else if (name.equals("thumbnailURL")) {
                processInlineElementList(name, ThumbnailURL.class, thumbnailURLList);
            } else if (name.equals("timedText")) {
                // Collects the item children and consumes the timedText end tag. An empty wrapper
                // adds nothing, and a different first child throws.
                processWrappedElementList(name, "item", TimedText.class, timedTextList);
            } else if ("Player".equals(name)) {
                // Registering resets only ClientOptions and TimingData, so the Player flag that
                // validateChoices set stays true and a second Player element throws.
                String elementUnion = "Player";
                registerUnionElements(elementUnion, "ClientOptions", "TimingData");
                player = getElementUnion(elementUnion, name, Player.class);
            } else {
                // Logs and skips the whole element, nested content included; throws instead when
                // strict is set.
                processUnexpectedElement(name);
            }

            // Obtain the next...
            event = getNextElementEvent();
        }

        // Throws, whatever strict is, unless the loop stopped on the end tag named Extensions.
        finish(event, "Extensions");

    }

}
