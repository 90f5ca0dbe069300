/*
 * Holds one LUCI frame in either direction. The byte-array constructor parses a received frame
 * into its fields and payload. The second constructor builds an outgoing frame and precomputes
 * headerBytes, which LuciCommandSender joins with the payload. toCommandType and getCommandStatus
 * turn the raw type and status bytes into enums and throw on codes outside their tables.
 */
package com.fennolor.libs.devicemanager.wifi.ls9.luci;

import com.fennolor.libs.devicemanager.base.LibraryConfig;

/**
 * A 10-byte header: 0-1 header, 2 command type, 3-4 parameter ID, 5 status, 6-7 reserved, 8-9 data
 * length. Two-byte fields are low byte first in a packet built here; a received frame's parameter ID is read
 * high byte first, as PacketDecoder reads it. The payload follows the header.
 */
public final class LuciPacket
{
    private static final boolean loggingEnabled = LibraryConfig.WIFI_MANAGER_LS9;

    // Packet header
    private short header;
    public byte commandType;

    // Parameter ID.
    // Defines the parameter that will be read ( via “Get” commands ) or that will be set (via “Set” ).
    public short parameterId;
    private byte commandStatusCode;
    private short reserved;
    public short dataLength;

    public byte[] payload;

    /**
     * Set only by the building constructor; a parsed packet leaves it null.
     */
    byte[] headerBytes;

    int payloadLength;

    /**
     * Needs at least 10 bytes, or the index reads or the negative payload size throw. Bytes 6-9
     * are ignored and dataLength comes from the array length, so a 14-byte frame gives a 4-byte
     * payload whatever its length field says.
     */
    public LuciPacket(byte[] data)
    {
        int i = 0;

        // Set Header
        this.header = (short) ((data[1] & 0xff) << 8 | (data[0] & 0xff));
        this.commandType = data[2];
        // For example, bytes 3-4 of 0x00, 0x03 give parameter 3.
        this.parameterId = (short) ((data[3] & 0xff) << 8 | data[4] & 0xff);
        this.commandStatusCode = data[5];

        int payloadLength = data.length - 10;
        byte[] payload = new byte[payloadLength];

        for (i = 0; i < payloadLength; i++)
        {
            payload[i] = data[10 + i];
        }
        this.dataLength = (short) payloadLength;
        this.payload = payload;
    }

    public LuciPacket(byte[] data, short dataLength, short parameterId, CommandType type)
    {
        // Set Header
        this.header = 0;
        byte typeCode;
        // Codes 1 for GET and 2 for SET match toCommandType, so the two stay inverse.
        switch (type)
        {
            case GET:
                typeCode = 1;
                break;
            case SET:
                typeCode = 2;
                break;

            default:
                throw new IllegalArgumentException("Unhandled commandType: " + type);
        }
        this.commandType = typeCode;
        this.parameterId = parameterId;
        this.commandStatusCode = 0;
        this.reserved = 0;
        this.dataLength = dataLength;

        // Generate Header Bytes
        headerBytes = new byte[10];

        headerBytes[0] = (byte) (this.header & 0xff);
        headerBytes[1] = (byte) ((this.header & 0xff00) >> 8);
        headerBytes[2] = this.commandType;

        // For example, parameter 3 is written as 0x03, 0x00.
        headerBytes[3] = (byte) (this.parameterId & 0xff);
        headerBytes[4] = (byte) ((this.parameterId & 0xff00) >> 8);

        headerBytes[5] = this.commandStatusCode;
        headerBytes[6] = (byte) (this.reserved & 0xff);
        headerBytes[7] = (byte) ((this.reserved & 0xff00) >> 8);

        // For example, a length of 300 (0x012C) is written as 0x2C, 0x01.
        headerBytes[8] = (byte) (this.dataLength & 0xff);
        headerBytes[9] = (byte) ((this.dataLength & 0xff00) >> 8);

        // Generate PayLoad Data
        this.payloadLength = dataLength;
        // With zero length the payload stays null and data may be null; otherwise data must hold
        // at least dataLength bytes.
        if (this.payloadLength > 0)
        {
            this.payload = new byte[payloadLength];

            for (int i = 0; i < payloadLength; i++)
            {
                this.payload[i] = data[i];
            }
        }
    }

    public enum CommandType
    {
        SET, GET
    }

    public static CommandType toCommandType(byte value)
    {
        switch (value)
        {
            case 1:
                return CommandType.GET;
            case 2:
                return CommandType.SET;

            default:
                throw new IllegalArgumentException("Unhandled commandType: " + value);
        }
    }

    public enum CommandStatus
    {
        INVALID, SUCCESS, ERROR, DEVICE_NOT_READY, CRC_ERROR
    }

    /**
     * Built packets always hold status 0, so they report INVALID; a received status byte outside
     * 0-4 throws.
     */
    public final CommandStatus getCommandStatus()
    {
        switch (commandStatusCode)
        {
            case 0x00:
                return CommandStatus.INVALID;
            case 0x01:
                return CommandStatus.SUCCESS;
            case 0x02:
                return CommandStatus.ERROR;
            case 0x03:
                return CommandStatus.DEVICE_NOT_READY;
            case 0x04:
                return CommandStatus.CRC_ERROR;

            default:
                throw new IllegalArgumentException("Unhandled commandStatus: " + commandStatusCode);
        }
    }
}
