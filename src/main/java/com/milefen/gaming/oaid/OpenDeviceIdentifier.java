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
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
            if (queryLocalInterface != null && (queryLocalInterface instanceof OpenDeviceIdentifier)) {
                return (OpenDeviceIdentifier) queryLocalInterface;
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

            public boolean isOaidTrackLimited() throws RemoteException {
                Parcel instance = Parcel.obtain();
                Parcel instance2 = Parcel.obtain();
                try {
                    instance.writeInterfaceToken("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
                    this.remote.transact(2, instance, instance2, 0);
                    instance2.readException();
                    return instance2.readInt() != 0;
                } finally {
                    instance2.recycle();
                    instance.recycle();
                }
            }

            public String getOaid() throws RemoteException {
                Parcel instance = Parcel.obtain();
                Parcel instance2 = Parcel.obtain();
                try {
                    instance.writeInterfaceToken("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
                    this.remote.transact(1, instance, instance2, 0);
                    instance2.readException();
                    return instance2.readString();
                } finally {
                    instance2.recycle();
                    instance.recycle();
                }
            }
        }
    }
}
