package com.ibm.crypto.provider;

import java.security.cert.Certificate;

/**
 * A private key entry of a PKCS12KeyStoreS: the key encrypted with its password, and its certificate chain.
 */
final class PrivateKeyEntry {

  byte[] protectedKey;

  Certificate[] chain;

  PrivateKeyEntry(PKCS12KeyStoreS keyStore) {
  }
}
