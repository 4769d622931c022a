/*
 * Stand-in for the maker's RSA helpers, which are outside code that is not had
 * here. Written from its callers: the algorithm identifier of an RSA or
 * RSASSA-PSS key, the PSS parameters encoded and decoded by the JDK's
 * AlgorithmParameters "RSASSA-PSS".
 */
package com.ibm.security.rsa;

import java.security.AlgorithmParameters;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.PSSParameterSpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import com.ibm.security.x509.AlgIdRSA;
import com.ibm.security.x509.AlgorithmId;

public class RSAUtil {

    public enum KeyType { RSA, PSS }

    public static AlgorithmId createAlgorithmId(KeyType type, AlgorithmParameterSpec params) {
        if (type != KeyType.PSS) {
            return new AlgIdRSA();
        }
        try {
            ASN1Encodable encoded = null;
            if (params != null) {
                AlgorithmParameters parameters = AlgorithmParameters.getInstance("RSASSA-PSS");
                parameters.init(params);
                encoded = ASN1Primitive.fromByteArray(parameters.getEncoded());
            }
            return new AlgorithmId(new AlgorithmIdentifier(PKCSObjectIdentifiers.id_RSASSA_PSS, encoded));
        } catch (Exception e) {
            throw new ProviderException("Cannot encode the RSASSA-PSS parameters", e);
        }
    }

    public static AlgorithmParameterSpec getParamSpec(AlgorithmId algid) {
        AlgorithmIdentifier id = algid.getAlgorithmIdentifier();
        if (PKCSObjectIdentifiers.rsaEncryption.equals(id.getAlgorithm())) {
            return null;
        }
        if (!PKCSObjectIdentifiers.id_RSASSA_PSS.equals(id.getAlgorithm())) {
            throw new ProviderException("Not an RSA key algorithm: " + algid.getName());
        }
        if (id.getParameters() == null) {
            return null;
        }
        try {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("RSASSA-PSS");
            parameters.init(id.getParameters().toASN1Primitive().getEncoded());
            return parameters.getParameterSpec(PSSParameterSpec.class);
        } catch (Exception e) {
            throw new ProviderException("Cannot decode the RSASSA-PSS parameters", e);
        }
    }
}
