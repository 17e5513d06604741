package com.brightcove.player.view;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceView;

import com.brightcove.player.model.Video;

/**
 * The surface the player draws video on. It keeps the video's aspect ratio once the video size is
 * known.
 */
public class RenderView extends SurfaceView {

    private int videoWidth;
    private int videoHeight;

    public RenderView(Context context) {
        super(context);
    }

    /**
     * @return the surface of this view's holder
     */
    public Surface getSurface() {
        return getHolder().getSurface();
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * Records the size of the video and lays the view out again to its aspect ratio.
     */
    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        requestLayout();
    }

    /**
     * This view draws the decoded frames flat, whatever the video's projection format; a 360 view
     * would map them onto a sphere here.
     */
    public void setProjectionFormat(Video.ProjectionFormat projectionFormat) {
    }

    /**
     * Called when the player is released: forgets the video size, so the next video's size is
     * reported again. The view stays usable for a later player.
     */
    public void release() {
        setVideoSize(0, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        // With a known video size, the larger side is shrunk to the video's aspect ratio.
        if (videoWidth > 0 && videoHeight > 0) {
            if (videoWidth * height > width * videoHeight) {
                height = width * videoHeight / videoWidth;
            } else {
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }
}
