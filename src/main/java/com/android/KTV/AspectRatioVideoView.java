/*
 * A VideoView that, once it is given the video's pixel size, measures itself as the largest box
 * with that aspect ratio that fits the space its parent allows.
 */
package com.android.KTV;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class AspectRatioVideoView extends VideoView {
    private int videoWidth = 0;
    private int videoHeight = 0;

    @SuppressWarnings("unused")
    public AspectRatioVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressWarnings("unused")
    public AspectRatioVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressWarnings("unused")
    public void setVideoSize(int width, int height) {
        // Until this is called, both sizes are 0, and onMeasure skips the ratio correction and
        // keeps the default sizes.
        videoWidth = width;
        videoHeight = height;
        getHolder().setFixedSize(width, height);
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int chosenWidth = getDefaultSize(videoWidth, widthMeasureSpec);
        int chosenHeight = getDefaultSize(videoHeight, heightMeasureSpec);

        if (videoWidth > 0 && videoHeight > 0) {
            // Compares the two ratios by cross-multiplying. Example: a 1920x1080 video in a
            // 1000x1000 slot gives 1920*1000 > 1000*1080, so the height becomes 1000*1080/1920 =
            // 562.
            if (videoWidth * chosenHeight > chosenWidth * videoHeight) {
                chosenHeight = chosenWidth * videoHeight / videoWidth;
            } else if (videoWidth * chosenHeight < chosenWidth * videoHeight) {
                chosenWidth = chosenHeight * videoWidth / videoHeight;
            }
        }

        setMeasuredDimension(chosenWidth, chosenHeight);
    }
}
