// Stand-in for the Market's in-app billing service interface (the host's Market app holds the real one).
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** The Market's billing service: one call, a request Bundle answered with a response Bundle. */
public interface IMarketBillingService extends IInterface {

    Bundle sendBillingRequest(Bundle request) throws RemoteException;

    /** The service's side; asInterface hands back the service itself when it runs in-process. */
    abstract class Stub extends Binder implements IMarketBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMarketBillingService asInterface(IBinder binder) {
            // A binder from another process gives null here, unlike AIDL-generated code, which
            // wraps it in a Proxy.
            return binder == null ? null : (IMarketBillingService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
