/*
 * Drives the whole library in one Robolectric activity and prints what happens rather than
 * asserting it. A marquee runs its passes and hides, a video view is measured, a GET is made to
 * the url system property, and a parceled CallbackReceiver copy delivers a result. Each step pumps
 * or waits on the main looper as needed, so the steps run in order.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.LinearLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.http.HttpFetchTask;
import app.http.RequestTemplate;
import com.android.KTV.AspectRatioVideoView;
import com.android.KTV.MarqueeView;
import remote.CallbackReceiver;

/**
 * Uses the library as an app would. Its name keeps it out of the plain test run; start it with
 * mvn -q test -Dtest=Example -Durl=http://127.0.0.1:8000/
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(layout);

        MarqueeView marquee = new MarqueeView(activity, null);
        layout.addView(marquee);
        // Idling runs queued main-looper work, such as layout, before the marquee starts.
        shadowOf(Looper.getMainLooper()).idle();
        marquee.setText("<b>Now playing:</b> an example song");
        marquee.setRepeatCount(1);
        marquee.start();
        System.out.println("marquee shows: " + (marquee.getVisibility() == View.VISIBLE));
        // If one minute of looper time outlasts both passes, the next line prints true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        System.out.println("marquee hidden after its passes: " + (marquee.getVisibility() == View.GONE));

        AspectRatioVideoView video = new AspectRatioVideoView(activity, null);
        layout.addView(video);
        video.setVideoSize(1920, 1080);
        int spec = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
        // This is the same AT_MOST measure the view test uses, where 1920x1080 measures 1000x562.
        video.measure(spec, spec);
        System.out.println("1920x1080 video in 1000x1000 measures " + video.getMeasuredWidth() + "x" + video.getMeasuredHeight());

        // Falls back to a local server on port 8000 when -Durl is not given.
        String url = System.getProperty("url", "http://127.0.0.1:8000/");
        List<List<NameValuePair>> answers = new ArrayList<>();
        new HttpFetchTask(new RequestTemplate() {
            @Override
            public List<NameValuePair> getParams() {
                // Only url and ua are sent, so the returned cookie holds just the pairs from the
                // server's Set-Cookie headers.
                return List.of(new BasicNameValuePair("url", url), new BasicNameValuePair("ua", "Example/1.0"));
            }

            @Override
            public List<NameValuePair> getHeaders() {
                // Null headers make this a GET.
                return null;
            }

            @Override
            public void onResponse(List<NameValuePair> results) {
                answers.add(results);
            }
        }).execute();
        // Unlike the unit test, this loop has no time limit, so a task that never answers hangs
        // the run.
        while (answers.isEmpty()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        List<NameValuePair> results = answers.get(0);
        // Null means the fetch failed. Otherwise index 0 is the cookie and index 1 the data.
        if (results == null) {
            System.out.println("fetch of " + url + " failed");
        } else {
            System.out.println("fetch of " + url + ": cookie=" + results.get(0).getValue() + "\n" + results.get(1).getValue());
        }

        CallbackReceiver receiver = new CallbackReceiver() {
            @Override
            protected void onResult(int resultCode, Bundle resultData) {
                // getString on resultData would throw if send passed a null Bundle, but here it
                // always gets one.
                System.out.println("onResult got " + resultCode + " " + resultData.getString("song"));
            }
        };
        // The receiver goes through a Parcel and is rebuilt by CREATOR. Calling send on the copy
        // runs this receiver's onResult, which prints 1 and the song.
        Parcel parcel = Parcel.obtain();
        receiver.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        CallbackReceiver copy = CallbackReceiver.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        Bundle bundle = new Bundle();
        bundle.putString("song", "an example song");
        copy.send(1, bundle);
    }
}
