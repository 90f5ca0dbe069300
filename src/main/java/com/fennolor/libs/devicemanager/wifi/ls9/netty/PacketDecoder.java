/*
 * Splits a TCP byte stream into whole device packets and hands each one on as a byte[]. Bytes from
 * each call are appended to a buffer kept between calls, and complete packets are cut from its
 * front. Every packet has a 10-byte header: bytes 3-4 hold a message box ID, which must be
 * 1..1200, and bytes 8-9 hold the payload length. A partial packet waits for more data. An
 * out-of-range ID drops everything buffered.
 */
package com.fennolor.libs.devicemanager.wifi.ls9.netty;

import com.fennolor.libs.devicemanager.base.LibraryConfig;
import com.fennolor.libs.devicemanager.wifi.ls9.luci.Helpers;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

public final class PacketDecoder extends ByteToMessageDecoder {

    ///////////////////////////////////////////////////////////////////////////
    // Variable Declares
    ///////////////////////////////////////////////////////////////////////////

    private static final boolean DEBUG = LibraryConfig.WIFI_MANAGER_LS9;

    /**
     * Guards buffer, so two decode calls never interleave their reads and writes of the carried
     * bytes.
     */
    private final Object lock = new Object();

    /**
     * Holds bytes received but not yet emitted: at most one partial packet, or a tail too short to
     * hold a header.
     */
    byte[] buffer = new byte[0];

    ///////////////////////////////////////////////////////////////////////////
    // Local function Implements
    ///////////////////////////////////////////////////////////////////////////

    // total packet length: the length stored in bytes 8-9 plus the 10-byte header
    private static int packetLength(final byte[] tmpData) {
        // Big-endian unsigned payload length. Bytes 8-9 of 0x00 0x05 give 5 + 10 = 15 bytes in
        // total.
        final int b = (tmpData[8] & 0xFF) << 8 | tmpData[9] & 0xFF;
        return b + 10;
    }

    private static int messageBoxId(final byte[] tmpData) {
        // Big-endian and unsigned, as the length. Bytes 3-4 of 0x02 0x05 give 2*256+5 = 517.
        return (tmpData[3] & 0xFF) << 8 | tmpData[4] & 0xFF;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Overridden functions
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected final void decode(final ChannelHandlerContext channelHandlerContext, final ByteBuf buf, final List<Object> list) {
        synchronized(lock) {
            // Drains every readable byte, so the ByteBuf is always fully consumed and the carried
            // bytes live only in buffer.
            final byte[] tmpData = new byte[buf.readableBytes()];
            buf.readBytes(tmpData);

            // The old bytes come first and the new bytes follow, which keeps stream order across
            // calls.
            byte[] newBuffer = new byte[buffer.length + tmpData.length];
            for (int i = 0; i < newBuffer.length; i++) {
                newBuffer[i] = i < buffer.length ? buffer[i] : tmpData[i - buffer.length];
            }
            buffer = newBuffer;

            // Ten bytes are needed before the ID at bytes 3-4 and the length at bytes 8-9 can be
            // read.
            while (buffer.length >= 10) {

                final int mbxId = messageBoxId(buffer);
                // An ID of 0 or above 1200 means the buffer does not start on a packet boundary,
                // which leads to the discard below.
                if (mbxId > 0 && mbxId <= 1200) {
                    final int packetLength = packetLength(buffer);
                    // An incomplete packet stays buffered for the next call.
                    if (buffer.length < packetLength) {
                        new StringBuilder("processReadBuffer> expecting packet length: ").append(packetLength).append(", we have received so far: ").append(buffer.length).append(", wait for more data...");
                        break;
                    }

                    // An exact fit emits buffer itself instead of a copy and resets buffer to a
                    // new empty array, so the emitted array is never changed afterwards.
                    if (packetLength == buffer.length) {
                        new StringBuilder("processReadBuffer> Extracted data was: ").append(Helpers.bytesToHexString(buffer));

                        list.add(buffer);
                        buffer = new byte[0];
                        break;
                    }

                    // With extra bytes, the front packetLength bytes become the packet and the
                    // rest stay buffered. A 25-byte buffer with a 15-byte packet emits 15 bytes
                    // and keeps 10, and the loop goes on.
                    newBuffer = new byte[buffer.length - packetLength];
                    System.arraycopy(buffer, packetLength, newBuffer, 0, buffer.length - packetLength);

                    final byte[] packet = new byte[packetLength];
                    System.arraycopy(buffer, 0, packet, 0, packetLength);

                    list.add(packet);

                    new StringBuilder("processReadBuffer> messageBox ID: ").append(messageBoxId(packet));
                    new StringBuilder("processReadBuffer> Extracted data was: ").append(Helpers.bytesToHexString(packet));
                    buffer = newBuffer;

                    // A remainder of under 10 bytes cannot hold a header, so decoding waits for
                    // the next call.
                    if (buffer.length < 10) {
                        break;
                    }

                    new StringBuilder("processReadBuffer> processing extra bytes with length: ").append(newBuffer.length).append(", next packet length is: ").append(packetLength(newBuffer));

                } else {
                    new StringBuilder("processReadBuffer> read buffer are ignored as they constituted invalid stream: ").append(Helpers.bytesToHexString(buffer));
                    // Everything buffered is discarded, including any valid packets after the bad
                    // header, and decoding restarts from the next incoming bytes.
                    buffer = new byte[0];
                    break;
                }
            }


        }
    }

}
