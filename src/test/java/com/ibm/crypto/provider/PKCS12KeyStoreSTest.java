/*
 * Tests the keystore through its engine methods. It covers key and certificate entries, alias
 * handling, PSS parameters, and files written by engineStore that the JDK and Bouncy Castle read
 * back. Certificates are made once for the class. Each test gets an empty keystore, so entries
 * never carry over between tests.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PKCS12KeyStoreSTest {

    private static final char[] PASSWORD = "changeit".toCharArray();

    private static KeyPair leafPair;
    private static X509Certificate root;
    private static X509Certificate leaf;
    private static X509Certificate unrelated;

    private PKCS12KeyStoreS store;

    @BeforeAll
    static void makeCertificates() throws Exception {
        KeyPair rootPair = TestCertificates.keyPair();
        leafPair = TestCertificates.keyPair();
        root = TestCertificates.selfSigned("CN=Root", rootPair);
        leaf = TestCertificates.certificate("CN=Leaf", leafPair.getPublic(), "CN=Root", rootPair.getPrivate(), false);
        unrelated = TestCertificates.selfSigned("CN=Other", TestCertificates.keyPair());
    }

    @BeforeEach
    void newStore() {
        store = new PKCS12KeyStoreS();
    }

    @Test
    void providerNamesTheKeyStore() throws Exception {
        // The JCA lookup by type goes through the provider's PKCS12S registration and must reach
        // this keystore class.
        assertEquals("PKCS12S", KeyStore.getInstance("PKCS12S", IBMJCE.getInstance()).getType());
    }

    @Test
    void keyEntryWithItsChain() throws Exception {
        // The alias is set in mixed case, and the lookups below use other cases to show that
        // aliases match regardless of case.
        store.engineSetKeyEntry("Key", leafPair.getPrivate(), PASSWORD, new Certificate[] { leaf, root });

        assertArrayEquals(leafPair.getPrivate().getEncoded(), store.engineGetKey("key", PASSWORD).getEncoded());
        // A wrong password is reported as UnrecoverableKeyException, not as a missing entry.
        assertThrows(UnrecoverableKeyException.class, () -> store.engineGetKey("key", "wrong".toCharArray()));
        assertArrayEquals(new Certificate[] { leaf, root }, store.engineGetCertificateChain("KEY"));
        assertEquals(leaf, store.engineGetCertificate("key"));
        // A chain whose second certificate did not issue the first is refused when the entry is
        // set.
        assertThrows(KeyStoreException.class, () -> store.engineSetKeyEntry("broken", leafPair.getPrivate(), PASSWORD,
                new Certificate[] { leaf, unrelated }));
        // A secret key is refused as a key entry.
        assertThrows(KeyStoreException.class,
                () -> store.engineSetKeyEntry("secret", new SecretKeySpec(new byte[16], "AES"), PASSWORD, null));
    }

    @Test
    void pssKeyComesBackWithItsParameters() throws Exception {
        PSSParameterSpec pss = new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1);
        RSAPrivateCrtKey rsa = (RSAPrivateCrtKey) leafPair.getPrivate();
        PrivateKey key = KeyFactory.getInstance("RSA", IBMJCE.getInstance()).generatePrivate(new RSAPrivateCrtKeySpec(
                rsa.getModulus(), rsa.getPublicExponent(), rsa.getPrivateExponent(), rsa.getPrimeP(), rsa.getPrimeQ(),
                rsa.getPrimeExponentP(), rsa.getPrimeExponentQ(), rsa.getCrtCoefficient(), pss));
        // A null chain is accepted for this key entry.
        store.engineSetKeyEntry("pss", key, PASSWORD, null);

        PSSParameterSpec params = (PSSParameterSpec) ((RSAKey) store.engineGetKey("pss", PASSWORD)).getParams();
        // The PSS parameters must come back unchanged after the key was encrypted and decrypted
        // inside the store.
        assertEquals(pss.toString(), params.toString());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.engineStore(out, PASSWORD);
        KeyStore jdk = KeyStore.getInstance("PKCS12");
        jdk.load(new ByteArrayInputStream(out.toByteArray()), PASSWORD);
        // The JDK reading the stored file must see RSASSA-PSS, so the PSS algorithm id has to
        // reach the file and not only the in-memory key.
        assertEquals("RSASSA-PSS", jdk.getKey("pss", PASSWORD).getAlgorithm());
    }

    @Test
    void trustedCertificateEntry() throws Exception {
        store.engineSetCertificateEntry("CA", root);

        assertEquals(root, store.engineGetCertificate("ca"));
        assertTrue(store.engineIsCertificateEntry("ca"));
        // A certificate alias holds no key, so getKey answers null instead of throwing.
        assertNull(store.engineGetKey("ca", PASSWORD));
        store.engineSetKeyEntry("key", leafPair.getPrivate(), PASSWORD, new Certificate[] { leaf });
        // An alias that already holds a key entry cannot be overwritten by a certificate entry.
        assertThrows(KeyStoreException.class, () -> store.engineSetCertificateEntry("key", root));
    }

    @Test
    void aliases() throws Exception {
        store.engineSetKeyEntry("Key", leafPair.getPrivate(), PASSWORD, new Certificate[] { leaf, root });
        store.engineSetCertificateEntry("CA", root);

        // Aliases come back lower case, whatever case was used to set them.
        assertEquals(Set.of("key", "ca"), new TreeSet<>(Collections.list(store.engineAliases())));
        assertTrue(store.engineContainsAlias("kEy"));
        assertEquals(2, store.engineSize());
        assertTrue(store.engineIsKeyEntry("KEY"));
        assertFalse(store.engineIsKeyEntry("ca"));
        assertFalse(store.engineIsCertificateEntry("key"));
        // root is also in the key entry's chain, but only as its second element, and the answer is
        // the certificate entry "ca". The leaf heads the key chain and finds "key".
        assertEquals("ca", store.engineGetCertificateAlias(root));
        assertEquals("key", store.engineGetCertificateAlias(leaf));
        // A certificate that is in no entry gives null.
        assertNull(store.engineGetCertificateAlias(unrelated));
        // Deleting with a different case from the one used to set the entry still removes it.
        store.engineDeleteEntry("Key");
        assertFalse(store.engineContainsAlias("key"));
        assertEquals(1, store.engineSize());
    }

    @Test
    void storeWritesAPkcs12FileThatOthersRead() throws Exception {
        store.engineSetKeyEntry("mykey", leafPair.getPrivate(), PASSWORD, new Certificate[] { leaf, root });
        store.engineSetCertificateEntry("ca", root);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.engineStore(out, PASSWORD);

        // Two independent PKCS#12 readers load the written bytes with the same password, which
        // checks that the file follows the standard format.
        KeyStore jdk = KeyStore.getInstance("PKCS12");
        jdk.load(new ByteArrayInputStream(out.toByteArray()), PASSWORD);
        assertTrue(jdk.isKeyEntry("mykey"));
        assertArrayEquals(leafPair.getPrivate().getEncoded(), jdk.getKey("mykey", PASSWORD).getEncoded());
        // The whole chain, in its original order, must come back from the JDK reader.
        assertArrayEquals(new Certificate[] { leaf, root }, jdk.getCertificateChain("mykey"));

        KeyStore bc = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
        bc.load(new ByteArrayInputStream(out.toByteArray()), PASSWORD);
        assertEquals(root, bc.getCertificate("ca"));

        // Storing without a password is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> store.engineStore(new ByteArrayOutputStream(), null));
    }
}
