/*
 * Makes RSA key pairs and X.509 version 3 certificates for tests. certificate builds one from the
 * subject's public key, signs it with SHA256withRSA under the issuer's private key, and returns it
 * in JDK form. selfSigned calls certificate with one pair serving as both ends. All calls share
 * one serial counter. Subject and issuer must be X.500 name strings such as CN=Root.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** RSA key pairs from the JDK's generator, and certificates made for them with BouncyCastle. */
final class TestCertificates {

    /**
     * Atomic, so certificates made on several threads still get distinct serials. The first
     * certificate gets 1, the next 2, and so on.
     */
    private static final AtomicLong SERIAL = new AtomicLong(1);

    static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    /** A certificate of the subject's key, valid now, signed by the issuer's key. */
    static X509Certificate certificate(String subject, PublicKey key, String issuer, PrivateKey signer, boolean ca)
            throws Exception {
        long now = System.currentTimeMillis();
        // Validity runs from one minute before now to 86,400,000 ms, or one day, after now. For
        // example, now = 1,000,000 gives 940,000 to 87,400,000.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(SERIAL.getAndIncrement()), new Date(now - 60_000), new Date(now + 86_400_000),
                new X500Name(subject), key);
        // Only CA certificates get an extension: critical basic constraints with cA true and no
        // path length limit.
        if (ca) {
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        }
        return new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
    }

    /**
     * The pair's own private key signs, and the certificate is always marked as a CA.
     */
    static X509Certificate selfSigned(String subject, KeyPair pair) throws Exception {
        return certificate(subject, pair.getPublic(), subject, pair.getPrivate(), true);
    }
}
