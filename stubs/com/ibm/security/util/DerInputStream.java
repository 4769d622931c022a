/*
 * Stand-in for the maker's DER reader, which is outside code that is not had
 * here. Written from its callers: successive DER values read by BouncyCastle's
 * ASN1InputStream.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;

public class DerInputStream {

    private final ASN1InputStream in;

    public DerInputStream(byte[] encoding) throws IOException {
        this.in = new ASN1InputStream(encoding);
    }

    public DerValue getDerValue() throws IOException {
        return new DerValue(next().getEncoded(ASN1Encoding.DER));
    }

    public BigInteger getInteger() throws IOException {
        return nextInteger().getValue();
    }

    public BigInteger getPositiveBigInteger() throws IOException {
        return nextInteger().getPositiveValue();
    }

    public int available() throws IOException {
        return in.available();
    }

    private ASN1Primitive next() throws IOException {
        ASN1Primitive value = in.readObject();
        if (value == null) {
            throw new IOException("No more DER values");
        }
        return value;
    }

    private ASN1Integer nextInteger() throws IOException {
        ASN1Primitive value = next();
        if (!(value instanceof ASN1Integer)) {
            throw new IOException("DER value is not an INTEGER");
        }
        return (ASN1Integer) value;
    }
}
