package com.brightcove.player.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.brightcove.player.R;
import com.brightcove.player.logging.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A {@link TextView} that overrides specific behavior for the SeekBar timestamp for Accessibility
 * Services.
 */
public class TimedTextView extends TextView {

    private static final String TAG = TimedTextView.class.getSimpleName();
    /**
     * Group 1 is hours (any number of digits, possibly empty), group 2 is minutes and group 3 is
     * seconds, each 0-59. Only the seconds digit is required, so an empty string never matches.
     */
    private static final Pattern TIME_REGEX_PATTERN = Pattern.compile("(?:(?:(\\d*):)?([0-5]?\\d):)?([0-5]?\\d)");
    private static final String SPACE = " ";
    private static final int NON_EXISTENT = 0;

    public TimedTextView(Context context) {
        super(context);
    }

    public TimedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        // Events of type TYPE_WINDOW_CONTENT_CHANGED and TYPE_VIEW_SELECTED are not
        // initialized by this view; all other event types are handled as usual.
        int eventType = event.getEventType();
        if (eventType != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED &&
                eventType != AccessibilityEvent.TYPE_VIEW_SELECTED) {
            super.onInitializeAccessibilityEvent(event);
        }
    }

    @Override
    public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
        // The TimedTextView contains the current timestamp for the seekbar. We parse this
        // time string into descriptions like "10 hours 44 minutes 4 seconds" and set it as the
        // content description while the event is being populated.
        super.onPopulateAccessibilityEvent(event);
        setContentDescription(generateAccessibilityDescription());
    }

    String generateAccessibilityDescription() {
        String time = getText().toString();
        String readableTime = time; // Default to the raw time string if regex doesn't validate

        // If there's only one match, then it's a hh:mm:ss, mm:ss or ss string. Let's transform it then.
        List<MatchResult> matchResultList = getAllMatches(time);
        // Any other count falls back to the raw text. Zero matches covers empty or non-digit text;
        // "1:05 / 2:30" gives two matches, and so does "75", which splits into "7" and "5".
        if (matchResultList.size() == 1) {
            MatchResult matchResult = matchResultList.get(0);
            // groupCount() doesn't include group 0, the entire match. The first actual subgroup
            // starts with index 1, so 3 subgroups give a count of 3.
            if (matchResult.groupCount() == 3) {
                // Groups that did not take part return null and become 0 through getInt. For
                // example, "05:30" gives 0 hours, 5 minutes and 30 seconds.
                int hours = getInt(matchResult.group(1));
                int minutes = getInt(matchResult.group(2));
                int seconds = getInt(matchResult.group(3));
                readableTime = createHoursMinutesSecondDescription(hours, minutes, seconds);
            }
        }

        return readableTime;
    }

    private List<MatchResult> getAllMatches(String timeText) {
        List<MatchResult> matchResultList = new ArrayList<>();
        Matcher matcher = TIME_REGEX_PATTERN.matcher(timeText);
        while (matcher.find()) {
            matchResultList.add(matcher.toMatchResult());
        }
        return matchResultList;
    }

    private String createHoursMinutesSecondDescription(int hours, int minutes, int seconds) {
        StringBuilder timeDescBuilder = new StringBuilder();
        // Zero hours are left out, but minutes are always spoken, even when 0.
        if (hours != NON_EXISTENT) {
            timeDescBuilder.append(hours).append(SPACE).append(getResources().getQuantityString(R.plurals
                    .accessibility_hours, hours)).append(SPACE);
        }
        timeDescBuilder.append(minutes).append(SPACE).append(getResources().getQuantityString(R.plurals
                .accessibility_minutes, minutes)).append(SPACE);
        timeDescBuilder.append(seconds).append(SPACE).append(getResources().getQuantityString(R.plurals
                .accessibility_seconds, seconds));
        return timeDescBuilder.toString();
    }

    /**
     * Null or empty input gives 0. An hours value too long for an int also gives 0, after the
     * failure is logged.
     */
    private int getInt(String intValueStr) {
        int parsedIntValue = 0;
        if (!TextUtils.isEmpty(intValueStr)) {
            try {
                parsedIntValue = Integer.parseInt(intValueStr);
            } catch (NumberFormatException e) {
                Log.w(TAG, "Error parsing the time text", e);
            }
        }
        return parsedIntValue;
    }
}
