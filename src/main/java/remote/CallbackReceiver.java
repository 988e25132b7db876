/*
 * Carries a result callback across processes inside a Parcel. The side that creates it with the
 * public constructor gets a CallbackStub binder created and written by writeToParcel. The side
 * that unparcels it gets an ICallback proxy for that binder, and its send() calls travel back to
 * the stub, which passes them to onResult.
 */
package remote;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public class CallbackReceiver implements Parcelable {
    /**
     * Declared final and null, so CallbackStub always takes the direct onResult path on the thread
     * that delivered the binder call.
     */
    final Handler handler = null;
    ICallback callback;

    public static final Parcelable.Creator<CallbackReceiver> CREATOR
            = new Parcelable.Creator<CallbackReceiver>() {
        @Override
        public CallbackReceiver createFromParcel(Parcel in) {
            return new CallbackReceiver(in);
        }

        @Override
        public CallbackReceiver[] newArray(int size) {
            return new CallbackReceiver[size];
        }
    };

    class CallbackStub extends ICallback.Stub {
        @Override
        public void send(int resultCode, Bundle resultData) {
            if (handler != null) {
                handler.post(new DeliverRunnable(resultCode, resultData));
            } else {
                onResult(resultCode, resultData);
            }
        }
    }

    public CallbackReceiver() {
    }

    CallbackReceiver(Parcel in) {
        callback = ICallback.Stub.asInterface(in.readStrongBinder());
    }

    /**
     * Needs callback to be set: an instance built with the public constructor and never parcelled
     * throws NullPointerException here.
     */
    public void send(int resultCode, Bundle resultData) throws RemoteException {
        callback.send(resultCode, resultData);
    }

    /**
     * Receives results on the creating side; subclasses override it, and the default ignores them.
     */
    protected void onResult(int resultCode, Bundle resultData) {
    }

    class DeliverRunnable implements Runnable {
        final int resultCode;
        final Bundle resultData;

        DeliverRunnable(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        @Override
        public void run() {
            onResult(resultCode, resultData);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Synchronized so concurrent parcelling creates a single stub, and every parcelled copy
        // carries the same binder.
        synchronized (this) {
            if (callback == null) {
                callback = new CallbackStub();
            }

            out.writeStrongBinder(callback.asBinder());
        }
    }
}
