/*
 * Stand-in for the maker's PKCS#8 private key, which is outside code that is
 * not had here. Written from its callers: a PKCS#8 PrivateKeyInfo of an
 * algorithm and key bytes, encoded and parsed by BouncyCastle.
 */
package com.ibm.security.pkcs8;

import java.io.IOException;
import java.security.PrivateKey;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;

import com.ibm.security.x509.AlgorithmId;

public class PrivateKeyInfo implements PrivateKey {

    protected AlgorithmId algid;

    protected byte[] key;

    private byte[] encodedKey;

    public PrivateKeyInfo() {
    }

    public PrivateKeyInfo(byte[] pkcs8) throws IOException {
        decode(pkcs8);
    }

    public void encode() throws IOException {
        encodedKey = new org.bouncycastle.asn1.pkcs.PrivateKeyInfo(algid.getAlgorithmIdentifier(),
                ASN1Primitive.fromByteArray(key)).getEncoded(ASN1Encoding.DER);
    }

    public void decode(byte[] encoded) throws IOException {
        try {
            org.bouncycastle.asn1.pkcs.PrivateKeyInfo info = org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(encoded);
            algid = new AlgorithmId(info.getPrivateKeyAlgorithm());
            key = info.getPrivateKey().getOctets();
            encodedKey = encoded.clone();
        } catch (RuntimeException e) {
            throw new IOException("Not a PKCS#8 private key", e);
        }
        parseKeyBits();
    }

    protected void parseKeyBits() throws IOException {
        // the key bytes of an algorithm that no subclass knows are kept as they are
    }

    @Override
    public String getAlgorithm() {
        return algid.getName();
    }

    @Override
    public byte[] getEncoded() {
        return encodedKey.clone();
    }

    @Override
    public String getFormat() {
        return "PKCS#8";
    }
}
