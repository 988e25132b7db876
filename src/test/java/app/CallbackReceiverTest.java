/*
 * Checks that a CallbackReceiver subclass written to a Parcel and rebuilt through CREATOR still
 * hands a send call on the rebuilt copy to the original instance's onResult, with the same code
 * and Bundle.
 */
package app;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import remote.CallbackReceiver;

@RunWith(RobolectricTestRunner.class)
public class CallbackReceiverTest {
    @Test
    public void resultSentThroughTheCopyReachesTheWriter() throws Exception {
        List<Object> results = new ArrayList<>();
        CallbackReceiver writer = new CallbackReceiver() {
            @Override
            protected void onResult(int resultCode, Bundle resultData) {
                results.add(resultCode);
                results.add(resultData);
            }
        };
        Parcel parcel = Parcel.obtain();
        writer.writeToParcel(parcel, 0);
        // The parcel has to be rewound to its start before reading, or createFromParcel would read
        // from past the written data.
        parcel.setDataPosition(0);
        CallbackReceiver copy = CallbackReceiver.CREATOR.createFromParcel(parcel);
        // The parcel is recycled before send is called, and the test shows the copy still works
        // without it.
        parcel.recycle();
        Bundle bundle = new Bundle();
        bundle.putString("song", "42");

        copy.send(7, bundle);

        // The code 7 and the very same Bundle object must arrive, in that order, which proves the
        // writer's onResult ran.
        assertEquals(List.of(7, bundle), results);
    }
}
