/*
 * Holds one received payload together with the address it came from. The constructor keeps the
 * given array itself, not a copy.
 */
package com.fennolor.libs.devicemanager.wifi.ls9.netty;

import com.fennolor.libs.devicemanager.base.LibraryConfig;

public final class DataPacket {
    private final static boolean DEBUG = LibraryConfig.WIFI_MANAGER_LS9;
    public String sourceAddress;
    public byte[] data;

    public DataPacket(String address, byte[] source) {
        sourceAddress = address;
        data = source;
    }
}
