/*
 * Checks that the time view's accessibility content description spells a single clock time out in
 * words, driving it through setText and an accessibility event.
 */
package com.brightcove.player.view;

import static org.junit.Assert.assertEquals;

import android.view.accessibility.AccessibilityEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimedTextViewTest {

    @Test
    public void speaksTheTimeInWords() {
        TimedTextView view = new TimedTextView(RuntimeEnvironment.getApplication());
        assertEquals("1 hour 5 minutes 1 second", spoken(view, "1:05:01"));
        // Zero hours are left out; anything but one time stays as written.
        assertEquals("5 minutes 30 seconds", spoken(view, "05:30"));
        assertEquals("1:05 / 2:30", spoken(view, "1:05 / 2:30"));
    }

    private static String spoken(TimedTextView view, String time) {
        view.setText(time);
        // The content description is read only after this call, so populating an event is what
        // makes the view build its spoken text.
        view.onPopulateAccessibilityEvent(AccessibilityEvent.obtain());
        return view.getContentDescription().toString();
    }
}
