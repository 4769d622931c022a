/*
 * Stand-in for the maker's RSA algorithm identifier, which is outside code that
 * is not had here. Written from its callers: rsaEncryption with NULL parameters.
 */
package com.ibm.security.x509;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class AlgIdRSA extends AlgorithmId {

    public AlgIdRSA() {
        super(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE));
    }
}
