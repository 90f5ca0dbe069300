/*
 * Binder interface for a shared device. Code that owns the device extends Stub and implements the
 * two methods, and asInterface gives callers either that object or a Proxy. A Proxy call writes
 * the interface token, transacts code 1 or 2 synchronously, rethrows any exception the other side
 * reported, and then reads the int or string result. Stub.onTransact mirrors this: it checks the
 * token, calls the method, and writes the no-exception marker before the result. Both sides must
 * use the same codes and token, since those are all that match a call to its handler.
 */
package com.fennolor.libs.devicemanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A device shared through IShareService. Code 1 returns the status (the device type code) and
 * code 2 returns the device address.
 */
public interface IShareDevice extends IInterface {
    abstract class Stub extends Binder implements IShareDevice {
        static final class Proxy implements IShareDevice {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final int getStatus() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token lets the receiving Stub's enforceInterface reject a transaction
                    // meant for another interface.
                    data.writeInterfaceToken("com.fennolor.libs.devicemanager.IShareDevice");
                    // Flags 0 makes the call block until the reply arrives.
                    this.remote.transact(1, data, reply, 0);
                    // Rethrows any exception the Stub wrote into the reply, before the value is
                    // read.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    // Both parcels go back to the pool on every path, including exceptions.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final String getDeviceAddress() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.fennolor.libs.devicemanager.IShareDevice");
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public Stub() {
            // Registers this object under the descriptor, so queryLocalInterface in the same
            // process returns it directly.
            attachInterface(this, "com.fennolor.libs.devicemanager.IShareDevice");
        }

        /**
         * A binder from this process gives back the object itself; a remote one is wrapped in a
         * Proxy that transacts each call. A null binder gives null.
         */
        public static IShareDevice asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface("com.fennolor.libs.devicemanager.IShareDevice");
            if (local instanceof IShareDevice) {
                return (IShareDevice) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean handled = true;
            switch (code) {
                case 1:
                    // Throws SecurityException when the caller's token does not match.
                    data.enforceInterface("com.fennolor.libs.devicemanager.IShareDevice");
                    int status = getStatus();
                    // The marker must come before the result, matching readException and then
                    // readInt in Proxy.
                    reply.writeNoException();
                    reply.writeInt(status);
                    break;
                case 2:
                    data.enforceInterface("com.fennolor.libs.devicemanager.IShareDevice");
                    String address = getDeviceAddress();
                    reply.writeNoException();
                    reply.writeString(address);
                    break;
                // Answers a request for the descriptor with the interface name.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.fennolor.libs.devicemanager.IShareDevice");
                    break;
                default:
                    // Any other code goes to Binder's own handling.
                    handled = super.onTransact(code, data, reply, flags);
                    break;
            }
            return handled;
        }
    }

    int getStatus() throws RemoteException;

    String getDeviceAddress() throws RemoteException;
}
