/*
 * Plain holder whose constructor sets neither field, so the encrypted key and the chain are
 * assigned directly.
 */
package com.ibm.crypto.provider;

import java.security.cert.Certificate;

/**
 * A key entry read from a PKCS#12 file without a friendly name of a PKCS12KeyStoreS: the key encrypted with its password, and its certificate chain.
 */
final class ShroudedKeyEntry {

  byte[] protectedKey;

  Certificate[] chain;

  ShroudedKeyEntry(PKCS12KeyStoreS keyStore) {
  }
}
