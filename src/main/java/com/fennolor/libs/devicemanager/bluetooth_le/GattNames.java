package com.fennolor.libs.devicemanager.bluetooth_le;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.fennolor.libs.devicemanager.base.LibraryConfig;

import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

/**
 * Utility methods for Bluetooth Gatt codes.
 */
final class GattNames {
    private static final boolean debug = LibraryConfig.BLE_MANAGER;

    /**
     * Written only during class initialization, which the JVM completes before any other thread
     * can call describeUuid.
     */
    private static HashMap<UUID, String> uuidNames = new HashMap<>();

    /**
     * %4x writes the value as lower-case hex at least four characters wide, so 0x2A00 gives
     * "00002a00-0000-1000-8000-00805f9b34fb". Values below 0x1000 are padded with spaces, and
     * UUID.fromString then throws IllegalArgumentException.
     */
    private static UUID makeUuid(final String transformFormat, final int uuidValue) {
        return UUID.fromString(String.format(
                Locale.ENGLISH,
                transformFormat, uuidValue
        ));
    }

    /**
     * A status outside the listed constants comes back as text, for example 12345 gives "Unknown:
     * 12345".
     */
    static String gattStatusToString(int status) {
        String name;
        switch (status) {
            case BluetoothGatt.GATT_READ_NOT_PERMITTED: {
                name = "GATT_READ_NOT_PERMITTED";
                break;
            }
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED: {
                name = "GATT_WRITE_NOT_PERMITTED";
                break;
            }
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION: {
                name = "GATT_INSUFFICIENT_AUTHENTICATION";
                break;
            }
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED: {
                name = "GATT_REQUEST_NOT_SUPPORTED";
                break;
            }
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION: {
                name = "GATT_INSUFFICIENT_ENCRYPTION";
                break;
            }
            case BluetoothGatt.GATT_INVALID_OFFSET: {
                name = "GATT_INVALID_OFFSET";
                break;
            }
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH: {
                name = "GATT_INVALID_ATTRIBUTE_LENGTH";
                break;
            }
            case BluetoothGatt.GATT_CONNECTION_CONGESTED: {
                name = "GATT_CONNECTION_CONGESTED";
                break;
            }
            case BluetoothGatt.GATT_FAILURE: {
                name = "GATT_FAILURE";
                break;
            }
            case BluetoothGatt.GATT_SUCCESS: {
                name = "GATT_SUCCESS";
                break;
            }
            default:
                name = "Unknown: " + Integer.toString(status);
                break;
        }

        return name;
    }

    /**
     * Only connected and disconnected are named; the connecting and disconnecting states fall to
     * the default and come back as "Unknown: " with their number.
     */
    static String stateToString(int state) {
        String name;
        switch (state) {
            case BluetoothProfile.STATE_CONNECTED: {
                name = "STATE_CONNECTED";
                break;
            }
            case BluetoothProfile.STATE_DISCONNECTED: {
                name = "STATE_DISCONNECTED";
                break;
            }
            default:
                name = "Unknown: " + Integer.toString(state);
                break;
        }

        return name;
    }

    /**
     * A flag counts only when all of its bits are set. Names follow this fixed order, so
     * PERMISSION_WRITE | PERMISSION_READ gives "PERMISSION_READ|PERMISSION_WRITE". 0 gives
     * "Unknown: 0", and bits outside the known flags are dropped without notice once any known
     * flag matched.
     */
    static String permissionsToString(int permissions) {
        StringBuilder permString = new StringBuilder();
        if ((permissions & BluetoothGattCharacteristic.PERMISSION_READ) ==
                BluetoothGattCharacteristic.PERMISSION_READ) {
            permString.append("PERMISSION_READ");
        }
        if ((permissions & BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED) ==
                BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED) {
            // The separator is added only after a first name, so the result never starts with "|".
            if (permString.length() != 0) permString.append("|");
            permString.append("PERMISSION_READ_ENCRYPTED");
        }
        if ((permissions & BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM) ==
                BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM) {
            if (permString.length() != 0) permString.append("|");
            permString.append("PERMISSION_READ_ENCRYPTED_MITM");
        }
        if ((permissions & BluetoothGattCharacteristic.PERMISSION_WRITE) ==
                BluetoothGattCharacteristic.PERMISSION_WRITE) {
            if (permString.length() != 0) permString.append("|");
            permString.append("PERMISSION_WRITE");
        }
        if ((permissions & BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED) ==
                BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED) {
            if (permString.length() != 0) permString.append("|");
            permString.append("PERMISSION_WRITE_ENCRYPTED");
        }
        if ((permissions & BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM) ==
                BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM) {
            if (permString.length() != 0) permString.append("|");
            permString.append("PERMISSION_WRITE_ENCRYPTED_MITM");
        }
        if ((permissions & BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED) ==
                BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED) {
            if (permString.length() != 0) permString.append("|");
            permString.append("PERMISSION_WRITE_SIGNED");
        }
        if ((permissions & BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM) ==
                BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM) {
            if (permString.length() != 0) permString.append("|");
            permString.append("PERMISSION_WRITE_SIGNED_MITM");
        }
        if (permString.length() == 0) {
            permString.append("Unknown: ").append(Integer.toString(permissions));
        }

        return permString.toString();
    }

    /**
     * Same scheme as permissionsToString. Order follows the tests, not the bit values:
     * PROPERTY_READ | PROPERTY_NOTIFY gives "PROPERTY_NOTIFY|PROPERTY_READ", because NOTIFY is
     * tested first.
     */
    static String propertiesToString(int properties) {
        StringBuilder propString = new StringBuilder();
        if ((properties & BluetoothGattCharacteristic.PROPERTY_BROADCAST) ==
                BluetoothGattCharacteristic.PROPERTY_BROADCAST) {
            propString.append("PROPERTY_BROADCAST");
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) ==
                BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) {
            if (propString.length() != 0) propString.append("|");
            propString.append("PROPERTY_EXTENDED_PROPS");
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) ==
                BluetoothGattCharacteristic.PROPERTY_INDICATE) {
            if (propString.length() != 0) propString.append("|");
            propString.append("PROPERTY_INDICATE");
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) ==
                BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
            if (propString.length() != 0) propString.append("|");
            propString.append("PROPERTY_NOTIFY");
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) ==
                BluetoothGattCharacteristic.PROPERTY_READ) {
            if (propString.length() != 0) propString.append("|");
            propString.append("PROPERTY_READ");
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) ==
                BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) {
            if (propString.length() != 0) propString.append("|");
            propString.append("PROPERTY_SIGNED_WRITE");
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) ==
                BluetoothGattCharacteristic.PROPERTY_WRITE) {
            if (propString.length() != 0) propString.append("|");
            propString.append("PROPERTY_WRITE");
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) ==
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) {
            if (propString.length() != 0) propString.append("|");
            propString.append("PROPERTY_WRITE_NO_RESPONSE");
        }
        if (propString.length() == 0) {
            propString.append("Unknown: ").append(Integer.toString(properties));
        }

        return propString.toString();
    }

    /**
     * Primary or secondary; any other value comes back as "Unknown: " plus the number.
     */
    static String serviceTypeToString(int type) {
        String shortName;
        switch (type) {
            case BluetoothGattService.SERVICE_TYPE_PRIMARY: {
                shortName = "SERVICE_TYPE_PRIMARY";
                break;
            }

            case BluetoothGattService.SERVICE_TYPE_SECONDARY: {
                shortName = "SERVICE_TYPE_SECONDARY";
                break;
            }
            default:
                shortName = "Unknown: " + Integer.toString(type);
                break;
        }

        return shortName;
    }

    /**
     * Names the three write types; other values come back as "Unknown: " plus the number.
     */
    static String writeTypeToString(int type) {
        String shortName;
        switch (type) {
            case BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE: {
                shortName = "WRITE_TYPE_NO_RESPONSE";
                break;
            }

            case BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT: {
                shortName = "WRITE_TYPE_DEFAULT";
                break;
            }

            case BluetoothGattCharacteristic.WRITE_TYPE_SIGNED: {
                shortName = "WRITE_TYPE_SIGNED";
                break;
            }
            default:
                shortName = "Unknown: " + Integer.toString(type);
                break;
        }

        return shortName;
    }

    /**
     * A UUID in uuidNames returns the name followed by the UUID in parentheses, for example
     * "Battery Level (00002a19-0000-1000-8000-00805f9b34fb)". Any other UUID returns its plain
     * string form, and null throws NullPointerException on toString.
     */
    static String describeUuid(UUID uuid) {
        String rawUuid = uuid.toString();
        String knownName = uuidNames.get(uuid);
        if (null != knownName) {
            return String.format("%s (%s)", knownName, uuid);
        }
        return rawUuid;
    }

    // Services
    static final UUID genericAccessUuid = makeUuid("0000%4x-0000-1000-8000-00805f9b34fb", 0x1800);

    // Characteristics
    static final UUID deviceNameUuid = makeUuid("0000%4x-0000-1000-8000-00805f9b34fb", 0x2A00);

    // Descriptors
    static final UUID clientCharacteristicConfigUuid = makeUuid("0000%4x-0000-1000-8000-00805f9b34fb", 0x2902);

    /**
     * These three share a second template and differ only in the formatted field: 0x1000, 0x1001
     * and 0x1002 give "b6d91000-...", "b6d91001-..." and "b6d91002-...".
     */
    static final UUID ctGenericTransferUuid = makeUuid("b6d9%4x-819f-4305-94ec-ee7c14bce93a", 0x1000);
    static final UUID ctWriteTransferUuid = makeUuid("b6d9%4x-819f-4305-94ec-ee7c14bce93a", 0x1001);
    static final UUID ctMtuSizeUuid = makeUuid("b6d9%4x-819f-4305-94ec-ee7c14bce93a", 0x1002);

    static {
        // Services
        uuidNames.put(genericAccessUuid, "Generic Access");
        // Entries without a named constant are keyed by a UUID built in place. HashMap compares
        // UUIDs by value, so an equal UUID read from a discovered service still finds its name.
        uuidNames.put(makeUuid("0000%4x-0000-1000-8000-00805f9b34fb", 0x1801), "Generic Attribute");
        uuidNames.put(makeUuid("0000%4x-0000-1000-8000-00805f9b34fb", 0x1802), "Immediate Alert");
        uuidNames.put(makeUuid("0000%4x-0000-1000-8000-00805f9b34fb", 0x180a), "Device Information Service");
        uuidNames.put(makeUuid("0000%4x-0000-1000-8000-00805f9b34fb", 0x180d), "Heart Rate Service");
        uuidNames.put(makeUuid("0000%4x-0000-1000-8000-00805f9b34fb", 0x180f), "Battery Service");

        // Characteristics
        uuidNames.put(deviceNameUuid, "Device Name");
        uuidNames.put(makeUuid("0000%4x-0000-1000-8000-00805f9b34fb", 0x2A01), "Appearance");
        uuidNames.put(makeUuid("0000%4x-0000-1000-8000-00805f9b34fb", 0x2A02), "Peripheral Privacy Flag");
        uuidNames.put(makeUuid("0000%4x-0000-1000-8000-00805f9b34fb", 0x2A03), "Reconnection Address");
        uuidNames.put(makeUuid("0000%4x-0000-1000-8000-00805f9b34fb", 0x2A04), "Peripheral Preferred Connection Parameters");
        uuidNames.put(makeUuid("0000%4x-0000-1000-8000-00805f9b34fb", 0x2A05), "Service Changed");
        uuidNames.put(makeUuid("0000%4x-0000-1000-8000-00805f9b34fb", 0x2A06), "Alert Level");
        uuidNames.put(makeUuid("0000%4x-0000-1000-8000-00805f9b34fb", 0x2A19), "Battery Level");
        uuidNames.put(makeUuid("0000%4x-0000-1000-8000-00805f9b34fb", 0x2A29), "Manufacturer Name String");
        uuidNames.put(makeUuid("0000%4x-0000-1000-8000-00805f9b34fb", 0x2A39), "Heart Rate Control Point");
        uuidNames.put(makeUuid("0000%4x-0000-1000-8000-00805f9b34fb", 0x2A37), "Heart Rate Measurement");

        // The same objects that serve as constants are also map keys, so
        // describeUuid(ctMtuSizeUuid) returns "CT MTU Size
        // (b6d91002-819f-4305-94ec-ee7c14bce93a)".
        uuidNames.put(ctGenericTransferUuid, "CT Generic Transfer Service");
        uuidNames.put(ctWriteTransferUuid, "CT Write Transfer");
        uuidNames.put(ctMtuSizeUuid, "CT MTU Size");

    }
}
