/*
 * Checks two custom views inside a Robolectric activity. AspectRatioVideoView is measured in a
 * 1000 px AT_MOST box for no video size, a landscape size and a portrait size. MarqueeView, built
 * by startedMarquee with markup text and one repeat, is checked for its plain text, click
 * forwarding, end of animation and hiding.
 */
package com.android.KTV;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static String measure(View view) {
        // AT_MOST 1000 in both directions lets the view pick any size up to 1000x1000.
        int spec = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
        view.measure(spec, spec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void videoViewKeepsTheVideosAspectRatio() {
        AspectRatioVideoView view = new AspectRatioVideoView(activity, null);
        // With no video size set, the view fills the whole box.
        assertEquals("1000x1000", measure(view));

        view.setVideoSize(1920, 1080);
        // The wide side takes all 1000 and the other side scales: 1000 * 1080 / 1920 = 562.5,
        // which truncates to 562.
        assertEquals("1000x562", measure(view));

        view.setVideoSize(1080, 1920);
        // A portrait video swaps the result to 562 wide by 1000 high.
        assertEquals("562x1000", measure(view));
    }

    private MarqueeView startedMarquee(List<View> clicked) {
        MarqueeView marquee = new MarqueeView(activity, null);
        // Setting the marquee as the activity's content view attaches it to a window before it
        // starts.
        activity.setContentView(marquee);
        // The text is given with markup, but only the plain text "Breaking news" is expected to
        // show.
        marquee.setText("<b>Breaking</b> news");
        marquee.setTextSize(20);
        marquee.setWidth(300);
        marquee.setRepeatCount(1);
        marquee.setOnClickListener(clicked::add);
        marquee.start();
        return marquee;
    }

    private static TextView text(MarqueeView marquee) {
        // The TextView is the first child of the marquee's first child, which is a ViewGroup.
        return (TextView) ((ViewGroup) marquee.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void marqueeScrollsItsPassesThenHidesItself() {
        List<View> clicked = new ArrayList<>();
        MarqueeView marquee = startedMarquee(clicked);
        TextView text = text(marquee);
        Animation animation = text.getAnimation();

        assertEquals(View.VISIBLE, marquee.getVisibility());
        assertEquals("Breaking news", text.getText().toString());
        assertEquals(1, animation.getRepeatCount());
        // A click on the inner TextView reaches the listener set on the marquee, with the TextView
        // as the clicked view.
        text.performClick();
        assertEquals(List.of(text), clicked);

        // each of the repeat count + 1 passes takes the animation's duration
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * animation.getDuration()));
        // Three durations outlast the two passes that repeat count 1 gives.
        assertTrue(animation.hasEnded());
        // When the animation ends, the marquee hides itself and clears its text.
        assertEquals(View.GONE, marquee.getVisibility());
        assertEquals("", text.getText().toString());
    }

    @Test
    public void marqueeStopHidesAtOnce() {
        MarqueeView marquee = startedMarquee(new ArrayList<>());

        // stop hides the marquee and clears its text at once, without waiting for the animation.
        marquee.stop();

        assertEquals(View.GONE, marquee.getVisibility());
        assertEquals("", text(marquee).getText().toString());
    }
}
