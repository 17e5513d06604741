/*
 * Draws yellow markers over the standard seek bar. addMarker and clearMarkers change the list and
 * invalidate, so onDraw paints the markers over the bar after the superclass has drawn it.
 */
package com.brightcove.player.mediacontroller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

/**
 * The media controller's seek bar. It also draws markers, such as the positions of ad breaks,
 * at positions on the bar's own scale (ms of content).
 */
public class BrightcoveSeekBar extends SeekBar {

    private static final float MARKER_WIDTH_PX = 6f;

    /**
     * On the same scale as getMax; getMarkers hands out a copy, so callers cannot change this
     * list.
     */
    private final List<Integer> markers = new ArrayList<>();
    private final Paint markerPaint = new Paint();

    public BrightcoveSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setColor(Color.YELLOW);
    }

    public void addMarker(int position) {
        markers.add(position);
        invalidate();
    }

    public void clearMarkers() {
        markers.clear();
        invalidate();
    }

    public List<Integer> getMarkers() {
        return new ArrayList<>(markers);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int max = getMax();
        // With no scale there is nothing to map to, and the check also avoids dividing by zero.
        if (max <= 0) {
            return;
        }
        float left = getPaddingLeft();
        float width = getWidth() - left - getPaddingRight();
        // Each marker is a 6 by 12 px rectangle, centred vertically on the view.
        float top = getHeight() / 2f - MARKER_WIDTH_PX;
        for (int marker : markers) {
            // Maps a position across the padded track: with max 60000, marker 30000, a 400 px
            // track and left padding 20, x is 220.
            float x = left + width * marker / max;
            canvas.drawRect(x - MARKER_WIDTH_PX / 2, top, x + MARKER_WIDTH_PX / 2, top + 2 * MARKER_WIDTH_PX, markerPaint);
        }
    }
}
