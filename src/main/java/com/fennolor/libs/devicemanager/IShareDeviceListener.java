/*
 * Carries two listener callbacks, a status flag and a byte payload with an int, across a Binder
 * connection. The Proxy runs on the calling side and packs each call into a Parcel under a
 * numbered transaction code. The Stub runs on the receiving side: onTransact unpacks the same code
 * and invokes the abstract methods on its subclass. Both sides must agree on the codes (1 for
 * status, 2 for data) and on field order, since a Parcel is read in the order it was written.
 */
package com.fennolor.libs.devicemanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IShareDeviceListener extends IInterface {
    abstract class Stub extends Binder implements IShareDeviceListener {
        static final class Proxy implements IShareDeviceListener {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final void onStatusChanged(boolean status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.fennolor.libs.devicemanager.IShareDeviceListener");
                    // The boolean travels as an int, 1 or 0; onTransact turns any non-zero value
                    // back into true.
                    data.writeInt(status ? 1 : 0);
                    // Flags 0 makes this a two-way call that waits for the receiver's reply.
                    this.remote.transact(1, data, reply, 0);
                    // Rethrows here any exception the receiver wrote into the reply.
                    reply.readException();
                } finally {
                    // Both parcels come from Parcel.obtain's pool and go back in the finally
                    // block, even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void onDataReceived(byte[] bytes, int value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.fennolor.libs.devicemanager.IShareDeviceListener");
                    // The array is written before the int, matching the read order in case 2 of
                    // onTransact.
                    data.writeByteArray(bytes);
                    data.writeInt(value);
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean handled = true;
            switch (code) {
                case 1:
                    // Rejects a parcel whose interface token does not match this descriptor before
                    // any argument is read.
                    data.enforceInterface("com.fennolor.libs.devicemanager.IShareDeviceListener");
                    onStatusChanged(data.readInt() != 0);
                    reply.writeNoException();
                    break;
                case 2:
                    data.enforceInterface("com.fennolor.libs.devicemanager.IShareDeviceListener");
                    onDataReceived(data.createByteArray(), data.readInt());
                    reply.writeNoException();
                    break;
                // Answers a descriptor query with the interface name instead of calling a method.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.fennolor.libs.devicemanager.IShareDeviceListener");
                    break;
                default:
                    // Unknown codes go to Binder, whose result becomes the return value.
                    handled = super.onTransact(code, data, reply, flags);
                    break;
            }
            return handled;
        }
    }

    void onDataReceived(byte[] bytes, int value) throws RemoteException;

    void onStatusChanged(boolean status) throws RemoteException;
}
