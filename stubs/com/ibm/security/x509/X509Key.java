/*
 * Stand-in for the maker's X.509 public key base, which is outside code that is
 * not had here. Written from its callers: a SubjectPublicKeyInfo of an
 * algorithm and key bits, encoded and parsed by BouncyCastle.
 */
package com.ibm.security.x509;

import java.security.InvalidKeyException;
import java.security.PublicKey;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import com.ibm.security.util.BitArray;

public abstract class X509Key implements PublicKey {

    protected AlgorithmId algid;

    private BitArray key;

    private byte[] encodedKey;

    protected void setKey(BitArray key) {
        this.key = key;
    }

    protected BitArray getKey() {
        return key;
    }

    public void encode() throws InvalidKeyException {
        try {
            encodedKey = new SubjectPublicKeyInfo(algid.getAlgorithmIdentifier(), key.toByteArray())
                    .getEncoded(ASN1Encoding.DER);
        } catch (Exception e) {
            throw new InvalidKeyException(e);
        }
    }

    public void decode(byte[] encoded) throws InvalidKeyException {
        try {
            SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(encoded);
            algid = new AlgorithmId(info.getAlgorithm());
            byte[] bits = info.getPublicKeyData().getBytes();
            key = new BitArray(bits.length * 8, bits);
            encodedKey = encoded.clone();
        } catch (Exception e) {
            throw new InvalidKeyException(e);
        }
        parseKeyBits();
    }

    protected void parseKeyBits() throws InvalidKeyException {
        // the key bits of an algorithm that no subclass knows are kept as they are
    }

    @Override
    public byte[] getEncoded() {
        return encodedKey.clone();
    }

    @Override
    public String getFormat() {
        return "X.509";
    }
}
