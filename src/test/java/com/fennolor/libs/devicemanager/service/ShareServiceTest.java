/*
 * Binds ShareService under Robolectric and checks how its IShareService registers, finds and
 * unregisters devices. The first test uses the local interface from queryLocalInterface. The
 * second builds raw binder transactions in Parcels by code number, so it also checks the parameter
 * order the binder reads. The device helper makes an IShareDevice whose getStatus returns the
 * given type code and getDeviceAddress the address; the assertions show that sessions are found by
 * that pair.
 */
package com.fennolor.libs.devicemanager.service;

import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import com.fennolor.libs.devicemanager.IShareDevice;
import com.fennolor.libs.devicemanager.IShareService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** Device sharing: the bound service registers, opens and unregisters shared devices by type and address. */
@RunWith(RobolectricTestRunner.class)
public class ShareServiceTest {

    /**
     * Must match the service's interface token: it is written first in every transaction and is
     * the key for queryLocalInterface.
     */
    private static final String DESCRIPTOR = "com.fennolor.libs.devicemanager.IShareService";

    @Test
    public void registeredDeviceOpensByTypeAndAddressUntilUnregistered() throws Exception {
        IBinder binder = Robolectric.buildService(ShareService.class).create().get().onBind(new Intent());
        IShareService service = (IShareService) binder.queryLocalInterface(DESCRIPTOR);
        IShareDevice ble = device(ShareService.DeviceType.BLE.code, "00:00:00:00:00:01");
        // An unknown type code is kept as UNDEFINED.
        IShareDevice unknown = device(9, "00:00:00:00:00:01");
        service.registerListener(ble);
        service.registerListener(unknown);
        assertSame(ble, service.openSession(ShareService.DeviceType.BLE.code, "00:00:00:00:00:01"));
        // Code 9 is looked up under UNDEFINED; the same address under BLUETOOTH finds nothing, so
        // the type is part of the key.
        assertSame(unknown, service.openSession(ShareService.DeviceType.UNDEFINED.code, "00:00:00:00:00:01"));
        assertNull(service.openSession(ShareService.DeviceType.BLUETOOTH.code, "00:00:00:00:00:01"));
        service.unregisterListener(ble);
        // After unregistering, the BLE entry is gone.
        assertNull(service.openSession(ShareService.DeviceType.BLE.code, "00:00:00:00:00:01"));
    }

    /** The same through the binder's transactions: 1 registers, 3 opens (type, then address), 2 unregisters. */
    @Test
    public void transactionCodesRegisterOpenAndUnregister() throws Exception {
        IBinder binder = Robolectric.buildService(ShareService.class).create().get().onBind(new Intent());
        IShareDevice wifi = device(ShareService.DeviceType.WIFI.code, "10.0.0.7");
        transact(binder, 1, wifi);
        // The transaction returns a raw IBinder, so it is compared with the device's binder rather
        // than the device itself.
        assertSame(wifi.asBinder(), open(binder, ShareService.DeviceType.WIFI.code, "10.0.0.7"));
        transact(binder, 2, wifi);
        assertNull(open(binder, ShareService.DeviceType.WIFI.code, "10.0.0.7"));
    }

    /**
     * Sends the interface token and then the device's binder under the given code; readException
     * throws here if the service reported an exception.
     */
    private static void transact(IBinder binder, int code, IShareDevice device) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        data.writeStrongBinder(device.asBinder());
        binder.transact(code, data, reply, 0);
        reply.readException();
        data.recycle();
        reply.recycle();
    }

    /**
     * The type is written before the address because code 3 reads them in that order; a null
     * binder in the reply means no device matched.
     */
    private static IBinder open(IBinder binder, int type, String address) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        data.writeInt(type);
        data.writeString(address);
        binder.transact(3, data, reply, 0);
        reply.readException();
        IBinder session = reply.readStrongBinder();
        data.recycle();
        reply.recycle();
        return session;
    }

    private static IShareDevice device(int type, String address) {
        return new IShareDevice.Stub() {
            @Override
            public int getStatus() {
                return type;
            }

            @Override
            public String getDeviceAddress() {
                return address;
            }
        };
    }
}
