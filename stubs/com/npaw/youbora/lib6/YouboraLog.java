// Plain stand-in for the analytics host library's logger, which is not served.
package com.npaw.youbora.lib6;

import android.util.Log;

public final class YouboraLog {

    private static final String TAG = "Youbora";

    private YouboraLog() {
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void notice(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }
}
