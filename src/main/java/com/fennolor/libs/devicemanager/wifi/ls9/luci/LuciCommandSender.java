/*
 * Turns a parameter ID, command type and optional string into a LUCI frame and writes it to a
 * NettyClient's session. sendCommand and sendStringCommand build a LuciPacket with its building
 * constructor. sendPacket then joins that packet's 10 header bytes and payload into one array
 * before writing. sendPackets does this for each packet in list order.
 */
package com.fennolor.libs.devicemanager.wifi.ls9.luci;

import com.fennolor.libs.devicemanager.base.LibraryConfig;
import com.fennolor.libs.devicemanager.logging.DeviceLog;
import com.fennolor.libs.devicemanager.wifi.ls9.netty.NettyClient;

import java.util.ArrayList;

public final class LuciCommandSender
{
    private static final boolean debugEnabled = LibraryConfig.WIFI_MANAGER_LS9;

    private static void sendPacket(NettyClient client, LuciPacket packet)
    {
        // Packets must come from LuciPacket's building constructor, since only it fills
        // headerBytes and payloadLength; a 5-byte payload gives a 15-byte frame.
        byte[] finalPacket = new byte[10 + packet.payloadLength];

        for (int i = 0; i < 10; i++)
        {
            finalPacket[i] = packet.headerBytes[i];
        }
        for (int i = 0; i < packet.payloadLength; i++)
        {
            finalPacket[10 + i] = packet.payload[i];
        }

        Helpers.bytesToHexString(finalPacket);

        try
        {
            // Only send when a session is open.
            if (client.session != null)
            {
                client.session.write(finalPacket);
            }

            new StringBuilder("sendCommand> packet: ").append(packet.parameterId).append(" sent.");
        } catch (Exception exception)
        {
            DeviceLog.logErrorIf(debugEnabled, "LUCIControl", "sendCommand> Exception @ tcpSendData for command: " + packet.parameterId, new Object[]{});
            exception.printStackTrace();
        }
    }

    public static void sendStringCommand(NettyClient client, String command)
    {
        // Appends ",3333" and sends the result as a SET on parameter 3, so "PLAY" goes out as a
        // 9-byte payload.
        LuciCommandSender.sendCommand(client, (short) 3, command + ",3333", LuciPacket.CommandType.SET);
    }

    public static void sendPackets(NettyClient client, ArrayList<LuciPacket> packets)
    {
        // for all Packets in ArrayList do sendPacket
        for (final LuciPacket pkt : packets)
        {
            LuciCommandSender.sendPacket(client, pkt);
        }
    }

    public static void sendCommand(NettyClient client, short paramID, String data, LuciPacket.CommandType commandType)
    {

        LuciPacket packet;

        // Set packet.
        if (data != null)
        {
            // The length is the byte count in the platform default charset, not the character
            // count.
            packet = new LuciPacket(data.getBytes(), (short) data.getBytes().length, paramID, commandType);

        } else
        {
            // Null data yields a header-only frame whose length field is 0.
            packet = new LuciPacket(null, (short) 0, paramID, commandType);
        }

        LuciCommandSender.sendPacket(client, packet);
    }
}
