/*
 * Fields only, with no behaviour: a reader fills them, and nothing here checks the token or the
 * chain.
 */
package com.ibm.crypto.provider;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * A key entry of a key ring read by RACFInputStream: the encrypted key and its certificate chain.
 */
final class HWKeyEntry {

  String alias;

  String certOwner;

  Date date;

  byte[] encToken;

  X509Certificate[] chain;

  int keyType;
}
