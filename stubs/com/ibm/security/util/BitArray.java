/*
 * Stand-in for the maker's bit string holder, which is outside code that is not
 * had here. Written from its callers: a run of bits kept as bytes (the callers
 * give whole bytes).
 */
package com.ibm.security.util;

public class BitArray {

    private final byte[] bits;

    public BitArray(int lengthInBits, byte[] bits) {
        this.bits = bits.clone();
    }

    public byte[] toByteArray() {
        return bits.clone();
    }
}
