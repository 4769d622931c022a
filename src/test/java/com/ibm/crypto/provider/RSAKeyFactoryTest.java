/*
 * Checks RSAKeyFactory against the JDK's own RSA factory. Keys built from specs or encodings must
 * carry the same numbers, encode to the same bytes, and sign so that the JDK key verifies. Other
 * tests cover PSS parameters, incomplete CRT specs, the eight-value RSAPrivateCrtKey constructor,
 * the modulus and exponent length rule, and getKeySpec and translateKey. One JDK key pair is made
 * for the class and reused by every test.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RSAKeyFactoryTest {

    private static KeyPair jdkPair;
    private static RSAPublicKey jdkPublic;
    private static RSAPrivateCrtKey jdkPrivate;
    private static KeyFactory factory;
    private static KeyFactory jdkFactory;

    @BeforeAll
    static void setUp() throws Exception {
        // a key whose larger prime comes first, as RSAPrivateCrtKey orders them when it builds a key
        do {
            jdkPair = TestCertificates.keyPair();
            jdkPrivate = (RSAPrivateCrtKey) jdkPair.getPrivate();
        } while (jdkPrivate.getPrimeP().compareTo(jdkPrivate.getPrimeQ()) < 0);
        jdkPublic = (RSAPublicKey) jdkPair.getPublic();
        // The provider instance is passed in directly, so the lookup needs no installed provider.
        factory = KeyFactory.getInstance("RSA", IBMJCE.getInstance());
        jdkFactory = KeyFactory.getInstance("RSA");
    }

    /**
     * Only the coefficient varies, so one call gives a complete spec and another gives an
     * incomplete spec with a zero value.
     */
    private static RSAPrivateCrtKeySpec crtSpec(BigInteger crtCoefficient) {
        return new RSAPrivateCrtKeySpec(jdkPrivate.getModulus(), jdkPrivate.getPublicExponent(),
                jdkPrivate.getPrivateExponent(), jdkPrivate.getPrimeP(), jdkPrivate.getPrimeQ(),
                jdkPrivate.getPrimeExponentP(), jdkPrivate.getPrimeExponentQ(), crtCoefficient);
    }

    private static void assertSameValues(RSAPrivateCrtKey expected, RSAPrivateCrtKey actual) {
        assertEquals(expected.getModulus(), actual.getModulus());
        assertEquals(expected.getPublicExponent(), actual.getPublicExponent());
        assertEquals(expected.getPrivateExponent(), actual.getPrivateExponent());
        assertEquals(expected.getPrimeP(), actual.getPrimeP());
        assertEquals(expected.getPrimeQ(), actual.getPrimeQ());
        assertEquals(expected.getPrimeExponentP(), actual.getPrimeExponentP());
        assertEquals(expected.getPrimeExponentQ(), actual.getPrimeExponentQ());
        assertEquals(expected.getCrtCoefficient(), actual.getCrtCoefficient());
    }

    /**
     * Signs with SHA256withRSA from the default providers and verifies with the given public key.
     * It returns true only when the private key matches that public key.
     */
    private static boolean signs(PrivateKey signer, PublicKey verifier) throws Exception {
        byte[] data = "signed data".getBytes();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(signer);
        signature.update(data);
        byte[] signed = signature.sign();
        signature.initVerify(verifier);
        signature.update(data);
        return signature.verify(signed);
    }

    @Test
    void publicKeyFromModulusAndExponentIsReadByTheJdk() throws Exception {
        // Built without params, so the key is plain RSA. Parsing its X.509 encoding with the JDK
        // factory shows that the encoding is standard.
        PublicKey key = factory.generatePublic(new RSAPublicKeySpec(jdkPublic.getModulus(), jdkPublic.getPublicExponent()));

        assertEquals("RSA", key.getAlgorithm());
        RSAPublicKey read = (RSAPublicKey) jdkFactory.generatePublic(new X509EncodedKeySpec(key.getEncoded()));
        assertEquals(jdkPublic.getModulus(), read.getModulus());
        assertEquals(jdkPublic.getPublicExponent(), read.getPublicExponent());
    }

    @Test
    void publicKeyFromX509Encoding() throws Exception {
        byte[] encoded = jdkPublic.getEncoded();
        RSAPublicKey key = (RSAPublicKey) factory.generatePublic(new X509EncodedKeySpec(encoded));

        assertEquals(jdkPublic.getModulus(), key.getModulus());
        assertEquals(jdkPublic.getPublicExponent(), key.getPublicExponent());
        // Encoding again must give back exactly the input bytes.
        assertArrayEquals(encoded, key.getEncoded());
        assertThrows(InvalidKeySpecException.class,
                () -> factory.generatePublic(new X509EncodedKeySpec(Arrays.copyOf(encoded, encoded.length - 1))));
    }

    @Test
    void pssPublicKeyKeepsItsParameters() throws Exception {
        PSSParameterSpec pss = new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1);
        PublicKey key = factory.generatePublic(
                new RSAPublicKeySpec(jdkPublic.getModulus(), jdkPublic.getPublicExponent(), pss));
        // Decoding the encoded PSS key shows that the params are written into the encoding and not
        // only held in the object.
        RSAPublicKey decoded = (RSAPublicKey) factory.generatePublic(new X509EncodedKeySpec(key.getEncoded()));

        for (RSAPublicKey each : new RSAPublicKey[] { (RSAPublicKey) key, decoded }) {
            assertEquals("RSASSA-PSS", each.getAlgorithm());
            PSSParameterSpec params = (PSSParameterSpec) each.getParams();
            assertEquals(pss.getDigestAlgorithm(), params.getDigestAlgorithm());
            assertEquals(pss.getMGFAlgorithm(), params.getMGFAlgorithm());
            // For the MGF parameters, only the MGF1 digest name is compared.
            assertEquals(MGF1ParameterSpec.SHA256.getDigestAlgorithm(),
                    ((MGF1ParameterSpec) params.getMGFParameters()).getDigestAlgorithm());
            assertEquals(pss.getSaltLength(), params.getSaltLength());
            assertEquals(pss.getTrailerField(), params.getTrailerField());
        }
    }

    @Test
    void privateCrtKeyFromSpecSigns() throws Exception {
        PrivateKey key = factory.generatePrivate(crtSpec(jdkPrivate.getCrtCoefficient()));

        assertSameValues(jdkPrivate, assertInstanceOf(RSAPrivateCrtKey.class, key));
        assertTrue(signs(key, jdkPublic));
        // The encoding must equal the JDK's byte for byte, so the field order and the integer
        // encodings agree.
        assertArrayEquals(jdkPrivate.getEncoded(), key.getEncoded());
    }

    @Test
    void privateCrtKeyFromPkcs8() throws Exception {
        PrivateKey key = factory.generatePrivate(new PKCS8EncodedKeySpec(jdkPrivate.getEncoded()));

        assertSameValues(jdkPrivate, assertInstanceOf(RSAPrivateCrtKey.class, key));
        // An empty encoding is rejected instead of producing a key.
        assertThrows(InvalidKeySpecException.class, () -> factory.generatePrivate(new PKCS8EncodedKeySpec(new byte[0])));
    }

    @Test
    void crtSpecWithAZeroValueGivesAPlainPrivateKey() throws Exception {
        // A zero coefficient makes the CRT spec incomplete, and the factory then returns a key
        // holding only the modulus and the private exponent.
        PrivateKey key = factory.generatePrivate(crtSpec(BigInteger.ZERO));

        assertFalse(key instanceof RSAPrivateCrtKey);
        RSAPrivateKey plain = assertInstanceOf(RSAPrivateKey.class, key);
        assertEquals(jdkPrivate.getModulus(), plain.getModulus());
        assertEquals(jdkPrivate.getPrivateExponent(), plain.getPrivateExponent());
        // The plain key's PKCS#8 encoding, with zeros for its missing values, is still accepted by
        // the JDK factory.
        RSAPrivateKey read = (RSAPrivateKey) jdkFactory.generatePrivate(new PKCS8EncodedKeySpec(key.getEncoded()));
        assertEquals(jdkPrivate.getPrivateExponent(), read.getPrivateExponent());
    }

    @Test
    void eightValueConstructorCompletesTheKeyFromPrimesAndExponent() throws Exception {
        BigInteger larger = jdkPrivate.getPrimeP().max(jdkPrivate.getPrimeQ());
        BigInteger smaller = jdkPrivate.getPrimeP().min(jdkPrivate.getPrimeQ());
        BigInteger zero = BigInteger.ZERO;

        // Both orders of the primes are tried, and the constructor must put the larger prime first
        // either way.
        for (BigInteger[] primes : new BigInteger[][] { { larger, smaller }, { smaller, larger } }) {
            // The modulus, the private exponent and the CRT values are given as zero, so the
            // constructor has to compute them from e, p and q.
            com.ibm.crypto.provider.RSAPrivateCrtKey key = new com.ibm.crypto.provider.RSAPrivateCrtKey(
                    zero, zero, jdkPrivate.getPublicExponent(), primes[0], primes[1], zero, zero, zero);

            assertEquals(jdkPrivate.getModulus(), key.getModulus());
            assertEquals(larger, key.getPrimeP());
            assertEquals(smaller, key.getPrimeQ());
            BigInteger phi = larger.subtract(BigInteger.ONE).multiply(smaller.subtract(BigInteger.ONE));
            // e times d must be 1 modulo (p-1)(q-1), which confirms the computed private exponent
            // inverts e.
            assertEquals(BigInteger.ONE, key.getPublicExponent().multiply(key.getPrivateExponent()).mod(phi));
            assertTrue(signs(key, jdkPublic));
        }
    }

    @Test
    void keyLengthRule() throws Exception {
        BigInteger e = jdkPublic.getPublicExponent();
        // 2^255 + 1 has bit length 256, below the 512 minimum. 2^511 + 1 has bit length exactly
        // 512, the smallest length allowed. Both only exercise the length rule and are not real
        // RSA moduli.
        BigInteger modulus256 = BigInteger.ONE.shiftLeft(255).add(BigInteger.ONE);
        BigInteger modulus512 = BigInteger.ONE.shiftLeft(511).add(BigInteger.ONE);

        assertThrows(InvalidKeySpecException.class, () -> factory.generatePublic(new RSAPublicKeySpec(modulus256, e)));
        assertThrows(InvalidKeySpecException.class,
                () -> factory.generatePublic(new RSAPublicKeySpec(jdkPublic.getModulus(), BigInteger.ONE)));
        assertThrows(InvalidKeySpecException.class,
                () -> factory.generatePublic(new RSAPublicKeySpec(modulus512, modulus512)));
        // The same 512-bit modulus with the key pair's exponent passes, which shows that 512 bits
        // lies inside the range.
        assertEquals(modulus512, ((RSAPublicKey) factory.generatePublic(new RSAPublicKeySpec(modulus512, e))).getModulus());
    }

    @Test
    void keySpecsAndTranslation() throws Exception {
        // A JDK CRT key translates into one of this package's CRT keys with all eight values
        // intact.
        RSAPrivateCrtKey translated = assertInstanceOf(RSAPrivateCrtKey.class, factory.translateKey(jdkPrivate));
        assertSameValues(jdkPrivate, translated);
        assertEquals(jdkPublic.getModulus(), ((RSAPublicKey) factory.translateKey(jdkPublic)).getModulus());

        RSAPrivateCrtKeySpec crt = factory.getKeySpec(translated, RSAPrivateCrtKeySpec.class);
        assertEquals(jdkPrivate.getCrtCoefficient(), crt.getCrtCoefficient());
        // The PKCS#8 spec of a translated key must match the JDK's own encoding.
        assertArrayEquals(jdkPrivate.getEncoded(), factory.getKeySpec(translated, PKCS8EncodedKeySpec.class).getEncoded());
        RSAPublicKeySpec publicSpec = factory.getKeySpec(jdkPublic, RSAPublicKeySpec.class);
        assertEquals(jdkPublic.getPublicExponent(), publicSpec.getPublicExponent());

        // A public key cannot give a private key spec.
        assertThrows(InvalidKeySpecException.class, () -> factory.getKeySpec(jdkPublic, RSAPrivateKeySpec.class));
        // A spec type the factory does not know, here a DSA one, is refused.
        assertThrows(InvalidKeySpecException.class, () -> factory.generatePublic(
                new DSAPublicKeySpec(BigInteger.TWO, BigInteger.TWO, BigInteger.TWO, BigInteger.TWO)));
    }
}
