/*
 * Stand-in for the maker's DER value, which is outside code that is not had
 * here. Written from its callers: one tag-length-value, parsed and encoded by
 * BouncyCastle's ASN.1 classes.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;

public class DerValue {

    private final byte[] encoding;
    private final byte[] contents;
    private DerInputStream data;

    public DerValue(byte tag, byte[] contents) throws IOException {
        // An OCTET STRING of the same contents has the same length octets: only the tag differs
        this.encoding = new DEROctetString(contents).getEncoded(ASN1Encoding.DER);
        this.encoding[0] = tag;
        this.contents = contents.clone();
    }

    public DerValue(byte[] encoding) throws IOException {
        this.encoding = ASN1Primitive.fromByteArray(encoding).getEncoded(ASN1Encoding.DER);
        int header = this.encoding[1] >= 0 ? 2 : 2 + (this.encoding[1] & 0x7f);
        this.contents = Arrays.copyOfRange(this.encoding, header, this.encoding.length);
    }

    public byte getTag() {
        return encoding[0];
    }

    /** The contents as a stream: the same stream on every call, so that reads move on. */
    public DerInputStream getData() throws IOException {
        if (data == null) {
            data = new DerInputStream(contents);
        }
        return data;
    }

    byte[] toByteArray() {
        return encoding.clone();
    }
}
