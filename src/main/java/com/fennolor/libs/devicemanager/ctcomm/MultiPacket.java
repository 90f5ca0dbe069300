/*
 * Describes how one CtPacket is split into a run of smaller packets, with the chunk length capped
 * at 127 and at most 31 chunks. It also cycles transaction ids through 0 to 3 and recognises the
 * 0xDE header byte.
 */
package com.fennolor.libs.devicemanager.ctcomm;

import com.fennolor.libs.devicemanager.base.LibraryConfig;

final class MultiPacket {

    private static final boolean DBG = LibraryConfig.COMMON;

    final int mPacketLen;
    final int mPacketCount;
    final CtPacket mPacket;
    final int transactionID;

    private MultiPacket(CtPacket packet, int packetLen, int transactionID) {
        this.transactionID = transactionID;
        mPacket = packet;
        // Packet length is capped at 127.
        mPacketLen = packetLen >= 0x7f ? 0x7f : packetLen;
        // mPacketCount max: 0x1f (31).
        mPacketCount = (int) Math.ceil((packet.payloadSize + 3) / (double) mPacketLen);
        if (mPacketCount > 31) {
            throw new IllegalArgumentException("PacketCount can't be > 31");
        }
        new StringBuilder("CtMultiPacket> cmd: ").append(mPacket.commandId).append(", mTransactionID: ").append(this.transactionID).append(", mPacketLen: ").append(mPacketLen).append(", mPacketCount: ").append(mPacketCount);
    }

    /**
     * Returns index + 1 while that lies in 0..3, otherwise 0: 2 gives 3, and 3 gives 0.
     */
    public static int nextTransactionId(int index) {
        int next = index + 1;
        if (next < 0 || next > 3) {
            next = 0;
        }
        return next;
    }

    public static MultiPacket create(CtPacket packet, int packetLen, int transactionID) {
        return new MultiPacket(packet, packetLen, transactionID);
    }

    public static boolean isHeaderByte(byte b) {
        // The cast is needed because 0xDE alone is the int 222, which no byte equals.
        return b == (byte) 0xDE;
    }
}
