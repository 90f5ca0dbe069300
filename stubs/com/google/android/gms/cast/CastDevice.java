/*
 * Stand-in for Google Play Services Cast's com.google.android.gms.cast.CastDevice (not served by Maven Central;
 * a Chromecast is a device). Only the members the app calls, plus the way a caller puts a device on a route.
 */
package com.google.android.gms.cast;

import android.os.Bundle;

import java.io.Serializable;
import java.net.Inet4Address;

/**
 * A Cast receiver on the network: its name and IPv4 address. A route carries it in its extras.
 */
public class CastDevice implements Serializable {
    private static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

    private final String friendlyName;
    private final Inet4Address ipAddress;

    /**
     * Public here; the real CastDevice has no public constructor.
     */
    public CastDevice(String friendlyName, Inet4Address ipAddress) {
        this.friendlyName = friendlyName;
        this.ipAddress = ipAddress;
    }

    /**
     * Returns the device a route's extras carry, or null when they carry none (a route that is not a Cast device).
     */
    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null) {
            return null;
        }
        Object device = extras.getSerializable(EXTRA_CAST_DEVICE);
        return device instanceof CastDevice ? (CastDevice) device : null;
    }

    /**
     * Puts this device into a route's extras, where getFromBundle finds it.
     */
    public void putInBundle(Bundle extras) {
        // Kept as a Serializable here; the real putInBundle puts it as a Parcelable.
        extras.putSerializable(EXTRA_CAST_DEVICE, this);
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public Inet4Address getIpAddress() {
        return ipAddress;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof CastDevice) && ipAddress.equals(((CastDevice) o).ipAddress);
    }

    @Override
    public int hashCode() {
        return ipAddress.hashCode();
    }

    @Override
    public String toString() {
        return "CastDevice \"" + friendlyName + "\" " + ipAddress;
    }
}
