/*
 * Stand-in for a record of the mainframe key ring service, a host that these
 * machines lack (see RACF): a certificate, and the PKCS#8 private key that
 * goes with it when there is one.
 */
package com.ibm.crypto.provider;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

public class RACFObject {

    private final byte[] cert;

    private final byte[] key;

    private final String certOwner;

    RACFObject(byte[] cert, byte[] key, String certOwner) {
        this.cert = cert;
        this.key = key;
        this.certOwner = certOwner;
    }

    public byte[] getCert() {
        return cert;
    }

    /** 8 for a certificate with its private key, 2 for a certificate alone. */
    public int getUsage() {
        return key == null ? 2 : 8;
    }

    public String getCertOwner() {
        return certOwner;
    }

    /** The length of the key data, 0 without a key. */
    public int getKeyLength() {
        return key == null ? 0 : key.length;
    }

    /** 1 for an RSA key, 7 for another. */
    public int getKeyType() {
        return PKCSObjectIdentifiers.rsaEncryption.equals(
                PrivateKeyInfo.getInstance(key).getPrivateKeyAlgorithm().getAlgorithm()) ? 1 : 7;
    }

    public byte[] getKey() {
        return key;
    }
}
