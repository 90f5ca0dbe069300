/*
 * Computes a 32-bit hash of a string or byte range. Each full four-byte little-endian block is
 * mixed into the running state, and up to three leftover bytes are mixed once. The length and a
 * final shift-multiply mix then spread the bits. hashString uses the platform default charset, so
 * results follow that default.
 */
package com.fennolor.apps.musicplay.imageloader;

public final class Murmur3Hash {

    public static int hashString(String key) {
        byte[] bytes = key.getBytes();
        int length = bytes.length;
        return hashBytes(bytes, length);
    }

    public static int hashBytes(byte[] bytes, int length) {
        return hashBytesWithSeed(bytes, 0, length, 0);
    }

    public static int hashBytesWithSeed(byte[] arr, int offset, int length, int seed) {
        int h1 = seed;
        // Example: length 10 gives roundedEnd = offset + 8, so two full blocks run and the switch
        // handles 10 & 3 = 2 tail bytes.
        int roundedEnd = offset + (length & ~3);  // round down to 4 byte block
        for (int i = offset; i < roundedEnd; i += 4) {
            // little endian load order
            int k1 = (arr[i] & 0xff) | ((arr[i + 1] & 0xff) << 8) |
                    ((arr[i + 2] & 0xff) << 16) | (arr[i + 3] << 24);
            k1 *= 0xcc9e2d51;
            k1 = (k1 << 15) | (k1 >>> 17);
            k1 *= 0x1b873593;
            h1 ^= k1;
            h1 = (h1 << 13) | (h1 >>> 19);  // ROTL32(h1,13)
            h1 = h1 * 5 + 0xe6546b64;
        }

        // tail
        int k1 = 0;
        switch (length & 0x03) {
            case 3:
                k1 = (arr[roundedEnd + 2] & 0xff) << 16;
                // fallthrough
            case 2:
                k1 |= (arr[roundedEnd + 1] & 0xff) << 8;
                // fallthrough
            case 1:
                k1 |= (arr[roundedEnd] & 0xff);
                k1 *= 0xcc9e2d51;
                k1 = (k1 << 15) | (k1 >>> 17);
                k1 *= 0x1b873593;
                h1 ^= k1;
        }

        h1 ^= length;

        // finalization (fmix)
        h1 ^= h1 >>> 16;
        h1 *= 0x85ebca6b; // 2246822507
        h1 ^= h1 >>> 13;
        h1 *= 0xc2b2ae35; // 3266489909
        h1 ^= h1 >>> 16;
        return h1;
    }
}
