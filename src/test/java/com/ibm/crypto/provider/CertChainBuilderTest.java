/*
 * Builds a root, an intermediate and a leaf, shuffles them as candidates, and checks that the
 * builder returns leaf then intermediate, with the root as anchor. Replacing the root with an
 * unrelated self-signed certificate keeps an anchor present. The failure then comes from the
 * missing path, not a missing anchor, and must surface as CertificateException.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.KeyPair;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

class CertChainBuilderTest {

    @Test
    void buildsTheChainUpToTheSelfSignedRoot() throws Exception {
        KeyPair rootPair = TestCertificates.keyPair();
        KeyPair intermediatePair = TestCertificates.keyPair();
        X509Certificate root = TestCertificates.selfSigned("CN=Root", rootPair);
        X509Certificate intermediate = TestCertificates.certificate("CN=Intermediate", intermediatePair.getPublic(),
                "CN=Root", rootPair.getPrivate(), true);
        X509Certificate leaf = TestCertificates.certificate("CN=Leaf", TestCertificates.keyPair().getPublic(),
                "CN=Intermediate", intermediatePair.getPrivate(), false);
        List<X509Certificate> candidates = new ArrayList<>(List.of(root, leaf, intermediate));
        // The fixed seed gives the same shuffled order on every run, so results can be repeated.
        Collections.shuffle(candidates, new Random(7));

        CertChainBuilder builder = new CertChainBuilder();
        builder.build(leaf, candidates);
        assertEquals(List.of(leaf, intermediate), builder.getChain());
        assertEquals(root, builder.getRootCertificate());

        candidates.set(candidates.indexOf(root), TestCertificates.selfSigned("CN=Other", TestCertificates.keyPair()));
        assertThrows(CertificateException.class, () -> new CertChainBuilder().build(leaf, candidates));
    }
}
