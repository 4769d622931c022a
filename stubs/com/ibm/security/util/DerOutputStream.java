/*
 * Stand-in for the maker's DER writer, which is outside code that is not had
 * here. Written from its callers: collects DER encodings.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class DerOutputStream {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public void putSequence(DerValue[] values) throws IOException {
        ByteArrayOutputStream contents = new ByteArrayOutputStream();
        for (DerValue value : values) {
            contents.write(value.toByteArray());
        }
        out.write(new DerValue((byte) 0x30, contents.toByteArray()).toByteArray());
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }
}
