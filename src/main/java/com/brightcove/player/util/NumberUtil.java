package com.brightcove.player.util;

import com.brightcove.player.logging.Log;

import java.util.Locale;

public class NumberUtil {
    private static final String boundsMessage = "long primitive value: %d cannot be safely converted to an int because it is outside the bounds of the Integer data type (%d to %d), returning Integer.MIN_VALUE instead. Please use the _LONG version of this property or variable instead.";
    private static final String TAG = NumberUtil.class.getSimpleName();

    /**
     * If the long value given is within the bounds of an integer, cast it
     * and return.  Otherwise return Integer.MIN_VALUE.
     * @param longValue the long value to be converted.
     * @return an int value converted from longValue, or Integer.MIN_VALUE.
     */
    public static int safeLongToInt(long longValue) {
        // Inclusive bounds: 2147483647L converts unchanged, while 2147483648L falls through to the
        // warning.
        if (longValue >= Integer.MIN_VALUE && longValue <= Integer.MAX_VALUE) {
            return (int) longValue;
       } else{
            Log.w(TAG, String.format(Locale.getDefault(), boundsMessage, longValue, Integer.MIN_VALUE, Integer.MAX_VALUE));
        }
       // An in-range input of Integer.MIN_VALUE also returns this value, so the result alone
       // cannot show whether conversion failed.
       return Integer.MIN_VALUE;
    }
}
