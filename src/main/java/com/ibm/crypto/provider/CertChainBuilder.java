/*
 * Finds the path from a target certificate to a self-signed root among a list of candidate
 * certificates, using the JDK's PKIX builder. Candidates whose subject name equals their issuer
 * name become trust anchors. All candidates plus the target form the store the builder searches. A
 * successful build fills the chain and root fields that the getters return.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds the certificate chain of a certificate from a list of candidates, the
 * self-signed ones standing as roots, with the JDK's PKIX CertPathBuilder.
 */
final class CertChainBuilder {

  /**
   * Stays null until a build succeeds, and a failed build leaves an earlier result in place. Every
   * candidate must be an X509Certificate, or the cast in build throws.
   */
  private List chain;

  private X509Certificate root;

  /**
   * @throws CertificateException when no chain leads from the target to a root
   * @throws InvalidAlgorithmParameterException when no candidate is self-signed
   */
  void build(X509Certificate target, List candidates) throws CertificateException, InvalidAlgorithmParameterException {
    Set<TrustAnchor> anchors = new HashSet<>();
    for (Object candidate : candidates) {
      X509Certificate cert = (X509Certificate) candidate;
      // Self-signed is judged by matching names only, and no signature is checked here.
      if (cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
        anchors.add(new TrustAnchor(cert, null));
      }
    }
    X509CertSelector selector = new X509CertSelector();
    selector.setCertificate(target);
    // An empty anchor set makes this constructor throw InvalidAlgorithmParameterException, which
    // is how the case of no self-signed candidate surfaces.
    PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, selector);
    // No revocation data is supplied to the builder, so revocation checking is turned off.
    params.setRevocationEnabled(false);
    List certs = new ArrayList(candidates);
    // The target is added so the selector can find it in the store even when the candidates leave
    // it out. The caller's list itself is never changed.
    certs.add(target);
    try {
      params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(certs)));
      PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX").build(params);
      // A PKIX path does not contain its trust anchor, so the root is reachable only through
      // getRootCertificate.
      chain = new ArrayList(result.getCertPath().getCertificates());
      root = result.getTrustAnchor().getTrustedCert();
    } catch (CertPathBuilderException | NoSuchAlgorithmException e) {
      throw new CertificateException(e);
    }
  }

  /**
   * @return the chain from the target up to the root, the root left out
   */
  List getChain() {
    return chain;
  }

  X509Certificate getRootCertificate() {
    return root;
  }
}
