/*
 * Parses VMAP documents, from a test resource or from inline strings, into a VMAP tree and checks
 * the results: ad breaks, the VAST ads nested in each break's ad source, creatives, tracking
 * events and extensions. Every test goes through parse, which builds the VMAP from the text and
 * calls parse() before any getter is read. XppBase.strict is a static flag shared by all parsing,
 * and one test sets it, so resetStrict puts it back to false after each test. Values the parser
 * cannot read, such as a "5:00" offset or an absent contentlength, come back as -1 and do not fail
 * the parse.
 */
package com.brightcove.iabparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brightcove.iabparser.common.Extensions;
import com.brightcove.iabparser.impl.XppBase;
import com.brightcove.iabparser.ssai.BrightcoveSSAI;
import com.brightcove.iabparser.ssai.ClientOptions;
import com.brightcove.iabparser.util.Utils;
import com.brightcove.iabparser.vast.Ad;
import com.brightcove.iabparser.vast.CompanionAds;
import com.brightcove.iabparser.vast.Creative;
import com.brightcove.iabparser.vast.Linear;
import com.brightcove.iabparser.vast.Tracking;
import com.brightcove.iabparser.vast.VAST;
import com.brightcove.iabparser.vmap.AdBreak;
import com.brightcove.iabparser.vmap.VMAP;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class VMAPParserTest {

    /**
     * One AdBreak with timeOffset and breakId but no breakType attribute; the failure test expects
     * the error message to name exactly breakType.
     */
    private static final String MISSING_BREAK_TYPE = "<vmap:VMAP version=\"1.0\" xmlns:vmap=\"http://www.iab.net/videosuite/vmap\">"
            + "<vmap:AdBreak timeOffset=\"start\" breakId=\"preroll\"/>"
            + "</vmap:VMAP>";
    /**
     * Opening root tag with version and namespace; inline tests append their own breaks and the
     * closing vmap:VMAP tag.
     */
    private static final String VMAP_START = "<vmap:VMAP version=\"1.0\" xmlns:vmap=\"http://www.iab.net/videosuite/vmap\">";

    /**
     * JUnit runs this after every test, failed ones included, so a strict=true set by the failure
     * test cannot change how later tests parse.
     */
    @After
    public void resetStrict() {
        XppBase.strict = false;
    }

    /**
     * The constructor only takes the text; the tree is filled by parse(), which throws
     * XmlPullParserException on a rejected document.
     */
    private static VMAP parse(String xml) throws XmlPullParserException {
        VMAP vmap = new VMAP(xml);
        vmap.parse();
        return vmap;
    }

    @Test
    public void parsesTwoBreaksWithInLineLinearAdsAndSsaiExtension() throws Exception {
        // The resource is looked up relative to this class's package.
        String xml = Utils.getContent(getClass().getResourceAsStream("two-breaks.vmap.xml"));
        VMAP vmap = parse(xml);

        assertEquals("1.0", vmap.getVersion());
        List<AdBreak> breaks = vmap.getAdBreakList();
        assertEquals(2, breaks.size());

        // Pre-roll: two InLine ads of 15 s and 10.5 s.
        AdBreak pre = breaks.get(0);
        assertEquals("preroll", pre.getBreakId());
        assertEquals(AdBreak.Type.LINEAR, pre.getTypeAsEnum());
        // The "start" offset maps to 0 both in microseconds and as a millisecond position.
        assertEquals(0L, pre.getTimeOffsetUs());
        assertEquals(0, pre.getTimeOffsetAsPosition());
        // The break duration is the sum of its ads: 15 s + 10.5 s = 25.5 s, so 25,500,000 us, and
        // 25,500 ms from getDuration.
        assertEquals(25_500_000, pre.getDurationUs());
        assertEquals(25_500, pre.getDuration());
        assertEquals(2, pre.getCreativeInfoList().size());
        // Creative info entries follow the ad order, so index 1 is the second ad with its 10.5 s
        // (10,500 ms) duration.
        assertEquals("c-pre-2", pre.getCreativeInfoList().get(1).getCreativeId());
        assertEquals("a-pre-2", pre.getCreativeInfoList().get(1).getAdId());
        assertEquals(10_500, pre.getCreativeInfoList().get(1).getDuration());

        VAST preVast = pre.getAdSource().getVASTAdData().getVAST();
        assertEquals("3.0", preVast.getVersion());
        List<Ad> preAds = preVast.getAdList();
        assertEquals(2, preAds.size());
        assertEquals("pre-1", preAds.get(0).getId());
        assertEquals("pre-2", preAds.get(1).getId());
        assertEquals(Ad.Type.IN_LINE, preAds.get(0).getType());
        assertEquals("Pre 1", preAds.get(0).getInLine().getAdTitle());

        Creative creative = preAds.get(0).getInLine().getCreatives().get(0);
        assertEquals(Creative.Type.LINEAR, creative.getType());
        Linear linear = creative.getLinear();
        // Durations come in microseconds and as a millisecond position: 15,000,000 us / 1000 =
        // 15,000.
        assertEquals(15_000_000L, linear.getDurationUs());
        assertEquals(15_000, linear.getDurationAsPosition());
        List<Tracking> tracking = linear.getTrackingEvents();
        assertEquals(2, tracking.size());
        assertEquals(Tracking.Type.START, tracking.get(0).getEventAsEnum());
        assertEquals("https://ads.example.com/t?e=start&ad=pre-1", tracking.get(0).getText());
        // getTextAsUri parses the same URL text, so its host is the one in the string above.
        assertEquals("ads.example.com", tracking.get(0).getTextAsUri().getHost());
        assertEquals(Tracking.Type.COMPLETE, tracking.get(1).getEventAsEnum());
        assertEquals(10_500, preAds.get(1).getInLine().getCreatives().get(0).getLinear().getDurationAsPosition());

        // The VMAP Tracking carries its URL as text.
        com.brightcove.iabparser.vmap.Tracking breakStart = pre.getTrackingEvents().getTrackingEvents().get(0);
        // Unlike the VAST Tracking, the VMAP event is compared as a raw string, not as an enum.
        assertEquals("breakStart", breakStart.getEvent());
        assertEquals("https://ads.example.com/break?e=breakStart", breakStart.getText());

        // Mid-roll at 5 minutes: one ad of 30 s.
        AdBreak mid = breaks.get(1);
        assertEquals("midroll-1", mid.getBreakId());
        // 5 minutes = 300 s = 300,000,000 us, or 300,000 ms as a position.
        assertEquals(300_000_000L, mid.getTimeOffsetUs());
        assertEquals(300_000, mid.getTimeOffsetAsPosition());
        assertEquals(30_000, mid.getDuration());
        List<Ad> midAds = mid.getAdSource().getVASTAdData().getVAST().getAdList();
        assertEquals(1, midAds.size());
        assertEquals("mid-1", midAds.get(0).getId());
        Tracking q1 = midAds.get(0).getInLine().getCreatives().get(0).getLinear().getTrackingEvents().get(0);
        assertEquals(Tracking.Type.FIRST_QUARTILE, q1.getEventAsEnum());
        assertEquals("https://ads.example.com/t?e=q1&ad=mid-1", q1.getText());

        // SSAI extension.
        Extensions extensions = vmap.getExtensions();
        BrightcoveSSAI ssai = extensions.getBrightcoveSSAI();
        assertNotNull(ssai);
        assertEquals("https://ssai.example.com/content/master.m3u8", ssai.getContentUri());
        // A contentlength of 900.5 s reads as 900,500,000 us and 900,500 ms; the payload length is
        // checked in microseconds only.
        assertEquals(900_500_000L, ssai.getContentLengthUs());
        assertEquals(900_500, ssai.getContentlengthAsPosition());
        assertEquals(955_500_000L, ssai.getPayloadLengthUs());

        // showAdBreakRemainingTime comes before showAdRemainingTime in the document.
        ClientOptions options = extensions.getPlayer().getClientOptions();
        // Comparing with Boolean objects means an option that was not parsed (null) fails here
        // instead of passing as false.
        assertEquals(Boolean.TRUE, options.getShowAdBreakRemainingTime());
        assertEquals(Boolean.TRUE, options.getShowAdRemainingTime());
        assertEquals(Boolean.FALSE, options.getShowNumberOfRemainingAds());
        assertEquals(Boolean.TRUE, options.getClientOnlyTracking());
    }

    @Test
    public void missingRequiredAttributeFailsInLenientAndStrictMode() throws Exception {
        // Both modes must reject the document with the same message, so lenient mode does not
        // tolerate a missing required attribute.
        for (boolean strict : new boolean[] {false, true}) {
            XppBase.strict = strict;
            try {
                parse(MISSING_BREAK_TYPE);
                // fail throws an AssertionError, which the catch below does not take, so a
                // document that parses ends the test as a failure.
                fail("Expected a failure with strict=" + strict);
            } catch (XmlPullParserException e) {
                // The actual message is the assertion text, so a mismatch shows what the parser
                // said.
                assertTrue(e.getMessage(), e.getMessage().contains("Missing attributes: breakType."));
            }
        }
    }

    /**
     * One document covers entity-escaped text in VerificationParameters and in an Extension, an
     * unknown Foo element between two Companions, and AdParameters inside a NonLinear.
     */
    @Test
    public void keepsEveryCompanionNonLinearAdParametersAndEscapedText() throws Exception {
        VMAP vmap = parse(VMAP_START + "<vmap:AdBreak timeOffset=\"start\" breakType=\"linear\"><vmap:AdSource id=\"s\">"
                + "<vmap:VASTAdData><VAST version=\"3.0\"><Ad id=\"a\"><InLine><AdVerifications><Verification vendor=\"v\">"
                + "<VerificationParameters>a=1&amp;b=2</VerificationParameters></Verification></AdVerifications><Creatives>"
                + "<Creative><CompanionAds><Companion width=\"300\" height=\"250\"/><Foo/><Companion width=\"728\" height=\"90\"/></CompanionAds></Creative>"
                + "<Creative><NonLinearAds><NonLinear width=\"300\" height=\"50\"><AdParameters>p=1</AdParameters></NonLinear></NonLinearAds></Creative>"
                + "</Creatives></InLine></Ad></VAST></vmap:VASTAdData></vmap:AdSource></vmap:AdBreak>"
                + "<vmap:Extensions><Extension type=\"x\">https://e.example.com/?a=1&amp;b=2</Extension></vmap:Extensions></vmap:VMAP>");

        // Escaped text keeps its characters; a Companion after an unknown child is still read.
        Ad ad = vmap.getAdBreakList().get(0).getAdSource().getVASTAdData().getVAST().getAdList().get(0);
        assertEquals("a=1&b=2", ad.getInLine().getAdVerifications().getVerifications().get(0).getVerificationParameters().getText());
        List<Creative> creatives = ad.getInLine().getCreatives();
        CompanionAds companions = creatives.get(0).getCompanionAds();
        // Both Companions are kept even though Foo sits between them, and the second one's width
        // "728" is read as an int.
        assertEquals(2, companions.getCompanionList().size());
        assertEquals(728, companions.getCompanionList().get(1).getWidthAsInt());
        assertEquals("p=1", creatives.get(1).getNonLinearAds().getNonLinearList().get(0).getAdParameters().getText());
        assertEquals("https://e.example.com/?a=1&b=2", vmap.getExtensions().getExtensionList().get(0).getText());
    }

    @Test
    public void readsVersionAndBreakTypeListsAndKeepsSentinels() throws Exception {
        // Here version follows the xmlns and schemaLocation attributes, the first break lists two
        // types, and the extension element carries contenturi but no contentlength.
        VMAP vmap = parse("<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xsi:schemaLocation=\"http://www.iab.net/videosuite/vmap vmap.xsd\" version=\"1.0\">"
                + "<vmap:AdBreak timeOffset=\"start\" breakType=\"linear,nonlinear\"/>"
                + "<vmap:AdBreak timeOffset=\"5:00\" breakType=\"linear\"/>"
                + "<vmap:Extensions><unicornOnce contenturi=\"https://c.example.com/m.m3u8\"/></vmap:Extensions></vmap:VMAP>");

        // version after another attribute; "5:00" and the missing contentlength are unreadable.
        assertEquals("1.0", vmap.getVersion());
        // A comma-separated breakType list still resolves to LINEAR.
        assertEquals(AdBreak.Type.LINEAR, vmap.getAdBreakList().get(0).getTypeAsEnum());
        assertEquals(-1, vmap.getAdBreakList().get(1).getTimeOffsetAsPosition());
        // The extension is still read as the SSAI object; only its length is unknown.
        assertEquals(-1, vmap.getExtensions().getBrightcoveSSAI().getContentlengthAsPosition());
        // A root with no version attribute yields null.
        assertNull(parse("<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\"/>").getVersion());
        // validateDuration takes two name strings along with the value; a clock-style "5:00" gives
        // -1, while a percentage gives its number, 25 for "25%".
        assertEquals(-1, vmap.validateDuration("Linear", "Duration", "5:00"));
        assertEquals(25, vmap.validateDuration("Linear", "Duration", "25%"));
    }
}
