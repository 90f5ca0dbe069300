/*
 * Parses the byte payloads of device responses into typed objects that expose the decoded fields
 * as final values. Each subclass passes its command byte and a minimum payload length to the base
 * constructor, which checks the length before the subclass reads any bytes. Payloads whose layout
 * depends on their length or on a leading operation byte go through a static fromPayload that
 * picks the concrete subclass. Multi-byte numbers are read little-endian by the shared static
 * helpers, and fixed-point levels are turned into floats by readFixedPoint. Variable-length
 * responses pass -1 as the size and check their own lengths from counts held in the payload
 * header.
 */
package com.fennolor.libs.devicemanager.ctcomm;

import android.util.SparseArray;

import com.fennolor.libs.devicemanager.base.LibraryConfig;
import com.fennolor.libs.devicemanager.logging.DeviceLog;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

// Base class for response
class CtResponse {

    // common log
    static final boolean LOG_ENABLED = LibraryConfig.COMMON;

    /**
     * The command byte the concrete response passes up, kept in the 0..0xFF range by the private
     * constructor.
     */
    final int commandId;
    /**
     * Minimum payload length in bytes; -1 marks a variable-length response whose subclass checks
     * the length itself.
     */
    final int payloadSize;

    /**
     * Only ranges above 0xFF are rejected, so negative values such as the -1 size marker pass.
     */
    private CtResponse(int commandId, int payloadSize) {
        if (commandId > 0xFF)
            throw new IllegalArgumentException("payload malformed, invalid commandID: " + commandId);
        if (payloadSize > 0xFF)
            throw new IllegalArgumentException("payload malformed, invalid payloadSize: " + payloadSize);

        this.commandId = commandId;
        this.payloadSize = payloadSize;
    }

    /**
     * Every subclass enters through this constructor, so the length check runs before any field is
     * read from the payload.
     */
    CtResponse(int commandId, int payloadSize, byte[] payload) {
        this(commandId, payloadSize);

        // A null payload counts as zero bytes, so any positive required size throws
        // IllegalArgumentException instead of a NullPointerException.
        final int length = (payload != null) ? payload.length : 0;
        // With payloadSize -1 this test can never fail, which is why variable-length subclasses
        // repeat the check once they know their entry count.
        if (length < this.payloadSize)
            throw new IllegalArgumentException("payload malformed (" + length +
                    " bytes), need to be at least (bytes): " + this.payloadSize);
    }

    /**
     * Little-endian unsigned 16-bit read; for example byte0 0x34 and byte1 0x12 give 0x1234, which
     * is 4660, and the result always lies in 0..65535.
     */
    static int readUInt16(final byte byte0, final byte byte1) {
        int value = (byte0 & 0xFF);
        value |= (byte1 & 0xFF) << 8;
        return value;
    }

    /**
     * Little-endian 32-bit read; each byte is masked before shifting so sign extension cannot leak
     * in. Bytes 0x10 0x27 0x00 0x00 give 10000, and a last byte of 0x80 or more gives a negative
     * int.
     */
    static int readInt32(final byte byte0, final byte byte1, final byte byte2, final byte byte3) {
        int value = (byte0 & 0xFF);
        value |= (byte1 & 0xFF) << 8;
        value |= (byte2 & 0xFF) << 16;
        value |= (byte3 & 0xFF) << 24;
        return value;
    }

    /**
     * Little-endian 48-bit read into a long; each byte is cast to long before shifting so shifts
     * of 32 and 40 do not wrap. The result is never negative and at most 2^48 - 1.
     */
    static long readInt48(final byte byte0, final byte byte1, final byte byte2, final byte byte3, final byte byte4, final byte byte5) {
        long value = (byte0 & 0xFF);
        value |= (long)(byte1 & 0xFF) << 8;
        value |= (long)(byte2 & 0xFF) << 16;
        value |= (long)(byte3 & 0xFF) << 24;
        value |= (long)(byte4 & 0xFF) << 32;
        value |= (long)(byte5 & 0xFF) << 40;
        return value;
    }

    /**
     * Decodes an 8.8 fixed-point value: byte1 is the integral part with bit 0x80 weighted -128,
     * and byte0 is the fraction, where bit 0x80 adds 1/2 and bit 0x01 adds 1/256. Bytes byte0 0x80
     * and byte1 0x01 give 1.5; byte0 0x80 and byte1 0xFF give an integral part of -1 and a result
     * of -1.5.
     */
    static float readFixedPoint(final byte byte0, final byte byte1) {
        float value;

        /* integral part */
        value  =  ((byte1 & 0x80) == 0x80) ? (-128.f) : 0.f;
        value += (((byte1 & 0x40) == 0x40) ?   64.f  : 0.f);
        value += (((byte1 & 0x20) == 0x20) ?   32.f  : 0.f);
        value += (((byte1 & 0x10) == 0x10) ?   16.f  : 0.f);
        value += (((byte1 & 0x08) == 0x08) ?    8.f  : 0.f);
        value += (((byte1 & 0x04) == 0x04) ?    4.f  : 0.f);
        value += (((byte1 & 0x02) == 0x02) ?    2.f  : 0.f);
        value += (((byte1 & 0x01) == 0x01) ?    1.f  : 0.f);
        /* fractional part */
        float fraction = 0.f;
        // The lowest fraction bit is handled first, but float addition of these exact powers of
        // two gives the same sum in any order.
        fraction += (((byte0 & 0x01) == 0x01) ? 0.00390625f : 0.f);
        fraction += (((byte0 & 0x80) == 0x80) ? 0.5f        : 0.f);
        fraction += (((byte0 & 0x40) == 0x40) ? 0.25f       : 0.f);
        fraction += (((byte0 & 0x20) == 0x20) ? 0.125f      : 0.f);
        fraction += (((byte0 & 0x10) == 0x10) ? 0.0625f     : 0.f);
        fraction += (((byte0 & 0x08) == 0x08) ? 0.03125f    : 0.f);
        fraction += (((byte0 & 0x04) == 0x04) ? 0.015625f   : 0.f);
        fraction += (((byte0 & 0x02) == 0x02) ? 0.0078125f  : 0.f);

        // The fraction is added to the integral part's magnitude, so a negative integral part
        // moves further from zero; a value of exactly 0 counts as non-negative and has the
        // fraction added.
        value = (value >= 0) ? (value + fraction) : (value - fraction);
        return value;
    }

    /**
     * Command 16: a single little-endian int read from the first four payload bytes.
     */
    static final class IntValueResponse extends CtResponse {
        final int value; // int

        IntValueResponse(byte[] payload) {
            super(16, 4, payload);
            this.value = readInt32(payload[0], payload[1], payload[2], payload[3]);
        }
    }

    static final class ShortValueResponse extends CtResponse {
        final int value; // short

        ShortValueResponse(byte[] payload) {
            super(101, -1, payload);
            this.value = readUInt16(payload[0], payload[1]);
        }
    }

    /**
     * Command 32: a four-byte little-endian int, decoded the same way as IntValueResponse but
     * under its own command byte.
     */
    static final class HardwareControlFeatureResponse extends CtResponse {
        final int value; // int

        HardwareControlFeatureResponse(byte[] payload) {
            super(32, 4, payload);
            this.value = readInt32(payload[0], payload[1], payload[2], payload[3]);
        }
    }

    /**
     * Command 48: another four-byte little-endian int response.
     */
    static final class ValueResponse extends CtResponse {
        final int value; // int

        ValueResponse(byte[] payload) {
            super(48, 4, payload);
            this.value = readInt32(payload[0], payload[1], payload[2], payload[3]);
        }
    }

    /**
     * Command 49: one unsigned byte, masked so the state falls in 0..255.
     */
    static final class BluetoothAutoConnectResponse extends CtResponse {
        final int state; // byte

        BluetoothAutoConnectResponse(byte[] payload) {
            super(49, 1, payload);
            this.state = payload[0] & 0xFF;
        }
    }

    /**
     * Command 2: two unsigned bytes, the code first and then the subcode.
     */
    static final class CodeResponse extends CtResponse {

        final int code;
        final int subcode;

        CodeResponse(byte[] payload) {
            super(2, 2, payload);
            this.code = payload[0] & 0xFF;
            this.subcode = payload[1] & 0xFF;
        }

        /**
         * Hex without padding, in lowercase as Integer.toHexString produces it; a code of 10 gives
         * "0xa".
         */
        final String formatCode() {
            return "0x" + Integer.toHexString(this.code);
        }
    }

    /**
     * Command 3: an unsigned 16-bit value from the first two bytes.
     */
    static final class ShortResponse extends CtResponse {
        final int value; // short

        ShortResponse(byte[] payload) {
            super(3, 2, payload);
            this.value = readUInt16(payload[0], payload[1]);
        }
    }

    /**
     * Command 4: one unsigned byte.
     */
    static final class ByteValueResponse extends CtResponse {
        final int value; // byte

        ByteValueResponse(byte[] payload) {
            super(4, 1, payload);
            this.value = payload[0] & 0xFF;
        }
    }

    // flags are taken from the first byte only
    static final class FlagsResponse extends CtResponse {
        final boolean enabled;
        final boolean active;
        final boolean locked;
        final boolean muted;
        final boolean pending;

        FlagsResponse(byte[] payload) {
            // Four bytes are required even though only the first is decoded; each flag is one bit,
            // from 0x01 for enabled up to 0x10 for pending.
            super(5, 4, payload);
            this.enabled = (payload[0] & 0x01) == 0x01;
            this.active  = (payload[0] & 0x02) == 0x02;
            this.locked  = (payload[0] & 0x04) == 0x04;
            this.muted   = (payload[0] & 0x08) == 0x08;
            this.pending = (payload[0] & 0x10) == 0x10;
        }
    }

    /**
     * Command 6: one control byte, which is passed to CtPacket.ToggleCommand.validateControl once
     * read.
     */
    static final class ControlRequestResponse extends CtResponse {
        final int control; // byte

        ControlRequestResponse(byte[] payload) {
            super(6, 1, payload);
            this.control = payload[0] & 0xFF;
            // Validation runs after the field is set, so whatever that method throws leaves the
            // constructor without returning an object.
            CtPacket.ToggleCommand.validateControl(this.control);
        }
    }

    /**
     * Command 1: a type byte and a version byte, validated together by CtPacket.VersionCommand.
     */
    static final class VersionResponse extends CtResponse {
        final int type; // byte
        final int version; // byte

        VersionResponse(byte[] payload) {
            super(1, 2, payload);
            this.type = payload[0] & 0xFF;
            this.version = payload[1] & 0xFF;
            CtPacket.VersionCommand.validateTypeAndVersion(this.type, this.version);
        }
    }

    // subtype is selected by the payload length
    static class DeviceInfoBaseResponse extends CtResponse {

        /**
         * All device-information variants, including the firmware ones, report command 7.
         */
        private DeviceInfoBaseResponse(int payloadSize, byte[] payload) {
            super(7, payloadSize, payload);
        }

        /**
         * Chooses the subtype only by payload length: exactly 4 bytes give the basic info and
         * exactly 16 the extended info; any other length throws, even a longer one.
         */
        static DeviceInfoBaseResponse fromPayload(byte[] payload) {
            switch (payload.length) {
                case 4:
                    return new DeviceInfoResponse(payload);
                case 16:
                    return new ExtendedDeviceInfoResponse(payload);
                default:
                    throw new IllegalArgumentException("invalid argument, unhandled payload size: " + payload.length);
            }
        }
    }

    /**
     * Model id as a little-endian 16-bit value from bytes 0-1, then revision and subRevision as
     * single unsigned bytes at 2 and 3.
     */
    static class DeviceInfoResponse extends DeviceInfoBaseResponse {
        final int modelId; // short
        final int revision; // byte
        final int subRevision; // byte

        /**
         * Lets a subclass demand a longer payload while still decoding the first four bytes the
         * same way.
         */
        DeviceInfoResponse(int payloadSize, byte[] payload) {
            super(payloadSize, payload);
            this.modelId = readUInt16(payload[0], payload[1]);
            this.revision = payload[2] & 0xFF;
            this.subRevision = payload[3] & 0xFF;
        }

        DeviceInfoResponse(byte[] payload) {
            this(4, payload);
        }
    }

    /**
     * Adds a vendor id from bytes 4-5 and an id-table byte at 6 to the basic fields; the required
     * 16 bytes run past what is decoded here.
     */
    static final class ExtendedDeviceInfoResponse extends DeviceInfoResponse {
        final int vendorId; // short
        final int idTable; // byte

        ExtendedDeviceInfoResponse(byte[] payload) {
            super(16, payload);
            this.vendorId = readUInt16(payload[4], payload[5]);
            this.idTable = payload[6] & 0xFF;
        }
    }

    /**
     * Six-byte firmware record: index, major and minor bytes, a 16-bit build read from bytes 3-4,
     * and an MCU type byte at 5.
     */
    static final class FirmwareInfoResponse extends DeviceInfoBaseResponse {
        final int index; // byte
        final int major; // byte
        final int minor; // byte
        final int build; // short
        final int mcuType; // byte

        FirmwareInfoResponse(byte[] payload) {
            super(6, payload);
            this.index = payload[0] & 0xFF;
            this.major = payload[1] & 0xFF;
            this.minor = payload[2] & 0xFF;
            this.build = readUInt16(payload[3], payload[4]);
            this.mcuType = payload[5] & 0xFF;
        }
    }

    static final class FirmwareVersionResponse extends DeviceInfoBaseResponse {
        final String version; // string

        /**
         * Requires at least 64 bytes and decodes the text as UTF-8, ending at the first zero byte
         * or at the end of the payload.
         */
        FirmwareVersionResponse(byte[] payload) {
            super(64, payload);

            String value = null;
            try {
                // cut the string at the first zero byte
                int length = payload.length;
                // Finds the first zero byte; if none is present, length stays at the full payload
                // length and every byte is decoded.
                for (int i = 0; i < payload.length; ++i) {
                    if (payload[i] != 0)
                        continue;
                    length = i + 0;
                    break;
                }

                // Copies only the bytes before the terminator, so the zero byte and anything after
                // it are left out of the string.
                byte[] rawBytes = new byte[length];
                System.arraycopy(payload, 0, rawBytes, 0, length);
                value = new String(rawBytes, "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                // UTF-8 is always available on Java, so in practice this branch is not reached; if
                // it were, version would stay null.
                e.printStackTrace();
            }

            this.version = value;
        }
    }

    /**
     * Battery operation 2: the operation byte followed by three unsigned bytes, four bytes in
     * total.
     */
    static final class BatteryLevelSupportResponse extends BatteryLevelBaseResponse {

        final int first; // byte
        final int second; // byte
        final int third; // byte

        BatteryLevelSupportResponse(byte[] payload) {
            // The operation byte is read before the base length check runs, so an empty payload
            // fails here with an index error rather than IllegalArgumentException.
            super((payload[0] & 0xFF), 4, payload);
            this.first = payload[1] & 0xFF;
            this.second = payload[2] & 0xFF;
            this.third = payload[3] & 0xFF;
        }
    }

    /**
     * Battery operation 1: the operation byte followed by one unsigned level byte.
     */
    static final class BatteryLevelResponse extends BatteryLevelBaseResponse {
        final int value; // byte

        BatteryLevelResponse(byte[] payload) {
            super((payload[0] & 0xFF), 2, payload);
            this.value = payload[1] & 0xFF;
        }
    }

    /**
     * Command 39: the shared base of the battery-level responses, holding the operation byte that
     * decides the layout.
     */
    static class BatteryLevelBaseResponse extends CtResponse {
        final int operation; // byte

        /**
         * The operation is handed to CtPacket.BatteryLevelCommand.validateOperation after the
         * length check and before it is stored.
         */
        private BatteryLevelBaseResponse(int operation, int payloadSize, byte[] payload) {
            super(39, payloadSize, payload);
            CtPacket.BatteryLevelCommand.validateOperation(operation);
            this.operation = operation;
        }

        /**
         * Dispatches on the first payload byte taken as unsigned: 1 gives a level response and 2 a
         * support response; any other value throws with that value in the message.
         */
        static BatteryLevelBaseResponse fromPayload(byte[] payload) {
            switch (payload[0] & 0xFF) {
                case 1:
                    return new BatteryLevelResponse(payload);
                case 2:
                    return new BatteryLevelSupportResponse(payload);
                default:
                    throw new IllegalArgumentException("invalid argument, unhandled operation: " + (payload[0] & 0xFF));
            }
        }
    }

    /**
     * Command 38: an operation byte, validated by CtPacket.HardwareButtonBaseCommand, followed by
     * a little-endian int read from bytes 1-4.
     */
    static final class HardwareButtonResponse extends CtResponse {
        final int operation; // byte
        final int value; // int

        HardwareButtonResponse(byte[] payload) {
            super(38, 2, payload);
            this.operation = payload[0] & 0xFF;
            CtPacket.HardwareButtonBaseCommand.validateOperation(this.operation);
            this.value = readInt32(payload[1], payload[2], payload[3], payload[4]);
        }
    }

    // >= 2 bytes, followed by 7 bytes per entry
    static final class VolumeRangesResponse extends CtResponse {

        /**
         * One decoded volume range; each bound is kept both as a raw unsigned 16-bit number and as
         * its fixed-point dB reading.
         */
        static final class VolumeRange {

            @Override
            public final String toString() {
                return "index: " + this.index + ", max: " + this.max + ", min: " + this.min + ", stepSize: " + this.stepSize +
                        ", max_dB: " + this.maxDb + ", min_dB: " + this.minDb + ", stepSize_dB: " + this.stepSizeDb;
            }

            final int index;
            final int max;
            final int min;
            final int stepSize;
            final float maxDb;
            final float minDb;
            final float stepSizeDb;

            VolumeRange(int index, int max, int min, int stepSize, float maxDb, float minDb, float stepSizeDb) {
                this.index = index;
                this.max = max;
                this.min = min;
                this.stepSize = stepSize;
                this.maxDb = maxDb;
                this.minDb = minDb;
                this.stepSizeDb = stepSizeDb;
            }
        }

        /**
         * Number of 7-byte entries in this packet, 0..255.
         */
        final int count; // byte
        /**
         * True only when the second byte is exactly 1; any other value counts as false.
         */
        final boolean morePackets; // byte
        /**
         * Entries keyed by their index byte, not by their position in the payload.
         */
        final SparseArray<VolumeRange> entries;

        VolumeRangesResponse(byte[] payload) {
            super(34, -1, payload);

            this.entries = new SparseArray<VolumeRange>();
            this.count = payload[0] & 0xFF;
            this.morePackets = (payload[1] & 0xFF) == 1;

            // Header of 2 bytes plus 7 per entry; for example a count of 3 needs at least 2 + 21 =
            // 23 bytes.
            final int payloadSize = 2 + this.count * 7;
            if (payload.length < payloadSize)
                throw new IllegalArgumentException("payload malformed (" + payload.length +
                        " bytes), need to be at least (bytes): " + payloadSize);

            for (int i = 0; i < this.count; ++i) {
                // Entry i begins at offset 2 + 7*i, holding the index byte and then three 16-bit
                // fields for max, min and stepSize.
                final int index = payload[2 + i * 7 + 0] & 0xFF;

                // The same two bytes are decoded twice, once as an unsigned integer and once as
                // 8.8 fixed point; bytes 0x00 0x06 give max 1536 and maxDb 6.0.
                final int max = readUInt16(payload[2 + i * 7 + 1], payload[2 + i * 7 + 2]);
                final float maxDb = readFixedPoint(payload[2 + i * 7 + 1], payload[2 + i * 7 + 2]);
                final int min = readUInt16(payload[2 + i * 7 + 3], payload[2 + i * 7 + 4]);
                final float minDb = readFixedPoint(payload[2 + i * 7 + 3], payload[2 + i * 7 + 4]);
                final int stepSize = readUInt16(payload[2 + i * 7 + 5], payload[2 + i * 7 + 6]);
                final float stepSizeDb = readFixedPoint(payload[2 + i * 7 + 5], payload[2 + i * 7 + 6]);

                // SparseArray.put replaces any earlier entry, so if two entries share an index
                // only the last one is kept.
                this.entries.put(index, new VolumeRange(index, max, min, stepSize, maxDb, minDb, stepSizeDb));
            }
        }
    }

    // >= 4 bytes, followed by 2 bytes per control
    static final class ControlListResponse extends CtResponse {

        /**
         * Number of 2-byte control descriptors held in this packet.
         */
        final int controlCount;
        final boolean morePackets;

        /**
         * The fourth header byte, stored as given and not used in the parsing below.
         */
        final int firstIndex;

        /**
         * Controls in payload order, one for each descriptor read.
         */
        final List<ControlInfo> controls = new ArrayList<ControlInfo>();
        final int totalCount;

        ControlListResponse(byte[] payload) {
            super(33, -1, payload);

            // The first header byte, kept separately from controlCount, which sizes the entries in
            // this packet.
            this.totalCount = payload[0] & 0xFF;
            this.controlCount = payload[1] & 0xFF;
            this.morePackets = (payload[2] & 0xFF) == 1;

            this.firstIndex = payload[3] & 0xFF;

            // Header of 4 bytes plus 2 per control; 5 controls need at least 14 bytes.
            final int payloadSize = 4 + this.controlCount * 2;
            if (payload.length < payloadSize)
                throw new IllegalArgumentException("payload malformed (" + payload.length +
                        " bytes), need to be at least (bytes): " + payloadSize);
            for (int i = 0; i < this.controlCount; ++i) {
                // The first descriptor byte packs the type in its low six bits and the volume and
                // mute capabilities in bits 0x40 and 0x80.
                final int typeAndFlags = payload[4 + i * 2 + 0] & 0xFF;
                final int flags = payload[4 + i * 2 + 1] & 0xFF;

                // Only the low six bits select the type; for 0xC5, ControlInfo.Type.find receives
                // 5 and both hasVolume and hasMute are true.
                final ControlInfo.Type type = ControlInfo.Type.find(typeAndFlags & 0x3F);
                final boolean hasVolume = (typeAndFlags & 0x40) == 0x40;
                final boolean hasMute = (typeAndFlags & 0x80) == 0x80;
                final boolean isSource = (flags & 0x01) == 0x01;
                final boolean isRecording = (flags & 0x02) == 0x02;

                // features
                final boolean hasCustomName = (flags & 0x04) == 0x04;
                final boolean isdBLevel = (flags & 0x08) == 0x08;
                // The high nibble of the flags byte is the channel count, 0..15; flags 0x2B give 2
                // channels, source, recording and dB-level, but no custom name.
                final int numChannels = (flags & 0xF0) >> 4;

                this.controls.add(new ControlInfo(type, hasVolume, hasMute, isSource, isRecording, hasCustomName, isdBLevel, numChannels));
            }
        }
    }

    // >= 3 bytes, the fourth byte is optional
    static final class AudioLevelResponse extends CtResponse {
        /**
         * Index byte, then a 16-bit level read both as an integer and as fixed point from bytes
         * 1-2.
         */
        final int index; // byte
        final int value; // short
        final float floatValue; // short => float
        final int channel; // optional => int

        AudioLevelResponse(byte[] payload) {
            super(35, 3, payload);
            this.index = payload[0] & 0xFF;
            this.value = readUInt16(payload[1], payload[2]);
            this.floatValue = readFixedPoint(payload[1], payload[2]);
            // A fourth byte is used as the channel only when the payload is longer than the 3
            // required bytes; otherwise channel is 0.
            this.channel = this.payloadSize < payload.length ? payload[3] & 0xFF : 0;
        }
    }

    /**
     * Command 36: an index byte and a mute byte, both unsigned.
     */
    static final class AudioMuteResponse extends CtResponse {
        final int index;
        final int mute;

        AudioMuteResponse(byte[] payload) {
            super(36, 2, payload);
            this.index = payload[0] & 0xFF;
            this.mute = payload[1] & 0xFF;
        }
    }

    /**
     * Command 40: an operation byte validated by CtPacket.BatteryStatusCommand, then a
     * little-endian int read from bytes 1-4.
     */
    static final class BatteryStatusResponse extends CtResponse {
        final int operation; // byte
        final int value; // int

        BatteryStatusResponse(byte[] payload) {
            super(40, 5, payload);
            this.operation = payload[0] & 0xFF;
            CtPacket.BatteryStatusCommand.validateOperation(this.operation);
            this.value = readInt32(payload[1], payload[2], payload[3], payload[4]);
        }
    }

    /**
     * Command 59: a flag byte, then a four-byte little-endian time read from bytes 1-4.
     */
    static final class DisplayTimeResponse extends CtResponse {
        final int flag; // byte
        final int time; // int

        DisplayTimeResponse(byte[] payload) {
            super(59, 5, payload);
            this.flag = payload[0];
            this.time = readInt32(payload[1], payload[2], payload[3], payload[4]);
        }
    }

    /**
     * Command 144: an operation byte followed by a little-endian int; the size parameter lets a
     * subclass require more bytes.
     */
    static class IndexValueResponse extends CtResponse {
        final int operation; // byte
        final int value; // int

        IndexValueResponse(int payloadSize, byte[] payload) {
            super(144, payloadSize, payload);
            this.operation = payload[0];
            this.value = readInt32(payload[1], payload[2], payload[3], payload[4]);
        }

        /**
         * The basic form needs 5 bytes: one operation byte and four value bytes.
         */
        IndexValueResponse(byte[] payload) {
            this(5, payload);
        }
    }

    /**
     * Extends the 5-byte form with a second little-endian int at bytes 5-8, so 9 bytes are
     * required.
     */
    static final class ExtendedValueResponse extends IndexValueResponse {
        final int subFeatureValue; // int

        ExtendedValueResponse(byte[] payload) {
            super(9, payload);
            this.subFeatureValue = readInt32(payload[5], payload[6], payload[7], payload[8]);
        }
    }

    /**
     * Command 153: one byte mapped through CtDevice.AudioPromptState.find.
     */
    static final class AudioPromptResponse extends CtResponse {
        final CtDevice.AudioPromptState state;

        AudioPromptResponse(byte[] payload) {
            super(153, 1, payload);
            this.state = CtDevice.AudioPromptState.find(payload[0]);
        }
    }

    /**
     * Command 156: a unit byte, a mode byte mapped through CtDevice.DeviceModeID.find, and a
     * little-endian duration read from bytes 2-5.
     */
    static final class DeviceModeResponse extends CtResponse {
        final int unitId; // byte
        final CtDevice.DeviceModeID deviceMode;
        final int duration; // int

        DeviceModeResponse(byte[] payload) {
            super(156, 6, payload);

            this.unitId = payload[0];
            this.deviceMode = CtDevice.DeviceModeID.find(payload[1]);
            this.duration = readInt32(payload[2], payload[3], payload[4], payload[5]);
        }
    }

    /**
     * Command 157: the shared base of SD-card responses, whose first byte is the operation.
     */
    static class SdCardOperationResponse extends CtResponse {
        final boolean morePackets;

        /**
         * morePackets is chosen by the subclass; text responses take it from the payload, and
         * fixed-size ones always pass false.
         */
        private SdCardOperationResponse(int payloadSize, byte[] payload, boolean morePackets) {
            super(157, payloadSize, payload);
            this.morePackets = morePackets;
        }

        /**
         * Maps the unsigned first byte to an SDCardOperation and then tests each supported
         * get-operation in turn; any other operation throws.
         */
        static SdCardOperationResponse fromPayload(byte[] payload) {
            final CtDevice.SDCardOperation operation = CtDevice.SDCardOperation.find(payload[0] & 0xFF);
            if (operation == CtDevice.SDCardOperation.GET_PLAYBACK_FOLDER_NAME)
                return new PlaybackFolderNameResponse(payload);

            if (operation == CtDevice.SDCardOperation.GET_PLAYBACK_FILE_INFO)
                return new PlaybackFileInfoResponse(payload);

            if (operation == CtDevice.SDCardOperation.GET_PLAYBACK_ELAPSE_TIME)
                return new PlaybackElapseTimeResponse(payload);

            if (operation == CtDevice.SDCardOperation.GET_PLAYBACK_MODE)
                return new PlaybackModeResponse(payload);

            if (operation == CtDevice.SDCardOperation.GET_RECORDING_FOLDER_NAME)
                return new RecordingFolderNameResponse(payload);

            if (operation == CtDevice.SDCardOperation.GET_RECORDING_FILE_INFO)
                return new RecordingFileInfoResponse(payload);

            if (operation == CtDevice.SDCardOperation.GET_RECORDING_ELAPSE_TIME)
                return new RecordingElapseTimeResponse(payload);

            if (operation == CtDevice.SDCardOperation.GET_RECORDING_REMAINING_TIME)
                return new RecordingRemainingTimeResponse(payload);

            throw new IllegalArgumentException("Unsupported operation: " + operation.value);
        }
    }

    // operation byte, ready flag, then a UTF-16LE string
    static class SdCardTextResponse extends SdCardOperationResponse {
        /**
         * Text decoded as UTF-16LE from everything after the two header bytes.
         */
        final String text; // string

        SdCardTextResponse(byte[] payload) {
            // The ready flag is true only when the second byte is exactly 1, and it is read before
            // any length check, so a payload shorter than 2 bytes fails with an index error.
            super(-1, payload, payload[1] == 1);

            String text = null;
            try {
                // Text length is the payload length minus the operation and flag bytes.
                int length = payload.length - 2;
                // A text part of exactly two zero bytes is treated as an empty string rather than
                // decoded as a single NUL character.
                if (length == 2 && payload[2] == 0 && payload[3] == 0) {
                    new StringBuilder("SDCardOperationString> ").append(this).append(" returns 0 bytes string!");

                    text = "";
                } else {
                    // All remaining bytes are decoded, so an odd length or a trailing terminator
                    // is passed as-is to the UTF-16LE decoder.
                    byte[] rawBytes = new byte[length];
                    System.arraycopy(payload, 2, rawBytes, 0, length);
                    text = new String(rawBytes, "UTF-16LE");
                }
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Stays null only if the UTF-16LE charset were unavailable, which the Java platform
            // does not allow.
            this.text = text;
        }
    }

    static final class PlaybackFolderNameResponse extends SdCardTextResponse {
        PlaybackFolderNameResponse(byte[] payload) {
            super(payload);
        }
    }

    static final class PlaybackFileInfoResponse extends SdCardTextResponse {
        PlaybackFileInfoResponse(byte[] payload) {
            super(payload);
        }
    }

    /**
     * Operation byte followed by a little-endian seconds count in bytes 1-4; 5 bytes are required.
     */
    static class SecondsResponse extends SdCardOperationResponse {
        final int seconds; // int

        SecondsResponse(byte[] payload) {
            super(5, payload, false);
            this.seconds = readInt32(payload[1], payload[2], payload[3], payload[4]);
        }
    }

    static final class PlaybackElapseTimeResponse extends SecondsResponse {
        PlaybackElapseTimeResponse(byte[] payload) {
            super(payload);
        }
    }

    /**
     * Two bytes: the operation, then a mode byte passed to CtDevice.SDCardPlaybackMode.find.
     */
    static final class PlaybackModeResponse extends SdCardOperationResponse {
        final CtDevice.SDCardPlaybackMode mode;

        PlaybackModeResponse(byte[] payload) {
            super(2, payload, false);
            this.mode = CtDevice.SDCardPlaybackMode.find(payload[1]);
        }
    }

    static final class RecordingFolderNameResponse extends SdCardTextResponse {
        RecordingFolderNameResponse(byte[] payload) {
            super(payload);
        }
    }

    static final class RecordingFileInfoResponse extends SdCardTextResponse {
        RecordingFileInfoResponse(byte[] payload) {
            super(payload);
        }
    }

    static final class RecordingElapseTimeResponse extends SecondsResponse {
        RecordingElapseTimeResponse(byte[] payload) {
            super(payload);
        }
    }

    static final class RecordingRemainingTimeResponse extends SecondsResponse {
        RecordingRemainingTimeResponse(byte[] payload) {
            super(payload);
        }
    }

    /**
     * Command 158: an id byte and two unsigned 48-bit values at bytes 1-6 and 7-12, 13 bytes in
     * total.
     */
    static final class SdCardMemoryInfoResponse extends CtResponse {
        final int id; // byte
        final long firstValue; // int48
        final long secondValue; // int48

        SdCardMemoryInfoResponse(byte[] payload) {
            super(158, 13, payload);
            this.id = payload[0];
            this.firstValue = readInt48(payload[1], payload[2], payload[3], payload[4], payload[5], payload[6]);
            this.secondValue = readInt48(payload[7], payload[8], payload[9], payload[10], payload[11], payload[12]);
        }
    }

    /**
     * Command 159: the base of the audio-preset responses; byte 0 is the operation and byte 1 the
     * preset type for every variant.
     */
    static class AudioPresetResponse extends CtResponse {
        final CtDevice.AudioPresetType presetType;

        /**
         * The preset type is read from byte 1 right after the base check, which for the
         * variable-length variant passes at any length.
         */
        private AudioPresetResponse(int payloadSize, byte[] payload) {
            super(159, payloadSize, payload);
            this.presetType = CtDevice.AudioPresetType.find(payload[1] & 0xFF);
        }

        /**
         * Dispatches on the unsigned operation byte: 1 gives a voice effect, 3 a preset list and 5
         * an enabled flag; other values throw.
         */
        static AudioPresetResponse fromPayload(byte[] payload) {
            switch (payload[0] & 0xFF) {
                case 1:
                    return new VoiceFxResponse(payload);
                case 3:
                    return new PresetListResponse(payload);
                case 5:
                    return new EnabledFlagResponse(payload);
                default:
                    throw new IllegalArgumentException("Unsupported operation: " + (payload[0] & 0xFF));
            }
        }
    }

    static final class VoiceFxResponse extends AudioPresetResponse {
        final CtDevice.VoiceFxType fxType;

        VoiceFxResponse(byte[] payload) {
            super(4, payload);
            // The effect type is a little-endian 16-bit id taken from bytes 2-3 and handed to
            // CtDevice.VoiceFxType.find.
            this.fxType = CtDevice.VoiceFxType.find(readUInt16(payload[2], payload[3]));
        }
    }

    static final class PresetListResponse extends AudioPresetResponse {
        final int count; // short
        final boolean morePackets; // byte
        final int[] values; // short

        PresetListResponse(byte[] payload) {
            super(-1, payload);
            // The five header bytes are operation, preset type, a 16-bit count and the
            // more-packets flag; they are checked before the count is read.
            if (payload.length < 5)
                throw new IllegalArgumentException("payload malformed (" + payload.length +
                        " bytes), need to be at least (bytes): 5");

            this.count = readUInt16(payload[2], payload[3]);
            this.morePackets = (payload[4] & 0xFF) == 1;

            // Header plus 2 bytes per value; a count of 3 needs at least 11 bytes.
            final int payloadSize = 5 + this.count * 2;
            if (payload.length < payloadSize)
                throw new IllegalArgumentException("payload malformed (" + payload.length +
                        " bytes), need to be at least (bytes): " + payloadSize);

            // The array always has count entries, which can be zero; each entry is a little-endian
            // 16-bit value starting at offset 5.
            this.values = new int[this.count];

            for (int i = 0; i < this.count; ++i) {
                this.values[i] = readUInt16(
                        payload[(i * 2) + 5], payload[(i * 2) + 6]);
            }
        }
    }

    /**
     * Three bytes: operation and preset type, then an enabled flag that is true only when that
     * byte is exactly 1.
     */
    static final class EnabledFlagResponse extends AudioPresetResponse {
        final boolean enabled;

        EnabledFlagResponse(byte[] payload) {
            super(3, payload);
            this.enabled = (payload[2] & 0xFF) == 1;
        }
    }

    /**
     * Command 0xA3: the base of the light-strip responses, holding the operation byte that decides
     * the layout.
     */
    static class LightStripResponse extends CtResponse {
        final int operation;

        /**
         * The operation is passed to CtPacket.LightStripBaseCommand.validateOperation after the
         * length check and before it is stored.
         */
        private LightStripResponse(int operation, int payloadSize, byte[] payload) {
            super(0xA3, payloadSize, payload);
            CtPacket.LightStripBaseCommand.validateOperation(operation);
            this.operation = operation;
        }

        /**
         * Dispatches on the unsigned first byte: 0 gives support, 2 status, 4 palette and 7 the
         * animation list; other operations throw.
         */
        static LightStripResponse fromPayload(byte[] payload) {
            final int operation = (payload[0] & 0xFF);

            switch (operation) {
                case 0:
                    return new LightStripSubFeatureSupportResponse(payload);
                case 2:
                    return new LightStripSubFeatureStatusResponse(payload);
                case 4:
                    return new LightStripPaletteResponse(payload);
                case 7:
                    return new AnimationListResponse(payload);
                default:
                    throw new IllegalArgumentException("invalid argument, unhandled operation: " + operation);
            }
        }
    }

    /**
     * Two bytes: the operation and an unsigned status byte.
     */
    static final class LightStripSubFeatureSupportResponse extends LightStripResponse {
        final int status;

        LightStripSubFeatureSupportResponse(byte[] payload) {
            super((payload[0] & 0xFF), 2, payload);
            this.status = payload[1] & 0xFF;
        }
    }

    /**
     * Same two-byte layout as the support response, returned for operation 2.
     */
    static final class LightStripSubFeatureStatusResponse extends LightStripResponse {
        final int status;

        LightStripSubFeatureStatusResponse(byte[] payload) {
            super((payload[0] & 0xFF), 2, payload);
            this.status = payload[1] & 0xFF;
        }
    }

    // header of 4 bytes, followed by 3 bytes per group
    static final class LightStripPaletteResponse extends LightStripResponse {
        /**
         * A 16-bit pattern from bytes 1-2 and a group count at byte 3, followed by the colour
         * groups.
         */
        final int pattern; // short
        final int groupCount; // byte
        final CtDevice.LightStripColor[] groups;

        LightStripPaletteResponse(byte[] payload) {
            super((payload[0] & 0xFF), -1, payload);
            if (payload.length < 4)
                throw new IllegalArgumentException("payload malformed (" + payload.length +
                        " bytes), need to be at least (bytes): 4");

            this.pattern = readUInt16(payload[1], payload[2]);
            this.groupCount = payload[3] & 0xFF;

            // With no groups the array stays null rather than empty, so readers must check for
            // null.
            if (this.groupCount == 0) {
                this.groups = null;
            }
            else {
                final int payloadSize = 4 + this.groupCount * 3;
                if (payload.length < payloadSize)
                    throw new IllegalArgumentException("payload malformed (" + payload.length +
                            " bytes), need to be at least (bytes): " + payloadSize);

                this.groups = new CtDevice.LightStripColor[this.groupCount];
                // index moves once in the loop header and twice in the body, so group i reads
                // bytes 4 + 3*i through 6 + 3*i; group 1 reads red, green and blue from bytes 7, 8
                // and 9.
                for (int i = 0, index = 4; i < this.groupCount; ++i, ++index) {
                    this.groups[i] = new CtDevice.LightStripColor();
                    this.groups[i].red = payload[index];

                    ++index;
                    this.groups[i].green = payload[index];

                    ++index;
                    this.groups[i].blue = payload[index];
                }
            }
        }
    }

    // header of 3 bytes, followed by 2 bytes per animation id
    static final class AnimationListResponse extends LightStripResponse {
        /**
         * A 16-bit animation count read from bytes 1-2 after the operation byte.
         */
        final int animationCount; // short
        final int[] animationIds; // short

        AnimationListResponse(byte[] payload) {
            super((payload[0] & 0xFF), -1, payload);

            if (payload.length < 3)
                throw new IllegalArgumentException("payload malformed (" + payload.length +
                        " bytes), need to be at least (bytes): 3");

            this.animationCount = readUInt16(payload[1], payload[2]);
            // Unlike the palette, an empty animation list is rejected outright rather than stored
            // as empty.
            if (this.animationCount == 0)
                throw new IllegalArgumentException("payload malformed, animationIDCount is zero!");

            final int payloadSize = 3 + this.animationCount * 2;
            if (payload.length < payloadSize)
                throw new IllegalArgumentException("payload malformed (" + payload.length +
                        " bytes), need to be at least (bytes): " + payloadSize);

            this.animationIds = new int[this.animationCount];
            // index moves once in the body and once in the header, so id i is read little-endian
            // from bytes 3 + 2*i and 4 + 2*i.
            for (int i = 0, index = 3; i < this.animationCount; ++i, ++index) {
                this.animationIds[i] = readUInt16(payload[index], payload[index + 1]);
                ++index;
            }
        }
    }

    /**
     * Command 9: a feature byte mapped through CtDevice.UnavailableFeatureType.find and a
     * little-endian int read from bytes 1-4.
     */
    static final class UnavailableFeatureResponse extends CtResponse {
        final CtDevice.UnavailableFeatureType feature;
        final int value; // int

        UnavailableFeatureResponse(byte[] payload) {
            super(9, 5, payload);
            this.feature = CtDevice.UnavailableFeatureType.find(payload[0]);
            this.value = readInt32(payload[1], payload[2], payload[3], payload[4]);
        }
    }

    // header of 2 bytes, followed by 6 bytes per parameter (2 id bytes, little-endian float)
    final static class MalcolmParamsResponse extends CtResponse {

        /**
         * Decoded parameters in payload order; entries whose construction throws
         * IllegalArgumentException are left out, so the list can be shorter than count.
         */
        final List<MalcolmParam> params;
        final int count;
        final boolean morePackets;

        MalcolmParamsResponse(byte[] payload) {
            super(0x11, -1, payload);

            this.params = new ArrayList<MalcolmParam>();
            this.count = payload[0] & 0xFF;
            this.morePackets = (payload[1] & 0xFF) == 1;

            // Header of 2 bytes plus 6 per parameter; a count of 4 needs at least 26 bytes.
            final int payloadSize = 2 + this.count * 6;
            if (payload.length < payloadSize)
                throw new IllegalArgumentException("payload malformed (" + payload.length +
                        " bytes), need to be at least (bytes): " + payloadSize);

            final int elementSize = 6;
            for (int i = 0; i < this.count; ++i) {
                final byte idByte1 = payload[2 + i * elementSize + 0];
                final byte idByte2 = payload[2 + i * elementSize + 1];
                final byte[] valueBytes = new byte[4];

                valueBytes[0] = payload[2 + i * elementSize + 2];
                valueBytes[1] = payload[2 + i * elementSize + 3];
                valueBytes[2] = payload[2 + i * elementSize + 4];
                valueBytes[3] = payload[2 + i * elementSize + 5];

                // The four value bytes are read as a little-endian IEEE 754 float; bytes 00 00 80
                // 3F give 1.0.
                final float floatValue = ByteBuffer.wrap(valueBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat();

                // A failure for one entry is logged and that entry is dropped, and the loop goes
                // on with the remaining entries.
                try {
                    this.params.add(new MalcolmParam(MalcolmParam.ParamID.find(MalcolmParam.makeID(idByte1, idByte2)), floatValue));
                }
                catch (IllegalArgumentException e) {
                    DeviceLog.logErrorIf(LOG_ENABLED, "CtResponse", "GetMalcolmParams> IllegalArgumentException: ", new Object[0]);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Command 0x1A: a profile type from byte 0 and a packed modified flag and index in byte 1.
     */
    static final class MalcolmProfileResponse extends CtResponse {

        final CtDevice.MalcolmProfileType type;

        final boolean modified;
        final int index;

        MalcolmProfileResponse(byte[] payload) {
            super(0x1A, 2, payload);

            this.type = CtDevice.MalcolmProfileType.fromCode(payload[0]);

            // The top bit of byte 1 is the modified flag and the low seven bits are the index;
            // 0x83 gives modified true and index 3.
            this.modified = (payload[1] & 0x80) == 0x80;
            this.index = payload[1] & 0x7F;
        }
    }
}
