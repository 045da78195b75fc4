/*
 * A Binder client for a remote OAID service. The interface declares the two calls,
 * Stub.asInterface wraps an IBinder, and Proxy marshals each call into a Parcel transaction.
 * asInterface returns the binder's own object when it is local and implements this interface, and
 * otherwise a Proxy that calls across processes.
 */
package com.milefen.gaming.oaid;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface OpenDeviceIdentifier extends IInterface {
    boolean isOaidTrackLimited() throws RemoteException;

    String getOaid() throws RemoteException;

    public abstract class Stub extends Binder implements OpenDeviceIdentifier {
        public static OpenDeviceIdentifier asInterface(IBinder iBinder) {
            // A null binder yields null rather than a Proxy.
            if (iBinder == null) {
                return null;
            }
            // This same descriptor string is written as the interface token at the start of every
            // Proxy transaction.
            IInterface localInterface = iBinder.queryLocalInterface("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
            if (localInterface != null && (localInterface instanceof OpenDeviceIdentifier)) {
                return (OpenDeviceIdentifier) localInterface;
            }
            return new Proxy(iBinder);
        }

        private static class Proxy implements OpenDeviceIdentifier {
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Sends transaction code 2; readException rethrows any exception the remote side wrote
             * before the reply int is read, and a non-zero int means true. The finally block
             * recycles both Parcels on success and on failure.
             */
            public boolean isOaidTrackLimited() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends transaction code 1 and returns the reply string, which may be null.
             */
            public String getOaid() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
