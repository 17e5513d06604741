package com.brightcove.player;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.brightcove.player.analytics.Analytics;

import java.util.Locale;

/**
 * A class with a collection of useful utility methods for working with the
 * Brightcove Player SDK for Android.
 */
public final class Sdk {

    private static final String TAG = Sdk.class.getSimpleName();

    // We don't want SDK users creating instances of this class.
    private Sdk() {
    }

    /**
     * Returns the SDK version name.
     *
     * @return the SDK version name, or "?" if it is empty
     */
    public static String getVersionName() {
        // An empty version string would be reported as "?". With the literal here, the result is
        // always "8.1.0".
        return TextUtils.isEmpty("8.1.0") ? "?" : "8.1.0";
    }

    /**
     * Returns the user agent string to be used for HTTP requests.
     * <p>
     * The format is:
     *
     * &lt;playerName&gt;/&lt;sdkVersion&gt; (Linux;Android &lt;androidVersion&gt; &lt;deviceModel&gt; &lt;userAgentDeviceType&gt;) &lt;appUserAgent&gt;
     * <p>
     * <table border="1">
     * <tr>
     * <td><b>sdkVersion</b></td>
     * <td>The SDK version that the player is based on.</td>
     * </tr>
     * <tr>
     * <td><b>androidVersion</b></td>
     * <td>The Android release version name.</td>
     * </tr>
     * <tr>
     * <td><b>deviceModel</b></td>
     * <td>The user-visible device model.</td>
     * </tr>
     * <tr>
     * <td><b>userAgentDeviceType</b></td>
     * <td>The userAgentDeviceType such as Mobile, or empty.</td>
     * </tr>
     * <tr>
     * <td><b>appUserAgent</b></td>
     * <td>An optional String provided by the SDK user, preceded by a space when present.</td>
     * </tr>
     * </table>
     *
     * @param playerName   The player name to be included in the user agent header
     * @param appUserAgent User specified string that will be appended to the user agent string, may be null
     * @return user agent string to be used for HTTP requests.
     */
    public static String makeHttpUserAgent(final String playerName, final String appUserAgent) {
        String userAgentDeviceType = Analytics.getUserAgentDeviceType();
        // A null or empty device type becomes "", which still leaves a space before ")", for
        // example "Android 13 Pixel )".
        if (TextUtils.isEmpty(userAgentDeviceType)) {
            userAgentDeviceType = "";
        }
        String appUA = "";
        // A null appUserAgent adds nothing. Any non-null value, even an empty one, is preceded by
        // a space.
        if (appUserAgent != null) {
            appUA = " " + appUserAgent;
        }
        // Example: player "Player", release "13", model "Pixel", type "Mobile" and app "App/2"
        // give "Player/8.1.0 (Linux;Android 13 Pixel Mobile) App/2".
        String userAgent = String.format(Locale.getDefault(),
                "%s/%s (Linux;Android %s %s %s)%s",
                playerName, getVersionName(),
                Build.VERSION.RELEASE, Build.MODEL, userAgentDeviceType, appUA);

        Log.d(TAG, "SDK userAgent: " + userAgent);
        return userAgent;
    }
}
