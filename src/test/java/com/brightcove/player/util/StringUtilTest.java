/*
 * Checks how stringForTime formats millisecond times: minutes and two-digit seconds, with an hour
 * field only from 3,600,000 ms on.
 */
package com.brightcove.player.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilTest {

    @Test
    public void stringForTimeShowsMinutesAndSecondsAndHoursFromOneHourOn() {
        assertEquals("0:00", StringUtil.stringForTime(0));
        // 29600 ms shows as 0:30, so the seconds are not simply truncated.
        assertEquals("0:30", StringUtil.stringForTime(29600));
        assertEquals("1:05", StringUtil.stringForTime(65000));
        assertEquals("59:59", StringUtil.stringForTime(3599000));
        assertEquals("1:02:03", StringUtil.stringForTime(3723000));
    }
}
