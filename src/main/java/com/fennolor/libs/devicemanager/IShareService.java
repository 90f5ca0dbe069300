/*
 * Receives Binder calls inside a service to register or unregister a remote listener and to open a
 * session for a device type and address. Stub.onTransact maps codes 1, 2 and 3 to
 * registerListener, unregisterListener and openSession, which a subclass implements.
 */
package com.fennolor.libs.devicemanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IShareService extends IInterface {
    abstract class Stub extends Binder implements IShareService {
        public Stub() {
            // Attaching the descriptor lets a caller in the same process get this object back from
            // queryLocalInterface instead of a proxy.
            attachInterface(this, "com.fennolor.libs.devicemanager.IShareService");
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
                    data.enforceInterface("com.fennolor.libs.devicemanager.IShareService");
                    // The incoming binder is wrapped by IShareDevice.Stub.asInterface before it
                    // reaches registerListener.
                    registerListener(IShareDevice.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                case 2:
                    data.enforceInterface("com.fennolor.libs.devicemanager.IShareService");
                    unregisterListener(IShareDevice.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                case 3:
                    data.enforceInterface("com.fennolor.libs.devicemanager.IShareService");
                    // The int is read before the string, so a caller must write the device type
                    // first.
                    IShareDevice session = openSession(data.readInt(), data.readString());
                    reply.writeNoException();
                    // A null session is sent as a null binder; the no-exception header comes
                    // first, so a reader must call readException before readStrongBinder.
                    reply.writeStrongBinder(session != null ? session.asBinder() : null);
                    break;
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.fennolor.libs.devicemanager.IShareService");
                    break;
                default:
                    handled = super.onTransact(code, data, reply, flags);
                    break;
            }
            return handled;
        }
    }

    IShareDevice openSession(int deviceType, String address);

    void registerListener(IShareDevice device) throws RemoteException;

    void unregisterListener(IShareDevice device) throws RemoteException;
}
