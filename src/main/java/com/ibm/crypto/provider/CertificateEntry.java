/*
 * Holds one certificate entry of a PKCS12KeyStoreS in its certificate field. The constructor sets
 * nothing.
 */
package com.ibm.crypto.provider;

import java.security.cert.Certificate;

/**
 * A certificate entry read from a PKCS#12 file without a friendly name of a PKCS12KeyStoreS.
 */
final class CertificateEntry {

  Certificate certificate;

  CertificateEntry(PKCS12KeyStoreS keyStore) {
  }
}
