/*
 * Forwards the results a service sends to whatever Receiver is attached at that moment, on the
 * thread of the Handler given to the constructor.
 */
package com.soldaria.yogacom.pro.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * A ResultReceiver whose listener can be attached and detached (for example in onResume and
 * onPause), so that a service's result reaches whichever screen is showing, and is dropped while
 * none is.
 */
public class DetachableResultReceiver extends ResultReceiver {

    private Receiver mReceiver;

    public DetachableResultReceiver(Handler handler) {
        super(handler);
    }

    /** Attaches a listener, or detaches it with null. */
    public void setReceiver(Receiver receiver) {
        mReceiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Read once into a local, so the null check and the call see the same listener even if
        // setReceiver runs in between.
        Receiver receiver = mReceiver;
        if (receiver != null) {
            receiver.onReceiveResult(resultCode, resultData);
        }
    }

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }
}
