/*
 * Scrolls one line of HTML-formatted text from the right edge of the view to past its left edge,
 * then hides the view. setupViews nests a single-line TextView inside a ScrollView. measureText
 * sizes the text with a Paint that copies the TextView's size and typeface, then rebuilds the
 * TranslateAnimation that start() plays on the TextView. containerWidth, taken from the measured
 * width while it is still 0, and textWidth set both the travel distance and the duration; when the
 * animation ends, stop() clears the text and makes the view GONE.
 */
package com.android.KTV;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class MarqueeView extends LinearLayout {
    private Animation animation = null;
    private boolean stopped      = false;
    /**
     * Width the text scrolls in from; 0 means it is filled in from getMeasuredWidth at the next
     * layout or start().
     */
    public int containerWidth    = 0;

    /**
     * Applied with Animation.setRepeatCount, so the default of 1 plays the scroll twice.
     */
    public int repeatCount = 1;
    private int textWidth;
    private Paint paint;

    private ScrollView scrollView;
    private TextView textView;

    public MarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void resizeScrollView(ScrollView scrollView) {
        ViewGroup.LayoutParams lp = scrollView.getLayoutParams();

        // Set to text width plus container width, the full distance the text covers.
        lp.width = textWidth + containerWidth;
        scrollView.setLayoutParams(lp);
    }

    private void resizeTextView(TextView textView) {
        ViewGroup.LayoutParams lp = textView.getLayoutParams();

        lp.width = textWidth + containerWidth;
        textView.setLayoutParams(lp);
    }

    private void init(Context context) {
        setupViews(context);

        // text's width calculation
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    private void setupViews(Context context) {
        LinearLayout.LayoutParams marqueeParams;
        LinearLayout.LayoutParams scrollViewParams;

        setOrientation(LinearLayout.VERTICAL);
        marqueeParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 3.0f);
        this.setLayoutParams(marqueeParams);
        setPadding(0, 0, 0, 0);
        scrollViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        scrollViewParams.gravity = Gravity.CENTER_VERTICAL;

        scrollView = new ScrollView(context);

        textView = new TextView(context);
        textView.setSingleLine(true);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        // The TextView starts 3000 px wide; the animation listener resizes both views to textWidth
        // + containerWidth when playback begins.
        scrollView.addView(textView, new FrameLayout.LayoutParams(3000, LayoutParams.WRAP_CONTENT));

        addView(scrollView, scrollViewParams);
    }

    private void measureText() {
        paint.setTextSize(textView.getTextSize());
        paint.setTypeface(textView.getTypeface());
        textWidth = (int) paint.measureText(textView.getText().toString());

        // A new animation object is built on every call, so its distance and duration follow the
        // current text and width.
        this.createAnimation();
    }

    private void createAnimation() {
        // Runs at 8 ms per pixel travelled: 400 px of text in a 600 px view gives (400 + 600) * 8
        // = 8000 ms.
        int duration = (textWidth + containerWidth) * 8;

        // X moves from containerWidth, just off the right edge, to -textWidth, where the text's
        // right end reaches the left edge.
        animation = new TranslateAnimation(containerWidth, - textWidth, 0, 0);
        animation.setDuration(duration);
        animation.setRepeatCount(repeatCount);
        animation.setInterpolator(new LinearInterpolator());
        // fillAfter keeps the text at its final offset until stop() clears the animation.
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                resizeScrollView(scrollView);
                resizeTextView(textView);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // stop() sets stopped first, so an end callback fired while stopping returns here
                // instead of calling stop() again.
                if ( stopped )
                    return;

                stop();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Resets the animation and empties the text, so a later start() needs setText to be called
     * again first.
     */
    public void stop() {
        stopped = true;
        textView.clearAnimation();
        animation.reset();
        textView.setText("");
        scrollView.removeView(textView);
        scrollView.addView(textView);

        this.setVisibility(GONE);
    }

    /**
     * Call after setText: measureText measures the current text to build the animation that is
     * started here. stopped is cleared only after the new animation has started.
     */
    public void start() {
        if ( containerWidth == 0 )
            containerWidth = getMeasuredWidth();

        measureText();
        textView.startAnimation(animation);
        this.setVisibility(VISIBLE);
        stopped = false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Every layout pass re-measures the text and replaces the animation, so a change of width
        // or text is picked up by the next start().
        super.onLayout(changed, l, t, r, b);

        if ( containerWidth == 0 )
            containerWidth = getMeasuredWidth();

        measureText();
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        super.setOnClickListener(l);

        // Forwarded so taps on the moving TextView reach the same listener as taps on the
        // container.
        textView.setOnClickListener(l);
    }

    public void setRepeatCount( int count ) {
        repeatCount = count;
    }

    public void setText(String html) {
        // The string is parsed as HTML, and measureText measures the plain characters of the
        // resulting Spanned.
        textView.setText(Html.fromHtml(html));
    }

    public void setTextSize(float size) {
        // The value is in sp, as TextView.setTextSize(float) expects; measureText reads back the
        // resulting pixel size.
        textView.setTextSize(size);
    }

    public void setWidth(int width) {
        // Overrides the automatic measured width; it takes effect at the next measureText.
        containerWidth = width;
    }
}
