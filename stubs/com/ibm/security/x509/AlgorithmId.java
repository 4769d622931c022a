/*
 * Stand-in for the maker's algorithm identifier, which is outside code that is
 * not had here. Written from its callers: an object identifier with optional
 * encoded parameters, held as BouncyCastle's AlgorithmIdentifier.
 */
package com.ibm.security.x509;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class AlgorithmId {

    private final AlgorithmIdentifier id;

    public AlgorithmId(AlgorithmIdentifier id) {
        this.id = id;
    }

    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return id;
    }

    public String getName() {
        if (PKCSObjectIdentifiers.rsaEncryption.equals(id.getAlgorithm())) {
            return "RSA";
        }
        if (PKCSObjectIdentifiers.id_RSASSA_PSS.equals(id.getAlgorithm())) {
            return "RSASSA-PSS";
        }
        return id.getAlgorithm().getId();
    }
}
