package com.brightcove.ssai.omid;

import android.content.Context;
import android.content.res.Resources;

import com.brightcove.iabparser.common.Extension;
import com.brightcove.iabparser.common.Extensions;
import com.brightcove.iabparser.vast.Ad;
import com.brightcove.iabparser.vast.AdVerifications;
import com.brightcove.iabparser.vast.InLine;
import com.brightcove.iabparser.vast.JavaScriptResource;
import com.brightcove.iabparser.vast.Verification;
import com.brightcove.iabparser.vast.VerificationParameters;
import com.brightcove.player.view.BaseVideoView;
import com.brightcove.ssai.R;
import com.iab.omid.library.brightcove.adsession.AdSession;
import com.iab.omid.library.brightcove.adsession.VerificationScriptResource;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers the video view with an ad session, builds the verification scripts of an ad and
 * loads the OM SDK JavaScript.
 *
 */
final class OmidUtils {

    /**
     * Raw resource holding the OM SDK JavaScript; getOmidJs reads it as UTF-8 text.
     */
    private static final int OMID_JS_RESOURCE = R.raw.omsdk_v1;

    /**
     * Throwing here also blocks instances created through reflection; all members are static.
     */
    private OmidUtils() {
        throw new IllegalStateException("no instances");
    }

    static void registerAdView(BaseVideoView videoView, AdSession adSession) {
        adSession.registerAdView(videoView);
    }

    /**
     * Builds the list of {@link VerificationScriptResource}s for the given ad. Looks up the
     * {@link AdVerifications} element of the <code>ad</code>; if it is present, iterates all of its
     * {@link Verification}s and creates a URL object for each {@link JavaScriptResource}.
     * If a vendor and verification parameters are present, the script is created with parameters,
     * otherwise without. Resources with an invalid URL are skipped.
     *
     * @param ad The ad which may or may not have ad verifications.
     * @return A list of verification scripts present in the ad.
     */
    public static List<VerificationScriptResource> createVerificationScripts(Ad ad) {
        // Always returns a new, mutable list and never null. An ad with no AdVerifications gives
        // an empty list.
        List<VerificationScriptResource> verificationScripts = new ArrayList<>();
        AdVerifications adVerifications = getAdVerifications(ad);
        if (adVerifications != null) {
            for (Verification verification : adVerifications.getVerifications()) {
                verificationScripts.addAll(createVerificationScripts(verification));
            }
        }
        return verificationScripts;
    }

    /**
     * Builds a list of {@link VerificationScriptResource}s for a single {@link Verification}.
     *
     * @param verification A possible {@link Verification}.
     * @return A list of 0 or more {@link VerificationScriptResource}s for resulting from
     *      the provided {@link Verification}.
     */
    private static List<VerificationScriptResource> createVerificationScripts(Verification verification) {
        // Read once per Verification, so every JavaScriptResource of that verification gets the
        // same parameters.
        VerificationParameters verificationParameters = verification.getVerificationParameters();
        List<VerificationScriptResource> verificationScripts = new ArrayList<>();
        for (JavaScriptResource javaScriptResource : verification.getJavaScriptResources()) {
            VerificationScriptResource verificationScriptResource = null;
            try {
                URL url = new URL(javaScriptResource.getText());
                String vendorKey = verification.getVendor();
                String parameters = verificationParameters != null ? verificationParameters.getText() : null;
                // The parameterised form needs both the vendor key and the parameter text. If
                // either is missing, the script is built without parameters and a vendor key that
                // is present is dropped.
                if (parameters != null && vendorKey != null) {
                    verificationScriptResource = VerificationScriptResource.createVerificationScriptResourceWithParameters(vendorKey, url, parameters);
                } else {
                    verificationScriptResource = VerificationScriptResource.createVerificationScriptResourceWithoutParameters(url);
                }
                verificationScripts.add(verificationScriptResource);
            } catch (IllegalArgumentException | MalformedURLException ex) {
                ex.printStackTrace();
            }
        }
        return verificationScripts;
    }

    /**
     * Locate an {@link AdVerifications} either directly under a {@link Ad}'s {@link InLine} element
     * or under one of the attached {@link Extensions}.
     *
     * @param ad The ad to parse for an <code>AdVerifications</code> element.
     * @return An {@link AdVerifications} present in the ad. If not present, then
     * return <code>null</code>.
     */
    private static AdVerifications getAdVerifications(Ad ad) {
        // InLine AdVerifications take precedence, and extensions are searched only when it has
        // none. An ad without InLine gives null. If no extension carries verifications, the loop
        // leaves null behind.
        AdVerifications adVerifications = null;
        InLine adInLine = ad.getInLine();
        if (adInLine != null) {
            if (adInLine.getAdVerifications() != null) {
                adVerifications = adInLine.getAdVerifications();
            } else {
                Extensions extensions = adInLine.getExtensions();
                if (extensions != null) {
                    List<Extension> extensionList = extensions.getExtensionList();
                    if (extensionList != null) {
                        for (Extension extension : extensionList) {
                            adVerifications = extension.getAdVerifications();
                            if (adVerifications != null) {
                                break;
                            }
                        }
                    }
                }
            }
        }
        return adVerifications;
    }

    public static String getOmidJs(Context context) {
        return readRawResource(context, OMID_JS_RESOURCE);
    }

    private static String readRawResource(Context context, int resId) {
        Resources resources = context.getResources();
        String result;
        try (InputStream inputStream = resources.openRawResource(resId)) {

            // The buffer is sized from available() and filled by one read; the string holds only
            // the bytes that read returned. An empty resource gives an empty string.
            byte[] buffer = new byte[inputStream.available()];
            int readLength = inputStream.read(buffer);
            result = new String(buffer, 0, readLength, StandardCharsets.UTF_8);
        } catch (IOException ioe) {
            // Only IOExceptions from reading or closing end up here. Resources.NotFoundException
            // from openRawResource is unchecked and passes through unchanged.
            String resourceName = resources.getResourceName(resId);
            throw new IllegalArgumentException(resourceName + " not found", ioe);
        }
        return result;
    }

}
