/*
 * Holds one trusted certificate in its field. The constructor sets nothing.
 */
package com.ibm.crypto.provider;

import java.security.cert.Certificate;

/**
 * A trusted certificate entry of a PKCS12KeyStoreS.
 */
final class TrustedCertificateEntry {

  Certificate certificate;

  TrustedCertificateEntry(PKCS12KeyStoreS keyStore) {
  }
}
