package com.brightcove.iabparser.impl;

import android.util.Log;

import com.brightcove.iabparser.common.Extension;
import com.brightcove.iabparser.util.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The base class for the parsers using XPP.
 */
public abstract class XppBase {
    // Some temporal multipliers to convert to microseconds.
    protected static final long MILLIS_IN_MICROSECONDS = 1000;

    /**
     * Each unit builds on the previous one: 1 s = 1,000,000 µs, 1 min = 60,000,000 µs, 1 h =
     * 3,600,000,000 µs.
     */
    protected static final long SECOND_IN_MICROSECONDS = MILLIS_IN_MICROSECONDS * 1000;

    protected static final long MINUTE_IN_MICROSECONDS = SECOND_IN_MICROSECONDS * 60;

    protected static final long HOUR_IN_MICROSECONDS = MINUTE_IN_MICROSECONDS * 60;

    /**
     * Returned by validatePosition for anything that is not a "#n" frame position.
     */
    private static final long UNSUPPORTED_POSITION = -2;
    protected static final String TAG = XppBase.class.getSimpleName();
    /**
     * Flag the determines whether parsers employ a strict adherence to specs. By default, this
     * is set to false. This is a global static for convenience.
     */
    public static boolean strict = false;
    /**
     * Holds the trimmed text collected by the latest getNextTextEvent call. It is read through
     * getXppText.
     */
    private String textBuffer;

    /**
     * Set when a list read has already moved one event past the list. The next getNextElementEvent
     * then returns that event instead of advancing.
     */
    private boolean hasEventAlready = false;

    /**
     * The XML parser.
     */
    protected final XmlPullParser xpp;

    /**
     * This is used by {@link #registerUnionElements(String, String...)} and
     * {@link #validateChoices(String, String)}.
     */
    private Map<String, Map<String, Boolean>> unionMaps = new HashMap<String, Map<String, Boolean>>();

    /**
     * The names of attributes.
     */
    protected final List<String> attributeNameList = new ArrayList<>();

    /**
     * The names of required attributes.
     */
    protected final List<String> requiredAttributeNameList = new ArrayList<>();

    /**
     * Constructor.
     *
     * @param xpp
     *            The parser object to use
     */
    protected XppBase(XmlPullParser xpp) {
        this.xpp = xpp;
    }

    protected static XmlPullParser getParser(String input) throws XmlPullParserException {
        XmlPullParserFactory factory =  XmlPullParserFactory.newInstance();
        // With namespace awareness, getName returns the local name without any prefix. All the
        // element-name checks therefore compare unprefixed names.
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(input));
        return xpp;
    }

    /**
     * The method that initiates the parsing. It should only be called by the
     * containing element, if any, or by the constructor. It assumes that the parser is
     * positioned at the start of this element's markup and no text has been
     * consumed yet.
     */
    protected void parse() throws XmlPullParserException {
        // Subclasses must override this, because reaching it always throws.
        throwException("Unsupported.", null);
    }

    /**
     * This is a convenience method that calls {@link #throwException(String, Exception)}.
     *
     * @param message The text detail message added to the Exception.
     * @throws XmlPullParserException
     *             Always
     */
    protected void throwException(String message) throws XmlPullParserException {
        throwException(message, null);
    }

    /**
     * This is a convenience method that calls {@link #throwException(String)}
     * with a standard message about the missing attribute.
     *
     * @param attributeName
     *            Name of the required attribute.
     * @throws XmlPullParserException
     *             Always
     */
    protected void throwRequiredAttributeException(String attributeName) throws XmlPullParserException {
        throwException(String.format("Missing attribute: <%s>.", attributeName));
    }


    /**
     * This is a convenience method that calls {@link #throwException(String)}
     * with a standard message about the missing required element.
     *
     * @param elementName
     *            Name of the required element.
     * @throws XmlPullParserException
     *             Always
     */
    protected void throwRequiredElementException(String elementName) throws XmlPullParserException {
        throwException(String.format("Missing element: <%s>.", elementName));
    }

    /**
     * Provides a centralized method for generating an exception with the full message
     * composed of the given text plus context dump about the specific parsing event.
     *
     * @param message A description of the error condition.
     * @param cause The underlying exception, if any.
     * @throws XmlPullParserException
     *             Always
     */
    protected void throwException(String message, Exception cause) throws XmlPullParserException {
        // Get the current event.
        int event = xpp.getEventType();
        // TYPES is indexed by the event type constant, so the message names the event the parser
        // is currently on.
        String fullMessage = String.format("%s  Event is: %s.", message, XmlPullParser.TYPES[event]);
        throw new XmlPullParserException(fullMessage, xpp, cause);
    }
    protected void checkRequiredAttributes(Map<String, String> requiredAttributes) throws XmlPullParserException {
        StringBuilder msgSuffix = new StringBuilder();
        List<String> missingAttrNames = new ArrayList<String>();

        // Process this attribute. Sorry about the throwing of exceptions, but all
        // subclasses will be dealing with these sort of problems.

        for(String key:requiredAttributes.keySet()){

            // Only keys whose value is null count as missing. Names absent from the map are never
            // checked.
            if ( requiredAttributes.get(key) == null) {
                // This is a missing attribute.
                missingAttrNames.add(key);
            }
        }

        // Builds, for example, "Missing attributes: id, type." with names in the map's iteration
        // order.
        for (String attributeName : missingAttrNames) {
            if (msgSuffix.length() == 0) {
                msgSuffix.append(attributeName);
            } else {
                msgSuffix.append(", ").append(attributeName);
            }
        }

        // Throw the exception.
        if (msgSuffix.length() > 0) {
            throwException(String.format("Missing attributes: %s.", msgSuffix.toString()), null);
        }
    }

    /**
     * The name of this element's markup. The base implementation returns {@code null}.
     */
    protected String getElementName() {
        return null;
    }

    /**
     * This is a convenience method that goes to {@link #getNextElementEvent()} and then calls
     * {@link #finish(int, String)}.
     *
     * @param elementName The name of the element to have ended.
     * @throws XmlPullParserException if the event is not END_TAG or it is not for the given element.
     */
    protected void finish(String elementName) throws XmlPullParserException{
        // Advances first, so the element's end tag must be the very next non-whitespace event.
        finish(getNextElementEvent(), elementName);
    }


    /**
     * When parsing an element, ensure the current event is END_TAG and that the
     * name of the tag is the same as the given element name.
     * @param event The current event.
     * @param elementName The name of the element to have ended.
     * @throws XmlPullParserException if the event is not END_TAG or it is not for the given element.
     */
    protected void finish(int event, String elementName) throws XmlPullParserException {

        // Both branches throw on mismatch, so on return the current event is this element's end
        // tag.
        if (event != XmlPullParser.END_TAG) {
            throwException(String.format("Invalid <%s> element: did not end properly.", elementName), null);
        } else {
            // The end of event has been reached. Verify that we're at the expected element
            // end.
            String name = xpp.getName();
            if (!name.equals(elementName)) {
                throwException(String.format("Invalid <%s> element: did not end properly. Ends the \"%s\" element.", elementName, name), null);
            }
        }
        // Made it to the end elementName.
    }

    /**
     * @param elementName The name of the element to retrieve.
     * @param fieldValue The current value of the holding field. If this has already
     *         been set, an exception is thrown. If not, the text of the element is read.
     * @return The text value of the element, null if not found.
     * @throws XmlPullParserException if there is another element of the same name.
     */
    protected String getElement(String elementName, Object fieldValue) throws XmlPullParserException {
        String elementText = null;
        int event = -1;

        // Because throwException always throws, the -1 event never reaches finish.
        if (fieldValue != null) {
            // There is already a value.
            throwException(String.format("Only a single <%s> element is allowed.", elementName));
        } else {
            // This is the first (required) element.
            // Process the child elements, if any.
            event = getNextTextEvent();
            // Only text, CDATA and entity references are collected. A child element stops
            // collection, and finish then rejects it as not an end tag.
            elementText=getXppText();
        }

        finish(event, elementName);

        return elementText;
    }

    /**
     * This is the typical call for getting non-union child elements. None of
     * these have supporting attributes.
     *
     * @param elementName The name of the element to retrieve.
     * @param elementClass A subclass of {@link XppBase} that will be associated with this element name.
     * @return The initialized instance of the element object.
     * @throws XmlPullParserException From the sub-class parsing or the element object creation.
     */
    protected <T extends XppBase> T getElement(String elementName, Class<T> elementClass) throws XmlPullParserException {
        return getElement(elementName, elementClass, null);
    }

    /**
     * This is the underlying method for getting child elements: union and
     * non-union.
     *
     * @param elementName The name of the element to retrieve.
     * @param elementClass A subclass of {@link XppBase} that will be
     * associated with this element name.
     * @param fieldValue The current value of the holding field. If this has already
     * been set to anything other than an {@link Extension}, an exception is thrown.
     *
     * @return The initialized instance of the element object.
     * @throws XmlPullParserException From the sub-class parsing or via
     * {@link #throwException(String, Exception)} when the field to hold the object has already
     * been set.
     */
    protected <T extends XppBase> T getElement(String elementName, Class<T> elementClass, Object fieldValue) throws XmlPullParserException {
        // Typically, we expect only one of these; nested Extension elements are allowed to repeat.

        T e = null;
        // An Extension value is exempt so that repeated <Extension> children can be read into the
        // same field.
        if (fieldValue != null && ! (fieldValue instanceof Extension)) {
            throwException(String.format("The element <%s> already has a value.", elementName), null);
        }
        try {
            // Create the object and parse it!
            Constructor<T> constructor = elementClass.getConstructor(XmlPullParser.class);
            // getConstructor finds only a public constructor taking an XmlPullParser. A class
            // without one fails here.
            e = constructor.newInstance(xpp);
        } catch (Exception ex) {
            throwException(String.format("Failed to get element <%s> due to a reflection error while creating the element object.", elementName), ex);
        }

        // throwException above always throws, so e is non-null here. The child starts on its own
        // start tag and must consume its own end tag.
        e.parse();
        return e;
    }


    /**
     * This is just a convenience method
     * @param unionName The name of the union the element belongs to.
     * @param elementName The name of the element to retrieve.
     * @param elementClass A subclass of {@link XppBase} that will be
     * associated with this element name.
     * @return The initialized instance of the element object.
     * @throws XmlPullParserException if a choice has already been made or propagated from
     * {@link #getElement(String, Class, Object)}.
     */
    protected <T extends XppBase> T getElementUnion(String unionName, String elementName, Class<T> elementClass) throws XmlPullParserException {
        // Checked before anything is read, so a rejected choice leaves the parser on the start
        // tag.
        validateChoices(unionName, elementName);
        return getElement(elementName, elementClass);
    }



    /**
     * This returns the next event that deals with the body of an element. This ignores
     * any ignorable whitespace.
     *
     * @return The parser event.
     * @throws XmlPullParserException
     *             propagated from the parser.
     */
    protected int getNextElementEvent() throws XmlPullParserException {
        int event = -1;
        // Hands back the event a list reader already moved to. The flag is cleared so that event
        // is used only once.
        if (hasEventAlready) {
            event = xpp.getEventType();
            hasEventAlready = false;
        } else {
            try {

                boolean ignorebleTextDetected = true;
                while (ignorebleTextDetected) {
                    // Need to verify the next event.
                    event = xpp.next();

                    // The only event of interest is TEXT, but it needs to be whitespace.
                    if (event == XmlPullParser.TEXT) {
                        // Whitespace between elements is skipped, and any other text throws.
                        if (xpp.isWhitespace()) {
                            // This was ok. Go around again.
                        } else {
                            throwException(String.format("Unexpected TEXT event encountered: %s", xpp.getPositionDescription()));
                        }
                    } else {
                        ignorebleTextDetected =false;
                    }
                }

            } catch (IOException ex) {
                throwException("Encountered an IO error when trying to obtain the next parsing event.", ex);
            } catch (Exception ex) {
                // This also catches the XmlPullParserException raised for stray text above and
                // rethrows it as the cause of a new one.
                throwException("Encountered an unexpected exception trying to obtain the next parsing event.", ex);
            }
        }

        // Return result.
        return event;
    }

    /**
     * Reads the body of a text-only element. It returns the first event after the text, which
     * callers expect to be the end tag, and leaves the trimmed text for getXppText.
     */
    protected int getNextTextEvent() throws XmlPullParserException {
        int event = -1;

        StringBuilder sb = new StringBuilder();
        try {

            // nextToken is needed so that entity references and CDATA arrive as their own events.
            event = xpp.nextToken();

            // Collect text, CDATA and entity reference content until another event occurs.
            while (event == XmlPullParser.TEXT
                    || event == XmlPullParser.ENTITY_REF
                    || event == XmlPullParser.CDSECT) {
                switch (event) {
                    case XmlPullParser.CDSECT:
                    case XmlPullParser.TEXT:
                        String text = xpp.getText();
                        sb.append(text);
                        break;
                    default:
                        // For an entity reference, the resolved text is used when the parser gives
                        // one, otherwise its name. For example, "a &amp; b" collects "a & b".
                        String name = xpp.getName();
                        String entityText = xpp.getText();
                        if (entityText != null && !entityText.isEmpty()) {
                            sb.append(entityText);
                        } else {
                            sb.append(name);
                        }
                        break;
                }
                // Need to verify the next event.
                event = xpp.nextToken();

            }

        } catch (IOException ex) {
            throwException("Encountered an IO error when trying to obtain the next parsing event.", ex);
        } catch (Exception ex) {
            throwException("Encountered an unexpected exception trying to obtain the next parsing event.", ex);
        } finally {
            // Set in finally so the buffer reflects what was read even when an exception ends the
            // loop. Surrounding whitespace is trimmed.
            textBuffer = sb.toString().trim();
        }

        // Return result.
        return event;
    }

    protected String getXppText() {
        return textBuffer;
    }

    /**
     * Provides a means for logging a message regarding behavior that violates a
     * stated specification.
     *
     * @param message The message to log.
     */
    protected void logSpecViolation(String message) {
        // Spec violations are logged only in strict mode. Otherwise they pass silently.
        if (strict) {
            String msg = "A VAST (3.0, IAB document: vast3_draft.xsd) spec violation occurred: %s for %s";
            Log.w(TAG, String.format(msg, message, xpp.getPositionDescription()));
        }
    }

    /**
     * Handles the detail of obtaining a sequence of an element tags that occur in
     * succession. This is used for de-normalized VAST such as <Linear>,
     * <Nonlinear>, and <Companion>.
     *
     * @param elementName The name (w/o any prefix) of the element associated with these
     * tags.
     * @param elementClass The {@link XppBase} sub-class to process.
     * @param elementList The list instance where the element object will be added.
     * @throws XmlPullParserException propagated from {@link #getElement(String, Class)}
     */
    protected <T extends XppBase> void processInlineElementList(String elementName, Class<T> elementClass, List<T> elementList) throws XmlPullParserException {
        // Current event should already be START TAG.

        // Process the first...
        int event = xpp.getEventType();
        // Precondition: the current event is the first item's start tag. The loop stops at the
        // first event that is not a start tag of elementName, and that event is kept for the next
        // getNextElementEvent call.
        while (event == XmlPullParser.START_TAG && xpp.getName().equals(elementName)) {

            // Create the item and add it to the array list.
            T e = getElement(elementName, elementClass);
            elementList.add(e);

            // Obtain the next event.
            event = getNextElementEvent();
        }


        // The next event is single position beyond what is not part of the list. Set
        // the flag so the event is not missed.
        hasEventAlready = true;
    }

    /**
     * Handles the detail of obtaining a sequence of an element tags that occur inside
     * the given wrapping element.
     *
     * @param wrappingName
     *            The name (w/o any prefix) of the element that wraps the element list.
     * @param elementName
     *            The name (w/o any prefix) of the element associated with these
     *            tags.
     * @param elementClass
     *            The {@link XppBase} sub-class to process.
     * @param elementList
     *            The list instance where the element object will be added.
     * @throws XmlPullParserException The first element inside the wrapper element is not
     *             the expected one, or propagated from {@link #processInlineElementList(String, Class, List)}
     */
    protected <T extends XppBase> void processWrappedElementList(String wrappingName, String elementName, Class<T> elementClass, List<T> elementList) throws XmlPullParserException {
        // Two things can happen here.
        // 1) The first element is indeed the elementName. We include it.
        // 2) It is not the elementName -OR- the end of the wrapper.
        int event = getNextElementEvent();
        // An empty wrapper yields its end tag here, which is consumed and leaves the list empty.
        // Any other non-start event also returns without error.
        if ((event == XmlPullParser.START_TAG) && xpp.getName().equals(elementName)) {
            // The first is included. Obtain the rest.
            processInlineElementList(elementName, elementClass, elementList);
            //finish the wrapping element
            finish(wrappingName);
        } else if (event == XmlPullParser.START_TAG  && !xpp.getName().equals(elementName)) {
            // A wrapper whose first child has another name throws.
            throwException(String.format("Expected <%s> elements.", elementName));
        }
    }

    /**
     * This is for registering the union elements with id for lookup of the map in {@link #unionMaps},
     * i.e. the key to this function could be {@code dates}, then you would register {@code release},
     * {@code creation}, as the choices in the union.
     *
     * @param unionKey This is the id for the union.
     * @param elements The names of the possible elements in the union.
     */
    protected void registerUnionElements(String unionKey, String... elements) {
        // Registering again resets each named choice to false but leaves other keys in the map
        // untouched.
        Map<String, Boolean> elementMap = unionMaps.get(unionKey);
        if (elementMap == null) {
            elementMap = new HashMap<String, Boolean>();
            unionMaps.put(unionKey, elementMap);
        }
        for (String ename : elements) {
            elementMap.put(ename, false);
        }
    }

    /**
     * This is designed to be called from subclasses, hence it is {@code protected}.
     * The {@link #unionMaps} has the registration of which elements have been chosen.
     * This ensures that no element of the union has been chosen yet
     * and it sets the flag to indicate that the specified {@code elementName} is being processed.
     *
     * @param unionKey This is the id for the union.
     * @param elementName This the name of element being chosen.
     * @throws XmlPullParserException When the union is not found, or another value has been chosen.
     */
    protected void validateChoices(String unionKey, String elementName) throws XmlPullParserException {

        // Obtain the map for this union.
        Map<String, Boolean> elementMap = unionMaps.get(unionKey);
        // An unregistered union always throws.
        if (elementMap == null) {
            // never registered
            throwException(String.format("Element <%s> is not part of a registered union.", elementName));
        }
        for (String elementNameInMap : elementMap.keySet()){
            // Any true flag in the union blocks the new choice, including the flag for elementName
            // itself.
            if (elementMap.get(elementNameInMap) == true) {
                throwException(String.format("A choice has already been made for: <%s> while attempting to choose <%s>.", elementNameInMap, elementName));
            }
        }
        // If we made it here, the choice was valid. Set the flag to true.
        elementMap.put(elementName, true);
    }

    /**
     * Validates the value as an {@code int} type and reports the errant
     * value as a specification violation as appropriate.
     *
     * @param elementName The name of the element being processed. This helps return
     * a meaningful message when logged.
     * @param attributeName The value of the attribute name in error.
     * @param attributeValue The text to be validated as an int.
     * @param required {@code true} if this item is required, {@code false} if it is
     * optional. Supply a truth-like value if nullable.
     * @param defaultValue The default value when the value is absent. This can
     * be {@code -1} if no default makes sense for the item.
     * @return A valid int value or either the default value or -1. If required
     * and the value cannot be parsed, an exception is thrown to convey the failure.
     * @throws XmlPullParserException If {@code required} is {@code true} and the value
     * cannot be parsed.
     */
    protected int validateInt(String elementName, String attributeName, String attributeValue, boolean required, int defaultValue) throws XmlPullParserException {
        int returnValue;
        try {
            // Integer.parseInt also throws NumberFormatException for null, so absent text reaches
            // the catch.
            returnValue = Integer.parseInt(attributeValue);
        } catch (Exception e) {
            String msg = "The %s item '%s' in element <%s> is not a valid integer: %s.";
            // If required, this throws. Optional with bad text returns -1 and logs a spec
            // violation. Optional and absent returns defaultValue.
            if (required) {
                throwException(String.format(msg, "required", attributeName, elementName, attributeValue));
                // The following statement shows that an exception has been thrown. This
                // is not quite true since the method has to handle if an exception is
                // not thrown. Code defensively
                returnValue = -1;
            } else if (attributeValue != null) {
                logSpecViolation(String.format(msg, "optional", attributeName, elementName, attributeValue));
                returnValue = -1;
            } else {
                returnValue = defaultValue;
            }
        }

        return returnValue;
    }

    /**
     * This function enforces a NON-NULL parameter value, or default value.
     *
     * @param value The value to return if not null.
     * @param defaultValue The non-null value to return otherwise.
     * @return The value, or the default value if the value is null.
     */
    protected  <T> T verifyNotNullOrDefault(T value, T defaultValue) {
        // verify the defaultValue is not null
        Utils.requireNonNull(defaultValue);
        // The value wins whenever it is non-null.
        return value != null ? value : defaultValue;
    }

    /**
     * This is the same as {@link #validateInt(String, String, String, boolean, int)} with
     * the default of {@code -1}.
     *
     * @param elementName The name of the element being processed. This helps return
     * a meaningful message when logged.
     * @param itemName The value of the item name in error.
     * @param textToValidate The text to be validated as an int.
     * @param required {@code true} if this item is required, {@code false} if it is
     * optional. Supply a truth-like value if nullable.
     * @return A valid {@code int} value.  If required and the value cannot be parsed, an
     * exception is thrown to convey the failure.
     * @throws XmlPullParserException If {@code required} is {@code true} and the value
     * cannot be parsed.
     */
    protected int validateInt(String elementName, String itemName, String textToValidate, boolean required) throws XmlPullParserException {
        return validateInt(elementName, itemName, textToValidate, required, -1);
    }

    /**
     * This duration validation follows the format defined by IAB VAST. The value itself gets returned as the
     * total millisecond representation of the time.
     *
     * @param elementName The name of the element being processed. This helps return
     * a meaningful message when logged.
     * @param itemName The value of the item name in error.
     * @param value The duration text.
     * @return The result of {@link #validateDurationUs(String, String, String)} converted to milliseconds,
     * or as it is when that is -1 (unreadable) or a percentage.
     * @throws XmlPullParserException if a value could not be calculated and {@link #strict} is true.
     *
     */
    public int validateDuration(String elementName, String itemName, String value) throws XmlPullParserException {
        // Microseconds become milliseconds by integer division. For example, "01:02:03" is
        // 3,723,000,000 µs and 3,723,000 ms. The largest hh:mm:ss, 99:59:59, gives 359,999,000 ms,
        // which is within int range. The -1 sentinel and a bare percentage are not times.
        long durationUs = validateDurationUs(elementName, itemName, value);
        return (int) (durationUs == -1 || value.endsWith("%") ? durationUs : durationUs / MILLIS_IN_MICROSECONDS);
    }

    /**
     * Pattern order matters. The prefix match further down would also accept "00:00:05.250" and
     * drop its fraction, so the fraction patterns are tried before it.
     */
    protected long validateDurationUs(String elementName, String itemName, String value) throws XmlPullParserException {
        // Accepted formats: hh:mm:ss, hh:mm:ss.mmm, hh:mm:ss followed by other text, and n%.
        long durationUs = -1;
        Pattern pattern = Pattern.compile("(\\d{2}):(\\d{2}):(\\d{2})");
        Matcher matcher = pattern.matcher(value);
        if (matcher.matches()) {
            durationUs = parseThreePartDuration(matcher);
        } else {
            // Exactly three fraction digits is the spec form, so it is not logged.
            pattern = Pattern.compile("(\\d{2}):(\\d{2}):(\\d{2})\\.(\\d{3})");
            matcher = pattern.matcher(value);
            if (matcher.matches()) {
                durationUs = parseFourPartDuration(matcher);
            } else {
                // Also accept other fraction lengths, e.g. 00:00:05.000000; 00:00:05.0; 00:00:05.00000000
                pattern = Pattern.compile("(\\d{2}):(\\d{2}):(\\d{2})\\.(\\d+)");
                matcher = pattern.matcher(value);
                if (matcher.matches()) {
                    durationUs = parseFourPartDuration(matcher);
                    logSpecViolation(String.format("Invalid but accepted duration format found for <%s>, item: '%s' with value: %s.", elementName, itemName, value));
                } else {
                    // Accept values that start with hh:mm:ss.
                    pattern = Pattern.compile("(\\d{2}):(\\d{2}):(\\d{2})");
                    matcher = pattern.matcher(value);
                    // lookingAt needs only the start of value to match. For example, "00:01:00
                    // extra" gives 60,000,000 µs.
                    if (matcher.lookingAt()) {
                        durationUs = parseThreePartDuration(matcher);
                        logSpecViolation(String.format("Invalid but accepted duration format found for <%s>, item: '%s' with value: %s.", elementName, itemName, value));
                    } else {
                        // percentage
                        pattern = Pattern.compile("(\\d{1,2})%");
                        // Only one or two digits match, so the range is 0% to 99%. "100%" falls
                        // through to -1.
                        matcher = pattern.matcher(value);
                        if (matcher.matches()) {
                            // The bare percentage is returned, not a time in microseconds. For
                            // example, "25%" gives 25.
                            durationUs = Long.parseLong(matcher.group(1));
                        }
                    }
                }
            }
        }
        // -1 means no pattern matched. Outside strict mode it is returned to the caller after the
        // warning.
        if (durationUs == -1) {
            String msg = String.format("Invalid (unreadable format) duration found for <%s>, item: '%s' with value: %s.", elementName, itemName, value);
            Log.w(TAG, msg);
            if (strict) {
                throwException(msg);
            }
        }
        return durationUs;
    }

    protected long validatePosition(String value) {
        // A frame based timestamp, "#nnnnn" where "nnnnn" is the frame number.
        // Anything else is an unsupported position.

        long position = UNSUPPORTED_POSITION;
        // Needs "#" plus at least one more character. "#" alone, or null, gives
        // UNSUPPORTED_POSITION.
        if (value != null && value.length() > 1 && value.startsWith("#")) {
            // frame, use it.
            String frameText = value.substring(1);
            // Parsed as a long, so "#12345" gives 12345. A non-numeric or overflowing frame number
            // also gives UNSUPPORTED_POSITION.
            try {
                //The expected value type will almost certainly be longer than an integer.
                position = Long.parseLong(frameText);
            } catch (NumberFormatException e) {
                // ignore any errors as this is unsupported position
            }
        }

        return position;
    }

    private long parseThreePartDuration(Matcher matcher) {
        // For example, "01:02:03" = 3,600,000,000 + 120,000,000 + 3,000,000 = 3,723,000,000 µs.
        return Long.parseLong(matcher.group(1)) * HOUR_IN_MICROSECONDS
                + Long.parseLong(matcher.group(2)) * MINUTE_IN_MICROSECONDS
                + Long.parseLong(matcher.group(3)) * SECOND_IN_MICROSECONDS;
    }

    private long parseFourPartDuration(Matcher matcher) {
        long result = Long.parseLong(matcher.group(1)) * HOUR_IN_MICROSECONDS
                + Long.parseLong(matcher.group(2)) * MINUTE_IN_MICROSECONDS
                + Long.parseLong(matcher.group(3)) * SECOND_IN_MICROSECONDS;
        // handle the additional fractional seconds
        String milliDoubleText=null;
        try {
            // The digits are read as a decimal fraction of a second whatever their count. ".5",
            // ".500" and ".500000" each add 500,000 µs.
            milliDoubleText=   "0." + matcher.group(4);
            double milliDouble = Double.parseDouble(milliDoubleText);
            // The compound assignment converts the sum back to long, truncating anything below one
            // microsecond.
            result += SECOND_IN_MICROSECONDS * milliDouble;
        }catch (NumberFormatException e){
            Log.w(TAG, "Error parsing double:"+milliDoubleText);

        }
        return result;
    }

    /**
     * Will log a warning when a type is erroneous.
     * @param elementName The name of the element being processed, for informative logging.
     * @param type The type being checked.
     */
    protected void validateType(String elementName, Enum type) {
        // Matches by constant name, so any enum with an UNSUPPORTED constant works. Other
        // constants, such as UNKNOWN, pass without a log.
        if (type.name().equals("UNSUPPORTED")) {
            logSpecViolation(String.format("Element <%s> contains an invalid element union.", elementName));
        }
    }

    /**
     * Will log a warning when a type enum is found to be unsupported.
     * @param elementName The name of the element being processed, for informative logging.
     * @param type The type enum that was parsed.
     * @param context The type literal that was parsed.
     */
    protected void validateType(String elementName, Enum type, String context) {
        if (type.name().equals("UNSUPPORTED")) {
            logSpecViolation(String.format("Element <%s> contains an invalid type literal: %s.", elementName, context));
        }
    }

    /**
     * If the supplied text fails to produce a valid {@link URI}, which will certainly happen
     * when macros are unresolved, a warning is logged and {@code null} is returned.
     *
     * @param elementName The name of the element being processed. This helps return
     * a meaningful message when logged.
     * @param textToValidate The URI text to validate.
     * @return the URI, or null if failure occurred (and exception logged)
     */
    protected URI validateUri(String elementName, String textToValidate) {
        URI uri = null;
        try {
            // new URI throws NullPointerException for null text. That is caught too and also gives
            // null.
            uri = new URI(textToValidate);
        } catch (Exception ex) {
            String msg = "Element <%s> contains invalid URI text: %s. The error is: %s";
            logSpecViolation(String.format(msg, elementName, textToValidate, ex.getMessage()));
            // leave uri as null
        }
        return uri;
    }

    /**
     * This sets the field represented by the associated field name.
     *
     * @param attributeName The description of this attribute.
     * @param fieldName The name of the field to set.
     * @param fieldValue The value to set in the field. If already set, an exception is thrown.
     * @throws XmlPullParserException when the field to be set is already set.
     */
    private void processFieldValue(String attributeName, String fieldName, Object fieldValue) throws XmlPullParserException {
        Field field;
        Object currentValue;
        try {
            field = this.getClass().getDeclaredField(fieldName);
            currentValue = field.get(this);
            if (currentValue != null) {
                throwException(String.format("The attribute or element \"%s\" is already set. Current value: %s. This value: %s.", attributeName, currentValue, fieldValue), null);
            } else if (fieldValue != null) {
                field.set(this, fieldValue);
            }
        } catch (Exception ex) {
            throwException(String.format("The field binding the attribute or element \"%s\" cannot be accessed or set.", attributeName), ex);
        }
    }

    /**
     * This will {@link #throwException(String)} if {@link #strict} or will log the result.
     *
     * @param attrName The unexpected attribute name.
     * @throws XmlPullParserException when {@link #strict} is enabled.
     */
    protected void processUnexpectedAttribute(String attrName) throws XmlPullParserException {
        // In non-strict mode this only logs, and the caller goes on.
        String msg = String.format("Unexpected attribute name encountered: %s.", attrName);
        Log.w(TAG, msg);
        if (strict) {
            throwException(msg);
        }
    }

    /**
     * This method eats all content for the given unexpected element. If an exception occurs,
     * it skips the problem element and proceeds. This is for situations where otherwise
     * throwing an exception would ruin any hope of processing the valid parts.
     *
     * @param elementName The name of the element that needs to be skipped.
     * @throws XmlPullParserException From {@link #throwException(String)} when
     * {@link #strict} is {@code true}.
     */
    protected void processUnexpectedElement(String elementName) throws XmlPullParserException {
        String msg = String.format("Unexpected element encountered: %s.", elementName);
        Log.w(TAG, msg);

        // In strict mode nothing is consumed, so the parser stays on the start tag.
        if (strict) {
            throwException(msg);
        }

        // Skip events until the end of the unexpected element.
        int event = -1;
        int depth = xpp.getDepth();
        // Stops at the end tag bearing elementName at the start tag's depth, so a nested element of
        // the same name does not end the skip. Because event starts at -1, getName is not read
        // before the first advance.
        while (!(event == XmlPullParser.END_TAG && ( elementName.equals(xpp.getName())) && xpp.getDepth() == depth)) {
            try {
                event = getNextElementEvent();
            } catch (XmlPullParserException ex) {
                // When getNextElementEvent throws on stray text, the parser has already advanced
                // past it. Logging and looping therefore continues the skip.
                Log.w(TAG, "Error while processing Unexpected element.", ex);
                // do nothing.
            }
        }
    }

}
