/*
 * Parses a received frame held in a byte array: byte 1 is the command, byte 2 the payload length,
 * and the payload follows at index 3. The constructor checks the sizes and copies the payload out,
 * while the array itself is kept by reference.
 */
package com.fennolor.libs.devicemanager.ctcomm;

import com.fennolor.libs.devicemanager.base.LibraryConfig;

final class PacketFrame {

    private static final boolean DBG = LibraryConfig.COMMON;

    final byte[] buffer;
    final byte[] payload;
    final private int dataSize;

    PacketFrame(byte[] buffer, int dataSize) {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer can't be null!");
        }
        // three leading bytes precede the payload
        if (dataSize < 3) {
            throw new IllegalArgumentException("data length not enough!");
        }
        if (buffer.length < dataSize) {
            throw new IllegalArgumentException("actual buffer size and given size mismatch!");
        }
        this.buffer = buffer;
        this.dataSize = dataSize;
        // the payload the length byte gives must lie within the data read
        if (dataSize < 3 + getPayloadLength()) {
            throw new IllegalArgumentException("data length not enough!");
        }
        // A zero length byte leaves payload null rather than an empty array. With dataSize 5 and
        // buffer[2] = 2, buffer[3] and buffer[4] are copied.
        if (getPayloadLength() == 0) {
            this.payload = null;
        } else {
            this.payload = new byte[getPayloadLength()];
            System.arraycopy(this.buffer, 3, this.payload, 0, getPayloadLength());
        }
    }

    private int getPayloadLength() {
        // Masking with 255 reads the byte as unsigned (0..255), so a length byte of 0xC8 means
        // 200, not -56.
        return this.buffer[2] & 255;
    }

    final int getCommand() {
        if (this.buffer.length < 2) {
            throw new IllegalArgumentException("invalid buffer!");
        }
        return this.buffer[1] & 255;
    }
}
