/*
 * Stand-in for the phone app's IExtendedNetworkService interface, which no served package has:
 * only the members that this app calls (getUserMessage and Stub.asInterface). Under this project's
 * host, Robolectric, the service and the app share one process, so a binder is always local.
 */
package com.android.internal.telephony;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IExtendedNetworkService extends IInterface {
    /** Hands the service a text (an operator's USSD answer or a command); returns what to show. */
    CharSequence getUserMessage(CharSequence text) throws RemoteException;

    /**
     * This Stub has no onTransact override, so a call arriving through the binder from another
     * process never reaches getUserMessage, unlike an AIDL-generated Stub.
     */
    abstract class Stub extends Binder implements IExtendedNetworkService {
        private static final String DESCRIPTOR = "com.android.internal.telephony.IExtendedNetworkService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind the binder, or null when there is none. */
        public static IExtendedNetworkService asInterface(IBinder obj) {
            // A binder with no local interface gives null here, whereas the AIDL-generated
            // asInterface wraps such a binder in a proxy that forwards calls to the other process.
            return obj == null ? null : (IExtendedNetworkService) obj.queryLocalInterface(DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
